/*
 * Pins the pure login rules with fixed inputs: matching an origin and the plain-start path, the
 * S256 challenge and the encoded login URL, and reading code and state out of a return link.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** The rules that the login jobs rest on. */
public class AppAuthRulesTest {
    private static final String O = "https://portal.example";

    @Test
    public void herkunft() {
        // An explicit :443 equals the default https port, so it still matches the portless origin.
        assertTrue(AppAuthRules.origin(O + ":443/x", O));
        // Each case differs in one respect: scheme, a longer host, port, a null url, or text that
        // gives no URI with both scheme and host.
        for (String url : new String[] {"http://portal.example/", "https://portal.example.evil/", "https://portal.example:8443/", null, "::"}) {
            assertFalse(url, AppAuthRules.origin(url, O));
        }
        assertTrue(AppAuthRules.plainStart(O + "/app/task/anmelden?weiter=/x", O, "task"));
        assertFalse(AppAuthRules.plainStart(O + "/app/meet/anmelden", O, "task"));
    }

    @Test
    public void pkce() throws Exception {
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", AppAuthRules.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        // URLEncoder turns the space into "+" and "&" into %26; weiter is appended because path is
        // not null.
        assertEquals(O + "/anmelden?client=app%3Atask&redirect_uri=h%3A%2F%2Fauth&code_challenge=c&code_challenge_method=S256"
                + "&state=a+b%26&weiter=%2Fx%3Fy%3D1", AppAuthRules.start(O, "task", "h", "c", "a b&", "/x?y=1"));
    }

    @Test
    public void rueckkehr() {
        assertEquals(Map.of("code", "c", "state", "s t"), AppAuthRules.parseReturn("h://auth?code=c&state=s%20t", "h"));
        // Wrong scheme, wrong host and a missing state each yield null.
        for (String uri : new String[] {"x://auth?code=c&state=s", "h://andere?code=c&state=s", "h://auth?code=c"}) {
            assertNull(uri, AppAuthRules.parseReturn(uri, "h"));
        }
    }
}
