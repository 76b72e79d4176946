package de.ellazo.utils;

import android.content.Context;

import de.ellazo.outdoor.R;

/**
 * Hilfsklasse für Log-Ausgaben
 * 
 */
public class Log {

    private final static String TAG = "Debug-";
    
    /**
     * Off until init runs, so every call before that logs nothing.
     */
    private static boolean enabled = false;

    /**
     * init
     *
     * Im Startvorgang aufrufen
     * 
     * @param context
     *            Context zum Lesen der Ressourcen
     * 
     */
    public static void init(Context context) {
        // Reads the write_log boolean resource; call once at startup, before logging.
        Log.enabled = context.getResources().getBoolean(R.bool.write_log);
    }

    /**
     * v
     * 
     * Schreibt einen Verbose-Log-Eintrag
     * 
     * @param callingClass
     *            Aufrufende Klasse
     * @param text
     *            Log-Eintrag
     */
    public static void v(Class<?> callingClass, String text) {
        if (enabled) {
            // Tag is "Debug-" plus the simple class name, e.g. "Debug-ListViewPreviewLoader".
            android.util.Log.v(TAG + callingClass.getSimpleName(), text);
        }
    }

    /**
     * e
     * 
     * Schreibt einen Error-Log-Eintrag
     * 
     * @param callingClass
     *            Aufrufende Klasse
     * @param text
     *            Log-Eintrag
     */
    public static void e(Class<?> callingClass, String text) {
        // Same rule as v: nothing is written unless init enabled logging.
        if (enabled) {
            android.util.Log.e(TAG + callingClass.getSimpleName(), text);
        }
    }

    /**
     * d
     * 
     * Schreibt einen Debug-Log-Eintrag
     * 
     * @param callingClass
     *            Aufrufende Klasse
     * @param text
     *            Log-Eintrag
     */
    public static void d(Class<?> callingClass, String text) {
        if (enabled) {
            android.util.Log.d(TAG + callingClass.getSimpleName(), text);
        }
    }

    /**
     * i
     * 
     * Schreibt einen Info-Log-Eintrag
     * 
     * @param callingClass
     *            Aufrufende Klasse
     * @param text
     *            Log-Eintrag
     */
    public static void i(Class<?> callingClass, String text) {
        if (enabled) {
            android.util.Log.i(TAG + callingClass.getSimpleName(), text);
        }
    }
}
