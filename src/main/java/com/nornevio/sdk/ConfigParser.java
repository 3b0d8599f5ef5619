/*
 * Turns downloaded AppOps config text into an AppOpsConfig. readDocument strictly parses the text
 * into one JSON object. parse then checks the mandatory fields and app identity, throwing
 * ConfigException with a Failure reason, while optional sections (ui slots, controls, actions,
 * ads, update, announcements) are read leniently, dropping bad items instead of failing. The small
 * readers text, integer, booleanValue, https and utcMillis return null or a fallback for wrong
 * types, and AppOpsUpdate uses them too. sameDocument compares two parsed documents by structure.
 */
package com.nornevio.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class ConfigParser {
    /**
     * 524,288, compared against the string's character count in readDocument.
     */
    static final int MAX_BYTES = 512 * 1024;
    /**
     * Any icon outside this list is replaced with "info" when an entry is built.
     */
    private static final List<String> ICONS = Arrays.asList(
            "group", "link", "gift", "app", "info", "download", "help", "message");

    private ConfigParser() {
    }

    static AppOpsConfig parse(String raw, AppOpsOptions options, String packageName) {
        return parse(readDocument(raw), options, packageName);
    }

    static JsonObject readDocument(String raw) {
        // A null body is reported as JSON_FORMAT rather than raising a NullPointerException.
        if (raw == null) throw new ConfigException(AppOpsClient.Failure.JSON_FORMAT);
        if (raw.length() > MAX_BYTES) {
            throw new ConfigException(AppOpsClient.Failure.RESPONSE_TOO_LARGE);
        }
        JsonElement root;
        try (JsonReader reader = new JsonReader(new StringReader(raw))) {
            // Strict mode rejects Gson's lenient extensions, such as comments and unquoted
            // strings.
            reader.setStrictness(Strictness.STRICT);
            // Empty or whitespace-only input fails as JSON_FORMAT before any parsing.
            if (reader.peek() == JsonToken.END_DOCUMENT) {
                throw new ConfigException(AppOpsClient.Failure.JSON_FORMAT);
            }
            root = JsonParser.parseReader(reader);
            // Trailing content after the first value, such as "{} {}", is rejected.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new ConfigException(AppOpsClient.Failure.JSON_FORMAT);
            }
        } catch (IOException | JsonParseException exception) {
            throw new ConfigException(AppOpsClient.Failure.JSON_FORMAT);
        }
        // Well-formed JSON that is not an object, such as an array, is a SCHEMA failure rather
        // than a format failure.
        JsonObject result = object(root);
        if (result == null) throw invalid();
        return result;
    }

    static AppOpsConfig parse(
            JsonObject root, AppOpsOptions options, String packageName) {

        String appKey = text(root.get("appKey"), 64);
        long revision = integer(root.get("revision"), -1);
        String publishedAt = text(root.get("publishedAt"), 32);
        JsonObject app = object(root.get("app"));
        JsonObject features = object(root.get("features"));
        // A missing schemaVersion or revision reads as -1 and fails; revision must be at least 1.
        if (integer(root.get("schemaVersion"), -1) != 1 || appKey == null
                || revision < 1 || utcMillis(publishedAt) == null || app == null
                || features == null
                || !"android".equals(text(app.get("platform"), 16))
                || text(app.get("packageName"), 255) == null) {
            throw invalid();
        }
        // Kept apart from the schema checks: a valid document for another app key or package
        // yields APP_IDENTITY. packageName must be non-null.
        if (!options.appKey.equals(appKey)
                || !packageName.equals(text(app.get("packageName"), 255))) {
            throw new ConfigException(AppOpsClient.Failure.APP_IDENTITY);
        }
        String safeName = text(app.get("name"), 80);
        if (safeName == null) throw invalid();
        // Each flag must be a real JSON boolean; the string "true" or a missing field throws
        // SCHEMA.
        boolean appEnabled = requiredBoolean(app, "enabled");
        boolean ads = requiredBoolean(features, "ads");
        boolean updates = requiredBoolean(features, "updates");
        boolean announcements = requiredBoolean(features, "announcements");

        // LinkedHashMap keeps insertion order: document order for slots, and registration-set
        // iteration order for controls.
        Map<String, AppOpsConfig.Slot> ui = new LinkedHashMap<>();
        Map<String, AppOpsConfig.Control> controls = new LinkedHashMap<>();
        JsonObject uiRoot = object(root.get("ui"));
        // A missing ui section or a version other than 1 leaves both maps empty without failing
        // the document.
        if (uiRoot != null && integer(uiRoot.get("version"), -1) == 1) {
            JsonObject slots = object(uiRoot.get("slots"));
            if (slots != null) {
                for (Map.Entry<String, JsonElement> item : slots.entrySet()) {
                    // At most 24 slots are kept; skipped invalid keys do not count toward the
                    // limit.
                    if (ui.size() >= 24) break;
                    String key = item.getKey();
                    JsonObject value = object(item.getValue());
                    if (AppOpsOptions.validKey(key) && value != null) {
                        ui.put(key, slot(key, value, options));
                    }
                }
            }
            JsonObject configuredControls = object(uiRoot.get("controls"));
            if (configuredControls != null) {
                // Iterating the registered keys means controls present in the config but not
                // registered are ignored.
                for (String key : options.controls) {
                    JsonObject value = object(configuredControls.get(key));
                    if (value != null) controls.put(key, control(value, options));
                }
            }
        }

        // Ads, update and announcements are parsed leniently; AppOpsUpdate.parse gives null for a
        // missing or invalid update block.
        return new AppOpsConfig(appKey, revision, publishedAt, safeName,
                packageName, appEnabled,
                ads,
                updates,
                announcements,
                ui, controls,
                AdParser.read(root.get("ads"), options),
                AppOpsUpdate.parse(root.get("update")),
                AnnouncementParser.read(root.get("announcements"), options),
                AdParser.managedSlots(root.get("ads")));
    }

    private static AppOpsConfig.Slot slot(
            String key, JsonObject object, AppOpsOptions options) {

        String rawLayout = text(object.get("layout"), 20);
        AppOpsConfig.Layout layout = "grid".equals(rawLayout)
                ? AppOpsConfig.Layout.GRID
                : "horizontal".equals(rawLayout)
                ? AppOpsConfig.Layout.HORIZONTAL : AppOpsConfig.Layout.LIST;
        // An unknown layout becomes LIST. GRID accepts 2–4 columns, else uses 3; for example, grid
        // with 6 gives 3, and other layouts always get 1.
        long requestedColumns = integer(object.get("columns"), 3);
        int columns = layout == AppOpsConfig.Layout.GRID
                ? requestedColumns >= 2 && requestedColumns <= 4
                ? (int) requestedColumns : 3 : 1;
        List<AppOpsConfig.Entry> entries = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        int unsupported = 0;
        JsonElement entriesValue = object.get("entries");
        if (entriesValue instanceof JsonArray) {
            for (JsonElement value : entriesValue.getAsJsonArray()) {
                // At most 20 entries are kept; skipped entries do not count.
                if (entries.size() >= 20) break;
                JsonObject entry = object(value);
                // An entry must be explicitly visible: true, or it is dropped.
                if (entry == null || !booleanValue(entry.get("visible"), false)) {
                    continue;
                }
                String id = text(entry.get("id"), 64);
                String title = text(entry.get("title"), 60);
                // The first kept id wins. Because an id is recorded only after its action is
                // accepted, a later duplicate can still be kept when the earlier one had an
                // unusable action.
                if (!AppOpsOptions.validKey(id) || title == null
                        || identities.contains(id)) {
                    continue;
                }
                AppOpsAction action = action(entry.get("action"), options);
                if (action == null) {
                    // Counts only entries whose id and title were valid but whose action was
                    // rejected.
                    unsupported++;
                    continue;
                }
                identities.add(id);
                String icon = text(entry.get("icon"), 24);
                entries.add(new AppOpsConfig.Entry(id, title,
                        text(entry.get("description"), 120),
                        ICONS.contains(icon) ? icon : "info",
                        integer(entry.get("order"), 0), action));
            }
        }
        // Sorting by order, then id, gives a deterministic order even when order values tie or are
        // missing (0).
        entries.sort(Comparator
                .comparingLong(AppOpsConfig.Entry::getOrder)
                .thenComparing(AppOpsConfig.Entry::getId));
        // A slot is disabled unless enabled is explicitly true.
        return new AppOpsConfig.Slot(key, booleanValue(object.get("enabled"), false),
                layout, columns, integer(object.get("order"), 0), entries, unsupported);
    }

    private static AppOpsConfig.Control control(JsonObject object, AppOpsOptions options) {
        String visibility = text(object.get("visibility"), 16);
        // Any value other than "show" or "hide" means DEFAULT.
        AppOpsConfig.Visibility mode = "show".equals(visibility)
                ? AppOpsConfig.Visibility.SHOW
                : "hide".equals(visibility) ? AppOpsConfig.Visibility.HIDE
                : AppOpsConfig.Visibility.DEFAULT;
        // The title and action may be null; the control is still kept.
        return new AppOpsConfig.Control(mode, text(object.get("title"), 60),
                action(object.get("action"), options));
    }

    static AppOpsAction action(JsonElement element, AppOpsOptions options) {
        JsonObject action = object(element);
        if (action == null) return null;
        String type = text(action.get("type"), 24);
        if (type == null) return null;
        switch (type) {
            case "open_internal":
                String routeId = text(action.get("routeId"), 64);
                // The route must have been registered with allowRoute; a missing routeId is never
                // contained, so it yields null.
                return options.routes.contains(routeId)
                        ? new AppOpsAction.OpenInternal(routeId) : null;
            case "open_url":
                String url = https(action.get("url"));
                return url == null ? null : new AppOpsAction.OpenUrl(url);
            case "join_qq_group":
                String group = text(action.get("groupNumber"), 12);
                // 5 to 12 digits with no leading zero.
                return group != null && group.matches("[1-9][0-9]{4,11}")
                        ? new AppOpsAction.JoinQqGroup(group) : null;
            case "copy_text":
                String copyText = text(action.get("text"), 400);
                return copyText == null ? null : new AppOpsAction.CopyText(copyText);
            case "show_qr":
                String title = text(action.get("title"), 60);
                String description = text(action.get("description"), 160);
                String image = https(action.get("imageUrl"));
                // copyText and hint are optional and may be null.
                return title == null || description == null || image == null
                        ? null : new AppOpsAction.ShowQr(title, description, image,
                        text(action.get("copyText"), 400), text(action.get("hint"), 160));
            default:
                return null;
        }
    }

    /**
     * Returns the ASCII form only for https URLs. A non-string value, an http URL or a malformed
     * or over-long URL gives null, because webUri's IllegalArgumentException is caught.
     */
    static String https(JsonElement value) {
        try {
            URI uri = AppOpsOptions.webUri(text(value, 1024));
            return "https".equalsIgnoreCase(uri.getScheme())
                    ? uri.toASCIIString() : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    static boolean sameDocument(JsonObject first, JsonObject second) {
        // An explicit stack replaces recursion, so nesting depth does not grow the call stack.
        // keySet equality ignores key order.
        ArrayDeque<JsonElement[]> pending = new ArrayDeque<>();
        pending.push(new JsonElement[]{first, second});
        while (!pending.isEmpty()) {
            JsonElement[] pair = pending.pop();
            JsonElement left = pair[0];
            JsonElement right = pair[1];
            if (left.isJsonObject() && right.isJsonObject()) {
                JsonObject leftObject = left.getAsJsonObject();
                JsonObject rightObject = right.getAsJsonObject();
                if (!leftObject.keySet().equals(rightObject.keySet())) return false;
                for (String key : leftObject.keySet()) {
                    pending.push(new JsonElement[]{leftObject.get(key),
                            rightObject.get(key)});
                }
            } else if (left.isJsonArray() && right.isJsonArray()) {
                JsonArray leftArray = left.getAsJsonArray();
                JsonArray rightArray = right.getAsJsonArray();
                if (leftArray.size() != rightArray.size()) return false;
                for (int index = 0; index < leftArray.size(); index++) {
                    pending.push(new JsonElement[]{leftArray.get(index),
                            rightArray.get(index)});
                }
            } else if (!left.equals(right)
                    || left.isJsonPrimitive()
                    && left.getAsJsonPrimitive().isNumber()
                    && !left.getAsString().equals(right.getAsString())) {
                // Reached when kinds differ or primitives are unequal. Numbers must also match in
                // text, so 1 and 1.0 count as different.
                return false;
            }
        }
        return true;
    }

    static JsonObject object(JsonElement value) {
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    /**
     * Blank strings and strings over max become null; numbers and booleans are never turned into
     * text.
     */
    static String text(JsonElement value, int max) {
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isString()) return null;
        String result = value.getAsString();
        return result.length() <= max && !result.trim().isEmpty() ? result : null;
    }

    static long integer(JsonElement value, long fallback) {
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()) return fallback;
        String token = value.getAsString();
        // Only plain non-negative integers of up to 16 digits pass; "-1", "1.0", "1e3" and "007"
        // fall back.
        if (!token.matches("0|[1-9][0-9]{0,15}")) return fallback;
        long result = Long.parseLong(token);
        // Values above 9_007_199_254_740_991 (2^53 − 1), such as 9007199254740992, fall back.
        return result <= 9_007_199_254_740_991L ? result : fallback;
    }

    static boolean booleanValue(JsonElement value, boolean fallback) {
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : fallback;
    }

    private static boolean requiredBoolean(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isBoolean()) throw invalid();
        return value.getAsBoolean();
    }

    static Long utcMillis(String value) {
        if (value == null
                || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{3})?Z")) {
            return null;
        }
        // A 24-character value is the millisecond form, e.g. "2024-01-02T03:04:05.678Z".
        SimpleDateFormat formatter = new SimpleDateFormat(
                value.length() == 24 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                        : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over; parse with a ParsePosition returns null on failure rather than throwing.
        formatter.setLenient(false);
        Date date = formatter.parse(value, new ParsePosition(0));
        return date == null ? null : date.getTime();
    }

    private static ConfigException invalid() {
        return new ConfigException(AppOpsClient.Failure.SCHEMA);
    }

    /**
     * An unchecked exception whose message is the Failure name and whose reason field carries the
     * same value for callers to read.
     */
    static final class ConfigException extends IllegalArgumentException {
        final AppOpsClient.Failure reason;

        ConfigException(AppOpsClient.Failure reason) {
            super(reason.name());
            this.reason = reason;
        }
    }
}
