// Stand-in for the SSO connector's OICSettings.
package info.magnolia.connector.sso.oic.settings;

import com.github.scribejava.core.builder.api.DefaultApi20;

import lombok.*;

@Getter
@Setter
public class OICSettings {

    private DefaultApi20 api;
    private String apiKey;
    private String apiSecret;
    private String scope;
    private String userInfoUrl;
    private String userNameAttribute;
    private boolean openIdEnabled;
    private boolean openIdStrictValidation;
    private String openIdAccessTokenAttributeName;
    private UserManagement userManagement = new UserManagement();

    @Getter
    @Setter
    public static class UserManagement {

        private boolean createLocalUsers;
        private boolean ssoUserFlagRequired;
        private String defaultGroup;
    }
}
