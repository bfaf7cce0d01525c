/*
 * Turns user input into a checked string that is either an enrollment link or a pairing
 * invitation. validate trims the text, tries EnrollmentLink.parse and then Pairing.parse, and
 * returns the trimmed text from the first parser that accepts it. image decodes a QR code with
 * ZXing and validates the result. read treats a file first as an image, then as small UTF-8 text.
 * Rejections surface as IllegalArgumentException with a user-facing message; read can also throw
 * IOException.
 */
package boki.desktop;

import boki.local.EnrollmentLink;
import boki.local.Pairing;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Reads an activation link or a station invitation from text, a QR image or a file. */
final class InvitationInput {
    private InvitationInput() { }

    static String validate(String text) {
        String value = text == null ? "" : text.trim();
        // Null is treated as empty text, and the trimmed text is returned rather than the raw
        // input.
        try { EnrollmentLink.parse(value); return value; } catch (IllegalArgumentException notLink) { }
        try { Pairing.parse(value); return value; }
        catch (IllegalArgumentException notInvitation) {
            throw new IllegalArgumentException("No es un enlace de activación ni una invitación de Boki Toki.");
        }
    }

    static String image(Image image) {
        // The image is redrawn into an RGB buffer because the luminance source needs a
        // BufferedImage.
        BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        buffered.getGraphics().drawImage(image, 0, 0, null);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only QR codes are searched for, using the slower, more thorough mode.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return validate(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(buffered))), hints).getText());
        } catch (NotFoundException missing) {
            throw new IllegalArgumentException("La imagen no contiene un QR de Boki Toki.");
        }
    }

    static String read(Path file) throws IOException {
        BufferedImage picture = ImageIO.read(file.toFile());
        // ImageIO returns null for a file it cannot read as an image, and such a file falls
        // through to the text path.
        if (picture != null) return image(picture);
        // A non-image file over 4096 bytes is rejected before being read, so only short text files
        // are parsed as links or invitations.
        if (Files.size(file) > 4096) throw new IllegalArgumentException("El archivo no es una imagen QR ni una invitación.");
        return validate(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }
}
