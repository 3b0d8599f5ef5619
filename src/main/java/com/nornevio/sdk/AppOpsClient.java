/*
 * Holds one remote app configuration, first restored from a SharedPreferences cache and then
 * replaced by validated remote fetches, and serves it as snapshots that fall back to defaults (a
 * null config) once the cache TTL has passed. Cache loading and fetching run as tasks on the
 * worker executor, while listener and completion callbacks go through the callbacks executor,
 * which is the main thread when built by initialize. Refreshes are limited to one at a time by an
 * atomic flag and spaced by a monotonic clock. A fetched document is parsed, checked against the
 * held revision, saved, and then swapped in, which also schedules a notification for when it
 * expires. Ads, entries, announcements and update checks read the current config through frequency
 * stores, and after close most calls return empty, false or null.
 */
package com.nornevio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * 配置读取与缓存控制器。
 *
 * <p>该类在工作线程读取本地缓存并刷新远端配置。后续刷新失败不会阻止旧配置继续使用。
 */
public final class AppOpsClient implements AutoCloseable {
    /**
     * Shared "no failure" value (reason NONE, status 0); it is set again after each successful
     * fetch, so snapshots stop reporting an earlier error.
     */
    private static final FailureInfo NO_FAILURE = new FailureInfo(Failure.NONE, 0);
    /** 启动期间最多让宿主等待的固定毫秒数；网络与 JSON 解析仍在后台线程执行。 */
    public static final long STARTUP_UPDATE_WAIT_MILLIS = 3000L;

    /**
     * Returns the raw configuration JSON. refreshOnce maps SocketTimeoutException to TIMEOUT,
     * HttpConfigTransport.ResponseException to its own reason and status, and any other
     * IOException or a SecurityException to NETWORK.
     */
    interface Transport { String fetch() throws IOException; }
    /**
     * load may return null when nothing is stored. Callers swallow RuntimeException from both load
     * and save, so a broken store only loses persistence and never the in-memory state.
     */
    interface Cache { Cached load(); void save(Cached value); }
    /**
     * Runs the task after the delay and returns a Runnable that cancels it. initialize backs it
     * with postDelayed and removeCallbacks on the main Handler.
     */
    interface DeadlineScheduler { Runnable schedule(Runnable task, long delayMillis); }

    /** 配置快照可能来自默认值、本地缓存或最近一次远端响应。 */
    public enum Source { DEFAULTS, CACHE, REMOTE }

    /**
     * Gets a freshly built snapshot on the callbacks executor: once when registered, and again
     * after each accepted config, recorded failure, expiry, startup result and resume.
     */
    public interface Listener { void onSnapshot(Snapshot snapshot); }
    public interface Registration extends AutoCloseable {
        @Override
        void close();
    }
    /**
     * Called at most once per queued refresh, on the callbacks executor, with that attempt's
     * result. It is dropped if the client closes first.
     */
    public interface Completion { void onComplete(Result result); }

    /**
     * Immutable view computed by getSnapshot. A null config together with source DEFAULTS means no
     * usable config at read time.
     */
    public static final class Snapshot {
        private final AppOpsConfig config;
        private final Source source;
        /**
         * Wall-clock fetch time of the held record. It is still reported when that record has
         * expired, and is 0 only when nothing was ever accepted.
         */
        private final long lastSuccessfulRefreshMillis;
        private final boolean cacheExpired;
        private final FailureInfo lastFailure;

        Snapshot(AppOpsConfig config, Source source, long lastSuccessfulRefreshMillis,
                boolean cacheExpired, FailureInfo lastFailure) {
            this.config = config;
            this.source = source;
            this.lastSuccessfulRefreshMillis = lastSuccessfulRefreshMillis;
            this.cacheExpired = cacheExpired;
            this.lastFailure = lastFailure;
        }

        public AppOpsConfig getConfig() { return config; }
        public Source getSource() { return source; }
        public long getLastSuccessfulRefreshMillis() { return lastSuccessfulRefreshMillis; }
        public boolean isCacheExpired() { return cacheExpired; }
        public Failure getLastFailure() { return lastFailure.reason; }
        /**
         * Non-zero only when the failure came from a ResponseException that carried a status.
         * Timeouts, network errors and parse errors store 0.
         */
        public int getLastHttpStatus() { return lastFailure.status; }
    }

    /**
     * Outcome of one refresh attempt. THROTTLED is also returned when the client closed during the
     * fetch.
     */
    public enum Result { SUCCESS, THROTTLED, TIMEOUT, NETWORK_ERROR, INVALID_CONFIG }

