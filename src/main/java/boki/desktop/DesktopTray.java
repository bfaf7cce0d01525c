/*
 * Puts the app in the system tray with a popup menu whose entries call the runnables and mute
 * consumer passed to the constructor. Clicking the icon itself also runs the open callback. The
 * constructor builds the menu, registers the icon and shows a disconnected state. After that,
 * callers push state through update, which rewrites the two status labels, the enabled flags and
 * the tooltip. close removes the icon from the tray.
 */
package boki.desktop;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.CheckboxMenuItem;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

/**
 * System tray presence and controls.
 */
final class DesktopTray implements AutoCloseable {

    private final TrayIcon icon;
    private final MenuItem connection = new MenuItem("Desconectado");
    private final MenuItem station = new MenuItem("Estación detenida");
    private final MenuItem qr = new MenuItem("Mostrar QR");
    private final MenuItem disconnect = new MenuItem("Desconectar solo esta PC");
    private final CheckboxMenuItem mute = new CheckboxMenuItem("Silenciar recepción en esta PC");

    DesktopTray(Runnable open, Runnable showQr, Consumer<Boolean> onMute,
                Runnable onDisconnect, Runnable onExit) throws AWTException {
        // Fails fast with an AWTException when the platform has no tray, so the caller must handle
        // the case where there is no tray presence.
        if (!SystemTray.isSupported()) throw new AWTException("La bandeja no está disponible");
        PopupMenu menu = new PopupMenu();
        MenuItem openItem = new MenuItem("Abrir Boki Toki");
        openItem.addActionListener(event -> open.run()); menu.add(openItem);
        // These two entries are disabled because they only display status. update rewrites their
        // labels and never enables them.
        connection.setEnabled(false); station.setEnabled(false); menu.add(connection); menu.add(station);
        menu.addSeparator();
        qr.addActionListener(event -> showQr.run()); menu.add(qr);
        // The consumer receives the checkbox state read after the toggle, so true means reception
        // is now muted.
        mute.addItemListener(event -> onMute.accept(mute.getState())); menu.add(mute);
        disconnect.addActionListener(event -> onDisconnect.run()); menu.add(disconnect);
        menu.addSeparator();
        MenuItem exitItem = new MenuItem("Salir y detener estación");
        exitItem.addActionListener(event -> onExit.run()); menu.add(exitItem);

        icon = new TrayIcon(image(), "Boki Toki · desconectado", menu);
        icon.setImageAutoSize(true);
        // The icon's own action event, not only the menu entry, opens the main window.
        icon.addActionListener(event -> open.run());
        SystemTray.getSystemTray().add(icon);
        // This call gives the labels, tooltip and enabled flags their initial values: the QR and
        // disconnect entries start disabled and mute starts unchecked.
        update(false, false, "Desconectado", false);
    }

    /**
     * Draws the icon at 64×64 on a rounded background. setImageAutoSize in the constructor scales
     * it to whatever size the tray uses.
     */
    static BufferedImage image() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(ModernUi.BG); g.fillRoundRect(0, 0, 64, 64, 16, 16);
        g.setColor(ModernUi.ACCENT);
        g.setStroke(new BasicStroke(3.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawRoundRect(17, 20, 30, 35, 8, 8);
        g.drawLine(39, 20, 39, 8); g.drawLine(23, 20, 23, 14);
        g.drawRoundRect(24, 28, 16, 10, 3, 3);
        g.drawLine(24, 44, 31, 44); g.drawLine(24, 49, 31, 49);
        g.fillOval(37, 43, 5, 5); g.dispose(); return image;
    }

    void update(boolean stationActive, boolean canDisconnect, String status, boolean muted) {
        station.setLabel(stationActive ? "Estación local activa" : "Estación detenida");
        // Caps the menu label at 75 characters. For example, a 100-character status shows only its
        // first 75 characters in the menu, while the tooltip still gets the full text.
        connection.setLabel(status.length() > 75 ? status.substring(0, 75) : status);
        qr.setEnabled(stationActive); disconnect.setEnabled(canDisconnect); mute.setState(muted);
        // Optional segments are joined in a fixed order. An active, unmuted station with status
        // "Conectado" gives "Boki Toki · estación activa · Conectado".
        icon.setToolTip("Boki Toki · " + (stationActive ? "estación activa · " : "")
                + (muted ? "recepción silenciada · " : "") + status);
    }

    /**
     * Removes the icon from the tray.
     */
    @Override public void close() { SystemTray.getSystemTray().remove(icon); }
}
