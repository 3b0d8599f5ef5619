/*
 * Holds the host app's installed version and a stored "skipped" update code, and asks
 * AppOpsUpdateCheck whether an update should be offered. forApp reads the version from the package
 * manager and keeps the skipped code in SharedPreferences. The constructor accepts any
 * supplier/consumer pair, so the storage can be replaced. check evaluates a config against the
 * installed code, and skip saves a code only while check still offers exactly that version.
 */
package com.nornevio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

final class HostUpdates {

    private static final String SKIPPED = "update.skippedVersionCode";

    final String versionName;
    final long versionCode;
    private final LongSupplier readSkipped;
    private final LongConsumer saveSkipped;

    HostUpdates(String versionName, long versionCode,
                LongSupplier readSkipped, LongConsumer saveSkipped) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.readSkipped = readSkipped;
        this.saveSkipped = saveSkipped;
    }

    static HostUpdates forApp(Context context, SharedPreferences prefs) {
        String versionName = null;
        long versionCode = 0L;
        // If the package lookup fails, versionName stays null and versionCode stays 0, and the
        // object is still built.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = versionCode(packageInfo);
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
        }
        return new HostUpdates(
                versionName,
                versionCode,
                () -> {
                    // A value stored under the key with another type makes getLong throw
                    // ClassCastException, which is read as "nothing skipped".
                    try {
                        return prefs.getLong(SKIPPED, 0L);
                    } catch (ClassCastException wrongType) {
                        return 0L;
                    }
                },
                value -> prefs.edit().putLong(SKIPPED, value).apply());
    }

    private static long versionCode(PackageInfo info) {
        // From API 28, getLongVersionCode returns the full 64-bit code; older releases only have
        // the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    AppOpsUpdateCheck check(AppOpsConfig config) {
        // The first pass uses 0L as the skipped code, so preferences are read only when that pass
        // reports UPDATE_AVAILABLE; any other status is returned as is.
        AppOpsUpdateCheck result =
                AppOpsUpdateCheck.evaluate(config, versionCode, 0L);
        return result.getStatus() == AppOpsUpdateCheck.Status.UPDATE_AVAILABLE
                ? AppOpsUpdateCheck.evaluate(config, versionCode, readSkipped.getAsLong())
                : result;
    }

    boolean skip(AppOpsConfig config, long expectedCode) {
        AppOpsUpdateCheck result = check(config);
        // Guards against a stale caller: if the config now offers 43 while the caller asks to skip
        // 42, nothing is saved and false is returned.
        if (result.getStatus() != AppOpsUpdateCheck.Status.UPDATE_AVAILABLE
                || result.getUpdate().getLatestVersionCode() != expectedCode) {
            return false;
        }
        saveSkipped.accept(expectedCode);
        return true;
    }
}
