/*
 * Manages one MQTT session for a device. connect checks the ICCID, marks the state as connecting
 * and queues the attempt on a single background thread. That thread builds a Paho client (secure
 * WebSocket first, plain TCP only when the fallback flag allows), connects, subscribes to the
 * device's up topic, and then posts the outcome to the main looper. Each attempt captures a value
 * of connectToken, and close and dispose bump it so that outcomes of older attempts are dropped.
 * publish sends to the device's down topic, and a one-second watch timer counts sends that go
 * unanswered, closing the session on the second count.
 */
package com.ralnotra.tech.bpm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT 通信管理器
 */
public class MqttManager {
    private static final String TAG = "MqttManager";

    // MQTT 配置
    private static final String BROKER_WSS = "wss://broker.example/mqtt";
    private static final String BROKER_TCP = "tcp://broker.example:1883";
    /**
     * Paho's code for MQTT 3.1.1.
     */
    private static final int PROTOCOL_VERSION = 4;
    private static final String MQTT_PASSWORD = "<MQTT_PASSWORD>";
    /**
     * At-most-once delivery, used for both the subscription and every publish.
     */
    private static final int MQTT_QOS = 0;
    /**
     * Seconds, as Paho takes keepalive and connection timeout values.
     */
    private static final int KEEPALIVE_INTERVAL = 20;
    private static final int CONNECTION_TIMEOUT = 4;
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    private static final int RECONNECT_DELAY_MS = 800;
    /**
     * Applied through setTimeToWait so blocking Paho calls such as connect and subscribe wait at
     * most this many milliseconds.
     */
    private static final int TIME_TO_WAIT_MS = 5000;

    // 连接状态
    private volatile int connectState = Constants.STATE_DISCONNECTED; // 0=断开, -1=连接中, 1=已连接
    /**
     * Written on the connect thread by doConnect and closeClient, and read from caller threads, so
     * readers copy it to a local before use.
     */
    private volatile MqttClient client;
    /**
     * Number of watch-timer firings since the last reset; the second firing closes the session.
     */
    private int errorTimes = 0;
    private int reconnectAttempts = 0;
    private String currentIccid;
    private String currentDeviceName;
    /**
     * When false, a failure to build the WebSocket client fails the attempt instead of trying the
     * TCP broker.
     */
    private final boolean allowPlaintextFallback;

    // Handler
    private Handler handler = new Handler(Looper.getMainLooper());

    // 每次连接尝试的令牌，过期的后台连接结果会被丢弃
    private int connectToken = 0;

    // 定时器
    private Runnable watchTimerRunnable;
    private Runnable reconnectRunnable;

    // ---- Callbacks ----
    public interface MqttCallbacks {
        /**
         * Called on the main looper once connect and subscribe have both succeeded.
         */
        void onConnect();
        /**
         * Called directly on Paho's callback thread when a live connection drops; automatic
         * reconnect is off, so this is the only signal.
         */
        void onOffline();
        void onReconnect();
        /**
         * Gets the invalid-ICCID text synchronously from connect, or, on the main looper, the
         * exception message of a failed attempt, which may be null.
         */
        void onError(String msg);
        /**
         * Called on Paho's thread with the raw payload of every message on the subscribed topic.
         */
        void onMessage(String topic, byte[] payload);

        void onClose();
    }

    /**
     * May stay null; every call site checks before use.
     */
    private MqttCallbacks callbacks;

    public MqttManager(boolean allowPlaintextFallback) {
        this.allowPlaintextFallback = allowPlaintextFallback;
    }

    /**
     * Defaults to allowing the plaintext TCP fallback.
     */
    public MqttManager() {
        this(true);
    }

    /**
     * 判断MQTT客户端是否已连接
     */
    public boolean isConnected() {
        MqttClient c = client; // close() may clear the field from the connect thread
        // True only after the posted success has set the state and while Paho still reports a live
        // socket.
        return connectState == Constants.STATE_CONNECTED && c != null && c.isConnected();
    }

    /**
     * 连接 MQTT
     */
    public void connect(String iccid, String deviceName) {
        // A rejected ICCID leaves the state unchanged and reports the error on the caller's
        // thread.
        if (iccid == null || iccid.isEmpty() || iccid.equals(Constants.INVALID_ICCID)) {
            Log.e(TAG, "MQTT connection failed: No valid ICCID");
            if (callbacks != null) {
                callbacks.onError("No valid ICCID");
            }
            return;
        }

        // 检查是否已经在连接中
        if (connectState == Constants.STATE_CONNECTING) {
            Log.d(TAG, "MQTT connection already in progress, skipping...");
            return;
        }

        // 已连接则不再重连
        if (isConnected()) {
            Log.d(TAG, "MQTT client is already connected, skipping reconnection");
            return;
        }

        Log.d(TAG, "mqtt_connect start, state=" + connectState);

        this.currentIccid = iccid;
        this.currentDeviceName = deviceName;
        // Set before the hand-off so a second connect call during this attempt returns early at
        // the in-progress check.
        connectState = Constants.STATE_CONNECTING;

        // 每次连接使用唯一的 clientId：{deviceName}-{random}
        String uniqueClientId = deviceName + "-" + (int)(Math.random() * 9000000 + 1000000);
        // The random suffix lies in 1000000..9999999, so it always has seven digits.
        Log.d(TAG, "Creating MQTT connection with clientId: " + uniqueClientId);

        // 在后台线程中执行连接
        final int token = ++connectToken;
        // The token is captured here; a later close, dispose or connect changes connectToken so
        // this attempt's posted results are ignored.
        connectExecutor.execute(() -> doConnect(iccid, uniqueClientId, token));
    }

