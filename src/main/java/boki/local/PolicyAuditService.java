/*
 * Queues signed audit events in a pending file inside the given directory and pushes them to the
 * administrative service in batches. record appends one line per event and refuses new events once
 * the file exceeds 1 MiB, until sync drains it. sync sends at most eight lines and removes them
 * only after the call returns. Both share one lock around file access.
 */
package boki.local;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class PolicyAuditService {
    private static final Object LOCK = new Object();

    private PolicyAuditService() {
    }

    public static void record(PrivateAccess access, Path directory, String action, String target, String outcome) throws Exception {
        synchronized (LOCK) {
            Path file = directory.resolve("policy-audit.pending");
            if (Files.exists(file) && Files.size(file) > 1024 * 1024L) {
                throw new IOException("Sincroniza el historial administrativo antes de realizar más cambios");
            }
            // The event has six newline-joined fields: a format tag, a random id, the access clock
            // time, action, target and outcome. The stored line is PrivateAccess.b64 of its UTF-8
            // bytes, a dot, and a signature over the same text.
            String event = String.join("\n", "BOKI-ACTION-AUDIT/1", UUID.randomUUID().toString(),
                    Long.toString(access.now()), action, target, outcome);
            Files.write(file, Collections.singletonList(PrivateAccess.b64(event.getBytes(StandardCharsets.UTF_8))
                    + "." + access.sign(event)), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    public static void sync(PrivateAccess access, Path directory) throws Exception {
        Path file = directory.resolve("policy-audit.pending");
        List<String> batch;
        synchronized (LOCK) {
            if (!Files.exists(file)) {
                return;
            }
            List<String> all = Files.readAllLines(file, StandardCharsets.UTF_8);
            // The network call runs outside the lock so record can keep appending meanwhile; with
            // eleven pending lines, eight are sent and three remain.
            batch = new ArrayList<>(all.subList(0, Math.min(8, all.size())));
        }
        if (batch.isEmpty()) {
            return;
        }
        new PolicySyncService(access).call("action-audit", Collections.singletonMap("events", String.join("\n", batch)));
        synchronized (LOCK) {
            List<String> current = Files.readAllLines(file, StandardCharsets.UTF_8);
            // Lines are removed only if the file still begins with the sent batch. Appends keep
            // that prefix, while any other change throws and leaves the file as it is.
            if (current.size() < batch.size() || !current.subList(0, batch.size()).equals(batch)) {
                throw new IOException("El historial cambió durante la sincronización");
            }
            Files.write(file, current.subList(batch.size(), current.size()), StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }
}
