/*
 * Modal three-step window for private access. Step one loads this PC's device signer, checks the
 * name and shows a signed request to copy. Step two imports a pasted activation or revocation
 * document into the folder, passing the same signer. Step three parses a station invitation and
 * hands it to the connect callback. Messages from steps two and three go to the shared status
 * label, while a step-one failure replaces the request text.
 */
package boki.desktop;

import boki.local.Pairing;
import boki.local.PrivateAccess;
import boki.local.Roster;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** This PC's activation request, the import of an activation or revocation, and a station invitation to join. */
final class PrivateAccessDialog {
    private PrivateAccessDialog() { }

    static void show(JFrame owner, Path folder, String name, Consumer<String> connect) {
        JDialog dialog = new JDialog(owner, "Activación privada · Windows 0.11.1", true);
        // BoxLayout needs the panel itself as its target, so it replaces the card's layout after
        // construction.
        JPanel form = ModernUi.card(null); form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        JLabel status = ModernUi.label(" ", 13, ModernUi.ACCENT);
        // The request area is read-only output; the document area takes pasted input.
        JTextArea request = area(5, false), document = area(5, true);
        PrivateAccess.Signer signer = null;
        // Any failure while loading the signer or checking the name puts its message in the
        // request area instead, which leaves Copy disabled.
        try {
            signer = WindowsDeviceIdentity.load(folder, true);
            // The name is checked after the signer loads, so an invalid name still leaves import
            // enabled.
            if (!Roster.validName(name)) throw new IllegalArgumentException("Escribe un nombre de 1 a 40 caracteres en Ajustes para solicitar la activación.");
            request.setText(PrivateAccess.request(signer, "windows", name.trim()));
        } catch (Exception error) { request.setText(error.getMessage()); }
        JButton copy = new JButton("Copiar solicitud"), install = new JButton("Importar activación o revocación"), join = new JButton("Conectar");
        // Copy is enabled only when the area holds a request starting with the BOKI-DEVICE/1
        // header rather than an error message.
        copy.setEnabled(request.getText().startsWith("BOKI-DEVICE/1"));
        copy.addActionListener(event -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(request.getText()), null);
            status.setText("Solicitud copiada. Envíala al propietario para que la apruebe.");
        });
        // Effectively-final copy for the lambda; it is null when loading failed, which disables
        // import.
        PrivateAccess.Signer device = signer;
        install.setEnabled(device != null);
        install.addActionListener(event -> {
            // The dialog stays open after both success and failure; an exception without a message
            // shows a generic one.
            try { PrivateAccess.importDocument(folder, document.getText(), device); status.setText("Documento importado. Esta PC ya puede usar su canal."); }
            catch (Exception error) { status.setText(error.getMessage() == null ? "Documento privado inválido" : error.getMessage()); }
        });
        JTextField invitation = new JTextField(); ModernUi.field(invitation);
        // Caps the height so BoxLayout does not stretch the one-line field into spare space.
        invitation.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        join.addActionListener(event -> {
            // Parsing only validates the invitation; the trimmed text, not the parse result, is
            // passed to connect after the dialog is disposed.
            try { Pairing.parse(invitation.getText().trim()); dialog.dispose(); connect.accept(invitation.getText().trim()); }
            catch (IllegalArgumentException error) { status.setText(error.getMessage()); }
        });
        form.add(ModernUi.label("1 · Solicitud firmada de esta PC", 15, ModernUi.TEXT)); form.add(new JScrollPane(request)); form.add(copy);
        form.add(ModernUi.label("2 · Pega la activación o revocación recibida", 15, ModernUi.TEXT)); form.add(new JScrollPane(document)); form.add(install);
        form.add(ModernUi.label("3 · Invitación de estación (bokitoki://…)", 15, ModernUi.TEXT)); form.add(invitation); form.add(join);
        form.add(status);
        // Only join gets the primary style.
        for (JButton button : new JButton[]{copy, install, join}) ModernUi.button(button, button == join);
        // BoxLayout aligns children by alignmentX, so every child is set to left alignment to keep
        // them in one column.
        for (java.awt.Component component : form.getComponents()) ((JComponent) component).setAlignmentX(JComponent.LEFT_ALIGNMENT);
        JButton close = new JButton("Volver"); ModernUi.button(close, false); close.addActionListener(event -> dialog.dispose());
        JPanel root = ModernUi.card(new BorderLayout(0, 12)); root.add(form, BorderLayout.CENTER);
        JPanel footer = ModernUi.clear(new GridLayout(1, 1)); footer.add(close); root.add(footer, BorderLayout.SOUTH);
        // Fixed at 680 by 640; setVisible blocks here until the modal dialog closes.
        dialog.setContentPane(root); dialog.setSize(680, 640); dialog.setLocationRelativeTo(owner); dialog.setVisible(true);
    }

    private static JTextArea area(int rows, boolean editable) {
        JTextArea area = new JTextArea(rows, 40); area.setEditable(editable); area.setLineWrap(true);
        area.setBackground(ModernUi.RAISED); area.setForeground(ModernUi.TEXT); area.setCaretColor(ModernUi.ACCENT);
        area.setFont(ModernUi.font(Font.PLAIN, 12)); return area;
    }
}
