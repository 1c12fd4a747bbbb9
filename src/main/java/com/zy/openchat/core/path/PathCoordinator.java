/*
 * Chooses the host and port TDLib connects through, and switches to another when the connection
 * stalls, probing candidates on a two-thread worker pool and applying the first reachable one on
 * the main thread. expand turns the proxy pool config into candidates, and probeFirstSuccess walks
 * them in order, skipping any pathId in roundFailed. Connecting timeouts, network reconnects,
 * ready and foreground events lead into startFailoverAsync, beginSoftReconnect or pullConfig.
 * These share failoverInFlight and the apply-in-flight fields, so one round runs at a time and
 * none starts while an apply awaits ready. When nothing probes successfully, enterAllFailed starts
 * config refresh mode, which re-pulls the remote pool on a timer until onTdlibReady ends it.
 */
package com.zy.openchat.core.path;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ja.openchat.api.proxy.ProxyPoolManager;
import com.ja.openchat.http.utils.NetworkUtils;
import com.zy.openchat.Constants;
import com.zy.openchat.core.connection.ConnectionSupervisor;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.model.config.TdlibEndpointConfig;
import com.zy.openchat.core.model.config.TdlibProxyPoolConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 连接失败时切换 TDLibClient proxy，探测跑通才 rebuild。 domain × port
 * 展开为候选路径（有 N 个显式域名即最多 N×P 路径）。
 */
public class PathCoordinator {

	private static final String TAG = "PathCoordinator";
	/**
	 * Time an applied path or soft reconnect gets to reach ready before handleConnectingTimeout
	 * fails it. It is also the current-path probe delay before the first ready.
	 */
	private static final long APPLY_READY_TIMEOUT_MS = 15_000L;
	/**
	 * Wait between config-refresh rounds when a round finds no reachable path.
	 */
	private static final long ROUND_WAIT_MS = 60_000L;
	/**
	 * Shorter current-path probe delay used once ready has been reached at least once.
	 */
	private static final long READY_GRACE_MS = 8_000L;
	private static volatile PathCoordinator instance;

	/**
	 * Double-checked locking; it depends on instance being volatile so a fully built object is
	 * seen.
	 */
	public static PathCoordinator getInstance() {
		if (instance == null) {
			synchronized (PathCoordinator.class) {
				if (instance == null) {
					instance = new PathCoordinator();
				}
			}
		}
		return instance;
	}

	/**
	 * PathFailover is entered only from Normal when a failover starts. AllFailed is entered when
	 * no candidate probes successfully. Only prepareInitialPath and onTdlibReady set Normal again.
	 */
	public enum RoutePathState {
		Normal, PathFailover, AllFailed
	}

	/**
	 * Result of TelegramManager.applyPathAndRebuild. REJECTED doubles as the idle value of
	 * applyingMode.
	 */
	public enum ApplyMode {
		REJECTED, REBUILD
	}

	/**
	 * Worker results are posted here, so the flags below are changed on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Probes block, so they run here: at most two at once, and a later task queues behind them.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final PathProbe pathProbe = new PathProbe();
	/**
	 * Per-path probe counters, reached only through the synchronized runtimeFor because both
	 * workers and the main thread use it.
	 */
	private final Map<String, PathRuntime> runtime = new HashMap<>();
	/** in-flight 轮次内探测失败的 pathId */
	private final Set<String> roundFailed = Collections.synchronizedSet(new HashSet<>());
	/** 本设备当前会话已软重连过的 pathId（怀疑死连接仍不通，只允许一次） */
	private final Set<String> softRetried = Collections.synchronizedSet(new HashSet<>());
	private PathCandidate currentPath;
	/**
	 * elapsedRealtime when the current apply or soft reconnect began; 0 means none. Together with
	 * applyingPathId it defines isApplyInFlight.
	 */
	private long applyStartedAtMs;
	/**
	 * Set on the first ready and not cleared here. It selects READY_GRACE_MS over
	 * APPLY_READY_TIMEOUT_MS in onConnectionConnecting.
	 */
	private boolean hasReachedReady;
	/**
	 * Set before any worker round (failover, fresh round, config pull) and cleared in its posted
	 * finally block.
	 */
	private boolean failoverInFlight;
	private RoutePathState state = RoutePathState.Normal;
	/**
	 * Set by enterAllFailed and cleared only by onTdlibReady. While set, refreshes are scheduled
	 * and current-path probes are skipped.
	 */
	private boolean configRefreshMode;
	private boolean authPathExhaustedNotified;
	/**
	 * Network type recorded by scheduleRefresh. onNetworkConnected compares against it to detect a
	 * changed network.
	 */
	private NetworkUtils.NetworkType networkTypeAtWait = NetworkUtils.NetworkType.NETWORK_NO;
	private long nextRefreshAtMs;
	/** apply 后、TDLib ready 前记录 pathId；期间 config 拉取与 failover 跳过 */
	private String applyingPathId = "";
	private ApplyMode applyingMode = ApplyMode.REJECTED;
	/**
	 * elapsedRealtime deadline of the bootstrap hold. 0 means no hold was ever started, which is
	 * what ensureBootstrapHold checks.
	 */
	private long bootstrapHoldUntilElapsed;
	private boolean backgroundRoundPending;

