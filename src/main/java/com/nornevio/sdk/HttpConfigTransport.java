/*
 * Fetches the configuration document over HTTP as an AppOpsClient.Transport and returns the body
 * as a UTF-8 string. fetch adds a byte cap and a time budget for the whole request on top of the
 * connection timeouts. Each failure it detects becomes a ResponseException that carries an
 * AppOpsClient.Failure reason and, for a bad status, the HTTP code.
 */
package com.nornevio.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

final class HttpConfigTransport implements AppOpsClient.Transport {

    /**
     * 512 * 1024 = 524288 bytes. The limit applies to both the declared Content-Length and the
     * bytes actually read.
     */
    static final int MAX_CONFIG_BYTES = 512 * 1024;

    private final URI endpoint;
    private final int timeoutMs;

    HttpConfigTransport(URI endpoint, int timeoutMs) {
        this.endpoint = endpoint;
        this.timeoutMs = timeoutMs;
    }

    @Override public String fetch() throws IOException {
        long startedAtNanos = System.nanoTime();
        HttpURLConnection connection =
                (HttpURLConnection) endpoint.toURL().openConnection();
        // With redirects off, a 3xx reply reaches the status check and fails as HTTP_STATUS.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ResponseException(AppOpsClient.Failure.HTTP_STATUS, status,
                        "Unexpected HTTP status");
            }
            long contentLength = connection.getContentLengthLong();
            // An unknown length is reported as -1 and passes this check, so the loop below still
            // enforces the cap.
            if (contentLength > MAX_CONFIG_BYTES) {
                throw tooLarge();
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before the write, so the buffer never exceeds the cap. For
                    // example, 520000 bytes held plus an 8192-byte read gives 528192, which is
                    // rejected.
                    if (bytes.size() + read > MAX_CONFIG_BYTES) {
                        throw tooLarge();
                    }
                    // The read timeout limits only each single read, so a server that trickles
                    // data can keep the loop going. This deadline, counted from the start of fetch
                    // (5000 ms gives 5_000_000_000 ns), bounds the whole transfer.
                    if (System.nanoTime() - startedAtNanos
                            > TimeUnit.MILLISECONDS.toNanos(timeoutMs)) {
                        throw new SocketTimeoutException();
                    }
                    bytes.write(buffer, 0, read);
                }
                // A fresh decoder reports malformed input instead of replacing it with U+FFFD, so
                // invalid bytes raise CharacterCodingException.
                return StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(bytes.toByteArray()))
                        .toString();
            }
        } catch (CharacterCodingException e) {
            // Status 0 marks failures that did not come from an HTTP status. ResponseException is
            // not a CharacterCodingException, so it passes this catch unchanged.
            throw new ResponseException(AppOpsClient.Failure.JSON_FORMAT, 0,
                    "Configuration is not valid UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static ResponseException tooLarge() {
        return new ResponseException(AppOpsClient.Failure.RESPONSE_TOO_LARGE, 0,
                "Configuration too large");
    }

    /**
     * reason says which check failed, and status holds the HTTP code only for HTTP_STATUS
     * failures.
     */
    static final class ResponseException extends IOException {
        final AppOpsClient.Failure reason;
        final int status;

        ResponseException(AppOpsClient.Failure reason, int status, String message) {
            super(message);
            this.reason = reason;
            this.status = status;
        }
    }
}
