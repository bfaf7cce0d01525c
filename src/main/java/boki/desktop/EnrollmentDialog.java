/*
 * Runs a modal dialog where the user registers this PC from an activation link, rechecks
 * authorization, or joins a station from a pasted, file-loaded or manually built invitation. Every
 * Backend call runs in a SwingWorker through work, and its result becomes the current State.
 * refresh reads that State and the inputs to choose the primary button's Action, label and target
 * invitation. When the window opens, begin makes the first check and starts a 10-second timer that
 * rechecks while approval is pending. The busy and closed flags keep calls from overlapping and
 * drop results that arrive after close. A successful join closes the dialog and passes the name
 * and invitation to the station callback.
 */
package boki.desktop;

import boki.local.EnrollmentLink;
import boki.local.Pairing;
import boki.local.Roster;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Enrollment and station join dialog that polls automatically while approval is pending. */
final class EnrollmentDialog extends JDialog {

    /**
     * An immutable snapshot of the backend's answer. The flags drive which inputs and actions
     * refresh enables. station holds the saved invitation, and title and message fill the heading
     * and status area.
     */
    static final class State {
        final boolean authorized;
        final boolean pending;
        final boolean recoverable;
        final String station;
        final String title;
        final String message;

        State(boolean authorized, boolean pending, boolean recoverable, String station,
              String title, String message) {
            this.authorized = authorized;
            this.pending = pending;
            this.recoverable = recoverable;
            this.station = station;
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Every method here runs on a worker thread, never on the event thread. verify returns nothing
     * and signals a problem only by throwing, which work reports as an error state.
     */
    interface Backend {
        State open() throws Exception;

        State recover() throws Exception;

        State register(String invitationLink, String displayName) throws Exception;

        void verify(String stationInvitation) throws Exception;
    }

    /**
     * NONE keeps the primary button disabled. A null Action passed to work means the initial open
     * check.
     */
    private enum Action { NONE, REGISTER, RECOVER, JOIN }

    private final Backend backend;
    private final BiConsumer<String, String> station;
    private final JTextField name = new JTextField();
    private final JTextField link = new JTextField();
    private final JTextField host = new JTextField();
    private final JTextField code = new JTextField();
    private final JTextArea status = area(4);
    private final JTextArea hint = area(2);
    private final JLabel heading = ModernUi.label("Revisando este equipo…", 20, ModernUi.ACCENT);
    private final JButton primary = new JButton("Revisando acceso…");
    private final JButton retry = new JButton("Revisar mi acceso");
    private final JButton other = new JButton("Usar otro enlace / red local");
    private final JButton paste = new JButton("Pegar enlace o QR");
    private final JButton open = new JButton("Abrir QR o invitación");
    private final JPanel inputs = ModernUi.clear(null);
    private final JPanel manual = ModernUi.clear(new GridLayout(0, 1, 0, 6));
    private final JCheckBox manualChoice = new JCheckBox("Más opciones: IP y código de red local");
    private final javax.swing.Timer poll;

    /**
     * A placeholder that is neither authorized nor pending, shown until the first backend answer
     * replaces it.
     */
    private State state = new State(false, false, false, "", "Revisando este equipo…",
            "Comprobando tu autorización y tu estación guardada.");
    private boolean busy;
    private boolean closed;
    private boolean started;
    /**
     * Starts expanded so the link inputs are visible before the first answer decides whether they
     * should collapse.
     */
    private boolean expanded = true;
    private Action action = Action.NONE;
    /**
     * The invitation a JOIN will verify and hand on. refresh clears it and sets it again on every
     * pass.
     */
    private String selected = "";

    /**
     * Adapts a callback that needs only the invitation by dropping the display name.
     */
    EnrollmentDialog(JFrame owner, Path folder, String displayName, Consumer<String> join) {
        this(owner, folder, displayName, (display, invitation) -> join.accept(invitation));
    }

    EnrollmentDialog(JFrame owner, Path folder, String displayName,
                     BiConsumer<String, String> station) {
        this(owner, displayName, new StationJoinService(folder), station);
    }

    EnrollmentDialog(JFrame owner, String displayName, Backend backend,
                     BiConsumer<String, String> station) {
        // The dialog is modal, so making it visible blocks the caller until it is disposed.
        super(owner, "Unirme a una estación · Windows 0.11.1", true);
        this.backend = backend;
        this.station = station;
        JPanel card = ModernUi.card(new BorderLayout(0, 14));
        JPanel form = ModernUi.clear(null);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        JLabel eyebrow = ModernUi.label("UNIRME A UNA ESTACIÓN", 12, ModernUi.MUTED);
        form.add(eyebrow); form.add(Box.createVerticalStrut(12)); form.add(heading);
        form.add(Box.createVerticalStrut(8)); form.add(status);
        ModernUi.button(retry, false); form.add(retry); form.add(Box.createVerticalStrut(14));

        // Fixes the field height at 42 pixels and leaves the width unbounded, so the vertical
        // BoxLayout stretches the fields across the width but not down the panel.
        for (JTextField field : new JTextField[]{name, link, host, code}) {
            ModernUi.field(field);
            field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
            field.setPreferredSize(new Dimension(480, 42));
        }
        name.setText(displayName);
        name.setName("displayName"); link.setName("invitation");
        host.setName("stationHost"); code.setName("stationCode");
        form.add(ModernUi.label("Tu nombre", 13, ModernUi.TEXT));
        form.add(Box.createVerticalStrut(6)); form.add(name); form.add(Box.createVerticalStrut(14));

        ModernUi.button(other, false); form.add(other); form.add(Box.createVerticalStrut(10));
        inputs.setLayout(new BoxLayout(inputs, BoxLayout.Y_AXIS));
        inputs.add(ModernUi.label("Enlace de Boki Toki", 13, ModernUi.TEXT));
        inputs.add(Box.createVerticalStrut(6)); inputs.add(link); inputs.add(Box.createVerticalStrut(8));
        JPanel files = ModernUi.clear(new GridLayout(1, 2, 8, 0));
        for (JButton button : new JButton[]{paste, open}) { ModernUi.button(button, false); files.add(button); }
        files.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44)); inputs.add(files);
        inputs.add(Box.createVerticalStrut(8)); inputs.add(hint);
        ModernUi.checkbox(manualChoice); inputs.add(manualChoice);
        manual.add(ModernUi.label("IP de la estación", 13, ModernUi.TEXT));
        manual.add(host); manual.add(ModernUi.label("Código completo", 13, ModernUi.TEXT));
        // The manual host and code rows start hidden. refresh shows them only while the checkbox
        // is selected.
        manual.add(code); manual.setVisible(false); inputs.add(manual); form.add(inputs);
        // BoxLayout offsets children whose alignmentX values differ, so every child is set to left
        // alignment. Labels also get an unbounded width so their text lines up at the left edge.
        for (java.awt.Component component : form.getComponents()) {
            if (component instanceof JComponent) {
                ((JComponent) component).setAlignmentX(LEFT_ALIGNMENT);
                if (component instanceof JLabel) {
                    component.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                            component.getPreferredSize().height));
                }
            }
        }
        // Applies the same alignment rule to the nested inputs panel, which BoxLayout lays out
        // separately.
        for (java.awt.Component component : inputs.getComponents()) {
            if (component instanceof JComponent) {
                ((JComponent) component).setAlignmentX(LEFT_ALIGNMENT);
                if (component instanceof JLabel) {
                    component.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                            component.getPreferredSize().height));
                }
            }
        }

        JScrollPane scroll = new JScrollPane(form); ModernUi.scroll(scroll);
        // Turning off horizontal scrolling forces the text areas to wrap to the viewport width
        // instead of growing sideways.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        card.add(scroll, BorderLayout.CENTER);
        JPanel footer = ModernUi.clear(new GridLayout(1, 2, 10, 0));
        JButton close = new JButton("Volver"); ModernUi.button(close, false); ModernUi.button(primary, true);
        primary.setName("joinPrimary"); footer.add(close); footer.add(primary); card.add(footer, BorderLayout.SOUTH);

        // dispose is overridden below, so closing also stops the timer and blocks late worker
        // results.
        close.addActionListener(event -> dispose());
        primary.addActionListener(event -> submit());
        retry.addActionListener(event -> work(Action.RECOVER));
        other.addActionListener(event -> { expanded = !expanded; refresh(); });
        manualChoice.addActionListener(event -> refresh());
        DocumentListener changed = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { refresh(); }
            @Override public void removeUpdate(DocumentEvent event) { refresh(); }
            @Override public void changedUpdate(DocumentEvent event) { refresh(); }
        };
        // Any edit to any of the four fields reruns refresh, so the button label, action and hint
        // follow the input as the user types.
        for (JTextField field : new JTextField[]{name, link, host, code}) field.getDocument().addDocumentListener(changed);

        paste.addActionListener(event -> {
            try {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // An image on the clipboard takes priority and is decoded as a QR. Otherwise the
                // text is validated. Any failure, such as no usable flavor or an invalid value,
                // leaves the link unchanged and shows the hint.
                String text = clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)
                        ? InvitationInput.image((Image) clipboard.getData(DataFlavor.imageFlavor))
                        : InvitationInput.validate((String) clipboard.getData(DataFlavor.stringFlavor));
                link.setText(text);
            } catch (Exception exception) {
                hint.setText("No se pudo leer. Copia el enlace completo o una imagen QR de Boki Toki.");
            }
        });
        open.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Abrir QR o invitación de Boki Toki");
            // Cancelling the chooser leaves the link field untouched.
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
            try { link.setText(InvitationInput.read(chooser.getSelectedFile().toPath())); }
            catch (Exception exception) {
                // Shows the reader's own message when it has one, and a generic text otherwise.
                hint.setText(exception.getMessage() == null
                        ? "No se pudo leer la invitación." : exception.getMessage());
            }
        });
        // The timer keeps ticking, but it triggers a recheck only while the dialog is showing,
        // approval is pending, no call is running and the dialog is not closed. Polling therefore
        // goes quiet once pending turns false.
        poll = new javax.swing.Timer(10_000, event -> {
            if (isShowing() && state.pending && !busy && !closed) work(Action.RECOVER);
        });
        addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent event) { begin(); }
            @Override public void windowClosed(WindowEvent event) { closed = true; poll.stop(); }
        });
        setDefaultCloseOperation(DISPOSE_ON_CLOSE); setContentPane(card);
        setSize(660, 620); setMinimumSize(new Dimension(520, 440)); setLocationRelativeTo(owner);
        // This pass runs before begin, so started is false and the primary button stays disabled.
        refresh();
    }

    /**
     * Builds a read-only, word-wrapping text area capped at 24 pixels per row, so the 4-row status
     * area stays at most 96 pixels tall inside the BoxLayout.
     */
    private static JTextArea area(int rows) {
        JTextArea value = new JTextArea(rows, 30);
        value.setEditable(false); value.setLineWrap(true); value.setWrapStyleWord(true);
        value.setOpaque(false); value.setForeground(ModernUi.TEXT);
        value.setFont(ModernUi.font(Font.PLAIN, 14));
        value.setMaximumSize(new Dimension(Integer.MAX_VALUE, rows * 24));
        return value;
    }

    /**
     * windowOpened calls this. The started flag makes repeat calls do nothing, and work(null)
     * performs the first backend.open check.
     */
    void begin() {
        if (started) return;
        started = true; poll.start(); work(null);
    }

    /**
     * Sets closed before disposing so any worker that finishes later returns without touching the
     * UI. The null check covers a call made before the timer is assigned.
     */
    @Override public void dispose() {
        closed = true;
        if (poll != null) poll.stop();
        super.dispose();
    }

    /**
     * Guards against being called before the button field is set.
     */
    private void refresh() {
        if (primary == null) return;
        inputs.setVisible(expanded); manual.setVisible(manualChoice.isSelected());
        other.setText(expanded ? "Ocultar enlaces y opciones" : "Usar otro enlace / red local");
        retry.setVisible(state.recoverable); retry.setEnabled(!busy); other.setEnabled(!busy);
        manualChoice.setEnabled(!busy); name.setEnabled(!busy && !state.pending);
        link.setEnabled(!busy && !manualChoice.isSelected() && !state.pending);
        paste.setEnabled(link.isEnabled()); open.setEnabled(link.isEnabled());
        host.setEnabled(!busy); code.setEnabled(!busy);
        heading.setText(state.title);
        status.setText(state.message + stationDescription(state.station));
        // Resets the chosen action and invitation on every pass, so values left over from earlier
        // input can never be submitted.
        status.setCaretPosition(0); action = Action.NONE; selected = "";
        // When the inputs are collapsed, the link text is ignored even if it still holds
        // something.
        String invitation = expanded ? link.getText().trim() : "";
        boolean invitationValid = false; String stationInvitation = ""; String label = "Pega un enlace para continuar";
        // Manual mode builds an invitation from the host and code, then parses it to check it. Any
        // failure leaves it empty, so no station action is offered.
        if (expanded && manualChoice.isSelected()) {
            hint.setText("Red local: ambos equipos necesitan una licencia vigente y estar en la misma red.");
            try {
                stationInvitation = Pairing.encode(host.getText().trim(), code.getText().trim());
                Pairing.parse(stationInvitation);
            } catch (Exception exception) { stationInvitation = ""; }
        } else if (!invitation.isEmpty()) {
            // The link is tried first as an activation link, and only if that fails as a station
            // invitation.
            try {
                EnrollmentLink.parse(invitation); invitationValid = true;
                hint.setText("Enlace de activación: enviaremos una solicitud para que el administrador apruebe esta PC.");
            } catch (Exception enrollmentInvalid) {
                try {
                    Pairing parsed = Pairing.parse(invitation);
                    stationInvitation = invitation;
                    hint.setText(parsed.online ? "Estación por Internet. Se usarán los permisos de esta PC."
                            : "Estación de red local. No necesita Internet durante la vigencia de tu licencia.");
                } catch (Exception stationInvalid) {
                    hint.setText("Este texto no es un enlace completo de Boki Toki. Pega el enlace original que te compartieron.");
                }
            }
        } else {
            hint.setText(state.authorized
                    ? "Puedes usar tu estación guardada o pegar otra invitación."
                    : "El mismo campo reconoce el enlace de activación y la invitación de estación.");
        }
        // Cases are chosen in this order: pending approval disables the action; a valid activation
        // link registers unless the PC is already authorized; a station invitation joins when
        // authorized, rechecks when recoverable, or does nothing; an empty link with a saved
        // station joins that station. For example, authorized with a saved station, an empty link
        // and manual mode off gives JOIN on state.station.
        if (state.pending) label = "Esperando aprobación…";
        else if (invitationValid) {
            if (state.authorized) {
                label = "Equipo ya autorizado";
                hint.setText("Ya tienes licencia. Borra este enlace para usar tu estación guardada o pega una invitación de estación.");
            } else { action = Action.REGISTER; label = "Solicitar autorización"; }
        } else if (!stationInvitation.isEmpty()) {
            selected = stationInvitation; action = state.authorized ? Action.JOIN
                    : state.recoverable ? Action.RECOVER : Action.NONE;
            label = state.authorized ? "Unirme ahora" : "Revisar autorización";
            if (!state.authorized && !state.recoverable) {
                hint.setText("Primero necesitas el enlace de activación del administrador para autorizar esta PC.");
            }
        } else if (invitation.isEmpty() && (!expanded || !manualChoice.isSelected())
                && state.authorized && !state.station.isEmpty()) {
            selected = state.station; action = Action.JOIN; label = "Unirme ahora";
        }
        // An invalid name overrides every case above and disables the button.
        if (!Roster.validName(name.getText())) { action = Action.NONE; label = "Escribe tu nombre"; }
        primary.setText(busy ? "Espera un momento…" : label);
        // Requiring started keeps the button off until the first check has been launched.
        primary.setEnabled(!busy && action != Action.NONE && started);
        // Enter activates the primary button only while it is enabled.
        getRootPane().setDefaultButton(primary.isEnabled() ? primary : null);
        revalidate(); repaint();
    }

    /**
     * Adds a line naming the station's connection type and host. Any parse failure adds nothing.
     */
    private static String stationDescription(String invitation) {
        try {
            Pairing parsed = Pairing.parse(invitation);
            return "\n" + (parsed.online ? "Por Internet: " : "Red local: ") + parsed.host;
        } catch (Exception ignored) { return ""; }
    }

    private void submit() { if (!busy && !closed && action != Action.NONE) work(action); }

    /**
     * Inputs are captured on the event thread before the worker starts, so later edits cannot
     * change what is sent. The status text is set after refresh because refresh overwrites it with
     * the state message.
     */
    private void work(Action requested) {
        if (busy || closed) return;
        busy = true; final String invitation = link.getText().trim();
        final String displayName = name.getText().trim();
        final String stationInvitation = selected; refresh();
        status.setText(requested == Action.REGISTER ? "Enviando tu solicitud…"
                : requested == Action.JOIN ? "Verificando el acceso antes de conectar…"
                : "Revisando autorización y estación…");
        new SwingWorker<State, Void>() {
            @Override protected EnrollmentDialog.State doInBackground() throws Exception {
                // A null request calls open, RECOVER calls recover and REGISTER calls register.
                // Anything else is a JOIN, whose verify returns nothing, so the current state is
                // returned unchanged.
                if (requested == null) return backend.open();
                if (requested == Action.RECOVER) return backend.recover();
                if (requested == Action.REGISTER) return backend.register(invitation, displayName);
                backend.verify(stationInvitation); return state;
            }

            @Override protected void done() {
                try {
                    EnrollmentDialog.State value = get();
                    // Discards a result that arrives after the dialog was closed.
                    if (closed) return;
                    state = value;
                    if (requested == Action.JOIN) {
                        // Disposes first, then passes on the name and invitation captured when the
                        // join started.
                        dispose(); station.accept(displayName, stationInvitation); return;
                    }
                    if (state.authorized) {
                        // Once authorized, an activation link left in the field is cleared, while
                        // other text stays. The inputs stay expanded only when there is no saved
                        // station, the field still holds text, or manual mode is on.
                        try { EnrollmentLink.parse(link.getText().trim()); link.setText(""); }
                        catch (Exception ignored) { }
                        expanded = state.station.isEmpty() || !link.getText().trim().isEmpty()
                                || manualChoice.isSelected();
                    } else {
                        // Not authorized: collapse the inputs while waiting for approval,
                        // otherwise show them.
                        expanded = !state.pending;
                    }
                } catch (Exception flowError) {
                    if (closed) return;
                    // get wraps the backend's exception, so the cause supplies the message shown
                    // to the user.
                    Throwable cause = flowError.getCause() == null ? flowError : flowError.getCause();
                    // A failed join drops authorized. A failed registration marks the state
                    // recoverable so the recheck button appears. Pending and the saved station are
                    // kept.
                    state = new EnrollmentDialog.State(requested != Action.JOIN && state.authorized, state.pending,
                            state.recoverable || requested == Action.REGISTER, state.station,
                            "No se pudo completar", cause.getMessage() == null
                            ? "Vuelve a revisar tu acceso." : cause.getMessage());
                } finally {
                    // Always clears busy, and redraws unless the dialog has closed in the
                    // meantime.
                    busy = false; if (!closed) refresh();
                }
            }
        }.execute();
    }
}
