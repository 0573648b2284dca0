/*
 * Supplies scribejava with WeChat's OAuth 2 endpoints and builds the WeChat-specific service. Both
 * URLs are fields with setters, so configuration can point them elsewhere, as HostRunner does to
 * send the token call to its local WechatServer. createService passes this API and every builder
 * setting straight to OAuth20WechatService.
 */
package info.magnolia.wechat.connector.sso.api;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.httpclient.HttpClientConfig;
import com.github.scribejava.core.model.Verb;

import info.magnolia.wechat.connector.sso.service.OAuth20WechatService;

import java.io.OutputStream;

/**
 * WeChat's OAuth 2 API: GET token requests, made by an {@link OAuth20WechatService}.
 */
public class WechatApi20 extends DefaultApi20 {

    private String authorizationBaseUrl = "https://open.weixin.qq.com/connect/qrconnect";
    private String accessTokenEndpoint = "https://api.weixin.qq.com/sns/oauth2/access_token";

    @Override
    public String getAuthorizationBaseUrl() {
        return authorizationBaseUrl;
    }

    public void setAuthorizationBaseUrl(String authorizationBaseUrl) {
        this.authorizationBaseUrl = authorizationBaseUrl;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return accessTokenEndpoint;
    }

    public void setAccessTokenEndpoint(String accessTokenEndpoint) {
        this.accessTokenEndpoint = accessTokenEndpoint;
    }

    /**
     * The token endpoint takes its parameters as a GET query, so this replaces the POST that
     * DefaultApi20 uses by default.
     */
    @Override
    public Verb getAccessTokenVerb() {
        return Verb.GET;
    }

    /**
     * Overriding this factory makes ServiceBuilder.build return an OAuth20WechatService rather
     * than a plain OAuth20Service.
     */
    @Override
    public OAuth20WechatService createService(String apiKey, String apiSecret, String callback, String defaultScope, String responseType, OutputStream debugStream, String userAgent, HttpClientConfig httpClientConfig, HttpClient httpClient) {
        return new OAuth20WechatService(this, apiKey, apiSecret, callback, defaultScope, responseType, debugStream, userAgent, httpClientConfig, httpClient);
    }
}
