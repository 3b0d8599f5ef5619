/*
 * Keeps a bounded, persisted queue of analytics events and sends it in batches on a background
 * executor. The public methods run under the monitor. Each sets `requested` and submits `work`
 * unless a pass is already scheduled, so one pass runs at a time and loops while new requests
 * arrive. A pass loads the stored queue once, turns a pending activity request into at most one
 * event per day, then prunes, saves and sends batches. A failure stops the pass and blocks sending
 * until an exponential backoff expires. `loaded`, `failures`, `retryAt` and `activeDay` are
 * touched only inside `work`.
 */
package com.nornevio.sdk;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class AnalyticsReporter {
    /**
     * The most events held at once; adding past it drops the oldest.
     */
    static final int LIMIT = 200;
    private static final int BATCH = 20;
    private static final int MAX_ATTEMPTS = 8;
    /**
     * Events created more than seven days before the current clock time are discarded unsent.
     */
    private static final long TTL = TimeUnit.DAYS.toMillis(7);

    /**
     * The defaults let a minimal store ignore the active day: `activeDay` is empty and the
     * two-argument `save` drops it, but `installationId` must be overridden before activity can be
     * recorded.
     */
    interface Store {
        String load();

        void save(String value);

        default String installationId() {
            throw new UnsupportedOperationException();
        }

        default String activeDay() {
            return "";
        }

        default void save(String value, String activeDay) {
            save(value);
        }
    }

    interface Transport {
        AppOpsClient.AnalyticsResult send(List<AnalyticsEvent> events) throws IOException;
    }

    private final Store store;
    private final Transport transport;
    private final LongSupplier clock;
    private final LongSupplier elapsed;
    private final ExecutorService worker;
    private final ArrayDeque<AnalyticsEvent> queue = new ArrayDeque<>();
    /**
     * Last outcome, volatile so other threads can read it without the monitor.
     */
    private volatile AppOpsClient.AnalyticsResult result = AppOpsClient.AnalyticsResult.IDLE;

    private volatile boolean closed;
    private boolean scheduled;
    private boolean requested;
    private boolean loaded;
    private int failures;
    private long retryAt;
    private long activeTime;
    private String activeAppKey;
    private String activeDay;

    AnalyticsReporter(Store store, Transport transport, LongSupplier clock,
            LongSupplier elapsed, ExecutorService worker) {
        this.store = store;
        this.transport = transport;
        this.clock = clock;
        this.elapsed = elapsed;
        this.worker = worker;
    }

    /**
     * Static and synchronized so that two callers in the process cannot each create a different
     * id; the id is returned only after `commit` reports it stored.
     */
    private static synchronized String installationId(SharedPreferences installationPrefs) {
        String id = installationPrefs.getString("id", null);
        if (id != null) {
            return id;
        }
        id = UUID.randomUUID().toString();
        if (!installationPrefs.edit().putString("id", id).commit()) {
            throw new IllegalStateException("Installation storage unavailable");
        }
        return id;
    }

    static Store preferences(SharedPreferences analyticsPrefs, SharedPreferences installationPrefs) {
        return new Store() {
            @Override
            public String load() {
                return analyticsPrefs.getString("queue", "[]");
            }

            @Override
            public String installationId() {
                return AnalyticsReporter.installationId(installationPrefs);
            }

            @Override
            public String activeDay() {
                return analyticsPrefs.getString("active_day", "");
            }

            @Override
            public void save(String json) {
                save(json, activeDay());
            }

            @Override
            public void save(String json, String activeDay) {
                // Queue and active day go into one synchronous commit so they stay consistent, and
                // a failed commit throws into `work`.
                if (!analyticsPrefs.edit()
                        .putString("queue", json)
                        .putString("active_day", activeDay)
                        .commit()) {
                    throw new IllegalStateException("Analytics storage unavailable");
                }
            }
        };
    }

    synchronized boolean record(AnalyticsEvent event) {
        if (closed) {
            return false;
        }
        queue.addLast(event);
        // With 200 events queued, recording one more evicts the oldest.
        if (queue.size() > LIMIT) {
            queue.removeFirst();
        }
        schedule();
        return true;
    }

    synchronized boolean flush() {
        if (closed) {
            return false;
        }
        schedule();
        return true;
    }

    /**
     * Only records the time and app key; the event itself is built on the worker, and a later call
     * before the worker runs replaces this one.
     */
    synchronized boolean recordActive(String appKey) {
        if (closed) {
            return false;
        }
        activeTime = clock.getAsLong();
        activeAppKey = appKey;
        schedule();
        return true;
    }

    /**
     * The pending request is taken and cleared under the lock, while hashing and store access
     * happen outside it; nothing is queued if the day already matches the last recorded active
     * day.
     */
    private void enqueueActivity() {
        long time;
        String appKey;
        synchronized (this) {
            appKey = activeAppKey;
            time = activeTime;
            activeAppKey = null;
        }
        if (appKey == null) {
            return;
        }
        String day = AnalyticsEvent.dayAt(time);
        if (day.equals(activeDay)) {
            return;
        }
        AnalyticsEvent event = AnalyticsEvent.active(
                store.installationId(), appKey, day, time);
        synchronized (this) {
            queue.addLast(event);
            if (queue.size() > LIMIT) {
                queue.removeFirst();
            }
        }
        // The new day is persisted together with the queue by the next `save` in `send`.
        activeDay = day;
    }

    synchronized int pending() {
        return queue.size();
    }

    AppOpsClient.AnalyticsResult result() {
        return result;
    }

    /**
     * After closing, a final pass still runs; `send` saves the queue but stops before sending
     * because `closed` is set, and the executor is shut down after that pass is submitted.
     */
    synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        schedule();
        worker.shutdown();
    }

    /**
     * Callers hold the monitor; setting `requested` even when a pass is already scheduled makes
     * the running pass loop once more.
     */
    private void schedule() {
        requested = true;
        if (scheduled) {
            return;
        }
        scheduled = true;
        worker.execute(this::work);
    }

    /**
     * `requested` is cleared before the work and checked after it, so a request that arrives
     * mid-pass starts another pass instead of being lost.
     */
    private void work() {
        for (;;) {
            synchronized (this) {
                requested = false;
            }
            try {
                if (!loaded) {
                    load();
                }
                enqueueActivity();
                send();
            } catch (RuntimeException ignored) {
                // A runtime failure, such as a storage commit throwing, is reported as retry-later
                // instead of ending the worker.
                result = AppOpsClient.AnalyticsResult.RETRY_LATER;
            }
            synchronized (this) {
                if (!requested) {
                    scheduled = false;
                    return;
                }
            }
        }
    }

    /**
     * Runs once per reporter, since `loaded` is set even when storage is unreadable.
     */
    private void load() {
        ArrayList<AnalyticsEvent> restored = new ArrayList<>();
        try {
            activeDay = store.activeDay();
            String data = store.load();
            // A null value or stored text over 131,072 characters is ignored entirely.
            if (data != null && data.length() <= 131_072) {
                for (JsonElement item : JsonParser.parseString(data).getAsJsonArray()) {
                    try {
                        restored.add(AnalyticsEvent.restore(item.getAsJsonObject()));
                    } catch (RuntimeException ignored) {
                        // Corrupt queue entries must not prevent the remaining events from sending.
                    }
                    if (restored.size() == LIMIT) {
                        break;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Unreadable storage keeps whatever events were restored before the failure.
        }
        synchronized (this) {
            // Restored events go in front of events recorded before loading finished, newest
            // restored first, so when space runs out the oldest stored ones are dropped; with 195
            // stored and 10 new, stored entries 0 to 4 are lost.
            for (int index = restored.size() - 1;
                    index >= 0 && queue.size() < LIMIT; index--) {
                queue.addFirst(restored.get(index));
            }
        }
        // The store may return null for the day; an empty day never matches a formatted day.
        if (activeDay == null) {
            activeDay = "";
        }
        loaded = true;
    }

    private void save(List<AnalyticsEvent> pending) {
        JsonArray array = new JsonArray();
        for (AnalyticsEvent event : pending) {
            array.add(event.saved());
        }
        store.save(array.toString(), activeDay);
    }

    /**
     * Drops events older than the TTL, events dated after the current time, and events that used
     * all attempts, then returns a copy so sending happens outside the lock.
     */
    private synchronized List<AnalyticsEvent> pendingAt(long now) {
        queue.removeIf(event -> event.createdAt < now - TTL
                || event.createdAt > now || event.attempts >= MAX_ATTEMPTS);
        return new ArrayList<>(queue);
    }

    private void send() {
        for (;;) {
            List<AnalyticsEvent> pending = pendingAt(clock.getAsLong());
            // The queue is saved on every iteration, so pruning and newly queued events are
            // persisted even when nothing is sent.
            save(pending);
            if (pending.isEmpty() || closed || elapsed.getAsLong() < retryAt) {
                return;
            }
            // A batch is the oldest 20 events still pending.
            List<AnalyticsEvent> batch = pending.subList(0, Math.min(pending.size(), BATCH));
            try {
                result = transport.send(batch);
            } catch (IOException | RuntimeException ignored) {
                for (AnalyticsEvent event : batch) {
                    event.attempts++;
                }
                // Backoff is 15 seconds doubled per consecutive failure up to a shift of 6, capped
                // at 600 seconds: 15, 30, 60, 120, 240, 480, then 600.
                retryAt = elapsed.getAsLong()
                        + Math.min(600_000, 15_000L << Math.min(failures++, 6));
                // Prunes and saves again so that events which just reached eight attempts are
                // removed from storage too.
                save(pendingAt(clock.getAsLong()));
                result = AppOpsClient.AnalyticsResult.RETRY_LATER;
                return;
            }
            // Any returned result, including rejected or partial, counts as delivered, and the
            // batch is removed; events queued meanwhile stay.
            failures = 0;
            retryAt = 0;
            synchronized (this) {
                queue.removeAll(batch);
            }
        }
    }
}
