/*
 * Keeps one Bluetooth serial link to a band and runs requests and package installs over it.
 * connect() checks the address and 16-byte key, makes sure the device is bonded, opens an RFCOMM
 * socket, authenticates a WearChannel, starts a receiver thread, then loads system info, battery
 * and the app list. Each request registers a future in pendingRequests under "operation/sub" and
 * blocks on it with a timeout. install() runs prepare, session binding, streaming through
 * sendPackage, then a confirmation wait. The sequence counter works as a cancellation token:
 * disconnect() bumps it, and ensureActive() aborts work started under an older id.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.ByteWriter;

import app.result.ProgressNotifier;

import com.lantelio.linklab.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import transfer.TransferPlan;

/**
 * close() marks the connection closed, disconnects, closes the scanner and shuts down both
 * executors, so nothing can run after it.
 */
public final class BandConnection implements AutoCloseable {

    /**
     * Service record UUID that openSocket uses for both the secure and the insecure RFCOMM
     * attempt.
     */
    private static final String SERIAL_DEVICE_UUID =
            "00001101-0000-1000-8000-00805f9b34fb";

    /**
     * Largest accepted install length, 64 MiB (67,108,864 bytes); install rejects anything longer,
     * and anything below 1 byte.
     */
    private static final int MAX_INSTALL_SIZE = 64 * 1024 * 1024;

    public final BluetoothAdapter adapter;
    public final MainMethodHandler onConnected;
    public final MainMethodHandler onDisconnected;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds at most one future per "operation/sub" key, for example "2/1" for the battery query.
     * install also reserves its final-result key here. disconnect fails and clears every entry.
     */
    public final ConcurrentHashMap<String, CompletableFuture<ProtoMessage>> pendingRequests =
            new ConcurrentHashMap<>();
    /**
     * Connection generation counter. connect takes the incremented value as its id, and every
     * later connect or disconnect increments it again, which invalidates that id in ensureActive.
     */
    public final AtomicLong sequence = new AtomicLong();
    public final BleScanner deviceScanner;

    /**
     * Set only after authentication succeeds and cleared first by disconnect, so request() and
     * sendPackage never see a channel that is half set up.
     */
    public volatile WearChannel link;
    /**
     * Assigned for each socket attempt before connect() blocks, so disconnect can close a socket
     * that is still connecting.
     */
    public volatile BluetoothSocket socket;
    public volatile String address = "";
    /**
     * Moves through "connecting", "authenticating" and "ready", and back to "disconnected"; phase
     * gives the finer step for snapshot().
     */
    public volatile String state = "disconnected";
    public volatile String phase = "";
    public volatile Integer batteryLevel;
    public volatile LinkedHashMap systemInfo;
    public volatile List<Map> apps = Collections.emptyList();
    public volatile String errorMessage;
    /**
     * Set only by close(); after that ensureActive throws for every id.
     */
    public volatile boolean closed;
    public volatile boolean busy;

    /**
     * The scanner gets a ConnectionTask in mode 0 as its callback. A mode 1 ConnectionTask runs
     * every 45 seconds, first after 45 seconds, until close() shuts the scheduler down.
     */
    public BandConnection(MainActivity activity, BluetoothAdapter adapter,
                          MainMethodHandler onConnected, MainMethodHandler onDisconnected) {
        this.adapter = adapter;
        this.onConnected = onConnected;
        this.onDisconnected = onDisconnected;
        new File(activity.getNoBackupFilesDir(), "device-keys");
        ConnectionTask callback = new ConnectionTask(this, 0);
        deviceScanner = new BleScanner(activity, adapter, callback);
        scheduler.scheduleWithFixedDelay(new ConnectionTask(this, 1),
                45, 45, TimeUnit.SECONDS);
    }

    /**
     * Called between blocking steps so that a connect that was superseded or closed stops at the
     * next check instead of overwriting newer state.
     */
    public final void ensureActive(long id) throws IOException {
        if (closed || sequence.get() != id) {
            throw new IOException("已取消设备连接");
        }
    }

    // Field number that carries the body for each operation type.
    public static int mapOpCode(int operation) throws IOException {
        // Pairs are 2→4, 4→6, 20→22 and 22→24. Any other operation throws before anything is sent,
        // because request uses this both to encode the body and to read the reply.
        switch (operation) {
            case 2:
                return 4;
            case 4:
                return 6;
            case 20:
                return 22;
            case 22:
                return 24;
            default:
                throw new IOException("设备操作类型不受支持");
        }
    }

