/*
 * Builds a modeless Swing dialog that shows and edits the device's PTT tone and volume
 * preferences. It uses the settings stored in the given directory, within the limits of the
 * current device policy. Policy checks decide which controls are visible and enabled. Each save
 * reloads the stored settings, changes only its own fields, and writes them back inside an
 * administrative confirmation. A 300 ms timer closes the dialog as soon as the administrative lock
 * taken at open time is no longer current. The optional preview callback receives a tone label and
 * a volume from 0 to 100.
 */
package boki.desktop;

import boki.local.AdministrativeLockManager;
import boki.local.DevicePolicy;
import boki.local.DeviceSettings;
import boki.local.PrivateAccess;
import boki.local.PttSoundManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.Timer;

final class AudioPolicyDialog {
    /**
     * Opens the dialog without preview buttons by passing a null preview callback.
     */
    static void show(Window owner, PrivateAccess access, Path directory, Runnable changed) {
        show(owner, access, directory, changed, null);
    }

    static void show(Window owner, PrivateAccess access, Path directory, Runnable changed, BiConsumer<String, Integer> preview) {
        // The policy captured here is the reference every later lock check compares against, so a
        // policy change while the dialog is open disables previews and closes the window.
        DevicePolicy policy = access.policy();
        DeviceSettings settings = DeviceSettings.load(directory, policy);
        JDialog dialog = new JDialog(owner, "Audio y sonidos PTT", Dialog.ModalityType.MODELESS);
        JPanel content = ModernUi.clear(new GridLayout(0, 1, 8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20)); content.setBackground(ModernUi.BG); content.setOpaque(true);
        JCheckBox roger = new JCheckBox("Roger Beep al finalizar", settings.roger);
        JCheckBox start = new JCheckBox("Aviso al conceder turno", settings.start);
        ModernUi.checkbox(roger); ModernUi.checkbox(start); content.add(roger); content.add(start);
        JComboBox<String> endTone = new JComboBox<>(PttSoundManager.labels()); JComboBox<String> startTone = new JComboBox<>(PttSoundManager.labels());
        ModernUi.combo(endTone); ModernUi.combo(startTone);
        endTone.setSelectedItem(PttSoundManager.label(settings.endTone)); startTone.setSelectedItem(PttSoundManager.label(settings.startTone));
        content.add(ModernUi.label("Finalización", 12, ModernUi.TEXT)); content.add(endTone); content.add(ModernUi.label("Inicio", 12, ModernUi.TEXT)); content.add(startTone);

        // Both sliders are built even when the voice slider is hidden, because the defaults button
        // and the voice save handler read or write it regardless of visibility.
        JSlider soundSlider = new JSlider(0, 100, settings.soundVolume); JSlider voiceSlider = new JSlider(0, 100, settings.voiceVolume);
        soundSlider.setOpaque(false); voiceSlider.setOpaque(false); soundSlider.setForeground(ModernUi.ACCENT); voiceSlider.setForeground(ModernUi.ACCENT);
        content.add(ModernUi.label("Volumen de avisos", 12, ModernUi.TEXT)); content.add(soundSlider);
        if (policy.allows("audio.showVolume")) { content.add(ModernUi.label("Volumen interno de voz", 12, ModernUi.TEXT)); content.add(voiceSlider); }
        content.add(ModernUi.label("Inicio: " + PttSoundManager.audienceLabel(policy, true), 12, ModernUi.MUTED));
        content.add(ModernUi.label("Roger Beep: " + PttSoundManager.audienceLabel(policy, false), 12, ModernUi.MUTED));
        JTextArea assigned = new JTextArea("Avisos administrados: " + PttSoundManager.noticeSummary(policy));
        assigned.setLineWrap(true); assigned.setWrapStyleWord(true); assigned.setEditable(false); assigned.setOpaque(false); assigned.setForeground(ModernUi.MUTED); content.add(assigned);
        // The lock does not cover the voice slider; that slider's save is governed separately by
        // the audio.changeVolume permission.
        boolean locked = !policy.allows("ptt.changeSounds");
        roger.setEnabled(!locked); start.setEnabled(!locked); endTone.setEnabled(!locked); startTone.setEnabled(!locked); soundSlider.setEnabled(!locked);
        if (preview != null) {
            JPanel previewRow = ModernUi.clear(new FlowLayout());
            // Builds two buttons: true previews the start tone, false the Roger Beep end tone,
            // each at the current alerts-slider volume.
            for (boolean audience : new boolean[] { true, false }) {
                JButton button = new JButton(audience ? "Probar inicio" : "Probar Roger Beep");
                // A preview plays only while the lock is still current, so a stale dialog cannot
                // play sounds under an outdated policy.
                ModernUi.button(button, false); button.addActionListener(event -> { if (AdministrativeLockManager.current(access, policy)) preview.accept((String) (audience ? startTone : endTone).getSelectedItem(), soundSlider.getValue()); });
                previewRow.add(button);
            }
            content.add(previewRow);
        }
        JLabel status = ModernUi.label("Los cambios administrativos prevalecen sobre tus preferencias.", 12, ModernUi.MUTED); content.add(status);

        // Button labels and enabled states come from separate permissions, so sounds and voice
        // volume can be locked independently.
        JButton saveSounds = new JButton(!policy.allows("ptt.changeSounds") ? "Sonidos bloqueados" : "Guardar sonidos");
        JButton saveVolume = new JButton(!policy.allows("audio.changeVolume") ? "Volumen bloqueado" : "Guardar volumen");
        JButton defaults = new JButton("Restablecer valores de la política"); ModernUi.button(saveSounds, true); ModernUi.button(saveVolume, false);
        ModernUi.button(defaults, false); saveSounds.setEnabled(policy.allows("ptt.changeSounds")); saveVolume.setEnabled(policy.allows("audio.changeVolume"));
        JPanel actions = ModernUi.clear(new GridLayout(0, 1, 6, 6)); actions.setBorder(BorderFactory.createEmptyBorder(12, 20, 20, 20));
        // The voice-volume save button is added only when the voice slider is shown, matching the
        // audio.showVolume check above.
        actions.add(saveSounds); if (policy.allows("audio.showVolume")) actions.add(saveVolume); actions.add(defaults);
        // Widget values are read on the event thread before the administrative action runs. The
        // context string joins them with colons, for example "true:false:<end>:<start>:70". Inside
        // the action the settings are reloaded and only the sound fields change, so a voice volume
        // saved elsewhere is not overwritten. changed runs only when perform reports success.
        saveSounds.addActionListener(event -> { boolean nextRoger = roger.isSelected(), nextStart = start.isSelected(); String nextEndTone = (String) endTone.getSelectedItem(), nextStartTone = (String) startTone.getSelectedItem(); int nextVolume = soundSlider.getValue(); if (AdministrativeDialog.perform(dialog, access, directory, "ptt.changeSounds", nextRoger + ":" + nextStart + ":" + nextEndTone + ":" + nextStartTone + ":" + nextVolume, () -> { AdministrativeLockManager.requireCurrent(access, policy); DeviceSettings current = DeviceSettings.load(directory, access.policy()); current.roger = nextRoger; current.start = nextStart; current.endTone = nextEndTone; current.startTone = nextStartTone; current.soundVolume = nextVolume; current.save(directory); })) { changed.run(); status.setText("Sonidos guardados."); } });
        // The permission is checked again inside the action, after the lock check, so a policy
        // that blocked volume changes since opening makes the save fail with a SecurityException.
        // Only voiceVolume is written.
        saveVolume.addActionListener(event -> { int nextVolume = voiceSlider.getValue(); if (AdministrativeDialog.perform(dialog, access, directory, "audio.changeSettings", "volume:" + nextVolume, () -> { AdministrativeLockManager.requireCurrent(access, policy); if (!access.permits("audio.changeVolume")) throw new SecurityException("Volumen bloqueado"); DeviceSettings current = DeviceSettings.load(directory, access.policy()); current.voiceVolume = nextVolume; current.save(directory); })) { changed.run(); status.setText("Volumen guardado."); } });
        // Resets only the widgets to the current policy's defaults; nothing is written until one
        // of the save buttons is used.
        defaults.addActionListener(event -> { DeviceSettings base = DeviceSettings.defaults(access.policy()); roger.setSelected(base.roger); start.setSelected(base.start); endTone.setSelectedItem(PttSoundManager.label(base.endTone)); startTone.setSelectedItem(PttSoundManager.label(base.startTone)); soundSlider.setValue(base.soundVolume); voiceSlider.setValue(base.voiceVolume); status.setText("Guarda para aplicar los valores restablecidos."); });

        JPanel page = new JPanel(new BorderLayout()); page.setBackground(ModernUi.BG); page.add(new JScrollPane(content), BorderLayout.CENTER); page.add(actions, BorderLayout.SOUTH); dialog.setContentPane(page); dialog.pack();
        // The height is capped at 680 px and kept 60 px below the usable screen height, so on a
        // 700 px work area it becomes 640.
        dialog.setSize(560, Math.min(680, GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height - 60)); dialog.setLocationRelativeTo(owner);
        // DISPOSE_ON_CLOSE makes both manual closing and timer-driven disposal fire windowClosed,
        // which stops the timer so it does not outlive the dialog.
        Timer watcher = new Timer(300, event -> { if (!AdministrativeLockManager.current(access, policy)) dialog.dispose(); }); dialog.addWindowListener(new WindowAdapter() { @Override public void windowClosed(WindowEvent event) { watcher.stop(); } }); dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); watcher.start(); dialog.setVisible(true);
    }
}
