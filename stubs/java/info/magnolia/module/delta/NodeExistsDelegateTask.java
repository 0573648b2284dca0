// Stand-in for Magnolia's NodeExistsDelegateTask.
package info.magnolia.module.delta;

import info.magnolia.module.InstallContext;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
public class NodeExistsDelegateTask implements Task {

    private final String name;
    private final String description;
    private final String workspace;
    private final String path;
    private final Task task;

    @Override
    public void execute(InstallContext installContext) throws Exception {
        if (installContext.getNode(workspace, path, false) != null) {
            task.execute(installContext);
        } else {
            log.info("{}: skipped, {}:{} does not exist", name, workspace, path);
        }
    }
}
