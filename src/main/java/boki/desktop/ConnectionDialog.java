/*
 * Shows a modal form that collects a display name and, when joining rather than hosting, the
 * station's address, pairing code, port and an Internet flag, then hands the checked values to a
 * callback. The accept button checks the name with Roster.validName and the port range before
 * closing. A failed check only rewrites the hint label and leaves the dialog open. Because the
 * dialog is modal, show returns only after it has been closed.
 */
package boki.desktop;

import boki.local.Roster;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Asks for the station's name before creating it; to join, also for its address, code and port. */
final class ConnectionDialog {
    interface Callback { void accept(String name, String host, String code, int port, boolean online); }

    private ConnectionDialog() { }

    static void show(JFrame owner, boolean hosting, String name, Callback callback) {
        JDialog dialog = new JDialog(owner, hosting ? "Crear una estación" : "Conectar a una estación", true);
        JPanel form = ModernUi.clear(new GridLayout(0, 1, 0, 6));
        // The host, code and port fields are built in both modes but are added to the form only
        // when joining.
        JTextField typed = new JTextField(name), host = new JTextField("127.0.0.1"), code = new JTextField(), port = new JTextField("45872");
        JCheckBox internet = new JCheckBox("Estación por Internet"); ModernUi.checkbox(internet);
        form.add(ModernUi.label(hosting ? "Nombre de la estación" : "Tu nombre", 13, ModernUi.TEXT)); form.add(typed);
        if (!hosting) {
            form.add(ModernUi.label("IP de la estación", 13, ModernUi.TEXT)); form.add(host);
            form.add(ModernUi.label("Código de emparejamiento", 13, ModernUi.TEXT)); form.add(code);
            form.add(ModernUi.label("Puerto", 13, ModernUi.TEXT)); form.add(port); form.add(internet);
        }
        // All four fields are styled, including the ones left off the form when hosting.
        for (JTextField field : new JTextField[]{typed, host, code, port}) ModernUi.field(field);
        // The hint label also serves as the error line; when joining it starts as a single space
        // so its row is still laid out.
        JLabel hint = ModernUi.label(hosting ? "Los demás equipos se unirán con la IP de esta PC." : " ", 12, ModernUi.MUTED); form.add(hint);
        JButton accept = new JButton(hosting ? "Crear estación" : "Conectar"), cancel = new JButton("Cancelar");
        ModernUi.button(accept, true); ModernUi.button(cancel, false);
        accept.addActionListener(event -> {
            if (!Roster.validName(typed.getText())) { hint.setText("Escribe un nombre de 1 a 40 caracteres, sin saltos de línea."); return; }
            int number;
            // Hosting never reads the port field; non-numeric text becomes 0 so the range check
            // rejects it, e.g. "abc" gives 0, and "70000" parses but fails the upper bound.
            try { number = hosting ? 45872 : Integer.parseInt(port.getText().trim()); }
            catch (NumberFormatException invalid) { number = 0; }
            if (number < 1 || number > 65535) { hint.setText("Puerto inválido"); return; }
            // The dialog is disposed before the callback runs, so the modal window is already gone
            // when the caller continues.
            dialog.dispose();
            callback.accept(typed.getText().trim(), hosting ? "127.0.0.1" : host.getText().trim(),
                hosting ? "" : code.getText().trim(), number, !hosting && internet.isSelected());
        });
        cancel.addActionListener(event -> dialog.dispose());
        JPanel buttons = ModernUi.clear(new GridLayout(1, 2, 10, 0)); buttons.add(cancel); buttons.add(accept);
        JPanel root = ModernUi.card(new BorderLayout(0, 16)); root.add(form, BorderLayout.CENTER); root.add(buttons, BorderLayout.SOUTH);
        // Enter in any field triggers the accept button.
        dialog.setContentPane(root); dialog.getRootPane().setDefaultButton(accept);
        // Width is raised to at least 440 pixels when the packed layout comes out narrower.
        dialog.pack(); dialog.setSize(Math.max(440, dialog.getWidth()), dialog.getHeight()); dialog.setLocationRelativeTo(owner); dialog.setVisible(true);
    }
}
