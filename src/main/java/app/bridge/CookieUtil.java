/*
 * Helpers for parsing a raw cookie header, detecting a newly issued pass token, and checking that
 * a URL is an https URL on the default or 443 port whose host is in allowedHosts.
 */
package app.bridge;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class CookieUtil {
    /**
     * Host names are compared after lower-casing, so entries here must be lower case.
     */
    public static final HashSet allowedHosts = new HashSet(Arrays.asList("account.xiaomi.com", "sts-hlth.io.mi.com", "hlth.io.mi.com"));

    public static LinkedHashMap parseCookies(String cookieHeader) {
        LinkedHashMap cookies = new LinkedHashMap();
        // A null header, one over 32768 characters, or one containing CR (13), LF (10) or NUL (0)
        // yields an empty map rather than a partial parse.
        if (cookieHeader == null || cookieHeader.length() > 32768 || cookieHeader.indexOf(13) >= 0 || cookieHeader.indexOf(10) >= 0 || cookieHeader.indexOf(0) >= 0) {
            return cookies;
        }

        for (String part : cookieHeader.split(";")) {
            // The separator is the first '=' (61), and the part is kept only if that '=' is not at
            // index 0. Example: "a=1; b=; =x;  =y; c=2=3" gives a=1 and c="2=3". "b" has an empty
            // value, and " =y" trims to an empty name.
            int separator = part.indexOf(61);
            if (separator > 0) {
                String name = part.substring(0, separator).trim();
                String value = part.substring(separator + 1).trim();
                if (name.matches("[A-Za-z0-9_]+") && !value.isEmpty()) {
                    // A repeated name overwrites the earlier value but keeps its first position in
                    // the map.
                    cookies.put(name, value);
                }
            }
        }
        return cookies;
    }

    public static boolean hasNewPassToken(String cookieHeader, Map baseline, boolean force) {
        LinkedHashMap parsed = parseCookies(cookieHeader);
        String passToken = (String) parsed.get("passToken");
        // True when the header has a passToken and a user id cookie, and either force is set or
        // the token differs from the baseline's. A baseline without a passToken counts as
        // different.
        return passToken != null
            && (parsed.containsKey("userId") || parsed.containsKey("cUserId"))
            && (force || !passToken.equals(baseline.get("passToken")));
    }

    public static boolean isTrustedUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getHost() != null
                && allowedHosts.contains(uri.getHost().toLowerCase(Locale.ROOT));
        } catch (Exception exception) {
            // Malformed URIs are rejected rather than thrown.
            return false;
        }
    }
}
