/*
 * Keeps the one pending browser login (verifier, state, origin, at) in SharedPreferences, so it
 * survives the process dying while the browser is open, and hands it out once.
 */
package de.lanrito.huelle;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Ablage der offenen Anmeldung bis zur Rückkehr aus dem Browser.
 */
final class AppAuthStore {
    /** Eine länger offene Anmeldung wird nicht mehr angenommen. */
    static final long GUELTIG_MS = 10 * 60 * 1000;

    private final SharedPreferences ablage;

    AppAuthStore(Context context) {
        ablage = context.getSharedPreferences("anmeldung", Context.MODE_PRIVATE);
    }

    /** commit writes at once, before the browser opens. */
    void save(JSONObject pending) {
        ablage.edit().putString("offen", pending.toString()).commit();
    }

    /**
     * Returns the pending login and removes it, only when state and origin match and it is still
     * fresh; otherwise null.
     */
    JSONObject take(String state, String origin) {
        try {
            String text = ablage.getString("offen", null);
            if (text == null || state == null) {
                return null;
            }
            JSONObject pending = new JSONObject(text);
            long alter = System.currentTimeMillis() - pending.getLong("at");
            if (!state.equals(pending.getString("state")) || !pending.getString("origin").equals(origin)
                    || alter < 0 || alter > GUELTIG_MS) {
                return null;
            }
            clear();
            return pending;
        } catch (Exception reason) {
            return null;
        }
    }

    void clear() {
        ablage.edit().remove("offen").commit();
    }
}
