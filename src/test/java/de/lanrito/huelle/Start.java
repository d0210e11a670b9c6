/*
 * Start driver: launches the real MainActivity under Robolectric as Android does, then carries out
 * the steps of -Dschritte in order (separated by ";;", fields by "|") and prints what the app did
 * after each. Run: mvn -q test -Dtest=Start -Dschritte="start;;geladen|https://portal.example/app/task/"
 *
 *   start[|link]                       launch, with a VIEW link when given (must come first)
 *   intent|link                        a new VIEW intent (onNewIntent)
 *   tippen|seite|link[|neben]          a link tapped on the page seite, in the main frame or a subframe
 *   geladen|url                        a page starts and finishes loading at url ("fehler": the error page)
 *   herunterladen|url|agent|disposition|mime
 *   alert|text  confirm|text  prompt|text|vorgabe
 *   knopf|ok|abbrechen|zurueck         press a button of the shown dialog, or cancel it
 *   eingabe|text                       type into the shown prompt
 *   nachricht|json[|neben]             the current page posts json to euNativeAuth
 *   chrome|links|rechts                the page calls NativeChrome.setSideColors ("-" leaves one out)
 *   pause  stopp
 */
package de.lanrito.huelle;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Serves both as a step driver run on its own and as the helper HuelleTest uses; the counters
 * below remember how far each log has been reported, so bericht prints only what is new.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * controller and app stay null until starten; schritt launches on the first step while app is
     * null.
     */
    ActivityController<MainActivity> controller;
    MainActivity app;
    /**
     * Positions in the recorded lists and counts already printed by bericht.
     */
    private int geladen, ausgefuehrt, eingefuegt, toasts, downloads, kanaele;
    /**
     * The dialog last reported, so a dialog that is still showing is not printed twice.
     */
    private AlertDialog dialog;
    /**
     * Result of the page's last alert, confirm or prompt; knopf reads whether it was cancelled.
     */
    JsResult seitenErgebnis;
    /** The state of the last login the app opened in the browser, as the portal hands it back. */
    private String state;
    /**
     * The window colour last printed; null until the first report.
     */
    private Integer hintergrund;

    @Test
    public void schritte() throws Exception {
        // Steps split on ";;" and fields on "|"; the -1 limit keeps trailing empty fields, so
        // "alert|" gives two fields. "{state}" becomes the state of the last login opened, or
        // "null" before one.
        for (String schritt : System.getProperty("schritte", "start").split(";;")) {
            String[] f = schritt.trim().replace("{state}", String.valueOf(state)).split("\\|", -1);
            System.out.println("> " + String.join("|", f));
            // Each step is echoed, run, then followed by its report.
            schritt(f);
            System.out.print(bericht());
        }
    }

    /**
     * VIEW intent for a link, used both at launch and for onNewIntent.
     */
    static Intent ansicht(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    WebView webView() {
        return app.getBridge().getWebView();
    }

    void starten(Intent intent) {
        geraet.Geraet.einrichten();
        // setup takes the activity through create, start and resume; draining the looper
        // afterwards lets posted startup work run.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /** The WebView shows a page at url: it starts and finishes loading there. */
    void seite(String url) {
        // The client callbacks are called by hand in the order a real load gives them, with
        // progress set to 100 before the finish.
        webView().loadUrl(url);
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), url, null);
        SupportLibReflectionUtil.of(webView()).fortschritt = 100;
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), url);
        ShadowLooper.idleMainLooper();
    }

    /** A tapped link as the WebView asks its client; true when the client cancels the load. */
    boolean tippen(String seite, String link, boolean haupt) {
        // Loads seite only when it is not already current, so getUrl shows the page the tap came
        // from.
        if (!seite.equals(webView().getUrl())) {
            webView().loadUrl(seite);
        }
        // A non-redirect GET with a user gesture and no headers; only the URL and the main-frame
        // flag vary.
        WebResourceRequest anfrage = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return haupt; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), anfrage);
    }

    /** The page posts data to the listener name from its own origin. */
    List<String> posten(String name, String data, boolean haupt) {
        Uri seite = Uri.parse(webView().getUrl());
        // The origin is the current page's scheme and authority, so a post always comes from
        // whatever page is loaded; the list holds the replies.
        List<String> antworten = SupportLibReflectionUtil.post(webView(), name, data, seite.getScheme() + "://" + seite.getAuthority(), haupt);
        return antworten;
    }

    /** The page's Capacitor call reaches the bridge's androidBridge object; waits for its answer. */
    void chrome(String links, String rechts) throws Exception {
        JSONObject optionen = new JSONObject();
        // "-" leaves a side out, so the plugin reads null for it.
        if (!links.equals("-")) { optionen.put("left", links); }
        if (!rechts.equals("-")) { optionen.put("right", rechts); }
        // Bridge message naming plugin, method and options, with callback id 1.
        JSONObject aufruf = new JSONObject().put("callbackId", "1").put("pluginId", "NativeChrome")
                .put("methodName", "setSideColors").put("options", optionen);
        List<String> skripte = SupportLibReflectionUtil.of(webView()).ausgefuehrt;
        int vorher = skripte.size();
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(aufruf.toString());
        // setSideColors answers only after a hop to the UI thread, so this waits up to 100 rounds
        // of 20 ms for a new executed script; if none appears it returns quietly.
        for (int i = 0; i < 100 && skripte.size() == vorher; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Robolectric's JsResult records cancel itself; confirm reaches this receiver. */
    private JsResult.ResultReceiver ergebnis() {
        // Prints the text of a prompt result, otherwise "bestätigt".
        return r -> System.out.println("  Seite erhält: "
                + (r instanceof JsPromptResult ? "\"" + ((JsPromptResult) r).getStringResult() + "\"" : "bestätigt"));
    }

    private void schritt(String[] f) throws Exception {
        if (app == null) {
            // The first step launches, with the VIEW link only for start|link, then lists which of
            // the six plugins exist and both minimum font sizes; any other first step runs after
            // this launch.
            starten(f[0].equals("start") && f.length > 1 ? ansicht(f[1]) : new Intent(Intent.ACTION_MAIN));
            StringBuilder plugins = new StringBuilder("  Plugins:");
            for (String name : new String[] {"NativeAuth", "NativeFiles", "NativeChrome", "Huelle", "ApkUpdate", "Gespraech"}) {
                plugins.append(app.getBridge().getPlugin(name) == null ? "" : " " + name);
            }
            System.out.println(plugins + "; kleinste Schrift: " + webView().getSettings().getMinimumFontSize()
                    + "/" + webView().getSettings().getMinimumLogicalFontSize());
            if (f[0].equals("start")) {
                return;
            }
        }
        switch (f[0]) {
            case "intent": controller.newIntent(ansicht(f[1])); break;
            case "tippen":
                // A fourth field "neben" taps from a subframe; a cancelled load prints blockiert.
                System.out.println("  " + (tippen(f[1], f[2], !(f.length > 3 && f[3].equals("neben"))) ? "blockiert" : "WebView lädt den Link"));
                break;
            case "geladen": seite(f[1].equals("fehler") ? app.getBridge().getErrorUrl() : f[1]); break;
            case "herunterladen":
                ShadowLooper.idleMainLooper();
                shadowOf(webView()).getDownloadListener().onDownloadStart(f[1], f[2], f[3], f[4], 0);
                break;
            case "alert":
                // Each dialog step keeps its result so a later knopf can check it.
                shadowOf(webView()).getWebChromeClient().onJsAlert(webView(), webView().getUrl(), f[1], seitenErgebnis = new JsResult(ergebnis()));
                break;
            case "confirm":
                shadowOf(webView()).getWebChromeClient().onJsConfirm(webView(), webView().getUrl(), f[1], seitenErgebnis = new JsResult(ergebnis()));
                break;
            case "prompt":
                shadowOf(webView()).getWebChromeClient().onJsPrompt(webView(), webView().getUrl(), f[1], f.length > 2 ? f[2] : null,
                        (JsPromptResult) (seitenErgebnis = new JsPromptResult(ergebnis())));
                break;
            case "knopf":
                AlertDialog offen = ShadowAlertDialog.getLatestAlertDialog();
                // zurueck cancels the dialog; ok and abbrechen press the positive and negative
                // buttons.
                if (f[1].equals("zurueck")) {
                    offen.cancel();
                } else {
                    offen.getButton(f[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                ShadowLooper.idleMainLooper();
                // Cancellation is read from the shadow and printed here.
                if (shadowOf(seitenErgebnis).wasCancelled()) {
                    System.out.println("  Seite erhält: abgebrochen");
                }
                break;
            case "eingabe":
                ((EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).setText(f[1]);
                break;
            case "nachricht":
                // Posts from the main frame unless the third field is "neben".
                System.out.println("  Antwort: " + posten("euNativeAuth", f[1], !(f.length > 2 && f[2].equals("neben"))));
                break;
            case "chrome": chrome(f[1], f[2]); break;
            case "pause": controller.pause(); break;
            case "stopp": controller.stop(); break;
            // An unknown step name stops the run.
            default: throw new IllegalArgumentException("unbekannter Schritt: " + f[0]);
        }
        // Drains the looper after every step so posted work shows in the report.
        ShadowLooper.idleMainLooper();
    }

    private static String kurz(String text) {
        // Collapses whitespace and keeps only the last 240 characters behind an ellipsis; a
        // 300-character script prints "…" plus characters 60 to 299.
        text = text.trim().replaceAll("\\s+", " ");
        return text.length() <= 240 ? text : "…" + text.substring(text.length() - 240);
    }

    /** What the app did since the last report. */
    private String bericht() {
        // Each loop resumes at its stored position, so only entries added since the last report
        // are printed.
        StringBuilder b = new StringBuilder();
        SupportLibReflectionUtil.Angemeldet web = SupportLibReflectionUtil.of(webView());
        for (; geladen < web.geladen.size(); geladen++) {
            b.append("  WebView lädt: ").append(web.geladen.get(geladen)).append('\n');
        }
        for (; ausgefuehrt < web.ausgefuehrt.size(); ausgefuehrt++) {
            b.append("  Skript: ").append(kurz(web.ausgefuehrt.get(ausgefuehrt))).append('\n');
        }
        for (; eingefuegt < web.scripts.size(); eingefuegt++) {
            b.append("  Beim Dokumentstart: ").append(kurz(web.scripts.get(eingefuegt))).append('\n');
        }
        // Only the latest toast is printed, even when several appeared since the last report.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            b.append("  Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        AlertDialog neu = ShadowAlertDialog.getLatestAlertDialog();
        if (neu != null && neu != dialog && neu.isShowing()) {
            dialog = neu;
            b.append("  Dialog: ").append(shadowOf(neu).getTitle()).append(" – ").append(shadowOf(neu).getMessage()).append('\n');
        }
        // Drains every started activity; each one with data sets state from its state parameter,
        // which turns null when the link has none.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            b.append("  Intent: ").append(i.getAction()).append(' ').append(i.getData()).append('\n');
            state = i.getData() == null ? state : i.getData().getQueryParameter("state");
        }
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        for (; downloads < shadowOf(dm).getRequestCount(); downloads++) {
            DownloadManager.Request r = shadowOf(dm).getRequest(downloads);
            b.append("  Download: ").append(shadowOf(r).getUri()).append(" als ").append(shadowOf(r).getTitle())
                    .append(" nach ").append(shadowOf(r).getDestination()).append('\n');
            for (Pair<String, String> kopf : shadowOf(r).getRequestHeaders()) {
                b.append("    ").append(kopf.first).append(": ").append(kopf.second).append('\n');
            }
        }
        List<NotificationChannel> liste = app.getSystemService(NotificationManager.class).getNotificationChannels();
        for (; kanaele < liste.size(); kanaele++) {
            b.append("  Kanal: ").append(liste.get(kanaele).getId()).append(" (").append(liste.get(kanaele).getName()).append(")\n");
        }
        Drawable farbe = app.getWindow().getDecorView().getBackground();
        // Printed only for a ColorDrawable whose colour differs from the last one; %08X gives ARGB
        // such as #FF445566.
        if (farbe instanceof ColorDrawable && !Integer.valueOf(((ColorDrawable) farbe).getColor()).equals(hintergrund)) {
            hintergrund = ((ColorDrawable) farbe).getColor();
            b.append(String.format("  Fensterhintergrund: #%08X%n", hintergrund));
        }
        // Every report ends with the lifecycle state and the cookie flush count.
        b.append("  Aktivität: ").append(controller.get().getLifecycle().getCurrentState())
                .append(", Cookies gespeichert: ").append(SupportLibReflectionUtil.GeraeteCookies.geleert).append("x\n");
        return b.toString();
    }
}
