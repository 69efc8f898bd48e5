package com.brilabex.communications.common.endpoints.monitor;

import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.common.endpoints.EndpointConnectException;
import com.brilabex.communications.common.security.PeriodicCertificateValidation;
import com.brilabex.communications.common.security.PeriodicCertificateValidationParameters;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs on its own thread and loops until stopMonitoring() clears the flag; each pass either forces
 * a reconnect or applies the duty cycle, then sleeps REFILL_POLL ms.
 */
public final class ConnectivityMonitorTask implements Runnable {

    private static final Logger _logger = LoggerFactory.getLogger(ConnectivityMonitorTask.class);
    private static final int REFILL_POLL = 1000; //polling rate for the connection monitor

    private static final long PENDING_REQ_POLL = 200; //polling duration for checking pending requests
    private static final long PENDING_REQ_TIME = 10000; //max wait duration for pending requests before switching the duty cycle off
    private int reconnectDelayMs; //interval to wait in milliseconds before attempting a reconnect
    private int nextDelay;

    private ClientCommunicationEndpoint endpoint = null;
    private AtomicBoolean monitor;
    private AtomicLong     cycleTimeElapsed;
    private CycleParameters dutyCycleParameters;
    private PeriodicCertificateValidationParameters periodicCertificateValidationParameters;

    public ConnectivityMonitorTask(ClientCommunicationEndpoint endpoint, int reconnectDelayInSeconds) {
        _logger.debug("Initializing CommunicationEndpoint Connection Monitor...");
        setReconnectDelay(reconnectDelayInSeconds);
        this.nextDelay = 0;
        this.endpoint = endpoint;
        this.monitor = new AtomicBoolean(true);
        this.cycleTimeElapsed = new AtomicLong(0);
        dutyCycleParameters = new CycleParameters();
        this.periodicCertificateValidationParameters = new PeriodicCertificateValidationParameters();
    }

    private int getReconnectDelayInMilliseconds(){
        return this.reconnectDelayMs;
    }

    private int getReconnectDelay() {
        return this.reconnectDelayMs / 1000;
    }

    private void setReconnectDelay(int delayInSeconds) {
        reconnectDelayMs = delayInSeconds * 1000;
    }

    public void setDutyCycleParameters(int dutyCyclePeriod, int dutyCycleConnectedPercentage) {
        // The period arrives in seconds and is stored in ms; e.g. 60 s at 25% gives a 60000 ms
        // period and a 15000 ms target connected time.
        // The parameters are stored only once they pass the checks below.
        double periodMs = (dutyCyclePeriod * 1.0d)*1000.0;
        CycleParameters candidate = new CycleParameters(periodMs,dutyCycleConnectedPercentage);
        double target = candidate.getTargetConnectedTime();
        if(dutyCycleConnectedPercentage<0 || dutyCycleConnectedPercentage>100){
            throw new IllegalArgumentException("The duty cycle percentage must be between 0 and 100.");
        }
        // Both the connected and disconnected parts of the cycle must exceed one poll, or a phase
        // could pass without being seen; e.g. 60 s at 1% gives 600 ms connected, which is
        // rejected.
        if(!(dutyCycleConnectedPercentage == 100)) //no need to test if in continuous mode
            if(REFILL_POLL >= target || REFILL_POLL >= (dutyCyclePeriod*1000)-target)
                throw new IllegalArgumentException("The duty cycle period and calculated connection duration, must be greater than the connection check rate of " + REFILL_POLL);
        dutyCycleParameters.set(periodMs,dutyCycleConnectedPercentage);
    }

    /**
     * DutyCycle 'OFF' aka the disconnected state
     */
    private void dutyCycleOff() {
        //If not connected, just return.
        if(isConnected()) {
            _logger.debug("Entering duty cycle OFF");
            //let pending requests finish
            final long pendingSleepEnd = System.currentTimeMillis() + PENDING_REQ_TIME;
            try {
                while(endpoint.hasPendingRequests()){
                    //check to see if the wait has exceeded our timeout
                    if(System.currentTimeMillis() > pendingSleepEnd){
                        _logger.warn("Abandoning pending requests. Waited {} ms before switching duty cycle off." ,  PENDING_REQ_TIME);
                        // The finally block still runs on this return, so the endpoint is closed
                        // even when requests are abandoned.
                        return;
                    }
                    Thread.sleep(PENDING_REQ_POLL);
                }
            } catch (InterruptedException e) {
                _logger.warn("Interrupted while waiting for pending requests to terminate", e);
                // The flag is restored so the monitor loop sees the interrupt and stops.
                Thread.currentThread().interrupt();
            } finally{
                // Closing in finally means a timeout or interrupt still ends the ON phase.
                endpoint.close();

                // Zero delay makes the next ON phase reconnect at once instead of waiting the
                // retry delay.
                this.nextDelay = 0;
            }
        }else{
            _logger.trace("Skip entering duty cycle OFF - not connected");
        }
    }

