/*
 * Verifies a device's activation and then answers permission questions from it. The activation
 * holds an authority public key, a license token, a signed revocation list and, in the second
 * format, a signed policy token. Signed documents are "payload.signature" pairs, and open checks
 * their base64url payload against the authority key. The constructor binds the license to this
 * device's Signer. load rebuilds an instance from files in a folder, while install and
 * updatePolicy replace those files under one shared lock, using temp-file moves. Every check uses
 * a seconds clock, and an optional OnlineCheck adds server authorization, fresh policies and
 * sessions.
 */
package boki.local;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PrivateAccess {
    /**
     * Static, so it serializes file work across every instance in the process; install,
     * updatePolicy and signReceipt all take it before reading or replacing files.
     */
    private static final Object INSTALL_LOCK = new Object();
    /**
     * Reported by version() only when a signed policy is required; otherwise the older "BOKI/4"
     * string is returned.
     */
    public static final String VERSION = "BOKI/5";
    /**
     * Bit flags combined in License.rights; License accepts only values 1..31, which is exactly
     * the range of sums of these five bits (1+2+4+8+16 = 31).
     */
    public static final int JOIN = 1, SPEAK = 2, HOST = 4, ONLINE = 8, OFFLINE = 16;
    /**
     * License parsed from the activation; the constructor refuses it unless its device key equals
     * the Signer's public key.
     */
    public final License own;
    public final String authority, token;
    private final Signer signer;
    public interface Signer { PublicKey publicKey(); byte[] sign(byte[] data) throws GeneralSecurityException; }
    /** Opcional: cuando está presente, el servidor autoriza cada licencia y entrega políticas y sesiones. */
    public interface OnlineCheck {
        boolean allowed(String licenseId);
        /**
         * These defaults make a server check permissive: no fresh policy, an empty session token,
         * every session valid, nothing to close.
         */
        default String policy(String licenseId) { return null; }
        default String open(String licenseId) throws GeneralSecurityException { return ""; }
        default boolean sessionValid(String sessionToken) { return true; }
        default void close(String sessionToken) { }
    }
    /**
     * Accepted policies keyed by license id; acceptPolicy never lets the stored revision for an id
     * go down.
     */
    private final Map<String, DevicePolicy> policies = new HashMap<>();
    /**
     * Set only by load; while null, updatePolicy, signReceipt and syncAudit touch no files.
     */
    private Path policyFile;
    /**
     * True only for the five-line activation format; while false, the policy methods return null
     * and permits grants every right.
     */
    private boolean policyRequired;
    private final java.util.function.LongSupplier clock;
    private final Set<String> revoked = new HashSet<>();
    /**
     * Largest issued time of all merged revocation lists; a later list older than this is rejected
     * when enforceIssued is true.
     */
    private long revocationTime;
    private final OnlineCheck online;

    /**
     * The signature algorithm is picked from the public key type: EC keys sign with
     * SHA256withECDSA, any other key with SHA256withRSA, so the private key must be of the same
     * type.
     */
    public static Signer signer(PrivateKey key, PublicKey publicKey) { return new Signer() {
        @Override public PublicKey publicKey() { return publicKey; }
        @Override public byte[] sign(byte[] data) throws GeneralSecurityException { Signature s = Signature.getInstance(algorithm(publicKey)); s.initSign(key); s.update(data); return s.sign(); } }; }

    public PrivateAccess(String document, Signer signer, java.util.function.LongSupplier clock, OnlineCheck online) throws GeneralSecurityException {
        if (document == null || document.length() > 65536) throw new GeneralSecurityException("Activaci\u00f3n privada inv\u00e1lida");
        // CRLF becomes LF and the text is trimmed before splitting; the -1 limit keeps empty
        // middle lines, so a blank field still counts toward the line count.
        String[] l = document.replace("\r\n", "\n").trim().split("\n", -1);
        // Since && binds tighter than ||, this accepts either four lines under the version 1
        // header or five lines under the version 2 header; the fifth line is the policy token.
        if (!(l.length == 4 && l[0].equals("BOKI-ACTIVATION/1") || l.length == 5 && l[0].equals("BOKI-ACTIVATION/2"))) throw new GeneralSecurityException("Importa una activaci\u00f3n emitida por el propietario");
        authority = l[1]; token = l[2]; this.signer = signer; this.clock = clock; this.online = online;
        // key() would also accept RSA, so this narrows the authority to EC keys.
        if (!key(authority).getAlgorithm().equals("EC")) throw new GeneralSecurityException("Autoridad incompatible");
        own = License.read(token, authority);
        // MessageDigest.isEqual compares the two encoded keys without an early exit.
        if (!MessageDigest.isEqual(own.deviceKey.getEncoded(), signer.publicKey().getEncoded())) throw new GeneralSecurityException("La licencia pertenece a otro dispositivo");
        // Revocations are merged before basic so that a revoked own license fails here.
        // revocationTime is still zero, so only the "not more than 300 s in the future" bound on
        // the list can reject it.
        addRevocations(l[3]); basic(own);
        // policyRequired must be set first, because acceptPolicy returns null while it is false.
        if (l.length == 5) { policyRequired = true; acceptPolicy(own, l[4]); }
    }

    public static PrivateAccess load(Path folder, Signer signer, OnlineCheck online) throws Exception {
        Path file = folder.resolve("private-access.txt");
        if (!Files.isRegularFile(file)) throw new GeneralSecurityException("Equipo sin activar. Abre Activaci\u00f3n privada y solicita autorizaci\u00f3n.");
        if (Files.size(file) > 65536) throw new GeneralSecurityException("Activaci\u00f3n demasiado grande");
        // GuardClock throws an IOException here if the saved access-clock value is more than five
        // seconds ahead of the wall clock.
        PrivateAccess access = new PrivateAccess(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), signer, new GuardClock(folder.resolve("access-clock")), online);
        Path revocations = folder.resolve("private-revocations.txt");
        // enforceIssued is false, so a stored list older than the one inside the activation is
        // still merged; the future bound still applies.
        if (Files.isRegularFile(revocations)) { if (Files.size(revocations) > 60000) throw new GeneralSecurityException("Revocaciones demasiado grandes"); access.addRevocations(new String(Files.readAllBytes(revocations), StandardCharsets.UTF_8).trim(), false); }
        // Version 1 activations parse correctly but are refused at this point.
        if (!access.policyRequired) throw new GeneralSecurityException("Renueva la activaci\u00f3n: esta versi\u00f3n requiere pol\u00edticas firmadas");
        access.policyFile = folder.resolve("private-policy.txt");
        if (Files.isRegularFile(access.policyFile)) {
            if (Files.size(access.policyFile) > 24576) throw new GeneralSecurityException("Pol\u00edtica demasiado grande");
            // acceptPolicy rejects the stored policy if its revision is below the one embedded in
            // the activation.
            access.acceptPolicy(access.own, new String(Files.readAllBytes(access.policyFile), StandardCharsets.UTF_8).trim());
        }
        // Run again because the stored revocation list may name the own license.
        access.basic(access.own);
        return access;
    }
    /** Importa una activación o una revocación firmada por la autoridad. */
    public static void importDocument(Path folder, String document, Signer signer) throws Exception {
        if (document == null || document.length() > 65536) throw new GeneralSecurityException("Documento privado inv\u00e1lido");
        // The header must be followed by a newline to count as an activation; any other text is
        // treated as a revocation list, which requires an existing installation because
        // importRevocations calls load.
        String normalized = document.replace("\r\n", "\n").trim();
        if (normalized.startsWith("BOKI-ACTIVATION/2\n") || normalized.startsWith("BOKI-ACTIVATION/1\n")) install(folder, normalized, signer);
        else importRevocations(folder, normalized, signer);
    }
    public static void install(Path folder, String document, Signer signer) throws Exception {
        synchronized (INSTALL_LOCK) { installLocked(folder, document, signer); }
    }
    private static void installLocked(Path folder, String document, Signer signer) throws Exception {
        // Built with the plain wall clock and no OnlineCheck, so only the constructor's signature,
        // device, date and revocation checks apply.
        PrivateAccess candidate = new PrivateAccess(document, signer, () -> System.currentTimeMillis()/1000, null);
        if (!candidate.policyRequired) throw new GeneralSecurityException("Solicita una activaci\u00f3n con pol\u00edticas firmadas");
        Files.createDirectories(folder);
        Path access = folder.resolve("private-access.txt");
        // Line two of the existing file is the authority key and must match exactly; a file with
        // fewer than two lines is also refused.
        if (Files.isRegularFile(access)) { String[] old = new String(Files.readAllBytes(access), StandardCharsets.UTF_8).split("\n"); if (old.length < 2 || !old[1].equals(candidate.authority)) throw new GeneralSecurityException("La autoridad cambi\u00f3. Se requiere revisi\u00f3n del propietario antes de sustituirla."); }
        Path stored = folder.resolve("private-policy.txt");
        if (Files.isRegularFile(stored)) {
            if (Files.size(stored) > 24576) throw new GeneralSecurityException("Pol\u00edtica guardada inv\u00e1lida");
            // Fields used below: index 0 is the "BTP1" tag, 3 the device and 5 the revision.
            String[] oldPolicy = open(new String(Files.readAllBytes(stored), StandardCharsets.UTF_8).trim(), candidate.authority, 24576).split("\n", -1);
            // Equal revisions pass and lower ones fail. For example, a stored revision of 7 with a
            // new embedded revision of 6 is refused, while 7 is allowed.
            if (oldPolicy.length < 8 || !oldPolicy[0].equals("BTP1") || !oldPolicy[3].equals(candidate.own.device) || number(oldPolicy[5]) > candidate.policy().revision) throw new GeneralSecurityException("La activaci\u00f3n contiene una pol\u00edtica anterior a la ya instalada");
        }
        // The activation is written first, then its embedded policy replaces the stored one, so
        // afterwards both files carry the same revision.
        atomic(access, document.replace("\r\n", "\n").trim());
        atomic(folder.resolve("private-policy.txt"), candidate.policyToken());
    }
    /**
     * load checks the current installation, and addRevocations with enforceIssued true rejects a
     * list older than any already merged. The file is then overwritten with this list alone.
     */
    public static void importRevocations(Path folder, String document, Signer signer) throws Exception { load(folder, signer, null).addRevocations(document.trim()); atomic(folder.resolve("private-revocations.txt"), document.trim()); }
    /** Hora actual en segundos según el reloj de esta instancia. */
    public long now() { return clock.getAsLong(); }
    boolean usesOnlineTransport() { return online != null; }
    public synchronized PrivateAccess candidate(String document) throws Exception {
        // Uses this instance's signer and clock but no OnlineCheck.
        PrivateAccess next = new PrivateAccess(document, signer, clock, null);
        if (!next.authority.equals(authority) || !next.own.tenant.equals(own.tenant) || !next.own.device.equals(own.device)) throw new GeneralSecurityException("Destino de otra autoridad, empresa o dispositivo");
        // Current revocations are copied in so that administrativePolicy re-checks the new license
        // against them and demands a valid policy; nothing is written.
        next.revoked.addAll(revoked); next.administrativePolicy(); return next;
    }
    public PrivateAccess reload(Path folder) throws Exception { return load(folder, signer, online); }
    public void installCandidate(Path folder, String document) throws Exception {
        // The candidate is only a gate: it throws on a mismatch, otherwise its result is discarded
        // and install re-parses the document.
        candidate(document);
        install(folder, document, signer);
    }

    public String version() { return policyRequired ? VERSION : "BOKI/4"; }
    /**
     * UTF-8 bytes of the text, signed by the device key and encoded as base64url without padding.
     */
    public String sign(String content) throws GeneralSecurityException { return b64(signer.sign(content.getBytes(StandardCharsets.UTF_8))); }
    /**
     * Null when no policy is required or none has been accepted for the own license.
     */
    public synchronized DevicePolicy policy() { return policies.get(own.id); }
    public synchronized DevicePolicy administrativePolicy() throws GeneralSecurityException {
        // basic runs first so an expired or revoked own license fails before the policy lookup.
        // policyFor returns null only when policyRequired is false, and that becomes an error
        // here.
        basic(own);
        DevicePolicy policy = policyFor(own);
        if (policy == null) throw new GeneralSecurityException("Falta pol\u00edtica administrativa");
        return policy;
    }
    public synchronized String policyToken() { DevicePolicy p = policy(); return p == null ? "" : p.token; }
    public synchronized DevicePolicy acceptPolicy(License subject, String token) throws GeneralSecurityException {
        if (!policyRequired) return null;
        // The local named own below shadows the field, which is why this.own is used.
        DevicePolicy p = new DevicePolicy(token, authority, subject, now());
        DevicePolicy previous = policies.get(subject.id);
        if (previous != null && p.revision < previous.revision) throw new GeneralSecurityException("Pol\u00edtica anterior a la ya recibida");
        DevicePolicy own = policies.get(this.own.id);
        // A peer's policy must be at least as recent as the own one. Example: own revision 4 with
        // a peer token of revision 3 is rejected, while 4 is accepted.
        if (own != null && !subject.id.equals(this.own.id) && p.revision < own.revision) throw new GeneralSecurityException("El participante necesita sincronizar su pol\u00edtica administrativa");
        policies.put(subject.id, p); return p;
    }
    public synchronized DevicePolicy policyFor(License subject) throws GeneralSecurityException {
        if (!policyRequired) return null;
        String fresh = online == null ? null : online.policy(subject.id);
        DevicePolicy p = policies.get(subject.id);
        // A server token is parsed only when it differs from the cached one; otherwise the cached
        // policy is reused.
        if (fresh != null && (p == null || !p.token.equals(fresh))) p = acceptPolicy(subject, fresh);
        if (p == null) throw new GeneralSecurityException("Falta pol\u00edtica del participante");
        DevicePolicy ownPolicy = policies.get(own.id);
        // Repeated here because the own revision may have risen after this peer's policy was
        // cached.
        if (ownPolicy != null && !subject.id.equals(own.id) && p.revision < ownPolicy.revision) throw new GeneralSecurityException("Pol\u00edtica de participante desactualizada");
        p.check(now()); return p;
    }
    public synchronized void updatePolicy(String token) throws Exception {
        DevicePolicy old = policy();
        DevicePolicy fresh = acceptPolicy(own, token);
        // Returns without writing when policies are not required or the instance was not created
        // by load.
        if (fresh == null || policyFile == null) return;
        try {
            synchronized (INSTALL_LOCK) {
                // Ensures the activation file still holds this instance's license token before any
                // write.
                checkInstalledLicense();
                if (Files.exists(policyFile)) {
                    if (Files.size(policyFile) > 24576) throw new GeneralSecurityException("Pol\u00edtica guardada inv\u00e1lida");
                    String existing = new String(Files.readAllBytes(policyFile), StandardCharsets.UTF_8).trim();
                    // The same token is already stored, so there is nothing to write.
                    if (existing.equals(token)) return;
                    String[] previous = administrativeDocument(existing, authority, 24576).split("\n", -1);
                    // La política instalada debe ser de esta licencia y no más reciente que la nueva.
                    if (previous.length < 8 || !previous[2].equals(own.id) || Long.parseLong(previous[5]) > fresh.revision)
                        throw new GeneralSecurityException("Ya hay otra pol\u00edtica instalada");
                }
                atomic(policyFile, fresh.token);
            }
        } catch (Exception e) { if (old == null) policies.remove(own.id); else policies.put(own.id, old); throw e; }
    }
    private void checkInstalledLicense() throws Exception {
        // Requires policyFile to be set; a missing activation file makes Files.size throw.
        Path access = policyFile.getParent().resolve("private-access.txt");
        if (Files.size(access) > 65536) throw new GeneralSecurityException("Activaci\u00f3n inv\u00e1lida");
        String[] current = new String(Files.readAllBytes(access), StandardCharsets.UTF_8).split("\n");
        // The third line of the activation file is the license token.
        if (current.length < 3 || !current[2].equals(token)) throw new GeneralSecurityException("La activaci\u00f3n cambi\u00f3; vuelve a abrir la operaci\u00f3n");
    }
    synchronized String signReceipt(DevicePolicy appliedPolicy, String previousToken, String result) throws Exception {
        // Returns null when the instance was not created by load. For results other than "failed",
        // it also returns null when the applied policy is no longer both the in-memory and the
        // on-disk policy.
        if (policyFile == null) return null;
        synchronized (INSTALL_LOCK) {
            checkInstalledLicense(); appliedPolicy.check(now());
            if (!"failed".equals(result)) {
                DevicePolicy current = administrativePolicy();
                if (!current.token.equals(appliedPolicy.token) || Files.size(policyFile) > 24576 || !new String(Files.readAllBytes(policyFile), StandardCharsets.UTF_8).trim().equals(appliedPolicy.token)) return null;
            }
            // Six lines signed by the device key: header, device, license id, applied revision,
            // previous token, result.
            return sign(String.join("\n", "BOKI-POLICY-RECEIPT/1", own.device, own.id, Long.toString(appliedPolicy.revision), previousToken, result));
        }
    }
    public void syncAudit() throws Exception { if (policyFile != null) PolicyAuditService.sync(this, policyFile.getParent()); }
    public boolean permits(String right) {
        // With no policy every right is granted; any exception, including a failed policy check,
        // denies the right.
        try { DevicePolicy candidate = policyFor(own); return candidate == null || candidate.allows(right); }
        catch (Exception e) { return false; }
    }
    /**
     * Negative channels are refused; channel 0 needs "ptt.group" and any positive channel needs
     * "ptt.direct", on top of the SPEAK bit and both transmit and request rights.
     */
    public boolean canTransmit(int channel) { return channel >= 0 && (own.rights & SPEAK) != 0 && permits("ptt.transmit") && permits("ptt.request") && permits(channel == 0 ? "ptt.group" : "ptt.direct"); }
    /**
     * No-op when no policy is required.
     */
    public void assignedStation(License station) throws GeneralSecurityException { DevicePolicy p = policyFor(own); if (p != null) p.station(station.device); }
    /** Solicitud de activación firmada por el equipo que intenta activarse. */
    public static String request(Signer signer, String platform, String displayName) throws GeneralSecurityException {
        // Six body lines: header, device public key, platform, base64url display name, seconds
        // timestamp and a random nonce; the device signature is appended as a seventh line.
        if (!java.util.Arrays.asList("android","windows","web","server").contains(platform) || !Roster.validName(displayName)) throw new GeneralSecurityException("Datos del equipo inv\u00e1lidos");
        String body = String.join("\n", "BOKI-DEVICE/1", b64(signer.publicKey().getEncoded()), platform, b64(displayName.getBytes(StandardCharsets.UTF_8)), Long.toString(System.currentTimeMillis()/1000), nonce());
        return body + "\n" + b64(signer.sign(body.getBytes(StandardCharsets.UTF_8)));
    }
    public synchronized void addRevocations(String document) throws GeneralSecurityException { addRevocations(document, true); }
    private synchronized void addRevocations(String document, boolean enforceIssued) throws GeneralSecurityException {
        // Line layout: "BTR1" tag, tenant, issued time, then one revoked license id per line.
        String[] l = open(document, authority, 60000).split("\n", -1);
        if (l.length < 3 || !l[0].equals("BTR1") || !l[1].equals(own.tenant)) throw new GeneralSecurityException("Revocaciones de otra autoridad");
        // The && binds first, so the future bound always applies while the age check needs
        // enforceIssued. Example with clock 1000: issued 1301 is rejected, 1300 is accepted.
        long issued = number(l[2]); if (enforceIssued && issued < revocationTime || issued > clock.getAsLong()+300) throw new GeneralSecurityException("Lista de revocaci\u00f3n antigua o futura");
        for (int i = 3; i < l.length; i++) { uuid(l[i]); revoked.add(l[i]); }
        revocationTime = Math.max(revocationTime, issued);
    }
    /**
     * Membership means the same tenant and channel; the peer's policy is checked only by verify.
     */
    public synchronized License peer(String token, boolean requireHost) throws GeneralSecurityException { License p = License.read(token, authority); if (!p.tenant.equals(own.tenant) || !p.channel.equals(own.channel)) throw new GeneralSecurityException("El equipo no es miembro de este canal"); verifyCredential(p, requireHost); return p; }
    public synchronized void verify(License subject, boolean requireHost) throws GeneralSecurityException {
        verifyCredential(subject, requireHost);
        // Only subjects with an already accepted policy get policy checks; others pass on
        // credentials alone.
        if (policyRequired && policies.containsKey(subject.id)) { DevicePolicy p = policyFor(subject); p.check(clock.getAsLong()); if (requireHost && !p.flag("station.enabled", true)) throw new GeneralSecurityException("Estaci\u00f3n suspendida por la administraci\u00f3n"); }
    }
    private void verifyCredential(License subject, boolean requireHost) throws GeneralSecurityException {
        // Example: with no OnlineCheck and requireHost true, needed is 1|4|16 = 21, so a license
        // with rights 7 lacks OFFLINE and is rejected.
        basic(subject); int needed=JOIN|(requireHost?HOST:0)|(online==null?OFFLINE:ONLINE);
        if((subject.rights&needed)!=needed)throw new GeneralSecurityException("Permisos insuficientes para este canal"); if (online != null && !online.allowed(subject.id)) throw new GeneralSecurityException("El servidor no autoriza este equipo o no est\u00e1 disponible");
    }
    /**
     * The validity window includes notBefore and excludes expires: with 100 and 200, time 100
     * passes and time 200 fails.
     */
    private void basic(License subject) throws GeneralSecurityException { long now=clock.getAsLong(); if(now<subject.notBefore||now>=subject.expires)throw new GeneralSecurityException("Licencia vencida o todav\u00eda no v\u00e1lida"); if(revoked.contains(subject.id))throw new GeneralSecurityException("Licencia revocada"); if((subject.rights&JOIN)==0)throw new GeneralSecurityException("Sin permiso de entrada"); }
    /** Aplica las listas de bloqueo y aprobación de la política de esta estación. */
    public synchronized boolean stationAdmits(License peer) {
        // This station must itself pass host checks, and its own device is always admitted. The
        // blocked list wins over the allowed list. Lists are split on commas without trimming, so
        // entries must match device strings exactly, and an empty list becomes a single empty
        // entry.
        try { verify(own, true); DevicePolicy p = policyFor(own); if (p == null) return true; if (peer.device.equals(own.device)) return true; List<String> blocked = Arrays.asList(p.text("station.blockedDevices","").split(",")); List<String> allowed = Arrays.asList(p.text("station.allowedDevices","").split(",")); return !blocked.contains(peer.device) && (!p.flag("station.approvalRequired", false) || allowed.contains(peer.device)); }
        catch (Exception rejected) { return false; }
    }
    public boolean valid(License subject, boolean requireHost) { try { verify(subject, requireHost); return true; } catch (Exception rejected) { return false; } }
    public String openSession(License subject) throws GeneralSecurityException {
        // Empty string when there is no server check.
        return online == null ? "" : online.open(subject.id);
    }
    public boolean sessionValid(String sessionToken) { return online == null || online.sessionValid(sessionToken); }
    public void closeSession(String sessionToken) { if (online != null) online.close(sessionToken); }

    /** Abre un documento firmado por la autoridad administrativa del despliegue. */
    public static String administrativeDocument(String document, String authority, int limit) throws GeneralSecurityException {
        // Public entry to open, for authority-signed documents with a caller-chosen size limit.
        return open(document, authority, limit);
    }
    /**
     * Signs the transcript built by transcript() with this device's key.
     */
    public String proof(String role, String publicKey, String nonce, String channel, String host, String hostDevice) throws GeneralSecurityException { String content=transcript(role, publicKey, nonce, channel, host, hostDevice); return b64(signer.sign(content.getBytes(StandardCharsets.UTF_8))); }
    /**
     * Verified against the peer's own device key, not the authority key.
     */
    public static void checkProof(License peer, String signature, String role, String nonce, String channel, String host, String hostDevice, String peerDevice) throws GeneralSecurityException { if(!verifySignature(peer.deviceKey, transcript(role, nonce, channel, host, hostDevice, peerDevice), signature))throw new GeneralSecurityException("El dispositivo no demostr\u00f3 posesi\u00f3n de su clave"); }
    /**
     * user and host must be 43 base64url characters and nonce 64 lowercase hex characters. channel
     * and audience go through hex(), so free text becomes a fixed 64-character digest.
     */
    private static String transcript(String role,String user,String host,String nonce,String channel,String audience)throws GeneralSecurityException{if(!user.matches("[A-Za-z0-9_-]{43}")||!host.matches("[A-Za-z0-9_-]{43}")||!nonce.matches("[a-f0-9]{64}"))throw new GeneralSecurityException("Reto inv\u00e1lido");return String.join("\n","BOKI-PROOF/1",role,user,host,nonce,hex(channel.getBytes(StandardCharsets.UTF_8)),hex(audience.getBytes(StandardCharsets.UTF_8)));}

    /**
     * 32 random bytes give 43 unpadded base64url characters.
     */
    public static String nonce() { byte[] b=new byte[32]; new SecureRandom().nextBytes(b); return b64(b); }
    public static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    /**
     * Same value that License requires in its device field.
     */
    public static String fingerprint(PublicKey k) throws GeneralSecurityException { return hex(k.getEncoded()); }
    /**
     * Returns the SHA-256 digest of the input as 64 lowercase hex characters, not the input
     * itself.
     */
    static String hex(byte[] b) throws GeneralSecurityException { byte[] d=MessageDigest.getInstance("SHA-256").digest(b); StringBuilder s=new StringBuilder(); for(byte x:d)s.append(String.format(Locale.ROOT,"%02x",x&255)); return s.toString(); }
    /**
     * Base64url decoded, at most 600 bytes, tried as an X.509 EC key and then RSA; decoding errors
     * are wrapped as GeneralSecurityException.
     */
    private static PublicKey key(String value) throws GeneralSecurityException { try{byte[] raw=Base64.getUrlDecoder().decode(value);if(raw.length>600)throw new GeneralSecurityException("Clave inv\u00e1lida");for(String a:new String[]{"EC","RSA"})try{return KeyFactory.getInstance(a).generatePublic(new X509EncodedKeySpec(raw));}catch(GeneralSecurityException ignored){}throw new GeneralSecurityException("Clave inv\u00e1lida");}catch(IllegalArgumentException e){throw new GeneralSecurityException("Clave inv\u00e1lida",e);}}
    private static String algorithm(PublicKey key){return key.getAlgorithm().equals("EC")?"SHA256withECDSA":"SHA256withRSA";}
    private static boolean verifySignature(PublicKey key,String content,String signature)throws GeneralSecurityException{try{Signature s=Signature.getInstance(algorithm(key));s.initVerify(key);s.update(content.getBytes(StandardCharsets.UTF_8));return s.verify(Base64.getUrlDecoder().decode(signature));}catch(IllegalArgumentException ignored){return false;}}
    /**
     * The length limit applies to the whole document before decoding. It needs exactly one dot,
     * and the signature covers the decoded UTF-8 payload text, not its base64 form.
     */
    private static String open(String document,String authority,int limit)throws GeneralSecurityException{try{if(document.length()>limit)throw new GeneralSecurityException("Documento demasiado grande");String[] p=document.split("\\.",-1);if(p.length!=2)throw new GeneralSecurityException("Documento firmado inv\u00e1lido");String payload=new String(Base64.getUrlDecoder().decode(p[0]),StandardCharsets.UTF_8);if(!verifySignature(key(authority),payload,p[1]))throw new GeneralSecurityException("Firma administrativa inv\u00e1lida");return payload;}catch(IllegalArgumentException e){throw new GeneralSecurityException("Documento inv\u00e1lido",e);}}
    /**
     * Only 1 to 12 digits with no sign, so the value can never overflow a long; the error says
     * "date" for any field.
     */
    private static long number(String s)throws GeneralSecurityException{try{if(!s.matches("[0-9]{1,12}"))throw new NumberFormatException();return Long.parseLong(s);}catch(NumberFormatException e){throw new GeneralSecurityException("Fecha inv\u00e1lida");}}
    /**
     * Lowercase hex only; uppercase identifiers are refused.
     */
    private static void uuid(String s)throws GeneralSecurityException{if(!s.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))throw new GeneralSecurityException("Identificador inv\u00e1lido");}
    /**
     * The temp file is created in the target directory so the move can be atomic; a plain
     * replacing move is the fallback, and finally removes the temp file if no move happened.
     */
    static void atomic(Path file, String text) throws IOException { Path temporary = Files.createTempFile(file.getParent(), "access-", ".tmp"); try { Files.write(temporary, text.getBytes(StandardCharsets.UTF_8)); try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException unsupported) { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); } } finally { Files.deleteIfExists(temporary); } }

    private static final class GuardClock implements java.util.function.LongSupplier {
        /**
         * base is the start time in seconds, nano the monotonic start, high the largest value
         * returned and lastSave the last persisted value.
         */
        private final Path file; private final long base; private final long nano=System.nanoTime(); private long high; private long lastSave;
        /**
         * Files over 30 bytes or with non-numeric content are refused; the start time is the
         * larger of the wall clock and the saved value.
         */
        GuardClock(Path file) throws IOException { this.file=file; long wall=System.currentTimeMillis()/1000, saved=0; if(Files.exists(file)){ if(Files.size(file)>30)throw new IOException("Estado del reloj inv\u00e1lido"); try{saved=Long.parseLong(new String(Files.readAllBytes(file),StandardCharsets.US_ASCII).trim());}catch(NumberFormatException e){throw new IOException("Estado del reloj inv\u00e1lido",e);} } if(wall+5<saved) throw new IOException("El reloj retrocedi\u00f3. Corr\u00edgelo antes de usar canales protegidos."); base=high=Math.max(wall,saved); lastSave=saved; }
        /**
         * Never decreases: it returns the larger of the wall clock and start plus elapsed
         * monotonic seconds, and persists whenever high has grown by five seconds. Example: with
         * high 1000, a wall time of 994 throws while 996 returns at least 1000.
         */
        @Override public synchronized long getAsLong(){ long wall=System.currentTimeMillis()/1000; if(wall+5<high) throw new IllegalStateException("El reloj retrocedi\u00f3; acceso bloqueado"); long current=Math.max(wall,base+((System.nanoTime()-nano)/1000000000L)); high=Math.max(high,current); if(high-lastSave>=5) try{atomic(file,Long.toString(high)); lastSave=high;}catch(IOException e){throw new IllegalStateException("No se pudo proteger el estado del reloj",e);} return high; }
    }

    public static final class License {
        public final String tenant,id,user,device,channel; public final PublicKey deviceKey; public final int rights; public final long issued,notBefore,expires;
        /**
         * Eleven lines under "BTL1". Tenant, id, user and channel must be UUIDs, and device must
         * equal the SHA-256 hex of the key. The whole span may be at most 30 days: issued 0 with
         * expires 2592000 passes, 2592001 fails.
         */
        private License(String[] l)throws GeneralSecurityException{if(l.length!=11||!l[0].equals("BTL1"))throw new GeneralSecurityException("Licencia incompatible");tenant=l[1];id=l[2];user=l[3];device=l[4];deviceKey=key(l[5]);channel=l[6];uuid(tenant);uuid(id);uuid(user);uuid(channel);if(!device.equals(hex(deviceKey.getEncoded())))throw new GeneralSecurityException("Identidad de dispositivo inv\u00e1lida");rights=(int)number(l[7]);issued=number(l[8]);notBefore=number(l[9]);expires=number(l[10]);if(rights<1||rights>31||notBefore<issued||expires<=notBefore||expires-issued>30L*86400)throw new GeneralSecurityException("Vigencia o permisos inv\u00e1lidos");}
        /**
         * License tokens are limited to 4096 characters.
         */
        public static License read(String token,String authority)throws GeneralSecurityException{return new License(open(token,authority,4096).split("\n",-1));}
    }
}
