/*
 * TunnelManager keeps a map of inbound tunnels keyed by tunnel id and exposes StartTunnel and
 * CompleteTunnel as private annotated services that add and remove entries. A single-thread
 * scheduled executor is created on demand once the map holds a tunnel; it runs TunnelChecker every
 * five seconds. Each run removes closed tunnels, tunnels idle for their timeout, and, when
 * periodic certificate validation is due, tunnels whose certificate check throws. stopTunnel is
 * the single removal path, and it shuts the executor down when the map becomes empty. Every method
 * that changes the map or the executor is synchronized on the manager, so the checker and service
 * calls take turns.
 */
package com.brilabex.communications.client.things.tunnels;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.communications.common.security.PeriodicCertificateValidation;
import com.brilabex.communications.common.security.PeriodicCertificateValidationParameters;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A virtual thing that manages inbound tunnels
 * 
 */
public class TunnelManager extends VirtualThing {
    private static final Logger        LOG               = LoggerFactory.getLogger(TunnelManager.class);

    /**
     * Delays are in milliseconds: the first check runs one second after the monitor starts, then
     * every five seconds.
     */
    private static final int           INITIAL_DELAY     = 1000;
    private static final int           TUNNEL_CHECK_FREQ = 5000;
    private static final int           CLOSED_CHECK_FREQ = 10000;

    public static final String         ThingName         = "_TunnelManager_";
    /**
     * Passed unchanged to every Tunnel this manager creates.
     */
    public static final String         PATH              = "/Brilabex/WSTunnelServer";

    /**
     * Keyed by the tid supplied to StartTunnel; the concurrent map lets the checker and shutdown
     * iterate while stopTunnel removes entries.
     */
    private ConcurrentHashMap<String,Tunnel> tunnels             = new ConcurrentHashMap<String,Tunnel>();

    /**
     * Null whenever no checker is scheduled; startMonitor creates it and stopMonitor sets it back
     * to null.
     */
    private ScheduledExecutorService   monitor;
    /**
     * Written by the checker on each run so stopMonitor can tell whether it is running on the
     * checker's own thread.
     */
    private volatile Thread            checkerThread;
    private ClientConfigurator         config;

    /**
     * Construct a new TunnelManager Thing
     * 
     * @param config
     * @throws Exception 
     */
    public TunnelManager(ClientConfigurator config) throws Exception {
        this.config = config;
        super.initializeFromAnnotations();
    }


    @BrilabexServiceDefinition(
            name = "StartTunnel",
            description = "Open a tunnel to this Thing",
            category = "Tunneling",
            isPrivate = true)
    @BrilabexServiceResult(
            name = "result",
            baseType = "NOTHING")
    public void StartTunnel (@BrilabexServiceParameter(
            name = "tid",
            description = "Id of the tunnel",
            baseType = "STRING") String tid,
            @BrilabexServiceParameter(
                    name = "type",
                    description = "Type of tunnel, tcp or udp",
                    baseType = "STRING") String type,
            @BrilabexServiceParameter(
                    name = "chunksize",
                    description = "Max size of tunnel data to send",
                    baseType = "INTEGER",
                    aspects = "defaultValue:16384") Integer chunksize,
            @BrilabexServiceParameter(
                    name = "startup_timeout",                   
                    description = "How long tunnel can remain initially idle before it will be closed",
                    baseType = "INTEGER",
                    aspects = "defaultValue:90000") Integer startup_timeout,
            @BrilabexServiceParameter(
                    name = "idle_timeout",
                    description = "How long tunnel can remain idle before it will be closed",
                    baseType = "INTEGER",
                    aspects = "defaultValue:300000") Integer idle_timeout,
            @BrilabexServiceParameter(
                    name = "read_timeout", 
                    description = "Read timout on tunnel socket",
                    baseType = "INTEGER",                   
                    aspects = "defaultValue:10") Integer read_timeout,    
                    @BrilabexServiceParameter(
                            name = "connection",
                            description = "The connection parameters",
                            baseType = "JSON") JSONObject connection
            ) throws Exception {

    	// Missing or mistyped keys make org.json throw here, before the try block, so those errors
    	// reach the caller without being wrapped in TunnelException.
    	String applicationHost = connection.getString("host");
    	int applicationPort = connection.getInt("port");
    	int numConnects = connection.getInt("num_connects");
    	
        try {
            // Create the tunnel
            LOG.info("Starting tunnel with tid: " + tid + " to " + applicationHost + ":" + applicationPort);
            // With a duplicate tid the existing tunnel is kept and the Tunnel built for this call
            // is discarded.
            tunnels.putIfAbsent(tid,
            		new Tunnel(type, applicationHost, applicationPort, PATH, config, tid, startup_timeout, idle_timeout, read_timeout, chunksize, numConnects));

            // Create a tunnel monitor if necessary. Started once the tunnel is in the map, so a
            // checker that has just removed the last tunnel cannot leave this one unmonitored.
            startMonitor();
            
        } catch (Exception e) {
        	LOG.error("Start tunnel Connection interrupted", e);
            // Any failure while building the tunnel or starting the monitor is logged and rethrown
            // as a TunnelException.
            throw new TunnelException("Start tunnel Connection interrupted", e);
        }
    }


