/*
 * Checks server certificates in two stages: each X509 delegate must accept the chain, and then the
 * leaf certificate's subject and issuer names are compared, attribute by attribute, against a
 * requirements map. Client chains pass through the delegates only. The accepted issuers are those
 * of all delegates combined.
 */
package com.brilabex.communications.client.connection.netty;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server when the delegate trust managers trust its chain and its certificate's subject
 * and issuer CN, O and OU equal the required values (keys subjectCN, subjectO, subjectOU,
 * issuerCN, issuerO, issuerOU; an empty value requires nothing).
 */
public class NettyValidatingX509TrustManager implements X509TrustManager {

	private final List<X509TrustManager> _delegates = new ArrayList<X509TrustManager>();
	private final Map<String, String> _requirements;

	public NettyValidatingX509TrustManager(TrustManager[] delegates, Map<String, String> requirements) {
		// Delegates that are not X509TrustManagers are dropped; if none remain, the delegate loops
		// check nothing and only the name requirements decide.
		for (TrustManager delegate : delegates) {
			if (delegate instanceof X509TrustManager) {
				_delegates.add((X509TrustManager)delegate);
			}
		}
		_requirements = requirements;
	}

	/**
	 * Delegates to the platform's default trust managers, those of the default SSL context.
	 */
	public NettyValidatingX509TrustManager(SSLContext context, Map<String, String> requirements) throws Exception {
		this(defaultTrustManagers(), requirements);
	}

	private static TrustManager[] defaultTrustManagers() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null key store initialises the factory with the platform's default trusted
		// certificates.
		factory.init((KeyStore)null);
		return factory.getTrustManagers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		for (X509TrustManager delegate : _delegates) {
			delegate.checkClientTrusted(chain, authType);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		for (X509TrustManager delegate : _delegates) {
			delegate.checkServerTrusted(chain, authType);
		}
		// Only the leaf certificate, first in the chain, has its names checked; a delegate that
		// rejects the chain throws before this point.
		X509Certificate certificate = chain[0];
		check("subject", certificate.getSubjectX500Principal().getName());
		check("issuer", certificate.getIssuerX500Principal().getName());
	}

	private void check(String prefix, String name) throws CertificateException {
		for (String field : Arrays.asList("CN", "O", "OU")) {
			// Keys join the prefix and the field, e.g. subjectCN or issuerOU; a missing or empty
			// value skips that field.
			String required = _requirements.get(prefix + field);
			// With subjectCN required as server1, the name CN=server1,O=X passes, but
			// CN=server2,O=X throws.
			if (required != null && !required.isEmpty() && !required.equals(attribute(name, field))) {
				throw new CertificateException("Certificate " + prefix + " " + field + " does not match: " + name);
			}
		}
	}

	private static String attribute(String name, String type) throws CertificateException {
		try {
			for (Rdn rdn : new LdapName(name).getRdns()) {
				// Types compare case-insensitively, so cn matches CN. The first match in getRdns()
				// order wins, and that order runs from the end of the name string backwards. A
				// name without the type yields null, which fails any required value.
				if (rdn.getType().equalsIgnoreCase(type)) {
					return rdn.getValue().toString();
				}
			}
			return null;
		}
		catch (InvalidNameException e) {
			// A name that cannot be parsed counts as a certificate failure, so the server is
			// rejected.
			throw new CertificateException(e);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The issuers of every delegate are concatenated, and duplicates between delegates are
		// kept.
		List<X509Certificate> issuers = new ArrayList<X509Certificate>();
		for (X509TrustManager delegate : _delegates) {
			issuers.addAll(Arrays.asList(delegate.getAcceptedIssuers()));
		}
		return issuers.toArray(new X509Certificate[0]);
	}
}
