package boki.desktop;

/** The user's hold on the talk button; after a lost connection the hold asks for nothing until pressed again. */
final class PttIntent {
    private boolean held, interrupted;

    /**
     * True only for a fresh press while ready. A repeat press while held changes nothing. A press
     * while not ready still counts as held but as interrupted, so requested() stays false until
     * release and a new press.
     */
    synchronized boolean press(boolean ready) {
        if (held) return false;
        held = true; interrupted = false;
        if (!ready) { interrupted = true; return false; }
        return true;
    }

    synchronized void release() { held = false; interrupted = false; }
    synchronized boolean requested() { return held && !interrupted; }
    /**
     * The user must let go and press again before transmitting is requested.
     */
    synchronized void interrupted() { interrupted = true; }
}
