/*
 * Runs the client side of a push-to-talk voice link over a pinned TLS socket. connect starts a
 * reader thread that checks the pairing code and name and performs the handshake, with a mutual
 * proof exchange when private access is given. After the station's welcome, the reader starts a
 * writer thread that drains a bounded frame queue and a 500 ms timer that pings and rechecks
 * licenses. The reader then dispatches each incoming frame to the Listener. press, release and
 * sendAudio run on caller threads under the object's lock and only enqueue frames. fail is the
 * shared shutdown path and runs its effects once per instance.
 */
package boki.local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

public final class LocalClient implements AutoCloseable {
    public interface Listener {
        void connected();
        void state(String text);
        void transmitting(boolean on);
        void audio(byte[] pcm);
        void closed(String reason);
        default void closed(String reason, boolean recoverable) { closed(reason); }
        default void participants(Roster roster) {}
        default void incoming(int member) {}
        default void ptt(PttEvent event) {}
        default void notice(SoundNotice notice) {}
        default void policyChanged() {}
    }

    private final Listener listener;
    private final ConnectionHealth health = new ConnectionHealth();
    /**
     * Holds at most 32 frames; send uses offer, so a full queue ends the connection instead of
     * blocking a caller holding the lock.
     */
    private final BlockingQueue<Wire.Frame> outgoing = new ArrayBlockingQueue<>(32);
    /**
     * fail shuts this executor down and closed never returns to false, so an instance serves a
     * single connection.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private volatile SSLSocket socket;
    private volatile Thread writer;
    private volatile boolean closed;
    private volatile boolean ready;
    private volatile boolean held;
    private volatile boolean transmitting;
    /**
     * Guarded by the object lock; true from a REQUEST until GRANTED, DENIED, BUSY or shutdown
     * clears it, and press ignores new presses meanwhile.
     */
    private boolean pending;
    /**
     * Bumped on every grant and every stopCapture, so audio tagged with an older value is dropped;
     * e.g. a grant makes it 3, a release makes it 4, and a late frame sent with token 3 is
     * ignored.
     */
    private long captureToken;
    private OpusVoice.Encoder encoder;
    private OpusVoice.Decoder decoder;
    private volatile Roster roster = Roster.EMPTY;
    private volatile long lastPong = System.nanoTime();
    private PrivateAccess access;
    /**
     * An empty value means no tracked turn; PTT_END frames only act when their id equals this.
     */
    private String turnId = "";
    private boolean turnSender;
    private PrivateAccess.License stationLicense;

    public LocalClient(Listener listener) {
        this.listener = listener;
    }

    ConnectionHealth.Snapshot health(boolean connected, int connectCount, int retryCount) {
        return health.snapshot(connected, connectCount, retryCount);
    }

    public void connect(String host, int port, String pairingCode, String name) {
        connect(host, port, pairingCode, name, null);
    }

    public void connect(String host, int port, String pairingCode, String name, PrivateAccess access) {
        connect(host, port, pairingCode, name, access, null);
    }

