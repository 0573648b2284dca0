// Stand-in for the SSO connector's SSOUtils.
package info.magnolia.connector.sso.util;

import java.net.URLEncoder;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SSOUtils {

    public static String getOriginalRedirectURL(String requestUri, Map<String, String[]> parameters) {
        final StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        parameters.forEach((name, values) -> {
            for (int i = 0; i < values.length && !"code".equals(name) && !"state".equals(name); i++) {
                query.add(URLEncoder.encode(name, UTF_8) + "=" + URLEncoder.encode(values[i], UTF_8));
            }
        });
        return requestUri + query;
    }
}
