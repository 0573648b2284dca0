// Stand-in for the SSO connector module's configuration.
package info.magnolia.connector.sso;

import java.util.*;

import lombok.*;

@Getter
@Setter
public class SSOConnector {

    private final Map<String, Object> authenticationServices = new LinkedHashMap<>();
    private String defaultCallbackURL;
}