    void connect(String host, int port, String pairingCode, String name, PrivateAccess access, RecoveryPolicy.Standby standby) {
        this.access = access;
        Thread thread = new Thread(() -> {
            try {
                // The limit -1 keeps empty trailing fields, so "abc." gives two parts with an
                // empty second part that fails the pattern, and "a.b.c" gives three parts and is
                // rejected.
                String[] parts = pairingCode.trim().split("\\.", -1);
                if (parts.length != 2 || !parts[1].matches("[A-Za-z0-9_-]{22}")) {
                    throw new IllegalArgumentException("Código de emparejamiento inválido");
                }
                if (!Roster.validName(name)) throw new IllegalArgumentException("Nombre inválido (1–40 caracteres)");
                SSLSocket s = (SSLSocket) Security.pinnedContext(parts[0]).getSocketFactory().createSocket();
                // Checked under the lock so a close racing with connect closes the new socket;
                // storing it lets fail close it later.
                synchronized (this) { if (closed) { s.close(); return; } socket = s; }
                s.setEnabledProtocols(new String[] {"TLSv1.2"});
                s.setTcpNoDelay(true);
                s.connect(new InetSocketAddress(host, port), 5000);
                // The five-second read timeout covers only the handshake; it becomes eight seconds
                // once the session is established.
                s.setSoTimeout(5000);
                s.startHandshake();
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                DataInputStream in = new DataInputStream(s.getInputStream());
                if (access != null) {
                    access.verify(access.own, false);
                    String nonce = PrivateAccess.nonce();
                    // The private hello carries version, name, channel, a fresh nonce and the
                    // token, plus the policy token when a policy is set.
                    Wire.write(out, Wire.text(Wire.HELLO, access.version() + "\n" + name.trim() + "\n"
                            + access.own.channel + "\n" + nonce + "\n" + access.token
                            + (access.policy() == null ? "" : "\n" + access.policyToken())));
                    Wire.Frame auth = Wire.read(in);
                    if (auth.type != Wire.AUTH_CHALLENGE) throw new SecurityException("La estación no acredita Boki Toki Private Access");
                    String[] fields = auth.text().split("\n", -1);
                    // A challenge has three newline-separated fields, or four when a policy is
                    // set, the fourth being the station's policy token.
                    if (fields.length != (access.policy() == null ? 3 : 4)) throw new SecurityException("Prueba de estación inválida");
                    PrivateAccess.License station = access.peer(fields[1], true);
                    stationLicense = station;
                    if (access.policy() != null) access.acceptPolicy(station, fields[3]);
                    access.assignedStation(station);
                    if (standby != null) standby.verifyHost(access, station);
                    // The station's proof is checked only after its license, policy, assignment
                    // and standby host pass; any failure throws before the client sends its own
                    // proof bound to the same nonce.
                    PrivateAccess.checkProof(station, fields[2], "station", nonce, fields[0],
                            parts[0].toLowerCase(Locale.ROOT), access.token, fields[1]);
                    Wire.write(out, Wire.text(Wire.AUTH_RESPONSE, access.proof("client", nonce, fields[0],
                            parts[0].toLowerCase(Locale.ROOT), access.token, fields[1])));
                } else {
                    Wire.write(out, Wire.text(Wire.HELLO, Wire.VERSION + "\n" + name.trim() + "\n" + parts[1]));
                }
                Wire.Frame welcome = Wire.read(in);
                if (welcome.type == Wire.ERROR && welcome.text().startsWith("Actualiza Windows y Android"))
                    throw new SecurityException("Actualiza Windows y Android a 0.6.0 para usar Opus");
                if (welcome.type != Wire.WELCOME)
                    throw new SecurityException(welcome.type == Wire.ERROR ? welcome.text()
                            : "Acceso rechazado: escanea el QR actual");
                // The welcome text must equal the version this side announced, the private one
                // when access is used.
                if (!(access == null ? Wire.VERSION : access.version()).equals(welcome.text()))
                    throw new SecurityException("Versión de estación incompatible");
                s.setSoTimeout(8000);
                // Set under the lock so press sees a consistent state; if close ran during the
                // handshake the thread exits without starting the writer.
                synchronized (this) { if (closed) return; ready = true; }
                lastPong = System.nanoTime();
                // take blocks until a frame arrives; an interrupt from fail or from the end of the
                // read loop raises an exception that reaches fail, which does nothing when already
                // closed.
                writer = new Thread(() -> {
                    try {
                        while (!closed) {
                            Wire.Frame frame = outgoing.take();
                            if (frame.type == Wire.PING) health.pingWritten();
                            Wire.write(out, frame);
                            if (frame.type == Wire.AUDIO) health.audioWritten();
                        }
                    } catch (Exception e) { fail("Conexión interrumpida"); }
                }, "boki-client-write");
                writer.setDaemon(true);
                writer.start();
                // Runs every 500 ms from the start. Expired or revoked licenses end the session
                // non-recoverably. Otherwise the station assignment and standby host are
                // rechecked, then a pong older than six seconds, twelve ticks, ends it
                // recoverably, and a fresh one sends another ping.
                timer.scheduleAtFixedRate(() -> {
                    if (access != null && (!access.valid(access.own, false) || !access.valid(stationLicense, true))) {
                        fail("Autorización privada vencida o revocada", false);
                    } else {
                        if (access != null) try {
                            access.assignedStation(stationLicense);
                            if (standby != null) standby.verifyHost(access, stationLicense);
                        } catch (GeneralSecurityException e) { fail(e.getMessage(), false); return; }
                        if (System.nanoTime() - lastPong > TimeUnit.SECONDS.toNanos(6)) fail("Estación sin respuesta");
                        else send(Wire.text(Wire.PING, ""));
                    }
                }, 0, 500, TimeUnit.MILLISECONDS);
                listener.connected();
                while (!closed) {
                    Wire.Frame frame = Wire.read(in);
                    if (frame.type == Wire.DENIED) {
                        // Read before deny clears it, so the rejection sound plays only when a
                        // request was outstanding.
                        boolean wasPending = pending;
                        deny(frame.text());
                        if (wasPending) listener.notice(SoundNotice.REJECTED);
                    } else if (frame.type == Wire.ROSTER) {
                        roster = Roster.read(frame.data);
                        listener.participants(roster);
                    } else if (frame.type == Wire.INCOMING) {
                        // The text is the sender id, optionally followed by a turn id. The sender
                        // must be positive and not this client, and it must be in the roster
                        // unless private access hides participants.
                        String[] fields = frame.text().split("\n", -1);
                        int sender = Integer.parseInt(fields[0]);
                        if (sender <= 0 || sender == roster.self
                                || ((access == null || access.permits("visibility.participants"))
                                        && !roster.members.containsKey(sender)))
                            throw new IOException("Emisor inválido");
                        // A fresh decoder per incoming turn keeps decoder state from carrying
                        // across speakers.
                        decoder = new OpusVoice.Decoder();
                        listener.incoming(sender);
                        if (fields.length == 2) {
                            turnId = fields[1];
                            turnSender = false;
                            listener.ptt(new PttEvent(turnId, true, false, false));
                        }
                    } else if (frame.type == Wire.POLICY) {
                        if (access == null) throw new IOException("Política inesperada");
                        String[] fields = frame.text().split("\n", -1);
                        // Fields are the policy and its token; the token is accepted against the
                        // station license before the policy is applied.
                        if (fields.length != 2) throw new IOException("Sincronización de políticas inválida");
                        access.acceptPolicy(stationLicense, fields[1]);
                        access.updatePolicy(fields[0]);
                        listener.policyChanged();
                    } else if (frame.type == Wire.PTT_END) {
                        String[] fields = frame.text().split("\n", -1);
                        if (fields.length != 2) throw new IOException("Fin PTT inválido");
                        if (fields[0].equals(turnId)) {
                            // Any end reason other than "normal" marks the turn as cut short, and
                            // "priority" also sets the last flag.
                            listener.ptt(new PttEvent(turnId, false, turnSender, !fields[1].equals("normal"),
                                    fields[1].equals("priority")));
                            turnId = "";
                        }
                    } else if (frame.type == Wire.GRANTED) {
                        // Under the lock so a press or release on another thread cannot
                        // interleave; if the user let go before the grant arrived, or the session
                        // closed, the grant is returned at once.
                        synchronized (this) {
                            pending = false;
                            if (access != null && access.policy() != null) {
                                turnId = frame.text();
                                turnSender = true;
                                listener.ptt(new PttEvent(turnId, true, true, false));
                            }
                            if (!held || closed) {
                                send(Wire.text(Wire.RELEASE, ""));
                            } else {
                                encoder = new OpusVoice.Encoder();
                                transmitting = true;
                                captureToken++;
                                listener.transmitting(true);
                            }
                        }
                    } else if (frame.type == Wire.AUDIO) {
                        // Audio is accepted only after an INCOMING frame set a decoder and before
                        // a STATE starting with LIBRE clears it.
                        if (decoder == null) throw new IOException("Audio fuera de turno");
                        byte[] pcm = decoder.decode(frame.data);
                        health.audioDecoded();
                        listener.audio(pcm);
                    } else if (frame.type == Wire.BUSY) {
                        deny("CANAL OCUPADO — vuelve a pulsar");
                        listener.notice(SoundNotice.BUSY);
                    } else if (frame.type == Wire.STATE) {
                        if (frame.text().startsWith("LIBRE")) { decoder = null; stopCapture(); }
                        listener.state(frame.text());
                    } else if (frame.type == Wire.PONG) {
                        lastPong = System.nanoTime();
                        health.pongReceived();
                    } else if (frame.type == Wire.ERROR) {
                        // An error after the welcome becomes a SecurityException, so the session
                        // ends non-recoverably.
                        throw new SecurityException(frame.text());
                    } else {
                        throw new IOException("Mensaje inesperado");
                    }
                }
                writer.interrupt();
            } catch (Exception e) {
                boolean recoverable = true;
                // Walks the cause chain. Any argument or security exception marks the failure
                // permanent, while timeouts and other I/O errors stay recoverable, e.g. a read
                // timeout gives recoverable true.
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    if (cause instanceof IllegalArgumentException || cause instanceof SecurityException
                            || cause instanceof GeneralSecurityException) {
                        recoverable = false;
                        break;
                    }
                }
                fail(e.getMessage() == null ? "No se pudo conectar" : e.getMessage(), recoverable);
            } finally {
                // fail returns early once closed, so the listener's closed callback fires at most
                // once even after an earlier fail.
                close();
            }
        }, "boki-client-read");
        thread.setDaemon(true);
        thread.start();
    }

    public void synchronizePolicy() {
        if (access != null && access.policy() != null) send(Wire.text(Wire.POLICY, access.policyToken()));
    }

    public void press() { press(0); }

    /**
     * Ignored unless connected, idle and not already requesting. Target 0 skips the roster lookup.
     * Any other target must be a roster member other than this client.
     */
    public synchronized void press(int target) {
        if (!ready || closed || held || pending) return;
        if (access != null && !access.canTransmit(target)) {
            listener.state("Solicitud o destino restringido por la administración");
            listener.notice(SoundNotice.REJECTED);
            return;
        }
        if (target < 0 || (target != 0 && (target == roster.self || !roster.members.containsKey(target)))) {
            listener.state("Destinatario no disponible. Selecciona a quién hablar.");
            listener.notice(SoundNotice.REJECTED);
            return;
        }
        // Both flags are set before queueing so a second press is ignored until the station
        // answers.
        held = true;
        pending = true;
        send(Wire.text(Wire.REQUEST, Integer.toString(target)));
    }

    private synchronized void deny(String status) {
        held = false;
        pending = false;
        stopCapture();
        listener.state(status);
    }

    public synchronized void release() {
        // Includes transmitting so a release after a grant still returns the turn; nothing is sent
        // when the session is not ready.
        boolean wasHeld = held || transmitting;
        held = false;
        stopCapture();
        if (wasHeld && ready) send(Wire.text(Wire.RELEASE, ""));
    }

    private synchronized void stopCapture() {
        // Bumping the token makes any audio still being captured under the old token be dropped by
        // sendAudio.
        captureToken++;
        encoder = null;
        if (transmitting) { transmitting = false; listener.transmitting(false); }
    }

    public synchronized long captureToken() { return captureToken; }

    public synchronized void sendAudio(byte[] pcm) { sendAudio(pcm, captureToken); }

    public synchronized void sendAudio(byte[] pcm, long token) {
        // Only exact frames of FRAME_BYTES from the current capture are encoded; an encoder error
        // closes the session non-recoverably.
        if (!transmitting || token != captureToken || pcm == null || pcm.length != Wire.FRAME_BYTES) return;
        try { send(new Wire.Frame(Wire.AUDIO, encoder.encode(pcm))); }
        catch (IOException e) { fail(e.getMessage(), false); }
    }

    private void send(Wire.Frame frame) {
        // offer never blocks; frames are silently dropped once closed.
        if (!closed && !outgoing.offer(frame)) fail("La red no recibe el audio a tiempo");
    }

    private synchronized void fail(String reason) {
        fail(reason, true);
    }

    /**
     * The closed check makes the shutdown run once; the listener is called while the lock is still
     * held.
     */
    private synchronized void fail(String reason, boolean recoverable) {
        if (closed) return;
        closed = true;
        ready = false;
        held = false;
        stopCapture();
        timer.shutdownNow();
        if (writer != null) writer.interrupt();
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        listener.closed(reason, recoverable);
    }

    public boolean isReady() { return ready && !closed; }

    @Override
    public void close() { fail("Desconectado", false); }
}
