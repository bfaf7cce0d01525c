/*
 * Wires an update check to a button. Each click disables the button and runs ReleaseUpdate.check
 * on a SwingWorker thread. Back on the event thread in done, it re-enables the button and reports
 * either the newer release's version, download link and SHA-256, or that this build is current.
 */
package boki.desktop;

import boki.local.ReleaseUpdate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/** "Buscar actualizaciones": asks the release server in the background and tells the user. */
final class UpdateNotice {
    /**
     * Example: 0.11.1 gives 0·10000 + 11·100 + 1 = 1101, the number newerThan compares against.
     */
    static final int CODE = 1101; // 0.11.1 as major·10000 + minor·100 + patch

    UpdateNotice(JFrame owner, JButton button) {
        button.addActionListener(event -> {
            // Disabling the button keeps a second click from starting another check while one is
            // running.
            button.setEnabled(false);
            new SwingWorker<ReleaseUpdate, Void>() {
                @Override protected ReleaseUpdate doInBackground() throws Exception { return ReleaseUpdate.check("windows"); }
                @Override protected void done() {
                    button.setEnabled(true);
                    try {
                        ReleaseUpdate release = get();
                        JOptionPane.showMessageDialog(owner, release.newerThan(CODE)
                            ? "Hay una versión nueva: " + release.version + "\nDescarga: " + release.url + "\nSHA-256: " + release.sha256
                            : "Boki Toki 0.11.1 está actualizado.", "Actualizaciones", JOptionPane.INFORMATION_MESSAGE);
                    } catch (Exception error) {
                        // get wraps a background failure in an ExecutionException, so the useful
                        // message is on its cause.
                        Throwable cause = error.getCause() == null ? error : error.getCause();
                        JOptionPane.showMessageDialog(owner, "No se pudo buscar actualizaciones.\n" + cause.getMessage(),
                            "Actualizaciones", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }.execute();
        });
    }
}
