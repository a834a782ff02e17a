/*
 * Keeps one process-wide client that exchanges newline-delimited JSON with a native daemon over an
 * abstract-namespace local socket. connect starts a background thread that first tries the socket.
 * If nothing answers, it extracts the bundled binary from the APK, launches it through su, and
 * retries for up to about five seconds. Once connected, a daemon reader thread parses each line
 * into status, error or event objects and posts them to listeners on the main thread.
 * requestFeatures merges per-owner feature sets into a sorted enable message that is written only
 * when it changes. When reading ends, the shared socket state is cleared and nothing reconnects
 * until connect runs again.
 */
package pw.dotto.netmanager.core.diag;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import unnamed.Logger;

/**
 * NetManagerDiagClient manages a connection to the on-device NetManagerDiag native
 * binary, which streams realtime lte_serving_meas, lte_cell_info and nr_measurements
 * events over a local socket.
 */
public class NetManagerDiagClient {

    /**
     * Filled by Gson from one entry of the "layers" array, with field names matching the JSON keys
     * as written. Missing boxed fields stay null, while missing primitive fields read as 0.
     */
    public static class NrLayerJson {
        public int nr_arfcn;
        public Integer serving_ssb;
        public Integer serving_pci;
        public int num_cells;
        public List<Double> serving_rsrp_dbm;
    }

    /**
     * Parsed from the whole top-level line, so event holds "nr_measurements". The latest one is
     * cached in lastNrMeasurements until a disconnect.
     */
    public static class NrMeasurementsEvent {
        public String event;
        public Integer slot;
        public List<NrLayerJson> layers;
    }

    /**
     * Parsed from the nested "status" object, not from the top-level line.
     */
    public static class StatusMessage {
        public boolean connected;
        public String transport;
        public String vendor;
        public List<String> supported;
        public List<String> active;
        public List<Integer> slots_seen;
    }

    /**
     * Every callback runs on the main looper thread. onStatus receives null when the daemon sends
     * "status":null.
     */
    public interface Listener {
        void onStatus(@Nullable StatusMessage status);
        void onLteServingMeas(@NonNull LteServingMeasEvent event);
        void onLteCellInfo(@NonNull LteCellInfoEvent event);
        void onNrMeasurements(@NonNull NrMeasurementsEvent event);
        void onError(@NonNull String message);
        void onDisconnected();
    }

    public static class LteServingMeasEvent {
        public String event;
        public Integer slot;
        public int earfcn;
        public int pci;
        public double rsrp_dbm;
        public double rsrq_db;
        public double rssi_dbm;
    }

    public static class LteCellInfoEvent {
        public String event;
        public Integer slot;
        public int earfcn;
        public Double dl_bandwidth_mhz;
        public int pci;
    }

    private static final String SOCKET_NAME = "NetManagerDiag";
    private static final String BINARY_NAME = "libNetManagerDiag.so";
    /**
     * With 50 retries, the client waits about 50 × 100 ms = 5 s after launching before giving up,
     * plus the time each connect attempt takes.
     */
    private static final long CONNECT_RETRY_DELAY_MS = 100;
    private static final int CONNECT_RETRIES = 50;

    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built instance.
     */
    private static volatile NetManagerDiagClient instance;

    private final Context appContext;
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Connected is true from the moment the socket and stream are stored until disconnect or
     * handleDisconnect. Starting keeps at most one connect thread running.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private final AtomicBoolean starting = new AtomicBoolean(false);
    /**
     * Copy-on-write lets listeners be added or removed while the main thread is iterating over
     * them.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guards socket and socketOut only. featuresByOwner and lastSentEnable are guarded by this
     * object's monitor instead.
     */
    private final Object socketLock = new Object();

    @Nullable
    private LocalSocket socket;
    @Nullable
    private OutputStream socketOut;
    @Nullable
    private Thread readerThread;
    /**
     * Caches a successful extraction for the life of the process, so later launches skip the zip
     * copy.
     */
    @Nullable
    private volatile File extractedBinary;
    @Nullable
    private volatile StatusMessage lastStatus;
    @Nullable
    private volatile NrMeasurementsEvent lastNrMeasurements;
    /**
     * Maps an owner ID to the features that owner wants. It is read and written only while holding
     * this object's monitor.
     */
    private final Map<String, Set<String>> featuresByOwner = new HashMap<>();
    private String lastSentEnable;

