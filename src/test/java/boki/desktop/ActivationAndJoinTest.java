/*
 * Tests the device-licence path on a temporary folder: the signed activation request, refusals
 * before any key or licence exists, the join service stopping at a missing licence, and reading
 * invitations from text, QR images and files. Each test starts from an empty @TempDir, so every
 * key and licence file comes from the test itself.
 */
package boki.desktop;

import static org.junit.jupiter.api.Assertions.*;

import boki.local.PrivateAccess;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8 and 9, behind the licence: this PC's request, imports, joining a station and reading invitations. */
class ActivationAndJoinTest {
    /**
     * The 22 characters after the dot match the length of a 16-byte secret in unpadded Base64.
     */
    static final String INVITATION = "bokitoki://connect/1/192.168.1.20/" + "ab".repeat(32) + "." + "Q".repeat(22);
    static final String LINK = "https://activacion.example/activar#v=1&code=" + "c".repeat(43) + "&authority=" + "d".repeat(64);
    @TempDir Path folder;

    @Test void requestIsSignedByThisDeviceAndNamesWindowsAndTheName() throws Exception {
        PrivateAccess.Signer signer = WindowsDeviceIdentity.load(folder, true);
        // Loading again without create must return the key written by the first call.
        assertEquals(signer.publicKey(), WindowsDeviceIdentity.load(folder, false).publicKey(), "the same folder keeps the same key");
        String[] lines = PrivateAccess.request(signer, "windows", "Ana").split("\n");
        assertEquals("BOKI-DEVICE/1", lines[0]);
        assertEquals(PrivateAccess.b64(signer.publicKey().getEncoded()), lines[1]);
        assertEquals("windows", lines[2]);
        assertEquals("Ana", new String(Base64.getUrlDecoder().decode(lines[3]), StandardCharsets.UTF_8));
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(signer.publicKey());
        check.update(String.join("\n", java.util.Arrays.copyOf(lines, 6)).getBytes(StandardCharsets.UTF_8));
        assertTrue(check.verify(Base64.getUrlDecoder().decode(lines[6])));
    }

    @Test void withoutAKeyLoadRefusesAndImportRefusesWhatIsNoActivation() throws Exception {
        GeneralSecurityException refused = assertThrows(GeneralSecurityException.class, () -> WindowsDeviceIdentity.load(folder, false));
        assertEquals("Equipo sin activar. Abre Activación privada y solicita autorización.", refused.getMessage());
        PrivateAccess.Signer signer = WindowsDeviceIdentity.load(folder, true);
        assertThrows(GeneralSecurityException.class, () -> PrivateAccess.importDocument(folder, "basura", signer));
        // A well-formed header naming this device's key, followed by unsigned parts. Import must
        // reject it and leave private-access.txt unwritten.
        String forged = "BOKI-ACTIVATION/2\n" + PrivateAccess.b64(signer.publicKey().getEncoded()) + "\nYQ.YQ\nYQ.YQ\nYQ.YQ";
        assertThrows(GeneralSecurityException.class, () -> PrivateAccess.importDocument(folder, forged, signer));
        assertFalse(Files.exists(folder.resolve("private-access.txt")));
    }

    /**
     * open creates the device key but finds no licence. It returns an unauthorized, recoverable
     * state, and verify then fails with the same message.
     */
    @Test void joiningStopsAtTheLicence() throws Exception {
        StationJoinService service = new StationJoinService(folder);
        EnrollmentDialog.State state = service.open();
        assertFalse(state.authorized);
        assertTrue(state.recoverable);
        assertEquals("Equipo sin activar. Abre Activación privada y solicita autorización.", state.message);
        Exception refused = assertThrows(GeneralSecurityException.class, () -> service.verify(INVITATION));
        assertEquals(state.message, refused.getMessage());
        // A link that does not parse as an activation link is refused while the client is being
        // built.
        assertThrows(IllegalArgumentException.class, () -> service.register("https://otro.example/activar", "Ana"));
    }

    @Test void invitationsAreReadFromTextQrImagesAndFiles() throws Exception {
        assertEquals(LINK, InvitationInput.validate("  " + LINK + "\n"));
        // A connect link whose remainder does not match the invitation form is refused.
        assertThrows(IllegalArgumentException.class, () -> InvitationInput.validate("bokitoki://connect/1/8.8.8.8/x"));
        Path image = folder.resolve("qr.png");
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(INVITATION, BarcodeFormat.QR_CODE, 300, 300), "PNG", image);
        assertEquals(INVITATION, InvitationInput.read(image));
        Path text = folder.resolve("invitacion.txt");
        Files.write(text, (INVITATION + "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(INVITATION, InvitationInput.read(text));
        Files.write(text, "hola".getBytes(StandardCharsets.UTF_8));
        assertThrows(IllegalArgumentException.class, () -> InvitationInput.read(text));
        // A readable QR code whose content is not an invitation still fails.
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode("https://otro.example", BarcodeFormat.QR_CODE, 300, 300), "PNG", image);
        assertThrows(IllegalArgumentException.class, () -> InvitationInput.read(image));
    }
}
