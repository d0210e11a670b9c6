/*
 * Decides which VIEW links the shell loads in its WebView, from the "Huelle" entry of
 * capacitor.config.json: its origin and the path prefixes (pfade) the shell serves.
 */
package de.lanrito.huelle;

import android.net.Uri;

import com.getcapacitor.PluginConfig;

/**
 * Regeln der Hülle für eingehende Verweise.
 */
final class ShellRules {
    private ShellRules() {
    }

    /** The link to load, or null for a link the shell ignores. */
    static String route(PluginConfig config, String link) {
        String origin = config.getString("origin");
        if (link == null || !AppAuthRules.origin(link, origin)) {
            return null;
        }
        String pfad = Uri.parse(link).getPath();
        for (String erlaubt : config.getArray("pfade", new String[0])) {
            if (pfad != null && pfad.startsWith(erlaubt)) {
                return link;
            }
        }
        return null;
    }
}
