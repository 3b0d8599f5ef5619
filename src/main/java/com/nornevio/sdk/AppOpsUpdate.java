/*
 * Represents the update block of a config document as an immutable value, created only through
 * parse. parse reads fields with ConfigParser's lenient readers, which give null or a fallback for
 * wrong types, then returns null rather than throwing when any required field is missing or a rule
 * between fields fails. The download type decides which integrity fields are allowed.
 * AppOpsUpdateCheck.evaluate compares the version codes against the installed app.
 */
package com.nornevio.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Parsed v1 update object. */
public final class AppOpsUpdate {
    public enum Level { NORMAL, IMPORTANT }
    /**
     * DIRECT_APK requires a sha256 and allows a file size; WEB_PAGE allows neither.
     */
    public enum DownloadType { WEB_PAGE, DIRECT_APK }

    private final String latestVersionName;
    private final long latestVersionCode;
    private final String releaseNotes;
    private final Level level;
    private final boolean forceUpdate;
    private final long minSupportedVersionCode;
    private final DownloadType downloadType;
    private final String downloadUrl;
    private final String sha256;
    /**
     * Boxed so that it can be null when the field is absent or JSON null.
     */
    private final Long fileSizeBytes;
    private final String publishedAt;

    private AppOpsUpdate(String latestVersionName, long latestVersionCode,
                         String releaseNotes, Level level, boolean forceUpdate,
                         long minSupportedVersionCode, DownloadType downloadType,
                         String downloadUrl, String sha256, Long fileSizeBytes,
                         String publishedAt) {
        this.latestVersionName = latestVersionName;
        this.latestVersionCode = latestVersionCode;
        this.releaseNotes = releaseNotes;
        this.level = level;
        this.forceUpdate = forceUpdate;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.downloadType = downloadType;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.fileSizeBytes = fileSizeBytes;
        this.publishedAt = publishedAt;
    }

    public String getLatestVersionName() { return latestVersionName; }
    public long getLatestVersionCode() { return latestVersionCode; }
    public String getReleaseNotes() { return releaseNotes; }
    public Level getLevel() { return level; }
    public boolean isForceUpdate() { return forceUpdate; }
    public long getMinSupportedVersionCode() { return minSupportedVersionCode; }
    public DownloadType getDownloadType() { return downloadType; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getSha256() { return sha256; }
    public Long getFileSizeBytes() { return fileSizeBytes; }
    public String getPublishedAt() { return publishedAt; }

    static AppOpsUpdate parse(JsonElement value) {
        JsonObject root = ConfigParser.object(value);
        // The version must be exactly 1; a missing or non-integer value reads as 0 and fails.
        if (root == null || ConfigParser.integer(root.get("version"), 0) != 1) return null;

        String name = ConfigParser.text(root.get("latestVersionName"), 64);
        long code = ConfigParser.integer(root.get("latestVersionCode"), 0);
        long min = ConfigParser.integer(root.get("minSupportedVersionCode"), 0);
        String levelRaw = ConfigParser.text(root.get("updateLevel"), 16);
        // Only the exact lowercase strings map; "Normal" gives null, and the whole update is then
        // rejected.
        Level level = "normal".equals(levelRaw) ? Level.NORMAL
                : "important".equals(levelRaw) ? Level.IMPORTANT : null;
        String typeRaw = ConfigParser.text(root.get("downloadType"), 16);
        DownloadType type = "web_page".equals(typeRaw) ? DownloadType.WEB_PAGE
                : "direct_apk".equals(typeRaw) ? DownloadType.DIRECT_APK : null;
        // https returns null for http or invalid URLs, so web-page links must be HTTPS as well.
        String url = ConfigParser.https(root.get("downloadUrl"));
        String publishedAt = ConfigParser.text(root.get("publishedAt"), 32);
        // Requires 1 ≤ code ≤ Integer.MAX_VALUE and 1 ≤ min ≤ code, and publishedAt must parse as
        // a UTC timestamp; code 42 with min 40 passes, but min 43 fails.
        if (name == null || code < 1 || code > Integer.MAX_VALUE || min < 1
                || min > code || level == null || type == null || url == null
                || ConfigParser.utcMillis(publishedAt) == null) return null;

        // Notes are optional; a missing, blank or over-3000-character value ends up as "".
        String notes = ConfigParser.text(root.get("releaseNotes"), 3000);
        String sha256 = ConfigParser.text(root.get("sha256"), 64);
        JsonElement fileValue = root.get("fileSizeBytes");
        // A non-integer such as 1.5 or "12" falls back to 0. DIRECT_APK then rejects it as below
        // 1, and WEB_PAGE rejects any non-null size.
        Long fileSize = fileValue == null || fileValue.isJsonNull()
                ? null : ConfigParser.integer(fileValue, 0);
        if (type == DownloadType.DIRECT_APK) {
            // The regex requires exactly 64 hex characters. The value is stored lowercased, and a
            // size of 0 or below is rejected.
            if (sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")
                    || (fileSize != null && fileSize < 1)) {
                return null;
            }
            sha256 = sha256.toLowerCase(Locale.ROOT);
        } else if ((root.get("sha256") != null && !root.get("sha256").isJsonNull())
                || fileSize != null) {
            // This tests the raw element rather than the parsed string, so even a blank or
            // over-long sha256 string rejects a web-page update.
            return null;
        }

        // forceUpdate defaults to false when it is missing or not a boolean.
        return new AppOpsUpdate(name, code, notes == null ? "" : notes,
                level, ConfigParser.booleanValue(root.get("forceUpdate"), false), min,
                type, url, sha256, fileSize, publishedAt);
    }
}
