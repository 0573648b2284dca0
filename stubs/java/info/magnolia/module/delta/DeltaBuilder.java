// Stand-in for Magnolia's DeltaBuilder.
package info.magnolia.module.delta;

import java.util.*;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(staticName = "update")
public class DeltaBuilder {

    public final String version;
    public final String description;
    public final List<Task> tasks = new ArrayList<>();

    public DeltaBuilder addTasks(List<Task> tasks) {
        this.tasks.addAll(tasks);
        return this;
    }
}
