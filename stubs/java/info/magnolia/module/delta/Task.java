// Stand-in for Magnolia's install Task.
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

public interface Task {

    void execute(InstallContext installContext) throws Exception;
}
