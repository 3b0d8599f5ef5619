/*
 * Decides whether an announcement may be shown at a given time, and keeps a record of when each
 * announcement was shown, read and suppressed. Each instance method takes the shared lock and
 * loads the record for the announcement id through a Store. It then checks or updates the record,
 * and writes it back only when something changes. Records are stored as five colon-separated
 * fields, so read() and save() must agree on their order. fromPreferences backs the Store with
 * SharedPreferences under "announcement:"-prefixed keys and uses that preferences object as the
 * lock.
 */
package com.nornevio.sdk;

import android.content.SharedPreferences;

final class AnnouncementFrequency {
    /**
     * Far below the day number of any recent timestamp, so a fresh record passes both today >
     * shownDay and today > suppressedDay.
     */
    private static final long NO_DAY = -1_000_000;

    private final Store store;
    private final Object lock;

    AnnouncementFrequency(Store store, Object lock) {
        this.store = store;
        this.lock = lock;
    }

    static AnnouncementFrequency fromPreferences(SharedPreferences preferences) {
        return new AnnouncementFrequency(new Store() {
            @Override
            public String get(String id) {
                // If the key holds a value of another type, it reads as "", which read() turns
                // into a default record instead of failing.
                try { return preferences.getString("announcement:" + id, ""); }
                catch (ClassCastException e) { return ""; }
            }

            @Override
            public void set(String id, String value) {
                // apply() updates the in-memory preferences at once and persists in the
                // background, so a later get under the same lock sees the new value.
                preferences.edit().putString("announcement:" + id, value).apply();
            }
        }, preferences);
    }

    boolean canShow(AppOpsAnnouncement item, long now) {
        synchronized (lock) { return canShow(item, now, read(item.getId())); }
    }

    /**
     * Checking and recording happen inside one locked block, so two callers sharing the lock
     * cannot both pass a DAILY or ONCE_PER_REVISION check for the same item. Math.max keeps the
     * recorded revision and day from moving back if the clock or the revision goes backwards.
     */
    boolean show(AppOpsAnnouncement item, long now) {
        synchronized (lock) {
            State state = read(item.getId());
            if (!canShow(item, now, state)) return false;
            state.shownRevision = Math.max(state.shownRevision, item.getContentRevision());
            state.shownDay = Math.max(state.shownDay, day(now));
            save(item.getId(), state);
            return true;
        }
    }

    boolean isRead(AppOpsAnnouncement item) {
        synchronized (lock) { return read(item.getId()).readRevision >= item.getContentRevision(); }
    }

    /**
     * Only raises readRevision, so marking an older revision read never undoes a newer one.
     */
    void markRead(AppOpsAnnouncement item) {
        synchronized (lock) {
            State state = read(item.getId());
            if (state.readRevision < item.getContentRevision()) {
                state.readRevision = item.getContentRevision();
                save(item.getId(), state);
            }
        }
    }

    /**
     * Blocks the item for the rest of the current day, since canShow rejects while today <=
     * suppressedDay. permanent is OR-ed in, so once it is set it is never cleared here.
     */
    void suppress(AppOpsAnnouncement item, long now, boolean permanently) {
        synchronized (lock) {
            State state = read(item.getId());
            state.suppressedDay = Math.max(state.suppressedDay, day(now));
            state.permanent |= permanently;
            save(item.getId(), state);
        }
    }

    /**
     * The active window, the permanent flag and same-day suppression are checked before frequency.
     * For ONCE_PER_REVISION, reading counts like showing: revision 3 with shownRevision 2 and
     * readRevision 3 gives 3 > 3, which is false.
     */
    private static boolean canShow(AppOpsAnnouncement item, long now, State state) {
        long today = day(now);
        if (!item.activeAt(now) || state.permanent || today <= state.suppressedDay) return false;
        switch (item.getFrequency()) {
            case PAGE_ENTRY: return true;
            case ONCE_PER_REVISION:
                return item.getContentRevision() > Math.max(state.shownRevision, state.readRevision);
            case DAILY: return today > state.shownDay;
            default: return true;
        }
    }

    private static long day(long now) {
        // Shifts the time by eight hours before flooring, so days change at 16:00 UTC. For
        // example, now 57_600_000 becomes 86_400_000, and 86_400_000 / 86_400_000 gives day 1.
        // floorDiv also rounds negative times down.
        return Math.floorDiv(now + 8L * 60L * 60L * 1000L, 86_400_000L);
    }

    private State read(String id) {
        String value = store.get(id);
        // A null or malformed value, or any field count other than five, falls through to a
        // default record.
        String[] fields = value == null ? new String[0] : value.split(":");
        if (fields.length == 5) {
            try {
                State state = new State();
                state.shownRevision = Long.parseLong(fields[0]);
                state.readRevision = Long.parseLong(fields[1]);
                state.shownDay = Long.parseLong(fields[2]);
                state.suppressedDay = Long.parseLong(fields[3]);
                // Any text other than "1" reads as not permanent.
                state.permanent = "1".equals(fields[4]);
                return state;
            } catch (NumberFormatException ignored) {
            }
        }
        return new State();
    }

    private void save(String id, State state) {
        store.set(id, state.shownRevision + ":" + state.readRevision + ":"
                + state.shownDay + ":" + state.suppressedDay + ":" + (state.permanent ? "1" : "0"));
    }

    /**
     * Storage keyed by announcement id, so the records can live somewhere other than
     * SharedPreferences.
     */
    interface Store {
        String get(String id);
        void set(String id, String value);
    }

    private static final class State {
        long shownRevision;
        long readRevision;
        long shownDay = NO_DAY;
        long suppressedDay = NO_DAY;
        boolean permanent;
    }
}
