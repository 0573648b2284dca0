// Stand-in for Magnolia's InstallContext: each workspace a tree of maps.
package info.magnolia.module;

import java.util.*;

import org.apache.commons.lang3.StringUtils;

/**
 * Workspaces here are only in-memory nested maps, whereas Magnolia's InstallContext hands out JCR
 * sessions.
 */
public class InstallContext {

    private final Map<String, Map<String, Object>> workspaces = new HashMap<>();

    public Map<String, Object> getNode(String workspace, String path, boolean create) {
        Map<String, Object> node = workspaces.computeIfAbsent(workspace, name -> new LinkedHashMap<>());
        for (String name : StringUtils.split(path, '/')) {
            if (create && !(node.get(name) instanceof Map)) {
                node.put(name, new LinkedHashMap<>());
            }
            if (!(node.get(name) instanceof Map)) {
                return null;
            }
            node = (Map<String, Object>) node.get(name);
        }
        return node;
    }
}
