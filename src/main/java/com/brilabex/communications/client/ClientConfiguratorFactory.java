package com.brilabex.communications.client;

import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BrilabexClientConfigurator factory
 * 
 * Allows creation of ClientConfigurators [either from JSON objects or ValueCollections]
 */
public class ClientConfiguratorFactory {

    //Private constructor to prevent instantiation
    private ClientConfiguratorFactory() {}

    /**
     * Read configuration information from a file
     * 
     * @param filename Name of file containing client configuration information
     * 
     * @return ClientConfigurator
     * @throws IOException
     * @throws InvalidFormatException 
     */
    public static ClientConfigurator from(String filename) throws IOException, InvalidFormatException {
        // configStream stays null if the FileInputStream constructor throws, so the finally block
        // closes only a stream that was actually opened.
        InputStream configStream = null;
        ClientConfigurator configurator = null;
        
        try {
            configStream = new FileInputStream(filename);
            // The stream is closed after parsing whether or not parsing succeeds; a parse failure
            // still propagates as InvalidFormatException.
            configurator = ClientConfiguratorFactory.from(configStream);
        } finally {
            if (configStream != null) { 
                configStream.close(); 
            }
        }

        return configurator;
    }

    /**
     * Read configuration information from an input stream
     * 
     * @param in InputStream containing client configuration information
     * 
     * @return ClientConfigurator
     * @throws InvalidFormatException
     */
    public static ClientConfigurator from(InputStream in) throws InvalidFormatException {
        final JSONObject json = JSONUtilities.readJSON(in);
        return ClientConfiguratorFactory.from(json);
    }

    /**
     * Construct a new BrilabexClientConfigurator object from the given JSON object
     * 
     * @param json JSONObject containing client configuration information
     * @return ClientConfigurator
     * @throws InvalidFormatException
     */
    public static ClientConfigurator from(JSONObject json) throws InvalidFormatException {
        ClientConfigurator config = null;
        try {
            InfoTable it = InfoTable.fromJSON(json);
            config = ClientConfiguratorFactory.from(it);
        } catch ( Exception e ) {
            throw new InvalidFormatException("JSONObject is not of the correct format", e, null);
        }

        return config;
    }

    /**
     * Construct a new ClientConfigurator object from the first row of the given InfoTable
     * 
     * @param it InfoTable containing client configuration information
     * @return ClientConfigurator
     * @throws JSONException
     */
    public static ClientConfigurator from(InfoTable it) throws JSONException {
        // Only the first row is used; any further rows in the table are ignored.
        final ValueCollection vc = it.getFirstRow();
        return ClientConfiguratorFactory.from(vc);
    }

    /**
     * Construct a new ClientConfigurator using ValueCollection
     * 
     * @param vc ValueCollection containing client configuration information
     * @return ClientConfigurator
     * @throws JSONException
     */
    public static ClientConfigurator from(ValueCollection vc) throws JSONException {
        final ClientConfigurator config = new ClientConfigurator();
        initialize(vc, config);
        return config;
    }

    /**
     * Initialize a ClientConfigurator from a file
     * 
     * @param filename Name of file containing client configuration information
     * @param config Client configuration to be initialized
     * @throws IOException
     * @throws InvalidFormatException
     */
    public static void initialize(String filename, ClientConfigurator config) throws IOException, InvalidFormatException {
        // Opened outside the try, because if the constructor throws there is nothing to close.
        final InputStream configStream = new FileInputStream(filename);
        try {
            initialize(configStream, config);
        } finally {
            configStream.close();
        }
    }

    /**
     * Initialize a ClientConfigurator from an InputStream
     * 
     * @param in InputStream containing client configuration information
     * @param config Client configuration to be initialized
     * @throws InvalidFormatException
     */
    public static void initialize(InputStream in, ClientConfigurator config) throws InvalidFormatException {
        final JSONObject json = JSONUtilities.readJSON(in);
        initialize(json, config);
    }

    /**
     * Initialize a BrilabexClientConfigurator using JSON object
     * 
     * @param json JSONObject containing client configuration information
     * @param config Client configuration to be initialized
     * @throws InvalidFormatException
     */
    public static void initialize(JSONObject json, ClientConfigurator config) throws InvalidFormatException {
        try {
            InfoTable it = InfoTable.fromJSON(json);
            initialize(it, config);
        } catch ( Exception e ) {
            throw new InvalidFormatException("JSONObject is not of the correct format", e, null);
        }
    }

    /**
     * Initialize a ClientConfigurator from the first row of an InfoTable
     * 
     * @param it InfoTable containing client configuration information
     * @param config Client configuration to be initialized
     * @throws JSONException
     */
    public static void initialize(InfoTable it, ClientConfigurator config) throws JSONException {
        final ValueCollection vc = it.getFirstRow();
        initialize(vc, config);
    }

