/*
 * Reduces connection and permission flags to a single Reason in a fixed priority: disconnected,
 * then channel denial, then background denial, then user mute. Any reason other than RECEIVING
 * mutes the output, and the callback fires only when that muted flag changes, including on the
 * first update. Notices stay allowed while disconnected or receiving.
 */
package boki.desktop;

import java.util.function.Consumer;

/** Decides whether received voice may be heard on this PC, and mutes the output when that changes. */
final class ReceptionState {
    enum Reason { RECEIVING, BACKGROUND_DENIED, CHANNEL_DENIED, DISCONNECTED, USER_MUTED }

    private final Consumer<Boolean> mute;
    /**
     * Null until the first update, so the first call always reports its state.
     */
    private Boolean muted;
    private boolean noticesAllowed = true;

    ReceptionState(Consumer<Boolean> mute) { this.mute = mute; }

    synchronized Reason update(boolean connected, boolean receivePermitted, boolean backgroundPermitted,
                               boolean muteAdministrable, boolean userMuted, boolean background) {
        // userMuted counts only when muteAdministrable is true; otherwise a user mute still yields
        // RECEIVING.
        Reason reason = !connected ? Reason.DISCONNECTED
            : !receivePermitted ? Reason.CHANNEL_DENIED
            : background && !backgroundPermitted ? Reason.BACKGROUND_DENIED
            : muteAdministrable && userMuted ? Reason.USER_MUTED : Reason.RECEIVING;
        noticesAllowed = reason != Reason.USER_MUTED && reason != Reason.CHANNEL_DENIED && reason != Reason.BACKGROUND_DENIED;
        boolean mutedNow = reason != Reason.RECEIVING;
        if (muted == null || muted != mutedNow) { muted = mutedNow; mute.accept(mutedNow); }
        return reason;
    }

    /**
     * Reports muted before any update has run.
     */
    synchronized boolean muted() { return muted == null || muted; }
    synchronized boolean noticesAllowed() { return noticesAllowed; }
}
