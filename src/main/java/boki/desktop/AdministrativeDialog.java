/*
 * Gates an administrative action behind the local lock policy and returns whether it went ahead.
 * The manager's mode for the action picks the path: "free" runs or approves at once with an empty
 * token, "forbidden" shows a notice and refuses, and any other mode opens a modal dialog. In the
 * dialog, a token comes from a pasted signed permit, a PIN check or an owner approval request run
 * on a SwingWorker. Each token is passed to the manager, and success sets a shared flag and closes
 * the dialog. A watchdog timer closes the dialog if the captured policy stops being current, and
 * the flag read after the modal show returns is the result.
 */
package boki.desktop;

import boki.local.AdministrativeLockManager;
import boki.local.DevicePolicy;
import boki.local.PolicySyncService;
import boki.local.PrivateAccess;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.Timer;

final class AdministrativeDialog {
    /**
     * Runs only the authorization step, with an empty operation; true means the action was
     * allowed.
     */
    static boolean authorize(Window owner, PrivateAccess access, Path workDir, String action, String subject) {
        return perform(owner, access, workDir, action, subject, () -> {});
    }

    static AdministrativeLockManager.Receipt receipt(
            Window owner, PrivateAccess access, Path workDir, String action, String subject
    ) {
        // A one-element array lets the lambda store the receipt; it stays null when the action is
        // refused, cancelled or fails, so callers get null in those cases.
        final AdministrativeLockManager.Receipt[] receipt = {null};
        perform(owner, access, workDir, action, subject, () -> {}, value -> receipt[0] = value);
        return receipt[0];
    }

    static boolean perform(
            Window owner, PrivateAccess access, Path workDir, String action, String subject,
            AdministrativeLockManager.Operation operation
    ) {
        return perform(owner, access, workDir, action, subject, operation, null);
    }

