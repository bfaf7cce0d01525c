/*
 * Checks desktop audio and talk-button logic. It covers capture from the default input and
 * playback, and muting that silences tones while notices follow their own rule. It also covers the
 * ReceptionState rules with their mute callbacks, and PttIntent's handling of held and interrupted
 * presses. The first two tests need a real sound device on the machine.
 */
package boki.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 3, 4, 5 and 11 on this PC: the sound device, reception rules and the hold on the talk button. */
class LocalAudioTest {
    /**
     * Capture must deliver 640-byte frames. The first sleep lets in-flight frames land; the count
     * must then stay the same over the next 200 ms.
     */
    @Test void capturesFramesFromTheDefaultDeviceAndPlaysReceivedOnes() throws Exception {
        assertTrue(DesktopAudio.inputs().length > 0, "the microphone combo lists the input devices");
        List<String> errors = new CopyOnWriteArrayList<>();
        CountDownLatch frames = new CountDownLatch(5);
        List<Integer> sizes = new CopyOnWriteArrayList<>();
        DesktopAudio audio = new DesktopAudio(errors::add, null, level -> { });
        audio.start(frame -> { sizes.add(frame.length); frames.countDown(); });
        assertTrue(frames.await(5, TimeUnit.SECONDS));
        audio.stop();
        Thread.sleep(100);
        int captured = sizes.size();
        Thread.sleep(200);
        assertEquals(captured, sizes.size(), "capture stops");
        // Ten silent frames go to playback. tone then plays five frames' worth, and its callback
        // firing once shows playback ran.
        for (int i = 0; i < 10; i++) audio.receive(new byte[640]);
        CountDownLatch played = new CountDownLatch(1);
        audio.tone(new byte[640 * 5], () -> { played.countDown(); return true; });
        assertTrue(played.await(5, TimeUnit.SECONDS));
        audio.close();
        assertTrue(sizes.stream().allMatch(size -> size == 640));
        assertEquals(List.of(), errors);
    }

    @Test void toneIsSilentWhileMutedButANoticeFollowsOnlyItsOwnRule() throws Exception {
        DesktopAudio audio = new DesktopAudio(error -> { }, null, level -> { });
        audio.setMuted(true);
        CountDownLatch notice = new CountDownLatch(1);
        boolean[] toneAsked = {false};
        // While muted, tone must never call its callback, but notice must.
        audio.tone(new byte[640], () -> toneAsked[0] = true);
        audio.notice(new byte[640], () -> { notice.countDown(); return true; });
        assertTrue(notice.await(5, TimeUnit.SECONDS));
        audio.close();
        assertFalse(toneAsked[0]);
    }

    /**
     * Each update returns the reason that blocks reception, or RECEIVING, and every mute change is
     * recorded. The seven updates alternate muted and unmuted, giving true, false, true, false,
     * true, false, true.
     */
    @Test void receptionRules() {
        List<Boolean> mutes = new CopyOnWriteArrayList<>();
        ReceptionState state = new ReceptionState(mutes::add);
        assertEquals(ReceptionState.Reason.DISCONNECTED, state.update(false, true, true, true, false, false));
        assertTrue(state.muted());
        assertTrue(state.noticesAllowed());
        assertEquals(ReceptionState.Reason.RECEIVING, state.update(true, true, true, false, true, false), "user mute ignored unless administrable");
        assertFalse(state.muted());
        assertEquals(ReceptionState.Reason.USER_MUTED, state.update(true, true, true, true, true, false));
        assertFalse(state.noticesAllowed());
        assertEquals(ReceptionState.Reason.RECEIVING, state.update(true, true, true, true, false, true), "background allowed");
        assertEquals(ReceptionState.Reason.BACKGROUND_DENIED, state.update(true, true, false, true, false, true));
        assertEquals(ReceptionState.Reason.RECEIVING, state.update(true, true, false, true, false, false));
        assertEquals(ReceptionState.Reason.CHANNEL_DENIED, state.update(true, false, true, true, false, false));
        assertFalse(state.noticesAllowed());
        assertEquals(List.of(true, false, true, false, true, false, true), mutes);
    }

    /**
     * press(false) is refused and records nothing. press(true) counts once per hold, and key
     * repeats return false. After interrupted, a release is needed before the next press counts.
     */
    @Test void holdIgnoresARepeatedPressAndAnInterruptedHold() {
        PttIntent talk = new PttIntent();
        assertFalse(talk.press(false));
        assertFalse(talk.requested());
        talk.release();
        assertTrue(talk.press(true));
        assertFalse(talk.press(true), "Space repeats while held");
        assertTrue(talk.requested());
        talk.interrupted();
        assertFalse(talk.requested());
        assertFalse(talk.press(true), "the microphone does not resume by itself");
        talk.release();
        assertTrue(talk.press(true));
    }
}
