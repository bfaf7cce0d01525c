/*
 * Non-modal list window of the station's members that does not refresh on its own. The owner calls
 * refreshPermissions, which first checks the "visibility.participants" permission and disposes the
 * window if it is denied, then rebuilds the rows from the current station. A null station yields
 * one explanatory row instead of members.
 */
package boki.desktop;

import boki.local.LocalStation;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JPanel;

/** Members connected to this PC's station, while the policy lets them be seen. */
final class ParticipantsDialog extends JDialog {
    /**
     * Read on each refresh, so a station created or closed after the window opens is picked up.
     */
    private final Supplier<LocalStation> station;
    private final Predicate<String> permits;
    private final DefaultListModel<String> rows = new DefaultListModel<>();

    ParticipantsDialog(JFrame owner, Supplier<LocalStation> station, Predicate<String> permits) {
        super(owner, "Participantes", false);
        this.station = station; this.permits = permits;
        JList<String> list = new JList<>(rows); list.setBackground(ModernUi.RAISED); list.setForeground(ModernUi.TEXT);
        list.setFont(ModernUi.font(java.awt.Font.PLAIN, 14));
        JPanel root = ModernUi.card(new BorderLayout(0, 12));
        root.add(ModernUi.label("Conectados a la estación", 16, ModernUi.TEXT), BorderLayout.NORTH);
        root.add(new JScrollPane(list), BorderLayout.CENTER);
        setContentPane(root); setSize(380, 360); setLocationRelativeTo(owner);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Returns false after disposing when the permission is missing, so the caller can drop the
     * window; returns true after the rows are rebuilt.
     */
    boolean refreshPermissions() {
        if (!permits.test("visibility.participants")) { dispose(); return false; }
        LocalStation current = station.get();
        rows.clear();
        // Each member row reads "#id  name", e.g. member 3 named Base shows as "#3  Base".
        if (current == null) rows.addElement("Solo la PC de la estación lista a los participantes.");
        else for (Map.Entry<Integer, String> member : current.participants().entrySet())
            rows.addElement("#" + member.getKey() + "  " + member.getValue());
        return true;
    }
}
