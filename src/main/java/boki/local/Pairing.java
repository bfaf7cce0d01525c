/*
 * Parses and builds two pairing strings. The local form carries a private IPv4 host and an access
 * code and uses a fixed port. The online form carries a public host, an explicit port and the
 * code. parse picks the form by prefix and throws IllegalArgumentException on any mismatch. encode
 * and encodeOnline run the string they build back through parse, so they fail rather than return
 * something parse would reject.
 */
package boki.local;

public final class Pairing {
    public final String host;
    public final String code;
    public final int port;
    public final boolean online;
    private static final String PREFIX = "bokitoki://connect/1/";
    private static final String ONLINE = "bokitoki://online/1/";

    private Pairing(String host, String code, int port, boolean online) {
        this.host = host; this.code = code; this.port = port; this.online = online;
    }

    public static Pairing parse(String value) {
        if (value != null && value.startsWith(ONLINE)) {
            // The online form is capped at 430 characters before splitting. split with -1 keeps
            // empty trailing fields, so extra or missing slashes change the part count.
            if (value.length() > 430) throw new IllegalArgumentException("Invitación demasiado larga");
            String[] parts = value.substring(ONLINE.length()).split("/", -1);
            if (parts.length != 3 || !validOnlineHost(parts[0])
                    || !parts[1].matches("[1-9][0-9]{0,4}")
                    || !parts[2].matches("[a-f0-9]{64}\\.[A-Za-z0-9_-]{22}"))
                throw new IllegalArgumentException("Invitación online inválida");
            // The regex admits 1 to 99999 with no leading zero, so the 65535 check below completes
            // the range test.
            int port = Integer.parseInt(parts[1]);
            if (port > 65535) throw new IllegalArgumentException("Puerto inválido");
            return new Pairing(parts[0], parts[2], port, true);
        }
        if (value == null || value.length() > 240 || !value.startsWith(PREFIX))
            throw new IllegalArgumentException("QR no válido de Boki Toki");
        String[] parts = value.substring(PREFIX.length()).split("/", -1);
        // In both forms the code is 64 lowercase hex characters, a dot, then 22 characters from
        // the URL-safe base64 alphabet.
        if (parts.length != 2 || !validHost(parts[0]) || !parts[1].matches("[a-f0-9]{64}\\.[A-Za-z0-9_-]{22}"))
            throw new IllegalArgumentException("Datos de conexión QR inválidos");
        // The local form has no port field and always uses 45872.
        return new Pairing(parts[0], parts[1], 45872, false);
    }

    public static String encode(String host, String code) {
        String qr = PREFIX + host + "/" + code;
        parse(qr);
        return qr;
    }

    public static String encodeOnline(String host, int port, String code) {
        String qr = ONLINE + host + "/" + port + "/" + code;
        parse(qr);
        return qr;
    }

    private static boolean validOnlineHost(String host) {
        if (host.length() > 253) return false;
        if (host.matches("[0-9.]+")) {
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4) return false;
            int[] values = new int[4];
            for (int i = 0; i < 4; i++) {
                if (!parts[i].matches("0|[1-9][0-9]{0,2}")) return false;
                values[i] = Integer.parseInt(parts[i]);
                if (values[i] > 255) return false;
            }
            return values[0] > 0 && values[0] < 224 && !(values[0] == 169 && values[1] == 254);
        }
        // Names need at least one dot and lowercase labels of 1 to 63 characters that don't start
        // or end with a hyphen. The last label must not be all digits.
        if (!host.contains(".") || host.endsWith(".")) return false;
        for (String label : host.split("\\.", -1))
            if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) return false;
        return !host.substring(host.lastIndexOf('.') + 1).matches("[0-9]+");
    }

    private static boolean validHost(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("0|[1-9][0-9]{0,2}")) return false;
            values[i] = Integer.parseInt(parts[i]);
            if (values[i] > 255) return false;
        }
        boolean local = values[0] == 10 || (values[0] == 172 && values[1] >= 16 && values[1] <= 31)
                || (values[0] == 192 && values[1] == 168);
        return local && values[3] != 0 && values[3] != 255;
    }
}
