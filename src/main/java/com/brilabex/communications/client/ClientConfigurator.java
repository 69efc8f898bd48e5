/*
 * Holds the settings a client connection uses, such as endpoint URI, thread pool sizes, timeouts,
 * ping, proxy, duty cycle, compression, file and message limits and X.509 certificate
 * requirements, with starting values taken from Defaults. setUri parses the address and copies its
 * host and port into the ProxyConfig, so the URI and the proxy settings share state.
 * compressionEnabled also writes a static block-size adjustment that every instance shares.
 * copyConfiguration builds a fresh instance and copies this one into it through the public
 * setters. getX509Requirements turns the certificate fields into a map keyed by
 * X509ValidationFields names.
 */
package com.brilabex.communications.client;

import com.brilabex.communications.client.connection.netty.AndroidKeystoreFactory;
import com.brilabex.communications.client.connection.netty.AndroidTruststoreFactory;
import com.brilabex.communications.client.proxy.ProxyConfig;
import com.brilabex.communications.common.ObjectToString;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConfigurator {

	private static final Logger LOG = LoggerFactory.getLogger(ClientConfigurator.class);

	// Keys of the X509 certificate requirements.
	@SuppressWarnings({"unused"})
	public interface X509ValidationFields {

		// Subject Common Name
		public static final String SUBJECT_CN = "subjectCN";

		// Subject Organization
		public static final String SUBJECT_O = "subjectO";

		// Subject Organization Unit
		public static final String SUBJECT_OU = "subjectOU";

		// Issuer Common Name
		public static final String ISSUER_CN = "issuerCN";

		// Issuer Organization
		public static final String ISSUER_O = "issuerO";

		// Issuer Organization Unit
		public static final String ISSUER_OU = "issuerOU";
	}

	/**
	 * Key names for the settings. SubjectCN through IssuerOU hold the same strings as the matching
	 * X509ValidationFields constants.
	 */
	public static interface Fields {

		public static final String Name = "name";
		public static final String Uri = "uri";
		public static final String Type = "type";
		public static final String AppKey = "appKey";
		public static final String PipeCount = "pipeCount";
		public static final String MinPoolSize = "minPoolSize";
		public static final String MaxPoolSize = "maxPoolSize";
		public static final String ThreadTimeout = "threadTimeout";
		public static final String ConnectTimeout = "connectTimeout";
		public static final String PingRate = "pingRate";
		public static final String PingTimeout = "pingTimeout";
		public static final String QueueSize = "queueSize";
		public static final String ReconnectInterval = "reconnectInterval";
		public static final String IgnoreSSLErrors = "ignoreSSLErrors";
		
		public static final String Proxy = "proxy";
		public static final String ProxyHost = "proxy_host";
		public static final String ProxyPort = "proxy_port";
		public static final String ProxyUser = "proxy_user";
		
		public static final String SubjectCN = "subjectCN";
		public static final String SubjectO = "subjectO";
		public static final String SubjectOU = "subjectOU";
		public static final String IssuerCN = "issuerCN";
		public static final String IssuerO = "issuerO";
		public static final String IssuerOU = "issuerOU";

		public static final String CompressionEnabled = "compressionEnabled";
		public static final String TunnelsEnabled = "tunnelsEnabled";
		public static final String ContentLoaderEnabled = "contentLoaderEnabled";
		public static final String FileTransferEnabled = "fileTransferEnabled";
		public static final String VirtualDirs = "virtualDirectories";
		public static final String DutyCyclePeriod = "dutyCyclePeriod";
		public static final String DutyCycleConnectedPercentage = "dutyCycleConnectedPercentage";
		public static final String BlockSize = "blockSize";
		public static final String MaxFileSize = "maxFileSize";
		public static final String MaxMessageSize = "maxMessageSize";
		public static final String TimeoutCountReconnectionThreshold = "timeoutCountReconnectionThreshold";
		public static final String PeriodicCertificateValidationEnabled = "periodicCertificateValidationEnabled";
		public static final String PeriodicCertificateValidationInterval = "periodicCertificateValidationInterval";
	}
	
	/**
	 * Values for the type setting. setAsSDKType, setAsConnectionServerType and
	 * setAsBrilabexServerType each assign one of these, and EMS can be assigned only through
	 * setType.
	 */
	public static class ClientTypes {
		public static final String EMS = "EMSGateway";
		public static final String SDK = "SDKGateway";
		public static final String ConnectionServer = "ConnectionServer";
		public static final String BrilabexServer = "BrilabexServer"; 
	}
	
	/**
	 * Starting values that the constructor copies into the fields. Most numbers here have no units
	 * stated, so check the code that reads them before changing one.
	 */
	public static interface Defaults {
		public static final String Name = "";
		public static final String Uri = "http://localhost/Brilabex/WS";
		@Deprecated
		public static final String AppKey = "";
		public static final String Type = "";
		public static final int PipeCount = 1;
		public static final int MinPoolSize = 4;
		public static final int MaxPoolSize = 10;
		public static final int ThreadTimeout = 10000;
		public static final int ConnectTimeout = 10000;
		public static final int PingTimeout = 10000;
		public static final int PingRate = 45;
		public static final int QueueSize = 1000;
		public static final int ReconnectInterval = 60;
		public static final boolean IgnoreSSLErrors = false;
		
		public static final String ProxyHost = "";
		public static final int ProxyPort = 3128;
		public static final String ProxyUser = "";
		public static final String ProxyConfig = "{}";
		
		public static final String SubjectCN = "";
		public static final String SubjectO = "";
		public static final String SubjectOU = "";
		public static final String IssuerCN = "";
		public static final String IssuerO = "";
		public static final String IssuerOU = "";

		public static final boolean CompressionEnabled = true;
		public static final boolean FileTransferEnabled = false;
		public static final boolean TunnelsEnabled = false;
		public static final boolean ContentLoaderEnabled = false;
		public static final String VirtualDirs = "{}";
		public static final int DutyCycleConnectedPercentage = 100;
		public static final int DutyCyclePeriod= 120;
		public static final int BlockSize = 65536;
		/**
		 * 1024000000 fits in an int, but the field that holds it is a long, so setMaxFileSize can
		 * take larger values.
		 */
		public static final int MaxFileSize = 1024000000;
		public static final int MaxMessageSize = 16384;
		public static final int TimeoutCountReconnectionThreshold = 5;
		public static final boolean PeriodicCertificateValidationEnabled = true;
		public static final int PeriodicCertificateValidationInterval =  3600;
	}

	/**
	 * Starts as a DefaultPasswordCallback. copyConfiguration passes this same object to the copy
	 * and does not duplicate it.
	 */
	private IPasswordCallback _claims;
	/**
	 * Keeps its previous value when setUri gets a string that fails to parse.
	 */
	private URI _uri;
	/**
	 * The constructor never assigns this, so it starts as Java's false.
	 * setPeriodicCertificateValidationEnabled reads it to decide whether to log a warning.
	 */
	private boolean _ignoreSSLErrors;
	private int _pipeCount;
	
	private int _connectTimeout;
	private int _minThreads;
	private int _maxThreads;
	private int _threadTimeout;
	private int _reconnectInterval;
	private int _idlePingRate;
	private int _pingTimeout;
	private int _queueSize;
    
	private String _name = null;
	private String _type = null;
	
	/**
	 * The proxy getters and setters below all forward to whichever object this holds, and setUri
	 * writes host and port into it. If setProxyConfig stores null, those methods and setUri throw
	 * NullPointerException.
	 */
	private ProxyConfig proxyConfig = null;
	
	private int _dutyCyclePeriod;
	/**
	 * Held between 0 and 100 inclusive by its setter. The constructor's value of 100 bypasses that
	 * check.
	 */
	private int _dutyCycleConnectedPercentage;
	
	private boolean _compressionEnabled;
	/**
	 * Static, so the most recent compressionEnabled call on any instance sets it: 4 when
	 * compression is on, 0 when it is off. The constructor assigns _compressionEnabled directly,
	 * so a new instance keeps whatever value an earlier instance left. For example, after one
	 * instance calls compressionEnabled(false), a new default instance still sees 0.
	 */
	public static short BlockSizeCompressionAdjustment = 4;
	
	private boolean _tunnelsEnabled;
	private boolean _contentLoaderEnabled;
		
	/**
	 * Empty strings by default. hasX509Requirements treats null and empty as the same, but
	 * getX509Requirements leaves out only nulls and keeps empty strings.
	 */
	private String _subjectCN;
	private String _subjectO;
	private String _subjectOU;
	private String _issuerCN;
	private String _issuerO;
	private String _issuerOU;
	private int _blockSize;
	
	private long _maxFileSize;
	private int _maxMessageSize;
	private int _timeoutCountReconnectionThreshold;

	/**
	 * Null unless set. copyConfiguration passes these same references to the copy.
	 */
	private AndroidKeystoreFactory _androidKeyStoreFactory;
	private AndroidTruststoreFactory _androidTrustStoreFactory;

	private boolean _periodicCertificateValidationEnabled;
	private int _periodicCertificateValidationInterval;

    /**
     * _ignoreSSLErrors and the two Android factories are not assigned here, so they keep Java
     * defaults of false and null.
     */
    public ClientConfigurator() {
    	
    	// Must be created before setUri runs, because setUri writes the parsed host and port into
    	// it.
    	proxyConfig = new ProxyConfig();
    	
        // Goes through setUri so that the proxy config also receives the host. The default URI has
        // no explicit port, so URI.getPort returns -1 and the proxy config is given -1.
        setUri(Defaults.Uri);
        _name = Defaults.Name;
        _type = Defaults.Type;
        _contentLoaderEnabled = Defaults.ContentLoaderEnabled;
        _pipeCount = Defaults.PipeCount;
        _claims = new DefaultPasswordCallback();
        _idlePingRate = Defaults.PingRate;
        _pingTimeout = Defaults.PingTimeout;
        _connectTimeout = Defaults.ConnectTimeout;
        _reconnectInterval = Defaults.ReconnectInterval;
        _minThreads = Defaults.MinPoolSize;
        _maxThreads = Defaults.MaxPoolSize;
        _threadTimeout = Defaults.ThreadTimeout;
        _queueSize = Defaults.QueueSize;
        _dutyCyclePeriod = Defaults.DutyCyclePeriod;
        _dutyCycleConnectedPercentage = Defaults.DutyCycleConnectedPercentage;
        _compressionEnabled = Defaults.CompressionEnabled;
        _tunnelsEnabled = Defaults.TunnelsEnabled;
        _contentLoaderEnabled = Defaults.ContentLoaderEnabled;
        
        _subjectCN = Defaults.SubjectCN;
        _subjectO = Defaults.SubjectO;
        _subjectOU = Defaults.SubjectOU;
        _issuerCN = Defaults.IssuerCN;
        _issuerO = Defaults.IssuerO;
        _issuerOU = Defaults.IssuerOU;
        
        _blockSize = Defaults.BlockSize;
        _maxFileSize = Defaults.MaxFileSize;
        _maxMessageSize = Defaults.MaxMessageSize;
        _timeoutCountReconnectionThreshold = Defaults.TimeoutCountReconnectionThreshold;
        _periodicCertificateValidationEnabled = Defaults.PeriodicCertificateValidationEnabled;
        _periodicCertificateValidationInterval = Defaults.PeriodicCertificateValidationInterval;
    }
    
    public int getBlockSize(){ return _blockSize; }
    public void setBlockSize(int blockSize){ _blockSize = blockSize; }

    public long getMaxFileSize(){ return _maxFileSize; }
    public void setMaxFileSize(long maxFileSize){ _maxFileSize = maxFileSize; }

    public int getMaxMessageSize(){ return _maxMessageSize; }
    public void setMaxMessageSize(int maxMessageSize) { _maxMessageSize = maxMessageSize; }

    public int getDutyCyclePeriod(){ return _dutyCyclePeriod; }
    public void setDutyCyclePeriod(int dutyCyclePeriod){ _dutyCyclePeriod = dutyCyclePeriod; }

    public int getDutyCycleConnectedPercentage(){ return _dutyCycleConnectedPercentage; }
    
    /**
     * Accepts 0 through 100 inclusive. For example, 101 or -1 throws IllegalArgumentException with
     * no message and leaves the old value in place.
     */
    public void setDutyCycleConnectedPercentage(int dutyCycleConnectedPercentage){ 
    	if(dutyCycleConnectedPercentage >= 0 && dutyCycleConnectedPercentage <= 100) 
    		_dutyCycleConnectedPercentage = dutyCycleConnectedPercentage; 
    	else
    		throw new IllegalArgumentException();
    }
    
    public int getPingTimeout() {
    	return _pingTimeout;
    }

    public IPasswordCallback getSecurityClaims() {
        return _claims;
    }

    /**
     * Returns the parsed URI object. The body throws nothing, although the signature declares
     * Exception.
     */
    public URI toUri() throws Exception {
        return _uri;
    }
    /**
     * Rebuilds the string from the parsed URI. copyConfiguration passes this result back into
     * setUri on the copy.
     */
    public String getUri() {
        return _uri.toString();
    }

    public boolean ignoreSSLErrors() {
        return _ignoreSSLErrors;
    }

    public void ignoreSSLErrors(boolean value) {
        _ignoreSSLErrors = value;
    }

    public int getPipeCount() {
        return _pipeCount;
    }

    public int getIdlePingRate() {
        return _idlePingRate;
    }

    public int getMinThreads() {
        return _minThreads;
    }

    public int getMaxThreads() {
        return _maxThreads;
    }

    public int getThreadTimeout() {
        return _threadTimeout;
    }

    public int getConnectTimeout() {
        return _connectTimeout;
    }

    public int getReconnectInterval() {
        return _reconnectInterval;
    }

    public int getQueueSize() {
        return _queueSize;
    }

    public String getName() {
    	return _name;
    }

    public String getType() {
    	return _type;
    }

    public int getTimeoutCountReconnectionThreshold(){
    	return _timeoutCountReconnectionThreshold;
    }
    
    public boolean isCompressionEnabled() {
    	return _compressionEnabled;
    }

    public boolean isTunnelsEnabled() {
    	return _tunnelsEnabled;
    }

    public boolean isContentLoaderEnabled() {
        return _contentLoaderEnabled;
    }

    public void setSecurityClaims(IPasswordCallback value) {
        _claims = value;
    }

    public void setUri(String uri) {
        try {
            _uri = new URI(uri);
            proxyConfig.setHost(_uri.getHost());
            proxyConfig.setPort(_uri.getPort());
        } catch (URISyntaxException e) {
        	LOG.error("Error creating URI: {}", e.getMessage(), e);
        }
    }
    
    public void setPipeCount(int count) {
        _pipeCount = count;
    }

    public void setIdlePingRate(int idlePingRate) {
        _idlePingRate = idlePingRate;
    }
    
    public void setPingTimeout(int pingTimeout) {
    	_pingTimeout = pingTimeout;
    }

    public void setMinThreads(int minThreads) {
        _minThreads = minThreads;
    }

    public void setMaxThreads(int maxThreads) {
        _maxThreads = maxThreads;
    }

    public void setQueueSize(int queueSize) {
        _queueSize = queueSize;
    }

    public void setThreadTimeout(int threadTimeout) {
        _threadTimeout = threadTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        _connectTimeout = connectTimeout;
    }

    public void setReconnectInterval(int reconnectInterval) {
        _reconnectInterval = reconnectInterval;
    }
    
    public void setName(String value) {
    	_name = value;
    }

    public void setType(String value) {
    	_type = value;
    }
    
    public void setAsSDKType() {    	    	
    	this.setType(ClientTypes.SDK);
    }

    public void setAsConnectionServerType() {    	    	
    	this.setType(ClientTypes.ConnectionServer);
    }
   
    public void setAsBrilabexServerType() {    	    	
    	this.setType(ClientTypes.BrilabexServer);
    }

	/**
	 * Besides setting the instance flag, this overwrites the static BlockSizeCompressionAdjustment
	 * that all instances share. true sets it to 4 and false sets it to 0.
	 */
	public void compressionEnabled(boolean enabled) {
		_compressionEnabled = enabled;
		
		if(!enabled) {
			BlockSizeCompressionAdjustment = 0;
		}
		else {
			BlockSizeCompressionAdjustment = 4;
		}
		
	}

	public void tunnelsEnabled(boolean enabled) {
		_tunnelsEnabled = enabled;
	}

	public void contentLoaderEnabled(boolean enabled) { _contentLoaderEnabled = enabled; }

	public void setTimeoutCountReconnectionThreshold(int timeoutCountReconnectionThreshold){
		_timeoutCountReconnectionThreshold = timeoutCountReconnectionThreshold;
	}

	public AndroidKeystoreFactory getAndroidKeyStoreFactory(){
		return _androidKeyStoreFactory;
	}

	public void setAndroidKeyStoreFactory(AndroidKeystoreFactory keyStoreFactory){
		_androidKeyStoreFactory = keyStoreFactory;
	}

	public AndroidTruststoreFactory getAndroidTrustStoreFactory(){
		return _androidTrustStoreFactory;
	}

	public void setAndroidTrustStoreFactory(AndroidTruststoreFactory trustStoreFactory){
		_androidTrustStoreFactory = trustStoreFactory;
	}

	/**
	 * Stores the flag even when it cannot take effect. The warning is logged only when enabling
	 * while _ignoreSSLErrors is already true, so calling ignoreSSLErrors(true) afterwards logs
	 * nothing.
	 */
	public void setPeriodicCertificateValidationEnabled( boolean enabled )
	{
		_periodicCertificateValidationEnabled = enabled;
		if( enabled && _ignoreSSLErrors ) {
			LOG.warn( "To enable periodic certificate validation set periodicCertificateValidationEnabled to true " +
							" and ignoreSSLErrors to false. Periodic certificate validation has been enabled but " +
							"it will not take effect because SSL errors are currently being ignored i.e. ignoreSSLErrors " +
							"is currently set to true." );
		}
	}

	public boolean getPeriodicCertificateValidationEnabled()
	{
		return _periodicCertificateValidationEnabled;
	}

	/**
	 * Rejects zero and negative values, so an input of 0 throws and the field keeps its old value,
	 * 3600 by default.
	 */
	public void setPeriodicCertificateValidationInterval( int interval ) {
		if( 0 >= interval ) {
			throw new IllegalArgumentException("Failed to set PeriodicCertificateValidationInterval to: " + interval
							+ "The interval must be a positive integer value greater than zero.");
		}
		_periodicCertificateValidationInterval = interval;
	}

	public int getPeriodicCertificateValidationInterval() {
		return _periodicCertificateValidationInterval;
	}

	/**
     *
     * @return
     *      the ClientConfigurator fields and values.
     */
    @Override
    public String toString() {
        // Appends each setting by name through ObjectToString. The proxy appears as the three
        // values read from the current proxyConfig, and the Android factories are left out.
        ObjectToString buf = new ObjectToString(this);
        buf .append("_claims", _claims)
                .append("_uri", _uri)
                .append("_ignoreSSLErrors", _ignoreSSLErrors)
                .append("_pipeCount", _pipeCount)
                .append("_connectTimeout", _connectTimeout)
                .append("_minThreads", _minThreads)
                .append("_maxThreads", _maxThreads)
                .append("_threadTimeout", _threadTimeout)
                .append("_reconnectInterval", _reconnectInterval)
                .append("_idlePingRate", _idlePingRate)
                .append("_pingTimeout", _pingTimeout)
                .append("_queueSize", _queueSize)
                .append("_name", _name)
                .append("_type", _type)
                .append("proxyHost", proxyConfig.getProxyHost())
                .append("proxyPort", proxyConfig.getProxyPort())
                .append("proxyUser", proxyConfig.getProxyUser())
                .append("_dutyCyclePeriod", _dutyCyclePeriod)
                .append("_dutyCycleConnectedPercentage", _dutyCycleConnectedPercentage)
                .append("_tunnelsEnabled", _tunnelsEnabled)
                .append("_contentLoaderEnabled", _contentLoaderEnabled)
                .append("_subjectCN", _subjectCN)
                .append("_subjectO", _subjectO)
                .append("_subjectOU", _subjectOU)
                .append("_issuerCN", _issuerCN)
                .append("_issuerO", _issuerO)
                .append("_issuerOU", _issuerOU)
                .append("_maxFileSize", _maxFileSize)
                .append("_blockSize", _blockSize)
                .append("_maxMessageSize", _maxMessageSize)
                .append("_timeoutCountReconnectionThreshold", _timeoutCountReconnectionThreshold)
                .append("_compressionEnabled", _compressionEnabled)
                .append("_periodicCertificateValidationEnabled", _periodicCertificateValidationEnabled)
                .append("_periodicCertificateValidationInterval", _periodicCertificateValidationInterval);
        return buf.toString();
    }
    
    public String getSubjectCN() {
    	return _subjectCN;
    }
    
    public void setSubjectCN(String subjectCN) {
    	_subjectCN = subjectCN;
    }
    
    public String getSubjectO() {
    	return _subjectO;
    }
    
    public void setSubjectO(String subjectO) {
    	_subjectO = subjectO;
    }
    
    public String getSubjectOU() {
    	return _subjectOU;
    }
    
    public void setSubjectOU(String subjectOU) {
    	_subjectOU = subjectOU;
    }
    
    public String getIssuerCN() {
    	return _issuerCN;
    }
    
    public void setIssuerCN(String IssuerCN) {
    	_issuerCN = IssuerCN;
    }
    
    public String getIssuerO() {
    	return _issuerO;
    }
    
    public void setIssuerO(String IssuerO) {
    	_issuerO = IssuerO;
    }
    
    public String getIssuerOU() {
    	return _issuerOU;
    }
    
    public void setIssuerOU(String IssuerOU) {
    	_issuerOU = IssuerOU;
    }
    
    /**
     * True when at least one of the six certificate fields is both non-null and non-empty. With
     * the default empty strings it returns false.
     */
    protected boolean hasX509Requirements() {
    	
    	return (_subjectCN != null && ! _subjectCN.isEmpty())
    			|| (_subjectO != null && ! _subjectO.isEmpty())
    			|| (_subjectOU != null && ! _subjectOU.isEmpty())
    			|| (_issuerCN != null && ! _issuerCN.isEmpty())
                || (_issuerO != null && ! _issuerO.isEmpty())
                || (_issuerOU != null && ! _issuerOU.isEmpty());
    }
    
    /**
     * Builds a new map on every call, so a caller that changes it does not change this object.
     * Keys are inserted in the order subject CN, O, OU, then issuer CN, O, OU, and only null
     * fields are skipped. With the defaults the map holds all six keys mapped to empty strings.
     */
    public Map<String,String> getX509Requirements() {
        
    	LinkedHashMap<String,String> x509Requirements = new LinkedHashMap<String, String>();
    	if(_subjectCN != null) x509Requirements.put(X509ValidationFields.SUBJECT_CN, _subjectCN);
    	if(_subjectO != null) x509Requirements.put(X509ValidationFields.SUBJECT_O, _subjectO);
    	if(_subjectOU != null) x509Requirements.put(X509ValidationFields.SUBJECT_OU, _subjectOU);
    	if(_issuerCN != null) x509Requirements.put(X509ValidationFields.ISSUER_CN, _issuerCN);
    	if(_issuerO != null) x509Requirements.put(X509ValidationFields.ISSUER_O, _issuerO);
    	if(_issuerOU != null) x509Requirements.put(X509ValidationFields.ISSUER_OU, _issuerOU);
    	
    	return x509Requirements;
    }
    
    /**
     * Starts from a new default instance and copies each setting through its setter, so the
     * setters' checks and side effects run again. The copy's compressionEnabled call resets the
     * shared static adjustment to match this instance. The periodic-validation setter runs after
     * ignoreSSLErrors, so it can log its warning again. The proxy config is duplicated through
     * ProxyConfig.copyConfiguration, while the password callback and the Android factories are
     * shared references.
     */
    public ClientConfigurator copyConfiguration() {
    	
    	ClientConfigurator config = new ClientConfigurator();
    	
    	// This writes host and port into the copy's default proxy config, but the later
    	// setProxyConfig call replaces that object. The copy's proxy settings therefore come from
    	// this instance's proxy config.
    	config.setUri(this.getUri());
    	
    	config.setName(this.getName());
    	config.setType( this.getType());
    	
    	config.setMinThreads(this.getMinThreads());
    	config.setMaxThreads(this.getMaxThreads());
    	config.setPipeCount(this.getPipeCount());
    	config.setThreadTimeout(this.getThreadTimeout());
    	config.setConnectTimeout(this.getConnectTimeout());
    	config.setIdlePingRate(this.getIdlePingRate());
    	config.setPingTimeout(this.getPingTimeout());
    	config.setReconnectInterval(this.getReconnectInterval());
    	config.setQueueSize(this.getQueueSize());
    	
    	config.setSecurityClaims(this.getSecurityClaims());
    	config.ignoreSSLErrors(this.ignoreSSLErrors());
    	
    	config.setProxyConfig(proxyConfig.copyConfiguration());
    	
    	config.setDutyCyclePeriod(this.getDutyCyclePeriod());
    	// Cannot throw here, because this instance's value already passed the same 0 to 100 check
    	// or is the default of 100.
    	config.setDutyCycleConnectedPercentage(this.getDutyCycleConnectedPercentage());
    	config.compressionEnabled(this.isCompressionEnabled());
    	config.tunnelsEnabled(this.isTunnelsEnabled());
        config.contentLoaderEnabled(this.isContentLoaderEnabled());
    	
    	config.setSubjectCN(this.getSubjectCN());
    	config.setSubjectO(this.getSubjectO());
    	config.setSubjectOU(this.getSubjectOU());
    	config.setIssuerCN(this.getIssuerCN());
    	config.setIssuerO(this.getIssuerO());
    	config.setIssuerOU(this.getIssuerOU());
    	
    	config.setBlockSize(this.getBlockSize());
    	config.setMaxFileSize(this.getMaxFileSize());
    	config.setMaxMessageSize(this.getMaxMessageSize());
    	
    	config.setTimeoutCountReconnectionThreshold(this.getTimeoutCountReconnectionThreshold());

		config.setAndroidKeyStoreFactory(this.getAndroidKeyStoreFactory());
		config.setAndroidTrustStoreFactory(this.getAndroidTrustStoreFactory());

    	config.setPeriodicCertificateValidationEnabled(this.getPeriodicCertificateValidationEnabled());
		config.setPeriodicCertificateValidationInterval(this.getPeriodicCertificateValidationInterval());
    	
    	return config;
    }
    
	/**
	 * Returns the live object, so changes made through it also apply to this configurator.
	 */
	public ProxyConfig getProxyConfig() {
		return proxyConfig;
	}

	public String getProxyHost() {
		return proxyConfig.getProxyHost();
	}

	public int getProxyPort() {
		return proxyConfig.getProxyPort();
	}

	public String getProxyUser() {
		return proxyConfig.getProxyUser();
	}

	public IPasswordCallback getProxyPassCallback() {
		return proxyConfig.getProxyPassCallback();
	}

	/**
	 * Replaces the object wholesale. Later proxy setters and setUri write into the new object, and
	 * the old one no longer affects this configurator.
	 */
	public void setProxyConfig(ProxyConfig config) {
		this.proxyConfig = config;
	}

	/**
	 * Writes into whichever ProxyConfig is current, so calling setProxyConfig afterwards discards
	 * this value.
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyConfig.setProxyHost(proxyHost);
	}

	public void setProxyPort(int proxyPort) {
		this.proxyConfig.setProxyPort(proxyPort);
	}

	public void setProxyUser(String proxyUser) {
		this.proxyConfig.setProxyUser(proxyUser);
	}

	public void setProxyPassCallback(IPasswordCallback proxyPassCallback) {
		this.proxyConfig.setProxyPassCallback(proxyPassCallback);
	}
}
