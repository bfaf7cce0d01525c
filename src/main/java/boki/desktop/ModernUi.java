/*
 * Shared palette and styling helpers: each method applies the dark colours and a sans-serif font
 * to a Swing component the caller has already built. Panels come back either transparent or filled
 * with BG and a 20-pixel margin. tabs also writes two global UIManager keys, which affects tabbed
 * panes whose UI is updated afterwards.
 */
package boki.desktop;

import java.awt.Color;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/** Dark look shared by every window and dialog; plain Swing. */
final class ModernUi {
    /**
     * As used below, BG fills the root cards, RAISED fills inputs and secondary buttons, TEXT and
     * MUTED colour primary and secondary text, and ACCENT marks the caret and the primary button.
     */
    static final Color BG = new Color(9, 14, 26);
    static final Color SURFACE = new Color(17, 24, 39);
    static final Color RAISED = new Color(30, 41, 59);
    static final Color TEXT = new Color(241, 245, 249);
    static final Color MUTED = new Color(148, 163, 184);
    static final Color ACCENT = new Color(0, 223, 223);
    static final Color GREEN = new Color(52, 211, 153);

    private ModernUi() { }

    /**
     * Logical SANS_SERIF family, so the actual face depends on the platform.
     */
    static Font font(int style, int size) { return new Font(Font.SANS_SERIF, style, size); }

    static JLabel label(String text, int size, Color color) {
        JLabel label = new JLabel(text); label.setFont(font(Font.PLAIN, size)); label.setForeground(color); return label;
    }

    /**
     * Non-opaque, so the card behind it shows through.
     */
    static JPanel clear(LayoutManager layout) { JPanel panel = new JPanel(layout); panel.setOpaque(false); return panel; }

    /**
     * Opaque BG panel with 20 pixels of padding on every side; each dialog here uses one as its
     * root.
     */
    static JPanel card(LayoutManager layout) {
        JPanel panel = new JPanel(layout); panel.setBackground(BG);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20)); return panel;
    }

    static void field(JTextField field) {
        // Border is a one-pixel outline in a brighter RAISED around 6 by 10 pixels of inner
        // padding.
        field.setBackground(RAISED); field.setForeground(TEXT); field.setCaretColor(ACCENT); field.setFont(font(Font.PLAIN, 14));
        field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(RAISED.brighter()),
            BorderFactory.createEmptyBorder(6, 10, 6, 10)));
    }

    static void combo(JComboBox<?> combo) {
        combo.setBackground(RAISED); combo.setForeground(TEXT); combo.setFont(font(Font.PLAIN, 14));
    }

    static void checkbox(JCheckBox box) {
        box.setOpaque(false); box.setForeground(TEXT); box.setFont(font(Font.PLAIN, 13));
    }

    static void button(JButton button, boolean primary) {
        // Primary buttons are accent with dark text, the others raised with light text;
        // setOpaque(true) makes the background colour paint.
        button.setBackground(primary ? ACCENT : RAISED); button.setForeground(primary ? BG : TEXT);
        button.setFont(font(Font.BOLD, 13)); button.setFocusPainted(false); button.setOpaque(true);
        button.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
    }

    static void scroll(JScrollPane scroll) {
        scroll.setBorder(BorderFactory.createEmptyBorder()); scroll.setOpaque(false);
        // The viewport paints the area behind the content, so it is the part filled with BG.
        scroll.getViewport().setOpaque(true); scroll.getViewport().setBackground(BG);
    }

    static void tabs(JTabbedPane tabs) {
        // The UIManager keys are global; updateUI makes this pane pick them up right away.
        UIManager.put("TabbedPane.contentAreaColor", BG); UIManager.put("TabbedPane.selected", RAISED); tabs.updateUI();
        tabs.setBackground(SURFACE); tabs.setForeground(TEXT); tabs.setFont(font(Font.BOLD, 13)); tabs.setOpaque(true);
    }
}
