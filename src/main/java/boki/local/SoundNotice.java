package boki.local;

/**
 * Lists the sound notices; each pairs a key string with a Spanish display label and carries no
 * other behaviour.
 */
public enum SoundNotice {
  CONNECTED("connected", "Conexión establecida"),
  DISCONNECTED("disconnected", "Conexión perdida"),
  RECONNECTED("reconnected", "Reconexión completada"),
  BUSY("busy", "Canal ocupado"),
  REJECTED("rejected", "PTT rechazado"),
  ERROR("error", "Error inicial con reintento"),
  PRIORITY("priority", "Interrupción prioritaria");

  public final String key;
  public final String label;

  SoundNotice(String key, String label) {
    this.key = key;
    this.label = label;
  }
}
