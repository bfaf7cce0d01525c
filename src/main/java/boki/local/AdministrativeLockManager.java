/*
 * Decides whether an administrative action may run on this device and, when the policy demands it,
 * checks a signed one-use token for it. mode turns the active policy's lock for the action into
 * "free", "pin", "remote" or "forbidden". checkAuthorization lets "free" pass, rejects
 * "forbidden", and for the other modes checks ten token fields against this device, the action,
 * the target hash and a short time window. It then appends the token's nonce to a ledger file held
 * under a file lock. execute and approve run that check while holding the monitor of the shared
 * access object and write an "allowed" or "denied" audit record. execute then runs the operation,
 * while approve returns a Receipt that can be spent once within 120 time units.
 */
package boki.local;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/** Verifica sin contacto oportunidades firmadas y evita que se reutilicen en este equipo. */
public final class AdministrativeLockManager {
    /**
     * The same object serves as the monitor in execute and approve, and ChannelDirectory.install
     * locks it too, so those sections never overlap.
     */
    private final PrivateAccess access;
    /**
     * Holds used nonces, one per line; its parent directory is also where audit records are
     * written.
     */
    private final Path ledger;

    /** Texto visible para cada acción administrativa. */
    public static String label(String action) {
        // Switching on a null String throws NullPointerException, so callers must pass a non-null
        // action; any unlisted key gets the generic label.
        switch (action) {
            case "channels.change": return "Cambiar canal";
            case "channels.leave": return "Abandonar el canal actual";
            case "station.disconnect": return "Desconectarse de la estación";
            case "station.change": return "Cambiar estación";
            case "connection.changeServer": return "Cambiar servidor";
            case "connection.changeMode": return "Cambiar modo de conexión";
            case "app.deactivate": return "Salir de Boki Toki";
            case "audio.mute": return "Silenciar recepción";
            case "audio.changeSettings": return "Modificar ajustes de audio";
            case "ptt.changeSounds": return "Cambiar sonidos PTT";
            case "ptt.transmit": return "Transmitir voz";
            case "visibility.participants": return "Ver participantes";
            case "visibility.channels": return "Ver canales";
            default: return "Operación administrativa";
        }
    }

    /**
     * Runs inside execute's locked section after authorization; if it throws, a "denied" record is
     * written and the exception is rethrown.
     */
    public interface Operation { void run() throws Exception; }
    /** Permiso de un solo uso creado al confirmar credenciales administrativas. */
    public static final class Receipt {
        private final DevicePolicy policy; private final String action; private final String target;
        private final long expires; private boolean used;
        private Receipt(PrivateAccess access, String action, String target) throws Exception {
            this.policy = access.administrativePolicy(); this.action = action; this.target = target;
            // The receipt ends at the earlier of the policy's expiry and now + 120, e.g. now 1000
            // with policy expiry 1050 gives 1050, and with expiry 5000 gives 1120.
            this.expires = Math.min(policy.expires, access.now() + 120);
        }
        public synchronized void consume(PrivateAccess access, String requestedAction,
                                         String requestedTarget) throws Exception {
            // The policy is checked first, so an unused receipt still fails once the
            // administrative configuration changes.
            requireCurrent(access, policy);
            if (used || access.now() >= expires || !action.equals(requestedAction)
                    || !target.equals(requestedTarget))
                throw new GeneralSecurityException("Autorización de selección inválida o usada");
            // Set only after every check passes, so a rejected consume leaves the receipt
            // spendable; the method being synchronized keeps two threads from both passing the
            // used test.
            used = true;
        }
    }
    /**
     * A JVM-wide monitor is needed because a FileLock is held per JVM; a second overlapping lock
     * attempt from this process would throw instead of waiting.
     */
    private static final Object LEDGER_LOCK = new Object();

    /** Administrative configuration currently active and unexpired on this device. */
    public static boolean current(PrivateAccess access, DevicePolicy expected) {
        // A null expected policy, or any exception while reading the current one, counts as "not
        // current".
        try { return expected != null && access.administrativePolicy()
                .sameConfiguration(expected); }
        catch (Exception ignored) { return false; }
    }

    /** Rejects credentials that outlive the logical administrative configuration they confirmed. */
    public static void requireCurrent(PrivateAccess access, DevicePolicy expected)
            throws GeneralSecurityException {
        if (!current(access, expected)) throw new GeneralSecurityException(
                "La política cambió o venció; vuelve a abrir esta operación");
    }

    public AdministrativeLockManager(PrivateAccess access, Path config) throws Exception {
        this.access = access;
        Files.createDirectories(config);
        ledger = config.resolve("action-authorizations.used");
        // Rejects a ledger over 1048576 bytes at startup; checkAuthorization enforces the same
        // limit before it reads the file.
        if (Files.exists(ledger) && Files.size(ledger) > 1048576L)
            throw new GeneralSecurityException("Revisa el registro administrativo");
    }

    public String mode(String action) throws GeneralSecurityException {
        DevicePolicy policy = access.administrativePolicy();
        String value = policy.lock(action);
        // Any lock value outside the three known modes, or an action the policy does not allow,
        // becomes "forbidden"; e.g. allowed with "pin" gives "pin", and allowed with "open" gives
        // "forbidden".
        return policy.allows(action)
                && Arrays.asList("free", "pin", "remote").contains(value) ? value : "forbidden";
    }

