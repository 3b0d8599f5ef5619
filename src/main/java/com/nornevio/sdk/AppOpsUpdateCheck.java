/*
 * Reduces a parsed config, the installed version code and a previously skipped version code to one
 * Status plus the update, through evaluate. The checks run in a fixed priority order, so an
 * earlier condition hides every later one. hasActionableUpdate groups four statuses; SKIPPED,
 * NO_UPDATE, UPDATE_DISABLED and CONFIG_UNAVAILABLE fall outside it.
 */
package com.nornevio.sdk;

public final class AppOpsUpdateCheck {
    public enum Status {
        NO_UPDATE, UPDATE_AVAILABLE, IMPORTANT_UPDATE, BELOW_MIN_SUPPORTED,
        FORCE_UPDATE_REQUIRED, UPDATE_DISABLED, CONFIG_UNAVAILABLE, SKIPPED
    }

    private final Status status;
    private final AppOpsUpdate update;

    private AppOpsUpdateCheck(Status status, AppOpsUpdate update) {
        this.status = status;
        this.update = update;
    }

    public Status getStatus() { return status; }
    public AppOpsUpdate getUpdate() { return update; }

    /** True when the status calls for offering the update to the user. */
    public boolean hasActionableUpdate() {
        return status == Status.UPDATE_AVAILABLE || status == Status.IMPORTANT_UPDATE
                || status == Status.BELOW_MIN_SUPPORTED
                || status == Status.FORCE_UPDATE_REQUIRED;
    }

    static AppOpsUpdateCheck evaluate(AppOpsConfig config, long installed,
                                      long skipped) {
        // The update is attached even to CONFIG_UNAVAILABLE and UPDATE_DISABLED results whenever a
        // config exists.
        AppOpsUpdate update = config == null ? null : config.getUpdate();
        // An installed code below 1 is treated as unknown, the same as having no config.
        if (config == null || installed < 1) {
            return new AppOpsUpdateCheck(Status.CONFIG_UNAVAILABLE, update);
        }
        if (!config.isFeatureEnabled(AppOpsConfig.Feature.UPDATES)) {
            return new AppOpsUpdateCheck(Status.UPDATE_DISABLED, update);
        }
        if (update == null) {
            return new AppOpsUpdateCheck(Status.CONFIG_UNAVAILABLE, null);
        }
        if (installed >= update.getLatestVersionCode()) {
            return new AppOpsUpdateCheck(Status.NO_UPDATE, update);
        }
        // Force is checked before the minimum, so installed 5 with min 10 and a forced update
        // reports FORCE_UPDATE_REQUIRED.
        if (update.isForceUpdate()) {
            return new AppOpsUpdateCheck(Status.FORCE_UPDATE_REQUIRED, update);
        }
        if (installed < update.getMinSupportedVersionCode()) {
            return new AppOpsUpdateCheck(Status.BELOW_MIN_SUPPORTED, update);
        }
        if (update.getLevel() == AppOpsUpdate.Level.IMPORTANT) {
            return new AppOpsUpdateCheck(Status.IMPORTANT_UPDATE, update);
        }
        // Skipping only affects normal-level updates at or above the minimum. With installed 10
        // and latest 12, skipped 12 gives SKIPPED, while skipped 11 gives UPDATE_AVAILABLE.
        if (skipped == update.getLatestVersionCode()) {
            return new AppOpsUpdateCheck(Status.SKIPPED, update);
        }
        return new AppOpsUpdateCheck(Status.UPDATE_AVAILABLE, update);
    }
}
