package boki.local;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/** Cola acotada de fragmentos de audio que descarta los que superan la antigüedad máxima. */
public final class AudioBuffer implements AutoCloseable {
    /**
     * Only audio entries count toward this limit. Markers are limited separately to 64 total
     * entries.
     */
    public static final int CAPACITY = 6;
    public static final long MAX_AGE_NANOS = TimeUnit.MILLISECONDS.toNanos(160);
    private final LongSupplier clock;

    private static final class Entry {
        final byte[] frame; final long arrived; final Runnable marker;
        Entry(byte[] frame, long arrived) { this.frame = frame; this.arrived = arrived; this.marker = null; }
        Entry(Runnable marker) { this.frame = null; this.arrived = 0; this.marker = marker; }
    }

    private final ArrayDeque<Entry> frames = new ArrayDeque<Entry>();
    private boolean closed;

    public AudioBuffer() { this(System::nanoTime); }
    AudioBuffer(LongSupplier clock) { this.clock = clock; }

    /** Conserva a lo sumo {@value #CAPACITY} fragmentos, descartando siempre el más antiguo. */
    public synchronized void offer(byte[] frame) {
        // Frames arriving after close, or of the wrong length, are silently dropped.
        if (closed || frame.length != Wire.FRAME_BYTES) return;
        int audio = 0; for (Entry entry : frames) if (entry.frame != null) audio++;
        // When full, the oldest audio frame is evicted and queued markers stay in place.
        if (audio >= CAPACITY) for (Iterator<Entry> it = frames.iterator(); it.hasNext();)
            if (it.next().frame != null) { it.remove(); break; }
        // The frame is cloned so the caller may reuse its array.
        frames.addLast(new Entry(frame.clone(), clock.getAsLong()));
        notifyAll();
    }

    /** Entrega el fragmento más antiguo todavía vigente. */
    synchronized byte[] poll() {
        while (!frames.isEmpty()) {
            // A marker at the head blocks later frames until take runs it.
            if (frames.peekFirst().marker != null) return null;
            Entry entry = frames.removeFirst();
            // Frames 160 ms (160000000 ns) old or older are discarded.
            if (clock.getAsLong() - entry.arrived < MAX_AGE_NANOS) return entry.frame;
        }
        return null;
    }

    /** Inserta una señal de tiempo para ejecutarla justo cuando le correspondería tocar. */
    public synchronized boolean marker(Runnable marker) {
        if (closed || frames.size() >= 64) return false;
        frames.addLast(new Entry(marker)); notifyAll(); return true;
    }

    /** @return el siguiente fragmento vigente, o {@code null} cuando la cola fue cerrada. */
    public byte[] take() throws InterruptedException { return take(() -> { }); }

    public byte[] take(Runnable playedMarker) throws InterruptedException {
        while (true) {
            Runnable marker = null;
            synchronized (this) {
                if (closed) return null;
                byte[] frame = poll();
                if (frame != null) { playedMarker.run(); return frame; }
                if (!frames.isEmpty() && frames.peekFirst().marker != null)
                    marker = frames.removeFirst().marker;
                else wait();
            }
            // The marker runs outside the monitor, so it can call back into the buffer without
            // blocking producers.
            if (marker != null) marker.run();
        }
    }

    public synchronized void clear() { frames.clear(); }

    @Override public synchronized void close() { closed = true; frames.clear(); notifyAll(); }
}
