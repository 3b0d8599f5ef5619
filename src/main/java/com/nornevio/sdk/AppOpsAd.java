/*
 * An immutable ad placement holding its slot key, type, display text and image, priority, active
 * time window, repeat interval in days, and the action to run. AppOpsConfig filters these by slot,
 * type and activeAt, and scans their start and end times for the next point where that result
 * changes.
 */
package com.nornevio.sdk;

public final class AppOpsAd {
    public enum Type { BANNER, CARD, POPUP, CROSS_PROMO }

    private final String id;
    private final String adId;
    private final String slotKey;
    private final Type type;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String buttonText;
    private final String targetAppName;
    private final String label;
    private final int priority;
    /**
     * Both bounds are milliseconds on the same clock as the nowMillis passed to activeAt.
     */
    private final long startsAt;
    private final long endsAt;
    private final int intervalDays;
    private final AppOpsAction action;
    private final boolean imageOnly;

    AppOpsAd(String id, String adId, String slotKey, Type type, String title, String description,
             String imageUrl, String buttonText, String targetAppName, String label, int priority,
             long startsAt, long endsAt, int intervalDays, AppOpsAction action, boolean imageOnly) {
        this.id = id;
        this.adId = adId;
        this.slotKey = slotKey;
        this.type = type;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.buttonText = buttonText;
        this.targetAppName = targetAppName;
        this.label = label;
        this.priority = priority;
        this.startsAt = startsAt;
        this.endsAt = endsAt;
        this.intervalDays = intervalDays;
        this.action = action;
        this.imageOnly = imageOnly;
    }

    public String getId() { return id; }
    public String getAdId() { return adId; }
    public String getSlotKey() { return slotKey; }
    public Type getType() { return type; }
    public boolean isImageOnly() { return imageOnly; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getButtonText() { return buttonText; }
    public String getTargetAppName() { return targetAppName; }
    public String getLabel() { return label; }
    public int getPriority() { return priority; }
    public long getStartsAtMillis() { return startsAt; }
    public long getEndsAtMillis() { return endsAt; }
    public int getIntervalDays() { return intervalDays; }
    /**
     * True only for BANNER ads in the primary banner slot with intervalDays above zero. A banner
     * there with intervalDays 0 is not limited.
     */
    boolean isLimitedBanner() {
        return type == Type.BANNER
                && AppOpsConfig.PRIMARY_BANNER.equals(slotKey)
                && intervalDays > 0;
    }
    public AppOpsAction getAction() { return action; }

    /**
     * A half-open window: with startsAt 1000 and endsAt 2000, the ad is active at 1000 and 1999
     * but not at 2000. An ad whose endsAt is not after startsAt is never active.
     */
    boolean activeAt(long nowMillis) {
        return startsAt <= nowMillis && nowMillis < endsAt;
    }
}
