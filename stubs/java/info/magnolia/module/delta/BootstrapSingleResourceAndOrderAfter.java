// Stand-in for Magnolia's BootstrapSingleResourceAndOrderAfter.
package info.magnolia.module.delta;

public class BootstrapSingleResourceAndOrderAfter extends BootstrapSingleResource {

    public BootstrapSingleResourceAndOrderAfter(String name, String description, String resource, String orderAfter) {
        super(name, description, resource);
        this.orderAfter = orderAfter;
    }
}
