/*
 * Starts once from App: a worker loads the pre-login config and asks PathCoordinator for a first
 * path, then the main thread opens a JsonClient on that path. Every TDLib output is posted to the
 * main thread and passed to onTdlibResult only while it comes from the current client. Answers are
 * matched to their pending request by id, and updates drive the sign-in steps, the connection
 * state with its route reports and timer, the user records and the call events. Outgoing requests
 * go through request, which refuses them before TDLib is ready, and then sendRaw, which registers
 * a timeout. The single worker thread also runs uploads and log writes.
 */
package com.zy.openchat.core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zy.openchat.App;
import com.zy.openchat.Constants;
import com.zy.openchat.core.model.call.CallBaseInfo;
import com.zy.openchat.core.model.call.CallManager;
import com.zy.openchat.core.model.call.RemoteCallInfo;
import com.zy.openchat.core.model.config.AppConfigInfo;
import com.zy.openchat.core.model.config.TabExMenuInfo;
import com.zy.openchat.core.model.config.TdlibProxyPoolConfig;
import com.zy.openchat.core.model.message.MessageInfo;
import com.zy.openchat.core.model.user.UserInfo;
import com.zy.openchat.core.path.PathCandidate;
import com.zy.openchat.core.path.PathCoordinator;
import com.zy.openchat.core.route.NetworkProfile;
import com.zy.openchat.core.route.RouteDecision;
import com.zy.openchat.core.route.RouteStrategyManager;
import com.zy.openchat.util.Common;

import org.drinkless.tdlib.JsonClient;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * The app's client of the chat server. It runs TDLib on the path that PathCoordinator binds,
 * feeds TDLib's states back to PathCoordinator and RouteStrategyManager, and sends each request
 * as a map carrying an "@extra" id, answered through its TgResultBlock on the main thread.
 */
public class TelegramManager {
    private static final String TAG = "TelegramManager";
    /**
     * One delay per retry attempt, indexed by the attempt and clamped to the last entry; attempt 0
     * waits 1500 ms.
     */
    static final int[] CHAT_HISTORY_RETRY_DELAY_MS = {1500};
    /**
     * A request with no answer after this time gets onTimeout instead of onResult.
     */
    private static final long REQUEST_TIMEOUT_MS = 20_000L;
    /**
     * Staying in Connecting this long without reaching Ready is reported as a route failure.
     */
    private static final long CONNECTING_TIMEOUT_MS = 30_000L;
    /**
     * Key under which the pool config is kept as JSON in the tdlib SharedPreferences.
     */
    private static final String POOL_KEY = "tdlib_proxy_pool";
    /**
     * Volatile so that the double-checked creation in getTelegramManager works.
     */
    private static volatile TelegramManager instance;

    /**
     * The sign-in stage tracked here. request refuses requests while in either of the first two
     * stages.
     */
    public enum GoUserState {
        GoUserState_TdlibParameters,
        GoUserState_WaitEncryptionKey,
        GoUserState_Ready
    }

    /**
     * Mirrors TDLib's connection state updates. The Updating state also holds back history
     * retries.
     */
    public enum GoUserConnectionState {
        GoUserConnectionState_Connecting,
        GoUserConnectionState_Updating,
        GoUserConnectionState_StateReady
    }

    /**
     * Event kinds carried by TgEvent on the EventBus. Within this class, only
     * EUser_Td_UpdateUserInfo is posted.
     */
    public enum EUser_TgEvent {
        EUser_Call_State_Changed,
        EUser_Call_Local_Voice_Mute_Changed,
        EUser_Headset_State_Changed,
        EUser_Call_Substitute_Changed,
        EUser_Call_Remote_Video_Mute_Changed,
        EUser_Call_Camera_Policy_Changed,
        EUser_Refresh_Call_Time,
        EUser_Tab_Ex_Menu_Changed,
        EUser_Td_UpdateUserInfo
    }

    /**
     * Shared with HistoryRetryBlock, which reads the connection state from it.
     */
    final TgData tgData = new TgData();
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so config loading, uploads and log appends run one at a time in the order
     * they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Ids count up from 1, so every request in the process gets its own id.
     */
    private final AtomicLong extraSeq = new AtomicLong();
    /**
     * Replaced on every open. Output from any earlier client is dropped by openClient's callback.
     */
    private JsonClient client;
    /**
     * The path opened most recently, reused when the client is restored.
     */
    private PathCandidate clientPath;
    private boolean started;
    /**
     * Set by applyPathAndRebuild and cleared by the next authorization state or by
     * onPathApplyAborted. While it is set, further rebuilds are rejected.
     */
    private boolean pendingRebuild;
    /**
     * The route chosen when Connecting began. It is reported as a success on Ready, or as a
     * failure on timeout or on a drop from Ready. Null forces a fresh choice.
     */
    private RouteDecision routeDecision;
    /**
     * Elapsed-realtime start of the current Connecting period, used for the latency reported with
     * a success.
     */
    private long connectingSinceMs;
    /**
     * Cached copy of the saved pool, loaded lazily from preferences.
     */
    private TdlibProxyPoolConfig poolConfig;

