/*
 * Loads, or on request creates, this device's EC key pair and returns it as a
 * PrivateAccess.Signer. The private key is stored as PKCS#8 and the public key as X.509
 * SubjectPublicKeyInfo in two files. Both are always read back from disk, so a new key goes
 * through the same decoding as a stored one.
 */
package boki.desktop;

import boki.local.PrivateAccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** This PC's own device key (EC P-256), kept in the data folder; a licence names its public key. */
final class WindowsDeviceIdentity {
    private WindowsDeviceIdentity() { }

    /**
     * synchronized so two callers cannot both find the files missing and write different pairs.
     * When create is false, a missing file is an error instead.
     */
    static synchronized PrivateAccess.Signer load(Path folder, boolean create) throws Exception {
        Path privateFile = folder.resolve("device-key.p8"), publicFile = folder.resolve("device-key.x509");
        // If only one of the two files exists, a new pair replaces both, since one half alone
        // cannot form a signer.
        if (!Files.isRegularFile(privateFile) || !Files.isRegularFile(publicFile)) {
            if (!create) throw new GeneralSecurityException("Equipo sin activar. Abre Activación privada y solicita autorización.");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            Files.createDirectories(folder);
            Files.write(privateFile, pair.getPrivate().getEncoded());
            Files.write(publicFile, pair.getPublic().getEncoded());
        }
        KeyFactory keys = KeyFactory.getInstance("EC");
        return PrivateAccess.signer(keys.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile))),
            keys.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicFile))));
    }
}
