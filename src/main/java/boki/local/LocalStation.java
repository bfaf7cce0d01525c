/*
 * Runs the TLS station that licensed devices join to take push-to-talk turns. An accept thread
 * hands each connection to its own reader thread. That thread runs the handshake and the mutual
 * licence proof in join, then starts a writer thread that drains the member's bounded queue.
 * Members, speaker, target and turn are guarded by the station's monitor. A timer checks the
 * station's own licence and every member's licence once per second. Members are torn down by
 * queueing the END sentinel.
 */
package boki.local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/** Estación local protegida: TLS, prueba mutua de licencias y turnos de palabra entre hasta 8 participantes. */
public final class LocalStation implements AutoCloseable {
    /**
     * A sentinel compared by reference in the writer loop; it is never written to the wire.
     */
    private static final Wire.Frame END = new Wire.Frame(0, new byte[0]);
    public final String pairingCode;
    private final PrivateAccess access;
    private final String fingerprint;
    private final SSLServerSocket server;
    /**
     * The thread is a daemon, so the timer does not keep the JVM running.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "boki-station-timer"); thread.setDaemon(true); return thread;
    });
    /**
     * Insertion-ordered, so participants() and the roster list members in join order.
     */
    private final Map<Integer, Member> members = new LinkedHashMap<>();
    private int nextId = 1;
    /**
     * null when the channel is free. target 0 means a group turn; any other value is the id of the
     * single listener.
     */
    private Member speaker;
    private int target;
    /**
     * A UUID naming the current turn, empty when the channel is free; it tags the GRANTED,
     * INCOMING and PTT_END frames.
     */
    private String turn = "";
    /**
     * volatile because the accept loop and serve read it without the lock.
     */
    private volatile boolean closed;

    private final class Member {
        final SSLSocket socket;
        /**
         * Bounded at 64 frames. A member that falls that far behind is removed by send instead of
         * blocking the sender.
         */
        final BlockingQueue<Wire.Frame> queue = new ArrayBlockingQueue<>(64);
        int id;
        String name;
        PrivateAccess.License license;
        /**
         * Set once by leave. Frames from a member already marked gone are ignored by handle.
         */
        boolean gone;
        Member(SSLSocket socket) { this.socket = socket; }
        void send(Wire.Frame frame) { if (!queue.offer(frame)) leave(this, null); }
    }

    /**
     * Private, so a station exists only after protectedStation has verified the station's own
     * licence.
     */
    private LocalStation(StationCredentials identity, int port, PrivateAccess access) throws Exception {
        this.access = access;
        fingerprint = Security.fingerprint(identity.certificate());
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        // The random part is 16 bytes, which is 22 unpadded Base64 characters after the dot.
        pairingCode = fingerprint + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // identity itself is the KeyManager that presents the station certificate. Clients are not
        // asked for certificates; they prove themselves with the licence exchange in join.
        context.init(new KeyManager[] {identity}, null, new SecureRandom());
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        // Set before bind so the port can be bound again while old connections are still closing.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        server.setEnabledProtocols(new String[] {"TLSv1.2"});
        Thread acceptor = new Thread(() -> {
            while (!closed) {
                // Any accept failure while the station is open shuts the whole station down. After
                // close, the exception raised by server.close ends the loop, because closed is
                // already true.
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    // Each connection gets its own reader thread, so a slow handshake cannot stall
                    // the accept loop.
                    Thread reader = new Thread(() -> serve(new Member(socket)), "boki-station-member");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) { if (!closed) close(); }
            }
        }, "boki-station-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        // First run after one second, then every second.
        timer.scheduleAtFixedRate(this::watch, 1, 1, TimeUnit.SECONDS);
    }

    public static LocalStation protectedStation(StationCredentials identity, int port, PrivateAccess access) throws Exception {
        access.verify(access.own, true);
        return new LocalStation(identity, port, access);
    }

    public synchronized Map<Integer, String> participants() {
        Map<Integer, String> result = new LinkedHashMap<>();
        for (Member member : members.values()) result.put(member.id, member.name);
        return result;
    }