    /**
     * DutyCycle 'ON' aka the connected state.
     */
    private void dutyCycleOn() throws InterruptedException {
        final boolean epOriginalConnectionState = isConnected();

        //if it isn't connected, connect
        if (!epOriginalConnectionState){

            if (_logger.isDebugEnabled())
                _logger.debug("Entering duty cycle ON");
            try {
                if (_logger.isInfoEnabled() && !epOriginalConnectionState) {//log that endpoint is not connected then try to connect
                    // nextDelay is in ms, so dividing by 1000 logs whole seconds, rounded down.
                    _logger.info("Endpoint not connected [name: {}, id: {}]. Attempting [re]connect in {} seconds...", endpoint.getName(), endpoint.getId(), this.nextDelay/1000);
                }
                // The first attempt and the first after a duty-cycle OFF use a zero delay; later
                // retries wait reconnectDelayMs.
                Thread.sleep(this.nextDelay);
                // Set before refillConnections(), so a failed attempt is also retried after the
                // reconnect delay.
                this.nextDelay = getReconnectDelayInMilliseconds();
                endpoint.refillConnections();
                if (_logger.isInfoEnabled() && !epOriginalConnectionState) {//check connection and log
                    if (endpoint.isConnected()) {
                        _logger.info("Endpoint reconnected [name: {}, id: {}]", endpoint.getName(), endpoint.getId());
                    } else {
                        _logger.info("Endpoint reconnection was unsuccessful [name: {}, id: {}]", endpoint.getName(), endpoint.getId());
                    }
                }
            } catch (InterruptedException e) {
                // Rethrown before the generic handler so run() can stop the monitor on interrupt.
                throw e;
            } catch (EndpointConnectException x) {
                Object[] logParams = { endpoint.getName(), endpoint.getId(), getReconnectDelay(), x.getMessage() };
                _logger.warn("Endpoint [name: {}, id: {}] ReconnectDelay [retry in: {} seconds]: {}", logParams);
            } catch (Exception x) {
                Object[] logParams = { endpoint.getName(), endpoint.getId(), getReconnectDelay(), x.getMessage() };
                _logger.warn("Endpoint [name: {}, id: {}] reconnect failed [retry in: {} seconds]: {}", logParams);
            }
        }
        else{
            _logger.trace("Skip entering duty cycle ON - already connected");

            try {
                // Certificate checks run only on an already-connected pass; a failure is logged
                // and the connection is left open.
                validateSSLCertificates();
            } catch (Exception x) {
                _logger.error("Endpoint [name: {}, id: {}] periodic certificate validation failed", endpoint.getName(), endpoint.getId(), x);
            }
        }
    }

    /**
     * Determines if the endpoint is connected
     * @return true if connected; false if not
     */
    public boolean isConnected(){
        return this.endpoint.isConnected();
    }

    public void resetDutyCycle() {
        _logger.debug("Resetting duty cycle");
        this.cycleTimeElapsed.set(0L);
    }

    public void stopMonitoring() {
        // compareAndSet makes a repeated stop harmless and lets the first caller be told apart
        // from later ones.
        boolean wasStarted = this.monitor.compareAndSet(true, false);
        if (!wasStarted) {
            _logger.debug("Tried to stop monitor, but it was already stopped.");
        }
    }

    public boolean isMonitoring() {
        return this.monitor.get();
    }

