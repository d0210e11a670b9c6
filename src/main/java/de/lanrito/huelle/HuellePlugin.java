/*
 * The shell's own Capacitor plugin. Its entry "Huelle" in capacitor.config.json holds the rules for
 * links (see ShellRules).
 */
package de.lanrito.huelle;

import android.content.Context;

import com.getcapacitor.CapConfig;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin der Hülle; liefert ihren Eintrag aus der Capacitor-Konfiguration.
 */
@CapacitorPlugin(name = "Huelle")
public class HuellePlugin extends Plugin {
    static PluginConfig config(Context context) {
        return CapConfig.loadDefault(context).getPluginConfiguration("Huelle");
    }
}
