/*
 * Modal dialog that tests audio on this machine alone: an eight-second microphone check and a
 * short speaker tone. begin starts one test by building a DesktopAudio probe and a Swing timer,
 * and stop tears both down. They share the probe, the timer and a generation counter that each
 * callback compares against its own value, so results from a stopped or restarted test are
 * dropped. The microphone test counts delivered chunks and tracks the peak level, then grades the
 * input once eight seconds pass; the speaker test feeds generated tone frames to the probe. Losing
 * focus, cancelling or disposing stops any running test.
 */
package boki.desktop;

import boki.local.Wire;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import javax.sound.sampled.Mixer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class AudioCheckDialog extends JDialog {
    /**
     * Combo index 0 is the system default; index i above that maps to devices[i - 1].
     */
    private final JComboBox<String> input = new JComboBox<>();
    private final JButton mic = new JButton("Probar micrófono · 8 segundos");
    private final JButton tone = new JButton("Probar altavoz");
    private final JButton cancel = new JButton("Detener prueba");
    private final JProgressBar meter = new JProgressBar(0, 100);
    private final JLabel level = ModernUi.label("Nivel de entrada: sin probar", 14, ModernUi.TEXT);
    private final JTextArea result = new JTextArea("Elige el micrófono y pulsa Probar micrófono. Habla con tu volumen habitual.");
    private final Mixer.Info[] devices;
    private final BooleanSupplier muted;
    private DesktopAudio probe;
    private Timer timer;
    /**
     * Bumped by every begin and stop; async callbacks keep the value from their own begin call and
     * act only while it still matches.
     */
    private long generation;
    private long started;
    private long lastToneAt;
    /**
     * Highest level value seen in the current test, on a 0 to 32768 scale.
     */
    private int peak;
    private int toneFrame;
    /**
     * Replaced on each begin; callbacks hold a reference to their own test's counter rather than
     * reading this field.
     */
    private AtomicLong frames = new AtomicLong();

    AudioCheckDialog(
            JFrame owner, Mixer.Info[] devices, int selectedInput,
            IntConsumer onInputChanged, BooleanSupplier muted
    ) {
        super(owner, "Comprobar audio · solo en esta PC", true);
        this.devices = devices;
        this.muted = muted;
        JPanel root = ModernUi.card(new BorderLayout(0, 16));
        JPanel header = ModernUi.clear(new GridLayout(0, 1, 0, 8));
        header.add(ModernUi.label("Comprueba tu audio antes de conectar", 22, ModernUi.TEXT));
        header.add(ModernUi.label("Tu voz no se envía, no se reproduce y no se guarda.", 13, ModernUi.MUTED));
        header.add(ModernUi.label("Micrófono para las llamadas y esta prueba", 13, ModernUi.TEXT));
        input.addItem("Predeterminado del sistema");
        for (Mixer.Info info : devices) input.addItem(info.getName());
        // Clamped to the combo's range: with three devices, -1 becomes 0 and 5 becomes 3.
        input.setSelectedIndex(Math.max(0, Math.min(selectedInput, devices.length)));
        ModernUi.combo(input); header.add(input);
        // Choices are reported to the caller only while no test is running.
        input.addActionListener(event -> { if (probe == null) onInputChanged.accept(input.getSelectedIndex()); });
        root.add(header, BorderLayout.NORTH);

        JPanel center = ModernUi.clear(new BorderLayout(0, 12));
        JPanel meterPanel = ModernUi.clear(new BorderLayout(0, 8));
        meterPanel.add(level, BorderLayout.NORTH);
        meter.setForeground(ModernUi.ACCENT); meter.setBackground(ModernUi.RAISED);
        meter.setBorderPainted(false); meter.setPreferredSize(new Dimension(500, 14));
        meterPanel.add(meter); center.add(meterPanel, BorderLayout.NORTH);
        result.setEditable(false); result.setLineWrap(true); result.setWrapStyleWord(true);
        result.setRows(4); result.setOpaque(false); result.setForeground(ModernUi.TEXT);
        result.setFont(ModernUi.font(Font.PLAIN, 14)); center.add(result);
        JPanel testButtons = ModernUi.clear(new GridLayout(1, 2, 10, 0));
        testButtons.add(mic); testButtons.add(tone); center.add(testButtons, BorderLayout.SOUTH);
        root.add(center);

        JPanel footer = ModernUi.clear(new BorderLayout(0, 12));
        footer.add(ModernUi.label("Si estás conectado, desconecta solo tu voz para hacer esta prueba.", 12, ModernUi.MUTED), BorderLayout.NORTH);
        JPanel closeButtons = ModernUi.clear(new GridLayout(1, 2, 10, 0));
        JButton done = new JButton("Listo · volver"); closeButtons.add(cancel); closeButtons.add(done);
        footer.add(closeButtons, BorderLayout.SOUTH);
        root.add(footer, BorderLayout.SOUTH);
        for (JButton button : new JButton[]{mic, tone, cancel, done}) ModernUi.button(button, button == mic);
        // Enabled only while a test runs; begin and stop toggle it.
        cancel.setEnabled(false);
        mic.addActionListener(event -> begin(true));
        tone.addActionListener(event -> begin(false));
        cancel.addActionListener(event -> {
            stop();
            result.setText("Prueba detenida. Puedes cambiar de micrófono y volver a probar.");
        });
        done.addActionListener(event -> dispose());
        // Leaving the window stops a running test, and stop re-enables the controls.
        addWindowFocusListener(new WindowAdapter() {
            @Override public void windowLostFocus(WindowEvent event) {
                if (probe != null) {
                    stop();
                    result.setText("Prueba detenida al salir de esta ventana.");
                }
            }
        });
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setContentPane(root); setSize(720, 510); setMinimumSize(new Dimension(620, 480));
        setLocationRelativeTo(owner);
    }

    private void begin(boolean microphone) {
        // Any running test is stopped first, so at most one probe and timer exist at a time.
        stop();
        // The speaker test refuses to start while the caller reports reception muted; the
        // microphone test ignores that flag.
        if (!microphone && muted.getAsBoolean()) {
            result.setText("La recepción está silenciada. Activa el sonido en la ventana principal y vuelve a probar el altavoz.");
            return;
        }
        peak = 0; toneFrame = 0; lastToneAt = 0; meter.setValue(0);
        frames = new AtomicLong();
        AtomicLong received = frames;
        // Callbacks from a test that was stopped or restarted carry an outdated generation and are ignored.
        long current = ++generation;
        input.setEnabled(false); mic.setEnabled(false); tone.setEnabled(false); cancel.setEnabled(true);
        level.setText(microphone ? "Esperando señal del micrófono…" : "Tono local · salida de Windows");
        result.setText(microphone
                ? "Habla ahora. La prueba se detendrá sola a los 8 segundos."
                : "Sonará un tono breve por la salida de audio predeterminada de Windows.");
        int selected = input.getSelectedIndex();
        // The first callback reports an error and ends this test; the third reports a level that
        // updates peak and the meter, e.g. 16384 gives 50 on the bar and "50.0 %" in the label.
        // Both hop to the event thread and check the generation first.
        probe = new DesktopAudio(error -> SwingUtilities.invokeLater(() -> {
            if (current == generation) {
                stop();
                result.setText(error + ". Revisa el dispositivo y los permisos de audio de Windows.");
            }
        }), selected == 0 ? null : devices[selected - 1], value -> SwingUtilities.invokeLater(() -> {
            if (current == generation) {
                peak = Math.max(peak, value);
                meter.setValue(value * 100 / 32768);
                level.setText(String.format(Locale.ROOT, "Nivel de entrada: %.1f %%", value * 100.0 / 32768.0));
            }
        }));
        started = System.nanoTime();
        // Only the microphone test starts capture; each delivered chunk increments this test's own
        // counter, so late data from an older probe cannot reach the new count.
        if (microphone) probe.start(data -> received.incrementAndGet());
        // The microphone test polls every 100 ms; the tone test ticks every 20 ms and sends one
        // frame per tick.
        timer = new Timer(microphone ? 100 : 20, event -> {
            if (current != generation) return;
            long elapsed = (System.nanoTime() - started) / 1_000_000;
            if (microphone) {
                if (elapsed < 8_000) return;
                // Count and peak are read before stop closes the probe and resets the controls.
                long total = received.get();
                int measuredPeak = peak;
                stop();
                level.setText(String.format(Locale.ROOT, "Nivel máximo: %.1f %%", measuredPeak * 100.0 / 32768.0));
                meter.setValue(measuredPeak * 100 / 32768);
                // Grading order: no chunks at all, chunks but zero peak, peak under 328 (about 1 %
                // of 32768), else signal found; a peak of 300 shows "0.9 %" and gets the
                // low-signal message.
                result.setText(total == 0
                        ? "No llegaron muestras del micrófono. Revisa el dispositivo y los permisos de Windows."
                        : measuredPeak == 0
                        ? "El micrófono entrega silencio. Revisa el botón de silencio, la entrada elegida y el volumen de entrada de Windows."
                        : measuredPeak < 328
                        ? "Llegó una señal muy baja. Acércate al micrófono o revisa el volumen de entrada y vuelve a probar."
                        : "Se detectó señal del micrófono. Esto comprueba la entrada local; falta escuchar la voz desde el otro equipo.");
            } else {
                // Muting reception while the tone plays ends the test at once.
                if (muted.getAsBoolean()) {
                    stop();
                    result.setText("Tono detenido: la recepción está silenciada.");
                    return;
                }
                // Frames 0 to 39 go out one per tick, about 800 ms at the 20 ms period; after the
                // last one the test waits 250 ms more before finishing.
                if (toneFrame < 40) {
                    probe.receive(toneFrame(toneFrame++));
                    lastToneAt = elapsed;
                } else if (elapsed - lastToneAt >= 250) {
                    stop();
                    result.setText("Prueba de tono terminada. Si no lo escuchaste, revisa el volumen y la salida predeterminada de Windows.");
                }
            }
        });
        timer.start();
    }

    // One 20 ms frame of 16 kHz little-endian 16-bit PCM, with a short fade in and out over the whole tone.
    private static byte[] toneFrame(int frame) {
        byte[] pcm = new byte[Wire.FRAME_BYTES];
        for (int i = 0; i < pcm.length / 2; i++) {
            // The sample index carries on across frames, so the sine phase and the envelope run
            // unbroken over all 40 frames.
            int sample = frame * (pcm.length / 2) + i;
            // Linear ramp up over the first 320 samples and down over the last 320 before sample
            // 12,800; e.g. sample 160 gives 0.5, and negative values past 12,800 are clamped to 0
            // below.
            double envelope = Math.min(1, Math.min(sample / 320.0, (12_800 - sample) / 320.0));
            // A 660 Hz sine at a peak amplitude of 2,400 out of 32,767.
            short value = (short) (Math.sin(2 * Math.PI * 660 * sample / 16_000.0) * 2_400 * Math.max(0, envelope));
            // Low byte first, then the high byte.
            pcm[i * 2] = (byte) value; pcm[i * 2 + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    private void stop() {
        // Invalidates callbacks still queued from the test being stopped.
        generation++;
        if (timer != null) { timer.stop(); timer = null; }
        // probe is cleared before close, which lets input changes be reported again.
        DesktopAudio current = probe; probe = null;
        if (current != null) current.close();
        input.setEnabled(true); mic.setEnabled(true); tone.setEnabled(true); cancel.setEnabled(false);
    }

    /**
     * Disposing by any path, including the window close and the Listo button, stops a running test
     * first.
     */
    @Override public void dispose() { stop(); super.dispose(); }
}
