package com.brilabex.communications.client;

import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.communications.client.ClientConfigurator.Defaults;
import com.brilabex.communications.client.ClientConfigurator.Fields;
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
        config.setName(get(vc, Fields.Name, Defaults.Name));
        config.setUri(get(vc, Fields.Uri, Defaults.Uri));
        config.setType(get(vc, Fields.Type, Defaults.Type));
        config.setPipeCount(get(vc, Fields.PipeCount, Defaults.PipeCount));
        config.setMinThreads(get(vc, Fields.MinPoolSize, Defaults.MinPoolSize));
        config.setMaxThreads(get(vc, Fields.MaxPoolSize, Defaults.MaxPoolSize));
        config.setThreadTimeout(get(vc, Fields.ThreadTimeout, Defaults.ThreadTimeout));
        config.setConnectTimeout(get(vc, Fields.ConnectTimeout, Defaults.ConnectTimeout));
        config.setIdlePingRate(get(vc, Fields.PingRate, Defaults.PingRate));
        config.setPingTimeout(get(vc, Fields.PingTimeout, Defaults.PingTimeout));
        config.setQueueSize(get(vc, Fields.QueueSize, Defaults.QueueSize));
        config.setReconnectInterval(get(vc, Fields.ReconnectInterval, Defaults.ReconnectInterval));
        config.ignoreSSLErrors(get(vc, Fields.IgnoreSSLErrors, Defaults.IgnoreSSLErrors));
        config.setDutyCyclePeriod(get(vc, Fields.DutyCyclePeriod, Defaults.DutyCyclePeriod));
        config.setDutyCycleConnectedPercentage(get(vc, Fields.DutyCycleConnectedPercentage, Defaults.DutyCycleConnectedPercentage));
        
        // The proxy block is optional. Without a proxy field an empty object is used, and no proxy
        // setter is called.
        JSONObject proxyConfig = get(vc, Fields.Proxy, new JSONObject(Defaults.ProxyConfig));
        // proxy_host is the only trigger. Once it is present, proxy_port must also be present and
        // be an Integer, otherwise get or the cast throws and the JSON entry points report
        // InvalidFormatException.
        if(proxyConfig.has(Fields.ProxyHost)) {
        	config.setProxyHost(proxyConfig.get(Fields.ProxyHost).toString());
        	config.setProxyPort((Integer)proxyConfig.get(Fields.ProxyPort));
        	
        	// A proxy user is set only when a proxy host is also set.
        	if(proxyConfig.has(Fields.ProxyUser)) {
        		config.setProxyUser(proxyConfig.get(Fields.ProxyUser).toString());
        	}
        }
        
        config.setSubjectCN(get(vc, Fields.SubjectCN, Defaults.SubjectCN));
        config.setSubjectO(get(vc, Fields.SubjectO, Defaults.SubjectO));
        config.setSubjectOU(get(vc, Fields.SubjectOU, Defaults.SubjectOU));
        config.setIssuerCN(get(vc, Fields.IssuerCN, Defaults.IssuerCN));
        config.setIssuerO(get(vc, Fields.IssuerO, Defaults.IssuerO));
        config.setIssuerOU(get(vc, Fields.IssuerOU, Defaults.IssuerOU));
        
        config.compressionEnabled(get(vc, Fields.CompressionEnabled, Defaults.CompressionEnabled));
        config.tunnelsEnabled(get(vc, Fields.TunnelsEnabled, Defaults.TunnelsEnabled));
        config.contentLoaderEnabled(get(vc, Fields.ContentLoaderEnabled, Defaults.ContentLoaderEnabled));
        config.setBlockSize(get(vc, Fields.BlockSize, Defaults.BlockSize));
        config.setMaxFileSize(get(vc, Fields.MaxFileSize, Defaults.MaxFileSize));
        config.setMaxMessageSize(get(vc, Fields.MaxMessageSize, Defaults.MaxMessageSize));
        config.setTimeoutCountReconnectionThreshold(get(vc, Fields.TimeoutCountReconnectionThreshold, Defaults.TimeoutCountReconnectionThreshold));
        config.setPeriodicCertificateValidationEnabled(get(vc, Fields.PeriodicCertificateValidationEnabled, Defaults.PeriodicCertificateValidationEnabled));
        config.setPeriodicCertificateValidationInterval(get(vc, Fields.PeriodicCertificateValidationInterval, Defaults.PeriodicCertificateValidationInterval));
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
