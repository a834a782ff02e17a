package unnamed;

import android.util.Log;

/**
 * The app's log helper: writes each finished message to android.util.Log under one tag.
 */
public final class Logger {

    private static final String TAG = "NetManagerDiag";

    private Logger() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