    /**
     * Reason kept in lastFailure. It is reset to NONE only by a successful fetch, and a failure
     * never clears the held config.
     */
    public enum Failure {
        NONE,
        TIMEOUT,
        NETWORK,
        HTTP_STATUS,
        JSON_FORMAT,
        SCHEMA,
        APP_IDENTITY,
        RESPONSE_TOO_LARGE,
        REVISION_ROLLBACK,
        REVISION_CONFLICT
    }

    /**
     * Reported by the analytics reporter. IDLE is also returned when no reporter is present.
     */
    public enum AnalyticsResult { IDLE, SENT, PARTIAL, REJECTED, RETRY_LATER }

    private final AppOpsOptions options;
    private final String packageName;
    private final Transport transport;
    private final Cache cache;
    private final PopupFrequency popupFrequency;
    private final HostUpdates hostUpdates;
    private final AnnouncementFrequency announcementFrequency;
    private final AnalyticsReporter analytics;
    private final LongSupplier clock;
    private final LongSupplier monotonicClock;
    private final Executor callbacks;
    private final ScheduledExecutorService worker;
    private final DeadlineScheduler deadlines;
    /**
     * Non-null only for startup clients. isStartupUpdateCheckPending uses that to tell startup
     * mode apart.
     */
    private final Runnable cancelStartupDeadline;
    /**
     * Written once by compareAndSet, either by the refresh completion or by the deadline task,
     * whichever comes first.
     */
    private final AtomicReference<Result> startupResult = new AtomicReference<>();
    /**
     * True while a refresh is queued or running, so callers cannot stack duplicate fetches on the
     * worker.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    /**
     * Copy-on-write so notifyListeners can iterate without a lock. It is also the monitor that
     * serializes state swaps, expiry timers, registration and close.
     */
    private final CopyOnWriteArrayList<Subscription> listeners = new CopyOnWriteArrayList<>();

    /**
     * Null until a cache entry or remote response is accepted. It is volatile so getSnapshot can
     * read it without locking.
     */
    private volatile State state;
    private volatile FailureInfo lastFailure = NO_FAILURE;
    /**
     * Monotonic start time of the last fetch, or -1 for none, so the first refresh is never
     * throttled by interval. It is read and written only by worker tasks.
     */
    private long lastAttempt = -1;
    /**
     * Cancels the pending expiry notification for the current state. It is guarded by the
     * listeners lock.
     */
    private Runnable cancelExpiry;
    private volatile boolean closed;

    /** 创建明确绑定 Android 主线程的默认客户端。 */
    public static AppOpsClient initialize(Context context, AppOpsOptions options) {
        // Normal client: full HTTP timeout, no startup deadline, and a first refresh that may be
        // skipped when the cached config is still fresh.
        return initialize(context, options, false);
    }

    /** 创建用于启动期间检查远端更新的客户端；返回时网络尚未完成。 */
    public static AppOpsClient initializeForStartup(Context context, AppOpsOptions options) {
        // Startup client: schedules a 3000 ms deadline and an immediate refresh whose result
        // becomes the startup result, and returns before either finishes.
        return initialize(context, options, true);
    }

