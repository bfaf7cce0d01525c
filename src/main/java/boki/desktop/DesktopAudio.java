/*
 * Captures microphone audio in fixed-size frames on a dedicated daemon thread, and plays received
 * voice and one-off clips through separate output lines. Capture reports each frame's peak level
 * and hands a copy of the frame to the caller. Received frames go into an AudioBuffer that a
 * lazily started playback thread drains, applying the current volume. Tones and notices run one at
 * a time on a single-thread executor, each opening its own line. The volatile muted, closed and
 * capture fields are how other threads stop these loops.
 */
package boki.desktop;

import boki.local.AudioBuffer;
import boki.local.PttSoundManager;
import boki.local.Wire;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** Voice and tones on this PC's sound devices: 16 kHz mono 16-bit little-endian, 20 ms frames of 640 bytes. */
final class DesktopAudio implements AutoCloseable {
    /**
     * Every line opened here, for input and for output, uses this format.
     */
    static final AudioFormat FORMAT = new AudioFormat(16_000, 16, 1, true, false);
    private static final int FRAME = Wire.FRAME_BYTES;
    private final Consumer<String> error;
    private final Mixer.Info input;
    private final IntConsumer level;
    private final AudioBuffer received = new AudioBuffer();
    /**
     * One daemon thread, so clips never overlap and never keep the JVM alive.
     */
    private final ExecutorService tones = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "boki-tones"); thread.setDaemon(true); return thread;
    });
    /**
     * The reader thread compares this field with its own line on each pass, so clearing or
     * replacing it ends that loop.
     */
    private volatile TargetDataLine capture;
    /**
     * Opened on the first accepted received frame and only touched under the object's lock.
     */
    private SourceDataLine playback;
    private volatile boolean muted, closed;
    private volatile int volume = 100;

    DesktopAudio(Consumer<String> error, Mixer.Info input, IntConsumer level) {
        this.error = error; this.input = input; this.level = level;
    }

    /**
     * Lists the mixers that can supply a capture line in FORMAT; a mixer that throws while being
     * probed is skipped.
     */
    static Mixer.Info[] inputs() {
        List<Mixer.Info> result = new ArrayList<>();
        DataLine.Info wanted = new DataLine.Info(TargetDataLine.class, FORMAT);
        for (Mixer.Info info : AudioSystem.getMixerInfo())
            try { if (AudioSystem.getMixer(info).isLineSupported(wanted)) result.add(info); }
            catch (RuntimeException ignored) { }
        return result.toArray(new Mixer.Info[0]);
    }

    /**
     * Does nothing after close or while a capture is already running. The line gets a buffer of
     * eight frames. If opening fails, an error is reported and capture stays null, so a later call
     * can try again.
     */
    synchronized void start(Consumer<byte[]> frames) {
        if (closed || capture != null) return;
        TargetDataLine line;
        try {
            line = input == null ? AudioSystem.getTargetDataLine(FORMAT) : AudioSystem.getTargetDataLine(FORMAT, input);
            line.open(FORMAT, FRAME * 8); line.start();
        } catch (Exception failure) { error.accept("No se pudo abrir el micrófono"); return; }
        capture = line;
        Thread reader = new Thread(() -> {
            byte[] frame = new byte[FRAME];
            long begun = System.nanoTime(), count = 0;
            try {
                while (capture == line) {
                    // A short read is discarded rather than padded.
                    if (line.read(frame, 0, FRAME) != FRAME) continue;
                    int peak = 0;
                    // Rebuilds each little-endian sample from its two bytes and keeps the largest
                    // magnitude; a sample of -32768 gives 32768, which the next line clamps to
                    // 32767.
                    for (int i = 0; i < FRAME; i += 2) peak = Math.max(peak, Math.abs((short) ((frame[i] & 255) | (frame[i + 1] << 8))));
                    level.accept(Math.min(32767, peak));
                    // Cloned because the same buffer is reused by the next read.
                    frames.accept(frame.clone());
                    // A device delivers one frame every 20 ms; one that answers faster is held to that rate.
                    long ahead = begun + ++count * 20_000_000L - System.nanoTime();
                    // ahead is the time left until this frame's deadline, e.g. frame 5 finishing
                    // at 60 ms sleeps 40 ms; it is split into milliseconds and leftover
                    // nanoseconds for sleep.
                    if (ahead > 0) Thread.sleep(ahead / 1_000_000, (int) (ahead % 1_000_000));
                }
            } catch (Exception failure) { if (capture == line) error.accept("El micrófono dejó de responder"); }
            finally { line.close(); level.accept(0); }
        }, "boki-capture");
        // When the loop exits for any reason, the reader closes its own line and sets the level to
        // 0. An error is reported only while the line was still current, so a stop() ends the loop
        // silently.
        reader.setDaemon(true); reader.start();
    }

    /**
     * Clears capture before closing, so the reader's loop test fails and its error path stays
     * quiet.
     */
    void stop() {
        TargetDataLine line = capture; capture = null;
        if (line != null) line.close();
    }

    /**
     * Frames are dropped while closed or muted. The first accepted frame opens the output line and
     * starts a playback thread bound to that line. If the output cannot be opened, the whole
     * object is marked closed, so later receives and clips are ignored.
     */
    void receive(byte[] pcm) {
        if (closed || muted) return;
        synchronized (this) {
            if (playback == null) {
                // Opening the line and starting its player happen under the lock, so only one
                // playback line is ever created.
                try { playback = open(); }
                catch (Exception failure) { closed = true; error.accept("No se pudo abrir la salida de audio"); return; }
                SourceDataLine line = playback;
                Thread player = new Thread(() -> {
                    // The loop ends when take() returns null. Frames taken while muted are
                    // consumed but not written. Each written frame goes through gain with the
                    // volume read at that moment.
                    try { for (byte[] frame; (frame = received.take()) != null; ) if (!muted) line.write(PttSoundManager.gain(frame, volume), 0, FRAME); }
                    catch (InterruptedException ignored) { }
                    finally { line.close(); }
                }, "boki-playback");
                player.setDaemon(true); player.start();
            }
        }
        // Queued after the lock is released; the playback thread picks it up from the buffer.
        received.offer(pcm);
    }

    void clearReceived() { received.clear(); }
    /**
     * Muting also drops anything already queued, so unmuting does not replay old speech.
     */
    void setMuted(boolean mute) { muted = mute; if (mute) received.clear(); }
    /**
     * Clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
     */
    void setVolume(int value) { volume = Math.max(0, Math.min(100, value)); }
    /**
     * Tones also stop while reception is muted; notices depend only on the caller's check.
     */
    void tone(byte[] pcm, BooleanSupplier allowed) { play(pcm, () -> !muted && allowed.getAsBoolean()); }
    void notice(byte[] pcm, BooleanSupplier allowed) { play(pcm, allowed); }

    /**
     * allowed is checked again before opening the line and before each frame, so a clip can be cut
     * off part way. Only whole frames play: a 1500-byte clip writes two frames and drops the last
     * 220 bytes.
     */
    private void play(byte[] pcm, BooleanSupplier allowed) {
        if (closed || pcm.length == 0) return;
        tones.execute(() -> {
            if (closed || !allowed.getAsBoolean()) return;
            SourceDataLine line;
            try { line = open(); } catch (Exception failure) { error.accept("No se pudo abrir la salida de audio"); return; }
            try {
                for (int at = 0; at + FRAME <= pcm.length && !closed && allowed.getAsBoolean(); at += FRAME)
                    line.write(Arrays.copyOfRange(pcm, at, at + FRAME), 0, FRAME);
                // Waits for the output to finish playing unless the object was closed in the
                // meantime.
                if (!closed) line.drain();
            } finally { line.close(); }
        });
    }

    /**
     * Opens the default output line with an eight-frame buffer.
     */
    private static SourceDataLine open() throws Exception {
        SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT);
        line.open(FORMAT, FRAME * 8); line.start(); return line;
    }

    @Override public void close() {
        // closed is set first so running loops and new calls see it; then capture stops, the
        // buffer the playback thread reads from is closed, and pending clips are interrupted.
        closed = true; stop(); received.close(); tones.shutdownNow();
    }
}
