/*
 * Builds short 16-bit PCM tones for push-to-talk start and end events and for status notices, and
 * passes them to injected player callbacks together with a validity check. event() drops repeated
 * start or end events by id, reads the current DevicePolicy and, when the policy permits, the
 * user's DeviceSettings, then synthesises the tone with tone(). Each sound carries the generation
 * value it was created under. reset() bumps the generation, and so does any settings change that
 * alters the preference key, so the supplier handed to a player reports false for sounds queued
 * earlier. Nothing plays until policy() has been given a non-null policy.
 */
package boki.local;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Reproduce tonos generados; nunca usa audio de terceros. */
public final class PttSoundManager {
    /**
     * Maps a tone code to its display label; an unknown code is returned as it is.
     */
    public static String label(String code){
        return switch(code){
            case "classic" -> "Radio clásico";
            case "digital" -> "Digital moderno";
            case "short" -> "Tono corto";
            case "soft" -> "Suave";
            case "double" -> "Doble beep";
            case "professional" -> "Profesional";
            case "none" -> "Sin sonido";
            default -> code;
        };
    }
    /**
     * Reverse of label(): a known label gives its code, and any other string, including a code
     * such as "classic", is returned unchanged, so tone() accepts either form.
     */
    public static String code(String label){
        for(String code:new String[]{"classic","digital","short","soft","double","professional","none"})
            if(label.equals(label(code))) return code;
        return label;
    }
    public static String[] labels(){
        return new String[]{"Radio clásico","Digital moderno","Tono corto","Suave","Doble beep","Profesional","Sin sonido"};
    }

    /**
     * player handles event and preview tones and noticePlayer handles notices; each receives the
     * PCM bytes and a supplier that tells whether the sound is still current.
     */
    private final BiConsumer<byte[],BooleanSupplier> player, noticePlayer;
    private final Map<SoundNotice,Long> lastNotice=new EnumMap<>(SoundNotice.class);
    private String current="";
    /**
     * Ids of PTT events that have already ended, kept in insertion order so the oldest can be
     * evicted.
     */
    private final Set<String> ended=new LinkedHashSet<>();
    /**
     * Sound invalidation counter; play() captures it and valid() compares it.
     */
    private long generation;
    private DeviceSettings preferences;
    private DevicePolicy policy;
    private String preferenceKey="";

    /**
     * Wraps a plain consumer so it asks the validity supplier right before accepting the data.
     */
    public PttSoundManager(Consumer<byte[]> player){
        this((data,valid)->{ if(valid.getAsBoolean()) player.accept(data); });
    }
    public PttSoundManager(BiConsumer<byte[],BooleanSupplier> player){ this(player,player); }
    public PttSoundManager(BiConsumer<byte[],BooleanSupplier> player,BiConsumer<byte[],BooleanSupplier> noticePlayer){
        this.player=player;
        this.noticePlayer=noticePlayer;
    }
    public synchronized void policy(DevicePolicy policy){ this.policy=policy; }
    /**
     * The key joins only the fields that affect sound, and null settings give an empty key, so
     * applying identical settings again does not cancel queued tones.
     */
    public synchronized void settings(DeviceSettings settings){
        String key=settings==null?"":settings.revision+":"+settings.roger+":"+settings.start
                  +":"+settings.endTone+":"+settings.startTone+":"+settings.soundVolume;
        if(!key.equals(preferenceKey)) generation++;
        preferenceKey=key;
        this.preferences=settings;
    }
    public synchronized void reset(){ current=""; ended.clear(); lastNotice.clear(); generation++; }

    /**
     * A start is ignored if its id is already current or already ended; an end is accepted only
     * for the current id and only once. The ended set is trimmed to 256 entries by removing its
     * oldest id.
     */
    public synchronized void event(PttEvent event){
        if(event.start){
            if(event.id.equals(current) || ended.contains(event.id)) return;
            current=event.id;
        } else {
            if(!event.id.equals(current) || !ended.add(event.id)) return;
            current="";
            if(ended.size()>256) ended.remove(ended.iterator().next());
        }
        DevicePolicy locked=policy;
        if(locked==null) return;
        // Priority events with the priority notice enabled play the PRIORITY notice instead of a
        // tone and skip the audience check.
        if(event.priority && locked.flag("sound.notice.priority",false)){
            notice(SoundNotice.PRIORITY);
            return;
        }
        if(!audience(locked,event)) return;
        // User preferences apply only when they were made for the same policy revision and the
        // policy allows sound changes; otherwise the policy defaults are used.
        DeviceSettings active=preferences!=null && preferences.revision==locked.revision && locked.allows("ptt.changeSounds")
                ? preferences : DeviceSettings.defaults(locked);
        if(event.start ? !active.start : !active.roger) return;
        if(event.interrupted && !locked.flag("sound.interrupted",false)) return;
        play(tone(event.start?active.startTone:active.endTone, active.soundVolume));
    }

