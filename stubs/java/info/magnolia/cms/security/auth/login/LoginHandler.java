// Stand-in for Magnolia's LoginHandler.
package info.magnolia.cms.security.auth.login;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LoginHandler {

    LoginResult handle(HttpServletRequest request, HttpServletResponse response);
}