    /** Hash estable del destino administrativo; identifica la oportunidad sin revelar el dato. */
    public static String target(String action, String context) throws GeneralSecurityException {
        // The newline separates action from context, so the hash depends on both and on their
        // boundary.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (action + "\n" + context).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        // Masking to 0..255 and padding to two lowercase digits yields exactly 64 characters, the
        // form checkAuthorization requires of every target.
        for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /** Verifica una oportunidad remota de un solo uso. */
    public void authorize(String action, String target, String token) throws Exception {
        // With an empty operation, this only verifies the token, spends its nonce and writes the
        // audit record.
        execute(action, target, token, () -> { });
    }

    /** Ejecuta una operación sensible bajo exclusión mientras se verifica su autorización. */
    public void execute(String action, String target, String token, Operation operation)
            throws Exception {
        synchronized (access) {
            try {
                checkAuthorization(action, target, token);
                // "allowed" is recorded before the operation runs; if the operation then throws,
                // "denied" is also recorded, so one call can leave both entries.
                PolicyAuditService.record(access, ledger.getParent(), action, target, "allowed");
                operation.run();
            } catch (Exception error) {
                // A failure while writing the denial record is dropped so the caller still sees
                // the original error.
                try {
                    PolicyAuditService.record(access, ledger.getParent(), action, target, "denied");
                } catch (Exception ignored) {
                }
                throw error;
            }
        }
    }

    /** Verifica la autorización y obtiene un permiso interno de un solo uso. */
    public Receipt approve(String action, String target, String token) throws Exception {
        synchronized (access) {
        try {
            checkAuthorization(action, target, token);
            PolicyAuditService.record(access, ledger.getParent(), action, target, "allowed");
            // The Receipt constructor reads the policy again; if that throws, the catch records
            // "denied" after the "allowed" already written.
            return new Receipt(access, action, target);
        } catch (Exception error) {
            try {
                PolicyAuditService.record(access, ledger.getParent(), action, target, "denied");
            } catch (Exception ignored) { }
            throw error;
        }
        }
    }

    private void checkAuthorization(String action, String target, String token) throws Exception {
        // The target format is checked before the mode, so even "free" actions need a well-formed
        // target hash.
        if (target == null || !target.matches("[a-f0-9]{64}"))
            throw new GeneralSecurityException("Destino administrativo inválido");
        String mode = mode(action);
        if (mode.equals("free")) return;
        if (mode.equals("forbidden")) throw new GeneralSecurityException("Acción prohibida por la política administrativa");
        if (token == null || token.isEmpty())
            throw new GeneralSecurityException("Esta acción requiere autorización administrativa");

        // Splitting with limit -1 keeps trailing empty fields, so a token with extra or missing
        // trailing fields fails the exact count of ten.
        String[] fields = PrivateAccess.administrativeDocument(token.trim(), access.authority, 4096)
                .split("\n", -1);
        long now = access.now();
        DevicePolicy policy = access.policy();
        try {
            // Expected fields are the tag, tenant, nonce, device, id, action, target, policy
            // revision, issue time and expiry. For example, with now 1000, issue 1020 and expiry
            // 1300 the token passes; an expiry of 1330 gives a span of 310 and fails the 300
            // limit.
            if (fields.length != 10 || !fields[0].equals("BTU1")
                    || !fields[1].equals(access.own.tenant) || !fields[2].matches("[a-f0-9-]{36}")
                    || !fields[3].equals(access.own.device)
                    || !fields[4].equals(access.own.id) || !fields[5].equals(action)
                    || !fields[6].equals(target) || Long.parseLong(fields[7]) != policy.revision
                    || Long.parseLong(fields[8]) > now + 30
                    || Long.parseLong(fields[9]) <= now
                    || Long.parseLong(fields[9]) <= Long.parseLong(fields[8])
                    || Long.parseLong(fields[9]) - Long.parseLong(fields[8]) > 300)
                throw new GeneralSecurityException("Autorización vencida, utilizada o para otra acción");
        } catch (NumberFormatException error) {
            // Non-numeric time or revision fields are turned into a security error instead of
            // escaping as a parse error.
            throw new GeneralSecurityException("Autorización inválida", error);
        }

        // Shared-file lock: two admin processes can never spend the same nonce on one device.
        synchronized (LEDGER_LOCK) {
            try (FileChannel channel = FileChannel.open(ledger, StandardOpenOption.CREATE,
                    StandardOpenOption.READ, StandardOpenOption.WRITE);
                    FileLock ignored = channel.lock()) {
                long size = channel.size();
                // This bound is checked before allocation, so the cast to int cannot overflow and
                // the buffer stays within 1 MiB.
                if (size > 1048576L)
                    throw new GeneralSecurityException("Revisa el registro administrativo");
                ByteBuffer read = ByteBuffer.allocate((int) size);
                while (read.hasRemaining() && channel.read(read) != -1) { }
                // Lines end in LF or CRLF, and a nonce matches only as a whole line.
                if (Arrays.asList(new String(read.array(), StandardCharsets.UTF_8)
                        .split("\\r?\\n")).contains(fields[2]))
                    throw new GeneralSecurityException("Autorización ya utilizada");
                // The nonce is spent before the operation runs, so it stays used even if the
                // operation later fails; force(true) makes the write durable before the lock is
                // released.
                channel.position(size);
                ByteBuffer line = StandardCharsets.UTF_8.encode(fields[2] + "\n");
                while (line.hasRemaining()) channel.write(line);
                channel.force(true);
            }
        }
    }
}
