// Stand-in for the SSO connector's OICServices.
package info.magnolia.connector.sso.oic.service;

import info.magnolia.connector.sso.oic.settings.OICSettings;

import com.github.scribejava.core.builder.ServiceBuilder;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public class OICServices {

    private final String serviceName;
    private final String requestedUrl;
    private final OICSettings settings;
    private final String defaultCallbackUrl;

    public OICServiceRequest createOICServiceRequest() {
        if (settings == null) {
            return null;
        }
        return new OICServiceRequest(serviceName, settings, new ServiceBuilder(settings.getApiKey())
                .apiSecret(settings.getApiSecret())
                .callback(StringUtils.defaultIfBlank(defaultCallbackUrl, requestedUrl))
                .defaultScope(settings.getScope())
                .build(settings.getApi()));
    }
}
