/*
 * Shows the authorized channel directory in a searchable list and lets the user resync it or
 * switch to a selected channel. The catalog is first loaded from a signed local copy, and a sync
 * runs on a background worker. Switching requires the station to be quiescent, a current
 * administrative lock, and one confirmed receipt for each action the catalog demands for that
 * entry. Only then is the channel installed and its invitation passed to the connect callback. A
 * 300 ms timer reloads access and closes the dialog when the lock is no longer current or the
 * reload fails.
 */
package boki.desktop;

import boki.local.AdministrativeLockManager;
import boki.local.ChannelDirectory;
import boki.local.DevicePolicy;
import boki.local.Pairing;
import boki.local.PrivateAccess;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ChannelsDialog {
    static void show(Window owner, PrivateAccess access, Path config, BooleanSupplier quiescent, Consumer<String> connect) {
        // Any exception while building the dialog, including from ChannelDirectory.visible, is
        // shown in an information dialog instead of opening the window.
        try {
            ChannelDirectory.visible(access); DevicePolicy policy = access.policy(); JDialog dialog = new JDialog(owner, "Canales autorizados", Dialog.ModalityType.MODELESS);
            JPanel content = ModernUi.clear(new BorderLayout(10, 10)); content.setOpaque(true); content.setBackground(ModernUi.BG); content.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
            JTextField search = new JTextField(); ModernUi.field(search); search.setToolTipText("Buscar canal o estación autorizados"); search.setEnabled(policy.allows("discovery.searchChannels"));
            JPanel header = ModernUi.clear(new BorderLayout(0, 8)); header.add(ModernUi.label("Buscar canal o estación", 14, ModernUi.TEXT), BorderLayout.NORTH); header.add(search, BorderLayout.CENTER); content.add(header, BorderLayout.NORTH);
            DefaultListModel<ChannelDirectory.Entry> model = new DefaultListModel<>(); JList<ChannelDirectory.Entry> list = new JList<>(model); list.setBackground(ModernUi.RAISED); list.setForeground(ModernUi.TEXT); list.setFixedCellHeight(76);
            // Entries without a station are rendered muted and cannot be connected; available
            // entries show whether their invitation is online or LAN.
            list.setCellRenderer((component, entry, index, selected, focused) -> { JTextArea text = new JTextArea(entry.name + "\n" + (entry.available() ? entry.stationName + " · " + (Pairing.parse(entry.invitation).online ? "Internet" : "Red local") + " · disponibilidad sin verificar" : "Sin estación registrada · consulta al administrador")); text.setLineWrap(true); text.setWrapStyleWord(true); text.setFont(ModernUi.font(Font.PLAIN, 14)); text.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12)); text.setOpaque(true); text.setBackground(selected ? ModernUi.RAISED : ModernUi.BG); text.setForeground(entry.available() ? ModernUi.TEXT : ModernUi.MUTED); return text; }); list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); content.add(new JScrollPane(list), BorderLayout.CENTER);
            JPanel actions = ModernUi.clear(new GridLayout(0, 1, 6, 6)); JLabel status = ModernUi.label("Sincroniza una vez para disponer de canales sin Internet.", 12, ModernUi.MUTED); actions.add(status);
            JButton sync = new JButton("Sincronizar canales"); JButton connectButton = new JButton("Elegir y conectar"); ModernUi.button(sync, false); ModernUi.button(connectButton, true); actions.add(sync); actions.add(connectButton); content.add(actions, BorderLayout.SOUTH); connectButton.setEnabled(false);
            // Connecting is allowed only while sync is enabled, which blocks it during a
            // background sync, and only for an available entry.
            list.addListSelectionListener(event -> { ChannelDirectory.Entry selected = list.getSelectedValue(); connectButton.setEnabled(sync.isEnabled() && selected != null && selected.available()); });
            // A one-element array lets the lambdas replace the catalog. Filtering is a
            // case-insensitive substring match on each entry's text, so an empty search shows
            // every entry and a null catalog shows none.
            ChannelDirectory[] catalog = { null }; Runnable render = () -> { model.clear(); if (catalog[0] != null) for (ChannelDirectory.Entry entry : catalog[0].entries) if (entry.toString().toLowerCase(Locale.ROOT).contains(search.getText().toLowerCase(Locale.ROOT))) model.addElement(entry); };
            search.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { render.run(); } public void removeUpdate(DocumentEvent e) { render.run(); } public void changedUpdate(DocumentEvent e) { render.run(); } });
            // expires is in seconds and is widened to long milliseconds before building the Date.
            // If the cache fails to load, the message appears in the status label and the list
            // stays empty.
            try { catalog[0] = ChannelDirectory.cached(access, config); render.run(); status.setText("Copia firmada · vence " + new Date(catalog[0].expires * 1000L) + (catalog[0].truncated ? " · lista limitada a 8 destinos" : "")); } catch (Exception e) { status.setText(e.getMessage()); }
            // done skips updating a dialog that was already disposed. get wraps worker failures,
            // so the cause's message is shown when present. The connect button stays disabled
            // until the selection changes again.
            sync.addActionListener(event -> { sync.setEnabled(false); connectButton.setEnabled(false); new SwingWorker<ChannelDirectory, Void>() { protected ChannelDirectory doInBackground() throws Exception { return ChannelDirectory.sync(access, config); } protected void done() { sync.setEnabled(true); if (!dialog.isDisplayable()) return; try { catalog[0] = get(); render.run(); status.setText("Directorio firmado actualizado. Reabre si cambió la política."); } catch (Exception e) { status.setText("No se actualizó: " + (e.getCause() == null ? e.getMessage() : e.getCause().getMessage())); } } }.execute(); });
            // Checks run in a fixed order: quiescence, then selection, then a reloaded lock check,
            // then receipts. If any receipt dialog returns null, the whole switch is abandoned
            // before install, so nothing is installed without every confirmation. The dialog
            // closes before connect is called with the invitation.
            connectButton.addActionListener(event -> { try { if (!quiescent.getAsBoolean()) throw new IllegalStateException("Desconecta y detén tu estación con autorización antes de cambiar."); ChannelDirectory.Entry selected = list.getSelectedValue(); if (selected == null || catalog[0] == null) return; AdministrativeLockManager.requireCurrent(access.reload(config), policy); List<AdministrativeLockManager.Receipt> receipts = new ArrayList<>(); for (String action : catalog[0].actions(access, selected)) { AdministrativeLockManager.Receipt item = AdministrativeDialog.receipt(dialog, access, config, action, catalog[0].context(selected)); if (item == null) return; receipts.add(item); } catalog[0].install(access, selected, config, receipts, quiescent); dialog.dispose(); connect.accept(selected.invitation); } catch (Exception e) { status.setText(e.getMessage()); } });
            // Unlike the audio dialog, the watcher reloads access from the config each tick and
            // treats any reload failure as a lost lock.
            Timer watcher = new Timer(300, event -> { try { if (!AdministrativeLockManager.current(access.reload(config), policy)) dialog.dispose(); } catch (Exception ignored) { dialog.dispose(); } }); dialog.addWindowListener(new WindowAdapter() { public void windowClosed(WindowEvent event) { watcher.stop(); } }); dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); dialog.setContentPane(content); dialog.setSize(720, 480); dialog.setLocationRelativeTo(owner); watcher.start(); dialog.setVisible(true);
        } catch (Exception e) { JOptionPane.showMessageDialog(owner, e.getMessage(), "Canales", JOptionPane.INFORMATION_MESSAGE); }
    }
}
