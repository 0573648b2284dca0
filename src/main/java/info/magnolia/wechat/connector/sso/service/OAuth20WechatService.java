/*
 * Extends the ScribeJava OAuth 2.0 service so that each access-token request also carries the
 * client key and secret under the parameter names "appid" and "secret". The constructor passes
 * every setting to the parent and keeps its own copies of the api, key and secret.
 * createAccessTokenRequest builds the parent's request first and then appends the two extra
 * parameters.
 */
package info.magnolia.wechat.connector.sso.service;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.httpclient.HttpClientConfig;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.oauth.AccessTokenRequestParams;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth20WechatService extends OAuth20Service {

    private static final Logger log = LoggerFactory.getLogger(OAuth20WechatService.class);

    private final DefaultApi20 api;
    /**
     * Holds the apiKey constructor argument. The getter returns it as the "appid" value on each
     * token exchange.
     */
    private final String appid;
    /**
     * Holds the apiSecret constructor argument, which is returned unchanged by getSecret.
     */
    private final String secret;

    public OAuth20WechatService(DefaultApi20 api, String apiKey, String apiSecret, String callback, String defaultScope, String responseType, OutputStream debugStream, String userAgent, HttpClientConfig httpClientConfig, HttpClient httpClient) {
        super(api, apiKey, apiSecret, callback, defaultScope, responseType, debugStream, userAgent, httpClientConfig, httpClient);
        this.api = api;
        this.appid = apiKey;
        this.secret = apiSecret;
    }

    public String getAppid() {
        return appid;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Adds the "appid" and "secret" parameters to the access token request.
     */
    @Override
    protected OAuthRequest createAccessTokenRequest(AccessTokenRequestParams params) {
        // Starting from the parent's request keeps everything it sets up. The two extra parameters
        // are appended on top of it, not in place of it.
        final OAuthRequest request = super.createAccessTokenRequest(params);
        request.addParameter("appid", getAppid());
        request.addParameter("secret", getSecret());
        return request;
    }
}