	public RoutePathState getState() {
		return state;
	}

	public boolean isAllFailed() {
		return state == RoutePathState.AllFailed;
	}

	public boolean isConfigRefreshMode() {
		return configRefreshMode;
	}

	public PathCandidate getCurrentPath() {
		return currentPath;
	}

	/** 当前路径的 host 列表；为空时取 ProxyPoolManager 的 host */
	public List<String> getCurrentServerHosts() {
		// The current path's host list holds every host that shares its port, as built by expand.
		if (currentPath != null) {
			List<String> hosts = currentPath.hostList();
			if (!hosts.isEmpty()) {
				return hosts;
			}
		}
		// Fallback list: hosts from the pool manager, trimmed, with empty entries dropped.
		String[] fromManager = ProxyPoolManager.getInstance().getCurrentServerHosts();
		List<String> out = new ArrayList<>();
		if (fromManager != null) {
			for (String host : fromManager) {
				if (!TextUtils.isEmpty(host)) {
					out.add(host.trim());
				}
			}
		}
		return out;
	}

	public int getCurrentHostIndex() {
		// 0 when no path is bound yet.
		return currentPath == null ? 0 : currentPath.hostIndex();
	}

	/** Probes candidates for the initial path and binds the first reachable one, without rebuilding. */
	public PathCandidate prepareInitialPath() {
		// Probes run one after another on the calling thread until one succeeds, so this call
		// blocks for that long.
		TdlibProxyPoolConfig config = TelegramManager.getTelegramManager().getTdlibProxyPoolConfig();
		// A missing or invalid config triggers prepareProxyPool and a re-read before candidates
		// are expanded.
		if (config == null || !config.hasValidEndpoints()) {
			ProxyPoolManager.getInstance().prepareProxyPool();
			config = TelegramManager.getTelegramManager().getTdlibProxyPoolConfig();
		}
		List<PathCandidate> candidates = expand(config);
		// The saved currentPathId wins unless it already failed this round; otherwise the first
		// expanded candidate is preferred.
		PathCandidate preferred = pickPreferred(config, candidates);
		if (preferred == null && !candidates.isEmpty()) {
			preferred = candidates.get(0);
		}
		if (preferred == null) {
			enterAllFailed("prepare_initial_empty");
			return null;
		}
		// The preferred path is probed first, then the rest in expand order.
		List<PathCandidate> order = orderForProbe(candidates, preferred);
		PathCandidate chosen = probeFirstSuccess(order);
		if (chosen == null) {
			log("PROBE_PATH none_ready size=" + candidates.size());
			currentPath = null;
			enterAllFailed("prepare_initial_probe_failed");
			return null;
		}
		currentPath = chosen;
		// Persists the chosen pathId without force and without rebuilding TDLib.
		bindCurrent(chosen, false);
		state = RoutePathState.Normal;
		log("ROUTE_STATE Normal path=" + chosen.pathId);
		return chosen;
	}

	public void handleConnectingTimeout(String reason) {
		// A bootstrap hold suppresses the timeout unless an apply has already outlived its
		// deadline. Example: apply started at 100000 ms elapsed; at 110000 elapsed is 10000 <
		// 15000, so it waits; at 115000 it takes the ready_timeout branch.
		if (isBootstrapHoldActive()
				&& !(isApplyInFlight() && SystemClock.elapsedRealtime() - applyStartedAtMs >= APPLY_READY_TIMEOUT_MS)) {
			log("APPLY_PATH wait_bootstrap reason=" + reason);
			return;
		}
		if (isApplyInFlight()) {
			long elapsed = SystemClock.elapsedRealtime() - applyStartedAtMs;
			if (elapsed < APPLY_READY_TIMEOUT_MS) {
				log("APPLY_PATH wait_ready elapsedMs=" + elapsed);
				return;
			}
			log("APPLY_PATH ready_timeout elapsedMs=" + elapsed + " path=" + applyingPathId
					+ " mode=" + applyingMode + " reason=" + reason);
			// Order matters here. The failure mark puts the applied path into roundFailed so the
			// failover skips it. The apply state must then be cleared and the hold ended, because
			// startFailoverAsync returns early while an apply is in flight or a hold is active.
			markCurrentFailure(reason + "_ready_timeout");
			clearApplyInFlight();
			// Moving the hold end to now makes isBootstrapHoldActive false, so the failover below
			// is not blocked by it.
			bootstrapHoldUntilElapsed = SystemClock.elapsedRealtime();
			TelegramManager.getTelegramManager().onPathApplyAborted(reason + "_ready_timeout");
			startFailoverAsync(reason + "_ready_timeout");
			return;
		}
		startFailoverAsync(reason);
	}

