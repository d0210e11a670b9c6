/*
 * Hosts the Capacitor web shell. It registers the native plugins before the bridge exists, then
 * replaces the bridge's WebView client so that page starts notify the files and chrome plugins,
 * the bridge's error page gets an offline view, and plain-login links go to the auth plugin. It
 * also loads VIEW intents into the WebView and paints the window's side areas to suit a display
 * cutout. Downloads go to the system DownloadManager, cookies are flushed when the activity leaves
 * the foreground, a notification channel is created, and JavaScript alert, confirm and prompt
 * appear as native dialogs.
 */
package de.lanrito.huelle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Hauptaktivität der Hülle. Registriert die Plugins und richtet die WebView ein.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Window background colors. leftColor is used when a cutout takes up the left edge and
     * rightColor otherwise; null leaves the current background as it is.
     */
    private Integer leftColor;
    private Integer rightColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // registered set; the attach calls after it need NativeAuth and NativeChrome to be among
        // them.
        registerPlugin(NativeAuthPlugin.class);
        registerPlugin(NativeFilesPlugin.class);
        registerPlugin(NativeChromePlugin.class);
        registerPlugin(HuellePlugin.class);
        registerPlugin(ApkUpdatePlugin.class);
        if ("meet".equals("task")) {
            registerPlugin(GespraechPlugin.class);
        }
        super.onCreate(savedInstanceState);
        ((NativeAuthPlugin) bridge.getPlugin("NativeAuth").getInstance()).attach();
        ((NativeChromePlugin) bridge.getPlugin("NativeChrome").getInstance()).attach();
        // This client replaces the one the bridge installed and keeps the bridge's behavior by
        // calling super in each override.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The plugins learn of the navigation before the bridge's own handling runs. Each
                // lookup is null-checked, so a plugin that is not registered is skipped.
                PluginHandle files = bridge.getPlugin("NativeFiles");
                if (files != null) {
                    ((NativeFilesPlugin) files.getInstance()).navigationStarted();
                }
                PluginHandle chrome = bridge.getPlugin("NativeChrome");
                if (chrome != null) {
                    ((NativeChromePlugin) chrome.getInstance()).navigationStarted();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the bridge's configured error URL triggers the offline view; every other
                // finished page is left alone.
                if (url != null && url.equals(bridge.getErrorUrl())) {
                    offlineSeite(view);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String ziel = request.getUrl().toString();
                // A plain-start link is never loaded in the WebView. It counts only as a top-level
                // navigation from a page already on the portal origin, and then NativeAuth opens
                // the browser login. Returning true cancels the WebView load, so the link is just
                // blocked if the plugin is missing or returns true.
                if (AppAuthRules.plainStart(ziel, "https://portal.example", "task")) {
                    if (!request.isForMainFrame() || !AppAuthRules.origin(view.getUrl(), "https://portal.example")) {
                        return true; // nur das eigene Dokument darf die App erreichen
                    }
                    PluginHandle plugin = bridge.getPlugin("NativeAuth");
                    return plugin == null || ((NativeAuthPlugin) plugin.getInstance()).startPlain(request.getUrl());
                }
                // A subframe navigation is cancelled unless AppAuthRules.embeddedScheme accepts
                // its scheme.
                if (!request.isForMainFrame()) {
                    return !AppAuthRules.embeddedScheme(request.getUrl().getScheme());
                }
                // Other top-level navigations keep the bridge's default handling.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        WebView webView = bridge.getWebView();
        // A minimum size of 1 lets page CSS use very small text without the WebView enlarging it.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        // Dialoge extends BridgeWebChromeClient, so the bridge's own chrome-client handling stays
        // in place alongside the native dialogs.
        webView.setWebChromeClient(new Dialoge(bridge));
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                herunterladen(url, userAgent, contentDisposition, mimetype));
        kanalAnlegen();
        // A VIEW intent that started the activity is handled here, once the WebView exists; later
        // intents arrive through onNewIntent.
        oeffnen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        oeffnen(intent);
    }

    /**
     * Only VIEW intents that carry data are considered. Return links with host auth belong to
     * NativeAuthPlugin, and ShellRules.route returns null for data the shell should ignore.
     */
    private void oeffnen(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        Uri data = intent.getData();
        if ("auth".equals(data.getHost())) {
            return; // Anmeldungsrückkehr ist Aufgabe des Authentifizierungs-Plugins
        }
        String ziel = ShellRules.route(HuellePlugin.config(this), data.toString());
        if (ziel == null) {
            return;
        }
        // Clearing the data keeps a later getIntent from loading the same target again. post
        // queues the load on the WebView's thread after the current work.
        intent.setData(null); // dieselbe Zustellung nicht bei jedem Zurückkehren wiederholen
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(ziel));
    }

    /**
     * Hides the splash, then reads the icon SVG from assets as text. It calls window.euOffline
     * with the target URL, the app name and the icon; JSONObject.toString yields a valid
     * JavaScript object literal, so the JSON can be concatenated into the script directly.
     */
    private void offlineSeite(WebView view) {
        startbildWeg();
        // Stays empty if the asset is missing or unreadable, so the offline page still gets the
        // other fields.
        String zeichen = "";
        try (InputStream in = getAssets().open("zeichen.svg")) {
            ByteArrayOutputStream aus = new ByteArrayOutputStream();
            byte[] puffer = new byte[8192];
            int n;
            while ((n = in.read(puffer)) != -1) {
                aus.write(puffer, 0, n);
            }
            zeichen = aus.toString("UTF-8");
        } catch (Exception ignored) {
            // Texte bleiben nutzbar; nur das eigene Bildzeichen entfällt.
        }
        try {
            JSONObject daten = new JSONObject()
                    .put("ziel", "https://portal.example/app/task/")
                    .put("name", getString(R.string.app_name))
                    .put("zeichen", zeichen);
            // The && guard turns the call into a no-op when the error page defines no euOffline
            // function.
            view.evaluateJavascript("window.euOffline&&window.euOffline(" + daten + ")", null);
        } catch (Exception ignored) {
        }
    }

    private void startbildWeg() {
        // Blendet das Startbild über das SplashScreen-Plugin aus; der Nachrichtenhandler
        // der Brücke ist nicht öffentlich und wird per Reflexion gelesen.
        try {
            Field feld = Bridge.class.getDeclaredField("msgHandler");
            feld.setAccessible(true);
            PluginCall call = new PluginCall(
                    (MessageHandler) feld.get(bridge),
                    "SplashScreen",
                    "-1",
                    "hide",
                    new JSObject()
            );
            // Any failure, such as a renamed field or a missing SplashScreen plugin, is swallowed,
            // so the offline view still appears even if the splash stays visible.
            bridge.callPluginMethod("SplashScreen", "hide", call);
        } catch (Exception ignored) {
        }
    }

    /** Setzt die Farben der Seitenflächen und zeichnet sie neu. */
    void setSideColors(Integer links, Integer rechts) {
        this.leftColor = links;
        this.rightColor = rechts;
        paintSides();
    }

    /**
     * On API 28 and up, if the root insets report a cutout with a left safe inset above 0 (say a
     * notch on the left in landscape, inset 80 px), leftColor is used. Otherwise, including before
     * the view is attached when getRootWindowInsets is null, rightColor is used.
     */
    private void paintSides() {
        Integer color = rightColor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = null;
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                cutout = insets.getDisplayCutout();
            }
            if (cutout != null && cutout.getSafeInsetLeft() > 0) {
                color = leftColor;
            }
        }
        // A null color leaves the previous background drawable in place.
        if (color != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Posting delays the repaint until the decor view has been laid out again, so the insets
        // reflect the new orientation.
        getWindow().getDecorView().post(this::paintSides);
    }

    private void herunterladen(String url, String userAgent, String contentDisposition, String mimeType) {
        // blob: and data: URLs are dropped because DownloadManager fetches URLs over the network.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            return;
        }
        // Because the configured origin starts with https, the second clause is false and only
        // https URLs pass; http would be accepted only with an http origin.
        if (!url.startsWith("https://") && !("https://portal.example".startsWith("http://") && url.startsWith("http://"))) {
            return;
        }
        try {
            // guessFileName takes the name from Content-Disposition, the URL or the MIME type; it
            // serves as both the notification title and the target file name.
            String datei = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request auftrag = new DownloadManager.Request(Uri.parse(url));
            if (AppAuthRules.origin(url, "https://portal.example")) {
                // Sitzungscookies nur für die eigene Herkunft mitsenden.
                CookieManager cookies = CookieManager.getInstance();
                String sitzung = cookies.getCookie(url);
                if (sitzung != null) {
                    auftrag.addRequestHeader("Cookie", sitzung);
                }
            }
            // The WebView's user agent is sent so the server sees the download like the page's own
            // requests.
            auftrag.addRequestHeader("User-Agent", userAgent);
            auftrag.setMimeType(mimeType);
            auftrag.setTitle(datei);
            auftrag.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // API 29 and up saves to the public Downloads folder; older versions use the app's own
            // external Downloads folder, which needs no storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                auftrag.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, datei);
            } else {
                auftrag.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, datei);
            }
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(auftrag);
            Toast.makeText(this, getString(R.string.download_laeuft, datei), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            // Ein Herunterladen darf keinen Absturz der Hülle auslösen.
            Toast.makeText(this, R.string.download_fehler, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // Flushing writes the WebView's in-memory cookies to storage, so the session survives if
        // the process is killed while in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Die Anmeldesitzung geht beim Beenden nicht mit dem Prozess verloren.
        CookieManager.getInstance().flush();
        super.onStop();
    }

    /**
     * Creates the nachrichten channel only once; an existing channel is left unchanged, so the
     * user's own settings for it are kept. PRIVATE visibility hides the content on a secure lock
     * screen.
     */
    private void kanalAnlegen() {
        NotificationManager verwaltung = getSystemService(NotificationManager.class);
        if (verwaltung == null || verwaltung.getNotificationChannel("nachrichten") != null) {
            return;
        }
        NotificationChannel kanal = new NotificationChannel(
                "nachrichten", getString(R.string.kanal_nachrichten), NotificationManager.IMPORTANCE_HIGH);
        kanal.setDescription(getString(R.string.kanal_nachrichten_text));
        kanal.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        verwaltung.createNotificationChannel(kanal);
    }

    /** Zeigt JavaScript-Dialoge als native Dialoge mit dem App-Namen als Titel. */
    private static final class Dialoge extends BridgeWebChromeClient {
        Dialoge(Bridge bridge) {
            super(bridge);
        }

        /**
         * True when the view's context is not an Activity or that activity is finishing; the
         * handlers then return true without showing a dialog.
         */
        private boolean gone(WebView webView) {
            return !(webView.getContext() instanceof Activity) || ((Activity) webView.getContext()).isFinishing();
        }

        @Override
        public boolean onJsAlert(WebView ansicht, String url, String nachricht, JsResult ergebnis) {
            if (gone(ansicht)) { return true; }
            // Cancelling by back or by a tap outside calls cancel, so the page's alert call still
            // returns.
            new AlertDialog.Builder(ansicht.getContext())
                    .setTitle(R.string.app_name).setMessage(nachricht)
                    .setPositiveButton(android.R.string.ok, (a, b) -> ergebnis.confirm())
                    .setOnCancelListener(a -> ergebnis.cancel()).show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView ansicht, String url, String nachricht, JsResult ergebnis) {
            if (gone(ansicht)) { return true; }
            new AlertDialog.Builder(ansicht.getContext())
                    .setTitle(R.string.app_name).setMessage(nachricht)
                    .setPositiveButton(android.R.string.ok, (a, b) -> ergebnis.confirm())
                    .setNegativeButton(android.R.string.cancel, (a, b) -> ergebnis.cancel())
                    .setOnCancelListener(a -> ergebnis.cancel()).show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView ansicht, String url, String nachricht, String vorgabe, JsPromptResult ergebnis) {
            if (gone(ansicht)) { return true; }
            EditText eingabe = new EditText(ansicht.getContext());
            eingabe.setText(vorgabe == null ? "" : vorgabe);
            eingabe.setSingleLine(true);
            // 20 dp converted to pixels; at density 2.0 this gives 40 px of padding on the left
            // and right.
            int seitenabstand = (int) (20 * ansicht.getResources().getDisplayMetrics().density);
            FrameLayout rahmen = new FrameLayout(ansicht.getContext());
            rahmen.setPadding(seitenabstand, 0, seitenabstand, 0);
            rahmen.addView(eingabe);
            // OK returns the current field text to prompt(); Cancel or dismissing the dialog
            // cancels the result, so prompt() gets null.
            new AlertDialog.Builder(ansicht.getContext())
                    .setTitle(R.string.app_name).setMessage(nachricht).setView(rahmen)
                    .setPositiveButton(android.R.string.ok, (a, b) -> ergebnis.confirm(eingabe.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, (a, b) -> ergebnis.cancel())
                    .setOnCancelListener(a -> ergebnis.cancel()).show();
            return true;
        }
    }

}
