/*
 * Limits how often a popup or limited banner ad is shown, counting calendar days in UTC+8. Each
 * ad's state is stored through Store as one colon-separated string: last shown day, earliest next
 * day, last suppressed day and a permanent flag. fromPreferences backs Store with
 * SharedPreferences and uses the preferences object as the lock. canShow only reads the state.
 * claim and suppress read, modify and write it under that lock, so concurrent calls do not
 * overwrite each other.
 */
package com.nornevio.sdk;

import android.content.SharedPreferences;

final class PopupFrequency {

    interface Store {
        String get(String adId);
        void set(String adId, String value);
    }

    private static final long BEIJING_OFFSET_MS = 8L * 60L * 60L * 1000L;
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private final Store store;
    private final Object lock;

    PopupFrequency(Store store, Object lock) {
        this.store = store;
        this.lock = lock;
    }

    static PopupFrequency fromPreferences(SharedPreferences prefs) {
        return new PopupFrequency(
                new Store() {
                    @Override public String get(String adId) {
                        try {
                            // A value of the wrong type falls back to "", which read turns into
                            // the default state.
                            return prefs.getString("popup:" + adId, "");
                        } catch (ClassCastException wrongType) {
                            return "";
                        }
                    }

                    @Override public void set(String adId, String value) {
                        prefs.edit().putString("popup:" + adId, value).apply();
                    }
                },
                prefs);
    }

    boolean canShow(AppOpsAd ad, long nowUtcMillis) {
        synchronized (lock) {
            // Reading under the lock means canShow never sees a half-written state from claim or
            // suppress.
            return canShow(ad, nowUtcMillis, read(ad.getAdId()));
        }
    }

    /**
     * The check and the write happen under one lock, so two callers on the same day cannot both
     * get true.
     */
    boolean claim(AppOpsAd ad, long nowUtcMillis) {
        synchronized (lock) {
            State previous = read(ad.getAdId());
            if (!canShow(ad, nowUtcMillis, previous)) {
                return false;
            }
            long today = day(nowUtcMillis);
            // nextDay becomes today plus the interval. The permanent flag is written as false,
            // which matches the previous state because canShow rejects permanent states.
            write(ad.getAdId(), today, today + ad.getIntervalDays(),
                    previous.suppressedDay, false);
            return true;
        }
    }

    void suppress(AppOpsAd ad, long nowUtcMillis, boolean permanently) {
        // Only POPUP ads record a suppression; for limited banners this call does nothing.
        if (ad.getType() != AppOpsAd.Type.POPUP) {
            return;
        }
        synchronized (lock) {
            State previous = read(ad.getAdId());
            // Max keeps the suppressed day from moving back, and OR keeps a permanent suppression
            // permanent.
            write(ad.getAdId(), previous.shownDay, previous.nextDay,
                    Math.max(day(nowUtcMillis), previous.suppressedDay),
                    permanently || previous.permanent);
        }
    }

    private static boolean canShow(AppOpsAd ad, long nowUtcMillis, State state) {
        long currentDay = day(nowUtcMillis);
        // Example: shown on day 100 with a 3-day interval gives nextDay 103. Day 102 fails (102 -
        // 100 < 3) and day 103 passes. An interval of 0 is raised to 1, so the ad shows at most
        // once per day, and suppression blocks the rest of the current day.
        if ((ad.getType() != AppOpsAd.Type.POPUP && !ad.isLimitedBanner())
                || !ad.activeAt(nowUtcMillis)
                || state.permanent
                || currentDay <= state.suppressedDay
                || currentDay < state.nextDay
                || currentDay - state.shownDay < Math.max(1, ad.getIntervalDays())) {
            return false;
        }
        return true;
    }

    private static long day(long utcMillis) {
        // Adds 8 hours before dividing, so 57_600_000 ms (16:00 UTC on day 0) becomes 86_400_000,
        // which is day 1. floorDiv keeps times before the epoch on the earlier day.
        return Math.floorDiv(utcMillis + BEIJING_OFFSET_MS, DAY_MS);
    }

    private State read(String adId) {
        String encoded = store.get(adId);
        // The stored format is "shown:next:suppressed:flag". A null or empty value gives fewer
        // than 4 parts, and only "1" counts as permanent.
        String[] parts = encoded == null ? new String[0] : encoded.split(":");
        if (parts.length == 4) {
            try {
                return new State(
                        Long.parseLong(parts[0]),
                        Long.parseLong(parts[1]),
                        Long.parseLong(parts[2]),
                        "1".equals(parts[3]));
            } catch (NumberFormatException ignored) {
            }
        }
        // -1_000_000 lies so far in the past that every day comparison in canShow passes, so the
        // ad counts as never shown or suppressed.
        return new State(-1_000_000L, -1_000_000L, -1_000_000L, false);
    }

    private void write(
            String adId,
            long shownDay,
            long nextDay,
            long suppressedDay,
            boolean permanent) {
        store.set(adId, shownDay + ":" + nextDay + ":" + suppressedDay + ":"
                + (permanent ? "1" : "0"));
    }

    private static final class State {
        final long shownDay;
        final long nextDay;
        final long suppressedDay;
        final boolean permanent;

        State(long shownDay, long nextDay, long suppressedDay, boolean permanent) {
            this.shownDay = shownDay;
            this.nextDay = nextDay;
            this.suppressedDay = suppressedDay;
            this.permanent = permanent;
        }
    }
}
