package unnamed;

import android.util.Log;

/**
 * The app's log helper: writes each finished message to android.util.Log under one tag.
 */
public final class yg {

    private static final String TAG = "NetManagerDiag";

    private yg() {
    }

    public static void a(String message) {
        Log.i(TAG, message);
    }
}