    /**
     * Only one of operation and receiptOperation drives the outcome: a null receiptOperation makes
     * the manager execute the operation, otherwise the manager's approval receipt goes to the
     * consumer and operation is not used.
     */
    private static boolean perform(
            Window owner, PrivateAccess access, Path workDir, String action, String subject,
            AdministrativeLockManager.Operation operation,
            Consumer<AdministrativeLockManager.Receipt> receiptOperation
    ) {
        try {
            AdministrativeLockManager manager = new AdministrativeLockManager(access, workDir);
            String mode = manager.mode(action);
            String target = AdministrativeLockManager.target(action, subject);
            DevicePolicy policy = access.policy();
            // Free actions still go through the manager, just with an empty token and no dialog.
            if (mode.equals("free")) {
                if (receiptOperation == null) {
                    manager.execute(action, target, "", operation);
                } else {
                    receiptOperation.accept(manager.approve(action, target, ""));
                }
                return true;
            }
            if (mode.equals("forbidden")) {
                // The manager is still asked to authorize with an empty token; whatever it throws
                // is discarded, and the refusal comes from the message below.
                try {
                    manager.authorize(action, target, "");
                } catch (Exception expected) {}
                JOptionPane.showMessageDialog(
                        owner,
                        "Esta acción está bloqueada por " + access.policy().source(action) + ".\n"
                                + "Solicita al propietario un cambio de política.",
                        "Acción restringida",
                        JOptionPane.INFORMATION_MESSAGE
                );
                return false;
            }
            JDialog dialog = new JDialog(
                    owner, "Autorización administrativa", Dialog.ModalityType.APPLICATION_MODAL
            );
            JPanel root = ModernUi.clear(new BorderLayout(12, 12));
            root.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            root.setBackground(ModernUi.BG); root.setOpaque(true);
            JPanel header = ModernUi.clear(new GridLayout(0, 1, 6, 6));
            header.add(ModernUi.label("Acción restringida: " + AdministrativeLockManager.label(action), 15, ModernUi.TEXT));
            header.add(ModernUi.label("Equipo: " + access.own.device.substring(0, 12)
                    + " · Canal: " + policy.text("channel.name", policy.channel), 12, ModernUi.MUTED));
            header.add(ModernUi.label("Estación: " + policy.text("binding.station", "Sin asignación")
                    + " · Revisión " + policy.revision, 12, ModernUi.MUTED));
            root.add(header, BorderLayout.NORTH);
            JTextArea approval = new JTextArea(5, 44);
            approval.setBackground(ModernUi.RAISED);
            approval.setForeground(ModernUi.TEXT);
            approval.setCaretColor(ModernUi.ACCENT);
            approval.setLineWrap(true);
            approval.setWrapStyleWord(true);
            approval.setText("");
            root.add(new JScrollPane(approval), BorderLayout.CENTER);
            JPanel actions = ModernUi.clear(new GridLayout(0, 1, 6, 6));
            JLabel status = ModernUi.label("Pega un permiso firmado, introduce el PIN o solicita aprobación.", 12, ModernUi.MUTED);
            actions.add(status);
            JTextField targetBox = new JTextField("Acción: " + action + " | Destino: " + target);
            targetBox.setEditable(false);
            ModernUi.field(targetBox);
            actions.add(targetBox);
            JPanel buttons = ModernUi.clear(new FlowLayout());
            JButton pin = new JButton("Validar PIN");
            JButton requested = new JButton("Solicitar aprobación");
            JButton use = new JButton("Usar permiso firmado");
            JButton cancel = new JButton("Cancelar");
            ModernUi.button(pin, false); ModernUi.button(requested, false);
            ModernUi.button(use, true); ModernUi.button(cancel, false);
            buttons.add(pin); buttons.add(requested); buttons.add(use); buttons.add(cancel);
            // The PIN button is usable only in "pin" mode; the request and permit buttons are
            // offered in every mode that reaches the dialog.
            pin.setEnabled(mode.equals("pin"));
            actions.add(buttons);
            root.add(actions, BorderLayout.SOUTH);
            // Single-element arrays give the listeners and the worker mutable state shared with
            // this method: the outcome flag and the id of an approval request already sent.
            boolean[] allowed = {false};
            String[] requestId = {null};
            // Validates a token and, on success, marks the action allowed and disposes the dialog,
            // which lets setVisible below return; a failure leaves the dialog open with the
            // exception message as status.
            Consumer<String> authorize = token -> {
                try {
                    if (receiptOperation == null) {
                        // requireCurrent runs inside the operation, just before operation.run,
                        // against the policy captured when the dialog opened.
                        manager.execute(action, target, token, () -> {
                            AdministrativeLockManager.requireCurrent(access, policy);
                            operation.run();
                        });
                    } else {
                        AdministrativeLockManager.requireCurrent(access, policy);
                        receiptOperation.accept(manager.approve(action, target, token));
                    }
                    allowed[0] = true;
                    dialog.dispose();
                } catch (Exception invalid) {
                    status.setText(invalid.getMessage());
                }
            };
            // Runs a task off the event thread and interprets its string result; all three action
            // buttons are disabled meanwhile so only one task runs at a time, and done re-enables
            // them.
            Consumer<Callable<String>> request = task -> {
                pin.setEnabled(false);
                requested.setEnabled(false);
                use.setEnabled(false);
                new SwingWorker<String, Void>() {
                    @Override
                    protected String doInBackground() throws Exception {
                        return task.call();
                    }

                    @Override
                    protected void done() {
                        // If the dialog was already cancelled or closed by the watchdog, the
                        // result is dropped and no token is applied.
                        if (!dialog.isDisplayable()) return;
                        try {
                            String value = get();
                            // A 36-character string of lowercase hex digits and dashes is taken as
                            // a new request id, which switches the request button to collecting;
                            // pending, rejected and delivered are statuses; anything else is
                            // treated as a token and authorized.
                            if (value.matches("[a-f0-9-]{36}")) {
                                requestId[0] = value;
                                requested.setText("Consultar aprobación");
                                status.setText("Solicitud enviada. El propietario puede aprobarla en Admin.");
                            } else if (value.equals("pending")) {
                                status.setText("Pendiente de aprobación administrativa.");
                            } else if (value.equals("rejected") || value.equals("delivered")) {
                                status.setText("Solicitud rechazada o ya utilizada.");
                            } else {
                                authorize.accept(value);
                            }
                        } catch (Exception error) {
                            // get wraps task failures in an ExecutionException, so the cause's
                            // message is the one shown.
                            status.setText(error.getCause() == null ? "No se pudo autorizar" : error.getCause().getMessage());
                        }
                        // Buttons come back whatever the outcome, with PIN again restricted to pin
                        // mode.
                        pin.setEnabled(mode.equals("pin"));
                        requested.setEnabled(true);
                        use.setEnabled(true);
                    }
                }.execute();
            };
            pin.addActionListener(event -> {
                JPasswordField value = new JPasswordField();
                if (JOptionPane.showConfirmDialog(
                        dialog, value, "PIN administrativo", JOptionPane.OK_CANCEL_OPTION
                ) == JOptionPane.OK_OPTION) {
                    // The field's char array is cleared once it has been copied into pinValue.
                    char[] chars = value.getPassword();
                    String pinValue = new String(chars);
                    Arrays.fill(chars, '\0');
                    request.accept(() -> new PolicySyncService(access).pin(action, target, pinValue));
                }
            });
            // The first press sends a request; once an id is stored, later presses collect the
            // state of that request instead.
            requested.addActionListener(event -> request.accept(() -> requestId[0] == null
                    ? new PolicySyncService(access).request(action, target)
                    : new PolicySyncService(access).collect(requestId[0])));
            use.addActionListener(event -> authorize.accept(approval.getText().trim()));
            cancel.addActionListener(event -> dialog.dispose());
            // Every 300 ms, closes the dialog if the policy captured at opening is no longer
            // current; allowed then stays false unless a token had already succeeded.
            Timer watchdog = new Timer(300, event -> {
                if (!AdministrativeLockManager.current(access, policy)) dialog.dispose();
            });
            dialog.addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent event) { watchdog.stop(); }
            });
            dialog.setContentPane(root);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
            watchdog.start();
            // The dialog is application-modal, so this call blocks until the dialog is hidden or
            // disposed.
            dialog.setVisible(true);
            // Stopped here as well as in windowClosed, which fires only on dispose, so the timer
            // also stops when the dialog is merely hidden by its close button.
            watchdog.stop();
            return allowed[0];
        } catch (Exception failed) {
            // Any exception on the free path or while building the dialog is shown as an error and
            // counts as a refusal.
            JOptionPane.showMessageDialog(owner, failed.getMessage(), "Acceso bloqueado", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
