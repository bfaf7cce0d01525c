/*
 * Parses and checks a signed channel directory issued for this tenant and device, then lets a
 * chosen entry become the active channel. The constructor checks the header and time window, then
 * checks every entry's activation, transport rights and station binding, rejecting the whole
 * directory on any failure. check re-validates a selection against the current access, actions
 * lists the administrative actions that selection needs, and install spends one receipt per action
 * before it rewrites the configuration files, restoring them if that fails. sync fetches and
 * caches a fresh token, and cached rebuilds the directory from that copy.
 */
package boki.local;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Directorio de canales firmado y acotado, emitido por la empresa para este equipo. */
public final class ChannelDirectory {
    /**
     * Bounds the token's character count, the cached file's byte size and the size passed to
     * administrativeDocument.
     */
    public static final int MAX_BYTES = 524288;
    public static final class Entry {
        public final String channel, name, station, stationName, description, invitation;
        private final String activation;
        /**
         * Columns arrive in this fixed order after base64url decoding.
         */
        private Entry(String[] f) {
            channel = f[0]; name = f[1]; station = f[2]; stationName = f[3];
            description = f[4]; invitation = f[5]; activation = f[6];
        }
        /**
         * An empty invitation means the channel has no registered station and cannot be selected.
         */
        public boolean available() { return !invitation.isEmpty(); }
        @Override public String toString() {
            return name + " · " + (available() ? stationName + " · "
                    + (Pairing.parse(invitation).online ? "Internet" : "Red local")
                    + " · disponibilidad sin verificar" : "Sin estación registrada");
        }
    }
    /**
     * The raw token is kept so sync can write exactly what was verified to the cache.
     */
    public final String token; public final long revision, expires; public final boolean truncated;
    public final List<Entry> entries;
    /**
     * The identity the directory was built for; check rejects use with an access for another
     * authority, device or tenant.
     */
    private final String authority, device, tenant;

    public ChannelDirectory(String token, PrivateAccess access) throws Exception {
        visible(access);
        if (token == null || token.length() > MAX_BYTES)
            throw new GeneralSecurityException("Directorio demasiado grande");
        String[] lines = PrivateAccess.administrativeDocument(token, access.authority, MAX_BYTES)
                .split("\n", -1);
        // Seven header lines are the tag, tenant, device, revision, issue time, expiry and
        // truncated flag; up to 8 entry lines may follow, e.g. 10 lines give 3 entries.
        if (lines.length < 7 || lines.length > 7 + 8 || !lines[0].equals("BTC1")
                || !lines[1].equals(access.own.tenant) || !lines[2].equals(access.own.device))
            throw new GeneralSecurityException("Directorio de otro equipo o empresa");
        authority = access.authority; device = access.own.device; tenant = access.own.tenant;
        // A non-numeric revision or time throws NumberFormatException, which is not caught here.
        this.token = token; revision = Long.parseLong(lines[3]);
        long issued = Long.parseLong(lines[4]); expires = Long.parseLong(lines[5]);
        truncated = lines[6].equals("1");
        // For example, issue 1000 with expiry 2_593_001 exceeds the 2_592_000 lifespan and is
        // rejected, as is any revision older than the current policy.
        if (revision < access.policy().revision || issued > access.now() + 300
                || expires <= access.now() || expires <= issued || expires > issued + 2_592_000
                || !Arrays.asList("0", "1").contains(lines[6]))
            throw new GeneralSecurityException("Directorio vencido o desactualizado; sincroniza");

        // Keys of the form channel:station, so the same channel may appear with different stations
        // but never twice with one.
        List<Entry> items = new ArrayList<Entry>(); Set<String> seen = new HashSet<String>();
        for (int i = 7; i < lines.length; i++) {
            String[] f = lines[i].split("\t", -1);
            if (f.length != 7) throw new GeneralSecurityException("Canal inválido");
            for (int c = 0; c < f.length; c++)
                f[c] = new String(Base64.getUrlDecoder().decode(f[c]), StandardCharsets.UTF_8);
            Entry entry = new Entry(f);
            PrivateAccess candidate = access.candidate(entry.activation);
            // Each activation must be for the same channel and revision, must expire no sooner
            // than the directory and must itself permit channel visibility.
            if (!candidate.own.channel.equals(entry.channel)
                    || candidate.policy().revision != revision || candidate.policy().expires < expires
                    || !candidate.permits("visibility.channels")
                    || !seen.add(entry.channel + ":" + entry.station))
                throw new GeneralSecurityException("Licencia o política del canal inválida");
            if (entry.name.length() > 160 || entry.stationName.length() > 160
                    || entry.description.length() > 2000)
                throw new GeneralSecurityException("Nombre de canal inválido");
            if (entry.available()) {
                if (!entry.station.matches("[a-f0-9]{64}"))
                    throw new GeneralSecurityException("Estación inválida");
                Pairing pairing = Pairing.parse(entry.invitation);
                // Bit 8 of the candidate's rights must be set for online pairings and bit 16 for
                // local ones.
                if ((candidate.own.rights & (pairing.online ? 8 : 16)) == 0)
                    throw new GeneralSecurityException("Transporte no autorizado");
                new StationBindingManager(Paths.get("."))
                        .check(candidate, entry.invitation, false);
            }
            // With a required binding, every entry must be this device's own channel, and each
            // available entry must carry exactly the bound invitation.
            if (access.policy().flag("binding.required", false)
                    && (!entry.channel.equals(access.own.channel) || (entry.available()
                    && !entry.invitation.equals(
                            access.policy().text("binding.invitation", "")))))
                throw new GeneralSecurityException("El directorio no respeta la estación obligatoria");
            items.add(entry);
        }
        entries = Collections.unmodifiableList(items);
    }