    /**
     * Everything needed to deliver one answer: the sent map, the callback, the parser for the
     * reply, and the timeout runnable to cancel.
     */
    private static class Pending {
        Map<String, Object> request;
        TgResultBlock block;
        Function<JsonObject, Object> parser;
        Runnable timeout;
    }

    public static TelegramManager getTelegramManager() {
        if (instance == null) {
            synchronized (TelegramManager.class) {
                if (instance == null) {
                    instance = new TelegramManager();
                }
            }
        }
        return instance;
    }

    public TgData getTgData() {
        return tgData;
    }

    /** Once per process: pulls the pre-login config, then binds the first reachable path (on a worker) and opens TDLib on it. */
    public synchronized void start() {
        // Checked under the lock, so every later call returns at once.
        if (started) {
            return;
        }
        started = true;
        // The config fetch blocks on HTTP, so it runs on the worker; the client is then opened on
        // the main thread.
        executor.execute(() -> {
            loadConfigBeforeLogin();
            PathCandidate path = PathCoordinator.getInstance().prepareInitialPath();
            // When PathCoordinator yields no path, the configured host and first port are used.
            mainHandler.post(() -> openClient(path != null ? path : defaultPath(), "start"));
        });
    }

    private PathCandidate defaultPath() {
        // Example: an endpoint.port setting of "443, 8443" gives port 443 after trimming.
        return new PathCandidate(Constants.getEndpointHost(), null, Integer.parseInt(Constants.getEndpointPorts()[0].trim()));
    }

    private void openClient(PathCandidate path, String reason) {
        clientPath = path;
        // Reset to the first stage, so requests are refused until this client has signed in again.
        tgData.setUserState(GoUserState.GoUserState_TdlibParameters);
        // A one-slot array lets the callback compare against the client it belongs to, which
        // exists only after create returns.
        final JsonClient[] opened = new JsonClient[1];
        client = JsonClient.create(path.host, path.targetPort, new File(App.getInstanse().getFilesDir(), "tdlib"),
                json -> mainHandler.post(() -> {
                    // When openClient runs on the main thread, this posted check runs after
                    // opened[0] is set. Output from a client that has since been replaced fails
                    // the check and is dropped.
                    if (client == opened[0]) {
                        onTdlibResult(json);
                    }
                }));
        opened[0] = client;
        logPathAction("TDLIB_OPEN path=" + path.pathId + " reason=" + reason);
        PathCoordinator.getInstance().ensureBootstrapHold();
    }

    private void onTdlibResult(String json) {
        JsonObject obj = gson.fromJson(json, JsonObject.class);
        // Answers carry the @extra id sent with their request. An answer whose entry is gone,
        // because it already timed out, is dropped.
        if (obj.has("@extra")) {
            Pending p = pending.remove(obj.get("@extra").getAsString());
            if (p != null) {
                // Cancels the timeout, so onTimeout cannot follow the result.
                mainHandler.removeCallbacks(p.timeout);
                if (p.block != null) {
                    // The parser also receives error replies and decides the value, which is often
                    // null.
                    p.block.onResult(p.request, obj, p.parser.apply(obj));
                }
            }
            // An answer is never also handled as an update.
            return;
        }
        // Outputs without @type give an empty type and fall through to default.
        switch (type(obj)) {
            case "updateAuthorizationState":
                onAuthorizationState(type(obj.getAsJsonObject("authorization_state")));
                break;
            case "updateConnectionState":
                onConnectionState(type(obj.getAsJsonObject("state")));
                break;
            case "updateUser":
                onUser(gson.fromJson(obj.get("user"), UserInfo.class));
                break;
            case "updateNewCustomEvent":
                // The event field holds JSON as a string, so it is parsed a second time.
                onCustomEvent(gson.fromJson(obj.get("event").getAsString(), JsonObject.class));
                break;
            default:
        }
    }

