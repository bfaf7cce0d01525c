/*
 * Talks to the administrative HTTP API named by the current policy's admin.url through a two-step
 * challenge. The device posts its operation and payload, checks the returned challenge, signs it,
 * and posts the proof; the proof's response is the result. On top of call it installs offered
 * policies, sends signed receipts for them, and relays PIN, request and collect operations.
 * reportedToken and reportedOutcome remember the last receipt the server accepted, so that receipt
 * is not sent again.
 */
package boki.local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public final class PolicySyncService {
    private final PrivateAccess access;
    private String reportedToken = "";
    private String reportedOutcome = "";

    public PolicySyncService(PrivateAccess access) {
        this.access = access;
    }

    public String call(String operation, Map<String, String> values) throws Exception {
        DevicePolicy current = access.policy();
        // Without a policy the URL is empty, which has no scheme and so ends in the IOException
        // below.
        String url = current == null ? "" : current.text("admin.url", "");
        URI base = URI.create(url);
        if ((!"https".equals(base.getScheme()) && (!"http".equals(base.getScheme()) || !Arrays.asList("127.0.0.1", "localhost").contains(base.getHost())))
                || base.getUserInfo() != null || base.getRawQuery() != null || base.getRawFragment() != null
                || base.getPath() != null && !base.getPath().isEmpty()) {
            throw new IOException("No hay API administrativa HTTPS configurada");
        }
        Map<String, String> payload = new LinkedHashMap<String, String>(values);
        // Device and license ids are put after the caller's values, so they replace any keys with
        // the same name.
        payload.put("deviceId", access.own.device);
        payload.put("licenseId", access.own.id);
        String encoded = json(payload);
        // The payload travels as a JSON string nested inside the challenge request, and that exact
        // string is what the digest check below compares.
        String response = post(url + "/api/device/native-challenge", json(map(
                "purpose", operation,
                "payload", encoded)));
        String[] lines = response.split("\n", -1);
        // The challenge must be five lines: format tag, challenge id, a third line not inspected
        // here, the echoed operation, and PrivateAccess.hex of the payload's UTF-8 bytes.
        if (lines.length != 5 || !lines[0].equals("BOKI-ACCESS/1") || !lines[3].equals(operation)
                || !digest(encoded).equals(lines[4])) {
            throw new IOException("Reto administrativo inválido");
        }
        // The whole challenge text is signed. The proof response may be up to
        // ChannelDirectory.MAX_BYTES for channel-directory, or 32 KiB for any other operation.
        return post(url + "/api/device/native-proof", json(map(
                "challengeId", lines[1],
                "signature", access.sign(response),
                "operation", operation)), operation.equals("channel-directory") ? ChannelDirectory.MAX_BYTES : 32 * 1024);
    }

    public void sync() throws Exception {
        // If installOffered throws, no installed receipt is sent and the audit queue is not
        // synced.
        report(installOffered(), "installed");
        access.syncAudit();
    }

    DevicePolicy installOffered() throws Exception {
        String offer = call("policy", Collections.emptyMap());
        // The offer is parsed before it is installed, so a failed install can still report against
        // the offered policy. A parse failure throws before any receipt is sent.
        DevicePolicy offered = new DevicePolicy(offer, access.authority, access.own, access.now());
        try {
            access.updatePolicy(offer);
        } catch (Exception error) {
            report(offered, "failed");
            throw error;
        }
        return offered;
    }

    private static String digest(String value) throws Exception {
        return PrivateAccess.hex(value.getBytes(StandardCharsets.UTF_8));
    }

    synchronized void report(DevicePolicy current, String result) {
        // Receipts go out only when the policy enables sync.receipt, and a token and outcome pair
        // already accepted is skipped.
        if (!current.flag("sync.receipt", false)) {
            return;
        }
        if (reportedToken.equals(current.token) && reportedOutcome.equals(result)) {
            return;
        }
        try {
            String revision = digest(current.token);
            // A null attestation means no receipt. Every failure in this block is swallowed, so an
            // unaccepted receipt is attempted again on the next report.
            String attestation = access.signReceipt(current, revision, result);
            if (attestation == null) {
                return;
            }
            Map<String, String> receipt = map("revision", Long.toString(current.revision), "digest", revision,
                    "outcome", result, "attestation", attestation);
            // The remembered pair changes only on an ok reply, so any other reply leaves this
            // receipt eligible for resending.
            if ("ok".equals(call("policy-receipt", receipt))) {
                reportedToken = current.token;
                reportedOutcome = result;
            }
        } catch (Exception ignored) {
        }
    }

    public String pin(String subject, String action, String pin) throws Exception {
        // subject is sent under the key action, and action is sent under the key target.
        return call("action-pin", map("action", subject, "target", action, "pin", pin));
    }

    public String request(String subject, String action) throws Exception {
        return call("action-request", map("action", subject, "target", action));
    }

    public String collect(String requestId) throws Exception {
        return call("action-collect", map("requestId", requestId));
    }

    /**
     * Reads the arguments as key, value pairs in order. An odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value at its first
     * position.
     */
    private static Map<String, String> map(String... values) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 0; i < values.length; i += 2) {
            result.put(values[i], values[i + 1]);
        }
        return result;
    }

    /**
     * Builds a flat JSON object in the map's iteration order, with every value written as a
     * string.
     */
    private static String json(Map<String, String> values) {
        StringJoiner joiner = new StringJoiner(",", "{", "}");
        for (Map.Entry<String, String> value : values.entrySet()) {
            joiner.add(quote(value.getKey()) + ":" + quote(value.getValue()));
        }
        return joiner.toString();
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 32) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String post(String url, String body) throws Exception {
        return post(url, body, 32 * 1024);
    }

    private static String post(String url, String body, int bytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply ends up in the non-200 error. Connecting and
        // reading each time out after 4 seconds.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException(connection.getResponseCode() == 429 ? "Espera antes de volver a intentarlo"
                        : "La administración rechazó la solicitud (" + connection.getResponseCode() + ")");
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] data = new byte[1024];
                int read;
                while ((read = input.read(data)) != -1) {
                    // The size check runs before each write, so with a 32768-byte cap a body of
                    // exactly 32768 bytes is accepted, while one more byte throws.
                    if (out.size() + read > bytes) {
                        throw new IOException("Respuesta demasiado grande");
                    }
                    out.write(data, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
