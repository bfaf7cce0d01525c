/*
 * Defines the message type codes and the frame format, with a reader and writer for it. Each frame
 * is one type byte, a four-byte big-endian length, then that many payload bytes.
 */
package boki.local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class Wire {
  public static final int HELLO = 1;
  public static final int WELCOME = 2;
  public static final int REQUEST = 3;
  public static final int GRANTED = 4;
  public static final int RELEASE = 5;
  public static final int STATE = 6;
  public static final int AUDIO = 7;
  public static final int PING = 8;
  public static final int PONG = 9;
  public static final int ERROR = 10;
  public static final int BUSY = 11;
  public static final int ROSTER = 12;
  public static final int DENIED = 13;
  public static final int INCOMING = 14;
  public static final int AUTH_CHALLENGE = 15;
  public static final int AUTH_RESPONSE = 16;
  public static final int PTT_END = 17;
  public static final int POLICY = 18;
  public static final String VERSION = "BOKI/3";
  public static final int FRAME_BYTES = 640;
  /**
   * The payload limit is 32 * 1024 = 32768 bytes, enforced on both read and write.
   */
  public static final int MAX_PAYLOAD = 32 * 1024;

  public static final class Frame {
    public final int type;
    public final byte[] data;

    public Frame(int type, byte[] data) {
      this.type = type;
      this.data = data;
    }

    public String text() {
      return new String(data, StandardCharsets.UTF_8);
    }
  }

  public static Frame text(int type, String value) {
    return new Frame(type, value.getBytes(StandardCharsets.UTF_8));
  }

  public static Frame read(DataInputStream input) throws IOException {
    int type = input.readUnsignedByte();
    int length = input.readInt();
    // Types outside HELLO through POLICY (1 to 18) and lengths outside 0 to 32768 are refused
    // before the buffer is allocated, so it never exceeds 32768 bytes.
    if (type < HELLO || type > POLICY || length < 0 || length > MAX_PAYLOAD) {
      throw new IOException("Trama no válida");
    }
    byte[] data = new byte[length];
    // readFully waits for the whole payload, or throws EOFException if the stream ends first.
    input.readFully(data);
    return new Frame(type, data);
  }

  public static void write(DataOutputStream output, Frame frame) throws IOException {
    if (frame.data.length > MAX_PAYLOAD) throw new IOException("Trama demasiado grande");
    // writeByte keeps only the low eight bits of the type.
    output.writeByte(frame.type);
    output.writeInt(frame.data.length);
    output.write(frame.data);
    // Flushing after each frame sends every message at once instead of leaving it in the buffer.
    output.flush();
  }

  private Wire() { }
}
