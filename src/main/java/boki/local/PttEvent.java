/*
 * Immutable push-to-talk event that names a transmission by a lowercase UUID-shaped id and carries
 * flags for start, sender, interruption and priority.
 */
package boki.local;

public final class PttEvent {
    public final String id;
    public final boolean start;
    public final boolean sender;
    public final boolean interrupted;
    public final boolean priority;

    public PttEvent(String id, boolean start, boolean sender, boolean interrupted) {
        // priority defaults to false.
        this(id, start, sender, interrupted, false);
    }

    public PttEvent(String id, boolean start, boolean sender, boolean interrupted, boolean priority) {
        // The id must be lowercase hex in 8-4-4-4-12 groups, so uppercase letters or braces are
        // rejected.
        if (id == null || !id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
            throw new IllegalArgumentException("Transmisión inválida");
        this.id = id;
        this.start = start;
        this.sender = sender;
        this.interrupted = interrupted;
        this.priority = priority;
    }
}
