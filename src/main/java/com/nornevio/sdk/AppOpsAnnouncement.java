/*
 * An immutable announcement holding its id, content revision, type, display mode, text, priority,
 * active window, dismissibility, repeat frequency, action and button text. AppOpsConfig filters
 * these by type, display mode and activeAt. AnnouncementFrequency keys its stored records by the
 * id and compares contentRevision with the stored shown and read revisions.
 */
package com.nornevio.sdk;

public final class AppOpsAnnouncement {
    public enum Type { GENERAL, MAINTENANCE, ACTIVITY }
    public enum DisplayMode { NOTICE_BAR, DIALOG }
    /**
     * PAGE_ENTRY passes on every check, and ONCE_PER_REVISION passes until the current revision
     * has been shown or read. DAILY passes once per day, as AnnouncementFrequency counts days.
     */
    public enum Frequency { PAGE_ENTRY, ONCE_PER_REVISION, DAILY }

    private final String id;
    /**
     * Raising this value makes a ONCE_PER_REVISION item showable again, and makes isRead false
     * until it is marked read again.
     */
    private final long contentRevision;
    private final Type type;
    private final DisplayMode displayMode;
    private final String title;
    private final String content;
    private final int priority;
    private final long startsAt;
    private final long endsAt;
    private final boolean dismissible;
    private final Frequency frequency;
    private final AppOpsAction action;
    private final String buttonText;

    AppOpsAnnouncement(String id, long contentRevision, Type type, DisplayMode displayMode,
                       String title, String content, int priority, long startsAt, long endsAt,
                       boolean dismissible, Frequency frequency, AppOpsAction action,
                       String buttonText) {
        this.id = id;
        this.contentRevision = contentRevision;
        this.type = type;
        this.displayMode = displayMode;
        this.title = title;
        this.content = content;
        this.priority = priority;
        this.startsAt = startsAt;
        this.endsAt = endsAt;
        this.dismissible = dismissible;
        this.frequency = frequency;
        this.action = action;
        this.buttonText = buttonText;
    }

    public String getId() { return id; }
    public long getContentRevision() { return contentRevision; }
    public Type getType() { return type; }
    public DisplayMode getDisplayMode() { return displayMode; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public int getPriority() { return priority; }
    public long getStartsAtMillis() { return startsAt; }
    public long getEndsAtMillis() { return endsAt; }
    public boolean isDismissible() { return dismissible; }
    public Frequency getFrequency() { return frequency; }
    public AppOpsAction getAction() { return action; }
    public String getButtonText() { return buttonText; }

    /**
     * The same half-open window as AppOpsAd: startsAt counts as active, endsAt does not.
     */
    boolean activeAt(long nowMillis) {
        return startsAt <= nowMillis && nowMillis < endsAt;
    }
}
