/*
 * Picks the data folder and makes sure it holds a working TLS identity for the local station.
 * runtime takes the folder from the first argument, else from LOCALAPPDATA, else from the home
 * directory. ensure creates the folder and, when either file is missing, generates an EC P-256 key
 * pair with the JDK's keytool. It then always reloads the store and checks its key through
 * StationCredentials, so a broken pair fails here rather than when a station starts.
 */
package boki.desktop;

import boki.local.StationCredentials;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** Data folder and this PC's station identity: station.p12 with its password in station.password. */
final class StationIdentity {
    private StationIdentity() { }

    /**
     * Example: args {"D:\data"} gives D:\data; with no args and LOCALAPPDATA unset or empty, the
     * folder is .bokitoki under user.home.
     */
    static File runtime(String[] args) {
        if (args.length > 0) return new File(args[0]);
        String local = System.getenv("LOCALAPPDATA");
        return local != null && !local.isEmpty() ? new File(local, "BokiToki")
            : new File(System.getProperty("user.home"), ".bokitoki");
    }

    static void ensure(Path folder) throws IOException {
        Files.createDirectories(folder);
        Path store = folder.resolve("station.p12"), secret = folder.resolve("station.password");
        // If either file is missing, both are regenerated; the old store is deleted so keytool
        // builds a fresh one under the new password instead of opening the old file.
        if (!Files.isRegularFile(store) || !Files.isRegularFile(secret)) {
            byte[] random = new byte[24]; new SecureRandom().nextBytes(random);
            // 24 random bytes encode to 32 URL-safe Base64 characters without padding.
            String password = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            Files.deleteIfExists(store);
            ProcessBuilder keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "boki", "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
                "-dname", "CN=Boki Toki", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass:env", "BOKI_STORE", "-keypass:env", "BOKI_STORE")
                .redirectErrorStream(true);
            // The -storepass:env and -keypass:env options read the password from this environment
            // variable, so it never appears on the command line.
            keytool.environment().put("BOKI_STORE", password);
            Process running = keytool.start();
            // Stderr is merged into stdout and read to the end before waitFor, so keytool's
            // message can go into the exception.
            String output = new String(running.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try { if (running.waitFor() != 0) throw new IOException("No se pudo crear la identidad de la estación: " + output.trim()); }
            catch (InterruptedException error) { Thread.currentThread().interrupt(); throw new IOException("Creación de identidad interrumpida"); }
            // The password file is written only after keytool succeeds, so a failed run leaves it
            // missing and the next call tries again.
            Files.write(secret, password.getBytes(StandardCharsets.UTF_8));
        }
        char[] password = new String(Files.readAllBytes(secret), StandardCharsets.UTF_8).trim().toCharArray();
        try (InputStream input = Files.newInputStream(store)) {
            KeyStore keys = KeyStore.getInstance("PKCS12"); keys.load(input, password);
            // The key password equals the store password, matching -keypass above; any load, cast
            // or signing check failure becomes an IOException.
            new StationCredentials((PrivateKey) keys.getKey("boki", password),
                new X509Certificate[]{(X509Certificate) keys.getCertificate("boki")}).verifyEcTlsSigning();
        } catch (GeneralSecurityException | RuntimeException error) { throw new IOException("Identidad de estación inválida: " + error.getMessage(), error); }
    }
}
