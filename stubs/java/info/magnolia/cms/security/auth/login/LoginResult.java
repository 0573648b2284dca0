// Stand-in for Magnolia's LoginResult.
package info.magnolia.cms.security.auth.login;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import lombok.*;

@Getter
@AllArgsConstructor
public class LoginResult {

    public static final int STATUS_SUCCEEDED = 1;
    public static final int STATUS_FAILED = 2;
    public static final LoginResult NOT_HANDLED = new LoginResult(3, null, null);

    private final int status;
    private final Subject subject;
    private final LoginException loginException;

    public LoginResult(int status, LoginException loginException) {
        this(status, null, loginException);
    }
}