    private void onAuthorizationState(String state) {
        // Any authorization state from the client ends a pending rebuild, because the reopened
        // client is now answering.
        pendingRebuild = false;
        switch (state) {
            case "authorizationStateWaitTdlibParameters":
                tgData.setUserState(GoUserState.GoUserState_TdlibParameters);
                // Sent through sendRaw because request refuses requests in this stage. The
                // directory matches the one openClient passes.
                sendRaw(req("setTdlibParameters", "database_directory", new File(App.getInstanse().getFilesDir(), "tdlib").getPath()), o -> o, null);
                break;
            case "authorizationStateWaitEncryptionKey":
                tgData.setUserState(GoUserState.GoUserState_WaitEncryptionKey);
                // Also sent through sendRaw, for the same reason.
                sendRaw(req("checkDatabaseEncryptionKey", "encryption_key", ""), o -> o, null);
                break;
            case "authorizationStateReady":
                tgData.setUserState(GoUserState.GoUserState_Ready);
                // Ready is set first, so this getMe and the sys.config request below pass
                // request's check.
                request(req("getMe"), this::parseUser, new TgResultBlock<UserInfo>() {
                    @Override
                    public void onResult(Map<String, Object> request, JsonObject response, UserInfo me) {
                        if (me != null) {
                            onUser(me);
                        }
                    }

                    @Override
                    public void onTimeout(Map<String, Object> request) {
                    }
                });
                loadSysConfig();
                break;
            default:
        }
    }

    private void onConnectionState(String state) {
        // Read before it is overwritten, to tell a new Connecting from a repeated one and to
        // detect a drop from Ready.
        GoUserConnectionState previous = tgData.getUserConnectionState();
        switch (state) {
            case "connectionStateConnecting":
                tgData.setUserConnectionState(GoUserConnectionState.GoUserConnectionState_Connecting);
                // Repeated Connecting updates keep the current route and timer. A route is chosen
                // only on entering Connecting, or after the timer has cleared the previous one.
                if (previous != GoUserConnectionState.GoUserConnectionState_Connecting || routeDecision == null) {
                    if (previous == GoUserConnectionState.GoUserConnectionState_StateReady) {
                        // Example: Ready followed by Connecting reports the route that had been
                        // working as failed before choosing another.
                        RouteStrategyManager.getInstance().reportRouteFailure(routeDecision);
                    }
                    routeDecision = RouteStrategyManager.getInstance().selectBestRoute(
                            NetworkProfile.capture(App.getInstanse(), false), true, "tdlib_connecting");
                    connectingSinceMs = SystemClock.elapsedRealtime();
                    // Removed before posting, so only one timer runs at a time.
                    mainHandler.removeCallbacks(connectingTimeout);
                    mainHandler.postDelayed(connectingTimeout, CONNECTING_TIMEOUT_MS);
                }
                // The coordinator hears every Connecting update, repeats included.
                PathCoordinator.getInstance().onConnectionConnecting("tdlib_connecting");
                break;
            case "connectionStateUpdating":
                tgData.setUserConnectionState(GoUserConnectionState.GoUserConnectionState_Updating);
                break;
            case "connectionStateReady":
                tgData.setUserConnectionState(GoUserConnectionState.GoUserConnectionState_StateReady);
                mainHandler.removeCallbacks(connectingTimeout);
                PathCoordinator.getInstance().onTdlibReady();
                // The latency is the time since Connecting began.
                RouteStrategyManager.getInstance().reportRouteSuccess(routeDecision, SystemClock.elapsedRealtime() - connectingSinceMs);
                PathCoordinator.getInstance().pullConfigIfExpired();
                break;
            default:
        }
        Constants.Logd(TAG, "CONNECTION_STATE " + tgData.getUserConnectionState());
    }

    private final Runnable connectingTimeout = new Runnable() {
        @Override
        public void run() {
            // Does nothing if Ready has arrived; Ready also removes this runnable.
            if (tgData.getUserConnectionState() == GoUserConnectionState.GoUserConnectionState_StateReady) {
                return;
            }
            RouteStrategyManager.getInstance().reportRouteFailure(routeDecision);
            // Cleared so that the next Connecting update chooses a route again, even though the
            // state is still Connecting.
            routeDecision = null;
            PathCoordinator.getInstance().handleConnectingTimeout("tdlib_connecting_timeout");
        }
    };

    private void onUser(UserInfo user) {
        // Every user seen is kept in tgData's contacts.
        tgData.putContact(user);
        UserInfo me = UserInfo.getUserInfo();
        // The stored user is replaced only by an update with the same id, or set when none is
        // stored. The update event is posted only in those cases.
        if (me == null || me.id == user.id) {
            UserInfo.setUserInfo(user);
            EventBus.getDefault().post(TgEvent.event(EUser_TgEvent.EUser_Td_UpdateUserInfo, user));
        }
    }

