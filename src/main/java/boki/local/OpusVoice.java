/*
 * Wraps the Opus codec for 20 ms frames of 16 kHz mono speech, where each packet carries a
 * one-byte level header before the Opus payload. Encoder turns 640 bytes of 16-bit little-endian
 * PCM into that header plus constant-bitrate Opus data. Decoder first checks a packet with
 * validate and then turns it back into 640 PCM bytes. Each Encoder and Decoder holds its own codec
 * state, so one stream's frames go through one instance in order.
 */
package boki.local;

import java.io.IOException;
import java.util.Arrays;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusPacketInfo;
import io.github.jaredmdobson.concentus.OpusSignal;

/** Opus 16 kHz mono para transmisión de voz. */
public final class OpusVoice {
    public static final int SAMPLE_RATE = 16000;
    /**
     * 320 samples at 16000 Hz make one 20 ms frame, and validate and decode both demand exactly
     * this count.
     */
    public static final int SAMPLES = 320;
    public static final int BITRATE = 24000;
    /**
     * At 24000 bit/s a 20 ms frame averages 60 bytes, so the 120-byte cap leaves headroom;
     * HEADER_BYTES counts the level byte in front of the Opus data.
     */
    public static final int MAX_PACKET_BYTES = 120;
    public static final int HEADER_BYTES = 1;

    private OpusVoice() {}

    public static final class Encoder {
        private final OpusEncoder codec;

        public Encoder() throws IOException {
            try {
                codec = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                codec.setBitrate(BITRATE);
                codec.setComplexity(5);
                codec.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
                // Constant bitrate, with DTX and in-band FEC off, keeps packet sizes near the
                // bitrate target and produces a packet for every frame.
                codec.setUseVBR(false);
                codec.setUseDTX(false);
                codec.setUseInbandFEC(false);
            } catch (OpusException | RuntimeException exception) {
                throw new IOException("No se pudo iniciar Opus", exception);
            }
        }

        public byte[] encode(byte[] pcm) throws IOException {
            if (pcm == null || pcm.length != SAMPLES * 2) {
                throw new IOException("PCM inválido");
            }
            byte[] output = new byte[MAX_PACKET_BYTES + HEADER_BYTES];
            int peak = 0;
            for (int index = 0; index < pcm.length; index += 2) {
                // Each sample is rebuilt from a low byte and a sign-extended high byte; the int
                // promotion before Math.abs makes -32768 yield 32768 instead of staying negative.
                peak = Math.max(peak, Math.abs((short) ((pcm[index] & 255) | (pcm[index + 1] << 8))));
            }
            // The level byte is the peak as a percent of full scale: a peak of 16384 gives 50 and
            // a peak of 32768 gives 100, which is the ceiling validate enforces.
            output[0] = (byte) (peak * 100 / 32768);
            try {
                // Opus data is written after the level byte, limited to MAX_PACKET_BYTES, and the
                // array is then trimmed to the header plus the reported length.
                int length = codec.encode(pcm, 0, SAMPLES, output, HEADER_BYTES, MAX_PACKET_BYTES);
                return Arrays.copyOf(output, HEADER_BYTES + length);
            } catch (OpusException | RuntimeException exception) {
                throw new IOException("No se pudo codificar la voz", exception);
            }
        }
    }

    public static final class Decoder {
        private final OpusDecoder codec;

        public Decoder() throws IOException {
            try {
                codec = new OpusDecoder(SAMPLE_RATE, 1);
            } catch (OpusException | RuntimeException exception) {
                throw new IOException("No se pudo iniciar Opus", exception);
            }
        }

        public byte[] decode(byte[] packet) throws IOException {
            validate(packet);
            byte[] pcm = new byte[SAMPLES * 2];
            try {
                // Redundancy decoding is off, and a frame is accepted only if it yields exactly
                // SAMPLES samples, filling the 640-byte buffer.
                int samples = codec.decode(packet, HEADER_BYTES, packet.length - HEADER_BYTES, pcm, 0, SAMPLES, false);
                if (samples != SAMPLES) {
                    throw new IOException("Duración Opus inválida");
                }
                return pcm;
            } catch (OpusException | RuntimeException exception) {
                throw new IOException("Audio Opus inválido", exception);
            }
        }
    }

    public static void validate(byte[] packet) throws IOException {
        // Accepts 2 to 121 bytes, meaning the level byte plus at least one Opus byte, with a level
        // of at most 100 when read unsigned.
        if (packet == null || packet.length < HEADER_BYTES + 1 || packet.length > HEADER_BYTES + MAX_PACKET_BYTES || (packet[0] & 255) > 100) {
            throw new IOException("Paquete Opus inválido");
        }
        try {
            // Channel count and duration are read from the payload after the level byte, and
            // anything other than a mono 320-sample frame is refused. The full parse then rejects
            // malformed frame structure.
            if (OpusPacketInfo.getNumEncodedChannels(packet, HEADER_BYTES) != 1
                    || OpusPacketInfo.getNumSamples(packet, HEADER_BYTES, packet.length - HEADER_BYTES, SAMPLE_RATE) != SAMPLES) {
                throw new IOException("Se requiere Opus mono de 20 ms");
            }
            OpusPacketInfo.parseOpusPacket(packet, HEADER_BYTES, packet.length - HEADER_BYTES);
        } catch (OpusException | RuntimeException exception) {
            throw new IOException("Paquete Opus inválido", exception);
        }
    }
}
