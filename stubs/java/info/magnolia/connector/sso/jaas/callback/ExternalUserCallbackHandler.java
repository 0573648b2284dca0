// Stand-in for the SSO connector's ExternalUserCallbackHandler.
package info.magnolia.connector.sso.jaas.callback;

import info.magnolia.cms.security.User;
import info.magnolia.cms.security.auth.callback.CredentialsCallbackHandler;
import info.magnolia.connector.sso.util.UserAccountUtils;

import java.util.*;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public class ExternalUserCallbackHandler implements CredentialsCallbackHandler {

    private final Map<String, String> userDetails;
    private final String authenticationServiceName;
    private final String jaasChain;

    @Override
    public User getUser() {
        final String group = userDetails.get(UserAccountUtils.USER_GROUP);
        return new User(userDetails.get(UserAccountUtils.USER_NAME), userDetails, StringUtils.isBlank(group) ? List.of() : List.of(group));
    }
}
