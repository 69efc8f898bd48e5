/*
 * Holds the settings for periodic certificate checks: an enabled flag, an interval, the time of
 * the last check and an ignore-SSL-errors flag. Each is kept in an atomic so that separate threads
 * can read and update them without locking. The interval arrives in seconds and is stored in
 * milliseconds.
 */
package com.brilabex.communications.common.security;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class PeriodicCertificateValidationParameters {
  private AtomicBoolean periodicCertificateValidationEnabled;
  private AtomicLong periodicCertificateValidationInterval;
  private AtomicLong certValidationTimeStamp;
  private AtomicBoolean ignoreSSLErrors;

  public PeriodicCertificateValidationParameters() {
    // The defaults are enabled, a one-hour interval, and SSL errors not ignored.
    this(true, 3600, false);
  }

  public PeriodicCertificateValidationParameters(boolean enabled, int interval, boolean ignoreSSLErrors) {
    // The atomics are created first so that setParams has objects to set; a rejected interval
    // makes the constructor itself throw.
    this.periodicCertificateValidationEnabled = new AtomicBoolean(true);
    this.periodicCertificateValidationInterval = new AtomicLong(3600 * 1000);
    this.certValidationTimeStamp = new AtomicLong(0);
    this.ignoreSSLErrors = new AtomicBoolean(false);
    setParams(enabled, interval, ignoreSSLErrors);
  }

  public void setParams(boolean enabled, int interval, boolean ignoreSSLErrors) {
    // The enabled flag is stored before the interval check, so a rejected call still changes it
    // while the interval and the ignore flag keep their old values.
    this.periodicCertificateValidationEnabled.set(enabled);

    if (0 >= interval) {
      throw new IllegalArgumentException("The periodic certificate validation interval must be greater than zero.");
    }

    // The interval is converted to milliseconds; for example, 3600 becomes 3600000.
    this.periodicCertificateValidationInterval.set(interval * 1000);
    this.ignoreSSLErrors.set(ignoreSSLErrors);
  }

  public boolean getPeriodicCertificateValidationEnabled() {
    return this.periodicCertificateValidationEnabled.get();
  }

  public long getPeriodicCertificateValidationInterval() {
    return this.periodicCertificateValidationInterval.get();
  }

  public long getCertValidationTimeStamp() {
    return this.certValidationTimeStamp.get();
  }

  public void setCertValidationTimeStamp(long certValidationTimeStamp) {
    this.certValidationTimeStamp.set(certValidationTimeStamp);
  }

  public boolean getIgnoreSSLErrors() {
    return this.ignoreSSLErrors.get();
  }
}
