/*
 * Activates a device with the enrollment service, or recovers it, by having the device key sign a
 * challenge that the server issues, and then installing the activation document it returns. Every
 * request goes through call: it posts the purpose and payload to the challenge route, checks that
 * the reply repeats both, signs the reply and posts the proof, which is parsed into Result. The
 * authority, 64 lowercase hex digits, is fixed at construction from an invitation, a current
 * license or the recovery constant. install refuses any activation whose hashed authority differs
 * from it.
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
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.StringJoiner;

/** Cliente de activación y recuperación de instalaciones privadas. */
public final class EnrollmentClient {
    /**
     * Thrown by post for any reply other than 200; challenge records whether the failing route was
     * the challenge step, and that choice selects between the two 401 messages.
     */
    public static final class RequestException extends IOException {
        public final int status;
        public final boolean challenge;

        RequestException(int status, boolean challenge, String message) {
            super(message);
            this.status = status;
            this.challenge = challenge;
        }
    }

    public static final class Result {
        public final String status, message, activation, invitation, channel;
        public final long expires;

        /**
         * Requires exactly seven lines: the header, one of four statuses, four URL-safe Base64
         * fields and a decimal expiry. The split limit of -1 keeps trailing empty parts, so a
         * trailing newline makes eight parts and is rejected. Every failure becomes one generic
         * IOException.
         */
        Result(String text) throws IOException {
            try {
                String[] l = text.split("\n", -1);
                if (l.length != 7 || !l[0].equals("BOKI-ENROLLMENT/1")
                        || !Arrays.asList("pending", "active", "approved", "rejected").contains(l[1])) {
                    throw new IllegalArgumentException();
                }
                status = l[1];
                message = decode(l[2]);
                activation = decode(l[3]);
                invitation = decode(l[4]);
                expires = Long.parseLong(l[5]);
                channel = decode(l[6]);
            } catch (Exception e) {
                throw new IOException("Respuesta de activación inválida");
            }
        }

        /**
         * An empty field decodes to an empty string, which install reads as having no invitation.
         */
        private static String decode(String value) {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        }
    }

    private static final String LIVE_ORIGIN = "https://activacion.example";
    private static final String RECOVERY_AUTHORITY =
            "ccaa43e6fff5cae505d857f6f02d1321308947c34436cfef9e4a7da8ce0f6dd5";
    /**
     * Non-null only when the client is built from an invitation; register needs its code.
     */
    private final EnrollmentLink link;
    private final PrivateAccess.Signer signer;
    /**
     * authority holds 64 lowercase hex digits, which install compares with the SHA-256 of the
     * activation's decoded authority.
     */
    private final String origin, authority;

    public EnrollmentClient(EnrollmentLink link, PrivateAccess.Signer signer) {
        this(link, signer, LIVE_ORIGIN);
    }

    EnrollmentClient(EnrollmentLink link, PrivateAccess.Signer signer, String origin) {
        URI uri = URI.create(origin);
        if (!origin.equals(LIVE_ORIGIN) && (!"http".equals(uri.getScheme()) || !"127.0.0.1".equals(uri.getHost())
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !uri.getPath().isEmpty())) throw new IllegalArgumentException("Origen no permitido");
        this.link = link;
        this.signer = signer;
        this.origin = origin;
        // Stored as given, because EnrollmentLink.parse only produces 64 lowercase hex digits.
        authority = link.authority;
    }

    /** Una licencia activa de este dispositivo fija la autoridad; sin licencia se usa recoverMissingLicense. */
    public EnrollmentClient(PrivateAccess current, PrivateAccess.Signer signer) throws Exception {
        this(current, signer, LIVE_ORIGIN);
    }

    /**
     * Pins the built-in recovery authority and leaves link null, so register is refused and only
     * collect and install apply.
     */
    public static EnrollmentClient recoverMissingLicense(PrivateAccess.Signer signer) {
        return new EnrollmentClient(signer, RECOVERY_AUTHORITY, LIVE_ORIGIN);
    }

    EnrollmentClient(PrivateAccess.Signer signer, String authority, String origin) {
        URI uri = URI.create(origin);
        if (!origin.equals(LIVE_ORIGIN) && (!"http".equals(uri.getScheme()) || !"127.0.0.1".equals(uri.getHost())
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !uri.getPath().isEmpty())) throw new IllegalArgumentException("Origen no permitido");
        if (authority == null || !authority.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Autoridad inválida");
        }
        link = null;
        this.signer = signer;
        this.origin = origin;
        this.authority = authority;
    }

    /**
     * The license must name the fingerprint of the signer's public key, so it cannot be reused
     * with another key. The stored authority is hashed the same way install hashes the
     * activation's authority, so the two can be compared.
     */
    EnrollmentClient(PrivateAccess current, PrivateAccess.Signer signer, String origin) throws Exception {
        URI uri = URI.create(origin);
        if (!origin.equals(LIVE_ORIGIN) && (!"http".equals(uri.getScheme()) || !"127.0.0.1".equals(uri.getHost())
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !uri.getPath().isEmpty())) throw new IllegalArgumentException("Origen no permitido");
        if (!current.own.device.equals(PrivateAccess.fingerprint(signer.publicKey()))) {
            throw new GeneralSecurityException("La licencia pertenece a otro dispositivo");
        }
        link = null;
        this.signer = signer;
        this.origin = origin;
        authority = hash(Base64.getUrlDecoder().decode(current.authority));
    }

