/*
 * Turns a parsed remote configuration into ad data. `managedSlots` extracts which of the two
 * primary slot keys the configuration claims. `read` builds the ad list: it walks the placements
 * array and hands each object to `readOne`, which validates it and returns an `AppOpsAd` or null
 * to drop it. `read` then keeps the first 50 accepted ads with distinct ids and orders them by
 * priority. Both entry points accept only a root whose version is exactly 1, and both return an
 * empty, unmodifiable collection for anything they cannot use.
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

final class AdParser {
    private AdParser() {
    }

    /**
     * Only the two primary slot keys can end up in the set; any other key, and any entry that
     * `text` cannot read, is skipped rather than failing the whole array.
     */
    static Set<String> managedSlots(JsonElement element) {
        JsonObject root = ConfigParser.object(element);
        if (root == null || ConfigParser.integer(root.get("version"), -1) != 1) {
            return Collections.emptySet();
        }
        JsonElement slots = root.get("managedSlots");
        if (slots == null || !slots.isJsonArray()) {
            return Collections.emptySet();
        }
        Set<String> result = new HashSet<>();
        for (JsonElement slot : slots.getAsJsonArray()) {
            String slotKey = ConfigParser.text(slot, 64);
            if ("appops.primary_banner".equals(slotKey)
                    || "appops.primary_recommendation".equals(slotKey)) {
                result.add(slotKey);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    static List<AppOpsAd> read(JsonElement element, AppOpsOptions options) {
        JsonObject root = ConfigParser.object(element);
        // A missing `enabled` flag reads as false, so the root must opt in explicitly or no ads
        // are returned.
        if (root == null || ConfigParser.integer(root.get("version"), -1) != 1
                || !ConfigParser.booleanValue(root.get("enabled"), false)) {
            return Collections.emptyList();
        }
        JsonElement placements = root.get("placements");
        if (placements == null || !placements.isJsonArray()) {
            return Collections.emptyList();
        }

        List<AppOpsAd> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JsonElement placement : placements.getAsJsonArray()) {
            // The cap counts accepted ads, not raw entries, so invalid or duplicate placements do
            // not use up any of the 50 places.
            if (result.size() == 50) {
                break;
            }
            JsonObject item = ConfigParser.object(placement);
            if (item == null) {
                continue;
            }
            AppOpsAd ad = readOne(item, options);
            // `ids.add` is false for an id seen before, so the first placement with a given id
            // wins and later ones are dropped even if their priority is higher.
            if (ad != null && ids.add(ad.getId())) {
                result.add(ad);
            }
        }
        // Highest priority first, ties broken by ascending id; for example priorities 5, 9, 5 with
        // ids b, a, c come out as a, b, c.
        result.sort(Comparator.comparingInt(AppOpsAd::getPriority).reversed()
                .thenComparing(AppOpsAd::getId));
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns null for any placement that fails a rule; the order of the checks below does not
     * change the outcome, only which rule rejects first.
     */
    private static AppOpsAd readOne(JsonObject item, AppOpsOptions options) {
        String id = ConfigParser.text(item.get("id"), 64);
        String adId = ConfigParser.text(item.get("adId"), 64);
        String slotKey = ConfigParser.text(item.get("slotKey"), 64);
        String title = ConfigParser.text(item.get("title"), 80);
        String imageUrl = ConfigParser.https(item.get("imageUrl"));
        String targetAppName = ConfigParser.text(item.get("targetAppName"), 60);
        Long startsAt = ConfigParser.utcMillis(ConfigParser.text(item.get("startsAt"), 32));
        Long endsAt = ConfigParser.utcMillis(ConfigParser.text(item.get("endsAt"), 32));
        AppOpsAction action = ConfigParser.action(item.get("action"), options);
        AppOpsAd.Type type = type(ConfigParser.text(item.get("type"), 20));
        // The `imageOnly` flag is honoured only for banners; for every other type it is forced to
        // false whatever the JSON says.
        boolean imageOnly = type == AppOpsAd.Type.BANNER
                && ConfigParser.booleanValue(item.get("imageOnly"), false);
        // The start time must be strictly before the end time, so a placement whose start equals
        // its end is dropped.
        if (!AppOpsOptions.validKey(id) || !AppOpsOptions.validKey(adId)
                || !AppOpsOptions.validKey(slotKey) || type == null || startsAt == null
                || endsAt == null || startsAt >= endsAt) {
            return null;
        }
        // Regular ads need both a title and an action, while image-only banners may have neither.
        if (!imageOnly && (title == null || action == null)) {
            return null;
        }
        boolean primarySlot = type == AppOpsAd.Type.BANNER
                && "appops.primary_banner".equals(slotKey);
        // An image-only banner outside the primary banner slot keeps its action only if that
        // action opens a URL; any other action is cleared instead of rejecting the ad.
        if (imageOnly && !primarySlot && action != null
                && !(action instanceof AppOpsAction.OpenUrl)) {
            action = null;
        }
        // An absent `enabled` key means enabled, but a present key must read as true, otherwise
        // the placement is dropped.
        if (item.has("enabled") && !ConfigParser.booleanValue(item.get("enabled"), false)) {
            return null;
        }
        if ((type == AppOpsAd.Type.BANNER || type == AppOpsAd.Type.CROSS_PROMO) && imageUrl == null) {
            return null;
        }
        // Cross promotions need a target app name and an action that opens a URL, on top of the
        // image required just above.
        if (type == AppOpsAd.Type.CROSS_PROMO
                && (targetAppName == null || !(action instanceof AppOpsAction.OpenUrl))) {
            return null;
        }

        JsonObject frequency = ConfigParser.object(item.get("frequency"));
        // The default interval is 0 days for banners in the primary banner slot and 1 day
        // otherwise, and values outside 1 to 30 fall back to it; for example 45 becomes 1 in a
        // regular slot, and an explicit 0 stays 0 only in the primary banner slot.
        int defaultIntervalDays = primarySlot ? 0 : 1;
        long rawIntervalDays = frequency == null
                ? defaultIntervalDays
                : ConfigParser.integer(frequency.get("intervalDays"), defaultIntervalDays);
        int intervalDays = rawIntervalDays >= 1 && rawIntervalDays <= 30
                ? (int) rawIntervalDays : defaultIntervalDays;
        // Any label other than an exact match for the first literal, including a missing one,
        // becomes the second literal.
        String label = "推广".equals(ConfigParser.text(item.get("label"), 12)) ? "推广" : "广告";
        // Priority is capped at 999 before the cast, so a configured 5000 becomes 999; a missing
        // priority is 0.
        int priority = (int) Math.min(ConfigParser.integer(item.get("priority"), 0), 999);
        return new AppOpsAd(id, adId, slotKey, type, title,
                ConfigParser.text(item.get("description"), 160), imageUrl,
                ConfigParser.text(item.get("buttonText"), 32), targetAppName, label,
                priority, startsAt, endsAt, intervalDays, action, imageOnly);
    }

    /**
     * Maps the lowercase wire names to types; null or an unknown name gives null, which `readOne`
     * treats as an invalid placement.
     */
    private static AppOpsAd.Type type(String value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case "card": return AppOpsAd.Type.CARD;
            case "banner": return AppOpsAd.Type.BANNER;
            case "popup": return AppOpsAd.Type.POPUP;
            case "cross_promo": return AppOpsAd.Type.CROSS_PROMO;
            default: return null;
        }
    }
}