    /**
     * "inherit" falls back to the sender or receivers flag for the event's role; otherwise only
     * "both" or the role's own name lets the sound play, so any other value mutes it.
     */
    private boolean audience(DevicePolicy policy,PttEvent event){
        String value=policy.text(event.start?"sound.startAudience":"sound.endAudience","inherit");
        if("inherit".equals(value)) return event.sender?policy.flag("sound.sender",false):policy.flag("sound.receivers",true);
        return "both".equals(value) || (event.sender?"sender":"receivers").equals(value);
    }
    /**
     * For "inherit", both flags on gives "both", one flag gives its role and neither gives "none",
     * which falls to the default label.
     */
    public static String audienceLabel(DevicePolicy policy,boolean start){
        String value=policy.text(start?"sound.startAudience":"sound.endAudience","inherit");
        if("inherit".equals(value)) {
            boolean sender=policy.flag("sound.sender",false),receiver=policy.flag("sound.receivers",true);
            value=sender?(receiver?"both":"sender"):(receiver?"receivers":"none");
        }
        return switch(value){ case "both"->"Emisor y receptores"; case "sender"->"Solo emisor";
            case "receivers"->"Solo receptores"; default->"Ninguno";
        };
    }

    /**
     * Each notice type plays at most once per second, measured with nanoTime; Long.MIN_VALUE marks
     * a type that has not played since the last reset.
     */
    public synchronized void notice(SoundNotice notice){
        DevicePolicy locked=policy;
        if(locked==null || !locked.flag("sound.notice."+notice.key,false)) return;
        long now=System.nanoTime(), previous=lastNotice.getOrDefault(notice,Long.MIN_VALUE);
        if(previous!=Long.MIN_VALUE && now-previous<1_000_000_000L) return;
        lastNotice.put(notice,now);
        play(tone(locked.text("sound.notice."+notice.key+"Tone","soft"),
                 locked.number("sound.notice."+notice.key+"Volume",35,0,100)),true);
    }

    public synchronized void preview(String label,int volume){ play(tone(label,volume)); }
    /**
     * Lists the labels of enabled notices, or a fixed text when none is enabled.
     */
    public static String noticeSummary(DevicePolicy policy){
        StringJoiner joiner=new StringJoiner(", ");
        for(SoundNotice notice:SoundNotice.values()) if(policy.flag("sound.notice."+notice.key,false)) joiner.add(notice.label);
        return joiner.length()==0?"Desactivados":joiner.toString();
    }

    private void play(byte[] data){ play(data,false); }
    /**
     * The generation and policy are captured now, so the later validity check can see whether
     * either changed before the sound is played.
     */
    private void play(byte[] data,boolean notice){
        if(data.length==0 || policy==null) return;
        long token=generation;
        DevicePolicy locked=policy;
        (notice?noticePlayer:player).accept(data,()->this.valid(token,locked));
    }

    /**
     * A sound is stale once the generation moved, the policy was removed or changed configuration,
     * audio reception is no longer allowed, or the policy's check fails for the current epoch
     * second.
     */
    private synchronized boolean valid(long token,DevicePolicy locked){
        if(token!=generation || policy==null || !policy.sameConfiguration(locked) || !policy.allows("audio.receive")) return false;
        try { policy.check(System.currentTimeMillis()/1000); return true; } catch(Exception ignored){ return false; }
    }

    /**
     * Samples are at 16 kHz, so "short" gives 960 samples (60 ms), "double" gives 2880 (180 ms)
     * and every other code gives 1920 (120 ms). A volume of 0 or less, or "none", gives an empty
     * array.
     */
    public static byte[] tone(String label,int volume){
        String code=code(label);
        if("none".equals(code) || volume<=0) return new byte[0];
        int samples="short".equals(code)?960:"double".equals(code)?2880:1920;
        byte[] out=new byte[samples*2];
        for(int i=0;i<samples;i++){
            double t=i/16_000.0,freq;
            // For "digital" the frequency term starts at 950 and grows by 1000 per second of t,
            // reaching 1070 at the last sample. "classic", "double" and unknown codes use 1050.
            if("digital".equals(code)) freq=950+1000*t;
            else if("short".equals(code)) freq=740;
            else if("soft".equals(code)) freq=620;
            else if("professional".equals(code)) freq=880;
            else freq=1050;
            // Linear fade-in and fade-out over 128 samples (8 ms) at each end to avoid clicks.
            double envelope=Math.min(1,Math.min(i/128.0,(samples-1-i)/128.0));
            if("double".equals(code)){
                // "double" repeats a 1600-sample cycle with 1120 samples of tone and the rest
                // silent, which gives bursts at samples 0–1120 and 1600–2720; each burst has its
                // own 100-sample ramps.
                int local=i%1600;
                envelope=local>1120?0:envelope*Math.min(1,Math.min(local/100.0,(1120-local)/100.0));
            }
            // Peak amplitude is 7000 scaled by the volume clamped to 0–100; at volume 50 the peak
            // is 3500.
            short sample=(short)(7000*Math.max(0,Math.min(100,volume))/100.0*envelope*Math.sin(2*Math.PI*freq*t));
            // Little-endian: the low byte comes first.
            out[2*i]=(byte)sample;out[2*i+1]=(byte)(sample>>8);
        }
        return out;
    }
    /**
     * Scales little-endian 16-bit samples by the clamped volume/100, truncating toward zero (1000
     * at volume 50 gives 500). Volume 100 returns the same array without copying. A trailing odd
     * byte is left unchanged.
     */
    public static byte[] gain(byte[] source,int volume){
        if(volume==100) return source;
        byte[] out=source.clone();
        for(int i=0;i+1<out.length;i+=2){
            short value=(short)((short)((out[i]&255)|(out[i+1]<<8))*Math.max(0,Math.min(100,volume))/100);
            out[i]=(byte)value; out[i+1]=(byte)(value>>8);
        }
        return out;
    }
}