    private void onCustomEvent(JsonObject event) {
        // The call is built before the action is read, and unknown actions are ignored.
        RemoteCallInfo call = RemoteCallInfo.fromJson(event.getAsJsonObject("call"));
        switch (event.get("action").getAsString()) {
            case "call.invite":
                CallManager.getCallManager().newIncomingCall(call);
                break;
            case "call.cancel":
                CallManager.getCallManager().cancelCall(call);
                break;
            case "call.leave":
                CallManager.getCallManager().leaveCall(call);
                break;
            default:
        }
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private static Map<String, Object> req(String type, Object... keyValues) {
        // Builds a request map from the type and key/value pairs: req("getUser", "user_id", 5)
        // gives {"@type":"getUser","user_id":5}, and a trailing key without a value is dropped.
        // Insertion order keeps @type first.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("@type", type);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** While TDLib waits for its parameters or key, a request is refused at once with the reason under "error_reason". */
    private <T> void request(Map<String, Object> request, Function<JsonObject, T> parser, TgResultBlock<T> block) {
        GoUserState state = tgData.getUserState();
        // A missing client is refused the same way.
        if (client == null || state == GoUserState.GoUserState_TdlibParameters || state == GoUserState.GoUserState_WaitEncryptionKey) {
            String reason = TdlibNotReadyHelper.buildReason(state);
            // The caller's map is changed, so the block sees the reason in the request it gets
            // back.
            request.put("error_reason", reason);
            JsonObject error = new JsonObject();
            error.addProperty("@type", "error");
            error.addProperty("reason", reason);
            error.addProperty("message", TdlibNotReadyHelper.buildUserMessage(reason));
            if (block != null) {
                // Answered at once on the caller's thread, before request returns, and no timeout
                // is registered.
                block.onResult(request, error, parser.apply(error));
            }
            return;
        }
        sendRaw(request, parser, block);
    }

    /**
     * Stores the pending entry and its timeout before sending, so the answer always finds its
     * entry. A client must exist: onAuthorizationState runs only on client output, and
     * requestSoftReconnect checks for one.
     */
    @SuppressWarnings("unchecked")
    private <T> void sendRaw(Map<String, Object> request, Function<JsonObject, T> parser, TgResultBlock<T> block) {
        final String extra = String.valueOf(extraSeq.incrementAndGet());
        // The id goes into the sent JSON, and TDLib returns it in the answer.
        request.put("@extra", extra);
        Pending p = new Pending();
        p.request = request;
        p.block = block;
        p.parser = (Function<JsonObject, Object>) parser;
        p.timeout = () -> {
            // Removal decides the outcome: if the answer came first, nothing happens here.
            if (pending.remove(extra) != null && block != null) {
                block.onTimeout(request);
            }
        };
        pending.put(extra, p);
        mainHandler.postDelayed(p.timeout, REQUEST_TIMEOUT_MS);
        client.send(gson.toJson(request));
    }

    private static String type(JsonObject obj) {
        // Empty for null or when @type is missing.
        return obj != null && obj.has("@type") ? obj.get("@type").getAsString() : "";
    }

    private UserInfo parseUser(JsonObject obj) {
        // An error or any other reply gives null. A user is also added to contacts.
        if (!"user".equals(type(obj))) {
            return null;
        }
        UserInfo user = gson.fromJson(obj, UserInfo.class);
        tgData.putContact(user);
        return user;
    }

    private TgResponse parseResponse(JsonObject obj) {
        // A custom request's result is JSON held as a string, which is parsed and then mapped by
        // TgResponse.from.
        if ("customRequestResult".equals(type(obj))) {
            return TgResponse.from(gson.fromJson(obj.get("result").getAsString(), JsonObject.class));
        }
        TgResponse response = new TgResponse();
        response.ok = "message".equals(type(obj)) || "ok".equals(type(obj));
        // Example: {"@type":"error","code":400,"message":"x"} gives ok false, errCode 400 and
        // errMsg x. request's refusal has no code, so it gives errCode -1.
        response.errCode = obj.has("code") ? obj.get("code").getAsInt() : (response.ok ? 0 : -1);
        response.errMsg = obj.has("message") ? obj.get("message").getAsString() : "";
        return response;
    }

    private MessageInfo parseMessage(JsonObject obj) {
        return "message".equals(type(obj)) ? gson.fromJson(obj, MessageInfo.class) : null;
    }

    private void custom(String method, TgResultBlock<TgResponse> block, Object... params) {
        // The params pass through req to become a JSON object, and the placeholder @type is then
        // removed. For example, custom("call.start", b, "call_id", 7) sends method call.start with
        // the parameters {"call_id":7} as a string.
        JsonObject parameters = gson.toJsonTree(req("", params)).getAsJsonObject();
        parameters.remove("@type");
        request(req("sendCustomRequest", "method", method, "parameters", parameters.toString()), this::parseResponse, block);
    }

    /** Answers the custom call with the reply's data mapped by {@code data}. */
    private <T> void customData(String method, Function<TgResponse, T> data, TgResultBlock<T> block, Object... params) {
        custom(method, new TgResultBlock<TgResponse>() {
            @Override
            public void onResult(Map<String, Object> request, JsonObject response, TgResponse obj) {
                // data is applied only to an ok reply; any other reply gives null. The block must
                // be non-null.
                block.onResult(request, response, obj.ok ? data.apply(obj) : null);
            }

            @Override
            public void onTimeout(Map<String, Object> request) {
                block.onTimeout(request);
            }
        }, params);
    }

    public void requestContactInfo(Context context, long userId, TgResultBlock<UserInfo> resultBlock) {
        request(req("getUser", "user_id", userId), this::parseUser, resultBlock);
    }

    public void createRtcToken(Context context, String channelName, long userId, TgResultBlock<String> resultBlock) {
        // The reply's data is cast to the expected type; the other customData wrappers do the
        // same.
        customData("call.rtcToken", r -> (String) r.data, resultBlock, "channel_name", channelName, "user_id", userId);
    }

    public void createCall(Context context, CallBaseInfo info, TgResultBlock<TgResponse> resultBlock) {
        custom("call.create", resultBlock, "channel_name", info.channelName, "from", info.from, "to", info.to,
                "chat_id", info.chatId, "is_meeting_av", info.isMeetingAV, "is_video", info.isVideo);
    }

    public void callInviteAsk(Context context, long callId, TgResultBlock<TgResponse> resultBlock) {
        custom("call.inviteAsk", resultBlock, "call_id", callId);
    }

    public void startCall(Context context, long callId, TgResultBlock<TgResponse> resultBlock) {
        custom("call.start", resultBlock, "call_id", callId);
    }

    public void stopCall(Context context, long callId, TgResultBlock<TgResponse> resultBlock) {
        custom("call.stop", resultBlock, "call_id", callId);
    }

    public void cancelCall(Context context, long callId, TgResultBlock<TgResponse> resultBlock) {
        custom("call.cancel", resultBlock, "call_id", callId);
    }

    public void getUserForbidCamera(Context context, long userId, TgResultBlock<Boolean> resultBlock) {
        customData("user.cameraPolicy", r -> (Boolean) r.data, resultBlock, "user_id", userId);
    }

    public void getLotteryDrawTimes(Context context, long userId, TgResultBlock<Integer> resultBlock) {
        customData("lottery.drawTimes", r -> ((Long) r.data).intValue(), resultBlock, "user_id", userId);
    }

    /** The signed-in config: saved, then the middle tab it gives is saved (which tells the tabs). */
    private void loadSysConfig() {
        custom("sys.config", new TgResultBlock<TgResponse>() {
            @Override
            public void onResult(Map<String, Object> request, JsonObject response, TgResponse obj) {
                // Only a JSON data payload is used. Failures and timeouts leave the saved config
                // as it was.
                if (obj.ok && obj.data instanceof JsonElement) {
                    AppConfigInfo.saveAppConfigInfo(AppConfigInfo.fromServerJson(((JsonElement) obj.data).getAsJsonObject()));
                    // Runs after the save, so the middle tab is resolved from the new config.
                    TabExMenuInfo.saveTabExMenuInfo(AppConfigInfo.resolveMiddleTab());
                }
            }

            @Override
            public void onTimeout(Map<String, Object> request) {
            }
        });
    }

    /** The config the server gives before sign-in, over HTTP; kept when the server can't be reached. */
    private void loadConfigBeforeLogin() {
        try {
            // Blocks the worker for up to the connect and read timeouts.
            String json = httpGet(Constants.getConfigUrl());
            AppConfigInfo.saveAppWithoutLoginConfigInfo(AppConfigInfo.fromServerJson(gson.fromJson(json, JsonObject.class)));
        } catch (Exception e) {
            Constants.Loge(TAG, "config before login: " + e);
        }
    }

    public static String httpGet(String url) throws Exception {
        // Allows five seconds each to connect and to read. An HTTP error status makes
        // getInputStream throw, which the caller handles.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Disconnects whether or not the read succeeds.
            connection.disconnect();
        }
    }

    /** Adds a message that stays on this device (a call record) to the chat. */
    public void sendLocalCustomMessage(Context context, long chatId, long senderUserId, String content, TgResultBlock<TgResponse> resultBlock) {
        Map<String, Object> messageContent = req("messageCustom", "data", content);
        // The content map nests inside the request and is serialized as an object.
        request(req("addLocalMessage", "chat_id", chatId, "sender_user_id", senderUserId, "input_message_content", messageContent),
                this::parseResponse, resultBlock);
    }

    // ---------------------------------------------------------------------------------------
    // Chat history and media

    boolean isActivityDestroy(Context context) {
        // A context that is not an Activity, such as the application, never counts as destroyed.
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    void getChatMessageList(Context context, long chatId, long fromMessageId, int offset, int limit, TgResultBlock<List<MessageInfo>> resultBlock) {
        request(req("getChatHistory", "chat_id", chatId, "from_message_id", fromMessageId, "offset", offset, "limit", limit), obj -> {
            // Error replies have no messages field and give null. Otherwise the list keeps the
            // server's order.
            if (!obj.has("messages")) {
                return null;
            }
            List<MessageInfo> list = new ArrayList<>();
            for (JsonElement e : obj.getAsJsonArray("messages")) {
                list.add(gson.fromJson(e, MessageInfo.class));
            }
            return list;
        }, resultBlock);
    }

    List<MessageInfo> filterOlderChatHistory(List<MessageInfo> infos, long fromMessageId) {
        List<MessageInfo> older = new ArrayList<>();
        if (infos != null) {
            for (MessageInfo info : infos) {
                // Keeps only strictly older messages: ids 12, 10 and 8 with fromMessageId 10 keep
                // just 8. A null list gives an empty one.
                if (info.id < fromMessageId) {
                    older.add(info);
                }
            }
        }
        return older;
    }

    /** A page of the chat's history, newest first; an empty page is fetched once more after a short delay. */
    public void fetchChatHistoryWithRetry(Context context, long chatId, long fromMessageId, int offset, int limit, int attempt, TgResultBlock resultBlock) {
        // The given attempt is carried into the retry wrapper, and callers start at 0.
        getChatMessageList(context, chatId, fromMessageId, offset, limit,
                new HistoryRetryBlock(this, context, fromMessageId, attempt, chatId, offset, limit, resultBlock));
    }

    /** Uploads the file to object storage (on a worker), then sends a message that carries its URL. */
    public void sendOssChatMedia(Context context, long chatId, String mediaType, String caption, String mimeType, File file,
                                 int width, int height, int duration, MessageInfo message, TgResultBlock<MessageInfo> resultBlock) {
        // Keyed by a UUID and the file's extension, so that the URL needs no encoding; the name goes in file_name.
        String objectKey = chatId + "/" + UUID.randomUUID() + file.getName().replaceAll("^.*?(\\.[A-Za-z0-9]+)?$", "$1");
        // The work runs on the worker. For a file clip.mp4 in chat 42, the key just built looks
        // like 42/<uuid>.mp4; only the last extension is kept, and a name without one adds nothing
        // after the UUID.
        executor.execute(() -> uploadChatMedia(context, chatId, mediaType, caption, mimeType,
                file.getName(), Constants.getOssUrl(), width, height, file.length(), duration, file, objectKey, message, resultBlock));
    }

    private void uploadChatMedia(Context context, long chatId, String mediaType, String caption,
            String mimeType, String fileName, String ossUrl, int width, int height, long size, int duration, File file, String objectKey,
            MessageInfo message, TgResultBlock resultBlock) {
        String url = null;
        try {
            // A PUT of the whole file, read into memory, to the storage URL followed by the key.
            HttpURLConnection connection = (HttpURLConnection) new URL(ossUrl + "/" + objectKey).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", mimeType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(Files.readAllBytes(file.toPath()));
            }
            try (InputStream in = connection.getInputStream()) {
                // The storage reply must be JSON with a url field.
                url = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class).get("url").getAsString();
            }
        } catch (Exception e) {
            // Any failure, whether I/O, an HTTP error or a missing url field, is logged and leaves
            // url null.
            Constants.Loge(TAG, "upload " + fileName + ": " + e);
        }
        String uploadedUrl = url;
        // Posted to the main thread in every case, so the callback always runs there.
        mainHandler.post(() -> sendChatMediaMessage(uploadedUrl, mimeType, fileName, context, chatId, mediaType, caption,
                width, height, size, duration, file, objectKey, message, resultBlock));
    }

