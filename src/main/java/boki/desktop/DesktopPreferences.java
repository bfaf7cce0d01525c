/*
 * Holds this PC's display name, receive mute, tray behaviour and chosen microphone, and reads or
 * writes them as a Java properties file. When the file is absent, load returns the defaults with
 * loaded false. The microphone is stored as a name|vendor|description key, and microphoneIndex
 * maps it back to a list position where 0 means no stored choice.
 */
package boki.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.sound.sampled.Mixer;

/** This PC's own preferences, kept in preferences.properties. */
final class DesktopPreferences {
    String name = "Windows";
    boolean receiveMuted;
    boolean closeToTray = true;
    String microphoneKey = "";
    /**
     * True only when the values came from an existing file.
     */
    boolean loaded;

    static DesktopPreferences load(Path file) throws IOException {
        DesktopPreferences result = new DesktopPreferences();
        if (!Files.exists(file)) return result;
        Properties properties = new Properties();
        // Properties.load throws IllegalArgumentException on a malformed escape; it is rethrown as
        // IOException so callers handle a single exception type.
        try (InputStream input = Files.newInputStream(file)) { properties.load(input); }
        catch (IllegalArgumentException invalid) { throw new IOException("Ajustes ilegibles", invalid); }
        result.name = properties.getProperty("name", result.name);
        // Any value other than "true" (ignoring case) reads as false; closeToTray instead defaults
        // to true when the key is absent.
        result.receiveMuted = Boolean.parseBoolean(properties.getProperty("receiveMuted", "false"));
        result.closeToTray = Boolean.parseBoolean(properties.getProperty("closeToTray", "true"));
        result.microphoneKey = properties.getProperty("microphone", "");
        result.loaded = true;
        return result;
    }

    void save(Path file) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("name", name);
        properties.setProperty("receiveMuted", Boolean.toString(receiveMuted));
        properties.setProperty("closeToTray", Boolean.toString(closeToTray));
        properties.setProperty("microphone", microphoneKey);
        // Creates the parent folders before writing.
        Files.createDirectories(file.getParent());
        try (OutputStream output = Files.newOutputStream(file)) { properties.store(output, "Boki Toki Windows"); }
    }

    static String microphoneKey(Mixer.Info info) { return info.getName() + "|" + info.getVendor() + "|" + info.getDescription(); }

    int microphoneIndex(Mixer.Info[] devices) {
        if (microphoneKey.isEmpty()) return 0;
        // Results are offset by one, e.g. a match at devices[2] returns 3; -1 means the stored
        // device is not in the list.
        for (int i = 0; i < devices.length; i++) if (microphoneKey(devices[i]).equals(microphoneKey)) return i + 1;
        return -1;
    }
}