    @Override
    public void run() {
        resetDutyCycle();
        long lastIteration,duration;
        lastIteration = System.currentTimeMillis();
        while (isMonitoring()) {
            // A forced reconnect takes priority over the duty cycle; on success the cycle restarts
            // from zero, on failure monitoring ends.
            if (this.endpoint.shouldReconnect()) {
                try {
                    this.endpoint.connect();
                    _logger.info("Endpoint [id:{}] reconnection successful after reaching timeout count threshold: {}", endpoint.getId(), this.endpoint.isConnected());
                    this.endpoint.resetTimeoutCounter();
                    resetDutyCycle();
                }
                catch (Exception x) {
                    stopMonitoring();
                    _logger.error("Error occurred while reconnecting CommunicationEndpoint(s)", x);
                }
            } else {
                // A snapshot from the synchronized get() keeps period, percentage and target time
                // consistent with each other for this pass.
                HashMap<String, Double> cycleParameters = dutyCycleParameters.get();
                double dutyCyclePeriod = cycleParameters.get(CycleParameters.DUTY_CYCLE_PERIOD);
                double targetConnectedPercentage = cycleParameters.get(CycleParameters.DUTY_CYCLE_TARGET_CONNECTED_PERCENT);
                double targetConnectedTime = cycleParameters.get(CycleParameters.DUTY_CYCLE_TARGET_CONNECTED_TIME);
                try {
                    if(targetConnectedPercentage < 100.0d){
                        if (cycleTimeElapsed.doubleValue() >= targetConnectedTime) {
                            dutyCycleOff();
                        } else {
                            dutyCycleOn();
                        }

                        // When the period is used up the cycle restarts with a connected phase;
                        // lastIteration is reset so the elapsed time starts fresh.
                        if (cycleTimeElapsed.doubleValue() >= dutyCyclePeriod) {

                            resetDutyCycle();
                            lastIteration = System.currentTimeMillis();
                        }

                        // Elapsed time counts wall-clock time including the connect, close and the
                        // previous sleep, not only REFILL_POLL.
                        duration = System.currentTimeMillis() - lastIteration;
                        //keep track of elapsed time since the last iteration
                        cycleTimeElapsed.addAndGet(duration);
                        lastIteration = System.currentTimeMillis();
                    }
                    else{//100% duty cycle
                        dutyCycleOn();
                        // Keeps the start time current, should the cycle later drop below 100%.
                        lastIteration = System.currentTimeMillis();
                    }
                    // At 100% there is no elapsed-time tracking; every pass just reconnects if
                    // needed.
                    Thread.sleep(REFILL_POLL);
                }
                catch(InterruptedException x){
                    // Any exception, including interrupt, ends the loop by clearing the monitor
                    // flag.
                    stopMonitoring();
                    _logger.info("CommunicationEndpoint Monitor was interrupted, system is probably shutting down");
                }
                catch (Exception x) {
                    stopMonitoring();
                    _logger.error("Error occurred while monitoring CommunicationEndpoint(s)", x);
                }
            }
        }

        if (_logger.isInfoEnabled()) {
            _logger.info("CommunicationEndpoint Monitor - exiting");
        }
    }
    //region CycleParameters
    private class CycleParameters{
        public static final String DUTY_CYCLE_PERIOD = "period";
        public static final String DUTY_CYCLE_TARGET_CONNECTED_PERCENT =  "targetConnectedPercent";
        public static final String DUTY_CYCLE_TARGET_CONNECTED_TIME = "targetConnectedTime";
        /**
         * Two minutes, in ms.
         */
        private static final int DUTY_CYCLE_PERIOD_DEFAULT = 60*2*1000; //in milliseconds
        private static final int DUTY_CYCLE_PERCENTAGE_DEFAULT = 100;
        private double dutyCyclePeriod;
        private double dutyCycleConnectedPercentage;

        public CycleParameters(){
            this(DUTY_CYCLE_PERIOD_DEFAULT,DUTY_CYCLE_PERCENTAGE_DEFAULT);
        }

        public CycleParameters(double dutyCyclePeriod, double dutyCyclePercentage){
            this.set(dutyCyclePeriod,dutyCyclePercentage);
        }

        public synchronized void set(double dutyCyclePeriod, double dutyCycleConnectedPercentage){
            this.dutyCyclePeriod = dutyCyclePeriod;
            this.dutyCycleConnectedPercentage = dutyCycleConnectedPercentage;
        }

        public synchronized HashMap<String,Double> get(){
            HashMap<String,Double> params = new HashMap<String, Double>();
            params.put(DUTY_CYCLE_PERIOD,this.dutyCyclePeriod);
            params.put(DUTY_CYCLE_TARGET_CONNECTED_PERCENT,this.dutyCycleConnectedPercentage);
            params.put(DUTY_CYCLE_TARGET_CONNECTED_TIME,getTargetConnectedTime());
            return params;
        }
        /**
         * calculates the amount of time based on the duty cycle percentage attempted to be stayed connected
         * @return target time connected
         */
        public double getTargetConnectedTime(){
            // Values are in ms; e.g. 120000 ms at 50% gives 60000 ms.
            return this.dutyCyclePeriod*(this.dutyCycleConnectedPercentage/100.0d);
        }
    }
    //endregion CycleParameters

    //region Certificate Validation
    public void setPeriodicCertificateValidationParameters(boolean enabled, int interval, boolean ignoreSSLErrors) {
        // The interval is in seconds and must exceed one poll; e.g. 1 s equals 1000 ms and is
        // rejected, 2 s is accepted.
        if(REFILL_POLL >= interval*1000) {
          throw new IllegalArgumentException("The periodic certificate validation interval must be greater than the connection check rate of " + REFILL_POLL);
        }

        this.periodicCertificateValidationParameters.setParams(enabled, interval, ignoreSSLErrors);
    }

    private void validateSSLCertificates() throws Exception {
        if (PeriodicCertificateValidation.isItTimeToValidateSSLCertificates(this.periodicCertificateValidationParameters)) {
            this.endpoint.validateSSLCertificates();
        }
    }
    //endregion Certificate Validation
}
