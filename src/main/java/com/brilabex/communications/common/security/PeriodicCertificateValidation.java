/*
 * Decides when a peer-certificate check is due and runs that check against a Netty channel's SSL
 * session. The time check reads a shared parameters object, and whenever it reports a check as due
 * it also moves that object's stored timestamp forward, so checks are spaced by at least the
 * interval. The validation takes the handler registered as "client-ssl-handler" from the channel
 * pipeline, checks the validity dates of each peer certificate, and logs and rethrows any failure.
 */
package com.brilabex.communications.common.security;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.DefaultChannelPipeline;
import io.netty.handler.ssl.SslHandler;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to periodically validate SSL certificates.
 */
public class PeriodicCertificateValidation {
  private static final Logger LOG = LoggerFactory.getLogger(PeriodicCertificateValidation.class);

  /**
   * Determines if it is time to validate SSL Certificates.
   *
   * @param params Periodic certificate validation enabled, validation interval, and validation timestamp
   * @return true if SSL certificate validation should occur.
   */
  public static boolean isItTimeToValidateSSLCertificates(PeriodicCertificateValidationParameters params) {
    // The ignore flag is tested before the enabled flag, so ignoring SSL errors turns checks off
    // even when periodic validation is enabled.
    if (params.getIgnoreSSLErrors()) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Skipping periodic certificate validation because SDK is configured to ignoreSSLErrors.");
      }
      return false;
    }

    if (!params.getPeriodicCertificateValidationEnabled()) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Skipping periodic certificate validation because it is disabled.");
      }
      return false;
    }

    // The timestamp starts at 0, so the first call sees the whole epoch time as elapsed and a
    // check is due at once; after that, with a 3600 s interval stored as 3600000 ms, the next
    // check is due only once more than an hour has passed, because the comparison is strict.
    long timeElapsed = System.currentTimeMillis() - params.getCertValidationTimeStamp();
    if (timeElapsed > params.getPeriodicCertificateValidationInterval()) {
      LOG.debug("Time Elapsed: {} ms is greater than the periodic certificate validation interval: {} ms", timeElapsed, params.getPeriodicCertificateValidationInterval());
      // The timestamp is advanced before the caller runs the check, so a check that then fails is
      // not repeated until another full interval has passed.
      params.setCertValidationTimeStamp(System.currentTimeMillis());
      return true;
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Skipping periodic certificate validation.");
      LOG.trace("Time Elapsed: {} ms is less than the periodic certificate validation interval: {} ms", timeElapsed, params.getPeriodicCertificateValidationInterval());
    }
    return false;
  }

  /**
   * Validates the SSL Certificates associated with
   * the Channel. If the SSL certificates are invalid then
   * an exception is thrown.
   *
   * @param ch The Channel to retrieve the SSL certificates from.
   */
  public static void validateSSLCertificates(Channel ch) throws Exception {

    try {
      ChannelPipeline pipeline = ch.pipeline();
      // A pipeline of another type fails the cast, and a missing handler name gives null; both end
      // up in the generic catch below, which logs and rethrows.
      DefaultChannelPipeline defaultChannelPipeline = (DefaultChannelPipeline) pipeline;
      SslHandler sslHandler = (SslHandler) defaultChannelPipeline.get("client-ssl-handler");
      SSLSession sslSession = sslHandler.engine().getSession();
      // JSSE throws SSLPeerUnverifiedException here when the peer's identity has not been
      // verified.
      Certificate[] certs = sslSession.getPeerCertificates();

      if ((null == certs) || (0 == certs.length)) {
        throw new CertificateException("Failed to identify peer, no SSL certificates found.");
      }
      X509Certificate x509Cert;
      // The whole chain is checked, not just the first certificate, and the first failure ends the
      // loop; checkValidity compares only the validity dates against the current time.
      for (Certificate cert : certs) {
        if (cert instanceof X509Certificate) {
          x509Cert = (X509Certificate) cert;
          LOG.info("Validating SSL certificate: {}", x509Cert.getSubjectX500Principal().getName());
          LOG.trace("SSL Certificate is: {}", x509Cert.toString());
          x509Cert.checkValidity();
          LOG.info("SSL certificate is valid:   {}", x509Cert.getSubjectX500Principal().getName());
        } else {
          throw new CertificateException("This certificate is not of type X509. Instead it is of type: " + cert.getType());
        }

      }
    } catch (SSLPeerUnverifiedException e) {
      LOG.error("Failed to validate SSL certificates. SSL peer's identity has not been verified.", e);
      throw e;
    } catch (CertificateExpiredException e) {
      LOG.error("Failed to validate SSL certificates. This certificate has expired.", e);
      throw e;
    } catch (CertificateNotYetValidException e) {
      LOG.error("Failed to validate SSL certificates. This certificate is not yet valid.", e);
      throw e;
    } catch (Exception e) {
      LOG.error("Failed to validate SSL certificates.", e);
      throw e;
    }
  }
}
