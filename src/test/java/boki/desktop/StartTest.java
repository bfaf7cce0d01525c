/*
 * Checks the start-up pieces of a data folder. StationIdentity.ensure must leave a PKCS12 identity
 * that opens with the password stored beside it, and must keep that identity on a second call. A
 * corrupt store must give an IOException. SingleInstance must let only one holder use a folder and
 * wake that holder when another start tries. DesktopPreferences must round-trip through a
 * properties file and map a saved microphone key to a combo index. TalkTest reuses the identity
 * helper to build its TLS station.
 */
package boki.desktop;

import static org.junit.jupiter.api.Assertions.*;

import boki.local.StationCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1, 2, 3 and 7: the data folder, its station identity, one instance per folder, preferences. */
class StartTest {
    /**
     * JUnit gives each test a fresh empty directory, so the lock, identity and preference files of
     * one test never meet those of another.
     */
    @TempDir Path folder;

    /** The station identity of a data folder, loaded the way toggleStation() loads it. */
    static StationCredentials identity(Path data) throws Exception {
        // Trimming drops any surrounding whitespace or trailing newline in station.password before
        // it becomes the keystore password, and the same char array then unlocks the key entry
        // too.
        char[] password = new String(Files.readAllBytes(data.resolve("station.password")), StandardCharsets.UTF_8).trim().toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(data.resolve("station.p12"))) { keys.load(input, password); }
        // The key and the certificate are both read under the alias "boki", and the chain handed
        // on holds that one certificate only; KeyStore gives null for an alias it lacks, and the
        // cast and constructor then receive null.
        return new StationCredentials((PrivateKey) keys.getKey("boki", password), new X509Certificate[]{(X509Certificate) keys.getCertificate("boki")});
    }

    @Test void identityThatEnsureWritesLoadsAsStationCredentialsAndIsKept() throws Exception {
        Path data = folder.resolve("data");
        StationIdentity.ensure(data);
        StationCredentials identity = identity(data);
        identity.verifyEcTlsSigning();
        // A second ensure on a folder that already holds an identity must keep it; the next line
        // checks this by comparing the certificate loaded before and after.
        StationIdentity.ensure(data);
        assertEquals(identity.certificate(), identity(data).certificate());
        // With one argument, runtime is expected to give that argument back as the data folder.
        assertEquals(data.toFile(), StationIdentity.runtime(new String[]{data.toString()}));
    }

    @Test void brokenIdentityIsAnIOException() throws Exception {
        // Three bytes are no PKCS12 store, so with a password file beside it ensure must fail with
        // IOException rather than return normally.
        Files.write(folder.resolve("station.p12"), new byte[]{1, 2, 3});
        Files.write(folder.resolve("station.password"), "x".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> StationIdentity.ensure(folder));
    }

    @Test void secondStartOnAHeldFolderActivatesTheFirstAndExitFreesIt() throws Exception {
        CountDownLatch activated = new CountDownLatch(1);
        // The first acquire must hold the folder; its callback counts the latch down when a later
        // start asks it to come forward.
        SingleInstance first = SingleInstance.acquire(folder, activated::countDown);
        assertNotNull(first);
        // A second acquire on the held folder gives null and must never run its own callback; only
        // the first holder's callback may fire, within the 5 seconds awaited next.
        assertNull(SingleInstance.acquire(folder, () -> fail("the second start must not be activated")));
        assertTrue(activated.await(5, TimeUnit.SECONDS));
        // Closing frees the folder, so the acquire after it must succeed again.
        first.close();
        SingleInstance again = SingleInstance.acquire(folder, () -> { });
        assertNotNull(again);
        again.close();
    }

    @Test void preferencesSurviveSaveAndLoad() throws Exception {
        Path file = folder.resolve("preferences.properties");
        DesktopPreferences fresh = DesktopPreferences.load(file);
        // With no file present, load gives the defaults and marks them as not loaded.
        assertFalse(fresh.loaded);
        assertEquals("Windows", fresh.name);
        assertTrue(fresh.closeToTray);
        // Each field is moved off its default, so the reload shows every one of them was written
        // and read back; the pipes in the key show its separators survive.
        fresh.name = "Ana"; fresh.receiveMuted = true; fresh.closeToTray = false; fresh.microphoneKey = "Mic|Acme|USB";
        fresh.save(file);
        DesktopPreferences loaded = DesktopPreferences.load(file);
        assertTrue(loaded.loaded);
        assertEquals("Ana", loaded.name);
        assertTrue(loaded.receiveMuted);
        assertFalse(loaded.closeToTray);
        assertEquals("Mic|Acme|USB", loaded.microphoneKey);
    }

    @Test void unreadablePreferencesAreAnIOException() throws Exception {
        Path file = folder.resolve("preferences.properties");
        // A backslash-u escape with only two hex digits cannot be read as properties, and load
        // must report it as IOException.
        Files.write(file, "name=\\u12".getBytes(StandardCharsets.ISO_8859_1));
        assertThrows(IOException.class, () -> DesktopPreferences.load(file));
    }

    @Test void microphoneIndexFollowsTheComboAndMissesAGoneDevice() {
        Mixer.Info[] devices = {new Device("default [default]"), new Device("USB Mic")};
        DesktopPreferences preferences = new DesktopPreferences();
        // With no saved key, the index is 0.
        assertEquals(0, preferences.microphoneIndex(devices));
        preferences.microphoneKey = DesktopPreferences.microphoneKey(devices[1]);
        // The key of the device at array position 1 gives combo index 2, so the combo holds one
        // entry ahead of the devices.
        assertEquals(2, preferences.microphoneIndex(devices));
        // When the saved device is no longer in the list, the answer is -1.
        assertEquals(-1, preferences.microphoneIndex(new Mixer.Info[]{devices[0]}));
    }

    /**
     * Mixer.Info has only a protected constructor, so test devices need a subclass.
     */
    private static final class Device extends Mixer.Info {
        Device(String name) { super(name, "Acme", "test device", "1"); }
    }
}
