/*
 * STAND-IN for the device's WebView (its androidx.webkit glue), which Robolectric lacks. androidx.webkit
 * looks this class up in the WebView's class loader; the nested shadow of WebView hands out the
 * loader that holds it. It reports WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT and keeps what
 * the app registers per WebView: message listeners by name with their allowed origins, the
 * document-start scripts, every URL loaded and script evaluated, and the page's load progress. post() plays a page posting to
 * a listener and returns the replies. The WebView's cookie store counts its flushes.
 * Loaded by robolectric.properties (shadows=) for tests and the start driver alike.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
    /** The WebView shadow whose class loader holds this glue. */
    @Implements(WebView.class)
    public static class GeraeteWebView extends ShadowWebView {
        @RealObject
        private WebView echte;

        @Implementation
        protected static ClassLoader getWebViewClassLoader() {
            return SupportLibReflectionUtil.class.getClassLoader();
        }

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            of(echte).geladen.add(url);
            of(echte).fortschritt = 0;
        }

        /** 100 once the page has finished loading. */
        @Implementation
        protected int getProgress() {
            return of(echte).fortschritt;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            of(echte).ausgefuehrt.add(script);
        }
    }

    /** The WebView's cookie store; it counts flush calls. */
    @Implements(CookieManager.class)
    public static class GeraeteCookies extends ShadowCookieManager {
        public static int geleert;
        private static final CookieManager KEKSE = new RoboCookieManager() {
            @Override
            public void flush() {
                geleert++;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return KEKSE;
        }
    }

    /** Was die App bei einer WebView angemeldet hat. */
    public static final class Angemeldet {
        public final Map<String, String[]> origins = new LinkedHashMap<>();
        final Map<String, InvocationHandler> listeners = new LinkedHashMap<>();
        public final List<String> scripts = new ArrayList<>();
        public final List<String> geladen = new ArrayList<>();
        public final List<String> ausgefuehrt = new ArrayList<>();
        public int fortschritt;
    }

    private static final Map<WebView, Angemeldet> WEBVIEWS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    public static synchronized Angemeldet of(WebView view) {
        return WEBVIEWS.computeIfAbsent(view, v -> new Angemeldet());
    }

    /** Called by androidx.webkit through reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
                case "createWebView":
                    return provider(of((WebView) args[0]));
                default:
                    return null;
            }
        };
    }

    private static InvocationHandler provider(Angemeldet angemeldet) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "addWebMessageListener":
                    regeln((String[]) args[1]);
                    angemeldet.origins.put((String) args[0], (String[]) args[1]);
                    angemeldet.listeners.put((String) args[0], (InvocationHandler) args[2]);
                    return null;
                case "removeWebMessageListener":
                    angemeldet.origins.remove(args[0]);
                    angemeldet.listeners.remove(args[0]);
                    return null;
                case "addDocumentStartJavaScript":
                    regeln((String[]) args[1]);
                    String script = (String) args[0];
                    angemeldet.scripts.add(script);
                    return (InvocationHandler) (p, m, a) -> "remove".equals(m.getName()) ? angemeldet.scripts.remove(script) : null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /** As the WebView does, refuses an origin rule that is not "*" or scheme://host[:port]. */
    private static void regeln(String[] regeln) {
        for (String regel : regeln) {
            Uri uri = Uri.parse(regel);
            if (!regel.equals("*") && (uri.getScheme() == null || uri.getHost() == null || !uri.getPath().isEmpty())) {
                throw new IllegalArgumentException("origin rule " + regel);
            }
        }
    }

    /**
     * A page at sourceOrigin posts data to the listener named name, as the WebView delivers it
     * only where one of the listener's origin rules matches. Returns the replies it got so far
     * (a list the listener may fill later), or null when no listener took the message.
     */
    public static List<String> post(WebView view, String name, String data, String sourceOrigin, boolean mainFrame) {
        Angemeldet angemeldet = of(view);
        String[] regeln = angemeldet.origins.get(name);
        if (regeln == null || !(Arrays.asList(regeln).contains(sourceOrigin) || Arrays.asList(regeln).contains("*"))) {
            return null;
        }
        List<String> antworten = java.util.Collections.synchronizedList(new ArrayList<>());
        Object[] peer = new Object[1];
        InvocationHandler nachricht = (p, m, a) -> {
            switch (m.getName()) {
                case "getData": return data;
                case "getPorts": return new InvocationHandler[0];
                case "getSupportedFeatures": return new String[0];
                default: throw new UnsupportedOperationException(m.getName());
            }
        };
        InvocationHandler antwort = (p, m, a) -> {
            switch (m.getName()) {
                case "postMessage":
                    antworten.add((String) a[0]);
                    return null;
                case "getOrCreatePeer":
                    if (peer[0] == null) {
                        peer[0] = ((java.util.concurrent.Callable<?>) a[0]).call();
                    }
                    return peer[0];
                default:
                    throw new UnsupportedOperationException(m.getName());
            }
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, angemeldet.listeners.get(name))
                .onPostMessage(view, nachricht, Uri.parse(sourceOrigin), mainFrame, antwort);
        return antworten;
    }
}
