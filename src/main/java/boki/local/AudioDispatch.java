/*
 * Limits queued audio tasks to AudioBuffer.CAPACITY and skips tasks that waited longer than
 * MAX_AGE_NANOS before running. submit reserves a slot under the lock and releases it in the
 * wrapper's finally whether the task ran, was skipped or threw. A slot is also released at once if
 * the executor rejects the task.
 */
package boki.local;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongSupplier;

/** Limita las tareas de audio pendientes y omite las que envejecieron antes de ejecutarse. */
public final class AudioDispatch {
    private int pending;
    private final LongSupplier clock;
    public AudioDispatch() { this(System::nanoTime); }
    AudioDispatch(LongSupplier clock) { this.clock = clock; }
    public boolean submit(Executor executor, Runnable work) {
        synchronized (this) {
            if (pending >= AudioBuffer.CAPACITY) return false;
            pending++;
        }
        long queued = clock.getAsLong();
        try {
            executor.execute(() -> {
                // Age is measured from submission, so work delayed 160 ms or more in the executor
                // is dropped while still freeing its slot.
                try { if (clock.getAsLong() - queued < AudioBuffer.MAX_AGE_NANOS) work.run(); }
                finally { done(); }
            });
            return true;
        } catch (RejectedExecutionException ignored) { done(); return false; }
    }
    private synchronized void done() { pending--; }
}
