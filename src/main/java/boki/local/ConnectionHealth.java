/*
 * Tracks the health of one connection. Ping send times are queued and paired first-in-first-out
 * with incoming pongs to measure round-trip time in milliseconds, while two atomic counters tally
 * audio written and decoded. snapshot() freezes these values, together with caller-supplied
 * connection and retry counts, into an immutable Snapshot that renders Spanish status and
 * diagnostic text. The clock is injectable, and the public constructor uses System.nanoTime, so
 * all stored times are nanoseconds from an arbitrary origin.
 */
package boki.local;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

public final class ConnectionHealth {
    private final LongSupplier clock;

    /**
     * Holds the send times of pings still awaiting a pong, oldest first; offer() silently drops a
     * timestamp once 16 are pending.
     */
    private final ArrayBlockingQueue<Long> pings = new ArrayBlockingQueue<>(16);
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong received = new AtomicLong();
    /**
     * Latest round trip in ms and the clock reading when it arrived; both stay -1 until the first
     * pong matches a ping, and hasResponse marks that one has.
     */
    private volatile long responseMs = -1;
    private volatile long lastResponse = -1;
    private volatile boolean hasResponse;

    public ConnectionHealth() {
        this(System::nanoTime);
    }

    /**
     * Package-private so a fake nanosecond clock can be supplied; every duration here is computed
     * from differences of its readings.
     */
    ConnectionHealth(LongSupplier clock) {
        this.clock = clock;
    }

    void pingWritten() {
        pings.offer(clock.getAsLong());
    }

    void pongReceived() {
        long now = clock.getAsLong();
        // Pairs this pong with the oldest pending ping, and a pong with no queued ping changes
        // nothing. Example: a ping at 1_000_000_000 ns and a pong at 1_045_000_000 ns give 45 ms;
        // a negative difference is clamped to 0.
        Long start = pings.poll();
        if (start != null) {
            responseMs = Math.max(0, TimeUnit.NANOSECONDS.toMillis(now - start));
            lastResponse = now;
            hasResponse = true;
        }
    }

    void audioWritten() { sent.incrementAndGet(); }
    void audioDecoded() { received.incrementAndGet(); }

    public Snapshot snapshot(boolean connected, int connectCount, int retryCount) {
        long lastSeen = this.lastResponse;
        // Age is how long ago the last matched pong arrived, or -1 if none ever did. Latency is
        // published only while connected and under 2 s old: a 45 ms result read 2 500 ms later
        // yields responseMs -1 but responseAgeMs 2500.
        long age = !hasResponse ? -1 :
                Math.max(0, TimeUnit.NANOSECONDS.toMillis(clock.getAsLong() - lastSeen));
        return new Snapshot(connected, connectCount, retryCount, sent.get(), received.get(),
                connected && age >= 0 && age < 2_000 ? responseMs : -1, age);
    }

    /**
     * Placeholder for when no connection exists: disconnected, zero counts, and -1 for both
     * latency and age.
     */
    public static Snapshot idle() {
        return new Snapshot(false, 0, 0, 0, 0, -1, -1);
    }

    public static final class Snapshot {
        public final boolean connected;
        public final int connections;
        public final int retries;
        public final long sentPackets;
        public final long receivedPackets;
        public final long responseMs;
        public final long responseAgeMs;
        /**
         * Free-form reconnection log appended by details(); empty means none, and the
         * seven-argument constructor supplies that.
         */
        private final String recoveryHistory;

        private Snapshot(
                boolean connected,
                int connections,
                int retries,
                long sentPackets,
                long receivedPackets,
                long responseMs,
                long responseAgeMs
        ) {
            this(connected, connections, retries, sentPackets, receivedPackets, responseMs, responseAgeMs, "");
        }

        private Snapshot(
                boolean connected,
                int connections,
                int retries,
                long sentPackets,
                long receivedPackets,
                long responseMs,
                long responseAgeMs,
                String recoveryHistory
        ) {
            this.connected = connected;
            this.connections = connections;
            this.retries = retries;
            this.sentPackets = sentPackets;
            this.receivedPackets = receivedPackets;
            this.responseMs = responseMs;
            this.responseAgeMs = responseAgeMs;
            this.recoveryHistory = recoveryHistory;
        }

        /**
         * Returns this same instance for an empty history, otherwise a copy that differs only in
         * the history.
         */
        Snapshot withRecoveryHistory(String recoveryHistory) {
            if (recoveryHistory.isEmpty()) {
                return this;
            }
            return new Snapshot(connected, connections, retries, sentPackets, receivedPackets,
                    responseMs, responseAgeMs, recoveryHistory);
        }

        public String summary() {
            if (!connected) {
                return "Sin conexión activa";
            }
            // -1 means there is no fresh measurement (see snapshot). At 250 ms and above the
            // station counts as slow, so 249 reads as responding and 300 as delayed.
            if (responseMs < 0) {
                return "Conectado · esperando respuesta reciente";
            }
            return responseMs >= 250
                    ? "Conectado · respuesta demorada"
                    : "Conectado · estación respondiendo";
        }

        public String details(boolean muted, boolean localStation) {
            return details(muted, localStation, false);
        }

        public String details(boolean muted, boolean localStation,
                              boolean internetVoiceAvailable) {
            String station = localStation
                    ? "Función: estación en este equipo"
                    : "Función: invitado";
            String route = internetVoiceAvailable
                    ? "Voz: Opus · servidor online (necesita Internet fuera de tu red)"
                    : "Voz: Opus · red local sin Internet";
            String stationLatency = responseMs < 0
                    ? "sin medida reciente"
                    : responseMs + " ms";
            String output = muted ? "SILENCIADA" : "sonido activado";
            // The first connection is not a reconnection, so one connection shows 0 and three show
            // 2; zero connections is clamped to 0 rather than -1.
            int reconnectAttempts = Math.max(0, connections - 1);
            String recovery = "\n\nReconexiones completadas: " + reconnectAttempts
                    + "\nReintentos programados: " + retries
                    + "\nDesde que iniciaste esta sesión."
                    + (recoveryHistory.isEmpty()
                    ? ""
                    : "\n\nÚltimos eventos de reconexión\n" + recoveryHistory);
            // Only added for a local station, noting that its latency excludes guests' Wi-Fi.
            String locality = localStation
                    ? " En este equipo la estación es local; no mide el Wi-Fi de los invitados."
                    : "";
            return station
                    + "\n" + route
                    + "\nRespuesta de la estación: " + stationLatency
                    + "\nRecepción: " + output
                    + "\n\nPaquetes enviados: " + sentPackets
                    + "\nPaquetes recibidos: " + receivedPackets
                    + "\nContadores de la conexión actual; reinician al reconectar."
                    + recovery
                    + "\n\nLa respuesta mide ida y vuelta a la estación, no el retraso de la voz."
                    + locality
                    + "\nLos paquetes recibidos indican voz decodificada, incluso si está silenciada; no confirman que el altavoz se escuche."
                    + "\nLos enviados indican entrega al transporte, no confirmación del destinatario."
                    + "\n\nSi recibes paquetes pero no escuchas, revisa silencio, volumen y salida de audio."
                    + " Sin voz transmitida es normal que los contadores no aumenten.";
        }
    }
}
