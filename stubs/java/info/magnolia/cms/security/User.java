// Stand-in for Magnolia's User.
package info.magnolia.cms.security;

import java.security.Principal;
import java.util.*;

import lombok.*;

/**
 * This is a class here; in Magnolia, User is an interface.
 */
@Getter
@AllArgsConstructor
public class User implements Principal {

    private final String name;
    private final Map<String, String> properties;
    private final List<String> groups;

    public String getProperty(String propertyName) { return properties.get(propertyName); }
}
