// Stand-in for the SSO connector's UserAccountUtils.
package info.magnolia.connector.sso.util;

import info.magnolia.connector.sso.oic.service.OICServiceRequest;
import info.magnolia.connector.sso.oic.settings.OICSettings;

import com.fasterxml.jackson.databind.*;
import com.github.scribejava.core.model.Response;

import java.io.IOException;
import java.util.*;

public class UserAccountUtils {

    public static final String USER_NAME = "name";
    public static final String USER_GROUP = "group";

    public Map<String, String> createUserProperties(Response response, OICSettings settings, String serviceName, OICServiceRequest serviceRequest) {
        try {
            final JsonNode userInfo = new ObjectMapper().readTree(response.getBody());
            final Map<String, String> properties = new HashMap<>();
            userInfo.fields().forEachRemaining(field -> properties.put(field.getKey(),
                    field.getValue().isValueNode() ? field.getValue().asText() : field.getValue().toString()));
            properties.put(USER_NAME, userInfo.path(settings.getUserNameAttribute()).asText(null));
            properties.put(USER_GROUP, settings.getUserManagement().getDefaultGroup());
            return properties;
        } catch (IOException e) {
            return null;
        }
    }

    public String getUseLocalUserFlagName() { return "useLocalUser"; }
    public String getRequireSsoUserFlag() { return "ssoUser"; }
}
