/*
 * Checks what ReleaseUpdate accepts from a BOKI-RELEASE/1 document: a download on releases.example
 * whose file name matches the platform and version. It keeps the document text and compares the
 * release code with an installed one.
 */
package boki.local;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Job 14: what "Buscar actualizaciones" accepts from the release server. */
class ReleaseUpdateTest {
    static String document(String version, String url) {
        // Lines in order: header, platform, code 1200, version, download address, a 64-character
        // hex digest, and a size.
        return String.join("\n", "BOKI-RELEASE/1", "windows", "1200", version, url, "e".repeat(64), "300000");
    }

    @Test void acceptsTheReleaseDownloadAndComparesCodes() throws IOException {
        String body = document("0.12.0", "https://releases.example/downloads/BokiToki-Windows-0.12.0.zip");
        ReleaseUpdate release = new ReleaseUpdate("windows", body);
        assertEquals("0.12.0", release.version);
        assertEquals(body, release.document());
        // The document's code is 1200, so 1101 is older and gives true, while an equal code gives
        // false.
        assertTrue(release.newerThan(1101));
        assertFalse(release.newerThan(1200));
    }

    @Test void refusesAnotherAddressOrPlatform() {
        // Refused in turn: another host, a file named 0.11.0 in a 0.12.0 document, and a Windows
        // document checked as android.
        assertThrows(IOException.class, () -> new ReleaseUpdate("windows",
            document("0.12.0", "https://evil.example/downloads/BokiToki-Windows-0.12.0.zip")));
        assertThrows(IOException.class, () -> new ReleaseUpdate("windows",
            document("0.12.0", "https://releases.example/downloads/BokiToki-Windows-0.11.0.zip")));
        assertThrows(IOException.class, () -> new ReleaseUpdate("android",
            document("0.12.0", "https://releases.example/downloads/BokiToki-Windows-0.12.0.zip")));
    }
}
