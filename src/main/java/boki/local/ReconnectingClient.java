/*
 * Keeps a LocalClient connected to a station, creating a new one after each recoverable close
 * after a delay taken from RecoveryPolicy, and sometimes routing to a secondary station that the
 * administrative policy names. Connection state changes run as tasks on the single-threaded
 * worker. Each LocalClient's callbacks are tagged with the generation at its creation, so events
 * from a replaced client are dropped. When the policy has an admin.url, a separate policy worker
 * polls for offered policies every 15 seconds and reports them as applied or installed. Outgoing
 * audio is tied to a capture token that release(), transmitting changes and closes increment, so
 * frames queued before those moments are discarded.
 */
package boki.local;

import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Reconecta según la política del equipo, con una estación secundaria opcional. */
public final class ReconnectingClient implements AutoCloseable {
    /**
     * Adds retry, policy-offer and route-aware connect callbacks whose defaults fall back to the
     * simpler LocalClient callbacks, so an implementer only has to supply retrying(int,long).
     */
    public interface Listener extends LocalClient.Listener {
        void retrying(int attempt,long delayMillis);
        default void retrying(int attempt,long delayMillis,String reason){
            retrying(attempt,delayMillis);
        }
        /** Por defecto solo notifica el cambio de política. */
        default void applyOfferedPolicy(DevicePolicy policy,Runnable reportApplied){
            policyChanged();
        }
        default void connected(boolean secondary,boolean routeChanged){ connected(); }
    }
    private final String host,code,name;
    private final Listener listener;
    private final int port;
    private final long baseDelay;
    /**
     * policyWorker runs policy polling and reports; worker runs all connection state changes and
     * outgoing audio.
     */
    private final ScheduledExecutorService policyWorker=Executors.newSingleThreadScheduledExecutor();
    private final ScheduledThreadPoolExecutor worker=new ScheduledThreadPoolExecutor(1);
    {
        // Un apagado limpio no debe esperar a reconexiones diferidas.
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }
    private volatile LocalClient client;
    private volatile boolean ready,closed;
    private volatile int connections,retries;
    private volatile ConnectionHealth.Snapshot lastHealth=ConnectionHealth.idle();
    /**
     * Incremented on release, transmitting changes and close; sendAudio compares it when the frame
     * is actually sent.
     */
    private volatile long captureToken;
    /**
     * generation, failures, started, outageReported, previousRoute and history are read and
     * written from tasks on worker.
     */
    private long generation;
    private PrivateAccess access;
    private int failures;
    private PolicySyncService policyApi;
    private boolean started,outageReported,allowSecondary;
    private String previousRoute="";
    private final ArrayDeque<String> history=new ArrayDeque<>();
    /**
     * Volatile copy of the history so health() can read it from any thread.
     */
    private volatile String historyText="";
    private final AudioDispatch receivedAudio=new AudioDispatch();
    /**
     * After close, tasks are dropped silently, and a task queued just before close checks the flag
     * again when it runs.
     */
    private void execute(Runnable task){
        if(closed) return;
        try{ worker.execute(()->{ if(!closed) task.run(); }); }
        catch(RejectedExecutionException ignored){}
    }

    /**
     * Without PrivateAccess there is no policy, no secondary, at most 20 retries and backoff from
     * a 1000 ms base.
     */
    public ReconnectingClient(String host,int port,String code,String name,Listener listener){
        this(host,port,code,name,listener,1000);
    }
    public ReconnectingClient(String host,int port,String code,String name,Listener listener,PrivateAccess access){
        this(host,port,code,name,listener,access,true);
    }
    /**
     * Requires access; allowSecondary controls whether secondary routing is considered.
     */
    public ReconnectingClient(String host,int port,String code,String name,Listener listener,PrivateAccess access,boolean allowSecondary){
        this(host,port,code,name,listener,1000);
        if(access==null) throw new IllegalArgumentException("Se requiere activación privada");
        this.access=access;
        policyApi=new PolicySyncService(access);
        this.allowSecondary=allowSecondary;
    }
    public ReconnectingClient(String host,int port,String code,String name,Listener listener,long baseDelay){
        this.host=host;this.port=port;this.code=code;this.name=name;this.listener=listener;
        this.baseDelay=baseDelay;
    }
    /**
     * Runs on the worker and only the first call has effect, guarded by started.
     */
    public void connect(){
        execute(()->{
            if(started) return;
            started=true;
            if(policy()!=null && !policy().text("admin.url","").isEmpty())
                policyWorker.scheduleWithFixedDelay(this::syncPolicy,0,15,TimeUnit.SECONDS);
            attempt();
        });
    }

