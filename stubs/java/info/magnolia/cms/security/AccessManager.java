// Stand-in for Magnolia's AccessManager: the permissions are the user's groups.
package info.magnolia.cms.security;

import java.util.List;

import lombok.*;

@Getter
@AllArgsConstructor
public class AccessManager {

    private final List<String> permissionList;
}
