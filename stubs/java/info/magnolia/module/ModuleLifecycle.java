// Stand-in for Magnolia's ModuleLifecycle.
package info.magnolia.module;

public interface ModuleLifecycle {

    void start(ModuleLifecycleContext moduleLifecycleContext);

    void stop(ModuleLifecycleContext moduleLifecycleContext);
}
