/*
 * Runs EnrollmentClient.register against a local HTTP server that plays the activation service. A
 * request to a path ending in "-challenge" gets a BOKI-ACCESS/1 challenge built from the payload
 * the test expects. Any other request gets a rejected BOKI-ENROLLMENT/1 answer, but only if it
 * names the challenge id. The tests check that the rejection is handed through, that a challenge
 * with another purpose or payload hash is refused, and that a refused challenge becomes a
 * RequestException with its status and message.
 */
package boki.local;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 9: "Solicitar autorización" against an activation service scripted here. */
class EnrollmentClientTest {
    /**
     * ID is fixed so the handler can recognise it in the proof; NONCE has 43 characters, the
     * unpadded base64url length of 32 bytes.
     */
    static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e", NONCE = "N".repeat(43);
    HttpServer peer;

    /** The peer answers the challenge with challengeStatus, for the payload given, then the proof with a rejection. */
    EnrollmentClient client(int challengeStatus, String purpose, boolean samePayload) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        EnrollmentLink link = EnrollmentLink.parse("https://activacion.example/activar#v=1&code=" + "c".repeat(43) + "&authority=" + "d".repeat(64));
        // For samePayload to pass, the client must send exactly this JSON text, with the same
        // fields in the same order, because the challenge carries the SHA-256 of these bytes.
        String payload = "{\"spki\":\"" + PrivateAccess.b64(pair.getPublic().getEncoded()) + "\",\"platform\":\"windows\",\"name\":\"Ana\",\"invitation\":\"" + link.code + "\"}";
        // One appended space changes the hash completely, giving a challenge for a payload the
        // client did not send.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((samePayload ? payload : payload + " ").getBytes(StandardCharsets.UTF_8));
        String challenge = String.join("\n", "BOKI-ACCESS/1", ID, NONCE, purpose, HexFormat.of().formatHex(hash));
        // The message field is base64url-encoded, here with padding; the fields after it are left
        // empty or 0.
        String rejected = String.join("\n", "BOKI-ENROLLMENT/1", "rejected",
            Base64.getUrlEncoder().encodeToString("No aprobado".getBytes(StandardCharsets.UTF_8)), "", "", "0", "");
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/api/device/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean first = exchange.getRequestURI().getPath().endsWith("-challenge");
            byte[] answer = (first ? challenge : rejected).getBytes(StandardCharsets.UTF_8);
            // The proof gets 200 only if its body names the challenge id; without it the answer is
            // 401 with no body.
            int status = first ? challengeStatus : body.contains("\"challengeId\":\"" + ID + "\"") ? 200 : 401;
            // A length of -1 tells HttpServer there is no body, so only a 200 writes one.
            exchange.sendResponseHeaders(status, status == 200 ? answer.length : -1);
            if (status == 200) try (OutputStream output = exchange.getResponseBody()) { output.write(answer); }
            exchange.close();
        });
        peer.start();
        // The client gets a plain HTTP base address on the port that was picked.
        return new EnrollmentClient(link, PrivateAccess.signer(pair.getPrivate(), pair.getPublic()), "http://127.0.0.1:" + peer.getAddress().getPort());
    }

    /**
     * stop(0) shuts the server without waiting for open exchanges, freeing its port after each
     * test.
     */
    @AfterEach void stop() { peer.stop(0); }

    @Test void aMatchingChallengeEndsInTheServicesRejection() throws Exception {
        EnrollmentClient.Result result = client(200, "activate", true).register("windows", "Ana");
        assertEquals("rejected", result.status);
        assertEquals("No aprobado", result.message);
        assertEquals("", result.activation);
    }

    @Test void aChallengeForAnotherRequestIsRefused() throws Exception {
        // Two mismatches give the same refusal: the right payload under the purpose "onboarding",
        // and the purpose "activate" with the hash of another payload.
        for (boolean samePayload : new boolean[] {true, false}) {
            EnrollmentClient client = client(200, samePayload ? "onboarding" : "activate", samePayload);
            Exception refused = assertThrows(GeneralSecurityException.class, () -> client.register("windows", "Ana"));
            assertEquals("El reto no coincide con la solicitud", refused.getMessage());
            // Each round replaces the peer field, so each server is stopped here; the @AfterEach
            // would reach only the last one.
            peer.stop(0);
        }
    }

    @Test void aRefusedChallengeGivesItsMessage() throws Exception {
        EnrollmentClient.RequestException refused = assertThrows(EnrollmentClient.RequestException.class,
            () -> client(403, "activate", true).register("windows", "Ana"));
        assertEquals(403, refused.status);
        assertEquals("La invitación o autorización venció o fue retirada. Solicita revisión al administrador.", refused.getMessage());
    }
}