    private void doConnect(String iccid, String uniqueClientId, int token) {
        // Abandons a queued attempt whose token is already outdated before it touches the client.
        if (token != connectToken) {
            return;
        }
        // Disposes any client left by an earlier attempt; this runs on the same single thread as
        // close's own cleanup.
        closeClient();

        MqttClient newClient;
        try {
            newClient = createMqttClient(uniqueClientId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create MQTT client: " + describe(e));
            handler.post(() -> {
                if (token != connectToken) {
                    return;
                }
                // Returning to disconnected keeps the next connect from being skipped as already
                // in progress.
                connectState = Constants.STATE_DISCONNECTED;
                if (callbacks != null) {
                    callbacks.onError(e.getMessage());
                }
            });
            return;
        }
        try {
            // Versions that reject this value throw IllegalArgumentException, and the library's
            // default is kept.
            newClient.setTimeToWait(TIME_TO_WAIT_MS);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unsupported timeToWait, keeping Paho default: " + e.getMessage());
        }

        // 构建连接选项
        MqttConnectOptions opt = new MqttConnectOptions();
        opt.setMqttVersion(PROTOCOL_VERSION);
        // The broker keeps no session state, so the subscription must be made again after every
        // connect.
        opt.setCleanSession(true);
        opt.setUserName(iccid);
        opt.setPassword(MQTT_PASSWORD.toCharArray());
        opt.setConnectionTimeout(CONNECTION_TIMEOUT);
        opt.setKeepAliveInterval(KEEPALIVE_INTERVAL);
        // 关闭 Paho 自带的自动重连
        opt.setAutomaticReconnect(false);

        // 设置回调
        newClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Log.e(TAG, "MQTT connection lost: " + describe(cause));
                // Set from Paho's thread, so isConnected turns false before onOffline runs.
                connectState = Constants.STATE_DISCONNECTED;

                if (callbacks != null) {
                    callbacks.onOffline();
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.d(TAG, "MQTT message received: " + topic);

                // 所有消息都交给回调处理
                if (callbacks != null) {
                    callbacks.onMessage(topic, message.getPayload());
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.d(TAG, "MQTT delivery complete");
            }
        });

        try {
            client = newClient; // so that closeClient below closes it when connect fails
            newClient.connect(opt);

            // 订阅设备端主题
            String topic = "/up/" + iccid;
            client.subscribe(topic, MQTT_QOS);
            Log.d(TAG, "Subscribed to topic: " + topic);
        } catch (Exception e) {
            Log.e(TAG, "MQTT connection exception: " + describe(e));
            // Closing first means a half-open client is not left behind before the error is
            // reported.
            closeClient();
            handler.post(() -> {
                if (token != connectToken) {
                    return;
                }
                connectState = Constants.STATE_DISCONNECTED;
                if (callbacks != null) {
                    callbacks.onError(e.getMessage());
                }
            });
            return;
        }

        // Only this success path resets reconnectAttempts and sets the connected state.
        handler.post(() -> {
            if (token != connectToken) {
                return;
            }
            Log.d(TAG, "MQTT connected successfully");
            reconnectAttempts = 0;
            connectState = Constants.STATE_CONNECTED;
            if (callbacks != null) {
                callbacks.onConnect();
            }
        });
    }

    /**
     * Builds the client with no persistence; only a failure to construct the WSS client leads to
     * the TCP URI, and only when fallback is allowed.
     */
    private MqttClient createMqttClient(String clientId) throws MqttException {
        try {
            return new MqttClient(BROKER_WSS, clientId, null);
        } catch (MqttException e) {
            Log.w(TAG, "WSS broker failed"
                    + (allowPlaintextFallback ? ", trying TCP: " : " (plaintext fallback disabled in release): ")
                    + describe(e));
            if (!allowPlaintextFallback) {
                throw e;
            }
            return new MqttClient(BROKER_TCP, clientId, null);
        }
    }

    // ---- Background executor for async MQTT connect ----
    private final ExecutorService connectExecutor = Executors.newSingleThreadExecutor();

