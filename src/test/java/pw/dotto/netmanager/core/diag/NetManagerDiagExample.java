/*
 * Registers a listener that prints each callback as JSON through Gson, then requests all three
 * features under the owner "example". It idles the main looper for 3 s so events are delivered,
 * and prints the client's last status and last NR event. Finally it shuts the daemon down and
 * keeps idling in 100 ms steps until onDisconnected sets the flag or 5 s pass.
 */
package pw.dotto.netmanager.core.diag;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

/**
 * The app's part, as an example: streams the capture that the stand-in daemon serves for a few
 * seconds, then shuts the daemon down. Run it with `mvn -B test -Dtest=NetManagerDiagExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class NetManagerDiagExample {

    private static final Gson GSON = new Gson();
    /**
     * Written in onDisconnected and read by the wait loop after shutdown.
     */
    private volatile boolean disconnected;

    @Test
    public void run() {
        // Sends android.util.Log output to standard out, next to the printed callbacks.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // Points the client at the APK holding the daemon, the same way the client tests do.
        context.getApplicationInfo().sourceDir = System.getProperty("netmanagerdiag.apk");

        NetManagerDiagClient client = NetManagerDiagClient.getInstance(context);
        client.addListener(new NetManagerDiagClient.Listener() {
            @Override
            public void onStatus(@Nullable NetManagerDiagClient.StatusMessage status) {
                System.out.println("onStatus " + GSON.toJson(status));
            }

            @Override
            public void onLteServingMeas(@NonNull NetManagerDiagClient.LteServingMeasEvent event) {
                System.out.println("onLteServingMeas " + GSON.toJson(event));
            }

            @Override
            public void onLteCellInfo(@NonNull NetManagerDiagClient.LteCellInfoEvent event) {
                System.out.println("onLteCellInfo " + GSON.toJson(event));
            }

            @Override
            public void onNrMeasurements(@NonNull NetManagerDiagClient.NrMeasurementsEvent event) {
                System.out.println("onNrMeasurements " + GSON.toJson(event));
            }

            @Override
            public void onError(@NonNull String message) {
                System.out.println("onError " + message);
            }

            @Override
            public void onDisconnected() {
                System.out.println("onDisconnected");
                disconnected = true;
            }
        });
        client.requestFeatures("example", Set.of("lte_serving_meas", "lte_cell_info", "nr_measurements"), true);

        // Callbacks are only delivered while the looper is idled, so nothing prints until this
        // runs.
        runMainLooper(3000);
        System.out.println("getLastStatus " + GSON.toJson(client.getLastStatus()));
        System.out.println("getLastNrMeasurements " + GSON.toJson(client.getLastNrMeasurements()));

        client.shutdown();
        // At most 50 rounds of 100 ms, so the example ends after 5 s even if no disconnect is
        // reported.
        for (int waited = 0; !disconnected && waited < 5000; waited += 100) {
            runMainLooper(100);
        }
    }

    /** Robolectric keeps the main looper paused: it runs the posted callbacks here. */
    private static void runMainLooper(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops idling early instead of sleeping again.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