	public void ensureBootstrapHold() {
		// Only a never-started hold (0) is started here; an expired hold keeps its nonzero
		// deadline and is not renewed.
		if (bootstrapHoldUntilElapsed == 0L) {
			onBootstrapStarted();
		}
	}

	public void onBootstrapStarted() {
		// 15-second hold. Any pending check is replaced, so the runnable fires once at the newest
		// deadline.
		bootstrapHoldUntilElapsed = SystemClock.elapsedRealtime() + 15_000L;
		mainHandler.removeCallbacks(bootstrapHoldRunnable);
		mainHandler.postDelayed(bootstrapHoldRunnable, 15_000L);
	}

	public boolean isBootstrapHoldActive() {
		// The hold counts only before its deadline and while the user state is TdlibParameters or
		// WaitEncryptionKey. Leaving those states ends it early.
		if (SystemClock.elapsedRealtime() >= bootstrapHoldUntilElapsed) {
			return false;
		}
		TelegramManager.GoUserState userState = TelegramManager.getTelegramManager().getTgData().getUserState();
		return userState == TelegramManager.GoUserState.GoUserState_TdlibParameters
				|| userState == TelegramManager.GoUserState.GoUserState_WaitEncryptionKey;
	}

	public void handleFailover(String reason) {
		startFailoverAsync(reason);
	}

	public void onConnectionConnecting(String reason) {
		// Schedules a probe of the current path. removeCallbacks makes repeated connecting events
		// restart the delay instead of stacking probes. Example: 15000 ms before the first ready,
		// 8000 ms after.
		if (currentPath == null || isApplyInFlight() || failoverInFlight || configRefreshMode) {
			return;
		}
		if (ConnectionSupervisor.getInstance().isRecoveryPausedForBackgroundSleep()) {
			return;
		}
		long delay = hasReachedReady ? READY_GRACE_MS : APPLY_READY_TIMEOUT_MS;
		log("CURRENT_PATH_PROBE schedule delayMs=" + delay + " path=" + currentPath.pathId
				+ " reason=" + reason);
		mainHandler.removeCallbacks(currentPathProbeRunnable);
		mainHandler.postDelayed(currentPathProbeRunnable, delay);
	}

	public void onTdlibReady() {
		mainHandler.removeCallbacks(currentPathProbeRunnable);
		hasReachedReady = true;
		// Clearing both sets starts a fresh round and allows each path one soft reconnect again.
		roundFailed.clear();
		softRetried.clear();
		clearApplyInFlight();
		if (currentPath != null) {
			runtimeFor(currentPath.pathId).onSuccess();
			TdlibProxyPoolConfig config = TelegramManager.getTelegramManager().getTdlibProxyPoolConfig();
			if (config != null) {
				// Saving the ready path as currentPathId lets pickPreferred choose it first on the
				// next prepareInitialPath.
				config.currentPathId = currentPath.pathId;
				TelegramManager.getTelegramManager().saveTdlibProxyPoolConfig(config, false);
			}
		}
		if (state != RoutePathState.Normal) {
			state = RoutePathState.Normal;
			log("ROUTE_STATE Normal ready path=" + (currentPath == null ? "" : currentPath.pathId));
		}
		if (configRefreshMode) {
			configRefreshMode = false;
			authPathExhaustedNotified = false;
			backgroundRoundPending = false;
			mainHandler.removeCallbacks(refreshRunnable);
			log("CONFIG_REFRESH_MODE_EXIT");
		}
	}

	/**
	 * When not ready, any pending current-path probe is dropped and a pull that may probe runs.
	 * When ready, only an expired TTL triggers a pull, and with resumeProbeIfNeeded false that
	 * pull only caches.
	 */
	public void onAppForeground() {
		if (!isConnectionReady()) {
			mainHandler.removeCallbacks(currentPathProbeRunnable);
			backgroundRoundPending = false;
			pullConfig("foreground", true);
			return;
		}
		TdlibProxyPoolConfig config = TelegramManager.getTelegramManager().getTdlibProxyPoolConfig();
		if (config != null && config.isExpired()) {
			pullConfig("foreground_ttl", false);
		}
	}