    private void serve(Member member) {
        try {
            // The 8-second read timeout stays set after join. A joined member that sends nothing
            // for 8 seconds fails its next read and leaves through the catch below.
            member.socket.setSoTimeout(8000);
            member.socket.startHandshake();
            DataInputStream in = new DataInputStream(member.socket.getInputStream());
            DataOutputStream out = new DataOutputStream(member.socket.getOutputStream());
            try {
                join(member, in, out);
            } catch (Exception refused) {
                // The refusal reaches the client as an ERROR frame before the rethrow closes the
                // socket.
                Wire.write(out, Wire.text(Wire.ERROR, refused.getMessage() == null ? "Acceso rechazado" : refused.getMessage()));
                throw refused;
            }
            Thread writer = new Thread(() -> {
                try {
                    // Only the END sentinel from leave stops this loop. Closing the socket
                    // afterwards makes the reader's blocking read fail.
                    for (Wire.Frame frame; (frame = member.queue.take()) != END; ) Wire.write(out, frame);
                } catch (Exception ignored) {
                } finally { try { member.socket.close(); } catch (IOException ignored) { } }
            }, "boki-station-write");
            writer.setDaemon(true);
            writer.start();
            while (!member.gone) handle(member, Wire.read(in));
        } catch (Exception e) {
            // A member that never finished join still has id 0, so leave finds nothing to remove
            // and sends no roster. A member already gone is skipped entirely.
            leave(member, e.getMessage() == null ? "Conexión interrumpida" : e.getMessage());
            try { member.socket.close(); } catch (IOException ignored) { }
        }
    }

    private void join(Member member, DataInputStream in, DataOutputStream out) throws Exception {
        // 1: hello, 15: prueba de la estación, 16: prueba del cliente, 2: bienvenida
        Wire.Frame hello = Wire.read(in);
        // The -1 limit keeps trailing empty fields, so the count check is exact. Fields: 0
        // version, 1 name, 2 channel, 3 client nonce, 4 peer licence, and 5 the policy field when
        // a policy is set. With a policy set, a 5-field hello is refused.
        String[] fields = hello.text().split("\n", -1);
        boolean policy = access.policy() != null;
        if (hello.type != Wire.HELLO || fields.length != (policy ? 6 : 5)) throw new GeneralSecurityException("Saludo inválido");
        if (!fields[0].equals(access.version())) throw new GeneralSecurityException("Versión de protocolo incompatible");
        if (!Roster.validName(fields[1])) throw new GeneralSecurityException("Nombre inválido (1–40 caracteres)");
        if (!fields[2].equals(access.own.channel)) throw new GeneralSecurityException("El equipo no es miembro de este canal");
        // Licence, admission and policy are checked before the station sends its own proof.
        PrivateAccess.License peer = access.peer(fields[4], false);
        if (!access.stationAdmits(peer)) throw new GeneralSecurityException("Equipo no admitido en esta estación");
        if (policy) access.acceptPolicy(peer, fields[5]);
        String nonce = fields[3], stationNonce = PrivateAccess.nonce();
        // The station proves itself over both nonces, its certificate fingerprint, the peer's
        // licence field and its token. The client's reply is checked over the same values, with
        // "client" in place of "station".
        Wire.write(out, Wire.text(Wire.AUTH_CHALLENGE, stationNonce + "\n" + access.token + "\n"
                + access.proof("station", nonce, stationNonce, fingerprint, fields[4], access.token)
                + (policy ? "\n" + access.policyToken() : "")));
        Wire.Frame response = Wire.read(in);
        if (response.type != Wire.AUTH_RESPONSE) throw new GeneralSecurityException("Prueba de cliente ausente");
        PrivateAccess.checkProof(peer, response.text(), "client", nonce, stationNonce, fingerprint, fields[4], access.token);
        // The capacity check and id assignment run under the lock, so two joins cannot both take
        // the eighth place. Ids are never reused. WELCOME is written directly, before the member
        // is listed, so it precedes every queued frame.
        synchronized (this) {
            if (closed || members.size() >= 8) throw new GeneralSecurityException("Estación llena: 8 participantes como máximo");
            member.id = nextId++;
            member.name = fields[1].trim();
            member.license = peer;
            Wire.write(out, Wire.text(Wire.WELCOME, access.version()));
            members.put(member.id, member);
            roster();
            // A member joining during a group turn is told about the turn in progress; a private
            // turn is not announced to newcomers.
            if (speaker != null && target == 0) member.send(Wire.text(Wire.INCOMING, speaker.id + "\n" + turn));
        }
    }

    private synchronized void handle(Member member, Wire.Frame frame) throws Exception {
        // A frame read just before leave marked the member gone is dropped here.
        if (member.gone) return;
        if (frame.type == Wire.PING) member.send(Wire.text(Wire.PONG, ""));
        else if (frame.type == Wire.REQUEST) request(member, Integer.parseInt(frame.text()));
        else if (frame.type == Wire.AUDIO) {
            // Audio from anyone but the speaker is dropped. If validate throws, the reader loop
            // ends and the member leaves.
            if (member != speaker) return;
            OpusVoice.validate(frame.data);
            for (Member listener : listeners()) listener.send(frame);
        } else if (frame.type == Wire.RELEASE) {
            if (member == speaker) endTurn("normal");
        } else if (frame.type == Wire.POLICY) {
            access.acceptPolicy(member.license, frame.text());
            member.send(Wire.text(Wire.POLICY, frame.text() + "\n" + access.policyToken()));
        } else leave(member, "Mensaje inesperado");
    }

