// Stand-in for the activation service https://activacion.example, a licence server that can't be had here (see README).
// It always refuses: it runs EnrollmentClient's challenge and proof for real, but approves no PC, issues no activation
// and holds no key of the authority. Over HTTPS with a self-signed certificate for activacion.example, made on first
// start in the folder given, with a trust store (activacion-trust.p12, password "changeit") for the program's JVM.
// Usage: java stubs/ActivationServer.java [PORT] [FOLDER]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ActivationServer {
    private static final Map<String, String[]> challenges = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path folder = Paths.get(args.length > 1 ? args[1] : "target/activation-stand-in");
        Files.createDirectories(folder);
        Path keys = folder.resolve("activacion.p12"), trust = folder.resolve("activacion-trust.p12"), cert = folder.resolve("activacion.cer");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        if (!Files.exists(keys)) {
            run(keytool, "-genkeypair", "-alias", "activacion", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=activacion.example",
                "-ext", "SAN=dns:activacion.example", "-validity", "365", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit");
            run(keytool, "-exportcert", "-alias", "activacion", "-keystore", keys.toString(), "-storepass", "changeit", "-file", cert.toString());
            run(keytool, "-importcert", "-noprompt", "-alias", "activacion", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trust.toString(), "-storepass", "changeit");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keys.toFile())) { store.load(input, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            try {
                String route = exchange.getRequestMethod().equals("POST") ? exchange.getRequestURI().getPath() : "";
                if (route.equals("/api/device/enrollment-challenge")) challenge(exchange);
                else if (route.equals("/api/device/enrollment-proof")) proof(exchange);
                else answer(exchange, 404, null);
            } catch (Exception e) { answer(exchange, 400, null); }
        });
        server.start();
        System.out.println("Activation stand-in (always refuses) on port " + port + "; trust store " + trust.toAbsolutePath());
    }

    // Five lines that EnrollmentClient.call checks: version, id, 32 random bytes, purpose, SHA-256 of the payload.
    private static void challenge(HttpExchange exchange) throws Exception {
        Map<String, String> request = json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String purpose = request.get("purpose"), payload = request.get("payload");
        if (purpose == null || payload == null) throw new IllegalArgumentException();
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String id = UUID.randomUUID().toString();
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8))) sha.append(String.format("%02x", b & 255));
        String text = String.join("\n", "BOKI-ACCESS/1", id, Base64.getUrlEncoder().withoutPadding().encodeToString(random), purpose, sha);
        challenges.put(id, new String[] {text, purpose, payload});
        answer(exchange, 200, text);
    }

    private static void proof(HttpExchange exchange) throws Exception {
        Map<String, String> request = json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] challenge = request.get("challengeId") == null ? null : challenges.remove(request.get("challengeId"));
        if (challenge == null) { answer(exchange, 401, null); return; }
        if (challenge[1].equals("activate")) {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(json(challenge[2]).get("spki"))));
            Signature check = Signature.getInstance("SHA256withECDSA");
            check.initVerify(key);
            check.update(challenge[0].getBytes(StandardCharsets.UTF_8));
            if (!check.verify(Base64.getUrlDecoder().decode(request.get("signature")))) { answer(exchange, 401, null); return; }
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        answer(exchange, 200, String.join("\n", "BOKI-ENROLLMENT/1", "rejected",
            b64.encodeToString("Este servicio de prueba no aprueba ningún equipo.".getBytes(StandardCharsets.UTF_8)), "", "", "0", ""));
    }

    // The flat object of strings that EnrollmentClient.json writes: it escapes only quotes, backslashes and control characters (as backslash-u escapes).
    private static Map<String, String> json(String text) {
        Map<String, String> values = new HashMap<>();
        String key = null;
        for (int i = text.indexOf('"'); i >= 0; i = text.indexOf('"', i + 1)) {
            StringBuilder value = new StringBuilder();
            for (i++; text.charAt(i) != '"'; i++) {
                char c = text.charAt(i);
                if (c == '\\' && (c = text.charAt(++i)) == 'u') { c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16); i += 4; }
                value.append(c);
            }
            if (key == null) key = value.toString();
            else { values.put(key, value.toString()); key = null; }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        exchange.close();
    }

    private static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
    }
}
