/*
 * Sends one batch of analytics events as an HTTP POST with a JSON body and maps the reply to an
 * `AppOpsClient.AnalyticsResult`. Outcomes that should be retried are thrown as `IOException`, so
 * `AnalyticsReporter` backs off and keeps the batch. A returned result makes the reporter treat
 * the batch as finished.
 */
package com.nornevio.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class AnalyticsTransport implements AnalyticsReporter.Transport {
    private final URI endpoint;
    private final int timeout;

    AnalyticsTransport(URI configEndpoint, int timeout) {
        endpoint = configEndpoint.resolve("events");
        this.timeout = timeout;
    }

    @Override
    public AppOpsClient.AnalyticsResult send(List<AnalyticsEvent> events) throws IOException {
        JsonArray array = new JsonArray();
        for (AnalyticsEvent event : events) {
            array.add(event.wire());
        }
        JsonObject value = new JsonObject();
        value.add("events", array);
        byte[] body = value.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) endpoint.toURL().openConnection();
        try {
            // Redirects are not followed, so any 3xx reply is a non-200 status and counts as
            // rejected.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int status = connection.getResponseCode();
            // Timeouts, rate limiting and server errors throw so the batch is retried; any other
            // status besides 200, including other 2xx codes, returns rejected and the batch is
            // dropped.
            if (status == 408 || status == 429 || status >= 500) {
                throw new IOException("Temporary analytics failure");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                return AppOpsClient.AnalyticsResult.REJECTED;
            }

            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The reply body is read in 512-byte chunks and may not exceed 2048 bytes.
                    if (output.size() + read > 2048) {
                        throw new IOException("Analytics response too large");
                    }
                    output.write(buffer, 0, read);
                }
                JsonArray results = JsonParser.parseString(new String(output.toByteArray(),
                        StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("results");
                // The reply must hold exactly one result string per event sent, in a `results`
                // array.
                if (results.size() != events.size()) {
                    throw new IOException("Incomplete analytics response");
                }
                int rejected = 0;
                for (JsonElement result : results) {
                    String state = result.getAsString();
                    // "accepted" and "duplicate" both count as success; any other state except
                    // "rejected" invalidates the whole reply.
                    if ("rejected".equals(state)) {
                        rejected++;
                    } else if (!"accepted".equals(state) && !"duplicate".equals(state)) {
                        throw new IOException("Invalid analytics response");
                    }
                }
                if (rejected == 0) {
                    return AppOpsClient.AnalyticsResult.SENT;
                }
                // For example, with 20 events, 3 rejected gives partial and 20 rejected gives
                // rejected.
                return rejected == events.size()
                        ? AppOpsClient.AnalyticsResult.REJECTED
                        : AppOpsClient.AnalyticsResult.PARTIAL;
            } catch (RuntimeException error) {
                // Malformed JSON, a missing `results` array or non-string entries become an
                // `IOException`, so the batch is retried.
                throw new IOException("Invalid analytics response", error);
            }
        } finally {
            // Runs on every path, including after the thrown failures above.
            connection.disconnect();
        }
    }
}
