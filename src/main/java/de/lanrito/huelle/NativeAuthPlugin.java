/*
 * Runs the app's login in the system browser with PKCE. When the WebView supports web-message
 * listeners and document-start scripts, load injects a bridge script into portal-origin pages and
 * answers flush, begin and suite messages on euNativeAuth. begin creates a verifier and state and
 * stores them in AppAuthStore. The browser returns through a custom-scheme URI with host auth,
 * which is kept in incoming until a portal page has finished loading; deliver then checks it
 * against the stored state and injects the redemption script. MainActivity must call attach once
 * the bridge exists so that page events update documentReady.
 */
package de.lanrito.huelle;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Nativer Einstieg der Suiten-Anmeldung für eine einzelne Anwendung.
 * Das Plugin öffnet die Anmeldung im Systembrowser, legt die PKCE-Daten bis zur
 * Rückkehr im AppAuthStore ab und reicht die Rückkehr an das bereits geladene Portal weiter.
 */
@CapacitorPlugin(name = "NativeAuth")
public class NativeAuthPlugin extends Plugin {
    /**
     * When supported is false, all native login is off; documentReady is true only from the load
     * of a portal-origin page until the next page start; incoming holds a return URI until deliver
     * uses it.
     */
    private AppAuthStore store;
    private String bridgeScript;
    private String redemptionScript;
    private boolean supported;
    private boolean documentReady;
    private Uri incoming;

    private String scheme() {
        // The -test suffix is added only for an http origin; with the https origin the scheme is
        // the resource string unchanged.
        return getContext().getString(R.string.custom_url_scheme) + ("https://portal.example".startsWith("http://") ? "-test" : "");
    }

    private void problem() {
        Toast.makeText(getContext(), "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.", Toast.LENGTH_LONG).show();
    }

    /**
     * Reads a UTF-8 text asset under native-auth/; exceptions propagate, so load can switch the
     * plugin to unsupported.
     */
    private String asset(String name) throws Exception {
        try (InputStream input = getContext().getAssets().open("native-auth/" + name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    @Override
    public void load() {
        store = new AppAuthStore(getContext());
        // Both features are required; without either one, no script is injected and startPlain
        // only shows the problem toast.
        supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (!supported) {
            return;
        }
        try {
            bridgeScript = asset("bridge.js");
            redemptionScript = asset("redeem.js");
            String origin = "https://portal.example";
            JSONObject config = new JSONObject()
                    .put("origin", origin)
                    .put("client", "app:task")
                    .put("scheme", scheme())
                    .put("suite", AppAuthRules.suite("task"));
            // The allowed-origin set limits messages to the portal origin, and the handler also
            // checks for the main frame, the source origin and the page's current URL.
            WebViewCompat.addWebMessageListener(
                bridge.getWebView(),
                    "euNativeAuth",
                    Collections.singleton(origin),
                    (view, message, source, main, reply) -> {
                        if (!main || !AppAuthRules.origin(source.toString(), origin) || !AppAuthRules.origin(view.getUrl(), origin)) {
                            return;
                        }
                        JSONObject answer = new JSONObject();
                        try {
                            JSONObject request = new JSONObject(message.getData());
                            String id = request.getString("id");
                            // The id must be 1 to 12 digits, or no reply is sent at all; it is
                            // echoed back so the page can match replies to requests.
                            if (!id.matches("[0-9]{1,12}")) {
                                return;
                            }
                            answer.put("id", id);
                            String action = request.getString("action");
                            if (action.equals("flush")) {
                                // Bis hierher gesetzte Cookies dauerhaft speichern.
                                CookieManager.getInstance().flush();
                                reply.postMessage(answer.put("value", true).toString());
                                return;
                            }
                            // Only begin, or suite when AppAuthRules.suite allows it for this app,
                            // goes on; any other action throws, and the page receives the generic
                            // error text.
                            if (!action.equals("begin") && !(action.equals("suite") && AppAuthRules.suite("task"))) {
                                throw new Exception("action");
                            }
                                JSONObject pending = begin();
                                if (action.equals("suite")) {
                                    openSuite(pending, request.optString("weiter", null));
                                    answer.put("value", true);
                                } else {
                                    // For begin, the page gets the state and the challenge but
                                    // never the verifier, which stays in the store until
                                    // redemption.
                                    answer.put("value", new JSONObject()
                                            .put("state", pending.getString("state"))
                                            .put("challenge", AppAuthRules.challenge(pending.getString("verifier"))));
                                }
                        } catch (Exception reason) {
                            try {
                                answer.put("error", "Anmeldung nicht verfügbar");
                            } catch (Exception ignored) {
                            }
                        }
                        // Each request with a valid id gets one reply carrying either value or
                        // error; flush has already replied above.
                        reply.postMessage(answer.toString());
                    });
            // The bridge asset text is followed by (config); and runs in each portal-origin
            // document before the page's own scripts.
            WebViewCompat.addDocumentStartJavaScript(
                bridge.getWebView(),
                    bridgeScript + "(" + config + ");",
                    Collections.singleton(origin)
            );
            // On a cold start by the return link, the URI is kept in incoming and delivered once
            // attach sees a portal page finish loading.
            Uri uri = getActivity().getIntent().getData();
            if (uri != null && scheme().equals(uri.getScheme()) && "auth".equals(uri.getHost())) {
                incoming = uri;
            }
        } catch (Exception reason) {
            // Any setup failure turns native login off completely and shows the toast.
            supported = false;
            problem();
        }
    }

    /**
     * On each page start documentReady is cleared; on load it is set only for the portal origin,
     * and a waiting return is then delivered.
     */
    void attach() {
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                documentReady = false;
            }

            @Override
            public void onPageLoaded(WebView view) {
                documentReady = AppAuthRules.origin(view.getUrl(), "https://portal.example");
                deliver();
            }
        });
    }

