/*
 * Tests the shared NetManagerDiagClient singleton under Robolectric, with a daemon launched from
 * the APK named by the netmanagerdiag.apk system property. setUp points the application's
 * sourceDir at that APK, gets the singleton and registers a Recorder that keeps every callback.
 * Each test calls connect, requestFeatures, disconnect or shutdown, then polls with await until
 * the Recorder holds the expected counts. Callbacks run only when await idles the paused main
 * looper. Because the instance is shared, tearDown ends a live connection and withdraws every
 * feature the tests request, so no test inherits another's enabled set.
 */
package pw.dotto.netmanager.core.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs the client against the stand-in daemon of stubs/, which it launches itself from the stand-in
 * APK, serving stubs/sample-capture.jsonl. Each test ends with the daemon shut down.
 */
@RunWith(RobolectricTestRunner.class)
public class NetManagerDiagClientTest {

    /**
     * The three features the daemon reports as supported; tearDown withdraws all of them for
     * owners a and b.
     */
    private static final Set<String> ALL = Set.of("lte_serving_meas", "lte_cell_info", "nr_measurements");

    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty Recorder.
     */
    private final Recorder recorder = new Recorder();
    private NetManagerDiagClient client;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Must come before getInstance: isBundled reads the binary from the APK at sourceDir, as
        // the isBundled test shows by swapping this path.
        context.getApplicationInfo().sourceDir = System.getProperty("netmanagerdiag.apk");
        client = NetManagerDiagClient.getInstance(context);
        // Paired with removeListener in tearDown, so the shared client holds only the current
        // test's recorder.
        client.addListener(recorder);
    }

    @After
    public void tearDown() {
        if (client.isConnected()) {
            client.shutdown();
            // Waits for the daemon to end, so the next test's first connect launches a new one.
            await(() -> !client.isConnected());
        }
        // Passing false for each owner and feature a test enables clears any request left in the
        // shared client, including owner c's unsupported gsm_burst.
        client.requestFeatures("a", ALL, false);
        client.requestFeatures("b", ALL, false);
        client.requestFeatures("c", Set.of("gsm_burst"), false);
        client.removeListener(recorder);
    }

    @Test
    public void isBundledLooksForTheBinaryOfTheDeviceAbi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The APK from setUp holds the library for the ABI the client looks for.
        assertTrue(NetManagerDiagClient.isBundled(context));

        File other = File.createTempFile("other", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other))) {
            // The only entry is the x86_64 library, so the false result below shows this is not
            // the ABI the client looks for.
            zip.putNextEntry(new ZipEntry("lib/x86_64/libNetManagerDiag.so"));
        }
        // The client may hold this context: the stand-in APK is put back for the tests after.
        String apk = context.getApplicationInfo().sourceDir;
        try {
            context.getApplicationInfo().sourceDir = other.getPath();
            assertFalse(NetManagerDiagClient.isBundled(context));
            // A path under a regular file cannot exist: isBundled must return false, not throw,
            // when the APK cannot be opened.
            context.getApplicationInfo().sourceDir = new File(other, "missing").getPath();
            assertFalse(NetManagerDiagClient.isBundled(context));
        } finally {
            context.getApplicationInfo().sourceDir = apk;
        }
    }

    @Test
    public void oneSharedClient() {
        // Once setUp has created the instance, getInstanceIfCreated returns that same object
        // instead of null.
        assertSame(client, NetManagerDiagClient.getInstanceIfCreated());
        assertSame(client, NetManagerDiagClient.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aRemovedListenerHearsNothing() {
        Recorder removed = new Recorder();
        client.addListener(removed);
        client.removeListener(removed);
        client.connect();
        // By the time both statuses reach the recorder, the client has also delivered them to any
        // listener it still holds.
        await(() -> recorder.statuses.size() >= 2);

        assertTrue(removed.statuses.isEmpty());
    }

    @Test
    public void connectLaunchesTheDaemonAndDeliversItsStatus() {
        client.connect();
        // The daemon answers the connection and then the (empty) enable set with a status each.
        await(() -> recorder.statuses.size() >= 2);

        assertTrue(client.isConnected());
        NetManagerDiagClient.StatusMessage status = client.getLastStatus();
        // getLastStatus returns the very object delivered to listeners, here the second status.
        assertSame(status, recorder.statuses.get(1));
        assertTrue(status.connected);
        // Sorted before comparing, because the order of the supported set is not fixed.
        assertEquals(List.of("lte_cell_info", "lte_serving_meas", "nr_measurements"),
                status.supported.stream().sorted().toList());
    }

    @Test
    public void requestedFeaturesMergeAcrossOwnersAndTheirEventsArrive() {
        client.requestFeatures("a", Set.of("lte_serving_meas", "nr_measurements"), true);
        client.requestFeatures("b", Set.of("nr_measurements", "lte_cell_info"), true);
        // Owners a and b overlap on nr_measurements. With all three features enabled, the capture
        // yields two events of each kind.
        await(() -> recorder.nr.size() == 2 && recorder.cellInfo.size() == 2);
        client.requestFeatures("a", Set.of("nr_measurements", "lte_serving_meas"), false);
        // Owner b still asks for NR and cell info: the daemon replays just those, and the stream
        // goes on past the capture's damaged line.
        await(() -> recorder.nr.size() == 4 && recorder.cellInfo.size() == 4);

        assertEquals(List.of("lte_cell_info", "nr_measurements"), client.getLastStatus().active);
        // Still 2 after the replay, because no owner asks for lte_serving_meas any more.
        assertEquals(2, recorder.serving.size());
        NetManagerDiagClient.LteServingMeasEvent serving = recorder.serving.get(1);
        assertEquals(6300, serving.earfcn);
        assertEquals(22, serving.pci);
        assertEquals(-101.25, serving.rsrp_dbm, 0);
        assertEquals(-12.0, serving.rsrq_db, 0);
        assertEquals(-70.5, serving.rssi_dbm, 0);
        // dl_bandwidth_mhz is a nullable Double: 20.0 in the first cell-info event, null in the
        // second.
        assertEquals(Double.valueOf(20.0), recorder.cellInfo.get(0).dl_bandwidth_mhz);
        assertNull(recorder.cellInfo.get(1).dl_bandwidth_mhz);

        NetManagerDiagClient.NrLayerJson full = recorder.nr.get(0).layers.get(0);
        assertEquals(632628, full.nr_arfcn);
        assertEquals(Integer.valueOf(3), full.serving_ssb);
        assertEquals(Integer.valueOf(412), full.serving_pci);
        assertEquals(Arrays.asList(-88.5, -91.0), full.serving_rsrp_dbm);
        NetManagerDiagClient.NrLayerJson bare = recorder.nr.get(1).layers.get(0);
        // serving_ssb and serving_pci are Integers that stay null when an NR layer in the capture
        // lacks them.
        assertNull(bare.serving_ssb);
        assertNull(bare.serving_pci);
        // The last NR event kept by the client is the fourth one delivered.
        assertSame(recorder.nr.get(3), client.getLastNrMeasurements());
    }

    @Test
    public void anUnsupportedFeatureReachesOnError() {
        client.requestFeatures("c", Set.of("gsm_burst"), true);
        await(() -> !recorder.errors.isEmpty());

        assertTrue(recorder.errors.get(0).contains("gsm_burst"));
        // An unsupported feature reports an error naming it but leaves the connection up.
        assertTrue(client.isConnected());
    }

    @Test
    public void disconnectKeepsTheDaemonAndClearsTheLastNrEvent() {
        client.requestFeatures("b", Set.of("nr_measurements"), true);
        await(() -> recorder.nr.size() == 2);

        client.disconnect();
        await(() -> recorder.disconnects > 0);
        assertFalse(client.isConnected());
        // Disconnecting clears the cached NR event, so stale measurements are not returned.
        assertNull(client.getLastNrMeasurements());

        // The daemon kept running: it still remembers the slots of what it sent.
        client.connect();
        await(() -> recorder.statuses.size() >= 3);
        // slots_seen [1] comes from what the daemon sent before the disconnect, so the same
        // process answered.
        assertEquals(List.of(1), client.getLastStatus().slots_seen);
    }

    @Test
    public void aConnectRightAfterDisconnectKeepsTheNewConnection() throws Exception {
        client.connect();
        await(() -> recorder.statuses.size() >= 2);

        // Holding the main queue's lock stops the old reader where it posts the daemon's answer, so
        // it sees its socket end only once the new connection is up.
        Thread oldReader;
        synchronized (Looper.getMainLooper().getQueue()) {
            client.requestFeatures("b", Set.of("nr_measurements"), true);
            // Found by its BLOCKED state in handleLine: the old connection's reader is waiting on
            // the queue lock with the daemon's answer.
            oldReader = awaitThreadBlockedIn("handleLine");
            client.disconnect();
            client.connect();
            await(client::isConnected);
        }
        // After the lock is released, the old reader posts its answer and meets the end of its
        // socket. The join waits up to 10 s for that to finish before the checks.
        oldReader.join(10_000);

        assertTrue(client.isConnected());
        await(() -> recorder.statuses.size() >= 5);
        // Zero disconnects shows that the end of the old socket neither reported a disconnect nor
        // dropped the new connection.
        assertEquals(0, recorder.disconnects);
    }

    @Test
    public void shutdownEndsTheDaemonAndTheNextConnectLaunchesItAnew() {
        client.requestFeatures("b", Set.of("nr_measurements"), true);
        await(() -> recorder.nr.size() == 2);

        client.shutdown();
        await(() -> recorder.disconnects > 0);
        assertFalse(client.isConnected());

        client.connect();
        await(() -> recorder.statuses.size() >= 4);
        // A new daemon has sent nothing yet.
        assertEquals(List.of(), recorder.statuses.get(2).slots_seen);
    }

    /** Idles the paused main looper, where the callbacks run, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Ten-second deadline. Each round idles the looper, tests the condition and then sleeps 20
        // ms, so a late failure surfaces as "timed out".
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), for a BLOCKED thread that has any frame
     * with this method name, in any class.
     */
    private static Thread awaitThreadBlockedIn(String method) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey().getState() == Thread.State.BLOCKED
                        && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals(method))) {
                    return thread.getKey();
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no thread blocked in " + method);
    }

    /**
     * Keeps every callback in order of arrival, so tests can index them, e.g. statuses.get(1) is
     * the second status.
     */
    private static class Recorder implements NetManagerDiagClient.Listener {
        final List<NetManagerDiagClient.StatusMessage> statuses = new CopyOnWriteArrayList<>();
        final List<NetManagerDiagClient.LteServingMeasEvent> serving = new CopyOnWriteArrayList<>();
        final List<NetManagerDiagClient.LteCellInfoEvent> cellInfo = new CopyOnWriteArrayList<>();
        final List<NetManagerDiagClient.NrMeasurementsEvent> nr = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();
        volatile int disconnects;

        @Override
        public void onStatus(@Nullable NetManagerDiagClient.StatusMessage status) {
            statuses.add(status);
        }

        @Override
        public void onLteServingMeas(@NonNull NetManagerDiagClient.LteServingMeasEvent event) {
            serving.add(event);
        }

        @Override
        public void onLteCellInfo(@NonNull NetManagerDiagClient.LteCellInfoEvent event) {
            cellInfo.add(event);
        }

        @Override
        public void onNrMeasurements(@NonNull NetManagerDiagClient.NrMeasurementsEvent event) {
            nr.add(event);
        }

        @Override
        public void onError(@NonNull String message) {
            errors.add(message);
        }

        @Override
        public void onDisconnected() {
            disconnects++;
        }
    }
}
