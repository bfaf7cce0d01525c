/*
 * Parses an activation invitation, given as either the web link or the app-scheme URI, into its
 * code and authority, and rebuilds the canonical web link from them.
 */
package boki.local;

import java.net.URI;

/** Invitación web/QR usada por instalaciones nuevas para activarse. */
public final class EnrollmentLink {
    public final String code, authority;

    private EnrollmentLink(String code, String authority) {
        this.code = code;
        this.authority = authority;
    }

    public static EnrollmentLink parse(String input) {
        try {
            // The length cap applies before trimming.
            if (input == null || input.length() > 512) throw new IllegalArgumentException();
            String value = input.trim();
            URI uri = URI.create(value);
            boolean https = "https".equals(uri.getScheme()) && "activacion.example".equals(uri.getHost())
                    && "/activar".equals(uri.getRawPath()) && uri.getPort() == -1;
            boolean app = "bokitoki".equals(uri.getScheme()) && "activate".equals(uri.getHost())
                    && "/".equals(uri.getRawPath()) && uri.getPort() == -1;
            // The fragment must match exactly, with its fields in this order: version 1, a
            // 43-character code and a 64-hex authority.
            if ((!https && !app) || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() == null || !uri.getRawFragment().matches(
                    "v=1&code=[A-Za-z0-9_-]{43}&authority=[a-f0-9]{64}")) {
                throw new IllegalArgumentException();
            }
            String[] p = uri.getRawFragment().split("&");
            // The offsets 5 and 10 skip "code=" and "authority=".
            return new EnrollmentLink(p[1].substring(5), p[2].substring(10));
        } catch (Exception e) {
            // Every failure, including bad URI syntax, ends in this single message.
            throw new IllegalArgumentException("Invitación inválida. Usa el enlace o QR de activacion.example.");
        }
    }

    public String url() {
        return "https://activacion.example/activar#v=1&code=" + code + "&authority=" + authority;
    }
}