    /**
     * These three are reset at the start of every connectBlocking, so the timeline logs measure
     * each attempt separately.
     */
    private volatile long connectStartMs;
    private volatile boolean loggedConnectedStatus;
    private volatile boolean loggedFirstEvent;

    private NetManagerDiagClient(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Looks for lib/<abi>/libNetManagerDiag.so inside the installed APK. An APK that cannot be
     * opened counts as not bundled.
     */
    public static boolean isBundled(Context context) {
        try (ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir)) {
            return zipFile.getEntry(jniLibsEntryName()) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    @NonNull
    public static NetManagerDiagClient getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (NetManagerDiagClient.class) {
                if (instance == null) {
                    instance = new NetManagerDiagClient(context);
                }
            }
        }
        return instance;
    }

    @Nullable
    public static NetManagerDiagClient getInstanceIfCreated() {
        return instance;
    }

    public boolean isConnected() {
        return connected.get();
    }

    @Nullable
    public StatusMessage getLastStatus() {
        return lastStatus;
    }

    @Nullable
    public NrMeasurementsEvent getLastNrMeasurements() {
        return lastNrMeasurements;
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice until both copies are
     * removed.
     */
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Requests that NetManagerDiag would enable/disable emission of certain realtime events.
     *
     * @param ownerId  The ID of the feature owner.
     * @param features The set of realtime events/message types to handle.
     * @param enabled  Whether or not these features are enabled or disabled.
     */
    public synchronized void requestFeatures(@NonNull String ownerId, @NonNull Set<String> features, boolean enabled) {
        // An owner's set is created on first use and is never deleted, even when it becomes empty.
        // For example, if owner A enables {x, y} and owner B enables {y}, then A disabling y still
        // leaves y in the merged request.
        Set<String> set = featuresByOwner.computeIfAbsent(ownerId, k -> new HashSet<>());
        if (enabled) {
            set.addAll(features);
        } else {
            set.removeAll(features);
        }

        // Disabling while disconnected only updates the map. connectBlocking sends the merged set
        // once the connection is up, so any change recorded here still takes effect.
        if (connected.get()) {
            sendEnableRequest();
        } else if (enabled) {
            connect();
        }
    }

    /**
     * Asks NetManagerDiag to shutdown.
     */
    public void shutdown() {
        OutputStream out;
        // The stream is read under the lock but written outside it. With no connection the call
        // does nothing. The connected flag is left alone, and any end of stream that follows is
        // handled by the reader thread.
        synchronized (socketLock) {
            out = socketOut;
        }

        if (out == null) {
            return;
        }

        try {
            out.write("{\"shutdown\":true}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            Logger.log("NetManagerDiag: shutdown requested.");
        } catch (IOException e) {
            Logger.log("NetManagerDiag: failed to send shutdown request: " + e.getMessage() + ".");
        }
    }

    /**
     * Connects to the NetManagerDiag daemon, starting it if necessary.
     */
    public void connect() {
        if (connected.get()) {
            return;
        }

        // A call made while another connect is in flight returns at once. The flag is cleared in
        // connectBlocking's finally block, so a failed attempt can be retried.
        if (starting.compareAndSet(false, true)) {
            new Thread(this::connectBlocking, "NetManagerDiagConnect").start();
        }
    }

    /**
     * Disconnects from the NetManagerDiag daemon.
     *
     * Does not shut down the daemon: use {@link #shutdown()} for that.
     */
    public void disconnect() {
        // Closing the socket ends the reader's readLine. Because socket is null by then,
        // handleDisconnect goes on to notify onDisconnected, unless a new connect has already
        // stored its own socket.
        synchronized (socketLock) {
            closeQuietly(socket);
            socket = null;
            socketOut = null;
        }
        connected.set(false);
    }

    private void connectBlocking() {
        connectStartMs = SystemClock.elapsedRealtime();
        loggedConnectedStatus = false;
        loggedFirstEvent = false;

        try {
            // Probing first means a daemon that is already running is reused instead of a second
            // one being launched.
            LocalSocket connectedSocket = tryConnect();
            if (connectedSocket == null) {
                logEvent("NetManagerDiag daemon is not running, launching...");
                // A launch failure is only logged, so the retries below still run and simply find
                // nothing.
                launchDaemon();
                logEvent("NetManagerDiag daemon has been launched!");
                // The loop stops at the first successful connect. After a failed sleep, the
                // remaining attempts run with no delay.
                for (int attempt = 0; attempt < CONNECT_RETRIES && connectedSocket == null; attempt++) {
                    sleepQuietly(CONNECT_RETRY_DELAY_MS);
                    connectedSocket = tryConnect();
                }
            } else {
                logEvent("NetManagerDiag daemon found to be already running!");
            }

            if (connectedSocket == null) {
                Logger.log("NetManagerDiag: could not connect after launching the daemon.");
                return;
            }

            // The socket and its stream are published together under the lock, so shutdown and
            // sendEnableRequest see either both or neither.
            synchronized (socketLock) {
                socket = connectedSocket;
                try {
                    socketOut = connectedSocket.getOutputStream();
                } catch (IOException e) {
                    Logger.log("NetManagerDiag: failed to get output stream: " + e.getMessage() + ".");
                    closeQuietly(connectedSocket);
                    socket = null;
                    socketOut = null;
                    return;
                }
            }
            connected.set(true);
            logEvent("Socket has connected to NetManagerDiag!");

            // Started only after connected is true. As a daemon thread, it does not keep the
            // process alive.
            readerThread = new Thread(this::readLoop, "NetManagerDiagReader");
            readerThread.setDaemon(true);
            readerThread.start();

            // Clearing the last message forces a fresh enable on every new connection, even when
            // the feature set matches the one sent on the previous connection.
            synchronized (this) {
                lastSentEnable = null;
            }
            sendEnableRequest();
        } finally {
            starting.set(false);
        }
    }

    @Nullable
    private LocalSocket tryConnect() {
        // Each attempt uses a new LocalSocket, and a failed one is closed. The abstract namespace
        // means no filesystem path is involved.
        LocalSocket candidate = new LocalSocket();
        try {
            candidate.connect(new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
            return candidate;
        } catch (IOException e) {
            closeQuietly(candidate);
            return null;
        }
    }

    private void launchDaemon() {
        String binaryPath;
        try {
            binaryPath = extractBinary().getAbsolutePath();
        } catch (IOException e) {
            Logger.log("NetManagerDiag: failed to extract binary: " + e.getMessage() + ".");
            return;
        }

        try {
            // setsid, the redirects and the trailing & detach the daemon from the su shell, so
            // waitFor returns once the shell exits rather than when the daemon stops.
            String inner = "setsid " + binaryPath + " serve"
                    + " > /dev/null 2>&1 < /dev/null &";
            ProcessBuilder pb = new ProcessBuilder("su", "-c", inner);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.waitFor();
            Logger.log("NetManagerDiag: launch requested (" + binaryPath + ").");
        } catch (Exception e) {
            Logger.log("NetManagerDiag: failed to launch daemon: " + e.getMessage() + ".");
        }
    }

    @NonNull
    private File extractBinary() throws IOException {
        File cached = this.extractedBinary;
        if (cached != null) {
            return cached;
        }

        String entryName = jniLibsEntryName();
        File outDir = appContext.getNoBackupFilesDir();
        File destFile = new File(outDir, BINARY_NAME);
        // Copying to a temporary file and then renaming means destFile never holds a half-copied
        // binary.
        File tmpFile = new File(outDir, BINARY_NAME + ".tmp");

        try (ZipFile zipFile = new ZipFile(appContext.getApplicationInfo().sourceDir)) {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                throw new IOException("No " + entryName + " entry in " + appContext.getApplicationInfo().sourceDir + ".");
            }
            try (InputStream in = zipFile.getInputStream(entry);
                    OutputStream out = new FileOutputStream(tmpFile)) {
                byte[] buf = new byte[64 * 1024];
                int read;
                // The loop ends when read returns -1 at the end of the entry.
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
            }
        }

        if (!tmpFile.renameTo(destFile)) {
            throw new IOException("Failed to move extracted binary into its destination ("
                    + tmpFile + " to " + destFile + ").");
        }
        // Passing ownerOnly false sets the execute bit for every user, not just the owner.
        if (!destFile.setExecutable(true, false)) {
            throw new IOException("Failed to mark " + destFile + " as executable.");
        }

        // The path is cached only after every step succeeds, so a failed extraction is attempted
        // again on the next launch.
        this.extractedBinary = destFile;
        return destFile;
    }

    /**
     * Picks the first ARM ABI in the device's preference order. For example, {x86_64, arm64-v8a}
     * gives arm64-v8a. With no ARM ABI it uses the first supported one, and with an empty list it
     * falls back to arm64-v8a.
     */
    private static String primaryAbi() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.equals("arm64-v8a") || abi.equals("armeabi-v7a")) {
                return abi;
            }
        }
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "arm64-v8a";
    }

    /**
     * For example, this gives "lib/arm64-v8a/libNetManagerDiag.so".
     */
    private static String jniLibsEntryName() {
        return "lib/" + primaryAbi() + "/" + BINARY_NAME;
    }

    private void readLoop() {
        LocalSocket currentSocket;
        synchronized (socketLock) {
            currentSocket = socket;
        }
        // If disconnect cleared the socket before this thread ran, the loop exits here and does
        // not call handleDisconnect.
        if (currentSocket == null) {
            return;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(currentSocket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Each line carries one JSON object. readLine returns null when the daemon closes its
            // end.
            while ((line = reader.readLine()) != null) {
                handleLine(line);
            }
        } catch (IOException e) {
            Logger.log("NetManagerDiag: reader stopped: " + e.getMessage() + ".");
        } finally {
            // This runs on both normal end of stream and read errors.
            handleDisconnect(currentSocket);
        }
    }

    /**
     * Keys are checked in a fixed order: status, then error, then event. A line carrying both
     * status and event is treated only as status, and lines with none of these keys are dropped
     * without logging.
     */
    private void handleLine(@NonNull String line) {
        if (line.isEmpty()) {
            return;
        }

        try {
            JsonObject obj = gson.fromJson(line, JsonObject.class);
            // Gson returns null for blank or whitespace-only input.
            if (obj == null) {
                return;
            }

            if (obj.has("status")) {
                StatusMessage status = gson.fromJson(obj.get("status"), StatusMessage.class);
                lastStatus = status;
                if (status != null && status.connected && !loggedConnectedStatus) {
                    loggedConnectedStatus = true;
                    logEvent("NetManagerDiag daemon reports modem session as up (transport " + status.transport + ").");
                }
                // The lambda captures this status, and listeners receive it later on the main
                // thread.
                notifyListeners(listener -> listener.onStatus(status));
            } else if (obj.has("error")) {
                // getAsString throws on an array, object or JSON null value. That exception is
                // caught by the RuntimeException handler below.
                String message = obj.get("error").getAsString();
                Logger.log("NetManagerDiag error: " + message + ".");
                notifyListeners(listener -> listener.onError(message));
            } else if (obj.has("event")) {
                String event = obj.get("event").getAsString();
                if (!loggedFirstEvent) {
                    loggedFirstEvent = true;
                    logEvent("First event (" + event + ").");
                }

                switch (event) {
                    case "lte_cell_info" -> {
                        // Unknown keys in the object are ignored by Gson.
                        LteCellInfoEvent ev = gson.fromJson(obj, LteCellInfoEvent.class);
                        notifyListeners(listener -> listener.onLteCellInfo(ev));
                    }
                    case "lte_serving_meas" -> {
                        LteServingMeasEvent ev = gson.fromJson(obj, LteServingMeasEvent.class);
                        notifyListeners(listener -> listener.onLteServingMeas(ev));
                    }
                    case "nr_measurements" -> {
                        NrMeasurementsEvent ev = gson.fromJson(obj, NrMeasurementsEvent.class);
                        // The cache is set on the reader thread before the posted callbacks run,
                        // so getLastNrMeasurements can return the event before any listener sees
                        // it.
                        lastNrMeasurements = ev;
                        notifyListeners(listener -> listener.onNrMeasurements(ev));
                    }
                    default -> Logger.log("NetManagerDiag: unrecognised event type '" + event + "'.");
                }
            }
        } catch (JsonParseException e) {
            Logger.log("NetManagerDiag: unparsable line: " + e.getMessage() + ".");
        } catch (RuntimeException e) {
            Logger.log("NetManagerDiag: failed to handle line: " + e + ".");
        }
    }


    private synchronized void sendEnableRequest() {
        // Lexicographic so a single `enable` message yields a canonical string comparable to the
        // last one sent (see lastSentEnable).
        List<String> sorted = new ArrayList<>(mergedFeatures());
        Collections.sort(sorted);

        // For example, features {nr_measurements, lte_cell_info} produce
        // {"enable":["lte_cell_info","nr_measurements"]}, and an empty set produces {"enable":[]}.
        StringBuilder sb = new StringBuilder("{\"enable\":[");
        for (int i = 0; i < sorted.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('"').append(sorted.get(i)).append('"');
        }
        sb.append("]}\n");
        String enableMessage = sb.toString();

        if (enableMessage.equals(lastSentEnable)) {
            return;
        }

        OutputStream out;
        synchronized (socketLock) {
            out = socketOut;
        }

        // With no connection nothing is sent, and lastSentEnable is left as it was.
        if (out == null) {
            return;
        }

        try {
            out.write(enableMessage.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Recorded only after a successful write, so a failed send is repeated on the next
            // call.
            lastSentEnable = enableMessage;
        } catch (IOException e) {
            Logger.log("NetManagerDiag: failed to send enable request: " + e.getMessage() + ".");
        }
    }

    private void logEvent(@NonNull String description) {
        // The elapsed time is measured from the start of the most recent connectBlocking.
        Logger.log("NetManagerDiag timeline: " + (SystemClock.elapsedRealtime() - connectStartMs) + "ms for '" + description + "'.");
    }

    @NonNull
    private Set<String> mergedFeatures() {
        Set<String> merged = new HashSet<>();
        for (Set<String> set :  featuresByOwner.values()) {
            merged.addAll(set);
        }
        return merged;
    }

    /**
     * Runs on the reader thread once its loop ends.
     */
    private void handleDisconnect(@NonNull LocalSocket endedSocket) {
        synchronized (socketLock) {
            closeQuietly(endedSocket);
            // After disconnect(), a new connect may already have put its own socket here: that
            // connection is left alone.
            if (socket != null && socket != endedSocket) {
                return;
            }
            // Cleared under the lock so a requestFeatures call from now on starts a new connection
            // instead of writing to a dead socket. Nothing reconnects by itself; lastStatus is kept.
            connected.set(false);
            // The cached NR snapshot is dropped so getLastNrMeasurements does not return data from
            // a closed session.
            lastNrMeasurements = null;
            socket = null;
            socketOut = null;
        }
        // Notified outside the lock; the call only posts to the main thread.
        notifyListeners(Listener::onDisconnected);
    }

    private void notifyListeners(@NonNull Consumer<Listener> action) {
        // One runnable is posted per notification. It iterates over the listeners registered when
        // it runs, not when it was posted.
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                action.accept(listener);
            }
        });
    }

    /**
     * Null is accepted, and close errors are ignored because the socket is being discarded anyway.
     */
    private static void closeQuietly(@Nullable LocalSocket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps the interrupt visible to the caller. While the
            // flag is set, later sleeps throw at once.
            Thread.currentThread().interrupt();
        }
    }

}
