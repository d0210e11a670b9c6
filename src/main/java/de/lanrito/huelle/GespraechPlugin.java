/*
 * Capacitor plugin Gespraech, registered by MainActivity only for the app "meet".
 */
package de.lanrito.huelle;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Gespräche der App "meet".
 */
@CapacitorPlugin(name = "Gespraech")
public class GespraechPlugin extends Plugin {
}
