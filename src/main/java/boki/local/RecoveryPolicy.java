/*
 * Static rules that decide whether another reconnect is allowed, how long to wait before it, and
 * which secondary station the administrative policy authorises. mayRetry and delayMillis take the
 * failure count so far. secondary() derives a Standby from the policy, and Standby.verifyHost
 * derives it again so a host is accepted only while the policy still names the same device and
 * invitation.
 */
package boki.local;

import java.security.GeneralSecurityException;

/** Reglas de reconexión. */
final class RecoveryPolicy {
    private RecoveryPolicy(){}

    /**
     * A station is protected when binding is required, disconnecting is not allowed, or the
     * disconnect lock is anything but "free".
     */
    static boolean protectedStation(DevicePolicy policy){
        return policy!=null&&(policy.flag("binding.required",false)
            ||!policy.allows("station.disconnect")||!policy.lock("station.disconnect").equals("free"));
    }

    static boolean mayRetry(DevicePolicy policy,int failures){
        // Una estación protegida siempre reintenta.
        if(protectedStation(policy)) return true;
        // Without a policy, up to 20 failures are retried.
        if(policy==null) return failures<=20;
        return policy.flag("recovery.enabled",true)
            && failures<=policy.number("recovery.maxRetries",20,1,100);
    }

    /**
     * Doubles from the first delay and stops at the cap, with the doubling limited to 2^9;
     * failures must be at least 1. With defaults of 1 s and 15 s, failure 3 waits 4000 ms and
     * failure 5 is capped at 15000 ms.
     */
    static long delayMillis(DevicePolicy policy,int failures,long legacyMillis){
        long first=policy==null?legacyMillis:1000L*policy.number("recovery.initialSeconds",1,1,60);
        long max=1000L*(policy==null?15:policy.number("recovery.maxSeconds",15,1,300));
        long delay=first*(1L<<Math.min(failures-1,9));
        return Math.min(max,delay);
    }

    /** Estación secundaria indicada por la política administrativa. */
    static final class Standby {
        final Pairing route;
        final String device,invitation;
        Standby(Pairing route,String device,String invitation){
            this.route=route; this.device=device; this.invitation=invitation;
        }
        /** Falla si la secundaria ya no coincide con la política o con la licencia del anfitrión. */
        void verifyHost(PrivateAccess access,PrivateAccess.License license) throws GeneralSecurityException {
            Standby current=secondary(access);
            if(current==null || !current.invitation.equals(invitation) || !current.device.equals(device)
                    || !device.equals(license.device))
                throw new GeneralSecurityException("La secundaria ya no está autorizada o su identidad es distinta");
        }
    }

    /**
     * Returns null unless binding is free, recovery is enabled and station and server changes are
     * unlocked. The fingerprint must be 64 lowercase hex characters that differ from this device,
     * the expiry must be later than access.now(), and the invitation must use the same transport.
     */
    static Standby secondary(PrivateAccess access) throws GeneralSecurityException {
        DevicePolicy administrative = access.administrativePolicy();
        // Solo sin asignación obligatoria, con recuperación activa y cambios de estación y servidor libres.
        if(administrative.flag("binding.required",false) || !administrative.flag("recovery.enabled",true)
                || !free(administrative,"station.change") || !free(administrative,"connection.changeServer")) return null;
        String fingerprint=administrative.text("binding.secondary",""), invitation=administrative.text("recovery.invitation","");
        if(invitation.isEmpty() || fingerprint.equals(access.own.device) || !fingerprint.matches("[a-f0-9]{64}")) return null;
        try {
            if(Long.parseLong(administrative.text("recovery.secondaryUntil","0"))<=access.now()) return null;
            Pairing pairing=Pairing.parse(invitation);
            if(pairing.online!=access.usesOnlineTransport()) return null;
            return new Standby(pairing,fingerprint,invitation);
        } catch(IllegalArgumentException ignored){ return null; }
    }

    /**
     * A key is free only when it is allowed and its lock is "free".
     */
    private static boolean free(DevicePolicy policy,String key){
        return policy.allows(key)&&policy.lock(key).equals("free");
    }
}