    @SuppressWarnings("unchecked")
    private void sendChatMediaMessage(String url, String mimeType, String fileName, Context context,
            long chatId, String mediaType, String caption, int width, int height, long size, int duration, File file, String objectKey,
            MessageInfo message, TgResultBlock resultBlock) {
        // A closed activity gets nothing, and no message is sent.
        if (isActivityDestroy(context)) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            JsonObject error = new JsonObject();
            error.addProperty("@type", "error");
            error.addProperty("message", "upload failed: " + file.getPath());
            // An upload failure is answered with a null request and a null value.
            resultBlock.onResult(null, error, null);
            return;
        }
        Map<String, Object> content = req("messageMedia", "media_type", mediaType, "url", url, "object_key", objectKey,
                "mime_type", mimeType, "file_name", fileName, "caption", caption, "width", width, "height", height,
                "size", size, "duration", duration);
        // When the caller passed its own message, that object takes the sent message's id, chat,
        // date and content and is returned, so the caller's item becomes the sent one. Otherwise
        // the parsed message, or null, is returned.
        request(req("sendMessage", "chat_id", chatId, "input_message_content", content), obj -> {
            MessageInfo sent = parseMessage(obj);
            if (sent != null && message != null) {
                message.id = sent.id;
                message.chat_id = sent.chat_id;
                message.date = sent.date;
                message.content = sent.content;
                return message;
            }
            return sent;
        }, (TgResultBlock<MessageInfo>) resultBlock);
    }

    // ---------------------------------------------------------------------------------------
    // The connection's path (PathCoordinator)

    public synchronized TdlibProxyPoolConfig getTdlibProxyPoolConfig() {
        // Null when nothing has been saved.
        if (poolConfig == null) {
            String json = prefs().getString(POOL_KEY, null);
            if (json != null) {
                poolConfig = gson.fromJson(json, TdlibProxyPoolConfig.class);
            }
        }
        return poolConfig;
    }

    /**
     * Without force, a pool is saved only over the same pool (or none), never over a different one.
     * The same pool fetched again keeps the saved one's runtime fields.
     */
    public synchronized void saveTdlibProxyPoolConfig(TdlibProxyPoolConfig config, boolean force) {
        if (config == null) {
            return;
        }
        TdlibProxyPoolConfig current = getTdlibProxyPoolConfig();
        // Two pools count as the same when their fingerprints match.
        boolean samePool = current != null && TextUtils.equals(current.computeFingerprint(), config.computeFingerprint());
        // Example: with pool A saved and a new pool B whose fingerprint differs, B is ignored
        // without force. With force, B replaces A and keeps its own runtime fields.
        if (!force && current != null && current != config && !samePool) {
            return;
        }
        // A refetched copy of the same pool inherits the saved path, proxy and last success, so
        // the current selection survives a refresh. Saving the very same object just writes it
        // out.
        if (samePool && current != config) {
            config.currentPathId = current.currentPathId;
            config.currentProxyId = current.currentProxyId;
            config.lastSuccessProxyId = current.lastSuccessProxyId;
        }
        poolConfig = config;
        // apply writes to storage asynchronously, while the cache is updated at once.
        prefs().edit().putString(POOL_KEY, gson.toJson(config)).apply();
    }

    private SharedPreferences prefs() {
        return App.getInstanse().getSharedPreferences("tdlib", Context.MODE_PRIVATE);
    }

    /** Closes TDLib and opens it on the new path; refused while a rebuild is pending or a call runs. */
    public PathCoordinator.ApplyMode applyPathAndRebuild(PathCandidate candidate, String reason) {
        // On rejection nothing changes, and the current client stays open.
        if (candidate == null || pendingRebuild || isTdlibApplyBlocked()) {
            return PathCoordinator.ApplyMode.REJECTED;
        }
        // Set before reopening, and cleared when the new client reports an authorization state.
        pendingRebuild = true;
        if (client != null) {
            // Output still arriving from the closed client is dropped by openClient's check.
            client.close();
        }
        openClient(candidate, reason);
        return PathCoordinator.ApplyMode.REBUILD;
    }

    public boolean isPendingTdlibRebuild() {
        return pendingRebuild;
    }

    /** A rebuild would drop the call's signalling, so none is applied during a call. */
    public boolean isTdlibApplyBlocked() {
        return CallManager.getCallManager().isInCalling();
    }

    public void onPathApplyAborted(String reason) {
        // Clears the flag, so later rebuilds are accepted again.
        pendingRebuild = false;
        logPathAction("APPLY_ABORTED reason=" + reason);
    }

    public void requestSoftReconnect(String reason) {
        if (client != null) {
            logPathAction("SOFT_RECONNECT reason=" + reason);
            // Keeps the same client and path. sendRaw works in any stage, and since no callback is
            // given, the pending entry simply expires.
            sendRaw(req("setNetworkType", "type", "networkTypeOther"), o -> o, null);
        }
    }

    public void restoreTdlibBootstrapIfNeeded(String reason) {
        // Opens a client only when none exists, on the last path or else on the default one.
        if (client == null) {
            openClient(clientPath != null ? clientPath : defaultPath(), reason);
        }
    }

    public void notifyAuthPathExhausted() {
        logPathAction("AUTH_PATH_EXHAUSTED");
    }

    /** Keeps every path action in files/path_actions.log, for support. */
    public void logPathAction(String message) {
        // The timestamp is taken on the caller's thread. The write goes through the worker, so
        // lines stay in order, and write errors are ignored.
        String line = System.currentTimeMillis() + " " + message + "\n";
        executor.execute(() -> {
            try {
                Files.write(new File(App.getInstanse().getFilesDir(), "path_actions.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Wraps a history callback and allows one delayed retry when the result looks empty. Nothing is
     * forwarded once the activity is destroyed.
     */
    private static class HistoryRetryBlock implements TgResultBlock<List<MessageInfo>> {
        /**
         * All fields are the original call's arguments, kept so that the retry can repeat the
         * call.
         */
        final TelegramManager manager;

        final Context context;

        final long fromMessageId;

        final int attempt;

        final long chatId;

        final int offset;

        final int limit;

        final TgResultBlock resultBlock;

        HistoryRetryBlock(final TelegramManager manager,
                          final Context context,
                          final long fromMessageId,
                          final int attempt,
                          final long chatId,
                          final int offset,
                          final int limit,
                          final TgResultBlock resultBlock) {
            this.manager = manager;
            this.context = context;
            this.fromMessageId = fromMessageId;
            this.attempt = attempt;
            this.chatId = chatId;
            this.offset = offset;
            this.limit = limit;
            this.resultBlock = resultBlock;
        }

        @Override
        public void onResult(Map<String, Object> request, JsonObject response, List<MessageInfo> infos) {
            // A closed activity gets no result at all.
            if (manager.isActivityDestroy(context)) {
                return;
            }
            // For a first page (fromMessageId 0), zero or one message counts as empty.
            final boolean emptyInitialHistory = fromMessageId == 0L && (Common.isEmpty(infos) || infos.size() <= 1);
            final boolean missingOlderHistory = fromMessageId != 0L && Common.isEmpty(infos);
            // Read at the moment the answer arrives.
            final boolean updating = manager.tgData.getUserConnectionState() == TelegramManager.GoUserConnectionState.GoUserConnectionState_Updating;
            // Retries only on attempt 0, and never while the connection state is Updating. Because
            // attempt must be 0 here, the index below is always 0.
            if (!updating && (emptyInitialHistory || missingOlderHistory) && attempt < 1) {
                // Trace: a first page holding one message, on attempt 0 and not Updating, waits
                // CHAT_HISTORY_RETRY_DELAY_MS[0], which is 1500 ms. The first page is then fetched
                // with attempt 1, and that answer passes straight through.
                int delay = TelegramManager.CHAT_HISTORY_RETRY_DELAY_MS[Math.min(attempt, TelegramManager.CHAT_HISTORY_RETRY_DELAY_MS.length - 1)];
                // The retry is posted to the main looper. The activity is checked again because it may
                // be destroyed during the delay.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (manager.isActivityDestroy(context)) {
                        return;
                    }
                    if (missingOlderHistory) {
                        // Older history came back empty, so the newest page is fetched again and only
                        // messages older than fromMessageId are kept. The original request and
                        // response are still passed on.
                        manager.getChatMessageList(context, chatId, 0L, offset, limit, new TgResultBlock<List<MessageInfo>>() {
                            @Override
                            public void onResult(Map<String, Object> refreshedRequest, JsonObject refreshedResponse, List<MessageInfo> refreshedInfos) {
                                if (manager.isActivityDestroy(context)) {
                                    return;
                                }
                                // Example: with fromMessageId 10 and a refetched page of 12, 10
                                // and 8, only 8 is delivered.
                                resultBlock.onResult(request, response, manager.filterOlderChatHistory(refreshedInfos, fromMessageId));
                            }

                            @Override
                            public void onTimeout(Map<String, Object> timeoutRequest) {
                                // If the refetch times out, the original empty result is delivered
                                // rather than a timeout.
                                resultBlock.onResult(request, response, infos);
                            }
                        });
                    } else {
                        // Retries the first page, passing attempt + 1.
                        manager.fetchChatHistoryWithRetry(context, chatId, 0L, offset, limit, attempt + 1, resultBlock);
                    }
                }, delay);
                return;
            }
            // With no retry, the answer passes through unchanged.
            resultBlock.onResult(request, response, infos);
        }

        @Override
        public void onTimeout(Map<String, Object> request) {
            // If the activity is destroyed, resultBlock receives neither a result nor a timeout.
            if (manager.isActivityDestroy(context)) {
                return;
            }
            resultBlock.onTimeout(request);
        }
    }
}
