/*
 * Pure rules of the browser login with PKCE: which URLs belong to the portal origin, which link
 * starts the app's login, which schemes a subframe may load, and how the login URL, its return
 * link and the redemption endpoint are built and read.
 */
package de.lanrito.huelle;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Regeln der Anmeldung; ohne Zustand und ohne Android-Abhängigkeit.
 */
final class AppAuthRules {
    /** Anwendungen der Suite, die sich über die Suiten-Anmeldung anmelden dürfen. */
    private static final Set<String> SUITE = Set.of("task", "meet");
    /** Schemata des Webs, die ein eingebetteter Rahmen laden darf. */
    private static final Set<String> EINGEBETTET = Set.of("https", "http", "about", "blob", "data");
    private static final SecureRandom ZUFALL = new SecureRandom();

    private AppAuthRules() {
    }

    private static URI uri(String url) {
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null || uri.getHost() == null ? null : uri;
        } catch (Exception reason) {
            return null;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }

    /** True only when url has exactly the scheme, host and port of origin. */
    static boolean origin(String url, String origin) {
        URI a = url == null ? null : uri(url);
        URI b = origin == null ? null : uri(origin);
        return a != null && b != null
                && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && port(a) == port(b);
    }

    /** The plain-start link of app on origin: origin/app/<app>/anmelden, optionally with ?weiter=. */
    static boolean plainStart(String url, String origin, String app) {
        return origin(url, origin) && ("/app/" + app + "/anmelden").equals(uri(url).getPath());
    }

    static boolean embeddedScheme(String scheme) {
        return scheme != null && EINGEBETTET.contains(scheme.toLowerCase());
    }

    static boolean suite(String app) {
        return SUITE.contains(app);
    }

    /** n random bytes, base64url without padding. */
    static String random(int n) {
        byte[] bytes = new byte[n];
        ZUFALL.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** PKCE S256 (RFC 7636): base64url(SHA-256(ASCII(verifier))) without padding. */
    static String challenge(String verifier) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    private static String kodiert(String wert) {
        return URLEncoder.encode(wert, StandardCharsets.UTF_8);
    }

    /** The browser's login URL on origin; weiter is added only when path is not null. */
    static String start(String origin, String app, String scheme, String challenge, String state, String path) {
        return origin + "/anmelden?client=" + kodiert("app:" + app)
                + "&redirect_uri=" + kodiert(scheme + "://auth")
                + "&code_challenge=" + kodiert(challenge)
                + "&code_challenge_method=S256"
                + "&state=" + kodiert(state)
                + (path == null ? "" : "&weiter=" + kodiert(path));
    }

    /** Code and state of a return link <scheme>://auth?code=…&state=…, else null. */
    static Map<String, String> parseReturn(String uri, String scheme) {
        URI rueckkehr = uri == null ? null : uri(uri);
        if (rueckkehr == null || !rueckkehr.getScheme().equals(scheme) || !"auth".equals(rueckkehr.getHost())
                || rueckkehr.getRawQuery() == null) {
            return null;
        }
        Map<String, String> werte = new HashMap<>();
        for (String paar : rueckkehr.getRawQuery().split("&")) {
            int gleich = paar.indexOf('=');
            if (gleich > 0) {
                werte.put(URLDecoder.decode(paar.substring(0, gleich), StandardCharsets.UTF_8),
                        URLDecoder.decode(paar.substring(gleich + 1), StandardCharsets.UTF_8));
            }
        }
        if (werte.get("code") == null || werte.get("code").isEmpty() || werte.get("state") == null || werte.get("state").isEmpty()) {
            return null;
        }
        return werte;
    }

    /** The path before "/app/einloesen" in the redemption endpoint of app. */
    static String base(String app) {
        return "/api/" + app;
    }
}
