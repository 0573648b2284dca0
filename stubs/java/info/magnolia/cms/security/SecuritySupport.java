// Stand-in for Magnolia's SecuritySupport.
package info.magnolia.cms.security;

import info.magnolia.cms.security.auth.callback.CredentialsCallbackHandler;
import info.magnolia.cms.security.auth.login.LoginResult;

import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

public class SecuritySupport {

    /**
     * Ignores jaasModuleName and runs no JAAS login, unlike Magnolia; any user with a name
     * succeeds.
     */
    public LoginResult authenticate(CredentialsCallbackHandler callbackHandler, String jaasModuleName) {
        final User user = callbackHandler.getUser();
        if (user.getName() == null) {
            return new LoginResult(LoginResult.STATUS_FAILED, new LoginException("No user name"));
        }
        return new LoginResult(LoginResult.STATUS_SUCCEEDED, new Subject(false, Set.of(user), Set.of(), Set.of()), null);
    }
}
