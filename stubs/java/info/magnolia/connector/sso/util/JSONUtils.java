// Stand-in for the SSO connector's JSONUtils.
package info.magnolia.connector.sso.util;

import info.magnolia.connector.sso.oic.service.OICServiceRequest;
import info.magnolia.connector.sso.oic.settings.OICSettings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.core.model.OAuth2AccessToken;

import org.apache.commons.lang3.StringUtils;

public final class JSONUtils {

    public static boolean validOpenIdToken(OICSettings settings, OAuth2AccessToken token, OICServiceRequest request) throws JsonProcessingException {
        return StringUtils.isNotBlank(getOpenIdTokenValue(token, settings.getOpenIdAccessTokenAttributeName()));
    }

    public static String getOpenIdTokenValue(OAuth2AccessToken token, String attributeName) throws JsonProcessingException {
        return new ObjectMapper().readTree(token.getRawResponse()).path(attributeName).asText(null);
    }
}