    public static void visible(PrivateAccess access) throws Exception {
        if (!access.administrativePolicy().allows("visibility.channels"))
            throw new GeneralSecurityException("La administración no permite consultar canales");
    }

    public void check(PrivateAccess access, Entry selected) throws Exception {
        visible(access);
        if (!authority.equals(access.authority) || !device.equals(access.own.device)
                || !tenant.equals(access.own.tenant))
            throw new GeneralSecurityException("Directorio de otro equipo o empresa");
        // entries.contains uses identity because Entry does not override equals, so the selection
        // must be an object taken from this directory's list.
        if (expires <= access.now()
                || revision < access.policy().revision || !entries.contains(selected))
            throw new GeneralSecurityException("Vuelve a sincronizar los canales");
        if (!selected.available()) throw new GeneralSecurityException("Este canal aún no tiene estación autorizada");
        // The result is discarded; the call matters only if it throws for this activation.
        access.candidate(selected.activation);
        if (access.policy().flag("binding.required", false)
                && (!selected.channel.equals(access.own.channel)
                || !selected.invitation.equals(access.policy().text("binding.invitation", ""))))
            throw new GeneralSecurityException("Utiliza el canal y estación obligatorios");
    }

    public List<String> actions(PrivateAccess access, Entry selected) throws Exception {
        check(access, selected);
        List<String> actions = new ArrayList<String>();
        // With a required binding, no receipts are needed, so install expects an empty list.
        if (access.policy().flag("binding.required", false)) return actions;
        // Moving to another channel needs five actions; staying on the same channel needs three.
        if (!selected.channel.equals(access.own.channel)) {
            actions.add("channels.leave"); actions.add("channels.change");
        }
        Collections.addAll(actions, "station.change", "connection.changeServer",
                "connection.changeMode");
        return actions;
    }

    public String context(Entry selected) {
        // This string, combined with each action, produces the target hashes that receipts are
        // checked against.
        return selected.channel + "\n" + selected.station + "\n" + selected.invitation;
    }

    /** Cambia el destino y consume las autorizaciones sólo dentro de una operación atómica. */
    public void install(PrivateAccess access, Entry selected, Path config,
            List<AdministrativeLockManager.Receipt> receipts, BooleanSupplier quiescent)
            throws Exception {
        synchronized (access) {
            check(access, selected);
            // When a saved access exists, it is reloaded from disk, its administrative policy must
            // match the in-memory policy, and the selection is checked again against it.
            if (Files.exists(config.resolve("private-access.txt"))) {
                PrivateAccess current = access.reload(config);
                AdministrativeLockManager.requireCurrent(current, access.policy());
                check(current, selected);
            }
            List<String> actions = actions(access, selected);
            // Quiescence is tested before and after spending receipts, so a voice session started
            // meanwhile still aborts the switch.
            if (!quiescent.getAsBoolean()) throw new GeneralSecurityException(
                    "Desconecta y detén tu estación antes de elegir otro destino");
            if (receipts.size() != actions.size()) throw new GeneralSecurityException(
                    "Faltan autorizaciones de selección");
            // Receipts must be in the same order as actions; if one fails partway, the earlier
            // ones remain spent.
            for (int i = 0; i < actions.size(); i++) receipts.get(i).consume(access, actions.get(i),
                    AdministrativeLockManager.target(actions.get(i), context(selected)));
            if (!quiescent.getAsBoolean()) throw new GeneralSecurityException(
                    "Hay una sesión de voz activa");
            // A null value records that the file was absent, so rollback deletes it rather than
            // restoring contents.
            Map<Path, String> backup = new LinkedHashMap<Path, String>();
            for (String name : new String[] { "private-access.txt", "private-policy.txt",
                    "station-binding.txt" }) {
                Path path = config.resolve(name);
                backup.put(path, Files.exists(path) ? new String(Files.readAllBytes(path),
                        StandardCharsets.UTF_8) : null);
            }
            try {
                // The old station binding is removed before the new activation is installed.
                Files.deleteIfExists(config.resolve("station-binding.txt"));
                access.installCandidate(config, selected.activation);
            } catch (Exception error) {
                for (Map.Entry<Path, String> item : backup.entrySet()) {
                    try {
                        if (item.getValue() == null) Files.deleteIfExists(item.getKey());
                        else PrivateAccess.atomic(item.getKey(), item.getValue());
                    } catch (Exception rollback) {
                        // Rollback failures are attached to the original error, so every file is
                        // still attempted.
                        error.addSuppressed(rollback);
                    }
                }
                throw error;
            }
        }
    }

    public static ChannelDirectory sync(PrivateAccess access, Path config) throws Exception {
        visible(access);
        new PolicySyncService(access).sync();
        String token = new PolicySyncService(access).call("channel-directory",
                Collections.emptyMap());
        // The token is fully validated before it is cached, so a rejected directory never replaces
        // the stored copy.
        ChannelDirectory directory = new ChannelDirectory(token, access);
        PrivateAccess.atomic(config.resolve("channel-directory.txt"), token);
        return directory;
    }

    public static ChannelDirectory cached(PrivateAccess access, Path config) throws Exception {
        visible(access);
        Path path = config.resolve("channel-directory.txt");
        // The size limit is checked before reading, so an oversized cache is never loaded into
        // memory.
        if (!Files.isRegularFile(path) || Files.size(path) > MAX_BYTES)
            throw new GeneralSecurityException("Sin directorio local: pulsa Sincronizar con Internet");
        return new ChannelDirectory(new String(Files.readAllBytes(path),
                StandardCharsets.UTF_8), access);
    }
}
