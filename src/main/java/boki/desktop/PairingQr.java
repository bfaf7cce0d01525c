/*
 * Builds a pairing invitation from the first private IPv4 address found on this PC and the given
 * code. It then shows the invitation in a non-modal dialog as a 320-pixel QR image, as read-only
 * text and behind a copy button. Interfaces that are down or loopback are skipped, and only
 * site-local IPv4 addresses qualify. If none is found, the method throws before any window is
 * created, and otherwise it returns the visible dialog.
 */
package boki.desktop;

import boki.local.Pairing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/** The station invitation for this PC's private LAN address, as a QR image and as text. */
final class PairingQr {
    private PairingQr() { }

    static JDialog show(JFrame owner, String pairingCode) throws Exception {
        String invitation = null;
        // Every interface and address is still walked, but the invitation == null test keeps only
        // the first match.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (nic.isUp() && !nic.isLoopback())
                for (InetAddress address : Collections.list(nic.getInetAddresses()))
                    if (invitation == null && address instanceof Inet4Address && address.isSiteLocalAddress())
                        invitation = Pairing.encode(address.getHostAddress(), pairingCode);
        // Site-local means the private 10/8, 172.16/12 and 192.168/16 ranges.
        if (invitation == null) throw new IllegalStateException("esta PC no tiene una dirección de red local privada");
        JDialog dialog = new JDialog(owner, "Invitar · QR o enlace", false);
        // The invitation is encoded as a 320 by 320 pixel QR bitmap.
        JLabel image = new JLabel(new ImageIcon(MatrixToImageWriter.toBufferedImage(
            new QRCodeWriter().encode(invitation, BarcodeFormat.QR_CODE, 320, 320))));
        JTextArea text = new JTextArea(invitation, 3, 32); text.setEditable(false); text.setLineWrap(true);
        text.setBackground(ModernUi.RAISED); text.setForeground(ModernUi.TEXT);
        JButton copy = new JButton("Copiar invitación"); ModernUi.button(copy, true);
        // Effectively-final copy for the lambda, since invitation is reassigned inside the loop.
        String value = invitation;
        // With a null owner, nothing is notified when another program later replaces the
        // clipboard.
        copy.addActionListener(event -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), null));
        JPanel root = ModernUi.card(new BorderLayout(0, 12));
        root.add(ModernUi.label("Escanea o comparte solo con participantes autorizados", 14, ModernUi.TEXT), BorderLayout.NORTH);
        root.add(image, BorderLayout.CENTER);
        JPanel bottom = ModernUi.clear(new BorderLayout(0, 8)); bottom.add(text, BorderLayout.CENTER); bottom.add(copy, BorderLayout.SOUTH);
        root.add(bottom, BorderLayout.SOUTH);
        dialog.setContentPane(root); dialog.pack(); dialog.setLocationRelativeTo(owner); dialog.setVisible(true);
        return dialog;
    }
}