	public void onNetworkConnected() {
		NetworkUtils.NetworkType type = NetworkUtils.getNetworkType();
		// A change counts only if there is a network and its type differs from the one recorded at
		// the last scheduleRefresh.
		boolean networkChanged = type != NetworkUtils.NetworkType.NETWORK_NO && type != networkTypeAtWait;
		// In refresh mode a changed network probes every candidate at once instead of waiting for
		// the timer.
		if (configRefreshMode && networkChanged) {
			networkTypeAtWait = type;
			mainHandler.removeCallbacks(refreshRunnable);
			startFreshRound("network_type_changed");
			return;
		}
		if (configRefreshMode) {
			pullConfig("network_connected", true);
			return;
		}
		// 先探测当前路径：通则软重连，不通则 failover
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// currentPath is read on the worker; with no path bound nothing is probed.
				PathCandidate probe = currentPath;
				if (probe == null) {
					return;
				}
				PathProbe.ProbeResult result = pathProbe.probe(probe);
				if (result.success) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							TelegramManager.getTelegramManager()
									.requestSoftReconnect("network_connected_path_ok");
						}
					});
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							startFailoverAsync("network_connected_path_failed");
						}
					});
				}
			}
		});
	}

	public void pullConfigIfExpired() {
		TdlibProxyPoolConfig config = TelegramManager.getTelegramManager().getTdlibProxyPoolConfig();
		if (config != null && config.isExpired()) {
			pullConfig("ttl_expired", false);
		}
	}

	private final Runnable currentPathProbeRunnable = new Runnable() {
		@Override
		public void run() {
			probeCurrentPathIfStillConnecting();
		}
	};

	/**
	 * The guards run in order. The probe starts only when the network is validated, no bootstrap
	 * hold is active and the connection state is exactly Connecting.
	 */
	private void probeCurrentPathIfStillConnecting() {
		if (currentPath == null || isApplyInFlight() || failoverInFlight || configRefreshMode) {
			return;
		}
		if (!ConnectionSupervisor.getInstance().isNetworkValidated()) {
			log("CURRENT_PATH_PROBE skip=NETWORK_UNVALIDATED path=" + currentPath.pathId);
			return;
		}
		TelegramManager manager = TelegramManager.getTelegramManager();
		TelegramManager.GoUserState userState = manager.getTgData().getUserState();
		if (isBootstrapHoldActive()) {
			log("CURRENT_PATH_PROBE skip=BOOTSTRAP userState=" + userState);
			return;
		}
		if (manager.getTgData().getUserConnectionState()
				== TelegramManager.GoUserConnectionState.GoUserConnectionState_Updating) {
			log("CURRENT_PATH_PROBE skip=UPDATING path=" + currentPath.pathId);
			return;
		}
		if (manager.getTgData().getUserConnectionState()
				!= TelegramManager.GoUserConnectionState.GoUserConnectionState_Connecting) {
			return;
		}
		// Captured so that the result can be checked against currentPath once the probe finishes.
		final PathCandidate probing = currentPath;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				PathProbe.ProbeResult result = probePair(probing);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The result is dropped if the path changed, an apply started or another
						// round began while probing.
						if (currentPath == null
								|| !TextUtils.equals(currentPath.pathId, probing.pathId)
								|| isApplyInFlight() || failoverInFlight) {
							return;
						}
						if (TelegramManager.getTelegramManager().getTgData().getUserConnectionState()
								!= TelegramManager.GoUserConnectionState.GoUserConnectionState_Connecting) {
							return;
						}
						log("CURRENT_PATH_PROBE path=" + probing.pathId
								+ " host=" + probing.host
								+ " port=" + probing.targetPort
								+ " route=direct success=" + result.success
								+ " elapsedMs=" + result.elapsedMs
								+ " err=" + result.error);
						// An unreachable path fails over. A reachable path that has already had
						// its one soft reconnect is marked failed and fails over. A reachable path
						// on its first try gets a soft reconnect.
						if (!result.success) {
							startFailoverAsync("current_path_probe_failed");
						} else if (softRetried.contains(probing.pathId)) {
							// 怀疑死连接：soft reconnect 已用过仍不通
							markCurrentFailure("soft_reconnect_already_used");
							startFailoverAsync("current_path_soft_reconnect_used");
						} else {
							beginSoftReconnect(probing);
						}
					}
				});
			}
		});
	}

	private void startFailoverAsync(final String reason) {
		// failoverInFlight is set on the main thread before the worker starts, and cleared in the
		// posted finally block after applyPath. At most one probe round (failover, fresh round or
		// config pull) runs at a time.
		if (failoverInFlight || isApplyInFlight() || isBootstrapHoldActive()) {
			log("PATH_FAILOVER skip=IN_FLIGHT reason=" + reason);
			return;
		}
		if (ConnectionSupervisor.getInstance().isRecoveryPausedForBackgroundSleep()) {
			log("PATH_FAILOVER skip=BACKGROUND_SLEEP reason=" + reason);
			return;
		}
		failoverInFlight = true;
		// Only Normal moves to PathFailover; AllFailed is left as it is.
		if (state == RoutePathState.Normal) {
			state = RoutePathState.PathFailover;
			log("ROUTE_STATE PathFailover reason=" + reason);
		}
		// Puts the current path into roundFailed before the worker runs, so findNextProbed skips
		// it.
		markCurrentFailure(reason);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				PathCandidate found;
				try {
					found = failoverOnWorker(reason);
				} catch (Exception e) {
					log("PATH_FAILOVER error reason=" + reason + " err=" + e.getMessage());
					found = null;
				}
				final PathCandidate candidate = found;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (candidate != null) {
								applyPath(candidate, reason);
							} else if (!isApplyInFlight()) {
								enterAllFailed(reason + "_pool_exhausted");
							}
						} finally {
							failoverInFlight = false;
						}
					}
				});
			}
		});
	}

	/**
	 * Expands the config as it is at that moment and excludes the path held in currentPath.
	 */
	private PathCandidate failoverOnWorker(String reason) {
		TdlibProxyPoolConfig config = TelegramManager.getTelegramManager().getTdlibProxyPoolConfig();
		List<PathCandidate> candidates = expand(config);
		return findNextProbed(candidates, currentPath);
	}

	/**
	 * Drops nulls, the excluded path and any path in roundFailed, keeping expand order. Example:
	 * candidates A, B, C, current B, A failed this round → only C is probed.
	 */
	private PathCandidate findNextProbed(List<PathCandidate> candidates, PathCandidate exclude) {
		List<PathCandidate> order = new ArrayList<>();
		for (PathCandidate candidate : candidates) {
			if (candidate == null) {
				continue;
			}
			if (exclude != null && TextUtils.equals(candidate.pathId, exclude.pathId)) {
				continue;
			}
			if (isInCooldown(candidate.pathId)) {
				continue;
			}
			order.add(candidate);
		}
		return probeFirstSuccess(order);
	}

	/**
	 * Probes run one after another on the calling thread. The first success is returned. Each
	 * failure is added to roundFailed, so within one round a path is probed at most once.
	 * roundFailed is cleared by onTdlibReady, startFreshRound and the probing branches of
	 * pullConfig.
	 */
	private PathCandidate probeFirstSuccess(List<PathCandidate> order) {
		if (order == null || order.isEmpty()) {
			return null;
		}
		for (PathCandidate candidate : order) {
			if (candidate == null || roundFailed.contains(candidate.pathId)) {
				continue;
			}
			PathProbe.ProbeResult result = probePair(candidate);
			log("PROBE_PATH path=" + candidate.pathId
					+ " host=" + candidate.host
					+ " port=" + candidate.targetPort
					+ " route=direct success=" + result.success
					+ " elapsedMs=" + result.elapsedMs
					+ " err=" + result.error);
			PathRuntime rt = runtimeFor(candidate.pathId);
			if (result.success) {
				// A success resets the failure count for this path.
				rt.probeFails = 0;
				rt.lastProbeOk = true;
				return candidate;
			}
			rt.probeFails++;
			rt.lastProbeOk = false;
			// Recording the failure here keeps later rounds before the next clear from probing
			// this path again.
			roundFailed.add(candidate.pathId);
		}
		return null;
	}

	private PathProbe.ProbeResult probePair(PathCandidate candidate) {
		// A null candidate yields a failed result with 0 elapsed and no network probe.
		if (candidate == null) {
			return new PathProbe.ProbeResult(false, "invalid_path", 0L);
		}
		return pathProbe.probe(candidate);
	}

	/**
	 * 当前路径可达但 TDLib 连接未恢复：只软重连一次；再失败走 failover，
	 * 防止无限 soft_reconnect 循环。
	 */
	private void beginSoftReconnect(PathCandidate candidate) {
		// The soft reconnect reuses the apply-in-flight fields. This makes failover, config pulls
		// and current-path probes back off until ready or the deadline. softRetried is marked
		// first, so the next successful probe of this path fails over instead of reconnecting
		// again.
		softRetried.add(candidate.pathId);
		applyStartedAtMs = SystemClock.elapsedRealtime();
		applyingPathId = candidate.pathId;
		applyingMode = ApplyMode.REBUILD;
		log("SOFT_RECONNECT path=" + candidate.pathId);
		TelegramManager.getTelegramManager().requestSoftReconnect("current_pair_probe_ok");
		final String appliedPathId = candidate.pathId;
		// The deadline does nothing if ready has cleared the apply, or if a different path was
		// applied after this one.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isApplyInFlight() || !TextUtils.equals(applyingPathId, appliedPathId)) {
					return;
				}
				handleConnectingTimeout("soft_reconnect_deadline");
			}
		}, APPLY_READY_TIMEOUT_MS);
	}

	/**
	 * Clears roundFailed, so every candidate, the current one included, is probed again. Unlike
	 * startFailoverAsync it does not check the bootstrap hold or background sleep.
	 */
	private void startFreshRound(final String reason) {
		if (failoverInFlight || isApplyInFlight()) {
			log("FRESH_ROUND skip=IN_FLIGHT reason=" + reason);
			return;
		}
		roundFailed.clear();
		failoverInFlight = true;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				PathCandidate found;
				try {
					TdlibProxyPoolConfig config = TelegramManager.getTelegramManager()
							.getTdlibProxyPoolConfig();
					found = probeFirstSuccess(expand(config));
				} catch (Exception e) {
					log("FRESH_ROUND error reason=" + reason + " err=" + e.getMessage());
					found = null;
				}
				final PathCandidate chosen = found;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (chosen != null) {
								applyPath(chosen, reason);
							} else {
								// With nothing reachable, refresh mode tries again after
								// ROUND_WAIT_MS; otherwise AllFailed is entered.
								notifyAuthPathExhausted();
								if (configRefreshMode) {
									scheduleRefresh(ROUND_WAIT_MS);
								} else {
									enterAllFailed(reason + "_pool_exhausted");
								}
							}
						} finally {
							failoverInFlight = false;
						}
					}
				});
			}
		});
	}

	/**
	 * In the background the scheduled pull is skipped and only backgroundRoundPending is set.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (!ConnectionSupervisor.getInstance().isAppInForeground()) {
				backgroundRoundPending = true;
				log("CONFIG_REFRESH_PULL skip=BACKGROUND reason=scheduled_refresh");
				return;
			}
			pullConfig("scheduled_refresh", true);
		}
	};

	/**
	 * If the hold was extended, the check waits for the reposted run. If the hold has lapsed while
	 * still in a bootstrap state, it is handled as a connecting timeout.
	 */
	private final Runnable bootstrapHoldRunnable = new Runnable() {
		@Override
		public void run() {
			if (isBootstrapHoldActive()) {
				return;
			}
			TelegramManager.GoUserState userState = TelegramManager.getTelegramManager().getTgData().getUserState();
			if (userState == TelegramManager.GoUserState.GoUserState_TdlibParameters
					|| userState == TelegramManager.GoUserState.GoUserState_WaitEncryptionKey) {
				handleConnectingTimeout("bootstrap_hold_expired");
			}
		}
	};

	private void applyOnMain(final PathCandidate candidate, final String reason) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				applyPath(candidate, reason);
			}
		});
	}

	/**
	 * Runs on the main thread. It binds the path, asks TelegramManager to rebuild, and arms the
	 * ready deadline.
	 */
	private void applyPath(final PathCandidate candidate, final String retryReason) {
		if (candidate == null) {
			log("APPLY_PATH_SKIP_UNPROBED reason=null");
			return;
		}
		TelegramManager manager = TelegramManager.getTelegramManager();
		TelegramManager.GoUserState userState = manager.getTgData().getUserState();
		// During a bootstrap hold the path is not applied; the manager may restore its bootstrap
		// instead.
		if (isBootstrapHoldActive()) {
			log("APPLY_PATH skip=BOOTSTRAP_HOLD path=" + candidate.pathId + " userState=" + userState);
			manager.restoreTdlibBootstrapIfNeeded(retryReason);
			return;
		}
		// While a rebuild is pending, a new failover is tried after 8 s, unless another apply or
		// round has started by then.
		if (manager.isPendingTdlibRebuild()) {
			log("APPLY_PATH skip=TDLIB_BUSY path=" + candidate.pathId);
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isApplyInFlight() && !failoverInFlight) {
						startFailoverAsync(retryReason + "_after_busy");
					}
				}
			}, 8_000L);
			return;
		}
		mainHandler.removeCallbacks(currentPathProbeRunnable);
		// The in-flight fields are set before the rebuild call, so the in-flight guards already
		// hold while it runs.
		applyStartedAtMs = SystemClock.elapsedRealtime();
		applyingPathId = candidate.pathId;
		applyingMode = ApplyMode.REBUILD;
		currentPath = candidate;
		bindCurrent(candidate, false);
		ApplyMode mode = manager.applyPathAndRebuild(candidate, retryReason);
		applyingMode = mode;
		log("APPLY_PATH path=" + candidate.pathId
				+ " host=" + candidate.host
				+ " route=direct mode=" + mode
				+ " reason=" + retryReason);
		// REJECTED clears the in-flight fields. If the manager reports the apply blocked, failover
		// retries after 8 s; otherwise the path is marked failed and failover starts at once.
		if (mode == ApplyMode.REJECTED) {
			clearApplyInFlight();
			if (manager.isTdlibApplyBlocked()) {
				log("APPLY_PATH retry_after_busy path=" + candidate.pathId);
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isApplyInFlight() && !failoverInFlight) {
							startFailoverAsync(retryReason + "_after_busy");
						}
					}
				}, 8_000L);
				return;
			}
			markCurrentFailure("apply_rejected");
			startFailoverAsync(retryReason + "_rejected");
			return;
		}
		final String appliedPathId = candidate.pathId;
		// After 15 s without ready for this path, the connecting timeout fails it over.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isApplyInFlight() || !TextUtils.equals(applyingPathId, appliedPathId)) {
					return;
				}
				handleConnectingTimeout("apply_ready_deadline");
			}
		}, APPLY_READY_TIMEOUT_MS);
	}

	private void enterAllFailed(String reason) {
		// A second entry while already in AllFailed and refresh mode only logs. It neither resets
		// the notification flag nor restarts the refresh timer.
		boolean alreadyFailed = state == RoutePathState.AllFailed && configRefreshMode;
		state = RoutePathState.AllFailed;
		configRefreshMode = true;
		log("ROUTE_STATE AllFailed reason=" + reason + (alreadyFailed ? " already=true" : ""));
		if (alreadyFailed) {
			return;
		}
		log("CONFIG_REFRESH_MODE_ENTER reason=" + reason);
		authPathExhaustedNotified = false;
		TdlibProxyPoolConfig config = TelegramManager.getTelegramManager().getTdlibProxyPoolConfig();
		if (config != null && config.fromDefaultFallback) {
			log("CONFIG_REFRESH_MODE_ENTER default_fallback_exhausted");
		}
		// Delay 0 runs the first refresh pull as soon as the main thread is free.
		scheduleRefresh(0L);
	}

	private void pullConfig(final String reason, final boolean resumeProbeIfNeeded) {
		// Shares the single-round guard with failover, so a pull never overlaps an apply, a hold
		// or another round.
		if (isApplyInFlight() || failoverInFlight || isBootstrapHoldActive()) {
			log("CONFIG_REFRESH_PULL skip=APPLY_IN_FLIGHT reason=" + reason);
			return;
		}
		// In the background only these three reasons may pull.
		if (!ConnectionSupervisor.getInstance().isAppInForeground()
				&& !"foreground".equals(reason)
				&& !"network_connected".equals(reason)
				&& !"all_failed".equals(reason)) {
			log("CONFIG_REFRESH_PULL skip=BACKGROUND reason=" + reason);
			return;
		}
		log("CONFIG_REFRESH_PULL reason=" + reason);
		failoverInFlight = true;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				PathCandidate found = null;
				// waitRound stays true only when probing found nothing or an exception was thrown.
				// Then the main thread notifies once and schedules the next round in
				// ROUND_WAIT_MS.
				boolean waitRound = true;
				try {
					TdlibProxyPoolConfig current = TelegramManager.getTelegramManager()
							.getTdlibProxyPoolConfig();
					TdlibProxyPoolConfig next = ProxyPoolManager.getInstance().fetchRemotePool();
					if (next != null && next.hasValidEndpoints()) {
						boolean changed = next.isNewerThan(current);
						boolean connectionReady = isConnectionReady();
						if (changed) {
							log("CONFIG_GENERATION_CHANGED from=" + (current == null ? 0L : current.generation)
									+ " to=" + next.generation + " fingerprintChanged=true");
						} else {
							// When the fetched pool is not newer, only its fetch time is stamped
							// before saving.
							next.fetchedAt = System.currentTimeMillis();
						}
						TelegramManager.getTelegramManager().saveTdlibProxyPoolConfig(next, true);
						// A ready connection outside refresh mode keeps the new pool in cache
						// only, with no probing.
						if (connectionReady && !configRefreshMode) {
							log("CONFIG_REFRESH_PULL cache_only reason=" + reason);
							waitRound = false;
						} else if (resumeProbeIfNeeded) {
							roundFailed.clear();
							TdlibProxyPoolConfig latest = TelegramManager.getTelegramManager()
									.getTdlibProxyPoolConfig();
							found = probeFirstSuccess(expand(latest));
							if (found != null) {
								waitRound = false;
							}
						} else {
							waitRound = false;
						}
					} else {
						log("CONFIG_REFRESH_PULL keep_previous reason=" + reason);
						// If the fetch failed or was invalid, the previous config is probed, but
						// only when probing was asked for and the connection is not ready or
						// refresh mode is on.
						if (resumeProbeIfNeeded
								&& (configRefreshMode || !isConnectionReady())) {
							roundFailed.clear();
							found = probeFirstSuccess(expand(current));
							if (found != null) {
								waitRound = false;
							}
						} else {
							waitRound = false;
						}
					}
				} catch (Exception e) {
					log("CONFIG_REFRESH_PULL error reason=" + reason + " err=" + e.getMessage());
				}
				final PathCandidate candidate = found;
				final boolean shouldAppendRound = waitRound;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (candidate != null) {
								applyPath(candidate, "config_" + reason);
							} else if (shouldAppendRound) {
								notifyAuthPathExhausted();
								scheduleRefresh(ROUND_WAIT_MS);
							}
						} finally {
							failoverInFlight = false;
						}
					}
				});
			}
		});
	}

	private void notifyAuthPathExhausted() {
		// Fires at most once per refresh-mode entry; enterAllFailed and onTdlibReady reset the
		// flag.
		if (authPathExhaustedNotified || !configRefreshMode) {
			return;
		}
		authPathExhaustedNotified = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				TelegramManager.getTelegramManager().notifyAuthPathExhausted();
			}
		});
	}

	private void scheduleRefresh(long delayMs) {
		// Records the network type for onNetworkConnected. removeCallbacks keeps at most one
		// refresh pending.
		networkTypeAtWait = NetworkUtils.getNetworkType();
		nextRefreshAtMs = System.currentTimeMillis() + delayMs;
		mainHandler.removeCallbacks(refreshRunnable);
		mainHandler.postDelayed(refreshRunnable, delayMs);
	}

	/**
	 * Persists the chosen pathId into the saved config; with no config it does nothing.
	 */
	private void bindCurrent(PathCandidate candidate, boolean force) {
		TdlibProxyPoolConfig config = TelegramManager.getTelegramManager().getTdlibProxyPoolConfig();
		if (config == null) {
			return;
		}
		config.currentPathId = candidate.pathId;
		TelegramManager.getTelegramManager().saveTdlibProxyPoolConfig(config, force);
	}

	private void markCurrentFailure(String reason) {
		if (currentPath == null) {
			return;
		}
		// Putting the current path in roundFailed makes every candidate filter skip it until the
		// set is cleared.
		roundFailed.add(currentPath.pathId);
		runtimeFor(currentPath.pathId);
	}

	private void clearApplyInFlight() {
		applyingPathId = "";
		applyStartedAtMs = 0L;
		applyingMode = ApplyMode.REJECTED;
	}

	private boolean isApplyInFlight() {
		// Both fields must be set; clearApplyInFlight resets both together.
		return !TextUtils.isEmpty(applyingPathId) && applyStartedAtMs > 0;
	}

	private boolean isInCooldown(String pathId) {
		// A path counts as cooling down exactly while it is in roundFailed.
		return roundFailed.contains(pathId);
	}

	private boolean isConnectionReady() {
		return TelegramManager.getTelegramManager().getTgData().getUserConnectionState()
				== TelegramManager.GoUserConnectionState.GoUserConnectionState_StateReady;
	}

	/**
	 * Lazily creates the entry. It is synchronized because worker threads and the main thread both
	 * call it.
	 */
	private synchronized PathRuntime runtimeFor(String pathId) {
		PathRuntime rt = runtime.get(pathId);
		if (rt == null) {
			rt = new PathRuntime();
			runtime.put(pathId, rt);
		}
		return rt;
	}

	/** domain × port → candidates */
	private List<PathCandidate> expand(TdlibProxyPoolConfig config) {
		List<PathCandidate> out = new ArrayList<>();
		if (config == null || config.endpoints == null) {
			return out;
		}
		Map<Integer, List<String>> portToHosts = new LinkedHashMap<>();
		for (TdlibEndpointConfig endpoint : config.endpoints) {
			if (endpoint == null || !endpoint.isValid()) {
				continue;
			}
			List<String> bucket = portToHosts.get(endpoint.port);
			if (bucket == null) {
				bucket = new ArrayList<>();
				portToHosts.put(endpoint.port, bucket);
			}
			String host = endpoint.host.trim();
			if (!bucket.contains(host)) {
				bucket.add(host);
			}
		}
		for (Map.Entry<Integer, List<String>> entry : portToHosts.entrySet()) {
			for (String host : entry.getValue()) {
				out.add(new PathCandidate(host, entry.getValue(), entry.getKey()));
			}
		}
		return out;
	}

	/**
	 * Returns null when no id is saved, no candidate matches it, or it failed this round.
	 */
	private PathCandidate pickPreferred(TdlibProxyPoolConfig config, List<PathCandidate> candidates) {
		if (config != null && !TextUtils.isEmpty(config.currentPathId)) {
			for (PathCandidate candidate : candidates) {
				if (TextUtils.equals(candidate.pathId, config.currentPathId)
						&& !isInCooldown(candidate.pathId)) {
					return candidate;
				}
			}
		}
		return null;
	}

	/** 首选路径排首位；其余未失败的候选按原顺序排 */
	private List<PathCandidate> orderForProbe(List<PathCandidate> candidates, PathCandidate current) {
		List<PathCandidate> order = new ArrayList<>();
		// A preferred path that already failed this round is left out rather than put first.
		if (current != null && !isInCooldown(current.pathId)) {
			order.add(current);
		}
		if (candidates == null) {
			return order;
		}
		for (PathCandidate candidate : candidates) {
			if (candidate == null) {
				continue;
			}
			if (containsPath(order, candidate.pathId)) {
				continue;
			}
			if (isInCooldown(candidate.pathId)) {
				continue;
			}
			order.add(candidate);
		}
		return order;
	}

	private boolean containsPath(List<PathCandidate> list, String pathId) {
		for (PathCandidate candidate : list) {
			if (candidate != null && TextUtils.equals(candidate.pathId, pathId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each message goes both to the debug log and to TelegramManager's path action log.
	 */
	private void log(String message) {
		Constants.Logd(TAG, message);
		TelegramManager.getTelegramManager().logPathAction(message);
	}

	/**
	 * Per-path counters. probeFirstSuccess updates them on each probe, and onSuccess resets them
	 * when TDLib reaches ready on that path.
	 */
	private static class PathRuntime {
		int probeFails;
		boolean lastProbeOk;
		long cooldownUntil;

		void onSuccess() {
			probeFails = 0;
			lastProbeOk = true;
			cooldownUntil = 0L;
		}
	}
}
