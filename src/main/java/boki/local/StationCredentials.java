/*
 * Supplies one fixed server identity, a private key and its certificate chain, to TLS under the
 * single alias boki, and offers a self-test that an EC key signs the way TLS needs. The
 * constructor rejects missing parts and a key whose algorithm differs from the leaf certificate's
 * public key. Client alias lookups always return null, so this key manager never presents a client
 * certificate.
 */
package boki.local;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public final class StationCredentials extends X509ExtendedKeyManager {
  private final PrivateKey key;
  private final X509Certificate[] chain;

  public StationCredentials(PrivateKey key, X509Certificate[] chain) {
    if (key == null || chain == null || chain.length == 0 || chain[0] == null) {
      throw new IllegalArgumentException("Identidad incompleta");
    }
    if (!key.getAlgorithm().equals(chain[0].getPublicKey().getAlgorithm())) {
      throw new IllegalArgumentException("Identidad incompatible");
    }
    this.key = key;
    // The chain is cloned here and again in getCertificateChain, so neither the caller nor the TLS
    // layer can change the stored array.
    this.chain = chain.clone();
  }

  public X509Certificate certificate() { return chain[0]; }

  // Signs a pre-hashed nonce the way TLS does and checks it against the certificate's key.
  public void verifyEcTlsSigning() throws GeneralSecurityException {
    if (!"EC".equals(key.getAlgorithm())) throw new InvalidKeyException("Se requiere una clave EC");
    byte[] nonce = new byte[32];
    new SecureRandom().nextBytes(nonce);
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(nonce);
    // NONEwithECDSA signs the given bytes as they are. Signing the SHA-256 digest therefore
    // matches what SHA256withECDSA produces over the raw nonce, which the verifier below checks.
    Signature signer = Signature.getInstance("NONEwithECDSA");
    signer.initSign(key);
    signer.update(digest);
    byte[] signature = signer.sign();
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(chain[0].getPublicKey());
    verifier.update(nonce);
    if (!verifier.verify(signature)) {
      throw new SignatureException("La firma local no coincide con el certificado");
    }
  }

  /**
   * Matches a bare algorithm name or one with an underscore suffix. For example, key algorithm EC
   * accepts EC and EC_EC but not ECDSA; a null algorithm never matches.
   */
  private boolean supports(String algorithm) {
    return key.getAlgorithm().equals(algorithm)
        || algorithm != null && algorithm.startsWith(key.getAlgorithm() + "_");
  }

  public String[] getServerAliases(String algorithm, Principal[] issuers) {
    return supports(algorithm) ? new String[] { "boki" } : null;
  }

  public String chooseServerAlias(String algorithm, Principal[] issuers, Socket socket) {
    return supports(algorithm) ? "boki" : null;
  }

  public String chooseEngineServerAlias(String algorithm, Principal[] issuers, SSLEngine engine) {
    return supports(algorithm) ? "boki" : null;
  }

  public String[] getClientAliases(String algorithm, Principal[] issuers) { return null; }
  public String chooseClientAlias(String[] algorithm, Principal[] issuers, Socket socket) { return null; }
  public String chooseEngineClientAlias(String[] algorithm, Principal[] issuers, SSLEngine engine) { return null; }

  public X509Certificate[] getCertificateChain(String alias) {
    return "boki".equals(alias) ? chain.clone() : null;
  }

  public PrivateKey getPrivateKey(String alias) { return "boki".equals(alias) ? key : null; }
}