    /**
     * Creates a new pending login with random values of 32 and 24 from AppAuthRules.random, plus
     * the origin and a timestamp. It is saved before the browser opens, so deliver can match the
     * return.
     */
    private JSONObject begin() throws Exception {
        JSONObject pending = new JSONObject()
                .put("verifier", AppAuthRules.random(32))
                .put("state", AppAuthRules.random(24))
                .put("origin", "https://portal.example")
                .put("at", System.currentTimeMillis());
        store.save(pending);
        return pending;
    }

    /**
     * path comes from the page's weiter value and may be null. If no activity can open the URL,
     * the stored login is cleared and the exception reaches the caller.
     */
    private void openSuite(JSONObject pending, String path) throws Exception {
        String url = AppAuthRules.start("https://portal.example", "task", scheme(), AppAuthRules.challenge(pending.getString("verifier")),
                pending.getString("state"), path);
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception reason) {
            store.clear();
            throw reason;
        }
    }

    /**
     * Returns false only for URLs that are not plain starts; for every plain start it returns
     * true, even when unsupported or failing, so the WebView never loads the link.
     */
    boolean startPlain(Uri uri) {
        if (!AppAuthRules.plainStart(uri.toString(), "https://portal.example", "task")) {
            return false;
        }
        if (!supported) {
            problem();
            return true;
        }
        try {
            openSuite(begin(), uri.getQueryParameter("weiter"));
        } catch (Exception reason) {
            problem();
        }
        return true;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        Uri uri = intent.getData();
        // Return links that arrive while the app runs are stored and delivered at once if a portal
        // page is ready; otherwise they wait for onPageLoaded.
        if (uri != null && scheme().equals(uri.getScheme()) && "auth".equals(uri.getHost())) {
            incoming = uri;
            deliver();
        }
    }

    private void deliver() {
        // Delivery needs a waiting URI, the plugin to be supported and a ready document, and the
        // WebView must still show the portal origin.
        if (incoming == null || !supported || !documentReady) {
            return;
        }
        if (!AppAuthRules.origin(bridge.getWebView().getUrl(), "https://portal.example")) {
            return;
        }
        Uri uri = incoming;
        // incoming is cleared before parsing, so a bad return is reported once and not retried on
        // the next page load.
        incoming = null;
        try {
            Map<String, String> values = AppAuthRules.parseReturn(uri.toString(), scheme());
            if (values == null) {
                throw new Exception("return");
            }
            // The stored entry is looked up by the returned state, and its state and origin must
            // match before the code is used.
            JSONObject pending = store.take(values.get("state"), "https://portal.example");
            if (values == null || pending == null || !values.get("state").equals(pending.getString("state")) || !"https://portal.example".equals(pending.getString("origin"))) {
                throw new Exception("return");
            }
            JSONObject redeem = new JSONObject()
                    .put("origin", "https://portal.example")
                    .put("client", "app:task")
                    .put("code", values.get("code"))
                    .put("state", values.get("state"))
                    .put("verifier", pending.getString("verifier"))
                    .put("endpoint", AppAuthRules.base("task") + "/app/einloesen")
                    .put("start", "/app/task/");
            // The redemption script gets the code, the state, the stored verifier, the redemption
            // endpoint under AppAuthRules.base and the start path; any failure above shows the
            // toast.
            bridge.getWebView().evaluateJavascript(redemptionScript + "(" + redeem + ");", null);
        } catch (Exception reason) {
            problem();
        }
    }
}