    /**
     * Runs on policyWorker. Exceptions are swallowed because a task that throws stops its
     * fixed-delay schedule. The install result is applied on the worker, and only if no newer sync
     * replaced the token in the meantime.
     */
    private void syncPolicy(){
        try {
            String previousToken=access.policyToken();
            PolicySyncService api=policyApi;
            DevicePolicy fetched=api.installOffered();
            execute(()->{
                LocalClient current=client;
                if(!fetched.token.equals(access.policyToken())) return;
                // Si el token cambió, la conexión activa sincroniza la nueva política
                // antes de que el cliente aplique los ajustes.
                if(current!=null && !previousToken.equals(fetched.token)) current.synchronizePolicy();
                if(ready && current!=null && current.isReady())
                    listener.applyOfferedPolicy(fetched,()->submitReport(()->{
                        // The applied report is sent only if the same client is still current and
                        // ready when the listener confirms.
                        if(!closed && client==current && current.isReady()) api.report(fetched,"applied");
                    }));
                else {
                    // Sin conexión lista solo se notifica y se reporta como instalada.
                    listener.policyChanged();
                    submitReport(()->api.report(fetched,"installed"));
                }
            });
            access.syncAudit();
        } catch(Exception ignored){}
    }
    private void submitReport(Runnable report){
        try{ if(!closed) policyWorker.execute(report); }catch(RejectedExecutionException ignored){}
    }
    private void end(String reason){ listener.closed(reason,false); close(); }
    /**
     * Keeps the six most recent events, each prefixed with a wall-clock time.
     */
    private void record(String event){
        if(history.size()==6) history.removeFirst();
        String time=new SimpleDateFormat("HH:mm:ss",Locale.ROOT).format(new Date());
        history.addLast(time+"  "+event);
        historyText=String.join("\n",history);
    }
    private DevicePolicy policy(){ return access==null?null:access.policy(); }
    /**
     * Returns null to use the primary route. When binding is required it throws if the assigned
     * invitation no longer matches this client's host, port, code or transport. Otherwise a
     * secondary is tried only on even failure counts from 2, so failures 2 and 4 go secondary and
     * 3 and 5 go back to the primary.
     */
    private RecoveryPolicy.Standby nextStandby() throws GeneralSecurityException {
        if(access==null) return null;
        access.verify(access.own,false);
        DevicePolicy policy=policy();
        if(policy==null) return null;
        if(policy.flag("binding.required",false)){
            // Con asignación obligatoria solo se admite la estación asignada.
            if(!allowSecondary && access.own.device.equals(policy.text("binding.station",""))) return null;
            Pairing assigned=Pairing.parse(policy.text("binding.invitation",""));
            if(assigned.online!=access.usesOnlineTransport() || !host.equals(assigned.host)
                    || port!=assigned.port || !code.equals(assigned.code))
                throw new GeneralSecurityException("La asignación cambió. Conecta a la estación asignada.");
            return null;
        }
        if(!allowSecondary || failures<2 || failures%2!=0) return null;
        RecoveryPolicy.Standby standby=RecoveryPolicy.secondary(access);
        // A secondary that points at the primary route is ignored.
        if(standby==null || standby.route.host.equals(host) && standby.route.port==port
                && standby.route.code.equals(code)) return null;
        return standby;
    }
    /**
     * Checks the retry policy and picks the route. Then it creates a new LocalClient whose
     * callbacks carry a fresh ticket, so callbacks from any earlier client are ignored.
     */
    private void attempt(){
        if(failures>0 && !RecoveryPolicy.mayRetry(policy(),failures)){
            end("La política de reconexión detuvo los reintentos.");
            return;
        }
        RecoveryPolicy.Standby standby;
        try { standby=nextStandby(); }
        catch(Exception e){
            record("Recuperación detenida por la autorización del equipo");
            end(e.getMessage());
            return;
        }
        long ticket=++generation;
        ready=false;
        client=new LocalClient(new LocalClient.Listener() {
            // Moves each callback onto the worker and drops it if a newer attempt or close has
            // changed the generation.
            private void dispatch(Runnable event){
                execute(()->{ if(ticket==generation) event.run(); });
            }
            @Override public void connected(){ dispatch(()->{
                String route=standby==null?"primary":standby.device;
                // The first successful connection never counts as a route change, because
                // previousRoute starts empty.
                boolean changed=!route.equals(previousRoute) && !previousRoute.isEmpty();
                previousRoute=route;
                if(retries>0) record(standby==null ? "Escucha recuperada en la principal" : "Escucha recuperada en la secundaria");
                ready=true;
                failures=0;
                connections++;
                outageReported=false;
                listener.connected(standby!=null,changed);
                // CONNECTED only for the first connection of this client; later successes give
                // RECONNECTED.
                listener.notice(connections==1?SoundNotice.CONNECTED:SoundNotice.RECONNECTED);
            }); }
            @Override public void state(String value){ dispatch(()->listener.state(value)); }
            @Override public void participants(Roster roster){ dispatch(()->listener.participants(roster)); }
            @Override public void incoming(int member){ dispatch(()->listener.incoming(member)); }
            @Override public void ptt(PttEvent event){ dispatch(()->listener.ptt(event)); }
            @Override public void notice(SoundNotice notice){ dispatch(()->listener.notice(notice)); }
            @Override public void policyChanged(){ dispatch(listener::policyChanged); }
            @Override public void transmitting(boolean active){
                // Changing capture state invalidates audio frames queued under the previous state.
                dispatch(()->{ captureToken++; listener.transmitting(active); });
            }
            // Received audio bypasses dispatch and goes through receivedAudio onto the worker, but
            // still checks the ticket.
            @Override public void audio(byte[] pcm){
                if(closed) return;
                // Descarta el audio de conexiones anteriores.
                receivedAudio.submit(worker,()->{
                    if(!closed && ticket==generation) listener.audio(pcm);
                });
            }
            @Override public void closed(String reason){ closed(reason,true); }
            // Stores the client's final health, stops transmission and counts the failure. A
            // recoverable close within the retry policy schedules the next attempt after backoff;
            // anything else ends the client.
            @Override public void closed(String reason,boolean recoverable){
                dispatch(()->{
                ready=false;
                if(client!=null) lastHealth=client.health(false,connections,retries);
                client=null;
                captureToken++;
                listener.transmitting(false);
                failures++;
                record((standby==null?"Principal":"Secundaria")
                    +(recoverable?" · conexión interrumpida o sin respuesta":" · acceso o datos de conexión rechazados"));
                if(recoverable && RecoveryPolicy.mayRetry(policy(),failures)){
                    long delay=RecoveryPolicy.delayMillis(policy(),failures,baseDelay);
                    retries++;
                    lastHealth=new ConnectionHealth().snapshot(false,connections,retries);
                    listener.retrying(failures,delay,reason);
                    // Only one outage notice until the next successful connect: DISCONNECTED if a
                    // connection ever succeeded, ERROR if none has.
                    if(!outageReported){
                        outageReported=true;
                        listener.notice(connections>0?SoundNotice.DISCONNECTED:SoundNotice.ERROR);
                    }
                    // The delayed attempt is skipped if the client closed or another attempt
                    // replaced this one.
                    worker.schedule(()->{ if(!closed && ticket==generation) attempt(); },
                        delay,TimeUnit.MILLISECONDS);
                } else end(recoverable?"Reconexión detenida por la política. "+reason:reason);
                });
            }
        });
        if(standby==null) client.connect(host,port,code,name,access);
        else client.connect(standby.route.host,standby.route.port,standby.route.code,name,access,standby);
    }
    public void press(){ press(0); }
    /**
     * Presses are ignored until a connection is ready.
     */
    public void press(int target){
        execute(()->{ if(ready && client!=null) client.press(target); });
    }
    public void release(){
        // The token is bumped first so frames already queued from this press are not sent after
        // release.
        execute(()->{ captureToken++;if(client!=null) client.release(); });
    }
    /** Token de captura; cambia al soltar y anula los bloques de audio pendientes. */
    public long captureToken(){ return captureToken; }
    public void sendAudio(byte[] pcm){ sendAudio(pcm,captureToken); }
    /**
     * Only frames of exactly Wire.FRAME_BYTES are accepted. The copy lets callers reuse their
     * buffer, and the token is compared again when the queued send runs.
     */
    public void sendAudio(byte[] pcm,long token){
        if(!ready || closed || pcm.length!=Wire.FRAME_BYTES) return;
        // Copia el bloque antes de encolarlo.
        byte[] copy=pcm.clone();
        sentAudio.submit(worker,()->{
            if(!closed && ready && client!=null && token==captureToken) client.sendAudio(copy);
        });
    }
    private final AudioDispatch sentAudio=new AudioDispatch();
    public boolean isReady(){ return ready && !closed; }

    /** Estado de la conexión vigente con el historial de recuperación. */
    public ConnectionHealth.Snapshot health(){
        LocalClient current=client;
        ConnectionHealth.Snapshot snapshot=current==null?lastHealth:
            current.health(isReady() && current.isReady(),connections,retries);
        return snapshot.withRecoveryHistory(historyText);
    }

    /**
     * Idempotent. shutdownNow interrupts a running policy sync. The final cleanup is submitted
     * before shutdown(), so it still runs, while pending delayed reconnects are discarded by the
     * policy set at construction.
     */
    @Override public synchronized void close(){
        if(closed) return;
        closed=true;
        ready=false;
        policyWorker.shutdownNow();
        if(client!=null) lastHealth=client.health(false,connections,retries);
        worker.execute(()->{
            // Invalida las devoluciones pendientes y cierra el cliente.
            generation++;
            if(client!=null){ client.close(); client=null; }
            listener.transmitting(false);
        });
        worker.shutdown();
    }
}
