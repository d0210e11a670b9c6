/*
 * Drives the real MainActivity under Robolectric through the Start helper and checks each job end
 * to end. The jobs are the registered plugins and first load, which VIEW links reach the WebView,
 * the offline page script, login from a tapped link or a page message and its return, subframe
 * taps, downloads with cookies, JavaScript dialogs, side colours and cookie flushing on pause and
 * stop. The @Before method launches a fresh activity with a MAIN intent for every test, so each
 * starts with START already loaded.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import androidx.webkit.internal.ApiFeature;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Each job through the real MainActivity, as the start driver runs it. */
@RunWith(RobolectricTestRunner.class)
public class HuelleTest {
    /**
     * The page the app loads at launch, as start() asserts.
     */
    private static final String START = "https://portal.example/app/task/";
    /**
     * Shared driver; its starten, seite, tippen and posten calls are the only way the tests reach
     * the activity.
     */
    private final Start s = new Start();

    @Before
    public void starten() {
        s.starten(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Recorder of what the WebView loaded (geladen), ran (ausgefuehrt) and injected at document
     * start (scripts).
     */
    private SupportLibReflectionUtil.Angemeldet web() {
        return SupportLibReflectionUtil.of(s.webView());
    }

    /**
     * The script the app ran most recently, which holds the callback a test has just triggered.
     */
    private String skript() {
        return web().ausgefuehrt.get(web().ausgefuehrt.size() - 1);
    }

    /**
     * Loads START, posts a begin action from the main frame and returns the value of the single
     * reply; the pending login this saves is what rueckkehr and anmeldungAusSeite take back.
     */
    private JSONObject begin() throws Exception {
        s.seite(START);
        return new JSONObject(s.posten("euNativeAuth", "{\"id\":\"1\",\"action\":\"begin\"}", true).get(0)).getJSONObject("value");
    }

    @Test
    public void start() {
        // Five plugins must exist while Gespraech stays absent for this task app.
        for (String name : new String[] {"NativeAuth", "NativeFiles", "NativeChrome", "Huelle", "ApkUpdate"}) {
            assertNotNull(name, s.app.getBridge().getPlugin(name));
        }
        assertNull(s.app.getBridge().getPlugin("Gespraech"));
        assertEquals(START, shadowOf(s.webView()).getLastLoadedUrl());
        // Both minimum font sizes must be 1 after launch.
        assertEquals(1, s.webView().getSettings().getMinimumFontSize());
        assertEquals(1, s.webView().getSettings().getMinimumLogicalFontSize());
        // The "nachrichten" notification channel must already exist right after launch.
        assertNotNull(s.app.getSystemService(NotificationManager.class).getNotificationChannel("nachrichten"));
    }

    @Test
    public void links() {
        // Only the first link shares the portal origin and a served path; the others differ in
        // host, in path, or use the app's return scheme.
        s.controller.newIntent(Start.ansicht(START + "liste"));
        s.controller.newIntent(Start.ansicht("https://andere.example/app/task/"));
        s.controller.newIntent(Start.ansicht("https://portal.example/anderswo"));
        s.controller.newIntent(Start.ansicht("de.lanrito.huelle://auth?code=c&state=s"));
        // Lets queued main-thread work run before the loaded list is read.
        ShadowLooper.idleMainLooper();
        // START from launch plus the one accepted link, and nothing else.
        assertEquals(List.of(START, START + "liste"), web().geladen);
    }

    @Test
    public void offlineSeite() throws Exception {
        // Once the bridge's error URL has finished loading, the app must have called
        // window.euOffline with the target page, the app name and an SVG icon.
        s.seite(s.app.getBridge().getErrorUrl());
        String aufruf = skript();
        assertTrue(aufruf.startsWith("window.euOffline&&window.euOffline({"));
        // Parses from the first "{" and drops the final character so only the object remains.
        JSONObject daten = new JSONObject(aufruf.substring(aufruf.indexOf('{'), aufruf.length() - 1));
        assertEquals(START, daten.getString("ziel"));
        assertEquals("Huelle", daten.getString("name"));
        assertTrue(daten.getString("zeichen").contains("<svg"));
    }

    @Test
    public void anmeldungAusLink() throws Exception {
        String link = "https://portal.example/app/task/anmelden?weiter=/app/task/x";
        // A subframe tap and a tap from a page on another origin are both cancelled, yet neither
        // opens the browser; only the main-frame tap from the portal page does.
        assertTrue(s.tippen(START, link, false));
        assertTrue(s.tippen("https://andere.example/", link, true));
        assertNull(shadowOf(s.app).getNextStartedActivity());
        assertTrue(s.tippen(START, link, true));
        Uri browser = shadowOf(s.app).getNextStartedActivity().getData();
        // The browser URL's state recovers the saved login, whose verifier must reproduce the
        // challenge; the whole URL must equal AppAuthRules.start with weiter taken from the link.
        JSONObject offen = new AppAuthStore(s.app).take(browser.getQueryParameter("state"), "https://portal.example");
        assertEquals(AppAuthRules.start("https://portal.example", "task", "de.lanrito.huelle",
                AppAuthRules.challenge(offen.getString("verifier")), offen.getString("state"), "/app/task/x"), browser.toString());
    }

    @Test
    public void ohneWebViewFunktionenToast() {
        // Empties the shared feature set the androidx checks read, so every feature check fails;
        // the copy restores it in finally for later tests.
        Set<String> funktionen = ApiFeature.getWebViewApkFeaturesForTesting();
        Set<String> alle = Set.copyOf(funktionen);
        funktionen.clear();
        try {
            Start ohne = new Start();
            ohne.starten(new Intent(Intent.ACTION_MAIN));
            // Without those features the login tap is still cancelled, but only a toast appears
            // and no browser opens.
            assertTrue(ohne.tippen(START, "https://portal.example/app/task/anmelden", true));
            assertEquals("Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(ohne.app).getNextStartedActivity());
        } finally {
            funktionen.addAll(alle);
        }
    }

    @Test
    public void anmeldungAusSeite() throws Exception {
        // The first document-start script ends by passing the page its origin, client, return
        // scheme and suite flag, with "/" escaped as JSONObject writes it.
        assertTrue(web().scripts.get(0).endsWith("({\"origin\":\"https:\\/\\/portal.example\",\"client\":\"app:task\","
                + "\"scheme\":\"de.lanrito.huelle\",\"suite\":true});"));
        JSONObject wert = begin();
        JSONObject offen = new AppAuthStore(s.app).take(wert.getString("state"), "https://portal.example");
        // The challenge handed to the page must derive from the verifier kept in the store.
        assertEquals(AppAuthRules.challenge(offen.getString("verifier")), wert.getString("challenge"));
        // flush answers true; under id "x2" it gets no reply, begin from a subframe gets none, an
        // unknown action gets an error, and suite answers true and opens the portal login in the
        // browser.
        assertEquals(List.of("{\"id\":\"2\",\"value\":true}"), s.posten("euNativeAuth", "{\"id\":\"2\",\"action\":\"flush\"}", true));
        assertEquals(List.of(), s.posten("euNativeAuth", "{\"id\":\"x2\",\"action\":\"flush\"}", true));
        assertEquals(List.of(), s.posten("euNativeAuth", "{\"id\":\"3\",\"action\":\"begin\"}", false));
        assertEquals(List.of("{\"id\":\"4\",\"error\":\"Anmeldung nicht verfügbar\"}"),
                s.posten("euNativeAuth", "{\"id\":\"4\",\"action\":\"weg\"}", true));
        assertEquals(List.of("{\"id\":\"5\",\"value\":true}"), s.posten("euNativeAuth", "{\"id\":\"5\",\"action\":\"suite\"}", true));
        assertTrue(shadowOf(s.app).getNextStartedActivity().getData().toString().startsWith("https://portal.example/anmelden?client=app%3Atask&"));
    }

    @Test
    public void rueckkehr() throws Exception {
        // After begin, a return link with the same state must make the app run a script whose
        // argument carries code, state, the verifier and the endpoint base("task") plus
        // "/app/einloesen".
        JSONObject begonnen = begin();
        String state = begonnen.getString("state");
        Intent rueckkehr = Start.ansicht("de.lanrito.huelle://auth?code=abc&state=" + state);
        s.controller.newIntent(rueckkehr);
        // Takes the object between the last "({" and the final two characters.
        JSONObject werte = new JSONObject(skript().substring(skript().lastIndexOf("({") + 1, skript().length() - 2));
        assertEquals("abc", werte.getString("code"));
        assertEquals(state, werte.getString("state"));
        assertEquals(begonnen.getString("challenge"), AppAuthRules.challenge(werte.getString("verifier")));
        assertEquals("/api/task/app/einloesen", werte.getString("endpoint"));
        int skripte = web().ausgefuehrt.size();
        // The pending login is handed out once, so the same link again runs no script and only
        // shows the failure toast.
        s.controller.newIntent(rueckkehr);
        assertEquals(skripte, web().ausgefuehrt.size());
        assertEquals("Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offeneAnmeldung() throws Exception {
        // Wrong state, wrong origin and an entry one millisecond past GUELTIG_MS each give null;
        // the failed takes leave the entry stored, and the second save replaces it.
        AppAuthStore ablage = new AppAuthStore(s.app);
        String o = "https://portal.example";
        ablage.save(new JSONObject().put("state", "s").put("origin", o).put("at", System.currentTimeMillis()));
        assertNull(ablage.take("t", o));
        assertNull(ablage.take("s", "https://andere.example"));
        ablage.save(new JSONObject().put("state", "s").put("origin", o).put("at", System.currentTimeMillis() - AppAuthStore.GUELTIG_MS - 1));
        assertNull(ablage.take("s", o));
    }

    @Test
    public void rahmen() {
        // From a subframe an https link loads in the frame (false), while intent: and the app's
        // own return scheme are cancelled.
        assertFalse(s.tippen(START, "https://video.example/embed/1", false));
        assertTrue(s.tippen(START, "intent://x#Intent;end", false));
        assertTrue(s.tippen(START, "de.lanrito.huelle://auth", false));
    }

    @Test
    public void downloads() throws Exception {
        // The cookie on START lets the test see which download requests carry it.
        CookieManager.getInstance().setCookie(START, "sitzung=1");
        // Five URLs of different schemes and hosts yield only two requests: the first carries the
        // session cookie and user agent, the second only the user agent.
        for (String url : new String[] {"blob:https://portal.example/1", "data:text/plain,x", "http://portal.example/a.pdf",
                "https://portal.example/a.pdf", "https://cdn.example/b.pdf"}) {
            shadowOf(s.webView()).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"c.pdf\"", "application/pdf", 1);
        }
        DownloadManager dm = s.app.getSystemService(DownloadManager.class);
        assertEquals(2, shadowOf(dm).getRequestCount());
        assertEquals("Download läuft: c.pdf", ShadowToast.getTextOfLatestToast());
        List<Pair<String, String>> portal = shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders();
        assertEquals(List.of(Pair.create("Cookie", "sitzung=1"), Pair.create("User-Agent", "UA")), portal);
        assertEquals(List.of(Pair.create("User-Agent", "UA")), shadowOf(shadowOf(dm).getRequest(1)).getRequestHeaders());
        // The file name comes from the Content-Disposition and the file lands under Download.
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath().endsWith("/Download/c.pdf"));
        File ordner = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Replacing the downloads folder with a plain file makes the next download fail: no new
        // request and a failure toast.
        assertTrue(ordner.delete());
        assertTrue(ordner.createNewFile());
        shadowOf(s.webView()).getDownloadListener().onDownloadStart("https://portal.example/d.pdf", "UA", "", "application/pdf", 1);
        assertEquals(2, shadowOf(dm).getRequestCount());
        assertEquals("Download fehlgeschlagen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialoge() {
        JsPromptResult antwort = new JsPromptResult(r -> { });
        // The prompt dialog is titled with the app name and shows the message; OK returns the
        // default "Max" unchanged.
        shadowOf(s.webView()).getWebChromeClient().onJsPrompt(s.webView(), START, "Name?", "Max", antwort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Huelle", shadowOf(dialog).getTitle());
        assertEquals("Name?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Max", antwort.getStringResult());
        JsResult frage = new JsResult(r -> { });
        shadowOf(s.webView()).getWebChromeClient().onJsConfirm(s.webView(), START, "Sicher?", frage);
        // Cancel on a confirm must cancel its JsResult.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(frage).wasCancelled());
    }

    @Test
    public void seitenfarben() throws Exception {
        s.seite(START);
        // After a page load, setSideColors makes the window background the right colour 0xFF445566
        // and sends the page a success callback.
        s.chrome("#112233", "#445566");
        assertEquals(0xFF445566, ((ColorDrawable) s.app.getWindow().getDecorView().getBackground()).getColor());
        assertTrue(skript().contains("\"success\":true"));
    }

    @Test
    public void cookiesBeimVerlassen() {
        // geleert counts cookie flushes; pause and stop must each add exactly one.
        int vorher = SupportLibReflectionUtil.GeraeteCookies.geleert;
        s.controller.pause();
        assertEquals(vorher + 1, SupportLibReflectionUtil.GeraeteCookies.geleert);
        s.controller.stop();
        assertEquals(vorher + 2, SupportLibReflectionUtil.GeraeteCookies.geleert);
    }
}
