// Stand-in for the release server https://releases.example, which can't be had here (see README).
// Serves GET /api/releases/{platform}/native as a BOKI-RELEASE/1 document for a real file: its SHA-256 and size
// are computed from it. Over HTTPS with a self-signed certificate for releases.example, made on first start
// in the folder given, with a trust store (releases-trust.p12, password "changeit") for the program's JVM.
// Usage: java stubs/ReleaseServer.java VERSION CODE FILE [PORT] [FOLDER]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReleaseServer {
    public static void main(String[] args) throws Exception {
        String version = args[0], code = args[1];
        byte[] file = Files.readAllBytes(Paths.get(args[2]));
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        Path folder = Paths.get(args.length > 4 ? args[4] : "target/release-stand-in");
        Files.createDirectories(folder);
        Path keys = folder.resolve("releases.p12"), trust = folder.resolve("releases-trust.p12"), cert = folder.resolve("releases.cer");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        if (!Files.exists(keys)) {
            run(keytool, "-genkeypair", "-alias", "releases", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=releases.example",
                "-ext", "SAN=dns:releases.example", "-validity", "365", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit");
            run(keytool, "-exportcert", "-alias", "releases", "-keystore", keys.toString(), "-storepass", "changeit", "-file", cert.toString());
            run(keytool, "-importcert", "-noprompt", "-alias", "releases", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trust.toString(), "-storepass", "changeit");
        }
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) sha.append(String.format("%02x", b & 255));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keys.toFile())) { store.load(input, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/releases/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String platform = path.length == 5 && path[4].equals("native") ? path[3] : "";
            String name = platform.equals("android") ? "BokiToki-Local-" + version + ".apk" : "BokiToki-Windows-" + version + ".zip";
            byte[] body = String.join("\n", "BOKI-RELEASE/1", platform, code, version, "https://releases.example/downloads/" + name,
                sha, Integer.toString(file.length)).getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestMethod().equals("GET") && (platform.equals("windows") || platform.equals("android"));
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
            exchange.close();
        });
        server.start();
        System.out.println("Release stand-in on port " + port + "; trust store " + trust.toAbsolutePath());
    }

    private static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
    }
}
