/*
 * Custom-painted talk button: a rounded rectangle whose fill and caption follow the enabled and
 * transmitting state. While disabled it paints the reason given to unavailable, in muted colours,
 * instead of its own text. Both setters repaint, so callers only need to change the state.
 */
package boki.desktop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/** The big talk button: its own look while on air, and a reason shown while it can't be used. */
final class PttButton extends JButton {
    /**
     * Affects painting only; pressing and releasing are still handled by JButton.
     */
    private boolean transmitting;
    private String unavailable = "SIN CONEXIÓN";

    PttButton() {
        super("MANTÉN PARA HABLAR");
        setFont(ModernUi.font(Font.BOLD, 18)); setFocusPainted(false); setContentAreaFilled(false);
        setBorderPainted(false); setPreferredSize(new Dimension(320, 220));
    }

    void transmitting(boolean on) { transmitting = on; repaint(); }
    void unavailable(String text) { unavailable = text; repaint(); }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Disabled takes precedence over transmitting: grey when disabled, red while on air,
        // accent otherwise.
        g.setColor(!isEnabled() ? ModernUi.RAISED : transmitting ? new Color(239, 68, 68) : ModernUi.ACCENT);
        g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 36, 36);
        String text = isEnabled() ? getText() : unavailable;
        // Text is dark on the accent fill, white on red, and muted when disabled.
        g.setFont(getFont()); g.setColor(isEnabled() && !transmitting ? ModernUi.BG : isEnabled() ? Color.WHITE : ModernUi.MUTED);
        FontMetrics metrics = g.getFontMetrics();
        // Centres the caption; the baseline sits where the text's vertical middle meets the
        // button's, e.g. height 220, ascent 18 and descent 4 give y = 117.
        g.drawString(text, (getWidth() - metrics.stringWidth(text)) / 2, (getHeight() + metrics.getAscent() - metrics.getDescent()) / 2);
        // Disposes only the copy made by create(), leaving the shared Graphics untouched.
        g.dispose();
    }
}
