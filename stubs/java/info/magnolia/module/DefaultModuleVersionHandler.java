// Stand-in for Magnolia's DefaultModuleVersionHandler.
package info.magnolia.module;

import info.magnolia.module.delta.*;

import java.lang.module.ModuleDescriptor.Version;
import java.util.*;
import java.util.stream.Collectors;

public class DefaultModuleVersionHandler {

    private final List<DeltaBuilder> deltas = new ArrayList<>();

    protected void register(DeltaBuilder delta) {
        deltas.add(delta);
    }

    protected List<Task> getExtraInstallTasks(InstallContext installContext) {
        return new ArrayList<>();
    }

    /**
     * A fresh install runs only getExtraInstallTasks here, without Magnolia's basic install tasks
     * such as the module bootstrap.
     */
    public List<Task> getTasks(InstallContext installContext, String fromVersion) {
        return fromVersion == null ? getExtraInstallTasks(installContext) : deltas.stream()
                .filter(delta -> Version.parse(delta.version).compareTo(Version.parse(fromVersion)) > 0)
                .flatMap(delta -> delta.tasks.stream()).collect(Collectors.toList());
    }
}
