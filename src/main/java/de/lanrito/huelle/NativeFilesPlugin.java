/*
 * Capacitor plugin NativeFiles. MainActivity tells it of each page start.
 */
package de.lanrito.huelle;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Dateizugriff der Seite.
 */
@CapacitorPlugin(name = "NativeFiles")
public class NativeFilesPlugin extends Plugin {
    /** Beim Seitenwechsel ist nichts offen, das zurückzusetzen wäre. */
    void navigationStarted() {
    }
}
