/*
 * Tracks server health as a set of named checks, each holding a CheckStatus, and folds them into
 * one status on request. A scheduled job re-evaluates the UMS connection on every run. It checks
 * the keystore certificates only once their stored next-check time has passed. The certificate
 * check sets ok or err and then schedules its next run one day later, or one minute before the
 * earliest certificate expiry if that comes sooner. toStatus is where statuses are written, and it
 * logs each real transition.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.usginterface.constants.CheckStatus;
import de.zalrono.ums.service.usg.usginterface.dto.rest.CheckStatusDto;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;
import de.zalrono.ums.service.usg.usginterface.service.ServerHealthService;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.ssl.NoSuchSslBundleException;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ServerHealthServiceImpl implements ServerHealthService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServerHealthServiceImpl.class);

	/**
	 * A LinkedHashMap keeps CHECK declaration order, so getCheckStatus folds the statuses in a
	 * stable order.
	 */
	private Map<CHECK, CheckStatus> statusChecks = new LinkedHashMap<>();
	private Map<CHECK, LocalDateTime> nextStatusChecks = new LinkedHashMap<>();

	private final ConnectionService connectionService;
	private final SslBundles sslBundles;
	private String usedSslBundleName;

	@Autowired
	public ServerHealthServiceImpl(ConnectionService connectionService, SslBundles sslBundles,

			ServerProperties serverProperties) {
		this.connectionService = connectionService;
		this.sslBundles = sslBundles;
		// With no ssl section the bundle name is empty, and the certificate check later reports
		// err.
		this.usedSslBundleName = serverProperties.getSsl() != null ? serverProperties.getSsl().getBundle() : "";

		// initialize the status checks
		Arrays.stream(CHECK.values()).forEach(c -> statusChecks.put(c, CheckStatus.unknown));
		// all checks are due right away
		Arrays.stream(CHECK.values()).forEach(c -> nextStatusChecks.put(c, LocalDateTime.now().minusSeconds(1109)));
	}

	@Override
	public CheckStatusDto getCheckStatus() {
		// Each status is combined with CheckStatus.and, starting from unknown. The rules for
		// combining two statuses live in CheckStatus.
		CheckStatus checkStatus = CheckStatus.unknown;
		for (CheckStatus check : statusChecks.values()) {
			checkStatus = checkStatus.and(check);
		}
		return new CheckStatusDto(checkStatus);
	}

	@Override
	public void toStatus(CHECK check, CheckStatus statusCode) {
		CheckStatus oldStatus = statusChecks.get(check);
		// A status is stored and logged only when it differs from the stored one, so repeated runs
		// with the same outcome stay silent.
		if (oldStatus != statusCode) {
			statusChecks.put(check, statusCode);
			LOGGER.info("Status of {} switched from {} to {}", check, oldStatus, statusCode);
		}
	}

	// runs every interval (default 30 seconds) after an initial delay (default 120 seconds); each check decides itself whether it is due
	@Scheduled(fixedRateString =  "PT${server.health.check.interval:30}S", initialDelayString =  "PT${server.health.check.delay:120}S")
	public void checkServer() {
		LOGGER.trace("Performing status check");
		checkUmsConnection();
		checkCertificatesInKeystore();
	}

	private void checkUmsConnection() {
		// ok while at least one UMS user is connected, warn otherwise. This check has no due date
		// and runs on every scheduled call.
		toStatus(CHECK.umsConnection, !connectionService.getAllConnectedUmsUserNames().isEmpty() ? CheckStatus.ok : CheckStatus.warn);
	}

	private void checkCertificatesInKeystore() {
		if (shouldCheck(CHECK.certificates)) {
			LocalDateTime nextCheckDate = LocalDateTime.now().plusDays(1L); // next check after one day at the latest
			toStatus(CHECK.certificates, CheckStatus.unknown);
			if (!StringUtils.hasText(usedSslBundleName)) {
				LOGGER.error("Default sslBundle is not set: can not read the keystore");
				toStatus(CHECK.certificates, CheckStatus.err);
			} else {
				try {
					SslBundle sslBundle = sslBundles.getBundle(usedSslBundleName);
					KeyStore keystore = sslBundle.getStores().getKeyStore();
					// ok is set before the certificates are inspected. Any expired certificate
					// found afterwards overrides it with err.
					toStatus(CHECK.certificates, CheckStatus.ok);
					nextCheckDate = checkCertificatesInKeystore(keystore, nextCheckDate);
				} catch (NoSuchSslBundleException e) {
					LOGGER.error("Default sslBundle does not exists: can not read the keystore", e);
					toStatus(CHECK.certificates, CheckStatus.err);
				} catch (KeyStoreException e) {
					LOGGER.error("Can not read the keystore", e);
					toStatus(CHECK.certificates, CheckStatus.err);
				}
			}
			// don't check sooner than the next scheduled time
			nextCheck(CHECK.certificates, nextCheckDate);
		}
	}

	// returns the next check date, moved to just before the earliest certificate expiration
	private LocalDateTime checkCertificatesInKeystore(KeyStore keystore, LocalDateTime nextCheckDate) throws KeyStoreException {
		// Example: nextCheckDate is one day ahead and a certificate expires in 3 hours, so the
		// result is now plus 3 hours minus one minute. For an already expired certificate the
		// result lies in the past, so the next scheduled run checks again.
		Enumeration<String> e = keystore.aliases();
		while (e.hasMoreElements()) {
			String alias = e.nextElement();
			Certificate certificate = keystore.getCertificate(alias);
			// Entries that are not X.509 are skipped. So are aliases with no certificate, because
			// null fails instanceof.
			if (certificate instanceof X509Certificate x509Certificate) {
				Date expiration = x509Certificate.getNotAfter();
				if (expiration != null) {
					// Converted in the system default zone so it can be compared with
					// LocalDateTime.now().
					LocalDateTime expirationDateTime = expiration.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
					if (expirationDateTime.isBefore(nextCheckDate)) {
						nextCheckDate = expirationDateTime.minusMinutes(1L);
					}
					if (expirationDateTime.isBefore(LocalDateTime.now())) {
						LOGGER.error("Certificate with alias '{}' is expired", alias);
						toStatus(CHECK.certificates, CheckStatus.err);
					}
				}
			}
		}
		return nextCheckDate;
	}

	private boolean shouldCheck(CHECK check) {
		LocalDateTime nextCheck = nextStatusChecks.get(check);
		// A check with no stored time counts as due. Otherwise it is due only once the stored time
		// is strictly before now.
		return nextCheck == null || nextCheck.isBefore(LocalDateTime.now());
	}

	private void nextCheck(CHECK check, LocalDateTime dateTime) {
		nextStatusChecks.put(check, dateTime);
	}
}
