/*
 * Non-modal window showing a connection summary and a detailed report, both taken from a
 * ConnectionHealth snapshot supplier and rebuilt once per second by a Swing timer. The three
 * boolean suppliers are read again on each refresh and passed into the details text. Closing
 * disposes the window, and the dispose override stops the timer so polling ends with the window.
 */
package boki.desktop;

import boki.local.ConnectionHealth;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/** State of the current connection, refreshed every second while open. */
final class ConnectionHealthDialog extends JDialog {
    /**
     * A Swing timer fires on the event thread, so the suppliers are called there every 1000 ms.
     */
    private final Timer refresh;

    ConnectionHealthDialog(JFrame owner, Supplier<ConnectionHealth.Snapshot> health, BooleanSupplier muted,
                           BooleanSupplier localStation, BooleanSupplier internet) {
        super(owner, "Estado de conexión", false);
        JLabel summary = ModernUi.label(" ", 18, ModernUi.ACCENT);
        JTextArea details = new JTextArea(18, 50); details.setEditable(false); details.setLineWrap(true); details.setWrapStyleWord(true);
        details.setBackground(ModernUi.BG); details.setForeground(ModernUi.TEXT); details.setFont(ModernUi.font(Font.PLAIN, 13));
        Runnable update = () -> {
            ConnectionHealth.Snapshot snapshot = health.get();
            summary.setText(snapshot.summary());
            details.setText(snapshot.details(muted.getAsBoolean(), localStation.getAsBoolean(), internet.getAsBoolean()));
            // Moving the caret to the start after each text replacement scrolls the report back to
            // its top.
            details.setCaretPosition(0);
        };
        // Filled once before pack so the window is sized for real content.
        update.run();
        refresh = new Timer(1000, event -> update.run());
        JPanel root = ModernUi.card(new BorderLayout(0, 12));
        root.add(summary, BorderLayout.NORTH); root.add(new JScrollPane(details), BorderLayout.CENTER);
        setContentPane(root); pack(); setLocationRelativeTo(owner);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        refresh.start();
    }

    /**
     * The timer is stopped first; otherwise it would keep firing and updating after the window
     * closes.
     */
    @Override public void dispose() { refresh.stop(); super.dispose(); }
}
