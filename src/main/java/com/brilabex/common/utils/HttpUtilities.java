/*
 * Sends one-shot HTTP requests (GET, POST, PUT, DELETE) through Apache HttpClient and returns the
 * reply as a String, byte array, JSONObject or DOM Document. Every public request method builds
 * its own client with createHttpClient, which applies timeout, proxy, TLS and Basic or NTLM
 * credentials. Each one copies the caller's JSON headers onto the request, and a finally block
 * resets the request and closes the client. Methods that also get a context from
 * createClientContext and enablePremptiveAuthentication send Basic credentials on the first
 * request and gather cookies into a fresh store. cookiesToString and headersToString turn those
 * cookies and headers into strings that are added to the result.
 */
package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Static-only holder: apart from the logger it keeps no fields between calls, so concurrent
 * requests share no client, context or cookie store.
 */
@BrilabexExtensionApiClass(since = { 6,6 })
public final class HttpUtilities
{
	// Private constructor so the class is used only through its static methods.
	private HttpUtilities()
	{
	}

	private static final Logger _logger = LoggerFactory.getLogger(HttpUtilities.class);

	// Key under which addResponseStatus nests the status-line object in a JSON result; the next
	// three constants are the keys inside that nested object.
	public static final String RESPONSE_STATUS = "responseStatus";

	public static final String REASON_PHRASE = "reasonPhrase";

	public static final String STATUS_CODE = "statusCode";

	public static final String PROTOCOL_VERSION = "protocolVersion";

	// public constants
	public static final String COOKIES_PROPERTY = "_cookies";
	// Name used both as a JSON property (the JSON methods) and as a root-element attribute (the
	// XML methods) to echo the request headers back to the caller.
	public static final String HEADERS = "headers";
	// Header name the JSON and XML methods append after the caller's headers to state the expected
	// reply type.
	public static final String ACCEPT_HEADER = "Accept";

	/**
	 * Enable preemptive basic authentication for the host of the given URL on
	 * the given context. This is configured on each call.
	 *
	 * @param aHttpContext
	 * @param sUrl
	 * @throws MalformedURLException
	 */
	public static void enablePremptiveAuthentication(HttpClientContext aHttpContext, String sUrl) throws MalformedURLException
	{
		URL url = new URL(sUrl);
		HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

		// Create AuthCache with basic authentication for the target host
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		// Putting a BasicScheme in the auth cache for this host makes the client send Basic
		// credentials from its credentials provider on the first request, instead of waiting for a
		// 401 challenge; the provider itself is only set up in createHttpClient when both user and
		// password are non-null.
		authCache.put(targetHost, basicAuth);

		// Add AuthCache to the execution context
		aHttpContext.setAuthCache(authCache);
	}

	/**
	 * Creates a client context with its own cookie store.
	 * @return
	 */
	public static HttpClientContext createClientContext()
	{
		// Create a local instance of cookie store
		HttpClientContext context = HttpClientContext.create();
		// A new cookie store per context keeps cookies from one call out of every other call, and
		// it is the store that the cookie-appending methods read after execution.
		CookieStore cookieStore = new BasicCookieStore();

		// Bind cookie store to local context
		context.setCookieStore(cookieStore);
		// The caller owns the returned context and must pass it to execute for the cookie store
		// and any auth cache to take effect.
		return context;
	}

