package com.brilabex.communications.client.proxy;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.IPasswordCallback;
import com.brilabex.communications.common.ObjectToString;

/**
 * The server to reach and the HTTP proxy to reach it through, with the proxy's user and password
 * callback.
 */
public class ProxyConfig {

	private String _host;
	private int _port;
	private String _proxyHost;
	/**
	 * The default port stays until a constructor or setter gives another.
	 */
	private int _proxyPort = ClientConfigurator.Defaults.ProxyPort;
	private String _proxyUser;
	private IPasswordCallback _proxyPassCallback;

	/**
	 * Leaves both hosts null and the port 0, so useProxy() is false until a proxy host is set.
	 */
	public ProxyConfig() {
	}

	/**
	 * A null proxy port keeps the default one.
	 */
	public ProxyConfig(String host, int port, String proxyHost, Integer proxyPort, String proxyUser, IPasswordCallback proxyPassCallback) {
		_host = host;
		_port = port;
		_proxyHost = proxyHost;
		if (proxyPort != null) {
			_proxyPort = proxyPort.intValue();
		}
		_proxyUser = proxyUser;
		_proxyPassCallback = proxyPassCallback;
	}

	public String getHost() {
		return _host;
	}

	public void setHost(String host) {
		_host = host;
	}

	public int getPort() {
		return _port;
	}

	public void setPort(int port) {
		_port = port;
	}

	public String getProxyHost() {
		return _proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		_proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return _proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		_proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return _proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		_proxyUser = proxyUser;
	}

	public IPasswordCallback getProxyPassCallback() {
		return _proxyPassCallback;
	}

	public void setProxyPassCallback(IPasswordCallback proxyPassCallback) {
		_proxyPassCallback = proxyPassCallback;
	}

	/**
	 * A proxy is used when its host and port are set.
	 */
	public boolean useProxy() {
		// A port of 0 or below turns the proxy off even when a host is set.
		return StringUtilities.isNonEmpty(_proxyHost) && _proxyPort > 0;
	}

	/**
	 * The proxy is logged in to when a user is set.
	 */
	public boolean isAuthenticating() {
		return StringUtilities.isNonEmpty(_proxyUser);
	}

	public ProxyConfig copyConfiguration() {
		// The copy shares the same password callback object.
		return new ProxyConfig(_host, _port, _proxyHost, _proxyPort, _proxyUser, _proxyPassCallback);
	}

	@Override
	public String toString() {
		// The password callback is left out of the text.
		return new ObjectToString(this).append("host", _host).append("port", _port).append("proxyHost", _proxyHost)
			.append("proxyPort", _proxyPort).append("proxyUser", _proxyUser).toString();
	}
}
