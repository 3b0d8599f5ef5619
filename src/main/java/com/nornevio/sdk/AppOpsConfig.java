/*
 * An immutable snapshot of an app's operations settings: a master enable flag, per-feature flags,
 * keyed slots of entries, named controls, ad placements, an update, and announcements. When the
 * master flag is off, the slot, control, ad and announcement lookups return null or empty, and
 * getSlotStatus returns APP_DISABLED. Feature flags additionally gate ads and announcements, whose
 * lists are filtered by the caller's time. nextAdBoundary and nextAnnouncementBoundary give the
 * next instant at which those filtered lists can change, so a caller knows when to query again.
 */
package com.nornevio.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppOpsConfig {
    /**
     * Slot keys the class itself knows. PRIMARY_BANNER and PRIMARY_RECOMMENDATION are looked up in
     * managedAdSlots and PAGE_ENTRIES in slots; AppOpsAd.isLimitedBanner also tests
     * PRIMARY_BANNER.
     */
    static final String PRIMARY_BANNER = "appops.primary_banner";
    static final String PRIMARY_RECOMMENDATION = "appops.primary_recommendation";
    static final String PAGE_ENTRIES = "appops.page_entries";

    public enum Visibility { DEFAULT, SHOW, HIDE }
    public enum SlotStatus { APP_DISABLED, MISSING, DISABLED, EMPTY, READY }

    public enum Layout { GRID, HORIZONTAL, LIST }

    public enum Feature { ADS, UPDATES, ANNOUNCEMENTS }

    public static final class Entry {
        private final String id;
        private final String title;
        private final String description;
        private final String icon;
        private final long order;
        private final AppOpsAction action;

        Entry(String id, String title, String description, String icon, long order, AppOpsAction action) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.order = order;
            this.action = action;
        }

        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getDescription() { return description; }
        public String getIcon() { return icon; }
        public long getOrder() { return order; }
        public AppOpsAction getAction() { return action; }
    }

    /**
     * The enabled flag has no getter; it is read through getSlot and getSlotStatus on the
     * enclosing config.
     */
    public static final class Slot {
        private final String slotKey;
        private final boolean enabled;
        private final Layout layout;
        private final int columns;
        private final long order;
        private final List<Entry> entries;
        private final int rejectedActionCount;

        Slot(String slotKey, boolean enabled, Layout layout, int columns, long order, List<Entry> entries,
                int rejectedActionCount) {
            this.slotKey = slotKey;
            this.enabled = enabled;
            this.layout = layout;
            this.columns = columns;
            this.order = order;
            // A read-only view, so getEntries callers cannot add or remove entries.
            this.entries = Collections.unmodifiableList(entries);
            this.rejectedActionCount = rejectedActionCount;
        }

        public String getSlotKey() { return slotKey; }
        public Layout getLayout() { return layout; }
        public int getColumns() { return columns; }
        public long getOrder() { return order; }
        public List<Entry> getEntries() { return entries; }
        public int getRejectedActionCount() { return rejectedActionCount; }
    }

    public static final class Control {
        private final Visibility visibility;
        private final String title;
        private final AppOpsAction action;

        Control(Visibility visibility, String title, AppOpsAction action) {
            this.visibility = visibility;
            this.title = title;
            this.action = action;
        }

        public Visibility getVisibility() { return visibility; }
        /**
         * SHOW is always visible and HIDE never is. DEFAULT follows hostDefault, so DEFAULT with
         * hostDefault false is hidden.
         */
        public boolean isVisible(boolean hostDefault) {
            return visibility == Visibility.SHOW
                    || (visibility == Visibility.DEFAULT && hostDefault);
        }
        public String getTitle() { return title; }
        public AppOpsAction getAction() { return action; }
    }

    private final String appKey;
    private final long revision;
    private final String publishedAt;
    private final String appName;
    private final String packageName;
    private final boolean enabled;
    private final boolean ads;
    private final boolean updates;
    private final boolean announcements;
    private final Map<String, Slot> slots;
    private final Map<String, Control> controls;
    private final List<AppOpsAd> placements;
    private final AppOpsUpdate update;
    private final List<AppOpsAnnouncement> announcementItems;
    /**
     * Slot keys checked by hasPrimaryBanner and hasPrimaryRecommendation, kept separate from the
     * slots map.
     */
    private final Set<String> managedAdSlots;

    AppOpsConfig(String appKey, long revision, String publishedAt, String appName, String packageName,
                 boolean enabled, boolean ads, boolean updates, boolean announcements,
                 Map<String, Slot> slots, Map<String, Control> controls, List<AppOpsAd> placements,
                 AppOpsUpdate update, List<AppOpsAnnouncement> announcementItems, Set<String> managedAdSlots) {
        this.appKey = appKey;
        this.revision = revision;
        this.publishedAt = publishedAt;
        this.appName = appName;
        this.packageName = packageName;
        this.enabled = enabled;
        this.ads = ads;
        this.updates = updates;
        this.announcements = announcements;
        this.slots = Collections.unmodifiableMap(slots);
        this.controls = Collections.unmodifiableMap(controls);
        this.placements = placements;
        this.update = update;
        this.announcementItems = announcementItems;
        this.managedAdSlots = managedAdSlots;
    }

    /**
     * Constant: every instance reports schema version 1, and getPlatform likewise always returns
     * "android".
     */
    public int getSchemaVersion() { return 1; }
    public String getAppKey() { return appKey; }
    public long getRevision() { return revision; }
    public String getPublishedAt() { return publishedAt; }
    public String getAppName() { return appName; }
    public String getPackageName() { return packageName; }
    public String getPlatform() { return "android"; }
    public boolean isEnabled() { return enabled; }
    public AppOpsUpdate getUpdate() { return update; }

    /**
     * A null type or mode matches every item, and items keep the order of announcementItems.
     * Returns an empty list when the master flag or the announcements flag is off.
     */
    public List<AppOpsAnnouncement> getAnnouncements(AppOpsAnnouncement.Type type,
                                                     AppOpsAnnouncement.DisplayMode mode,
                                                     long nowMillis) {
        if (!isFeatureEnabled(Feature.ANNOUNCEMENTS)) return Collections.emptyList();
        List<AppOpsAnnouncement> result = new ArrayList<>();
        for (AppOpsAnnouncement item : announcementItems) {
            if ((type == null || type == item.getType())
                    && (mode == null || mode == item.getDisplayMode())
                    && item.activeAt(nowMillis)) result.add(item);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Finds the earliest start or end strictly after nowMillis over all announcements, regardless
     * of type or mode, since crossing either changes what getAnnouncements returns. For example,
     * at now 100 with windows [50, 200) and [150, 300), the candidates are 150, 200 and 300,
     * giving 150. Returns 0 when nothing lies ahead or announcements are off.
     */
    long nextAnnouncementBoundary(long nowMillis) {
        if (!isFeatureEnabled(Feature.ANNOUNCEMENTS)) return 0;
        long next = Long.MAX_VALUE;
        for (AppOpsAnnouncement item : announcementItems) {
            if (item.getStartsAtMillis() > nowMillis) next = Math.min(next, item.getStartsAtMillis());
            if (item.getEndsAtMillis() > nowMillis) next = Math.min(next, item.getEndsAtMillis());
        }
        return next == Long.MAX_VALUE ? 0 : next;
    }

    /**
     * The master flag wins over every feature flag.
     */
    public boolean isFeatureEnabled(Feature feature) {
        if (!enabled) return false;
        switch (feature) {
            case ADS: return ads;
            case UPDATES: return updates;
            case ANNOUNCEMENTS: return announcements;
            default: return false;
        }
    }

    /**
     * Null when the app is disabled, the key is unknown, or the slot is disabled.
     */
    public Slot getSlot(String slotKey) {
        Slot slot = enabled ? slots.get(slotKey) : null;
        return slot == null || !slot.enabled ? null : slot;
    }

    /**
     * Checks run in order, so a disabled app reports APP_DISABLED even for a missing slot. A
     * disabled slot reports DISABLED even if it has entries.
     */
    public SlotStatus getSlotStatus(String slotKey) {
        if (!enabled) return SlotStatus.APP_DISABLED;
        Slot slot = slots.get(slotKey);
        if (slot == null) return SlotStatus.MISSING;
        if (!slot.enabled) return SlotStatus.DISABLED;
        return slot.entries.isEmpty() ? SlotStatus.EMPTY : SlotStatus.READY;
    }

    /**
     * Includes disabled slots and ignores the master flag. The set is a read-only view of the
     * map's keys.
     */
    public Set<String> getSlotKeys() { return slots.keySet(); }

    /**
     * Every case where getSlot returns null gives an empty list.
     */
    public List<Entry> getEntries(String slotKey) {
        Slot slot = getSlot(slotKey);
        return slot == null ? Collections.emptyList() : slot.entries;
    }

    /**
     * Reads only managedAdSlots, so it ignores both the master flag and the ads feature flag.
     */
    public boolean hasPrimaryBanner() {
        return managedAdSlots.contains(PRIMARY_BANNER);
    }

    public boolean hasPrimaryRecommendation() {
        return managedAdSlots.contains(PRIMARY_RECOMMENDATION);
    }

    /**
     * True whenever the key exists, even when getPageEntries would return empty because the slot
     * or the app is disabled.
     */
    public boolean hasPageEntries() {
        return slots.containsKey(PAGE_ENTRIES);
    }

    public List<Entry> getPageEntries() {
        return getEntries(PAGE_ENTRIES);
    }

    /**
     * Null for an unknown key or when the app is disabled.
     */
    public Control getControl(String controlKey) {
        return enabled ? controls.get(controlKey) : null;
    }

    /**
     * Keeps ads that are active at nowMillis and whose slot key equals slotKey exactly. When type
     * is non-null, the ad's type must also match. Order follows placements.
     */
    public List<AppOpsAd> getAds(String slotKey, AppOpsAd.Type type, long nowMillis) {
        if (!isFeatureEnabled(Feature.ADS)) return Collections.emptyList();
        List<AppOpsAd> result = new ArrayList<>();
        for (AppOpsAd ad : placements) {
            if (ad.getSlotKey().equals(slotKey) && (type == null || ad.getType() == type)
                    && ad.activeAt(nowMillis)) {
                result.add(ad);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * The same search as nextAnnouncementBoundary, across every placement in all slots. 0 means
     * there is no future boundary or ads are off.
     */
    long nextAdBoundary(long nowMillis) {
        if (!isFeatureEnabled(Feature.ADS)) return 0;
        long next = Long.MAX_VALUE;
        for (AppOpsAd ad : placements) {
            if (ad.getStartsAtMillis() > nowMillis) {
                next = Math.min(next, ad.getStartsAtMillis());
            }
            if (ad.getEndsAtMillis() > nowMillis) {
                next = Math.min(next, ad.getEndsAtMillis());
            }
        }
        return next == Long.MAX_VALUE ? 0 : next;
    }
}