    public final void connect(Map params) throws IOException, InterruptedException, GeneralSecurityException, ExecutionException {
        // Tears down any previous link and bumps the sequence first, so older work still in flight
        // is cancelled before the new attempt claims an id.
        disconnect();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("请先打开手机蓝牙");
        }
        String target = (String) params.get("address");
        if (!BluetoothAdapter.checkBluetoothAddress(target)) {
            throw new IOException("设备蓝牙地址无效");
        }
        String keyText = (String) params.get("key");
        // The key must be exactly 32 hex characters. Each pair becomes one byte, for example "0a"
        // gives 10 and "ff" gives (byte) -1, for 16 bytes in total.
        if (keyText == null || !keyText.matches("[0-9a-fA-F]{32}")) {
            throw new IOException("设备 Key 无效，请重新读取");
        }
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(keyText.substring(i * 2, i * 2 + 2), 16);
        }
        // Taken after disconnect's own increment, so this id stays current only until the next
        // connect or disconnect.
        long connectionId = sequence.incrementAndGet();
        address = target;
        errorMessage = null;
        state = "connecting";
        phase = "preparing";
        postStatus();

        BluetoothDevice device = adapter.getRemoteDevice(target);
        try {
            // Discovery is cancelled because an ongoing Bluetooth scan slows bonding and socket
            // connects.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            // When rebuildBond is requested, removeBond is reached through reflection. Only a true
            // result waits, for up to 12 seconds, for BOND_NONE. Reflection failures are ignored
            // and the existing bond stays.
            if (Boolean.TRUE.equals(params.get("rebuildBond")) &&
                    device.getBondState() == BluetoothDevice.BOND_BONDED) {
                try {
                    Object result = BluetoothDevice.class
                            .getMethod("removeBond")
                            .invoke(device);
                    if (Boolean.TRUE.equals(result)) {
                        waitForBondState(device, BluetoothDevice.BOND_NONE,
                                connectionId, 12);
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                phase = "pairing";
                postStatus();
                // A bond that is already in progress is waited on rather than started again;
                // otherwise createBond must return true. The wait then lasts up to 60 seconds.
                if (device.getBondState() != BluetoothDevice.BOND_BONDING && !device.createBond()) {
                    throw new IOException("系统未发起配对，请在蓝牙设置中配对后重试");
                }
                waitForBondState(device, BluetoothDevice.BOND_BONDED,
                        connectionId, 60);
            }
            ensureActive(connectionId);

            phase = "connectingTransport";
            postStatus();
            BluetoothSocket candidate = openSocket(device, connectionId);
            // A SessionTask holding this id and the socket is scheduled 90 seconds out to cover
            // authentication and status loading. It is cancelled without interrupting once this
            // block exits.
            Future<?> watchdog = scheduler.schedule(
                    new SessionTask(this, connectionId, candidate),
                    90, TimeUnit.SECONDS);
            try {
                ensureActive(connectionId);
                state = "authenticating";
                phase = "authenticating";
                postStatus();

                WearChannel next = new WearChannel(candidate.getInputStream(), candidate.getOutputStream());
                next.authenticate(key, new MethodCallDispatcher(1, this));
                ensureActive(connectionId);
                // Published only after authenticate and another ensureActive, so a connect
                // cancelled during the handshake never exposes its channel.
                link = next;
                // The receiver thread starts before the status loads below, which send requests
                // and block on their futures.
                new Thread(new SessionTask(this, next, connectionId),
                        "band-receiver").start();
                phase = "fetchingDeviceStatus";
                // Failures in system info or battery abort the connect. An IOException from the
                // app list is swallowed and leaves apps empty.
                loadSystemInfo();
                loadBattery();
                try {
                    loadApps();
                } catch (IOException ignored) {
                }
                ensureActive(connectionId);
                state = "ready";
                phase = "";
                postStatus();
            } finally {
                watchdog.cancel(false);
            }
        } catch (Exception error) {
            // Cleanup and the error message run only if this attempt is still the current one. A
            // newer connect that already took over keeps its state, and the error is rethrown in
            // both cases.
            if (sequence.get() == connectionId) {
                disconnect();
                errorMessage = "设备连接未完成，请确认配对提示和当前 Key 后重试";
                postStatus();
            }
            throw error;
        } finally {
            // The parsed key is wiped on every exit path, including success.
            WearChannel.wipe(key);
        }
    }

    /**
     * Tries at most two sockets: attempt 0 is a secure RFCOMM socket and attempt 1 an insecure
     * one, with phase showing which. The first to connect while this id is still active is
     * returned.
     */
    public final BluetoothSocket openSocket(BluetoothDevice device, long connectionId)
            throws IOException {
        UUID serialId = UUID.fromString(SERIAL_DEVICE_UUID);
        IOException lastError = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            ensureActive(connectionId);
            phase = attempt == 0 ? "connectingTransport" : "compatibility";
            postStatus();
            BluetoothSocket candidate = attempt == 0
                    ? device.createRfcommSocketToServiceRecord(serialId)
                    : device.createInsecureRfcommSocketToServiceRecord(serialId);
            socket = candidate;
            // A 30-second watchdog closes the socket, which makes a connect() blocked on it throw.
            // The catch below then records the error and moves on.
            Future<?> watchdog = scheduler.schedule(() ->
                    {
                        try {
                            candidate.close();
                        } catch (IOException ignored) {
                        }
                    },
                    30,
                    TimeUnit.SECONDS);
            try {
                candidate.connect();
                ensureActive(connectionId);
                return candidate;
            } catch (IOException error) {
                lastError = error;
                try {
                    candidate.close();
                } catch (IOException ignored) {
                }
                // Checked after a failure so that a cancelled connect does not go on to the second
                // attempt.
                ensureActive(connectionId);
            } finally {
                watchdog.cancel(false);
            }
        }
        // Reached only when both attempts failed; the second attempt's error becomes the cause.
        throw new IOException(
                "标准和兼容蓝牙通道均未连接成功，请确认手环配对状态后重试", lastError);
    }

    public final void disconnect() {
        // Incremented before anything is torn down, so work blocked elsewhere fails its next
        // ensureActive instead of using half-closed resources. A call with nothing open still
        // bumps the sequence and posts a status.
        sequence.incrementAndGet();
        BluetoothSocket connected = socket;
        socket = null;
        if (connected != null) {
            try {
                connected.close();
            } catch (IOException ignored) {
            }
        }
        WearChannel current = link;
        link = null;
        if (current != null) {
            // Marks the channel closed and fails any active send window, so a running sendPackage
            // stops.
            current.closed = true;
            SendWindow window = current.sendWindow;
            if (window != null) {
                window.fail(new IOException("连接已结束"));
            }
            // Keys are wiped and set to null; sendPackage refuses to start when txKey is null.
            WearChannel.wipe(current.rxKey, current.txKey);
            current.rxKey = null;
            current.txKey = null;
            for (Object pending : current.pendingAcks.values()) {
                ((CompletableFuture) pending).completeExceptionally(new IOException("连接已结束"));
            }
            current.pendingAcks.clear();
        }
        // Fails every waiting request and install future, so each caller wakes with an IOException
        // instead of waiting for its timeout.
        for (CompletableFuture future : pendingRequests.values()) {
            future.completeExceptionally(new IOException("连接已结束"));
        }
        pendingRequests.clear();
        address = "";
        state = "disconnected";
        phase = "";
        batteryLevel = null;
        systemInfo = null;
        apps = Collections.emptyList();
        postStatus();
    }

    public final void loadSystemInfo() throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, ExecutionException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Uses operation 2, sub 2. The reply's field 3 must carry fields 1, 2 and 4, which become
        // serial, firmware and model.
        ProtoMessage response = request(2, 2,
                new byte[0], 20);
        ProtoMessage info = response.getMessage(3);
        if (!info.hasField(1) || !info.hasField(2) || !info.hasField(4)) {
            throw new IOException("手环身份响应不完整");
        }
        LinkedHashMap next = new LinkedHashMap();
        next.put("serial", info.getString(1));
        next.put("firmware", info.getString(2));
        next.put("model", info.getString(4));
        try {
            // The storage query (2/62, 8 s) is optional. Its IOException is ignored, and
            // used/total are kept only when 0 ≤ used ≤ total, for example used 3, total 8.
            ProtoMessage storage = request(2,
                    62, new byte[0], 8)
                    .getMessage(44);
            if (storage.hasField(1) && storage.hasField(2)) {
                long used = storage.getLong(1);
                long total = storage.getLong(2);
                if (total >= used && used >= 0) {
                    next.put("total", total);
                    next.put("used", used);
                }
            }
        } catch (IOException ignored) {
        }
        // Assigned only after the whole map is built, so snapshot never sees a partial map.
        systemInfo = next;
    }

    public final void loadBattery() throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, ExecutionException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Reads the level from response field 2 → field 1 → field 1. A missing value or one above
        // 100 is rejected and leaves batteryLevel unchanged.
        ProtoMessage response = request(2, 1,
                new byte[0], 15);
        ProtoMessage battery = response.getMessage(2).getMessage(1);
        if (!battery.hasField(1) || battery.getLong(1) > 100) {
            throw new IOException("手环电量响应无效");
        }
        batteryLevel = (int) battery.getLong(1);
    }

    public final void loadApps() throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, ExecutionException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Operation 20, sub 0. The list is every element of the reply's field 1. Any entry missing
        // field 1 (package) or field 5 (name) fails the whole load and keeps the previous apps.
        ProtoMessage response = request(20, 0,
                new byte[0], 20);
        ProtoMessage list = response.getMessage(1);
        ArrayList result = new ArrayList();
        for (Object element : list.getMessageList()) {
            ProtoMessage item = (ProtoMessage) element;
            if (!item.hasField(1) || !item.hasField(5)) {
                throw new IOException("应用列表响应不完整");
            }
            LinkedHashMap app = new LinkedHashMap();
            app.put("package", item.getString(1));
            app.put("name", item.getString(5));
            app.put("version", item.getLong(3));
            // An app counts as removable only when field 4 equals exactly 1. The fingerprint bytes
            // kept here are sent back by uninstall.
            app.put("removable", item.getLong(4) == 1);
            app.put("fingerprint", item.getBytes(2));
            result.add(app);
        }
        apps = result;
    }

    public final ProtoMessage request(int operation, int sub, byte[] body, int timeout)
            throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, ExecutionException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String key = operation + "/" + sub;
        CompletableFuture future = new CompletableFuture();
        // A second concurrent call with the same key, for example two "2/1" battery queries, fails
        // at once instead of sharing a reply.
        if (pendingRequests.putIfAbsent(key, future) != null) {
            throw new IOException("相同设备请求尚未结束");
        }
        try {
            WearChannel current = link;
            if (current == null) {
                throw new IOException("请先连接手环");
            }
            // The request frame is field 1 = operation (varint), field 2 = sub (varint), and the
            // body in the length-delimited field from mapOpCode. For operation 2 that is field 4.
            current.sendPayload(ProtoMessage.concat(
                    ProtoMessage.encodeVarintField(operation, 1),
                    ProtoMessage.encodeVarintField(sub, 2),
                    ProtoMessage.encodeLengthDelimited(mapOpCode(operation), body)
            ));
            ProtoMessage response;
            try {
                // The timeout is in seconds. On expiry the caller gets an IOException, and the
                // future is dropped in finally.
                response = (ProtoMessage) future.get(timeout, TimeUnit.SECONDS);
            } catch (TimeoutException error) {
                throw new IOException("等待手环返回操作结果超时", error);
            }
            // A reply that lacks the body field, or that carries field 100, is treated as a
            // refusal; only the body sub-message is returned.
            if (!response.hasField(mapOpCode(operation)) || response.hasField(100)) {
                throw new IOException("手环拒绝了本次操作");
            }
            return response.getMessage(mapOpCode(operation));
        } finally {
            // The two-argument remove deletes only this call's own future, never one that a later
            // call registered under the same key.
            pendingRequests.remove(key, future);
        }
    }

    public final void postStatus() {
        // Runs a mode 2 ConnectionTask on the main looper, so status is delivered on the UI thread
        // no matter which thread changed it.
        handler.post(new ConnectionTask(this, 2));
    }

    public final LinkedHashMap snapshot() {
        LinkedHashMap next = new LinkedHashMap();
        next.put("address", address);
        next.put("state", state);
        next.put("phase", phase);
        next.put("apps", apps);
        // Scanning is reported as true only while the scanner's state equals 3.
        next.put("scanning", deviceScanner.state == 3);
        if (batteryLevel != null) {
            next.put("battery", batteryLevel);
        }
        if (systemInfo != null) {
            next.put("system", systemInfo);
        }
        if (errorMessage != null) {
            next.put("error", errorMessage);
        }
        ArrayList peers = new ArrayList();
        List<DeviceEntry> devices = new ArrayList(deviceScanner.devicesByAddress.values());
        // Peers are sorted first by DeviceMapper(0), then by DeviceMapper(1) without regard to
        // case. An entry with a null name gets a placeholder name.
        devices.sort(Comparator.comparing(new DeviceMapper(0)).thenComparing(new DeviceMapper(1), String.CASE_INSENSITIVE_ORDER));
        for (DeviceEntry scannedDevice : devices) {
            LinkedHashMap peer = new LinkedHashMap();
            peer.put("address", scannedDevice.device.getAddress());
            peer.put("name", scannedDevice.name == null ? "未命名设备" : scannedDevice.name);
            peers.add(peer);
        }
        next.put("peers", peers);
        return next;
    }

    public static void checkInstallStatus(long code) throws IOException {
        // Status 0 means success and returns. Codes 1 to 7 map to specific messages (busy, already
        // present, storage full, low battery, lower version refused, unsupported, app limit
        // reached); any other value throws a generic message.
        if (code == 0) {
            return;
        }
        String message;
        switch ((int) code) {
            case 1:
                message = "手环正在忙，请稍后重试";
                break;
            case 2:
                message = "手环已有该资源，请刷新列表检查";
                break;
            case 3:
                message = "手环存储空间不足，请卸载不需要的应用后重试";
                break;
            case 4:
                message = "手环电量过低，请充电后重试";
                break;
            case 5:
                message = "手环拒绝安装较低版本";
                break;
            case 6:
                message = "手环不支持该安装包";
                break;
            case 7:
                message = "手环应用数量已达上限";
                break;
            default:
                message = "手环未能准备安装，请确认安装包适配当前型号和固件";
                break;
        }
        throw new IOException(message);
    }


    /**
     * Runs one install in this order: prepare, watch-face version retry, session binding,
     * streaming through sendPackage, then a wait of up to 180 s for the band's final result. Every
     * failure is rethrown as a GattException that carries the step, whether a reset is needed,
     * whether the reply is unknown, and whether the link was lost.
     */
    public final void install(Map request) throws IOException, GattException {
        String packageId = (String) request.get("id");
        String name = (String) request.get("identifier");
        boolean watchFace = "watchface".equals(request.get("type"));
        int length = ((Number) request.get("length")).intValue();
        byte[] md5 = (byte[]) request.get("md5");
        if (length < 1 || length > MAX_INSTALL_SIZE || md5 == null || md5.length != 16) {
            throw new IOException("安装数据无效");
        }
        // Watch faces use operation 4 and apps operation 20. The final result is awaited under
        // "4/5" or "20/2", reserved here so it cannot collide with another install.
        int operation = watchFace ? 4 : 20;
        String taskKey = operation + "/" + (watchFace ? 5 : 2);
        CompletableFuture result = new CompletableFuture();
        if (pendingRequests.putIfAbsent(taskKey, result) != null) {
            throw new IOException("已有安装任务正在进行");
        }
        // File type code, 16 for a watch face and 64 for an app. It goes into the binding request,
        // the abort message and the 22-byte stream header.
        int installPackage = watchFace ? 16 : 64;
        // This local step name is "prepare", then "transfer", then "confirm". It feeds only the
        // failure report, not the connection status field.
        String phase = "prepare";
        // Set while a failure leaves the band's install session in an unknown state.
        boolean resetRequired = false;
        // Set once the band itself reports the final install outcome.
        boolean deviceRejected = false;
        // Set once the band has accepted the install session and needs to be told to abort it.
        boolean prepared = false;
        try {
            // A missing version defaults to 0. Version 0 also disables the equal-version retry
            // below.
            long version = ((Number) request.getOrDefault("version", 0)).longValue();
            byte[] preparePacket = ByteWriter.buildWatchFaceInstallPacket(watchFace, name, length,
                    version);
            // Stays true while the prepare request is outstanding, so a timeout or refusal here is
            // reported as needing a reset.
            resetRequired = true;
            ProtoMessage payload = request(operation, watchFace ? 4 : 1, preparePacket, 30);
            ProtoMessage prepareState = payload.getMessage(watchFace ? 9 : 3);
            long status = watchFace
                    ? ByteWriter.parseInstallResult(payload, name)
                    : prepareState.getLong(1);
            // For apps, prepareState field 1 holds the status. It must be present, or a default 0
            // would pass as success.
            if (!watchFace && !prepareState.hasField(1)) {
                throw new IOException("手环未确认安装准备状态");
            }
            resetRequired = false;
            Log.i("MewTransfer", "prepare type="
                    + (watchFace ? "watchface" : "app")
                    + " version=" + version + " status=" + status);
            // Status 5 on a watch face triggers a lookup of the installed version (4/0). If it
            // equals the prepared version and 0 < version < 0xffffffff, prepare is resent with
            // version + 1, for example installed 7 and prepared 7 gives a retry with 8. Any lookup
            // failure means no retry.
            if (watchFace && status == 5) {
                Long installedVersion;
                try {
                    ProtoMessage manifest = request(4, 0, new byte[0], 5);
                    installedVersion = ByteWriter.findMatchingRecordValue(
                            manifest, name);
                } catch (Exception ignored) {
                    installedVersion = null;
                }
                long retryVersion = installedVersion != null
                        && installedVersion == version
                        && version > 0 && version < 0xffff_ffffL
                        ? version + 1 : 0;
                if (retryVersion > 0) {
                    resetRequired = true;
                    ProtoMessage retry = request(4, 4,
                            ByteWriter.buildWatchFaceInstallPacket(true, name,
                                    length, retryVersion), 30);
                    status = ByteWriter.parseInstallResult(retry, name);
                    prepareState = retry.getMessage(9);
                    resetRequired = false;
                    version = retryVersion;
                    Log.i("MewTransfer", "equal-version retry version="
                            + retryVersion + " status=" + status);
                }
                // Still 5 after the retry, or with no retry possible: fail with both versions in
                // the message. An unread installed version is shown as not read.
                if (status == 5) {
                    throw new IOException(
                            "手环拒绝表盘覆盖更新（准备版本 " + version
                                    + "，已装表盘版本 "
                                    + (installedVersion == null ? "未读取到"
                                    : Long.toUnsignedString(installedVersion))
                                    + "，状态 5）。请保留原表盘并反馈此提示");
                }
            }
            checkInstallStatus(status);

            resetRequired = true;
            // Binding is request 22/0. Its body is field 1 holding the type, the MD5 and the
            // length, and the reply is field 2. resetRequired covers the time this request is
            // outstanding.
            ProtoMessage binding = request(22, 0,
                    ProtoMessage.encodeLengthDelimited(1,
                            ProtoMessage.concat(
                                    ProtoMessage.encodeVarintField(installPackage, 1),
                                    ProtoMessage.encodeLengthDelimited(2, md5),
                                    ProtoMessage.encodeVarintField(length, 3))), 30)
                    .getMessage(2);
            // The band must echo the same 16-byte MD5 in field 1 and return a status in field 2;
            // otherwise the session belongs to some other file.
            if (!binding.hasField(2) || !Arrays.equals(binding.getBytes(1), md5)) {
                throw new IOException("手环安装会话校验失败");
            }
            resetRequired = false;
            checkInstallStatus(binding.getLong(2));
            // From here the band holds an open session. A failure while phase is still "prepare"
            // sends the explicit abort in the catch block.
            prepared = true;
            long sliceSize = binding.getLong(5);
            // The fallback slice size comes from prepare field 4 for watch faces and field 2 for
            // apps. TransferPlan weighs it against the binding's field 5.
            long fallbackSize = watchFace
                    ? prepareState.getLong(4)
                    : prepareState.getLong(2);
            Log.i("MewTransfer", "prepare slice=" + sliceSize
                    + " fallback=" + fallbackSize
                    + " retained=" + binding.getLong(4)
                    + " length=" + length);

            // Field 4 of the binding is passed as the second argument. plan.offset and
            // plan.capacity become the resume position and the per-frame payload size for
            // sendPackage.
            TransferPlan plan = TransferPlan.create(length,
                    binding.getLong(4), sliceSize, fallbackSize);
            // A nonzero field 3 rejects the install. It is checked after the plan is built but
            // before any data is sent, so the abort path still applies.
            if (binding.getLong(3) != 0) {
                throw new IOException("手环要求的压缩传输方式暂不支持");
            }
            phase = "transfer";
            int index = plan.offset;
            int capacity = plan.capacity;
            sendPackage(packageId, installPackage, length, md5, index, capacity);
            phase = "confirm";

            ProtoMessage confirmation;
            try {
                // Waits on the future reserved under taskKey, and reads field 6 or 22 from the
                // message it is completed with.
                confirmation = ((ProtoMessage) result.get(180, TimeUnit.SECONDS)
                ).getMessage(mapOpCode(operation));
            } catch (TimeoutException error) {
                throw new IOException("文件已传输，等待手环安装结果超时，请先检查手环应用列表");
            }
            // For apps the package name in field 4's field 2 (or nested field 3 → 1) must match.
            // deviceRejected is set before the status check, so a nonzero status is reported as
            // the band's own decision and not as an unknown reply.
            if (!watchFace) {
                ProtoMessage packages = confirmation.getMessage(4);
                if (!packages.hasField(1)) {
                    throw new IOException("手环未返回匹配的应用安装结果，请刷新应用列表确认");
                }
                String finalPackage = packages.hasField(2)
                        ? packages.getString(2)
                        : packages.getMessage(3).getString(1);
                if (!name.equals(finalPackage)) {
                    throw new IOException("手环未返回匹配的应用安装结果，请刷新应用列表确认");
                }
                deviceRejected = true;
                if (packages.getLong(1) != 0) {
                    throw new IOException("手环应用安装失败或校验未通过，请检查安装包是否适配");
                }
            } else {
                // Watch faces answer in field 7. The name must match, and only status 2 or 3
                // counts as success.
                ProtoMessage packages = confirmation.getMessage(7);
                if (!name.equals(packages.getString(1)) || !packages.hasField(2)) {
                    throw new IOException("手环未确认表盘安装结果");
                }
                deviceRejected = true;
                if (packages.getLong(2) != 2 && packages.getLong(2) != 3) {
                    throw new IOException(
                            "手环未确认表盘安装成功，请检查安装包是否适配");
                }
            }
            Log.i("MewTransfer", "install confirmed");
        } catch (Exception error) {
            // The link counts as lost only for a ConnectionLostException while the result future
            // is not done or failed. A result that already arrived means the band answered before
            // the link dropped.
            boolean connectionLost = error instanceof ConnectionLostException
                    && (!result.isDone() || result.isCompletedExceptionally());
            // Example: a timeout during transfer gives reset true and unknown true. A prepare
            // refusal caught by checkInstallStatus gives reset false and unknown false, because
            // phase is still "prepare" and resetRequired was cleared.
            boolean reset = resetRequired
                    || !"prepare".equals(phase) && !deviceRejected;
            boolean replyUnknown = !connectionLost
                    && !"prepare".equals(phase) && !deviceRejected;
            // Only when binding succeeded but the steps before streaming failed is the band sent
            // 22/1 with field 24 → field 3 {1: 2, 2: type, 3: MD5}. If that send fails, a reset is
            // forced.
            if (prepared && "prepare".equals(phase) && link != null) {
                try {
                    WearChannel current = link;
                    current.sendPayload(ProtoMessage.concat(
                            ProtoMessage.encodeVarintField(22, 1),
                            ProtoMessage.encodeVarintField(1, 2),
                            ProtoMessage.encodeLengthDelimited(24,
                                    ProtoMessage.encodeLengthDelimited(3,
                                            ProtoMessage.concat(
                                                    ProtoMessage.encodeVarintField(2, 1),
                                                    ProtoMessage.encodeVarintField(installPackage, 2),
                                                    ProtoMessage.encodeLengthDelimited(3, md5))))));
                } catch (Exception ignored) {
                    reset = true;
                }
            }
            Log.i("MewTransfer", "failed stage=" + phase
                    + " reset=" + reset + " unknown=" + replyUnknown);
            // IOException messages are passed through as they are. Any other exception gets a
            // generic message, with the original kept as the cause.
            String errorMessage = error instanceof IOException
                    ? error.getMessage()
                    : "安装未完成，请检查连接和安装包后重试";
            throw new GattException(errorMessage, error, phase, reset,
                    replyUnknown, connectionLost);
        } finally {
            // Frees the install key, whatever the outcome, so the next install can reserve it.
            pendingRequests.remove(taskKey, result);
        }
    }


    /**
     * Streams the file from position onward as numbered frames and posts progress to the main
     * thread. The caller must already hold a live, authenticated link with no other transfer on
     * it.
     */
    public final void sendPackage(String name, int fileType, int length, byte[] md5, int position, int capacity) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        double total = length;
        handler.post(new ProgressNotifier(3, this, Map.of("transfer", name, "progress", position / total)));
        // Stream layout: 22-byte header, package data from the resume position, then the CRC32 of both.
        byte[] prefix = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).put((byte) fileType).put(md5).putInt(length - position).array();
        int bodyLength = length + 22 - position;
        int footerEnd = bodyLength + 4;
        // Ceiling division over header, data and the 4 CRC bytes. Example: length 1000, position
        // 0, capacity 500 gives bodyLength 1022, footerEnd 1026 and 3 frames carrying 500, 500 and
        // 26 bytes.
        int frameCount = (footerEnd + capacity - 1) / capacity;
        // The frame count and index are written as 16-bit shorts, so more than 65535 frames cannot
        // be numbered.
        if (frameCount > 65535) {
            throw new IOException("安装包超过当前手环分片协议的传输范围");
        }
        CRC32 crc32 = new CRC32();
        WearChannel current = link;
        if (current == null) {
            throw new IOException("安装连接已断开");
        }
        long startedAt = System.nanoTime();
        int packageSize = capacity + 6;
        if (current.closed || current.txKey == null) {
            throw new IOException("设备认证尚未完成");
        }
        // Only one transfer may use a channel: no active window and no unacknowledged frames.
        if (current.sendWindow != null || !current.pendingAcks.isEmpty()) {
            throw new IOException("已有设备传输尚未结束");
        }
        PacketWriter sender = new PacketWriter(current, packageSize);
        // The window is set on the channel so that disconnect can fail it. If the channel closed
        // meanwhile, the window is failed at once.
        current.sendWindow = sender.frameWriter;
        if (current.closed) {
            sender.frameWriter.fail(new IOException("连接已结束"));
        }
        try (PacketWriter openSender = sender;
             InstallDataReader reader = new InstallDataReader(length, new BluetoothMethodHandler(this, name))) {
            try {
                Log.i("MewTransfer", "window=" + sender.frameWriter.windowSize
                        + " capacity=" + capacity
                        + " ackTimeoutMs=" + current.transferLimits.windowTimeout
                        + " parts=" + frameCount);
                long prepareEndedAt = startedAt;
                long lastProgressAt = startedAt;
                int logged = 0;
                for (int packetIndex = 1; packetIndex <= frameCount; packetIndex++) {
                    // Each frame holds up to capacity bytes of stream plus its 4-byte header. The
                    // last frame in the example above is 26 + 4 = 30 bytes.
                    int packetLength = Math.min(capacity,
                            footerEnd - logged) + 4;
                    byte[] occupiedBuffer = new byte[packetLength];
                    // Frame header: total frame count and 1-based frame index.
                    ByteBuffer.wrap(occupiedBuffer)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putShort((short) frameCount)
                            .putShort((short) packetIndex);
                    int previous = 4;
                    int packageStart = logged;
                    try {
                        // The stream offset decides the source. Offsets below 22 copy from the
                        // header. Offsets from bodyLength on emit the CRC one byte at a time,
                        // lowest byte first (shift 0, 8, 16, 24). Everything between is read from
                        // the file at position + offset − 22.
                        while (previous < packetLength) {
                            int copied;
                            if (packageStart < 22) {
                                copied = Math.min(22 - packageStart, packetLength - previous);
                                System.arraycopy(prefix, packageStart, occupiedBuffer, previous, copied);
                                // The CRC covers header and data only. Every body byte precedes
                                // the footer, so the value is final by the time the footer is
                                // emitted.
                                crc32.update(occupiedBuffer, previous, copied);
                            } else if (packageStart >= bodyLength) {
                                int crcShift = (packageStart - bodyLength) * 8;
                                occupiedBuffer[previous] = (byte) (crc32.getValue() >>> crcShift);
                                copied = 1;
                            } else {
                                copied = Math.min(bodyLength - packageStart, packetLength - previous);
                                reader.read(position + packageStart - 22, copied, occupiedBuffer, previous);
                                crc32.update(occupiedBuffer, previous, copied);
                            }
                            packageStart += copied;
                            previous += copied;
                        }
                        if (packetIndex == frameCount) {
                            try {
                                sender.flush();
                            } catch (Exception error) {
                                throw new ConnectionLostException(error);
                            }
                        }
                        try {
                            WearChannel active = link;
                            // A reconnect that replaces link aborts the transfer, even if the old
                            // channel still accepts writes.
                            if (active == null || active != current) {
                                throw new IOException("安装连接已断开");
                            }
                            sender.write(packageStart, occupiedBuffer);
                            if (packetIndex == frameCount) {
                                sender.flush();
                            }
                        } catch (Exception error) {
                            // A failure before the last frame becomes a ConnectionLostException,
                            // which install reports as a lost link. On the last frame the original
                            // error is rethrown.
                            if (packetIndex < frameCount) {
                                throw new ConnectionLostException(error);
                            }
                            throw error;
                        }
                        int acked;
                        // The window is locked while acknowledged frames are released and the
                        // acknowledged stream offset is read, so the two stay consistent.
                        synchronized (sender.frameWriter) {
                            sender.frameWriter.releaseAcked();
                            acked = sender.frameWriter.ackOffset;
                        }
                        // The acknowledged offset minus the header gives the confirmed data bytes.
                        // Example: position 0, length 1000, acked 522 gives 500 bytes and progress
                        // 0.5.
                        int sentBody = Math.max(0, Math.min(acked, bodyLength) - 22);
                        double progress = Math.min(1.0, (position + sentBody) / total);
                        long nowAt = System.nanoTime();
                        // The UI is updated at most every 200 ms and always on the last frame. A
                        // timing log follows every 5 seconds and on the last frame.
                        if (nowAt - prepareEndedAt >= TimeUnit.MILLISECONDS.toNanos(200)
                                || packetIndex == frameCount) {
                            Map update = new LinkedHashMap();
                            update.put("transfer", name);
                            update.put("progress", progress);
                            handler.post(new ProgressNotifier(4, this, update));
                            prepareEndedAt = nowAt;
                        }
                        if (nowAt - lastProgressAt >= TimeUnit.SECONDS.toNanos(5)
                                || packetIndex == frameCount) {
                            long ackedBytes = Math.max(0,
                                    Math.min(acked, bodyLength) - 22);
                            Log.i("MewTransfer", "progress bytes=" + ackedBytes
                                    + " frame=" + packetIndex + "/" + frameCount
                                    + " elapsedMs=" + TimeUnit.NANOSECONDS
                                    .toMillis(nowAt - startedAt)
                                    + " readMs=" + TimeUnit.NANOSECONDS
                                    .toMillis(reader.fetchNanos)
                                    + " reliableMs=" + TimeUnit.NANOSECONDS
                                    .toMillis(sender.frameWriter.blockedNanos)
                                    + " retries=" + sender.frameWriter.resendCount);
                            lastProgressAt = nowAt;
                        }
                    } finally {
                        // Each frame buffer is zeroed after use, on every path.
                        WearChannel.wipe(occupiedBuffer);
                    }
                    // The next frame resumes at the stream offset where this one ended.
                    logged = packageStart;
                }
            } finally {
                // The summary is logged even when the transfer throws.
                Log.i("MewTransfer", "summary reads=" + reader.fetchCount
                        + " readMs=" + TimeUnit.NANOSECONDS.toMillis(reader.fetchNanos)
                        + " elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
                        + " reliableMs=" + TimeUnit.NANOSECONDS.toMillis(sender.frameWriter.blockedNanos)
                        + " retries=" + sender.frameWriter.resendCount);
            }
        }
    }

    public final void uninstall(String packageName) throws IOException, InterruptedException, ExecutionException, GeneralSecurityException {
        // Looks up the package only in the app list cached by the last loadApps. A missing entry
        // throws through IoErrorSupplier.
        Map app = apps.stream().filter(new PackageFilter(packageName)).findFirst().orElseThrow(new IoErrorSupplier());
        if (!Boolean.TRUE.equals(app.get("removable"))) {
            throw new IOException("此应用不允许卸载");
        }
        // The body is field 5 holding the UTF-8 package name in field 1 and the stored fingerprint
        // in field 2. It is sent as 20/3 with a 25-second timeout. The reply is discarded and apps
        // is not refreshed here.
        byte[] body = ProtoMessage.encodeLengthDelimited(5, ProtoMessage.concat(ProtoMessage.encodeLengthDelimited(1, packageName.getBytes(StandardCharsets.UTF_8)), ProtoMessage.encodeLengthDelimited(2, (byte[]) app.get("fingerprint"))));
        request(20, 3, body, 25);
    }

    @Override
    public final void close() {
        // closed is set before disconnect, so ensureActive keeps failing even if the sequence were
        // ever matched again.
        closed = true;
        disconnect();
        deviceScanner.close();
        scheduler.shutdownNow();
        executor.shutdownNow();
    }

    public final void waitForBondState(BluetoothDevice device, int bondState,
                                       long connectionId, int seconds)
            throws IOException, InterruptedException {
        // Polls the bond state every 150 ms until the deadline, checking cancellation on each
        // pass. If the device is already in the wanted state, it returns at once without any
        // check.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (device.getBondState() != bondState) {
            ensureActive(connectionId);
            if (System.nanoTime() > deadline) {
                throw new IOException("等待系统配对确认超时，请在手机和手环上确认配对");
            }
            Thread.sleep(150);
        }
    }
}