    /**
     * Refusals are checked in order: administration policy, the licence's SPEAK right, then the
     * recipient. BUSY is sent only after all three pass. Example: requesting 3 after id 3 has left
     * gives "Destinatario no disponible". Requesting 0 asks for a group turn.
     */
    private void request(Member member, int requested) {
        DevicePolicy policy;
        try { policy = access.policyFor(member.license); }
        catch (GeneralSecurityException refused) { member.send(Wire.text(Wire.DENIED, refused.getMessage())); return; }
        String denied = policy != null && !(policy.allows("ptt.transmit") && policy.allows("ptt.request")
                && policy.allows(requested == 0 ? "ptt.group" : "ptt.direct")) ? "Transmisión no autorizada por la administración"
                : (member.license.rights & PrivateAccess.SPEAK) == 0 ? "La licencia no permite hablar"
                : requested < 0 || requested == member.id || requested != 0 && !members.containsKey(requested) ? "Destinatario no disponible"
                : null;
        if (denied != null) { member.send(Wire.text(Wire.DENIED, denied)); return; }
        if (speaker != null) { member.send(Wire.text(Wire.BUSY, "")); return; }
        speaker = member;
        target = requested;
        turn = UUID.randomUUID().toString();
        member.send(Wire.text(Wire.GRANTED, turn));
        for (Member listener : listeners()) listener.send(Wire.text(Wire.INCOMING, member.id + "\n" + turn));
        broadcast(Wire.text(Wire.STATE, member.name + (target == 0 ? " habla a todos" : " habla en privado")));
    }

    /**
     * A group turn reaches everyone but the speaker; a direct turn reaches only the member whose
     * id equals target. It must be called under the lock.
     */
    private List<Member> listeners() {
        List<Member> result = new ArrayList<>();
        for (Member member : members.values())
            if (member != speaker && (target == 0 || member.id == target)) result.add(member);
        return result;
    }

    /**
     * Must run under the lock with a speaker set. The listener list is taken before speaker is
     * cleared, so PTT_END goes to the same audience that heard the turn.
     */
    private void endTurn(String reason) {
        Wire.Frame end = Wire.text(Wire.PTT_END, turn + "\n" + reason);
        // When the speaker is leaving, leave has already marked it gone, so it gets no PTT_END.
        if (!speaker.gone) speaker.send(end);
        for (Member listener : listeners()) listener.send(end);
        speaker = null;
        turn = "";
        broadcast(Wire.text(Wire.STATE, "LIBRE"));
    }

    /**
     * Iterates a copy because send can call leave, which removes entries from members.
     */
    private void broadcast(Wire.Frame frame) { for (Member member : new ArrayList<>(members.values())) member.send(frame); }

    private void roster() {
        for (Member member : new ArrayList<>(members.values())) {
            // Each member's roster carries its own id, so every recipient gets a separate frame.
            try { member.send(new Roster(member.id, participants()).frame()); }
            catch (IOException e) { leave(member, null); }
        }
    }

    /**
     * Idempotent through gone. The ERROR frame is queued before END, so the writer sends it last.
     * If END does not fit, a separate thread closes the socket, which makes the writer's next
     * write fail.
     */
    private synchronized void leave(Member member, String error) {
        if (member.gone) return;
        member.gone = true;
        if (error != null) member.queue.offer(Wire.text(Wire.ERROR, error));
        if (!member.queue.offer(END)) {
            Thread closer = new Thread(() -> { try { member.socket.close(); } catch (IOException ignored) { } }, "boki-station-close");
            closer.setDaemon(true);
            closer.start();
        }
        // After close, the member is still removed, but no turn end or roster goes out.
        if (members.remove(member.id) != member || closed) return;
        if (member == speaker) endTurn("interrupted");
        roster();
    }

    private void watch() {
        // A lapsed station licence stops the whole station. Member licences are checked on a
        // snapshot outside the lock, and leave takes the lock again for each member.
        if (!access.valid(access.own, true)) { close(); return; }
        List<Member> current;
        synchronized (this) { current = new ArrayList<>(members.values()); }
        for (Member member : current)
            if (!access.valid(member.license, false)) leave(member, "Autorización privada vencida o revocada");
    }

    @Override public void close() {
        List<Member> current;
        synchronized (this) {
            if (closed) return;
            // Set under the lock, so any join that reaches its capacity check afterwards is
            // refused.
            closed = true;
            current = new ArrayList<>(members.values());
        }
        timer.shutdownNow();
        try { server.close(); } catch (IOException ignored) { }
        for (Member member : current) leave(member, "Estación detenida");
    }
}
