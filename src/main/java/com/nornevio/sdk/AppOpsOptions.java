/*
 * Holds the immutable settings an AppOps client is built from. Builder checks the app key and base
 * URL in its constructor and range-checks each optional setter, then build() copies everything
 * into AppOpsOptions, whose route and control sets become unmodifiable copies. endpoint derives
 * the config URL from the base URL and applies the HTTPS rule at that point. validKey and webUri
 * are shared checks that ConfigParser also uses for slot keys, entry ids and action URLs.
 */
package com.nornevio.sdk;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class AppOpsOptions {
    /**
     * App keys are "app_" followed by exactly 32 lowercase hex digits, so the same key in
     * uppercase hex is rejected.
     */
    static final Pattern APP_KEY = Pattern.compile("app_[a-f0-9]{32}");
    /**
     * Dot-separated segments, each starting with a lowercase letter followed by lowercase letters,
     * digits, '_' or '-'; "home.help_center" matches, while "Home", "1x" and "a..b" do not.
     */
    static final Pattern KEY = Pattern.compile("[a-z][a-z0-9_-]*(\\.[a-z][a-z0-9_-]*)*");

    final String appKey;
    final URI baseUrl;
    final long refreshIntervalMs;
    final int timeoutMs;
    final long cacheTtlMs;
    final boolean debugHttp;
    final Set<String> routes;
    final Set<String> controls;

    private AppOpsOptions(Builder builder) {
        appKey = builder.appKey;
        baseUrl = builder.baseUrl;
        refreshIntervalMs = builder.refreshIntervalMs;
        timeoutMs = builder.timeoutMs;
        cacheTtlMs = builder.cacheTtlMs;
        debugHttp = builder.debugHttp;
        // Copying means later calls on the same Builder cannot change an instance that was already
        // built.
        routes = Collections.unmodifiableSet(new HashSet<>(builder.routes));
        controls = Collections.unmodifiableSet(new HashSet<>(builder.controls));
    }

    /**
     * HTTP passes only when the caller's debug flag and debugHttp are both true, the scheme is
     * http and the host is one of the three listed local hosts; any other non-https scheme throws.
     */
    URI endpoint(boolean debug) {
        if (!"https".equalsIgnoreCase(baseUrl.getScheme())) {
            String host = baseUrl.getHost();
            boolean local = debug && debugHttp
                    && "http".equalsIgnoreCase(baseUrl.getScheme())
                    && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host)
                    || "localhost".equalsIgnoreCase(host));
            if (!local) throw new IllegalArgumentException(
                    "AppOps requires HTTPS outside local debug builds");
        }
        String base = baseUrl.toASCIIString().replaceAll("/+$", "");
        return URI.create(base + "/appops/v1/" + appKey + "/config.json");
    }

    static boolean validKey(String key) {
        // The 64-character cap is checked before the regex runs.
        return key != null && key.length() <= 64 && KEY.matcher(key).matches();
    }

    /**
     * Accepts only http or https URLs with a host and no user info. URI.create also throws
     * IllegalArgumentException on bad syntax, so every rejection has that one type, which
     * ConfigParser.https relies on when it catches it.
     */
    static URI webUri(String value) {
        if (value == null || value.length() > 1024) throw new IllegalArgumentException("Invalid URL");
        URI uri = URI.create(value);
        if (uri.getHost() == null || uri.getRawUserInfo() != null || uri.getPort() > 65535
                || (!"https".equalsIgnoreCase(uri.getScheme())
                && !"http".equalsIgnoreCase(uri.getScheme()))) {
            throw new IllegalArgumentException("Invalid URL");
        }
        return uri;
    }

    public static final class Builder {
        private final String appKey;
        private final URI baseUrl;
        /**
         * Defaults are a 6-hour refresh, a 5-second timeout and a 7-day cache TTL.
         */
        private long refreshIntervalMs = TimeUnit.HOURS.toMillis(6);
        private int timeoutMs = 5000;
        private long cacheTtlMs = TimeUnit.DAYS.toMillis(7);
        private boolean debugHttp;
        private final Set<String> routes = new HashSet<>();
        private final Set<String> controls = new HashSet<>();

        public Builder(String appKey, String baseUrl) {
            if (appKey == null || !APP_KEY.matcher(appKey).matches()) {
                throw new IllegalArgumentException("Invalid AppOps appKey");
            }
            this.appKey = appKey;
            this.baseUrl = webUri(baseUrl);
            if (this.baseUrl.getRawQuery() != null || this.baseUrl.getRawFragment() != null) {
                throw new IllegalArgumentException("Base URL cannot contain a query or fragment");
            }
        }

        public Builder refreshIntervalMillis(long value) {
            // There is a minimum of 60000 ms but no maximum.
            if (value < 60_000L) throw new IllegalArgumentException(
                    "Refresh interval must be at least 60 seconds");
            refreshIntervalMs = value;
            return this;
        }

        public Builder networkTimeoutMillis(int value) {
            if (value < 500 || value > 30_000) throw new IllegalArgumentException(
                    "Timeout must be 500–30000 ms");
            timeoutMs = value;
            return this;
        }

        public Builder cacheTtlMillis(long value) {
            // Both bounds are inclusive: 1000 ms up to 2,592,000,000 ms.
            if (value < 1_000L || value > TimeUnit.DAYS.toMillis(30)) {
                throw new IllegalArgumentException("Cache TTL must be 1 second–30 days");
            }
            cacheTtlMs = value;
            return this;
        }

        /** Permits HTTP only for local debugging. Production always requires HTTPS. */
        public Builder allowLocalDebugHttp(boolean value) {
            // Only records the permission; endpoint decides per call whether HTTP is actually
            // used.
            debugHttp = value;
            return this;
        }

        public Builder allowRoute(String routeId) {
            if (!validKey(routeId)) throw new IllegalArgumentException("Invalid routeId");
            // Duplicates collapse in the set. ConfigParser.action accepts open_internal only for
            // route ids added here.
            routes.add(routeId);
            return this;
        }

        public Builder allowControl(String controlKey) {
            if (!validKey(controlKey)) throw new IllegalArgumentException("Invalid controlKey");
            // ConfigParser reads ui.controls entries only for keys registered here.
            controls.add(controlKey);
            return this;
        }

        public AppOpsOptions build() {
            // Safe to call repeatedly, because each built instance copies the sets.
            return new AppOpsOptions(this);
        }
    }
}
