// Stand-in for Magnolia's ModuleLifecycleContext.
package info.magnolia.module;

public interface ModuleLifecycleContext {
}