    /**
     * Sends the Base64 SPKI public key, platform, name and invitation code under the purpose
     * "activate"; refused when the client has no link.
     */
    public Result register(String platform, String name) throws Exception {
        if (link == null) {
            throw new GeneralSecurityException("Este equipo ya está activado; recupera su estación");
        }
        String key = PrivateAccess.b64(signer.publicKey().getEncoded());
        return call("activate", json("spki", key, "platform", platform, "name", name,
                "invitation", link.code));
    }

    /**
     * Identifies the device only by the fingerprint of its public key, so this call works with
     * every constructor.
     */
    public Result collect() throws Exception {
        return call("onboarding", json("deviceId", PrivateAccess.fingerprint(signer.publicKey())));
    }

    private Result call(String purpose, String payload) throws Exception {
        // The exact payload string sent here is the one whose hash the challenge must echo.
        String challenge = post("/api/device/enrollment-challenge", json("purpose", purpose, "payload", payload));
        String[] l = challenge.split("\n", -1);
        // The challenge must have five lines: the header, a 36-character id of hex digits and
        // dashes, a 43-character URL-safe token, this purpose, and the SHA-256 hex of the
        // payload's UTF-8 bytes. This way the key only signs a challenge tied to the request this
        // client built.
        if (l.length != 5 || !l[0].equals("BOKI-ACCESS/1") || !l[1].matches("[a-f0-9-]{36}")
                || !l[2].matches("[A-Za-z0-9_-]{43}") || !l[3].equals(purpose)
                || !l[4].equals(hash(payload.getBytes(StandardCharsets.UTF_8)))) {
            throw new GeneralSecurityException("El reto no coincide con la solicitud");
        }
        // The whole challenge text is signed; the proof carries only the operation, the challenge
        // id and the signature.
        byte[] signature = signer.sign(challenge.getBytes(StandardCharsets.UTF_8));
        return new Result(post("/api/device/enrollment-proof", json(
                "operation", purpose,
                "challengeId", l[1],
                "signature", PrivateAccess.b64(signature))));
    }

    /**
     * The checks run in this order: status, parsing with the current time in seconds, authority,
     * then invitation. importDocument runs last, so nothing is stored unless every check passes.
     */
    public void install(Result result, Path keyDirectory) throws Exception {
        if (!result.status.equals("approved")) {
            throw new GeneralSecurityException("Todavía no está aprobado");
        }
        PrivateAccess parsed = new PrivateAccess(result.activation, signer, () -> System.currentTimeMillis() / 1000L, null);
        if (!hash(Base64.getUrlDecoder().decode(parsed.authority)).equals(authority)) {
            throw new GeneralSecurityException("La autoridad no coincide con tu activación o invitación");
        }
        // A non-empty invitation must parse as an online pairing and then pass the station binding
        // check against the parsed license.
        if (!result.invitation.isEmpty() && !Pairing.parse(result.invitation).online) {
            throw new GeneralSecurityException("Estación online inválida");
        }
        if (!result.invitation.isEmpty()) {
            new StationBindingManager(keyDirectory).check(parsed, result.invitation, false);
        }
        PrivateAccess.importDocument(keyDirectory, result.activation, signer);
    }

    private String post(String route, String body) throws Exception {
        // Redirects are off, so a request never leaves the configured origin; the connect and read
        // timeouts are six seconds each.
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + route).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                // The same status gets a different 401 message depending on whether the challenge
                // step or the proof step failed.
                boolean challenge = route.endsWith("-challenge");
                String message = status == 424 ? "No se puede recuperar la estación asignada. Solicita al administrador revisar su autorización y política."
                        : status == 404 ? "Este equipo usa activación manual. Pega la invitación de su estación."
                        : status == 429 ? "Demasiados intentos. Espera un minuto."
                        : status == 409 ? "El equipo ya está registrado o alcanzaste el límite. Consulta al propietario."
                        : status == 401 ? (challenge ? "Este equipo todavía no está registrado. Pega el enlace de activación enviado por el administrador." : "No se pudo comprobar la clave del equipo. Revisa tu acceso con el administrador.")
                        : status == 403 ? "La invitación o autorización venció o fue retirada. Solicita revisión al administrador."
                        : "No se pudo consultar el servicio. Puedes volver a intentarlo.";
                throw new RequestException(status, challenge, message);
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] b = new byte[2048];
                int n;
                while ((n = input.read(b)) != -1) {
                    // The size is checked before writing, so 99,000 bytes already read plus a
                    // 2,048-byte chunk fails even though the earlier total was under the
                    // 100,000-byte cap.
                    if (output.size() + n > 100_000) throw new IOException("Respuesta demasiado grande");
                    output.write(b, 0, n);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on both success and error paths, including a thrown RequestException.
            connection.disconnect();
        }
    }

    private static String hash(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) {
            // Masking gives 0 to 255, so each byte yields exactly two hex digits and the digest
            // gives 64.
            out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return out.toString();
    }

    /**
     * Builds a flat JSON object of string values from alternating key and value arguments; the
     * count must be even.
     */
    private static String json(String... values) {
        StringJoiner joiner = new StringJoiner(",", "{", "}");
        for (int i = 0; i < values.length; i += 2) {
            joiner.add(quote(values[i]) + ":" + quote(values[i + 1]));
        }
        return joiner.toString();
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
