// Stand-in for Magnolia's PermissionUtil.
package info.magnolia.cms.security;

import java.util.List;

import javax.security.auth.Subject;

public final class PermissionUtil {

    /**
     * The workspace argument is ignored, and the list is the first User principal's groups, or
     * null when there are none; Magnolia builds the manager from the subject's ACLs for that
     * workspace.
     */
    public static AccessManager getAccessManager(String workspace, Subject subject) {
        final List<String> groups = subject.getPrincipals(User.class).iterator().next().getGroups();
        return new AccessManager(groups.isEmpty() ? null : groups);
    }
}
