/*
 * Builds sound settings in two layers. defaults() takes values from the policy, and load()
 * overlays a small properties file only when it was saved under the same policy revision and the
 * policy permits changing sounds or voice volume. save() writes every field, including the
 * revision, so a later load can match it. Any read or parse failure falls back to the policy
 * defaults.
 */
package boki.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

/** Device-local sound preferences, applied only for the matching administrative revision. */
public final class DeviceSettings {
    public long revision;
    public boolean roger;
    public boolean start;
    public String endTone = "classic";
    public String startTone = "soft";
    public int soundVolume = 35;
    public int voiceVolume = 100;

    public static DeviceSettings defaults(DevicePolicy policy) {
        DeviceSettings result = new DeviceSettings();
        // Without a policy the field initializers stand and revision is 0, so roger is false here,
        // although the policy fallback for it is true.
        if (policy != null) {
            result.revision = policy.revision;
            result.roger = policy.flag("sound.roger", true);
            result.start = policy.flag("sound.start", false);
            result.endTone = policy.text("sound.endTone", "classic");
            result.startTone = policy.text("sound.startTone", "soft");
            result.soundVolume = policy.number("sound.volume", 35, 0, 100);
            result.voiceVolume = policy.number("audio.volume", 100, 0, 100);
        }
        return result;
    }

    public static DeviceSettings load(
            Path directory,
            DevicePolicy policy
    ) {
        DeviceSettings result = defaults(policy);
        Path file = directory.resolve("audio-settings.properties");
        try {
            // Missing files and files over 4 096 bytes are ignored in favour of the defaults.
            if (!Files.exists(file) || Files.size(file) > 4_096) {
                return result;
            }
            Properties properties = new Properties();
            try (InputStream input = Files.newInputStream(file)) {
                properties.load(input);
            }
            if (policy == null || Long.parseLong(
                    properties.getProperty("revision", "0")
            ) != policy.revision) {
                // Saved preferences belong to another policy revision.
                return result;
            }
            // Each permission gates its own group, so a file value for a locked setting is never
            // applied, and absent keys keep the current default. Boolean.parseBoolean treats
            // anything but "true" (in any case) as false.
            if (policy.allows("ptt.changeSounds")) {
                result.roger = Boolean.parseBoolean(properties.getProperty(
                        "roger", String.valueOf(result.roger)));
                result.start = Boolean.parseBoolean(properties.getProperty(
                        "start", String.valueOf(result.start)));
                result.endTone = tone(properties.getProperty(
                        "endTone", result.endTone));
                result.startTone = tone(properties.getProperty(
                        "startTone", result.startTone));
                result.soundVolume = volume(properties.getProperty(
                        "soundVolume", result.soundVolume + ""));
            }
            if (policy.allows("audio.changeVolume")) {
                result.voiceVolume = volume(properties.getProperty(
                        "voiceVolume", result.voiceVolume + ""));
            }
            return result;
        } catch (Exception corruptPreferences) {
            return defaults(policy);
        }
    }

    public void save(Path directory) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("revision", revision + "");
        properties.setProperty("roger", roger + "");
        properties.setProperty("start", start + "");
        // Tones are normalized on the way out as well, so an unknown tone is stored as classic.
        properties.setProperty("endTone", tone(endTone));
        properties.setProperty("startTone", tone(startTone));
        properties.setProperty("soundVolume", soundVolume + "");
        properties.setProperty("voiceVolume", voiceVolume + "");
        // Creates the directory first; newOutputStream then creates or truncates the file.
        Files.createDirectories(directory);
        try (OutputStream output = Files.newOutputStream(
                directory.resolve("audio-settings.properties"))) {
            properties.store(output,
                    "Boki Toki device audio preferences; no administrative permissions");
        }
    }

    private static int volume(String value) {
        // Clamps to 0–100, so "150" gives 100 and "-5" gives 0; non-numeric text throws, which
        // load() catches.
        return Math.max(0, Math.min(100, Integer.parseInt(value)));
    }

    private static String tone(String value) {
        // Whatever PttSoundManager.code returns must be one of the seven listed names, otherwise
        // classic is used.
        String normalized = PttSoundManager.code(value);
        return Arrays.asList("classic", "digital", "short", "soft",
                "double", "professional", "none").contains(normalized)
                ? normalized : "classic";
    }
}