    @BrilabexServiceDefinition(
            name = "CompleteTunnel",
            description = "Stop a tunnel to this Thing",
            category = "Tunneling",
            isPrivate = true)
    @BrilabexServiceResult(
            name = "result",
            baseType = "NOTHING")
    public void CompleteTunnel (@BrilabexServiceParameter(
            name = "tid",
            description = "Id of the tunnel",
            baseType = "STRING") String tid,
            @BrilabexServiceParameter(
                    name = "start_time",
                    description = "Start time of the tunnel",
                    baseType = "DATETIME") DateTime start_time,
            @BrilabexServiceParameter(
                    name = "stop_time",
                    description = "Stop time of the tunnel",
                    baseType = "DATETIME") DateTime stop_time,
            @BrilabexServiceParameter(
                    name = "peer_name",                   
                    description = "Name of the peer connected to this tunnel",
                    baseType = "STRING") String peer_name,
            @BrilabexServiceParameter(
                    name = "connection",
                    description = "The connection parameters",
                    baseType = "JSON") JSONObject connection
            ) throws Exception
    {
        // The timing, peer and connection arguments are accepted but not used; only tid matters.
        stopTunnel(tid);
    }


    /**
     * Synchronized, so the null check and the creation cannot race, and only one executor exists
     * at a time.
     */
    private synchronized void startMonitor() {

        if (monitor == null) {
            LOG.debug("Starting tunnel monitor");

            monitor = Executors.newSingleThreadScheduledExecutor();
            // The checker is scheduled only as a task; the executor's own thread runs it, and that
            // thread is the one recorded in checkerThread.
            monitor.scheduleAtFixedRate(new TunnelChecker(config), INITIAL_DELAY, TUNNEL_CHECK_FREQ, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * Stops the tunnel monitor. Allows up to 10 seconds for the current operation to complete.
     */
    private synchronized void stopMonitor(){

        if (monitor != null) {
            LOG.debug("Stopping tunnel monitor");
            try {
                monitor.shutdown();

                // Allow up to 10 seconds for task to complete; the checker, which stops the monitor
                // when it removes the last tunnel, cannot wait for its own end.
                if(Thread.currentThread() != checkerThread && !monitor.awaitTermination(10, TimeUnit.SECONDS)){
                	monitor.shutdownNow();
                }
                
            } catch (InterruptedException e) {
                LOG.error("Exception during TunnelManager shutdown.", e);
            } finally {
                // Cleared even after an interruption so the next startMonitor builds a fresh
                // executor.
                monitor = null;
            }
        }
    }


    /**
     * A tid that is not in the map is only logged. close(true) runs only for a tunnel that is not
     * already closed, so a tunnel the checker finds closed is simply removed.
     */
    private synchronized void stopTunnel(String tID) {
        LOG.info("Stopping tunnel: " + tID);
        if (tunnels.containsKey(tID)) {

        	if (getTunnel(tID) != null && !getTunnel(tID).isClosed()){
                getTunnel(tID).close(true); // This will send a FIN
        	}
        	
        	// Remove from map
            tunnels.remove(tID);

            // Removing the last tunnel stops the monitor, so an empty manager holds no scheduler
            // thread.
            if (tunnels.size() == 0) {
                stopMonitor();
            }
        }
    }

    public Tunnel getTunnel(String tID) {
    	return tunnels.get(tID);
    }

    @Override
    public synchronized void shutdown() {
        LOG.info("Shutting down the TunnelManager");
        Iterator<Entry<String, Tunnel>> iter = tunnels.entrySet().iterator();
        while(iter.hasNext()){
        	Entry<String, Tunnel> entry = iter.next();
            stopTunnel(entry.getKey());
        }
    }


    /**
     * Runs only as a scheduled task. The certificate-validation parameters are read from the
     * configuration once, when the monitor starts.
     */
    private class TunnelChecker extends Thread {
        private ClientConfigurator config;
        private PeriodicCertificateValidationParameters periodicCertificateValidationParameters;

        public TunnelChecker(ClientConfigurator config) {
            LOG.debug("Initializing TunnelChecker.");
            this.config = config;
            this.periodicCertificateValidationParameters = new PeriodicCertificateValidationParameters(config.getPeriodicCertificateValidationEnabled(), config.getPeriodicCertificateValidationInterval(), config.ignoreSSLErrors());
        }

        @Override
        public void run() {
            LOG.debug("Checking for closed/idle tunnels");
            checkerThread = Thread.currentThread();

            // If periodic certificate validation is disabled this will always return false. If it is enabled, we check it after every interval of periodicCertificateValidationInterval
            boolean validateSSLCertificates = PeriodicCertificateValidation.isItTimeToValidateSSLCertificates(this.periodicCertificateValidationParameters);

            // Enumerate through each tunnel
            Iterator<Entry<String, Tunnel>> iter = tunnels.entrySet().iterator();
            while (iter.hasNext()) {
            	Entry<String, Tunnel> e = iter.next();
                // A closed tunnel is removed before any idle or certificate check.
                if (e.getValue().isClosed()) {
                    LOG.debug("Removing closed tunnel: {}", e.getKey());

                    stopTunnel(e.getKey());
                    continue;
                }

                long now = System.currentTimeMillis();
                long lastActive = e.getValue().getLastActiveTime().longValue();
                // Idle age in milliseconds, for example lastActive 1000 and now 301000 give
                // 300000, which with an idle timeout of 300000 closes the tunnel.
                long age = (now - lastActive);

                if (age >= e.getValue().getIdleTimeout()) {
                    LOG.debug("Closing idle tunnel: {} with age: {} ms", e.getKey(), age);
                    stopTunnel(e.getKey());
                    continue;
                }
                try{
                	if (validateSSLCertificates){
                		 // The result is not used; the check reports failure only by throwing,
                		 // which is handled below.
                		 e.getValue().isCertificateValid();
                	}
                }
                catch(Exception serverCertificateValidationOnTunnelFailure){
                    LOG.warn("Closing tunnel: {}, age: {} ms. Reason: Periodic Certificate Validation Failed.", e.getKey(), age);
                    stopTunnel(e.getKey());
                }
            }
        }
    }

}
