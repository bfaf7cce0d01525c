/*
 * Checks that a station cannot be created on an unlicensed PC, then drives LocalClient against a
 * TLS station scripted inside the test. Station listens on loopback with the identity from
 * StationIdentity.ensure, accepts the client, checks its hello and sends a chosen welcome. Events
 * turns each listener callback into a string in a queue, so a test asserts what the client
 * reported and in what order. join must run before next, roster or any write, because it sets the
 * socket and streams. Station.next answers pings itself, so a test sees only the frames it
 * scripts.
 */
package boki.desktop;

import static org.junit.jupiter.api.Assertions.*;

import boki.local.LocalClient;
import boki.local.PrivateAccess;
import boki.local.Security;
import boki.local.SoundNotice;
import boki.local.StationCredentials;
import boki.local.Wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10 and 11: a station stays behind the licence; the talk rules of LocalClient against a scripted station. */
class TalkTest {
    /**
     * Sent as the part after the fingerprint and a dot in the address the client connects with;
     * the station expects it back as the third line of the hello.
     */
    static final String SECRET = "S".repeat(22);
    @TempDir static Path folder;
    static StationCredentials identity;

    @BeforeAll static void identity() throws Exception {
        StationIdentity.ensure(folder);
        identity = StartTest.identity(folder);
    }

    @Test void creatingAStationIsRefusedWithoutALicence() {
        Exception refused = assertThrows(GeneralSecurityException.class,
            () -> PrivateAccess.load(folder, WindowsDeviceIdentity.load(folder, true), null));
        assertEquals("Equipo sin activar. Abre Activación privada y solicita autorización.", refused.getMessage());
    }

    @Test void aGrantStartsTransmitting() throws Exception {
        try (Station station = new Station()) {
            // join returns only after the client reports "connected"; the roster that follows must
            // give one "participants" event before the button is pressed.
            Events events = station.join("BOKI/3");
            station.roster();
            assertEquals("participants", events.next());
            // press(0) must send a REQUEST carrying "0", and transmitting starts only once GRANTED
            // arrives; release must end it and send RELEASE.
            events.client.press(0);
            Wire.Frame request = station.next();
            assertEquals(Wire.REQUEST, request.type);
            assertEquals("0", request.text());
            Wire.write(station.out, Wire.text(Wire.GRANTED, ""));
            assertEquals("transmitting true", events.next());
            events.client.release();
            assertEquals("transmitting false", events.next());
            assertEquals(Wire.RELEASE, station.next().type);
        }
    }

    @Test void busyEndsTheRequestWithItsNotice() throws Exception {
        try (Station station = new Station()) {
            Events events = station.join("BOKI/3");
            station.roster();
            // Consumes the participants event so the next events read are those of the request.
            events.next();
            events.client.press(0);
            assertEquals(Wire.REQUEST, station.next().type);
            // BUSY must end the request with two events in this order: the state text, then the
            // BUSY notice.
            Wire.write(station.out, Wire.text(Wire.BUSY, ""));
            assertEquals("state CANAL OCUPADO — vuelve a pulsar", events.next());
            assertEquals("notice BUSY", events.next());
        }
    }

    @Test void audioOutsideATurnClosesTheConnection() throws Exception {
        try (Station station = new Station()) {
            Events events = station.join("BOKI/3");
            // AUDIO with no granted turn must make the client close with this reason; join has
            // already consumed "connected".
            Wire.write(station.out, new Wire.Frame(Wire.AUDIO, new byte[]{1, 2, 3}));
            assertEquals("closed Audio fuera de turno", events.next());
        }
    }

    @Test void aWrongWelcomeVersionIsRefused() throws Exception {
        try (Station station = new Station()) {
            // Any welcome other than BOKI/3 is refused, and join does not wait for "connected"
            // then, so the close is the next event.
            Events events = station.join("BOKI/9");
            assertEquals("closed Versión de estación incompatible", events.next());
        }
    }

    /** A station scripted inside the test: TLS with the identity that StationIdentity.ensure() wrote. */
    static final class Station implements AutoCloseable {
        final SSLServerSocket server;
        SSLSocket socket;
        DataInputStream in;
        DataOutputStream out;

        Station() throws Exception {
            // The identity itself serves as the key manager; null trust managers and randomness
            // take the defaults, and the server asks for no client certificate.
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(new KeyManager[]{identity}, null, null);
            // Port 0 takes a free port and backlog 1 fits the single client of a test; only
            // loopback connections are accepted.
            server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        }

        Events join(String welcome) throws Exception {
            Events events = new Events();
            // The station accepts only after connect returns, so connect must not wait for the
            // handshake or welcome, or this line would hang.
            events.client.connect("127.0.0.1", server.getLocalPort(), Security.fingerprint(identity.certificate()) + "." + SECRET, "Ana");
            socket = (SSLSocket) server.accept();
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // The hello must be the first frame, with version, name and secret on separate lines.
            Wire.Frame hello = Wire.read(in);
            assertEquals("BOKI/3\nAna\n" + SECRET, hello.text());
            Wire.write(out, Wire.text(Wire.WELCOME, welcome));
            // Only the matching version is followed by "connected"; for any other, the caller
            // reads the close event itself.
            if (welcome.equals("BOKI/3")) assertEquals("connected", events.next());
            return events;
        }

        Wire.Frame next() throws Exception {
            for (Wire.Frame frame; ; ) {
                // PING frames are answered with PONG and skipped, looping until a frame of another
                // type arrives.
                if ((frame = Wire.read(in)).type != Wire.PING) return frame;
                Wire.write(out, Wire.text(Wire.PONG, ""));
            }
        }

        /**
         * Sends a roster naming two participants; the tests only need the "participants" event
         * that it causes.
         */
        void roster() throws Exception { Wire.write(out, new boki.local.Roster(1, Map.of(1, "Ana", 2, "Luis")).frame()); }

        /**
         * The socket is still null if join never ran, so only the server is closed then.
         */
        @Override public void close() throws Exception { if (socket != null) socket.close(); server.close(); }
    }

    /** What the client tells the program, in order. */
    static final class Events implements LocalClient.Listener {
        /**
         * Client callbacks add to this queue from whatever thread they run on, and next takes them
         * in arrival order.
         */
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        /**
         * Each Events owns a new client that reports back to it.
         */
        final LocalClient client = new LocalClient(this);
        /**
         * Waits up to 5 seconds, so an event that never comes fails the assertion instead of
         * hanging the test.
         */
        String next() throws InterruptedException { String event = seen.poll(5, TimeUnit.SECONDS); assertNotNull(event); return event; }
        @Override public void connected() { seen.add("connected"); }
        @Override public void state(String text) { seen.add("state " + text); }
        @Override public void transmitting(boolean on) { seen.add("transmitting " + on); }
        /**
         * The PCM bytes are dropped; only the fact that audio arrived is recorded.
         */
        @Override public void audio(byte[] pcm) { seen.add("audio"); }
        @Override public void closed(String reason) { seen.add("closed " + reason); }
        @Override public void participants(boki.local.Roster roster) { seen.add("participants"); }
        @Override public void notice(SoundNotice notice) { seen.add("notice " + notice); }
    }
}
