/*
 * Holds a participant list, made of an own id plus id-to-name entries kept in insertion order, and
 * converts it to and from a ROSTER frame body. The body is the own id as an int, the entry count
 * as one byte, then each id as an int and each name in modified UTF-8.
 */
package boki.local;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Roster {
  public static final Roster EMPTY = new Roster(0, Collections.emptyMap());
  public final int self;
  public final Map<Integer, String> members;

  public Roster(int self, Map<Integer, String> members) {
    this.self = self;
    // The map is copied and wrapped, so later changes to the caller's map do not show here.
    this.members = Collections.unmodifiableMap(new LinkedHashMap<Integer, String>(members));
  }

  public static boolean validName(String value) {
    // A name needs one non-blank character, at most 40 UTF-16 units and no control characters;
    // (?s) lets the pattern match across line breaks.
    return !value.trim().isEmpty() && value.length() <= 40
        && !value.matches("(?s).*\\p{Cntrl}.*");
  }

  public Wire.Frame frame() throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(output);
    data.writeInt(self);
    data.writeByte(members.size());
    for (Map.Entry<Integer, String> entry : members.entrySet()) {
      data.writeInt(entry.getKey());
      data.writeUTF(entry.getValue());
    }
    return new Wire.Frame(Wire.ROSTER, output.toByteArray());
  }

  public static Roster read(byte[] body) throws IOException {
    DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
    int self = data.readInt();
    int count = data.readUnsignedByte();
    // A body is accepted only with 1 to 8 entries and a positive own id.
    if (self <= 0 || count < 1 || count > 8) throw new IOException("Lista de participantes inválida");
    Map<Integer, String> members = new LinkedHashMap<Integer, String>();
    for (int index = 0; index < count; index += 1) {
      int id = data.readInt();
      String name = data.readUTF();
      if (id <= 0 || !validName(name) || members.put(id, name) != null) {
        throw new IOException("Participante inválido");
      }
    }
    // Trailing bytes, or an own id absent from the list, invalidate the whole body; the put check
    // above has already refused duplicate ids.
    if (data.available() != 0 || !members.containsKey(self)) {
      throw new IOException("Lista de participantes inválida");
    }
    return new Roster(self, members);
  }
}
