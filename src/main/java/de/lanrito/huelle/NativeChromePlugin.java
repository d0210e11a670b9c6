/*
 * Capacitor plugin NativeChrome: the page hands the window's two side colours (CSS colour text,
 * left and right, either may be absent) to MainActivity.setSideColors. attach binds the plugin to
 * MainActivity once the bridge exists; on each page start the colours of the previous page are
 * dropped.
 */
package de.lanrito.huelle;

import android.graphics.Color;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Farben der Fensterränder, von der Seite gesetzt.
 */
@CapacitorPlugin(name = "NativeChrome")
public class NativeChromePlugin extends Plugin {
    private MainActivity aktivitaet;

    void attach() {
        aktivitaet = (MainActivity) getActivity();
    }

    void navigationStarted() {
        if (aktivitaet != null) {
            aktivitaet.setSideColors(null, null);
        }
    }

    private static Integer farbe(String text) {
        return text == null ? null : Color.parseColor(text.trim());
    }

    @PluginMethod
    public void setSideColors(PluginCall call) {
        final Integer links;
        final Integer rechts;
        try {
            links = farbe(call.getString("left"));
            rechts = farbe(call.getString("right"));
        } catch (IllegalArgumentException reason) {
            call.reject("Farbe ungültig");
            return;
        }
        if (aktivitaet == null) {
            call.reject("nicht bereit");
            return;
        }
        aktivitaet.runOnUiThread(() -> {
            aktivitaet.setSideColors(links, rechts);
            call.resolve();
        });
    }
}
