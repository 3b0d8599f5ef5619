/*
 * A closed family of actions that a config item can carry: opening a URL, opening an internal
 * route, copying text, showing a QR panel, or joining a chat group by number. The private
 * constructor leaves the nested classes as the only subclasses, so a caller can dispatch by
 * instanceof over these five. Most subclasses only hold strings. JoinQqGroup also tries to open
 * the group card in an app and falls back to copying the group number to the clipboard.
 */
package com.nornevio.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import java.util.function.BooleanSupplier;

public abstract class AppOpsAction {
    private AppOpsAction() {
    }

    public static final class OpenUrl extends AppOpsAction {
        private final String url;

        OpenUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static final class OpenInternal extends AppOpsAction {
        private final String routeId;

        OpenInternal(String routeId) {
            this.routeId = routeId;
        }

        public String getRouteId() {
            return routeId;
        }
    }

    public static final class CopyText extends AppOpsAction {
        private final String text;

        CopyText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static final class ShowQr extends AppOpsAction {
        private final String title;
        private final String description;
        private final String imageUrl;
        private final String copyText;
        private final String hint;

        ShowQr(String title, String description, String imageUrl, String copyText, String hint) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.copyText = copyText;
            this.hint = hint;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getCopyText() {
            return copyText;
        }

        public String getHint() {
            return hint;
        }
    }

    public static final class JoinQqGroup extends AppOpsAction {
        /**
         * OPEN_REQUESTED only means startActivity returned without an exception, not that the
         * group was joined. COPIED means the number reached the clipboard, and UNAVAILABLE means
         * neither step worked.
         */
        public enum Result { OPEN_REQUESTED, COPIED, UNAVAILABLE }

        private final String groupNumber;

        JoinQqGroup(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        /**
         * A deep link carrying groupNumber as the uin query value. The Intent built in openOrCopy
         * limits it to one package.
         */
        String cardUri() {
            return "mqqapi://card/show_pslcard?src_type=internal&version=1"
                    + "&uin=" + groupNumber + "&card_type=group&source=qrcode";
        }

        /**
         * Falls back to copying when startActivity fails. The copy step reports false when the
         * system returns no clipboard service.
         */
        public Result openOrCopy(Activity activity) {
            return openOrCopy(() -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cardUri())).setPackage("com.tencent.mobileqq")), () -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                if (clipboard == null) return false;
                clipboard.setPrimaryClip(ClipData.newPlainText("QQ 群号", groupNumber));
                return true;
            });
        }

        /**
         * Opening is tried first. Only ActivityNotFoundException or SecurityException triggers the
         * copy step, and any other exception from open propagates. A SecurityException while
         * copying yields UNAVAILABLE. Taking both steps as functions means this method needs no
         * Activity.
         */
        Result openOrCopy(Runnable open, BooleanSupplier copy) {
            try { open.run(); return Result.OPEN_REQUESTED; }
            catch (ActivityNotFoundException | SecurityException ignored) {
                try { return copy.getAsBoolean() ? Result.COPIED : Result.UNAVAILABLE; }
                catch (SecurityException ignoredAgain) { return Result.UNAVAILABLE; }
            }
        }
    }
}