    /**
     * 发送 MQTT 消息
     */
    public void publish(String deviceName, String message) {
        MqttClient c = client; // close() may clear the field from the connect thread
        // isConnected also requires the connected state, so publishing during a connect attempt is
        // refused with only a log entry.
        if (c == null || !isConnected()) {
            Log.e(TAG, "MQTT client not connected");
            return;
        }

        if (deviceName == null || deviceName.isEmpty()) {
            Log.e(TAG, "No valid device or ICCID");
            return;
        }

        // Uses the deviceName argument, not the stored one; for example "pump1" gives
        // "/down/pump1".
        String topic = "/down/" + deviceName;
        Log.d(TAG, "MQTT publishing message: " + message);

        try {
            // Encoded with the platform default charset, which is UTF-8 on Android.
            MqttMessage mqttMessage = new MqttMessage(message.getBytes());
            mqttMessage.setQos(MQTT_QOS);
            c.publish(topic, mqttMessage);
            Log.d(TAG, "MQTT publish success");
            // A successful send zeroes the error count and cancels any pending watch timer.
            resetErrorTimes();
        } catch (MqttException e) {
            Log.e(TAG, "MQTT publish failed: " + describe(e));
        }
    }

    /**
     * 关闭 MQTT 连接
     */
    public void close() {
        Log.d(TAG, "MQTT close called, client exists: " + (client != null));
        // State and token change at once on the caller's thread, while the client itself is closed
        // on the connect thread after any attempt already queued there.
        connectState = Constants.STATE_DISCONNECTED;
        connectToken++;
        clearTimers();
        connectExecutor.execute(this::closeClient);
        Log.d(TAG, "MQTT close completed");
    }

    /**
     * Stops accepting work; tasks already queued still run, but later connect or close calls throw
     * RejectedExecutionException from execute.
     */
    public void dispose() {
        connectToken++;
        clearTimers();
        connectExecutor.shutdown();
    }

    /**
     * Runs only on the connect thread; waits up to 500 ms for a clean disconnect, then
     * force-closes, and clears the field even when closing throws.
     */
    private void closeClient() {
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.disconnect(500);
                }
                client.close(true);
            } catch (MqttException e) {
                Log.e(TAG, "MQTT close error: " + describe(e));
            }
            client = null;
        }
    }

    /**
     * Joins up to eight links of the cause chain with " <- ", adding the reason code for
     * MqttException and dropping messages that only repeat the class name. For example, an
     * IllegalStateException with message "x" caused by an IOException with no message gives
     * "java.lang.IllegalStateException: x <- java.io.IOException". The cap also ends cyclic cause
     * chains.
     */
    static String describe(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        StringBuilder description = new StringBuilder();
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < 8) {
            if (depth > 0) {
                description.append(" <- ");
            }
            description.append(current.getClass().getName());
            if (current instanceof MqttException) {
                description.append("(reasonCode=")
                        .append(((MqttException) current).getReasonCode())
                        .append(')');
            }
            String message = current.getMessage();
            if (message != null && !message.isEmpty()
                    && !message.equals(current.getClass().getName())
                    && !message.equals(current.getClass().getSimpleName())) {
                description.append(": ").append(message);
            }
            current = current.getCause();
            depth++;
        }
        return description.toString();
    }

    /**
     * 清理定时器
     */
    private void clearTimers() {
        // The runnables are only removed from the handler, not cleared, so a later reset still
        // finds them.
        if (watchTimerRunnable != null) {
            handler.removeCallbacks(watchTimerRunnable);
        }
        if (reconnectRunnable != null) {
            handler.removeCallbacks(reconnectRunnable);
        }
    }

    /**
     * 启动发送监视定时器
     * 1秒后检查，如果 errorTimes >= 2，则重连
     */
    public void startWatchTimer(Runnable onTimeout) {
        // Starting a timer does not zero errorTimes, so two consecutive firings without a reset
        // trigger the close.
        clearTimers();
        watchTimerRunnable = () -> {
            errorTimes++;
            if (errorTimes >= 2) {
                Log.e(TAG, "MQTT send timeout, reconnecting...");
                connectState = Constants.STATE_DISCONNECTED;
                // close also bumps the token and queues the client shutdown, so a pending connect
                // result is discarded.
                close();
                if (onTimeout != null) {
                    onTimeout.run();
                }
            }
        };
        // Fires once, after 1000 ms, on the main looper.
        handler.postDelayed(watchTimerRunnable, 1000);
    }

    /**
     * 重置错误计数
     */
    public void resetErrorTimes() {
        errorTimes = 0;
        if (watchTimerRunnable != null) {
            handler.removeCallbacks(watchTimerRunnable);
            watchTimerRunnable = null;
        }
    }


    public int getConnectState() {
        return connectState;
    }

    /**
     * Replaced without synchronization and read from the Paho and main threads.
     */
    public void setCallbacks(MqttCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
