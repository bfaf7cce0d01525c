/*
 * Decides which station this device connects to by combining an administrator policy with a saved
 * choice in station-binding.txt, which holds either HOST or an invitation. restore yields HOST, an
 * empty string or an invitation. destination turns that into the invitation to dial, and check
 * applies a required binding to hosting or joining.
 */
package boki.local;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

public final class StationBindingManager {
  private final Path file;

  public StationBindingManager(Path folder) { file = folder.resolve("station-binding.txt"); }

  public void save(String invitation, boolean hosting) throws Exception {
    // Only invitations are parsed before saving; hosting stores the marker HOST.
    if (!hosting) Pairing.parse(invitation);
    Files.createDirectories(file.getParent());
    Files.write(file, (hosting ? "HOST" : invitation).getBytes(StandardCharsets.UTF_8));
  }

  public String restore(PrivateAccess access) throws Exception {
    DevicePolicy policy = access.policy();
    if (policy == null) return "";
    policy.check(access.now());
    if (policy.flag("binding.required", false)) {
      if (policy.text("binding.station", "").equals(access.own.device)) return "HOST";
      String invitation = policy.text("binding.invitation", "");
      Pairing.parse(invitation);
      return invitation;
    }
    // When autoConnect is off and station.disconnect is allowed with lock value free, any saved
    // choice is skipped.
    if (!policy.flag("binding.autoConnect", false) && policy.allows("station.disconnect")
        && policy.lock("station.disconnect").equals("free")) return "";
    if (!Files.exists(file)) return "";
    // Files over 1500 bytes are refused before they are read.
    if (Files.size(file) > 1500) throw new GeneralSecurityException("Asignación guardada inválida");
    String value = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    if (!value.equals("HOST")) Pairing.parse(value);
    return value;
  }

  public String destination(PrivateAccess access, String invitation) throws Exception {
    String value = restore(access);
    // HOST means this device serves, so there is no destination. An empty restore falls back to
    // the caller's invitation: restore "" with invitation X gives X, which is then parsed and
    // checked.
    String result = value.equals("HOST") ? "" : value.isEmpty() ? invitation : value;
    if (!result.isEmpty()) {
      Pairing.parse(result);
      check(access, result, false);
    }
    return result;
  }

  public void check(PrivateAccess access, String invitation, boolean hosting) throws Exception {
    DevicePolicy policy = access.policy();
    if (policy == null) throw new GeneralSecurityException("Falta política");
    policy.check(access.now());
    if (policy.flag("binding.required", false)) {
      if (hosting) {
        policy.station(access.own.device);
      } else if (policy.text("binding.station", "").equals(access.own.device)
          || !policy.text("binding.invitation", "").equals(invitation)) {
        throw new GeneralSecurityException("Utiliza la estación asignada por la administración");
      }
    }
  }
}