    private static AppOpsClient initialize(Context context, AppOpsOptions options,
            boolean startupCheck) {
        // Uses the application context, so the client does not keep a shorter-lived context such
        // as an Activity alive.
        Context app = context.getApplicationContext();
        boolean debuggable = (app.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The debuggable flag of the installed app is what picks the endpoint.
        URI endpoint = options.endpoint(debuggable);
        String packageName = app.getPackageName();
        // The file name is derived from both package and endpoint, so switching endpoints starts
        // from an empty cache; analytics uses the same name with a suffix.
        String cacheName = cacheName(endpoint, packageName);
        SharedPreferences preferences = app.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
        SharedPreferences analyticsPreferences = app.getSharedPreferences(cacheName + "_analytics",
                Context.MODE_PRIVATE);
        // The installation file has a fixed name, so it is shared across endpoints.
        SharedPreferences installationPreferences = app.getSharedPreferences("appops_installation",
                Context.MODE_PRIVATE);
        Handler main = new Handler(Looper.getMainLooper());
        AnalyticsReporter analytics = new AnalyticsReporter(
                AnalyticsReporter.preferences(analyticsPreferences, installationPreferences),
                new AnalyticsTransport(endpoint, options.timeoutMs),
                System::currentTimeMillis,
                SystemClock::elapsedRealtime,
                Executors.newSingleThreadExecutor());
        // Startup caps the HTTP timeout at the wait budget: a timeoutMs of 10000 gives 3000, and
        // 2000 stays 2000.
        int timeoutMillis = startupCheck
                ? Math.min(options.timeoutMs, (int) STARTUP_UPDATE_WAIT_MILLIS)
                : options.timeoutMs;
        // Wires the main Handler twice: callbacks go through main::post, and deadlines use
        // postDelayed with removeCallbacks of the same task as the cancel action.
        return new AppOpsClient(options, packageName,
                new HttpConfigTransport(endpoint, timeoutMillis),
                new PreferencesCache(preferences, options, packageName),
                PopupFrequency.fromPreferences(preferences),
                HostUpdates.forApp(app, preferences),
                AnnouncementFrequency.fromPreferences(preferences), analytics,
                System::currentTimeMillis,
                SystemClock::elapsedRealtime, main::post, Executors.newSingleThreadScheduledExecutor(),
                (task, delay) -> { main.postDelayed(task, delay); return () -> main.removeCallbacks(task); },
                startupCheck);
    }

    /**
     * Variant without a deadline scheduler or startup check. Expiry timers then fall back to
     * worker.schedule.
     */
    AppOpsClient(AppOpsOptions options, String packageName, Transport transport, Cache cache,
            PopupFrequency popupFrequency, HostUpdates hostUpdates,
            AnnouncementFrequency announcementFrequency, AnalyticsReporter analytics,
            LongSupplier clock, LongSupplier monotonicClock,
            Executor callbacks, ScheduledExecutorService worker) {
        this(options, packageName, transport, cache, popupFrequency, hostUpdates,
                announcementFrequency, analytics, clock, monotonicClock, callbacks, worker, null, false);
    }

    /**
     * Order matters. The startup deadline is scheduled first, so the budget counts from
     * construction. load is queued before the first refresh, so on a single-thread worker (as
     * initialize creates) the cache is restored before any fetch is compared against it.
     */
    AppOpsClient(AppOpsOptions options, String packageName, Transport transport, Cache cache,
            PopupFrequency popupFrequency, HostUpdates hostUpdates,
            AnnouncementFrequency announcementFrequency, AnalyticsReporter analytics,
            LongSupplier clock, LongSupplier monotonicClock,
            Executor callbacks, ScheduledExecutorService worker, DeadlineScheduler deadlines,
            boolean startupCheck) {
        this.options = options;
        this.packageName = packageName;
        this.transport = transport;
        this.cache = cache;
        this.popupFrequency = popupFrequency;
        this.hostUpdates = hostUpdates;
        this.announcementFrequency = announcementFrequency;
        this.analytics = analytics;
        this.clock = clock;
        this.monotonicClock = monotonicClock;
        this.callbacks = callbacks;
        this.worker = worker;
        this.deadlines = deadlines;
        // Startup mode needs a non-null scheduler here; the deadline reports TIMEOUT if the
        // refresh has not finished.
        this.cancelStartupDeadline = startupCheck
                ? deadlines.schedule(() -> finishStartupCheck(Result.TIMEOUT),
                        STARTUP_UPDATE_WAIT_MILLIS)
                : null;
        worker.execute(this::load);
        // Startup uses the immediate path and passes finishStartupCheck as completion. A normal
        // client passes no completion and applies the regular interval and fresh-cache skip.
        refresh(startupCheck, startupCheck ? this::finishStartupCheck : null);
    }

    /** 启动检查尚未完成且等待预算未到期时为 true。 */
    public boolean isStartupUpdateCheckPending() {
        // False once closed, for non-startup clients, and as soon as either the refresh or the
        // deadline has stored a result.
        return !closed && cancelStartupDeadline != null && startupResult.get() == null;
    }

    /** 返回最终的启动检查结果；检查完成或预算到期前为 null。 */
    public Result getStartupUpdateCheckResult() {
        return startupResult.get();
    }

    /**
     * The compareAndSet lets the first of the refresh result and the 3000 ms timeout win, and
     * later calls return early. The deadline is then cancelled (harmless if it already ran), and
     * listeners are notified so they can read the result.
     */
    private void finishStartupCheck(Result result) {
        if (closed || !startupResult.compareAndSet(null, result)) return;
        cancelStartupDeadline.run();
        notifyListeners();
    }

    /** 返回当前不可变配置快照；读取不会发生网络或磁盘 I/O。 */
    public Snapshot getSnapshot() {
        // The volatile field is read once, so record, config and source come from the same
        // accepted state.
        State current = state;
        if (current == null) {
            return new Snapshot(null, Source.DEFAULTS, 0, false,
                    lastFailure);
        }
        // Age is measured on the wall clock. With a TTL of 3600000 and fetchedAt of 1000, a now of
        // 3601000 gives an age of 3600000, which is expired. A now of 500 gives an age of -500:
        // that is neither expired nor usable, so the snapshot reports DEFAULTS without the expired
        // flag.
        long age = clock.getAsLong() - current.record.fetchedAt;
        boolean expired = age >= 0 && age >= options.cacheTtlMs;
        boolean usable = age >= 0 && !expired;
        return new Snapshot(usable ? current.config : null,
                usable ? current.source : Source.DEFAULTS,
                current.record.fetchedAt, expired, lastFailure);
    }

    public AppOpsConfig getConfig() { return getSnapshot().getConfig(); }

    public List<AppOpsConfig.Entry> getEntries(String slotKey) {
        AppOpsConfig config = getConfig();
        return config == null ? Collections.emptyList() : config.getEntries(slotKey);
    }

    public AppOpsConfig.Control getControl(String controlKey) {
        AppOpsConfig config = getConfig();
        return config == null ? null : config.getControl(controlKey);
    }

    public boolean recordAdImpression(AppOpsAd ad) {
        return recordAd(ad, "ad_impression");
    }

    public boolean recordAdClick(AppOpsAd ad) { return recordAd(ad, "ad_click"); }

    /**
     * Only ads that the current config returns for that slot and type at this moment are recorded.
     * An impression of a limited banner must first claim a frequency slot, so a banner over its
     * limit is neither counted nor sent. Clicks skip the claim.
     */
    private boolean recordAd(AppOpsAd ad, String type) {
        AppOpsConfig config = getConfig();
        long now = clock.getAsLong();
        if (closed || ad == null || config == null
                || !config.getAds(ad.getSlotKey(), ad.getType(), now).contains(ad)) return false;
        if ("ad_impression".equals(type)
                && ad.isLimitedBanner()
                && !popupFrequency.claim(ad, now)) return false;
        return analytics != null && analytics.record(new AnalyticsEvent(
                type, config.getRevision(), ad.getId(), null, now));
    }

    /** 记录当前通过 {@link #getEntries(String)} 取得的入口。 */
    public boolean recordUiEntryClick(String slotKey, AppOpsConfig.Entry entry) {
        AppOpsConfig config = getConfig();
        // The entry must still be in the current list for that slot, and the event carries the
        // current config revision.
        if (closed || analytics == null || entry == null || config == null
                || !config.getEntries(slotKey).contains(entry)) return false;
        return analytics.record(new AnalyticsEvent(
                "ui_entry_click", config.getRevision(), entry.getId(),
                slotKey, clock.getAsLong()));
    }

    public boolean recordPageEntryClick(AppOpsConfig.Entry entry) {
        // Same fixed slot key that getPageEntries reads.
        return recordUiEntryClick("appops.page_entries", entry);
    }

    public boolean recordAppActive() {
        return !closed && analytics != null && analytics.recordActive(options.appKey);
    }

    public boolean flushAnalytics() {
        return !closed && analytics != null && analytics.flush();
    }

    /** 返回分析上报器中等待发送的数量。 */
    public int getAnalyticsPendingCount() {
        return analytics == null ? 0 : analytics.pending();
    }

    /** 返回最近一次分析发送的结果；未启用分析时为 IDLE。 */
    public AnalyticsResult getAnalyticsResult() {
        return analytics == null ? AnalyticsResult.IDLE : analytics.result();
    }

    public boolean isFeatureEnabled(AppOpsConfig.Feature feature) {
        AppOpsConfig config = getConfig();
        return config != null && config.isFeatureEnabled(feature);
    }

    public long getInstalledVersionCode() { return hostUpdates.versionCode; }
    public String getInstalledVersionName() { return hostUpdates.versionName; }

    /** 在调用线程执行本地版本选择；网络刷新由初始化与 {@link #refresh} 完成。 */
    public AppOpsUpdateCheck checkUpdate() {
        // After close, the local version check receives null instead of the current config.
        return hostUpdates.check(closed ? null : getConfig());
    }

    public boolean skipNormalUpdate(long versionCode) {
        return !closed && hostUpdates.skip(getConfig(), versionCode);
    }

    /**
     * Filters with canShow, which only checks; nothing is recorded as shown, unlike
     * claimAnnouncementDialog.
     */
    public List<AppOpsAnnouncement> getAnnouncements(AppOpsAnnouncement.Type type,
            AppOpsAnnouncement.DisplayMode displayMode) {
        AppOpsConfig config = getConfig();
        if (closed || config == null) return Collections.emptyList();
        long now = clock.getAsLong();
        List<AppOpsAnnouncement> result = new ArrayList<>();
        for (AppOpsAnnouncement announcement : config.getAnnouncements(type, displayMode, now)) {
            if (announcementFrequency.canShow(announcement, now)) result.add(announcement);
        }
        return Collections.unmodifiableList(result);
    }

    /** 只判断是否存在可展示公告，不写入“已展示”状态。 */
    public boolean canShowAnnouncementDialog() {
        return !getAnnouncements(null, AppOpsAnnouncement.DisplayMode.DIALOG).isEmpty();
    }

    /** 返回第一个可展示的弹窗公告，并记录其展示。 */
    public AppOpsAnnouncement claimAnnouncementDialog() {
        // Walks the config's active dialog announcements and returns the first one for which show
        // returns true. show is called until one succeeds, so only that one is recorded.
        AppOpsConfig config = getConfig();
        if (closed || config == null) return null;
        long now = clock.getAsLong();
        for (AppOpsAnnouncement announcement :
                config.getAnnouncements(null, AppOpsAnnouncement.DisplayMode.DIALOG, now)) {
            if (announcementFrequency.show(announcement, now)) return announcement;
        }
        return null;
    }

    public boolean markAnnouncementShown(AppOpsAnnouncement announcement) {
        // Succeeds only while the same announcement is active with the same content revision.
        AppOpsAnnouncement current = currentAnnouncement(announcement);
        return current != null && announcementFrequency.show(current, clock.getAsLong());
    }

    public boolean markAnnouncementRead(AppOpsAnnouncement announcement) {
        AppOpsAnnouncement current = currentAnnouncement(announcement);
        if (current == null) return false;
        announcementFrequency.markRead(current);
        return true;
    }

    public boolean isAnnouncementRead(AppOpsAnnouncement announcement) {
        AppOpsAnnouncement current = currentAnnouncement(announcement);
        return current != null && announcementFrequency.isRead(current);
    }

    public void suppressAnnouncementToday(AppOpsAnnouncement announcement) {
        suppressAnnouncement(announcement, false);
    }

    public void suppressAnnouncementPermanently(AppOpsAnnouncement announcement) {
        suppressAnnouncement(announcement, true);
    }

    private void suppressAnnouncement(AppOpsAnnouncement announcement, boolean permanently) {
        AppOpsAnnouncement current = currentAnnouncement(announcement);
        if (current != null) {
            announcementFrequency.suppress(current, clock.getAsLong(), permanently);
        }
    }

    /**
     * Linear search by id among the announcements active now. A null id matches nothing and gives
     * null.
     */
    public AppOpsAnnouncement getActiveAnnouncement(String announcementId) {
        AppOpsConfig config = getConfig();
        if (closed || config == null) return null;
        for (AppOpsAnnouncement announcement : config.getAnnouncements(
                null, null, clock.getAsLong())) {
            if (announcement.getId().equals(announcementId)) return announcement;
        }
        return null;
    }

    /**
     * Re-resolves a caller-held announcement against the current config. If its content revision
     * changed (held 3, config now 4), null is returned, so read, shown and suppress state is never
     * stored for content the caller did not see.
     */
    private AppOpsAnnouncement currentAnnouncement(AppOpsAnnouncement announcement) {
        AppOpsAnnouncement current = announcement == null ? null
                : getActiveAnnouncement(announcement.getId());
        return current == null || current.getContentRevision()
                != announcement.getContentRevision() ? null : current;
    }

    /**
     * 0 when closed or when no usable config exists; otherwise the config's next boundary after
     * now.
     */
    public long nextAnnouncementBoundaryMillis() {
        AppOpsConfig config = getConfig();
        return closed || config == null ? 0
                : config.nextAnnouncementBoundary(clock.getAsLong());
    }

    /**
     * Popups and limited banners are filtered by popupFrequency.canShow without claiming. All
     * other ads pass through unchanged.
     */
    public List<AppOpsAd> getAds(String slotKey, AppOpsAd.Type type) {
        AppOpsConfig config = getConfig();
        if (config == null || closed) return Collections.emptyList();
        long now = clock.getAsLong();
        List<AppOpsAd> result = new ArrayList<>();
        for (AppOpsAd ad : config.getAds(slotKey, type, now)) {
            boolean popupLike = ad.getType() == AppOpsAd.Type.POPUP || ad.isLimitedBanner();
            if (!popupLike || popupFrequency.canShow(ad, now)) result.add(ad);
        }
        return Collections.unmodifiableList(result);
    }

    public List<AppOpsAd> getPrimaryBanners() {
        return getAds("appops.primary_banner", AppOpsAd.Type.BANNER);
    }

    public List<AppOpsAd> getPrimaryRecommendations() {
        return getAds("appops.primary_recommendation", AppOpsAd.Type.CARD);
    }

    public List<AppOpsConfig.Entry> getPageEntries() {
        return getEntries("appops.page_entries");
    }

    /** 返回第一个满足展示频率的弹窗广告，并记录其展示。 */
    public AppOpsAd claimPopup(String slotKey) {
        AppOpsConfig config = getConfig();
        if (config == null || closed) return null;
        long now = clock.getAsLong();
        for (AppOpsAd candidate : config.getAds(slotKey, AppOpsAd.Type.POPUP, now)) {
            if (popupFrequency.claim(candidate, now)) return candidate;
        }
        return null;
    }

    /** 当天内不再展示该弹窗。 */
    public void suppressPopupToday(AppOpsAd ad) {
        // Suppression does not check that the ad is in the current config.
        if (!closed && ad != null) popupFrequency.suppress(ad, clock.getAsLong(), false);
    }

    /** 永久不再展示该弹窗。 */
    public void suppressPopupPermanently(AppOpsAd ad) {
        if (!closed && ad != null) popupFrequency.suppress(ad, clock.getAsLong(), true);
    }

    /**
     * Searches all active ads in the slot (type null) for a matching placement id.
     */
    public AppOpsAd getActiveAd(String slotKey, String placementId) {
        AppOpsConfig config = getConfig();
        if (config == null || closed) return null;
        for (AppOpsAd ad : config.getAds(slotKey, null, clock.getAsLong())) {
            if (ad.getId().equals(placementId)) return ad;
        }
        return null;
    }

    public long nextAdBoundaryMillis() {
        AppOpsConfig config = getConfig();
        return config == null || closed ? 0 : config.nextAdBoundary(clock.getAsLong());
    }

    /**
     * Checks closed under the same lock close uses, so a listener cannot be added after close has
     * cleared the list. It then sends the new listener the current snapshot right away.
     */
    public Registration addListener(Listener listener) {
        Objects.requireNonNull(listener, "listener");
        Subscription subscription = new Subscription(listener);
        synchronized (listeners) {
            if (closed) throw new IllegalStateException("AppOpsClient is closed");
            listeners.add(subscription);
        }
        notifyOne(subscription);
        return subscription;
    }

    /** 按常规刷新间隔请求远端配置；本地缓存仍新鲜时跳过。 */
    public boolean refresh() { return refresh(false, null); }

    /**
     * Immediate refreshes allow a fetch 2000 ms after the last attempt and never skip for a fresh
     * cache. Regular ones use refreshIntervalMs and skip while a cache-sourced config is younger
     * than that interval.
     */
    public boolean refresh(boolean immediate, Completion completion) {
        return queueRefresh(immediate ? 2000 : options.refreshIntervalMs, !immediate, completion);
    }

    /** 通知监听者，并以 60 秒最小间隔检查新配置。 */
    public boolean refreshUpdatePolicyOnResume() {
        // Returns true when a refresh was queued, not when it fetched. If the last fetch started
        // 45 s ago on the monotonic clock, the queued task returns THROTTLED.
        if (closed) return false;
        notifyListeners();
        return queueRefresh(60_000L, false, null);
    }

    /**
     * Analytics is flushed on every call, even when the refresh is then refused. The compareAndSet
     * makes concurrent callers get false instead of queueing duplicates.
     */
    private boolean queueRefresh(long minimumInterval, boolean useSyncCache,
            Completion completion) {
        flushAnalytics();
        if (closed || !refreshing.compareAndSet(false, true)) return false;
        try {
            worker.execute(() -> {
                Result result;
                try {
                    result = refreshOnce(minimumInterval, useSyncCache);
                } finally { refreshing.set(false); }
                // closed is checked both before posting and on the callback thread, since close
                // can happen in between.
                if (completion != null && !closed) {
                    callbacks.execute(() -> { if (!closed) completion.onComplete(result); });
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            // After close, shutdownNow makes the worker reject tasks. The flag is restored so the
            // client is not left stuck as refreshing.
            refreshing.set(false);
            return false;
        }
    }

    /**
     * Runs on the worker. An unreadable entry, a null entry, a fetchedAt of 0 or less, or a
     * fetchedAt in the future is ignored. It is accepted only if parsing yields the stored
     * revision. TTL is not checked here; getSnapshot applies it.
     */
    private void load() {
        Cached cached;
        try { cached = cache.load(); } catch (RuntimeException ignored) { return; }
        if (cached == null || cached.fetchedAt <= 0
                || cached.fetchedAt > clock.getAsLong()) return;
        try {
            AppOpsConfig config = ConfigParser.parse(cached.json, options, packageName);
            if (config.getRevision() == cached.revision) accept(cached, config, Source.CACHE);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Throttling example: with minimumInterval 2000, lastAttempt 10000 and monotonicNow 11500, the
     * gap is 1500, so the result is THROTTLED and no fetch is made.
     */
    private Result refreshOnce(long minimumInterval, boolean useSyncCache) {
        long monotonicNow = monotonicClock.getAsLong();
        if (closed || (lastAttempt >= 0
                && monotonicNow - lastAttempt < minimumInterval)) return Result.THROTTLED;
        Snapshot current = getSnapshot();
        // Skips only when the snapshot still shows CACHE; an expired cache reads as DEFAULTS and
        // is fetched. Example: interval 600000, fetched at 100000, now 400000 gives an age of
        // 300000, so THROTTLED.
        if (useSyncCache && current.source == Source.CACHE
                && clock.getAsLong() - current.lastSuccessfulRefreshMillis
                < options.refreshIntervalMs) return Result.THROTTLED;
        // 开始网络请求前才记录本次尝试。
        lastAttempt = monotonicNow;
        String json;
        try { json = transport.fetch(); }
        catch (SocketTimeoutException e) {
            return fail(Result.TIMEOUT, Failure.TIMEOUT, 0);
        } catch (HttpConfigTransport.ResponseException e) {
            // An HTTP status failure counts as a network error. Any other reason carried by the
            // exception is reported as invalid config.
            return fail(e.reason == Failure.HTTP_STATUS ? Result.NETWORK_ERROR : Result.INVALID_CONFIG,
                    e.reason, e.status);
        } catch (IOException | SecurityException e) {
            return fail(Result.NETWORK_ERROR, Failure.NETWORK, 0);
        }
        JsonObject document;
        AppOpsConfig config;
        try {
            // ConfigException carries its own reason; any other runtime error while reading or
            // parsing is reported as SCHEMA.
            document = ConfigParser.readDocument(json);
            config = ConfigParser.parse(document, options, packageName);
        } catch (ConfigParser.ConfigException e) {
            return fail(Result.INVALID_CONFIG, e.reason, 0);
        } catch (RuntimeException e) {
            return fail(Result.INVALID_CONFIG, Failure.SCHEMA, 0);
        }
        State existing = state;
        long revision = config.getRevision();
        // Compared against whatever is held, including a cache-loaded record. With a cached
        // revision 12 and a remote revision 11, the result is REVISION_ROLLBACK and the held state
        // stays.
        if (existing != null && revision < existing.record.revision) {
            return fail(Result.INVALID_CONFIG, Failure.REVISION_ROLLBACK, 0);
        }
        // Same revision with identical text passes. Different text is re-read and compared
        // structurally, and that parse happens only when the cheap string check fails.
        if (existing != null && revision == existing.record.revision
                && !json.equals(existing.record.json)
                && !ConfigParser.sameDocument(document,
                ConfigParser.readDocument(existing.record.json))) {
            return fail(Result.INVALID_CONFIG, Failure.REVISION_CONFLICT, 0);
        }
        // Closed during the fetch: nothing is saved or accepted.
        if (closed) return Result.THROTTLED;
        // fetchedAt is stamped with the wall clock at acceptance, so the TTL counts from this
        // successful refresh.
        Cached next = new Cached(json, clock.getAsLong(), revision);
        try { cache.save(next); } catch (RuntimeException ignored) {}
        // Cleared before accept, so the snapshots sent by accept already show NONE.
        lastFailure = NO_FAILURE;
        accept(next, config, Source.REMOTE);
        return Result.SUCCESS;
    }

    /**
     * Records the failure and notifies, but keeps the held state, so the old config keeps serving
     * until its TTL runs out.
     */
    private Result fail(Result result, Failure reason, int status) {
        lastFailure = new FailureInfo(reason, status);
        notifyListeners();
        return result;
    }

    /**
     * Runs under the listeners lock so it cannot race with close. It swaps the state, cancels the
     * previous expiry timer, and schedules a notification at the remaining TTL so listeners see
     * the switch to defaults. Example: TTL 3600000, fetchedAt 1000, now 601000 gives 3000000 ms.
     * When the remaining time is 0 or less, no timer is set.
     */
    private void accept(Cached cached, AppOpsConfig config, Source source) {
        synchronized (listeners) {
            if (closed) return;
            state = new State(cached, config, source);
            if (cancelExpiry != null) cancelExpiry.run();
            long remaining = options.cacheTtlMs - (clock.getAsLong() - cached.fetchedAt);
            if (remaining > 0) {
                if (deadlines != null) {
                    cancelExpiry = deadlines.schedule(this::notifyListeners, remaining);
                } else {
                    ScheduledFuture<?> expiry = worker.schedule(
                            this::notifyListeners, remaining, TimeUnit.MILLISECONDS);
                    cancelExpiry = () -> expiry.cancel(false);
                }
            }
        }
        // Notification happens outside the lock; listeners build their snapshot later on the
        // callbacks executor.
        notifyListeners();
    }

    private void notifyListeners() {
        for (Subscription subscription : listeners) notifyOne(subscription);
    }

    /**
     * The snapshot is built when the callback runs, not when it is posted, so it reflects the
     * latest state. Callbacks for closed subscriptions or a closed client are skipped.
     */
    private void notifyOne(Subscription subscription) {
        callbacks.execute(() -> {
            Listener listener = subscription.listener;
            if (!closed && listener != null) listener.onSnapshot(getSnapshot());
        });
    }

    @Override
    public void close() {
        synchronized (listeners) {
            if (closed) return;
            closed = true;
            if (cancelStartupDeadline != null) cancelStartupDeadline.run();
            if (cancelExpiry != null) cancelExpiry.run();
            for (Subscription subscription : listeners) subscription.listener = null;
            listeners.clear();
        }
        worker.shutdownNow();
        if (analytics != null) analytics.close();
    }

    /**
     * SHA-256 of the package name, a newline and the endpoint, as lowercase hex after "appops_":
     * 32 bytes become 64 characters. The unsigned shift and mask keep negative bytes correct: -1
     * gives "ff".
     */
    static String cacheName(URI endpoint, String packageName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((packageName + '\n' + endpoint).getBytes(
                            StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("appops_");
            for (byte value : digest) {
                hex.append(Character.forDigit((value >>> 4) & 15, 16));
                hex.append(Character.forDigit(value & 15, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * Stores one record under the keys snapshot, fetchedAt and revision in the given preferences.
     */
    private static final class PreferencesCache implements Cache {
        private final SharedPreferences preferences;
        private final AppOpsOptions options;
        private final String packageName;
        PreferencesCache(SharedPreferences preferences, AppOpsOptions options, String packageName) {
            this.preferences = preferences; this.options = options; this.packageName = packageName;
        }
        @Override public Cached load() {
            // Synchronized on the preferences object, so save's read-compare-write cannot
            // interleave with a load.
            synchronized (preferences) {
                String json = preferences.getString("snapshot", null);
                // Missing numbers read as 0, and load() in the client then rejects the entry
                // because fetchedAt is 0.
                return json == null ? null : new Cached(json,
                        preferences.getLong("fetchedAt", 0),
                        preferences.getLong("revision", 0));
            }
        }
        /**
         * Keeps the stored entry when it is newer (higher revision, or same revision with a later
         * fetchedAt), not in the future, and still parses to its own revision. Example: stored
         * revision 8 and incoming 7 keeps 8. A wrongly typed stored value counts as no entry and
         * is overwritten.
         */
        @Override public void save(Cached cached) {
            synchronized (preferences) {
                Cached existing = null;
                try { existing = load(); } catch (ClassCastException ignored) {}
                if (existing != null && existing.fetchedAt <= System.currentTimeMillis()
                        && (existing.revision > cached.revision
                        || existing.revision == cached.revision
                        && existing.fetchedAt > cached.fetchedAt)) {
                    try {
                        if (ConfigParser.parse(existing.json, options,
                                packageName).getRevision() == existing.revision) return;
                    } catch (RuntimeException ignored) {}
                }
                // commit writes synchronously while still holding the lock.
                preferences.edit().putString("snapshot", cached.json)
                        .putLong("fetchedAt", cached.fetchedAt)
                        .putLong("revision", cached.revision).commit();
            }
        }
    }

    /**
     * close nulls the listener first, so callbacks already posted skip it, then removes it from
     * the list. Calling close again is harmless.
     */
    private final class Subscription implements Registration {
        private volatile Listener listener;
        Subscription(Listener listener) { this.listener = listener; }
        @Override public void close() {
            listener = null;
            listeners.remove(this);
        }
    }

    /**
     * The exact JSON text with its wall-clock fetch time and revision. The same object is
     * persisted and held in State, so the revision check compares raw text first.
     */
    static final class Cached {
        final String json;
        final long fetchedAt, revision;
        Cached(String json, long fetchedAt, long revision) {
            this.json = json; this.fetchedAt = fetchedAt; this.revision = revision;
        }
    }

    /**
     * Immutable triple, swapped as a whole through the volatile state field.
     */
    private static final class State {
        final Cached record;
        final AppOpsConfig config;
        final Source source;
        State(Cached record, AppOpsConfig config, Source source) {
            this.record = record; this.config = config; this.source = source;
        }
    }

    /**
     * Immutable pair, so reason and status are always read together from one volatile reference.
     */
    private static final class FailureInfo {
        final Failure reason; final int status;
        FailureInfo(Failure reason, int status) { this.reason = reason; this.status = status; }
    }
}
