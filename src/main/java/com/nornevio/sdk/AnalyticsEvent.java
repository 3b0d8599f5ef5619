/*
 * Represents one queued analytics event in one of three shapes. Impressions and ad clicks carry a
 * placement id and a revision. Entry clicks add a slot key. The daily app-active event stores its
 * day in `slot` and a hashed daily id in `resource`. `wire` builds the JSON that is sent, `saved`
 * extends it with the creation time and attempt count for storage, and `restore` rebuilds an event
 * from that stored form and rejects anything malformed.
 */
package com.nornevio.sdk;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

final class AnalyticsEvent {
    static final String IMPRESSION = "ad_impression";
    static final String AD_CLICK = "ad_click";
    static final String ENTRY_CLICK = "ui_entry_click";
    static final String APP_ACTIVE = "app_active";

    final String id;
    final String type;
    /**
     * Revision is 0 for app-active events; restored placement and entry events must have a
     * revision of at least 1.
     */
    final long revision;
    final String resource;
    final String slot;
    final long createdAt;

    /**
     * Mutable on purpose: the reporter increments it after each failed send and discards the event
     * once it reaches its limit.
     */
    int attempts;

    AnalyticsEvent(String type, long revision, String resource, String slot, long createdAt) {
        // New events get a fresh random UUID and start with zero attempts.
        this(UUID.randomUUID().toString(), type, revision, resource, slot, createdAt, 0);
    }

    static String dayAt(long time) {
        // A new formatter is made on each call because `SimpleDateFormat` is not thread-safe.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // Days are counted in the Asia/Shanghai zone whatever the device zone is, so the day
        // boundary is the same on every device.
        date.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return date.format(new Date(time));
    }

    /**
     * The daily id is the SHA-256 of installation id, app key and day joined by newlines, so the
     * same installation, app and day always yield the same 64-character id.
     */
    static AnalyticsEvent active(String installationId, String appKey, String day, long time) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((installationId + "\n" + appKey + "\n" + day)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder dailyId = new StringBuilder(64);
            for (byte value : digest) {
                // Each byte becomes two lowercase hex digits, high nibble first, so 0xAB becomes
                // "ab"; this matches the pattern `restore` checks.
                dailyId.append(Character.forDigit((value & 0xff) >>> 4, 16))
                        .append(Character.forDigit(value & 0x0f, 16));
            }
            return new AnalyticsEvent(APP_ACTIVE, 0, dailyId.toString(), day, time);
        } catch (NoSuchAlgorithmException error) {
            // Java platforms are required to provide SHA-256, so this path is not expected in
            // practice.
            throw new IllegalStateException(error);
        }
    }

    private AnalyticsEvent(String id, String type, long revision, String resource, String slot,
            long createdAt, int attempts) {
        this.id = id;
        this.type = type;
        this.revision = revision;
        this.resource = resource;
        this.slot = slot;
        this.createdAt = createdAt;
        this.attempts = attempts;
    }

    JsonObject wire() {
        JsonObject value = new JsonObject();
        value.addProperty("eventId", id);
        value.addProperty("type", type);
        // Activity events carry only the day and daily id, with no revision.
        if (APP_ACTIVE.equals(type)) {
            value.addProperty("day", slot);
            value.addProperty("dailyId", resource);
            return value;
        }
        value.addProperty("revision", revision);
        if (ENTRY_CLICK.equals(type)) {
            value.addProperty("slotKey", slot);
            value.addProperty("entryId", resource);
        } else {
            value.addProperty("placementId", resource);
        }
        return value;
    }

    JsonObject saved() {
        JsonObject value = wire();
        value.addProperty("createdAt", createdAt);
        value.addProperty("attempts", attempts);
        return value;
    }

    static AnalyticsEvent restore(JsonObject value) {
        // Missing or wrongly typed fields make the Gson accessors throw, which rejects the entry
        // like the explicit checks below.
        String id = value.get("eventId").getAsString();
        String type = value.get("type").getAsString();
        UUID uuid = UUID.fromString(id);
        // The round trip rejects any id that is not in canonical lowercase form, and only random
        // version 4 UUIDs are accepted.
        if (!uuid.toString().equals(id) || uuid.version() != 4) {
            throw new IllegalArgumentException("Invalid queued event ID");
        }
        long createdAt = value.get("createdAt").getAsLong();
        int attempts = value.get("attempts").getAsInt();
        if (APP_ACTIVE.equals(type)) {
            String day = value.get("day").getAsString();
            String dailyId = value.get("dailyId").getAsString();
            // The stored day must match the day of `createdAt`, so an activity entry whose
            // timestamp was altered is rejected.
            if (!day.equals(dayAt(createdAt)) || !dailyId.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid queued activity");
            }
            return new AnalyticsEvent(id, type, 0, dailyId, day, createdAt, attempts);
        }
        long revision = value.get("revision").getAsLong();
        String resource = value.get(ENTRY_CLICK.equals(type) ? "entryId" : "placementId")
                .getAsString();
        String slot = ENTRY_CLICK.equals(type) ? value.get("slotKey").getAsString() : null;
        // Entry clicks need a valid slot key; every other non-activity type must be an impression
        // or ad click, so unknown types are rejected.
        if (revision < 1 || !AppOpsOptions.validKey(resource)
                || (ENTRY_CLICK.equals(type) ? !AppOpsOptions.validKey(slot)
                : !IMPRESSION.equals(type) && !AD_CLICK.equals(type))) {
            throw new IllegalArgumentException("Invalid queued event");
        }
        return new AnalyticsEvent(id, type, revision, resource, slot, createdAt, attempts);
    }
}
