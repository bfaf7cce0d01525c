/*
 * Builds TLS client contexts that trust a server only by the SHA-256 fingerprint of its first
 * certificate, with no issuer check. fingerprint produces the lowercase hex form that
 * pinnedContext compares against.
 */
package boki.local;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class Security {
  public static String fingerprint(Certificate certificate) throws GeneralSecurityException {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
    StringBuilder builder = new StringBuilder();
    // Masking with 255 maps the signed byte to 0-255, so each byte gives exactly two hex digits,
    // 64 in all.
    for (byte value : hash) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
    return builder.toString();
  }

  public static SSLContext pinnedContext(String expected) throws GeneralSecurityException {
    if (!expected.matches("[a-fA-F0-9]{64}")) throw new GeneralSecurityException("Huella inválida");
    // Lowercasing matches the output of fingerprint, so an uppercase pin still compares equal.
    final String pinned = expected.toLowerCase(Locale.ROOT);
    X509TrustManager trust = new X509TrustManager() {
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
        // Client certificates are always refused, so this context serves only the client side of a
        // connection.
        throw new CertificateException("Solo cliente");
      }
      public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        try {
          if (chain.length == 0) throw new CertificateException("Certificado ausente");
          // Only the first certificate is examined; its validity dates must cover the current
          // time.
          chain[0].checkValidity();
          if (!MessageDigest.isEqual(pinned.getBytes(StandardCharsets.US_ASCII),
              fingerprint(chain[0]).getBytes(StandardCharsets.US_ASCII))) {
            throw new CertificateException("La huella de la estación no coincide");
          }
        } catch (GeneralSecurityException error) {
          // Hashing errors are wrapped because this callback may throw only CertificateException.
          throw new CertificateException(error);
        }
      }
    };
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    context.init(null, new TrustManager[] { trust }, new SecureRandom());
    return context;
  }

  private Security() { }
}
