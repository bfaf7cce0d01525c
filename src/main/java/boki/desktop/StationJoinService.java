/*
 * Backs the join dialog with the local licence, the activation service and the station check, all
 * against one data folder. Each action loads the device key through WindowsDeviceIdentity,
 * creating it when absent. It then either reads the stored licence or talks to the service through
 * EnrollmentClient. recover and register pass the service reply to handle, which turns pending or
 * rejected into a dialog state; every other reply falls through to open, so the dialog reflects
 * whatever licence is now on disk.
 */
package boki.desktop;

import boki.local.EnrollmentClient;
import boki.local.EnrollmentLink;
import boki.local.Pairing;
import boki.local.PrivateAccess;
import boki.local.StationBindingManager;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.concurrent.Callable;

/** The join dialog's work for this data folder: local licence state, the activation service and the station check. */
final class StationJoinService implements EnrollmentDialog.Backend {
    private final Path folder;

    StationJoinService(Path folder) { this.folder = folder; }

    /**
     * A licence that fails to load gives an unauthorized, recoverable state carrying the refusal
     * text. A loaded licence gives an authorized state whose destination comes from
     * StationBindingManager.
     */
    @Override public EnrollmentDialog.State open() throws Exception {
        PrivateAccess access;
        try { access = PrivateAccess.load(folder, WindowsDeviceIdentity.load(folder, true), null); }
        catch (Exception refused) {
            return new EnrollmentDialog.State(false, false, true, "", "Esta PC no está activada", refused.getMessage());
        }
        return new EnrollmentDialog.State(true, false, false, new StationBindingManager(folder).destination(access, ""),
            "Equipo autorizado", "Tu licencia está vigente. Únete a tu estación o pega una invitación.");
    }

    @Override public EnrollmentDialog.State recover() throws Exception {
        PrivateAccess.Signer signer = WindowsDeviceIdentity.load(folder, true);
        EnrollmentClient client;
        try { client = new EnrollmentClient(PrivateAccess.load(folder, signer, null), signer); }
        catch (Exception noLicence) { client = EnrollmentClient.recoverMissingLicense(signer); }
        return handle(client, reach(client::collect));
    }

    @Override public EnrollmentDialog.State register(String invitationLink, String displayName) throws Exception {
        EnrollmentClient client = new EnrollmentClient(EnrollmentLink.parse(invitationLink), WindowsDeviceIdentity.load(folder, true));
        return handle(client, reach(() -> client.register("windows", displayName)));
    }

    @Override public void verify(String stationInvitation) throws Exception {
        Pairing pairing = Pairing.parse(stationInvitation);
        // For an online pairing, the acceptor passed to load admits every candidate; otherwise
        // null is passed.
        PrivateAccess access = PrivateAccess.load(folder, WindowsDeviceIdentity.load(folder, true), pairing.online ? candidate -> true : null);
        new StationBindingManager(folder).check(access, stationInvitation, false);
        // The binding check and the licence check must both pass, and either one throws to reject
        // the invitation.
        access.verify(access.own, false);
    }

    /**
     * Only unknown-host, socket and timeout errors are rewrapped as a readable IOException that
     * keeps the cause. Other failures pass through unchanged.
     */
    private static EnrollmentClient.Result reach(Callable<EnrollmentClient.Result> call) throws Exception {
        try { return call.call(); }
        catch (UnknownHostException | SocketException | SocketTimeoutException unreachable) {
            throw new IOException("No se pudo contactar el servicio de activación (" + unreachable.getMessage() + "). Revisa tu conexión y vuelve a intentarlo.", unreachable);
        }
    }

    /**
     * Statuses are matched exactly. Pending and rejected use the service message when it is
     * non-empty. Only approved installs the result, and every status other than pending and
     * rejected ends in open().
     */
    private EnrollmentDialog.State handle(EnrollmentClient client, EnrollmentClient.Result result) throws Exception {
        if (result.status.equals("pending"))
            return new EnrollmentDialog.State(false, true, true, "", "Esperando aprobación",
                result.message.isEmpty() ? "El administrador todavía no aprueba esta PC. Revisaremos cada 10 segundos." : result.message);
        if (result.status.equals("rejected"))
            return new EnrollmentDialog.State(false, false, true, "", "Solicitud rechazada",
                result.message.isEmpty() ? "El administrador rechazó esta PC." : result.message);
        if (result.status.equals("approved")) client.install(result, folder);
        return open();
    }
}
