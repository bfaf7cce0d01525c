/*
 * Decodes an administrative token into a read-only policy. The document text returned by
 * PrivateAccess.administrativeDocument holds eight header lines bound to the current license,
 * followed by key/value lines, and any malformed or mismatched part becomes a
 * GeneralSecurityException. After construction, lookups read the value map with caller-supplied
 * fallbacks, and check() can be called again later to re-test the validity window.
 */
package boki.local;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** One administrator-issued snapshot of organization preferences and locks. */
public final class DevicePolicy {
    public final String token;
    public final String license;
    public final String device;
    public final String channel;
    public final String tenant;
    public final long revision;
    public final long issued;
    public final long expires;
    private final Map<String, String> values;

    public DevicePolicy(String token, String fingerprint, PrivateAccess.License current,
                        long unixSeconds) throws GeneralSecurityException {
        this.token = token;
        try {
            String[] fields = PrivateAccess.administrativeDocument(token, fingerprint, 24_576)
                    .split("\n", -1);
            if (fields.length < 8 || !fields[0].equals("BTP1")) {
                throw new IllegalArgumentException();
            }
            tenant = fields[1];
            license = fields[2];
            device = fields[3];
            channel = fields[4];
            // NumberFormatException is an IllegalArgumentException, so non-numeric header numbers
            // also fall into the catch below.
            revision = Long.parseLong(fields[5]);
            issued = Long.parseLong(fields[6]);
            expires = Long.parseLong(fields[7]);
            // Issued may lie at most 300 s ahead of the given time to allow for clock skew, and
            // the policy may not outlive the license.
            if (!tenant.equals(current.tenant) || !license.equals(current.id)
                    || !device.equals(current.device) || !channel.equals(current.channel)
                    || revision < 1 || issued > unixSeconds + 300
                    || expires > current.expires || expires <= issued) {
                throw new IllegalArgumentException();
            }
            Map<String, String> parsed = new HashMap<>();
            for (int index = 8; index < fields.length; index++) {
                String[] pair = fields[index].split("\t", -1);
                // Each entry is a letters-and-dots key, a tab, and a URL-safe Base64 value decoded
                // as UTF-8; repeated keys and bad Base64 both reject the token.
                if (pair.length != 2 || !pair[0].matches("[A-Za-z.]+") || parsed.containsKey(pair[0])) {
                    throw new IllegalArgumentException();
                }
                parsed.put(pair[0], new String(Base64.getUrlDecoder().decode(pair[1]),
                        StandardCharsets.UTF_8));
            }
            values = Collections.unmodifiableMap(parsed);
            check(unixSeconds);
        } catch (IllegalArgumentException invalid) {
            throw new GeneralSecurityException("Política administrativa inválida", invalid);
        }
    }

    public void check(long unixSeconds) throws GeneralSecurityException {
        // Example: issued 1000 is accepted from time 700 (700 + 300 is not below 1000) but refused
        // at 699, and the policy lapses exactly at expires.
        if (unixSeconds >= expires || unixSeconds + 300 < issued) {
            throw new GeneralSecurityException(
                    "Política vencida: sincroniza la autorización administrativa");
        }
    }

    public boolean allows(String permission) {
        String stored = values.get("p." + permission);
        // Only the three PTT sub-permissions inherit from ptt.transmit, and only when they have no
        // entry of their own; an explicit value other than "1" denies.
        if (stored == null && Arrays.asList("ptt.request", "ptt.direct", "ptt.group")
                .contains(permission)) {
            return allows("ptt.transmit");
        }
        return "1".equals(stored);
    }

    public String source(String field) {
        return text("o." + field, "administración");
    }

    public String text(String key, String fallback) {
        return values.getOrDefault(key, fallback);
    }

    public boolean flag(String key, boolean fallback) {
        // Only the exact text "1" is true, so a stored "true" reads as false.
        return "1".equals(text(key, fallback ? "1" : "0"));
    }

    public int number(String key, int fallback, int minimum, int maximum) {
        try {
            // Results are clamped, so 250 with a range of 0–100 gives 100; unparsable text returns
            // the fallback unclamped.
            return Math.max(minimum, Math.min(maximum,
                    Integer.parseInt(text(key, Integer.toString(fallback)))));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    public String lock(String field) {
        return text("lock." + field, "forbidden");
    }

    /** Compares administrative state while ignoring issue and expiry times. */
    public boolean sameConfiguration(DevicePolicy other) {
        // The token itself is not compared either.
        return other != null && revision == other.revision && license.equals(other.license)
                && device.equals(other.device) && channel.equals(other.channel)
                && tenant.equals(other.tenant) && values.equals(other.values);
    }

    public void station(String connectedStation) throws GeneralSecurityException {
        // With binding required and no binding.station entry, the empty string must equal the
        // station for the check to pass.
        if (flag("binding.required", false)
                && !text("binding.station", "").equals(connectedStation)) {
            throw new GeneralSecurityException("Este equipo está asignado a otra estación");
        }
    }
}