    /**
     * Initialize a ClientConfigurator using value collection
     * 
     * @param vc ValueCollection containing client configuration information
     * @param config Client configuration to be initialized
     * @throws JSONException
     */
    static void initialize(ValueCollection vc, ClientConfigurator config) throws JSONException {
        // Every absent field falls back to the default given here, so an empty row still yields a
        // fully populated configurator.
        config.setName(get(vc, "name", ""));
        config.setUri(get(vc, "uri", "http://localhost/Brilabex/WS"));
        config.setType(get(vc, "type", ""));
        config.setPipeCount(get(vc, "pipeCount", 1));
        config.setMinThreads(get(vc, "minPoolSize", 4));
        config.setMaxThreads(get(vc, "maxPoolSize", 10));
        config.setThreadTimeout(get(vc, "threadTimeout", 10000));
        config.setConnectTimeout(get(vc, "connectTimeout", 10000));
        config.setIdlePingRate(get(vc, "pingRate", 45));
        config.setPingTimeout(get(vc, "pingTimeout", 10000));
        config.setQueueSize(get(vc, "queueSize", 1000));
        config.setReconnectInterval(get(vc, "reconnectInterval", 60));
        config.ignoreSSLErrors(get(vc, "ignoreSSLErrors", false));
        config.setDutyCyclePeriod(get(vc, "dutyCyclePeriod", 120));
        config.setDutyCycleConnectedPercentage(get(vc, "dutyCycleConnectedPercentage", 100));
        
        // The proxy block is optional. Without a proxy field an empty object is used, and no proxy
        // setter is called.
        JSONObject proxyConfig = get(vc, "proxy", new JSONObject("{}"));
        // proxy_host is the only trigger. Once it is present, proxy_port must also be present and
        // be an Integer, otherwise get or the cast throws and the JSON entry points report
        // InvalidFormatException.
        if(proxyConfig.has("proxy_host")) {
        	config.setProxyHost(proxyConfig.get("proxy_host").toString());
        	config.setProxyPort((Integer)proxyConfig.get("proxy_port"));
        	
        	// A proxy user is set only when a proxy host is also set.
        	if(proxyConfig.has("proxy_user")) {
        		config.setProxyUser(proxyConfig.get("proxy_user").toString());
        	}
        }
        
        config.setSubjectCN(get(vc, "subjectCN", ""));
        config.setSubjectO(get(vc, "subjectO", ""));
        config.setSubjectOU(get(vc, "subjectOU", ""));
        config.setIssuerCN(get(vc, "issuerCN", ""));
        config.setIssuerO(get(vc, "issuerO", ""));
        config.setIssuerOU(get(vc, "issuerOU", ""));
        
        config.compressionEnabled(get(vc, "compressionEnabled", true));
        config.tunnelsEnabled(get(vc, "tunnelsEnabled", false));
        config.contentLoaderEnabled(get(vc, "contentLoaderEnabled", false));
        // 65536 is 64 KiB.
        config.setBlockSize(get(vc, "blockSize", 65536));
        config.setMaxFileSize(get(vc, "maxFileSize", 1024000000));
        config.setMaxMessageSize(get(vc, "maxMessageSize", 16384));
        config.setTimeoutCountReconnectionThreshold(get(vc, "timeoutCountReconnectionThreshold", 5));
        config.setPeriodicCertificateValidationEnabled(get(vc, "periodicCertificateValidationEnabled", true));
        config.setPeriodicCertificateValidationInterval(get(vc, "periodicCertificateValidationInterval", 3600));
    }

    /**
     * The cast throws ClassCastException when the stored value is not a Boolean, for example the
     * string "true"; this method never converts types.
     */
    private static Boolean get(ValueCollection src, String field, boolean defaultValue) {
        final Boolean value = (Boolean) src.getValue(field);
        return value == null ? defaultValue : value.booleanValue(); 
    }

    /**
     * A value stored as Long or Double is not converted either; the cast throws
     * ClassCastException.
     */
    private static Integer get(ValueCollection src, String field, int defaultValue) {
        final Integer value = (Integer) src.getValue(field);
        return value == null ? defaultValue : value.intValue();
    }

    private static String get(ValueCollection src, String field, String defaultValue) {
        final String value = (String) src.getValue(field);
        return value == null ? defaultValue : value;
    }
    
    private static JSONObject get(ValueCollection src, String field, JSONObject defaultValue) {
    	// The field must already hold a JSONObject; a JSON string is not parsed here.
    	final JSONObject value = (JSONObject) src.getValue(field);
    	return value == null ? defaultValue : value;
    }
}
