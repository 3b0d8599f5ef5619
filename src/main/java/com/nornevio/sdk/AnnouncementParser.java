/*
 * Turns a parsed JSON announcements document into an unmodifiable list of AppOpsAnnouncement, or
 * an empty list when the root, its version or its items array is unusable. read walks the items in
 * order, hands each object to readOne and keeps the first valid item for each id, up to 50
 * accepted items. readOne reads every field through ConfigParser with a per-field length cap, maps
 * three of them to enums through the lookup methods, and returns null when a required field is
 * absent or invalid. Sorting happens once, after all items are collected.
 */
package com.nornevio.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Only static members, so the private constructor leaves no way to create an instance.
 */
final class AnnouncementParser {
    private AnnouncementParser() {
    }

    /**
     * Items are read only when version is 1. The result is sorted by priority descending, with id
     * ascending as the tie-break, the same order AdParser gives placements.
     */
    static List<AppOpsAnnouncement> read(JsonElement element, AppOpsOptions options) {
        // A missing or unreadable version takes the fallback -1, which can never equal 1, so such
        // a document is rejected like any other version.
        JsonObject root = ConfigParser.object(element);
        if (root == null || ConfigParser.integer(root.get("version"), -1) != 1) {
            return Collections.emptyList();
        }
        JsonElement items = root.get("items");
        // A missing items key and a non-array value both give the empty list, with no error
        // raised.
        if (items == null || !items.isJsonArray()) {
            return Collections.emptyList();
        }

        List<AppOpsAnnouncement> result = new ArrayList<>();
        // The id is only added once readOne has succeeded, because && stops at a null
        // announcement. An invalid item therefore does not claim its id, and a later valid item
        // with the same id is still kept.
        Set<String> ids = new HashSet<>();
        for (JsonElement entry : items.getAsJsonArray()) {
            // The cap counts accepted announcements only, as with ads.
            if (result.size() == 50) {
                break;
            }
            // Entries that are not objects are skipped and do not count toward the cap.
            JsonObject item = ConfigParser.object(entry);
            if (item == null) {
                continue;
            }
            AppOpsAnnouncement announcement = readOne(item, options);
            // The first item with a given id wins.
            if (announcement != null && ids.add(announcement.getId())) {
                result.add(announcement);
            }
        }
        // Example: items (b, priority 5), (a, priority 5) and (c, priority 9) come out as c, a, b.
        result.sort(Comparator.comparingInt(AppOpsAnnouncement::getPriority).reversed()
                .thenComparing(AppOpsAnnouncement::getId));
        return Collections.unmodifiableList(result);
    }

    private static AppOpsAnnouncement readOne(JsonObject item, AppOpsOptions options) {
        String id = ConfigParser.text(item.get("id"), 64);
        // The fallback 0 fails the contentRevision < 1 check below, so an item with no revision is
        // rejected.
        long contentRevision = ConfigParser.integer(item.get("contentRevision"), 0);
        AppOpsAnnouncement.Type type = type(ConfigParser.text(item.get("type"), 20));
        AppOpsAnnouncement.DisplayMode displayMode =
                displayMode(ConfigParser.text(item.get("displayMode"), 20));
        AppOpsAnnouncement.Frequency frequency =
                frequency(ConfigParser.text(item.get("frequency"), 20));
        String title = ConfigParser.text(item.get("title"), 80);
        String content = ConfigParser.text(item.get("content"), 2000);
        // Both times are read as strings of at most 32 characters and converted by
        // ConfigParser.utcMillis; a null result rejects the item.
        Long startsAt = ConfigParser.utcMillis(ConfigParser.text(item.get("startsAt"), 32));
        Long endsAt = ConfigParser.utcMillis(ConfigParser.text(item.get("endsAt"), 32));
        // Every check must pass for the item to be kept. The window must also be non-empty: equal
        // start and end times are rejected, just like a start that comes after the end.
        if (!AppOpsOptions.validKey(id) || contentRevision < 1 || type == null
                || displayMode == null || frequency == null || title == null || content == null
                || startsAt == null || endsAt == null || startsAt >= endsAt) {
            return null;
        }
        // The action is optional: a missing or unusable one leaves a plain announcement.
        AppOpsAction action = ConfigParser.action(item.get("action"), options);
        // Capped at 999 before the int cast.
        int priority = (int) Math.min(ConfigParser.integer(item.get("priority"), 0), 999);
        // dismissible defaults to true when absent. buttonText is not part of the rejection check,
        // so it is passed on as ConfigParser returns it. A negative priority is passed on
        // unchanged, because Math.min only caps the high end; for example 5000 becomes 999.
        return new AppOpsAnnouncement(id, contentRevision, type, displayMode, title, content,
                priority, startsAt, endsAt,
                ConfigParser.booleanValue(item.get("dismissible"), true), frequency, action,
                ConfigParser.text(item.get("buttonText"), 32));
    }

    /**
     * Only the exact lowercase names map to a value. Anything else returns null, which rejects the
     * item.
     */
    private static AppOpsAnnouncement.Type type(String value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case "general": return AppOpsAnnouncement.Type.GENERAL;
            case "maintenance": return AppOpsAnnouncement.Type.MAINTENANCE;
            case "activity": return AppOpsAnnouncement.Type.ACTIVITY;
            default: return null;
        }
    }

    /**
     * Same exact-name rule as type, with two accepted names.
     */
    private static AppOpsAnnouncement.DisplayMode displayMode(String value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case "notice_bar": return AppOpsAnnouncement.DisplayMode.NOTICE_BAR;
            case "dialog": return AppOpsAnnouncement.DisplayMode.DIALOG;
            default: return null;
        }
    }

    /**
     * Same exact-name rule, with three accepted names; any other value, including a differently
     * cased one, rejects the item.
     */
    private static AppOpsAnnouncement.Frequency frequency(String value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case "page_entry": return AppOpsAnnouncement.Frequency.PAGE_ENTRY;
            case "once_per_revision": return AppOpsAnnouncement.Frequency.ONCE_PER_REVISION;
            case "daily": return AppOpsAnnouncement.Frequency.DAILY;
            default: return null;
        }
    }
}
