/*
 * Fetches and validates a platform's release notice. check runs an HTTP GET for android or
 * windows, reads at most 4096 bytes and passes the text to the constructor. The constructor
 * accepts only a seven-line notice whose fields all pass strict checks. A valid instance can be
 * rebuilt into the same text with document and compared with an installed build code through
 * newerThan.
 */
package boki.local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ReleaseUpdate {
  public final String platform;
  public final int code;
  public final String version;
  public final String url;
  public final String sha256;
  public final long bytes;

  public ReleaseUpdate(String expected, String body) throws IOException {
    try {
      // The -1 limit keeps trailing empty fields, so a body that ends in a newline splits into
      // eight parts and is rejected.
      String[] part = body.split("\n", -1);
      if (part.length != 7 || !part[0].equals("BOKI-RELEASE/1") || !part[1].equals(expected)
          || (!expected.equals("android") && !expected.equals("windows"))) throw new IllegalArgumentException();
      platform = part[1];
      code = Integer.parseInt(part[2]);
      version = part[3];
      url = part[4];
      sha256 = part[5];
      bytes = Long.parseLong(part[6]);
      // The download address must equal the fixed prefix plus this file name; for example, version
      // 1.2.3 on android must end in BokiToki-Local-1.2.3.apk.
      String name = platform.equals("android") ? "BokiToki-Local-" + version + ".apk"
          : "BokiToki-Windows-" + version + ".zip";
      // The size cap is 160 * 1024 * 1024 = 167772160 bytes.
      if (code < 1 || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
          || !url.equals("https://releases.example/downloads/" + name) || !sha256.matches("[a-f0-9]{64}")
          || bytes < 1 || bytes > 160L * 1024 * 1024) throw new IllegalArgumentException();
    } catch (Exception error) {
      // Every failure, including a bad number or a null body, becomes this same IOException.
      throw new IOException("Aviso de actualización inválido");
    }
  }

  public static ReleaseUpdate check(String platform) throws IOException {
    if (!platform.equals("android") && !platform.equals("windows")) throw new IOException("Plataforma inválida");
    HttpURLConnection connection = (HttpURLConnection) new URL(
        "https://releases.example/api/releases/" + platform + "/native").openConnection();
    // Redirects are not followed, so a redirect reply fails the 200 check below.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("No se pudo consultar la actualización. Puedes seguir usando Boki Toki.");
      }
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[512];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Reads come in chunks of up to 512 bytes; once 4096 bytes are held, any further byte
          // fails, so a 4097-byte notice is refused before it is decoded.
          if (output.size() + read > 4096) throw new IOException("Respuesta demasiado grande");
          output.write(buffer, 0, read);
        }
        return new ReleaseUpdate(platform,
            new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      connection.disconnect();
    }
  }

  public String document() {
    return String.join("\n", "BOKI-RELEASE/1", platform, Integer.toString(code), version, url,
        sha256, Long.toString(bytes));
  }

  public boolean newerThan(int installed) { return code > installed; }
}
