/*
 * Finishes a WeChat OAuth sign-in and turns it into a Magnolia JAAS login. handle reads the
 * authorization code and the "state" parameter and checks the state against the session.
 * getOICResponse then swaps the code for an access token and calls the user-info URL. The user
 * properties built from that reply go through a JAAS chain in authenticate, which also fails any
 * subject with no URI permissions. Token, refresh token and OpenID values are stored on the
 * OICServiceRequest, which later steps read.
 */
package info.magnolia.wechat.cms.security.auth.login;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.core.oauth.OAuth20Service;

import info.magnolia.cms.security.AccessManager;
import info.magnolia.cms.security.PermissionUtil;
import info.magnolia.cms.security.SecuritySupport;
import info.magnolia.cms.security.auth.callback.CredentialsCallbackHandler;
import info.magnolia.cms.security.auth.login.LoginHandler;
import info.magnolia.cms.security.auth.login.LoginResult;
import info.magnolia.connector.sso.SSOConnector;
import info.magnolia.connector.sso.jaas.callback.ExternalUserCallbackHandler;
import info.magnolia.connector.sso.oic.service.OICServiceRequest;
import info.magnolia.connector.sso.oic.service.OICServices;
import info.magnolia.connector.sso.oic.settings.OICSettings;
import info.magnolia.connector.sso.util.JSONUtils;
import info.magnolia.connector.sso.util.SSOUtils;
import info.magnolia.connector.sso.util.UserAccountUtils;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WechatLoginHandler implements LoginHandler {

    private static final Logger log = LoggerFactory.getLogger(WechatLoginHandler.class);

    /**
     * Realm used by getJaasChain when jaasChain is null or blank.
     */
    private static final String SSO_AUTHENTICATION_REALM = "sso-authentication";
    /**
     * Key of this connector's settings in the SSO connector's map of authentication services.
     */
    private static final String SSO_SERVICE = "wechatService";
    /**
     * JAAS chain name used for authentication, changeable through setJaasChain.
     */
    private String jaasChain = "magnolia";

    private final SecuritySupport securitySupport;
    private final SSOConnector ssoConfig;
    private final UserAccountUtils userAccountUtils;

    @Inject
    public WechatLoginHandler(SecuritySupport securitySupport, SSOConnector ssoConfig, UserAccountUtils userAccountUtils) {
        this.securitySupport = securitySupport;
        this.ssoConfig = ssoConfig;
        this.userAccountUtils = userAccountUtils;
    }

    @Override
    public LoginResult handle(HttpServletRequest request, HttpServletResponse response) {
        // Stays NOT_HANDLED when no service request can be built, so other login handlers can take
        // the request.
        LoginResult loginResult = LoginResult.NOT_HANDLED;
        // The entry under wechatService must be an OICSettings, or the cast throws
        // ClassCastException.
        OICSettings oicSettings = (OICSettings) ssoConfig.getAuthenticationServices().get(SSO_SERVICE);
        String requestedUrl = SSOUtils.getOriginalRedirectURL(request.getRequestURI(), request.getParameterMap());
        if (log.isDebugEnabled()) {
            log.debug("Requested URL: " + requestedUrl);
        }
        final OICServices oicServices = new OICServices(SSO_SERVICE, requestedUrl, oicSettings,
                this.ssoConfig.getDefaultCallbackURL());
        final OICServiceRequest oicServiceRequest = oicServices.createOICServiceRequest();
        if(oicServiceRequest != null) {
            // The parameter that carries the code is named by the service request. A missing code
            // becomes "", so the checks below never see null.
            String authorizationCode = StringUtils.defaultString(request.getParameter(oicServiceRequest.getCallbackParam()), "");
            // A missing state becomes "". If the session has no "state" attribute, "".equals(null)
            // is false and the login fails.
            String stateCode = StringUtils.defaultString(request.getParameter("state"), "");

            boolean isOAuthConnectorLogin = StringUtils.isNotBlank(authorizationCode);
            boolean isLogoutRequest = StringUtils.isNotBlank(request.getParameter("mgnlLogout"));

            // Only a callback that carries a code and no mgnlLogout parameter is handled. Anything
            // else returns NOT_HANDLED.
            if (isOAuthConnectorLogin && !isLogoutRequest) {
                // Checking for provider error...
                if (request.getParameter("error") != null) {
                    // A provider error fails the login before the state check, with the provider's
                    // error text as the exception message.
                    return new LoginResult(LoginResult.STATUS_FAILED,
                            new LoginException(request.getParameter("error")));
                }
                // getSession() creates a session if none exists. Such a new session has no state,
                // so the check fails.
                if (!stateCode.equals(request.getSession().getAttribute("state"))) {
                    return failedLogin("The state is not this session's.");
                }
                if (log.isDebugEnabled()) {
                    log.debug("Authorization code received.");
                }
                String authenticationServiceName = oicServiceRequest.getAuthenticationServiceName();

                // Settings are looked up again by the name the service request reports, so the
                // token exchange uses those settings and not the wechatService entry.
                OICSettings requestSettings = (OICSettings) this.ssoConfig.getAuthenticationServices().get(authenticationServiceName);
                // Null here means the token exchange or user-info call threw, or strict OpenID
                // validation rejected the token.
                final Response oauthResponse = getOICResponse(oicServiceRequest, authorizationCode, requestSettings);

                if(oauthResponse != null && oauthResponse.isSuccessful()){
                    Map<String, String> userDetails = userAccountUtils.createUserProperties(oauthResponse,
                            requestSettings, authenticationServiceName, oicServiceRequest);

                    // These string flags go into the user properties so the external-user callback
                    // handler can pass on local-user creation and the SSO user flag.
                    if (userDetails != null && oicServiceRequest.getServiceSettings().getUserManagement().isCreateLocalUsers()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Local user management is enabled in SSO configuration.");
                        }
                        userDetails.put(userAccountUtils.getUseLocalUserFlagName(), "true");
                    }
                    if (userDetails != null && oicServiceRequest.getServiceSettings().getUserManagement().isSsoUserFlagRequired()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Local SSO users require the SSO flag in JCR for extended security.");
                        }
                        userDetails.put(userAccountUtils.getRequireSsoUserFlag(), "true");
                    }
                    if (userDetails != null) {
                        CredentialsCallbackHandler callbackHandler = new ExternalUserCallbackHandler(userDetails,
                                authenticationServiceName, this.getJaasChain());
                        loginResult = this.authenticate(callbackHandler, this.getJaasChain());
                        // A failed JAAS login also sends a 403 to the client, but the failed
                        // result is still returned. An IOException from sendError is only logged.
                        if (loginResult.getStatus() == LoginResult.STATUS_FAILED) {
                            log.error("User details are available but permissions do not seem to be suitable or not available.");
                            log.error("Please make sure that the user object has groups/roles assigned to enabled access.");
                            try {
                                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                            } catch (IOException e) {
                                log.error("Problem while sending forbidden status.", e);
                            }
                        }
                        return loginResult;
                    } else {
                        return failedLogin("Could not get user properties from JSON response.");
                    }
                } else {
                    // When the response is null, the message shows "null".
                    return failedLogin("OpenID Connect response was not successful, login not possible: " + oauthResponse);
                }
            }
            else
                return LoginResult.NOT_HANDLED;
        }
        return loginResult;
    }

    /**
     * Uses OAuth 2 when the service request has an OAuth20Service, and OAuth 1.0a otherwise. It
     * returns the user-info response, or null when any step throws or strict OpenID validation
     * fails. Along the way it writes the access token, expiry, refresh token and OpenID values
     * onto the service request.
     */
    private Response getOICResponse(OICServiceRequest oicServiceRequest, String authorizationCode, OICSettings requestSettings) {
        Response oauthResponse = null;

        // OAuth 2.x
        if (oicServiceRequest.getOAuth20Service() != null) {
            final OAuth20Service oauthService = oicServiceRequest.getOAuth20Service();
            // Now retrieve access token from the provider
            try {
                final OAuth2AccessToken accessToken = oauthService.getAccessToken(authorizationCode);
                oicServiceRequest.setAccessTokenV2(accessToken);
                if (log.isDebugEnabled()) {
                    log.debug("Received an access token.");
                    log.debug("Token expires in: {} ", accessToken.getExpiresIn());
                }
                // Expiry comes from the token's expires-in value.
                oicServiceRequest.setTokenExpirationDate(accessToken.getExpiresIn());
                // A refresh token is stored only when it is non-blank, so a blank one leaves any
                // earlier value on the request.
                if (StringUtils.isNotBlank(accessToken.getRefreshToken())) {
                    oicServiceRequest.setRefreshToken(accessToken.getRefreshToken());
                }
                // If open id is enabled, try to load the specific attribute from the JSON response
                if (requestSettings.isOpenIdEnabled()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Using OpenID Connect for SSO authentication.");
                    }
                    if (!JSONUtils.validOpenIdToken(requestSettings, accessToken, oicServiceRequest)) {
                        log.error("The OpenID token could not be validated. Please examine the log for reasons and adjust your configuration.");
                        // Returning null makes handle report an unsuccessful response. Without
                        // strict validation, an invalid token still goes on to the user-info call.
                        if (requestSettings.isOpenIdStrictValidation()) {
                            log.error("Because SSO service is configured to use strict OpenID validation, the login process will be cancelled.");
                            return null;
                        } else {
                            log.info("The login process will continue because you configured your service to not use strict OpenID validation.");
                            log.info("Please make sure to have correct configuration because this option might be removed in future versions!");
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Validation of the OpenID token was successful.");
                        }
                    }
                    String openIdToken = JSONUtils.getOpenIdTokenValue(accessToken, requestSettings.getOpenIdAccessTokenAttributeName());
                    if (log.isDebugEnabled()) {
                        log.debug("Assigned the OpenID token.");
                    }
                    // The same attribute name is stored as the token getter name next to the token
                    // value it produced.
                    oicServiceRequest.setTokenGetMethodName(requestSettings.getOpenIdAccessTokenAttributeName());
                    oicServiceRequest.setOpenIdToken(openIdToken);
                }
                // Now get the user info
                if (log.isDebugEnabled()) {
                    log.debug("Trying to retrieve user information by using the URL: {}", oicServiceRequest.getUserInfoUrl());
                }

                // This inner try keeps user-info failures apart from token failures. The token
                // data already stored on the request stays, and the response stays null.
                try {
                    OAuthRequest oAuthRequest = new OAuthRequest(Verb.GET, oicServiceRequest.getUserInfoUrl());
                    oAuthRequest.addParameter("access_token", accessToken.getAccessToken());
                    // The openid comes from the raw token JSON, not from a typed token field. It
                    // is null when that field is missing or the JSON cannot be parsed.
                    oAuthRequest.addParameter("openid", getOpenIdFromAccessToken(accessToken));
                    oauthService.signRequest(accessToken, oAuthRequest);

                    oauthResponse = oauthService.execute(oAuthRequest);
                } catch (Exception e) {
                    log.error("Problem while retrieving user information over {}.", oicServiceRequest.getUserInfoUrl(), e);
                }
            } catch (Exception e) {
                log.error("Could not get access token from OAuth 2.x service.", e);
            }
            // OAuth 1.x
        } else {
            // The 1.0a path passes the stored request token with the code as verifier. It does no
            // OpenID handling and adds no extra parameters.
            final OAuth10aService oauthService = oicServiceRequest.getOAuth10aService();
            try {
                final OAuth1AccessToken accessToken = oauthService.getAccessToken(oicServiceRequest.getRequestToken(),
                        authorizationCode);
                oicServiceRequest.setAccessTokenV1(accessToken);

                OAuthRequest oAuthRequest = new OAuthRequest(Verb.GET, oicServiceRequest.getUserInfoUrl());
                oauthService.signRequest(accessToken, oAuthRequest);

                oauthResponse = oauthService.execute(oAuthRequest);
            } catch (Exception e) {
                log.error("Could not get access token from OAuth 1.x service.", e);
            }
        }

        return oauthResponse;
    }

    /**
     * Parses the raw token reply and returns the "openid" member as text. For example,
     * {"access_token":"t","openid":"abc"} gives "abc", and a reply without that member gives null.
     */
    private String getOpenIdFromAccessToken(OAuth2AccessToken accessToken) {
        try {
            final JsonNode response = new ObjectMapper().readTree(accessToken.getRawResponse());
            final JsonNode openId = response.get("openid");

            return openId == null ? null : openId.asText();
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Convenience method to log an error and return a failed {@link LoginResult}.
     *
     * @param errorMsg the error message
     */
    private LoginResult failedLogin(String errorMsg) {
        log.error(errorMsg);
        return new LoginResult(LoginResult.STATUS_FAILED, new LoginException(errorMsg));
    }

    /**
     * Peforms a JAAS authentication with the provided callback handler.
     */
    protected LoginResult authenticate(CredentialsCallbackHandler callbackHandler, String jaasModuleName) {
        // Authenticates through the given JAAS chain. If that yields a subject, the subject must
        // also have a permission list for the "uri" access manager, or the login is turned into a
        // failure.
        LoginResult loginResult = this.securitySupport.authenticate(callbackHandler, jaasModuleName);

        Subject subject = loginResult.getSubject();
        // A null subject, for example after a failed JAAS login, returns the JAAS result
        // unchanged.
        if (subject != null) {
            AccessManager accessManager = PermissionUtil.getAccessManager("uri", subject);
            if (accessManager.getPermissionList() == null) {
                return failedLogin("The user does not have suitable permissions to access Magnolia.");
            }
        }
        return loginResult;
    }

    private String getJaasChain() {
        // The default "magnolia" is used unless the chain is set to null or blank, in which case
        // "sso-authentication" is used.
        return StringUtils.isNotBlank(this.jaasChain) ? this.jaasChain : SSO_AUTHENTICATION_REALM;
    }

    /**
     * Setting null or blank makes getJaasChain fall back to the SSO realm.
     */
    public void setJaasChain(String jaasChain) {
        this.jaasChain = jaasChain;
    }

}
