// Stands in for the AppOps config service (the ad/config backend com.nornevio.sdk talks to, not
// rebuilt here): on loopback only, it serves a config document from a data file at
// /appops/v1/<appKey>/config.json and accepts analytics batches at /appops/v1/<appKey>/events.
package com.nornevio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ConfigStandIn implements AutoCloseable {
    /** The event types AnalyticsEvent sends; any other type is answered "rejected". */
    private static final Set<String> TYPES = new HashSet<>(
            Arrays.asList("ad_impression", "ad_click", "ui_entry_click", "app_active"));

    private final HttpServer server;
    private volatile String document;
    private volatile String appKey;
    private final List<JsonObject> events = new ArrayList<>();
    private final Set<String> eventIds = new HashSet<>();
    private int failures;

    private ConfigStandIn(String resource) throws IOException {
        serve(resource);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/appops/v1/", this::handle);
        server.start();
    }

    /** Starts on a free loopback port, serving the classpath resource as the config document. */
    public static ConfigStandIn start(String resource) throws IOException {
        return new ConfigStandIn(resource);
    }

    /** The base URL for AppOpsOptions.Builder; it needs allowLocalDebugHttp on a debuggable app. */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /** The appKey of the document being served; the config path is built from it. */
    public String appKey() {
        return appKey;
    }

    /** Serves another document from now on, e.g. a later revision. */
    public void serve(String resource) {
        try (InputStream input = ConfigStandIn.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) throw new IllegalArgumentException("No resource " + resource);
            serveText(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Serves this text as the document from now on; its appKey names the config path. */
    public void serveText(String text) {
        appKey = JsonParser.parseString(text).getAsJsonObject().get("appKey").getAsString();
        document = text;
    }

    /** The next count event batches are answered 503, which the SDK keeps and retries. */
    public synchronized void failEvents(int count) {
        failures = count;
    }

    /** Accepted events as sent, oldest first. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String prefix = "/appops/v1/" + appKey + "/";
            String method = exchange.getRequestMethod();
            if (path.equals(prefix + "config.json") && method.equals("GET")) {
                reply(exchange, 200, document);
            } else if (path.equals(prefix + "events") && method.equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8);
                String answer = record(body);
                if (answer == null) {
                    reply(exchange, 503, "{}");
                } else if (answer.isEmpty()) {
                    reply(exchange, 400, "{}");
                } else {
                    reply(exchange, 200, answer);
                }
            } else {
                reply(exchange, 404, "{}");
            }
        }
    }

    /**
     * Returns null when this batch is to fail, "" for a malformed body, else one result per event:
     * accepted, duplicate (eventId seen before) or rejected (no eventId or unknown type).
     */
    private synchronized String record(String body) {
        if (failures > 0) {
            failures--;
            return null;
        }
        JsonArray batch;
        try {
            batch = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("events");
        } catch (RuntimeException e) {
            return "";
        }
        if (batch == null) return "";
        JsonArray results = new JsonArray();
        for (JsonElement element : batch) {
            JsonObject event = element.isJsonObject() ? element.getAsJsonObject() : null;
            JsonElement id = event == null ? null : event.get("eventId");
            JsonElement type = event == null ? null : event.get("type");
            if (id == null || !id.isJsonPrimitive() || type == null || !type.isJsonPrimitive()
                    || !TYPES.contains(type.getAsString())) {
                results.add("rejected");
            } else if (!eventIds.add(id.getAsString())) {
                results.add("duplicate");
            } else {
                events.add(event);
                results.add("accepted");
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