	@BrilabexExtensionApiMethod(since = { 6,6 })
	public static CloseableHttpClient createHttpClient(
			String sUser, String sPassword,
			Boolean bIgnoreSSL, Double dTimeout,
			Boolean bUseNTLM, String sWorkstation, String sDomain,
			Boolean bUseProxy, String sProxyHost, Integer iProxyPort, String sProxyScheme)
	{
		// Public extension-API overload; a null SSLContext lets the full overload build a
		// trust-self-signed context when bIgnoreSSL is true, and otherwise keep the builder's
		// default socket factory.
		return createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain,bUseProxy, sProxyHost, iProxyPort, sProxyScheme, null);
	}

	public static CloseableHttpClient createHttpClient(
			String sUser, String sPassword,
			Boolean bIgnoreSSL, Double dTimeout,
			Boolean bUseNTLM, String sWorkstation, String sDomain,
			Boolean bUseProxy, String sProxyHost, Integer iProxyPort, String sProxyScheme, SSLContext sslContext)
	{
		try
		{
			// Null defaults: 60 seconds of timeout, certificate checking kept on, and plain "http"
			// as the proxy scheme.
			if (dTimeout == null) {
				dTimeout = 60.0d;
			}

			if (bIgnoreSSL == null) {
				bIgnoreSSL = false; // default is to verify certificates
			}

			if (sProxyScheme == null) {
				sProxyScheme = "http";
			}

			// Seconds to milliseconds, truncated by the int cast: 2.5 becomes 2500, the 60.0
			// default becomes 60000, and anything under 0.001 becomes 0. The same value is used
			// for both the connect and the socket timeout.
			int iTimeout = (int)(dTimeout * 1000);
			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
			// Build specific request configuration - set connect and socket timeouts
			RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
					.setConnectTimeout(iTimeout)
					.setSocketTimeout(iTimeout);

			// configure the proxy if it is set to be used
			if (bUseProxy == null) {
				bUseProxy = false;
			}

			// The proxy is used only when the flag is true, the host is non-empty and a port is
			// given; if any of these is missing, the request goes direct with no warning.
			if (bUseProxy && StringUtilities.isNonEmpty(sProxyHost) && iProxyPort != null)
			{
				HttpHost httpProxyHost = new HttpHost(sProxyHost, iProxyPort.intValue(), sProxyScheme);
				requestConfigBuilder.setProxy(httpProxyHost);
			}

			RequestConfig requestConfig = requestConfigBuilder.build();
			httpClientBuilder.setDefaultRequestConfig(requestConfig);

			// A context the caller passes in wins. Only when none was passed and SSL checks are
			// off is one built here, with no key or trust store and a self-signed trust strategy.
			if (sslContext == null && bIgnoreSSL) {
				sslContext = createSslContext(null, null, null, null, bIgnoreSSL);
			}

			// With no context, no custom socket factory is installed, so HttpClientBuilder keeps
			// its own default TLS setup.
			if (sslContext != null) {
				SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(
						sslContext, bIgnoreSSL ? new DefaultHostnameVerifier() : null);
				httpClientBuilder.setSSLSocketFactory(sslConnectionFactory);
			}

			// Credentials are registered only when both user and password are non-null;
			// AuthScope.ANY offers them to any host, port and realm that asks.
			if (sUser != null && sPassword != null)
			{
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				if (bUseNTLM != null && bUseNTLM)
				{
					// A null workstation or domain becomes an empty string before the
					// NTCredentials are built.
					if (sWorkstation == null) {
						sWorkstation = "";
					}
					if (sDomain == null) {
						sDomain = "";
					}
					credsProvider.setCredentials(AuthScope.ANY,
							new NTCredentials(sUser, sPassword, sWorkstation, sDomain));
				}
				else
				{
					credsProvider.setCredentials(AuthScope.ANY,
							new UsernamePasswordCredentials(sUser, sPassword));
				}
				
				// Without this call, the client has no credentials provider, and the preemptive
				// Basic scheme from enablePremptiveAuthentication has nothing to send.
				httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
			}

			return httpClientBuilder.build();
		}
		catch (Exception e)
		{
			// Every exception from client setup, including the SSL context build, is rethrown
			// unchecked, so callers of createHttpClient handle no checked exceptions from it.
			throw new RuntimeException(e);
		}
	}

	// Returns null when neither store path is given and bIgnoreSSL is not true, because the
	// builder step then creates nothing.
	public static SSLContext createSslContext(String keyStorePath, String keyStorePassword, String trustStorePath,
			String trustStorePassword, Boolean bIgnoreSSL) throws Exception {
		SSLContextBuilder sslContextBuilder = createSslContextBuilder(bIgnoreSSL, keyStorePath, keyStorePassword,
				trustStorePath, trustStorePassword);
		return sslContextBuilder != null ? sslContextBuilder.build() : null;
	}

	private static SSLContextBuilder createSslContextBuilder(
			Boolean bIgnoreSSL, String keyStorePath, String keyStorePassword, String trustStorePath,
			String trustStorePassword) throws Exception
	{
		SSLContextBuilder sslContextBuilder = null;

		// Each store is loaded only when its path is non-blank; a blank or null path gives a null
		// store here, not an error.
		KeyStore keyStore = getKeyStore(keyStorePath, keyStorePassword);
		KeyStore trustStore = getKeyStore(trustStorePath, trustStorePassword);

		// A builder is created only when there is some key material, trust material or a request
		// to ignore SSL; otherwise null is returned and the default TLS setup stays in place.
		if (keyStore != null || trustStore != null || (bIgnoreSSL != null && bIgnoreSSL))
		{
			sslContextBuilder = new SSLContextBuilder();

			if (keyStore != null) {
				// keyStorePassword must be non-null whenever a key store was loaded, because it is
				// turned into a char array here to unlock the private keys.
				sslContextBuilder.loadKeyMaterial(keyStore, keyStorePassword.toCharArray());
			}

			// When bIgnoreSSL is true, TrustSelfSignedStrategy accepts any chain of length one, so
			// self-signed server certificates pass; a null trust store is handed to the library as
			// is.
			sslContextBuilder.loadTrustMaterial(trustStore, (bIgnoreSSL != null && bIgnoreSSL) ? new TrustSelfSignedStrategy()	: null);
		}

		return sslContextBuilder;
	}

	private static KeyStore getKeyStore(String keyStorePath, String keyStorePassword)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keystore = null;

		// isBlank screens out null, empty and whitespace-only paths, so no file lookup is
		// attempted for them.
		if (!StringUtilities.isBlank(keyStorePath))
		{
			File keyStoreFile = new File(keyStorePath);
			// A null password is passed on as a null char array, which KeyStore.load accepts and
			// which skips the integrity check.
			keystore = loadKeyStore(keyStoreFile, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
		}

		return keystore;
	}

	private static KeyStore loadKeyStore(File keystoreFile, char[] keystorePwd)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if(keystoreFile == null) {
			return null;
		}

		// The file is always read as a JKS store, whatever its extension.
		KeyStore keystore = KeyStore.getInstance("JKS");
		InputStream is = null;

		try {
			is = new FileInputStream(keystoreFile);
			keystore.load(is, keystorePwd);
		}
		finally {
			// The stream is closed in finally, so a failed load still releases the file handle;
			// the load exception itself still reaches the caller.
			closeQuietly(is);
		}

		return keystore;
	}

	private static void closeQuietly(InputStream closeable) {
		try {
			if(closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			// A close failure is logged and swallowed, so it cannot hide the result or exception
			// of the load.
			_logger.error("ERROR Closing InputStream - {}", ioe.getMessage());
		}
	}

	private static void logErrorIfHeaderIsMalformed(JSONObject oHeaders) {
		// an empty headers object usually means the headers could not be constructed
		if (oHeaders != null && oHeaders.length() == 0) {
			_logger.error("Error constructing headers JSONObject");
		}
	}

	public static String GetCookies(String sUrl, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Double dTimeout, Boolean bUseNTLM, String sWorkstation,
			String sDomain, Boolean bUseProxy, String sProxyHost, Integer iProxyPort, String sProxyScheme) throws Exception
	{
		// Convenience overload: a null SSLContext is passed on, so the TLS setup depends only on
		// bIgnoreSSL.
		return GetCookies(sUrl, sUser, sPassword, oHeaders, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation,sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme, null);
	}

	public static String GetCookies(String sUrl, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Double dTimeout, Boolean bUseNTLM, String sWorkstation, String sDomain,
			Boolean bUseProxy, String sProxyHost, Integer iProxyPort, String sProxyScheme, SSLContext sslContext) throws Exception
	{
		// A new client per call, closed in the outer finally; there is no connection reuse between
		// calls.
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme, sslContext);
		HttpGet get = new HttpGet(sUrl);

		// Stays empty if execute throws, but in that case the exception propagates and this value
		// is never returned.
		String cookieResult = new String();
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				// JSON keys are unique, so each header name is added once. Non-string values are
				// sent in their toString form, for example the number 5 is sent as "5".
				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					get.addHeader(headerName, headerValue);
				}
			}

			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			// Replaces the store that createClientContext attached with a new empty one, so the
			// cookies returned reflect only what this request set.
			httpContext.setCookieStore(new BasicCookieStore());
			// The response body is never read; only the cookies the client stored while handling
			// the reply are used.
			CloseableHttpResponse resp = httpClient.execute(get, httpContext);
			try
			{
				// For cookies sid=abc and lang=en the result is "sid=abc; lang=en"; if no cookies
				// were set, it is an empty string.
				cookieResult = HttpUtilities.cookiesToString(httpContext.getCookieStore().getCookies());
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				// Reset failures are logged at info and swallowed so that httpClient.close() below
				// still runs.
				get.reset();
			}
			catch (Exception eRelease) {
				_logger.info("GetCookies ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return cookieResult;
	}

	public static void Delete(String sUrl, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout,
			Boolean bUseNTLM, String sWorkstation, String sDomain,
			Boolean bUseProxy, String sProxyHost, Integer iProxyPort, String sProxyScheme) throws Exception
	{
		// bWithcookies is not read here; the reply status is not checked either, so the method
		// returns normally whatever status the server sends back.
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);
		HttpDelete delete = new HttpDelete(sUrl);

		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					delete.addHeader(headerName, headerValue);
				}
			}

			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			// The context carries the preemptive Basic scheme; the response is closed straight
			// away without reading its body.
			CloseableHttpResponse resp = httpClient.execute(delete, httpContext);
			resp.close();
		}
		finally
		{
			try {
				delete.reset();
			}
			catch (Exception eRelease) {
				_logger.info("Delete ERROR, exception caught resetting HttpDelete: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
	}

	public static Document LoadXML(String sUrl, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout, Boolean bUseNTLM,
			String sWorkstation, String sDomain, Boolean bUseProxy, String sProxyHost,
			Integer iProxyPort, String sProxyScheme) throws Exception
	{
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);
		Document doc = null;
		HttpGet get = new HttpGet(sUrl);

		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);
				
				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					get.addHeader(headerName, headerValue);
				}
			}

			// ensure XML is expected
			get.addHeader(ACCEPT_HEADER, "text/xml");

			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			CloseableHttpResponse resp = httpClient.execute(get, httpContext);
			try
			{
				// special handling for no content (204) results
				if (resp.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode())
				{
					// A 204 reply has no body to parse, so an empty document from XMLUtilities is
					// returned instead.
					doc = XMLUtilities.createDocument();
				}
				else
				{
					DocumentBuilder dBuilder = XMLUtilities.createDocumentBuilder();
					// Every entity lookup during the parse is routed to GenericEntityResolver
					// instead of the parser's default resolution.
					dBuilder.setEntityResolver(new GenericEntityResolver());

					doc = dBuilder.parse(resp.getEntity().getContent());
				}

				// append cookies if asked
				if (bWithcookies)
				{
					// bWithcookies is unboxed here, so a null value throws NullPointerException
					// once the reply has been parsed.
					String cookieResult = HttpUtilities.cookiesToString(httpContext.getCookieStore().getCookies());
					// The cookie string is stored as an attribute on the root element, for example
					// _cookies="sid=abc; lang=en".
					doc.getDocumentElement().setAttribute(COOKIES_PROPERTY, cookieResult);
				}

				// append headers
				doc.getDocumentElement().setAttribute(HEADERS, HttpUtilities.headersToString(oHeaders));
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				get.reset();
			}
			catch (Exception eRelease) {
				_logger.info("LoadXML ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return doc;
	}

	public static String LoadText(String sUrl, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout, Boolean bUseNTLM,
			String sWorkstation, String sDomain, Boolean bUseProxy, String sProxyHost,
			Integer iProxyPort, String sProxyScheme, boolean bAppendHeader) throws Exception
	{
		// Same request pattern as the other GET methods, but the body is returned as raw text with
		// optional cookie and header strings added around it.
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);

		// get content as text
		HttpGet get = new HttpGet(sUrl);

		String result = "";
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);
				
				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					get.addHeader(headerName, headerValue);
				}
			}
			
			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			CloseableHttpResponse resp = httpClient.execute(get, httpContext);
			try
			{
				result = StringUtilities.readFromStream(resp.getEntity().getContent(), true);
				if (bWithcookies) {
					String cookieResult = HttpUtilities.cookiesToString(httpContext.getCookieStore().getCookies());
					// With cookie sid=abc and body "ok" the result becomes "sid=abc;ok"; the
					// separator is a semicolon, unlike the caret used by PostText.
					result = cookieResult + ";" + result;
				}
				if (oHeaders != null && bAppendHeader) {
					// Headers are appended only when bAppendHeader is true and headers were given:
					// with {"X-A":"1"} the result "sid=abc;ok" becomes "sid=abc;ok;X-A=1".
					result = result + ";" + HttpUtilities.headersToString(oHeaders);
				}
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				get.reset();
			}
			catch (Exception eRelease) {
				_logger.info("LoadText ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return result;
	}

	public static byte[] LoadBinary(String sUrl, String sUser, String sPassword,
			JSONObject oHeaders, Boolean bIgnoreSSL, Double dTimeout, Boolean bUseNTLM,
			String sWorkstation, String sDomain, Boolean bUseProxy, String sProxyHost,
			Integer iProxyPort, String sProxyScheme) throws Exception
	{
		// This method makes no client context, so there is no preemptive Basic authentication and
		// no per-call cookie store; credentials are sent only if the server challenges.
		CloseableHttpClient httpClient = HttpUtilities.createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);
		HttpGet get = new HttpGet(sUrl);
		byte[] result = new byte[0];
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					get.addHeader(headerName, headerValue);
				}
			}

			CloseableHttpResponse resp = httpClient.execute(get);
			try
			{
				// The whole body is read into memory before the response is closed.
				result = StreamUtilities.readStreamToByteArray(resp.getEntity().getContent());
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				get.reset();
			}
			catch (Exception eRelease) {
				_logger.info("LoadBinary ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return result;
	}

	public static JSONObject LoadJSON(String sUrl, JSONObject jParams, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout) throws Exception
	{
		// The parameters are sent in the query string of the GET.
		URIBuilder uriBuilder = new URIBuilder(sUrl);
		if (jParams != null)
		{
			Iterator<String> iParams = jParams.keys();
			while (iParams.hasNext())
			{
				String paramName = iParams.next();
				// addParameter keeps any query already in sUrl and appends after it; non-string
				// values are sent in their toString form.
				uriBuilder.addParameter(paramName, jParams.get(paramName).toString());
			}
		}
		// NTLM, proxy settings and bAddRespStatus are all passed as null, so this overload makes a
		// direct, non-NTLM request with no status block.
		return LoadJSON(uriBuilder.toString(), sUser, sPassword, oHeaders,
		bIgnoreSSL, bWithcookies, dTimeout, null, null,null, null,null, null, null);
	}

	public static JSONObject LoadJSON(String sUrl, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout, Boolean bUseNTLM,
			String sWorkstation, String sDomain, Boolean bUseProxy, String sProxyHost,
			Integer iProxyPort, String sProxyScheme) throws Exception
	{
		// Fixes bAddRespStatus to false, so the result holds no responseStatus entry.
		return LoadJSON(sUrl, sUser, sPassword, oHeaders,
		bIgnoreSSL, bWithcookies, dTimeout, bUseNTLM, 
		sWorkstation, sDomain, bUseProxy, sProxyHost,
		iProxyPort, sProxyScheme, false);
	}

	public static JSONObject LoadJSON(String sUrl, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout, Boolean bUseNTLM,
			String sWorkstation, String sDomain, Boolean bUseProxy, String sProxyHost,
			Integer iProxyPort, String sProxyScheme, Boolean bAddRespStatus) throws Exception
	{
		// Full GET-JSON path: every overload ends here. The flow is headers, then Accept:
		// application/json, then a preemptive-auth context, then a body parsed by JSONUtilities.
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);
		HttpGet get = new HttpGet(sUrl);
		JSONObject json = null;
		try
		{

			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					get.addHeader(headerName, headerValue);
				}
			}

			// ensure JSON is expected
			get.addHeader(ACCEPT_HEADER, "application/json");

			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			CloseableHttpResponse resp = httpClient.execute(get, httpContext);
			try
			{
				// special handling for no content results
				if (resp.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode())
				{
					// A 204 reply gives an empty JSON object, so a body-less reply is not parsed
					// as JSON.
					json = JSONUtilities.createJSON();
				}
				else
				{
					String result = StringUtilities.readFromStream(resp.getEntity().getContent(), true);
					// A non-204 body that is not valid JSON throws from readJSON, and the finally
					// blocks still close the response and the client.
					json = JSONUtilities.readJSON(result);
				}

				// append cookies if asked
				if (bWithcookies) {
					String cookieResult = HttpUtilities.cookiesToString(httpContext.getCookieStore().getCookies());
					// The cookie string is stored under "_cookies" next to the reply's own keys,
					// overwriting any reply property with that name.
					json.put(COOKIES_PROPERTY, cookieResult);
				}

				// append headers if provided
				if (oHeaders != null) {
					// The caller's header object is nested as is under "headers", overwriting any
					// reply property with that name.
					json.put(HEADERS, oHeaders);
				} else {
					// An empty string keeps the "headers" key present even when no headers were
					// given, so readers of the result can rely on the key.
					json.put(HEADERS, "");
				}

				//Only add response status if we've been told
				addResponseStatus(bAddRespStatus, json, resp);
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				get.reset();
			}
			catch (Exception eRelease) {
				_logger.info("LoadJSON ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return json;
	}

	public static String PostText(String sUrl, String sContent, String sContentType, String sUser, String sPassword,
			JSONObject oHeaders, Boolean bIgnoreSSL, Boolean bWithcookies,
			Double dTimeout, Boolean bUseNTLM, String sWorkstation, String sDomain,
			Boolean bUseProxy, String sProxyHost, Integer iProxyPort, String sProxyScheme) throws Exception
	{
		// The client is built before sContentType is defaulted, but both steps use only the
		// arguments, so their order does not change the request.
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, 
			sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);
		
		// A null or empty content type becomes text/plain; the UTF-8 charset is added to whichever
		// type is used.
		if (StringUtilities.isNullOrEmpty(sContentType))
		{
			sContentType = "text/plain";
		}

		HttpPost post = new HttpPost(sUrl);

		String result = new String();
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}

			if (sContent != null)
			{
				// With null content no entity is set, and the POST is sent with no body.
				post.setEntity(new StringEntity(sContent, ContentType.create(sContentType,RESTAPIConstants.getUTF8Charset())));
			}

			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			CloseableHttpResponse resp = httpClient.execute(post, httpContext);
			try
			{
				result = StringUtilities.readFromStream(resp.getEntity().getContent(), true);

				if (bWithcookies)
				{
					String cookieResult = HttpUtilities.cookiesToString(httpContext.getCookieStore().getCookies());
					// Cookies come first with a caret separator: cookie sid=abc and body "ok" give
					// "sid=abc^ok".
					result = cookieResult + "^" + result;
				}

				if (oHeaders != null)
				{
					// Unlike LoadText there is no flag here: headers are appended whenever they
					// were given, for example "sid=abc^ok^X-A=1".
					result = result + "^" + HttpUtilities.headersToString(oHeaders);
				}
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				post.reset();
			}
			catch (Exception eRelease) {
				_logger.info("PostText ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return result;
	}

	public static byte[] PostImage(String sUrl, byte[] content, String sContentType, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Double dTimeout, Boolean bUseNTLM, String sWorkstation, String sDomain,
			Boolean bUseProxy, String sProxyHost, Integer iProxyPort, String sProxyScheme) throws Exception
	{
		// Returns an empty array only when the method returns without reading a body; otherwise
		// the reply bytes replace it.
		byte[] result = new byte[0];
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);

		HttpPost post = new HttpPost(sUrl);
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}

			if (content != null)
			{
				// A given content type gets the UTF-8 charset added; with none, the byte entity is
				// sent without a Content-Type of its own.
				if (StringUtilities.isNonEmpty(sContentType)) {
					post.setEntity(new ByteArrayEntity(content, ContentType.create(sContentType, RESTAPIConstants.getUTF8Charset())));
				} else {
					post.setEntity(new ByteArrayEntity(content));
				}
			}

			// No context is passed, so there is no preemptive Basic authentication and no cookie
			// capture for this call.
			CloseableHttpResponse resp = httpClient.execute(post);
			try
			{
				result = StreamUtilities.readStreamToByteArray(resp.getEntity().getContent());
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				post.reset();
			}
			catch (Exception eRelease) {
				_logger.info("PostImage ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return result;
	}

	public static JSONObject PostMultipart(String sUrl, HttpEntity httpEntity, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Double dTimeout, Boolean bUseNTLM, String sWorkstation, String sDomain,
			Boolean bUseProxy, String sProxyHost, Integer iProxyPort, String sProxyScheme) throws Exception
	{
		// The empty JSON set here is always replaced by the parsed body when the call succeeds; if
		// it fails, the exception propagates instead.
		JSONObject result = JSONUtilities.createJSON();
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM,
				sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);

		HttpPost post = new HttpPost(sUrl);

		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();

				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}

			// The caller builds the entity, multipart or otherwise, and it is sent as given; its
			// content type and boundary come from that entity.
			post.setEntity(httpEntity);

			// try-with-resources closes the response even when reading or parsing the body throws.
			try (CloseableHttpResponse resp = httpClient.execute(post))
			{
				String stringResult = StringUtilities.readFromStream(resp.getEntity().getContent(), true);
				result = JSONUtilities.readJSON(stringResult);
			}
		}
		finally
		{
			try {
				post.reset();
			}
			catch (Exception eRelease) {
				_logger.info("PostFile ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return result;
	}

	public static byte[] PostBinary(String sUrl, byte[] content, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Double dTimeout, Boolean bUseNTLM, String sWorkstation, String sDomain,
			Boolean bUseProxy, String sProxyHost, Integer iProxyPort, String sProxyScheme) throws Exception
	{
		// The byte entity carries no content type; set one through oHeaders if the server needs
		// it.
		byte[] result = new byte[0];
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);

		HttpPost post = new HttpPost(sUrl);
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}

			if (content != null)
			{
				// A null content leaves the POST without a body.
				post.setEntity(new ByteArrayEntity(content));
			}

			CloseableHttpResponse resp = httpClient.execute(post);
			try
			{
				result = StreamUtilities.readStreamToByteArray(resp.getEntity().getContent());
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				post.reset();
			}
			catch (Exception eRelease) {
				_logger.info("PostBinary ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return result;
	}

	public static JSONObject PostJSON(String sUrl, JSONObject oContent, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout) throws Exception
	{
		// Shorthand with no NTLM and no proxy; it delegates through the overload that adds
		// bAddRespStatus=false.
		return PostJSON(sUrl, oContent, sUser, sPassword, oHeaders,
		bIgnoreSSL, bWithcookies, dTimeout, null, null, null,
		null, null, null, null);
	}

	public static JSONObject PostJSON(String sUrl, JSONObject oContent, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout, Boolean bUseNTLM,
			String sWorkstation, String sDomain, Boolean bUseProxy, String sProxyHost,
			Integer iProxyPort, String sProxyScheme) throws Exception
	{
		// Fixes bAddRespStatus to false, so no responseStatus block is added to the result.
		return PostJSON(sUrl, oContent, sUser, sPassword, oHeaders,
		bIgnoreSSL, bWithcookies, dTimeout, bUseNTLM, 
		sWorkstation, sDomain, bUseProxy, sProxyHost,
		iProxyPort, sProxyScheme, false);
	}

	public static JSONObject PostJSON(String sUrl, JSONObject oContent, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout, Boolean bUseNTLM,
			String sWorkstation, String sDomain, Boolean bUseProxy, String sProxyHost,
			Integer iProxyPort, String sProxyScheme, Boolean bAddRespStatus) throws Exception
	{
		// Stays null only if an exception is thrown before parsing; on success it is either the
		// parsed body or an empty object for 204.
		JSONObject json = null;
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM,
				sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);
		HttpPost post = new HttpPost(sUrl);
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);
				
				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}

			// ensure JSON is expected
			post.addHeader(ACCEPT_HEADER, "application/json");

			// The body is serialised by JSONUtilities.writeJSON and sent as application/json in
			// UTF-8; a null oContent sends no body.
			if (oContent != null)
			{
				post.setEntity(new StringEntity(JSONUtilities.writeJSON(oContent),
						ContentType.create("application/json",RESTAPIConstants.getUTF8Charset())));
			}

			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			CloseableHttpResponse resp = httpClient.execute(post, httpContext);
			try
			{
				// special handling for no content HTTP status (204)
				if (resp.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode())
				{
					// A 204 reply gives an empty JSON object, so no body read or parse is tried.
					json = JSONUtilities.createJSON();
				}
				else
				{
					String result = StringUtilities.readFromStream(resp.getEntity().getContent(), true);
					json = JSONUtilities.readJSON(result);
				}

				// append cookies if asked
				if (bWithcookies)
				{
					String cookieResult = HttpUtilities.cookiesToString(httpContext.getCookieStore().getCookies());
					// bWithcookies is unboxed here, so it must be non-null; the cookie string
					// overwrites any "_cookies" key in the reply.
					json.put(COOKIES_PROPERTY, cookieResult);
				}

				// append headers if provided
				if (oHeaders != null) {
					// As with LoadJSON, the key is always written: the caller's header object, or
					// an empty string when none was given.
					json.put(HEADERS, oHeaders);
				} else {
					json.put(HEADERS, "");
				}

				//Only add response status if we've been told
				addResponseStatus(bAddRespStatus, json, resp);
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				post.reset();
			}
			catch (Exception eRelease) {
				_logger.info("PostJSON ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return json;
	}

	private static void addResponseStatus(Boolean bAddRespStatus, JSONObject json, CloseableHttpResponse resp) throws JSONException {
		// Null or false adds nothing. True adds, for example,
		// {"responseStatus":{"protocolVersion":HTTP/1.1,"statusCode":200,"reasonPhrase":"OK"}} to
		// the result.
		if (bAddRespStatus != null && bAddRespStatus) {
			JSONObject respStatus = JSONUtilities.createJSON();
			StatusLine responseStatus = resp.getStatusLine();
			// The ProtocolVersion object itself is stored, not a pre-built string, so its form
			// when written out depends on the JSON library.
			respStatus.put(PROTOCOL_VERSION, responseStatus.getProtocolVersion());
			respStatus.put(STATUS_CODE, responseStatus.getStatusCode());
			respStatus.put(REASON_PHRASE, responseStatus.getReasonPhrase());
			json.put(RESPONSE_STATUS, respStatus);
		}
	}

	// XML POST: the document is serialised as a text/xml body, and the reply is parsed into a new
	// Document that gets the cookie and header attributes.
	public static Document PostXML(String sUrl, Document oContent, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout, Boolean bUseNTLM,
			String sWorkstation, String sDomain, Boolean bUseProxy, String sProxyHost,
			Integer iProxyPort, String sProxyScheme) throws Exception
	{
		Document doc = null;

		CloseableHttpClient httpClient = HttpUtilities.createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);

		HttpPost post = new HttpPost(sUrl);
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					post.addHeader(headerName, headerValue);
				}
			}

			// ensure XML is expected
			post.addHeader(ACCEPT_HEADER, "text/xml");

			if (oContent != null)
			{
				// XMLUtilities.outputXMLDoc turns the DOM into text, sent as text/xml in UTF-8; a
				// null document sends no body.
				post.setEntity(new StringEntity(XMLUtilities.outputXMLDoc(oContent),
						ContentType.create("text/xml",RESTAPIConstants.getUTF8Charset())));
			}

			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			CloseableHttpResponse resp = httpClient.execute(post, httpContext);
			try
			{
				// special handling for no content HTTP status (204)
				if (resp.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode())
				{
					// A 204 reply gives an empty document instead of a parse of a missing body.
					doc = XMLUtilities.createDocument();
				}
				else
				{
					DocumentBuilder dBuilder = XMLUtilities.createDocumentBuilder();
					dBuilder.setEntityResolver(new GenericEntityResolver());
					doc = dBuilder.parse(resp.getEntity().getContent());
				}

				// append cookies if asked
				if (bWithcookies)
				{
					String cookieResult = HttpUtilities.cookiesToString(httpContext.getCookieStore().getCookies());
					// Cookies are stored as an attribute on the root element when bWithcookies is
					// true; a null flag throws on unboxing.
					doc.getDocumentElement().setAttribute(COOKIES_PROPERTY, cookieResult);
				}

				// append headers
				doc.getDocumentElement().setAttribute(HEADERS, HttpUtilities.headersToString(oHeaders));
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				post.reset();
			}
			catch (Exception eRelease) {
				_logger.info("PostXML ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return doc;
	}

	public static JSONObject PutJSON(String sUrl, JSONObject oContent, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout) throws Exception
	{
		// Shorthand with no NTLM and no proxy; unlike PostJSON, the PUT path has no overload that
		// adds response status.
		return PutJSON(sUrl, oContent, sUser, sPassword, oHeaders,
		bIgnoreSSL, bWithcookies, dTimeout, null, null, null,
		null, null, null, null);
	}

	public static JSONObject PutJSON(String sUrl, JSONObject oContent, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout, Boolean bUseNTLM,
			String sWorkstation, String sDomain, Boolean bUseProxy, String sProxyHost,
			Integer iProxyPort, String sProxyScheme) throws Exception
	{
		JSONObject json = null;
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);

		// Same flow as PostJSON's full overload, but as a PUT and without the responseStatus
		// option.
		HttpPut put = new HttpPut(sUrl);
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					put.addHeader(headerName, headerValue);
				}
			}

			// ensure JSON is expected
			put.addHeader(ACCEPT_HEADER, "application/json");

			if (oContent != null)
			{
				// A null oContent sends a PUT with no body; otherwise the JSON text goes out as
				// application/json in UTF-8.
				put.setEntity(new StringEntity(JSONUtilities.writeJSON(oContent),
						ContentType.create("application/json",RESTAPIConstants.getUTF8Charset())));
			}

			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			CloseableHttpResponse resp = httpClient.execute(put, httpContext);
			try
			{
				// special handling for no content results
				if (resp.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode())
				{
					// A 204 reply gives an empty JSON object, so PUTs that return no content still
					// yield a usable result.
					json = JSONUtilities.createJSON();
				}
				else
				{
					String result = StringUtilities.readFromStream(resp.getEntity().getContent(), true);
					json = JSONUtilities.readJSON(result);
				}

				// append cookies if asked
				if (bWithcookies)
				{
					String cookieResult = HttpUtilities.cookiesToString(httpContext.getCookieStore().getCookies());
					// bWithcookies must be non-null because of unboxing; the cookie string goes
					// under "_cookies".
					json.put(COOKIES_PROPERTY, cookieResult);
				}

				// append headers if provided
				if (oHeaders != null) {
					json.put(HEADERS, oHeaders);
				} else {
					json.put(HEADERS, "");
				}
			}
			finally
			{
				resp.close();
			}

		}
		finally
		{
			try {
				put.reset();
			}
			catch (Exception eRelease) {
				_logger.info("PutJSON ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return json;
	}

	public static byte[] PutBinary(String sUrl, byte[] content, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Double dTimeout, Boolean bUseNTLM, String sWorkstation, String sDomain,
			Boolean bUseProxy, String sProxyHost, Integer iProxyPort, String sProxyScheme) throws Exception
	{
		byte[] result = new byte[0];
		// No client context is made further down, so no preemptive Basic authentication is set and
		// no cookies are gathered for this call.
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);

		HttpPut put = new HttpPut(sUrl);

		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					put.addHeader(headerName, headerValue);
				}
			}

			if (content != null)
			{
				// The byte entity carries no content type; a null content sends a PUT with no
				// body.
				put.setEntity(new ByteArrayEntity(content));
			}

			CloseableHttpResponse resp = httpClient.execute(put);
			try
			{
				// The whole reply body is read into memory before the response is closed.
				result = StreamUtilities.readStreamToByteArray(resp.getEntity().getContent());
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				put.reset();
			}
			catch (Exception eRelease) {
				_logger.info("PutBinary ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return result;
	}

	public static String PutText(String sUrl, String sContent, String sContentType, String sUser,
			String sPassword, JSONObject oHeaders, Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout,
			Boolean bUseNTLM, String sWorkstation, String sDomain, Boolean bUseProxy,
			String sProxyHost, Integer iProxyPort, String sProxyScheme) throws Exception
	{
		String result = "";
		// Returns an empty string only when the method returns without a reply; a successful call
		// replaces it with the body text.
		CloseableHttpClient httpClient = createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost, iProxyPort, sProxyScheme);
		
		// A null or empty content type becomes text/plain, with UTF-8 added when the entity is
		// built.
		if (StringUtilities.isNullOrEmpty(sContentType))
		{
			sContentType = "text/plain";
		}
		
		HttpPut put = new HttpPut(sUrl);
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					put.addHeader(headerName, headerValue);
				}
			}

			if (sContent != null)
			{
				put.setEntity(new StringEntity(sContent, ContentType.create(sContentType,RESTAPIConstants.getUTF8Charset())));
			}

			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			CloseableHttpResponse resp = httpClient.execute(put, httpContext);
			try
			{
				result = StringUtilities.readFromStream(resp.getEntity().getContent(), true);
				if (bWithcookies) {
					String cookieResult = HttpUtilities.cookiesToString(httpContext.getCookieStore().getCookies());
					// Semicolon separators like LoadText: cookie sid=abc and body "ok" give
					// "sid=abc;ok".
					result = cookieResult + ";" + result;
				}
				if (oHeaders != null) {
					// Headers are appended whenever given, with no flag, for example
					// "sid=abc;ok;X-A=1".
					result = result + ";" + HttpUtilities.headersToString(oHeaders);
				}
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				put.reset();
			}
			catch (Exception eRelease) {
				_logger.info("PutText ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return result;
	}

	public static Document PutXML(String sUrl, Document oContent, String sUser, String sPassword, JSONObject oHeaders,
			Boolean bIgnoreSSL, Boolean bWithcookies, Double dTimeout, Boolean bUseNTLM,
			String sWorkstation, String sDomain, Boolean bUseProxy, String sProxyHost,
			Integer iProxyPort, String sProxyScheme) throws Exception
	{
		Document doc = null;

		// XML PUT: same serialise, send, parse and add-attributes flow as PostXML, but with
		// HttpPut.
		CloseableHttpClient httpClient = HttpUtilities.createHttpClient(sUser, sPassword, bIgnoreSSL, dTimeout, bUseNTLM, sWorkstation, sDomain, bUseProxy, sProxyHost,
				iProxyPort, sProxyScheme);
		HttpPut put = new HttpPut(sUrl);
		try
		{
			if (oHeaders != null)
			{
				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext())
				{
					String headerName = iHeaders.next();
					String headerValue = oHeaders.get(headerName).toString();
					put.addHeader(headerName, headerValue);
				}
			}

			// ensure XML is expected
			put.addHeader(ACCEPT_HEADER, "text/xml");

			if (oContent != null)
			{
				// The document is serialised by XMLUtilities.outputXMLDoc and sent as text/xml in
				// UTF-8; a null document sends no body.
				put.setEntity(new StringEntity(XMLUtilities.outputXMLDoc(oContent), ContentType.create("text/xml",RESTAPIConstants.getUTF8Charset())));
			}

			HttpClientContext httpContext = HttpUtilities.createClientContext();
			enablePremptiveAuthentication(httpContext, sUrl);
			CloseableHttpResponse resp = httpClient.execute(put, httpContext);
			try
			{
				// special handling for no content HTTP status (204)
				if (resp.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode())
				{
					// A 204 reply gives an empty document instead of a parse of a missing body.
					doc = XMLUtilities.createDocument();
				}
				else
				{
					DocumentBuilder dBuilder = XMLUtilities.createDocumentBuilder();
					dBuilder.setEntityResolver(new GenericEntityResolver());

					// parse the response stream
					doc = dBuilder.parse(resp.getEntity().getContent());
				}

				// append cookies if asked
				if (bWithcookies)
				{
					String cookieResult = HttpUtilities.cookiesToString(httpContext.getCookieStore().getCookies());
					// The cookie string goes on the root element; bWithcookies must be non-null
					// because of unboxing.
					doc.getDocumentElement().setAttribute(COOKIES_PROPERTY, cookieResult);
				}
				// append headers
				doc.getDocumentElement().setAttribute(HEADERS, HttpUtilities.headersToString(oHeaders));
			}
			finally
			{
				resp.close();
			}
		}
		finally
		{
			try {
				put.reset();
			}
			catch (Exception eRelease) {
				_logger.info("PutXML ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
			}
			httpClient.close();
		}
		return doc;
	}

	/*
	 * HELPERS
	 */

	public static String headersToString(JSONObject oHeaders) {
		// Builds name=value pairs joined by colons, so {"A":"1","B":2} gives "A=1:B=2" in the
		// object's key order; a null headers object gives "".
		StringBuilder headerString = new StringBuilder();
		boolean first = true;

		try {
			if (oHeaders != null) {

				logErrorIfHeaderIsMalformed(oHeaders);

				Iterator<String> iHeaders = oHeaders.keys();
				while (iHeaders.hasNext()) {
					if (first) {
						first = false;
					}
					else {
						// The colon goes before every pair after the first, so there is no leading
						// or trailing separator.
						headerString.append(":");
					}
					String headerName = iHeaders.next();
					headerString.append(headerName);
					headerString.append('=');
					headerString.append(oHeaders.get(headerName).toString());
				}
			}
		} catch (Exception ex) {
			// Any failure returns an empty string, dropping pairs already built, so callers never
			// see an exception from this helper.
			_logger.error("ERROR converting headers to string - {}", ex.getMessage());
			return "";
		}
		return headerString.toString();
	}

	// Joins cookies as name=value pairs separated by "; ". Cookie attributes such as domain, path
	// and expiry are left out.
	public static String cookiesToString(List<Cookie> cookies)
	{
		StringBuilder cookieResult = new StringBuilder();
		// A null or empty list returns an empty string.
		if (CollectionUtilities.isNonEmpty(cookies))
		{
			boolean first = true;
			for (Cookie cookie : cookies)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					// For cookies sid=abc and lang=en the output is "sid=abc; lang=en"; the
					// separator is written only before the second and later cookies.
					cookieResult.append("; ");
				}
				cookieResult.append(cookie.getName());
				cookieResult.append('=');
				cookieResult.append(cookie.getValue());
			}
		}
		return cookieResult.toString();
	}
}
