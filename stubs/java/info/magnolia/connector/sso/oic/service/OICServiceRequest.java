// Stand-in for the SSO connector's OICServiceRequest.
package info.magnolia.connector.sso.oic.service;

import info.magnolia.connector.sso.oic.settings.OICSettings;

import com.github.scribejava.core.model.*;
import com.github.scribejava.core.oauth.*;

import java.util.Date;

import lombok.*;

@Getter
@Setter
@RequiredArgsConstructor
public class OICServiceRequest {

    private final String callbackParam = "code";
    private final String authenticationServiceName;
    private final OICSettings serviceSettings;
    private final OAuth20Service oAuth20Service;
    private final OAuth10aService oAuth10aService = null;
    private final OAuth1RequestToken requestToken = null;
    private OAuth1AccessToken accessTokenV1;
    private OAuth2AccessToken accessTokenV2;
    private String refreshToken;
    private Date tokenExpirationDate;
    private String tokenGetMethodName;
    private String openIdToken;

    public String getUserInfoUrl() { return serviceSettings.getUserInfoUrl(); }

    public void setTokenExpirationDate(Integer expiresInSeconds) {
        tokenExpirationDate = expiresInSeconds == null ? null : new Date(System.currentTimeMillis() + expiresInSeconds * 1000L);
    }
}
