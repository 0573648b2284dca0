// Stand-in for Magnolia's CredentialsCallbackHandler.
package info.magnolia.cms.security.auth.callback;

import info.magnolia.cms.security.User;

public interface CredentialsCallbackHandler {

    User getUser();
}
