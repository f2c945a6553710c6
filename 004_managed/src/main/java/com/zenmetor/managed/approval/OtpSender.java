/*
 * Issues one-time passcodes by email or SMS after checking the caller's access policies. sendOtp
 * resolves policy settings, through AccessPolicy when a different acting account was set with
 * forAccount and otherwise through PolicyResolver. It then applies time, geo-location and
 * geo-velocity checks and a retry limit, and picks the email or SMS path from the requested
 * method. Each path checks user state, policy switches and a per-user, per-application send count,
 * stores a new OTP record with an expiry, delivers the code and writes an audit entry. Every
 * rejection returns a FailureResult with an HTTP status and two entries of a string table built
 * once in the static initializer.
 */
package com.zenmetor.managed.approval;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.CONFLICT;
import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;

import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.Authenticator2;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.EntityLookup;
import com.zenmetor.managed.audit.LicenseCauseException;
import com.zenmetor.managed.audit.LicenseFailureException;
import com.zenmetor.managed.audit.LicenseStateException;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.EmailOTP;
import com.zenmetor.managed.f.Phone;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.f.SmsOTP;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.GeoPolicyEvaluator;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.otp.OtpGenerator;
import com.zenmetor.managed.otp.PolicyResolver;
import com.zenmetor.managed.otp.SmtpSettingsUtils;
import com.zenmetor.managed.policy.TimePolicyEvaluator;

import java.time.Instant;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtpSender {

	final Logger logger = LoggerFactory.getLogger(OtpSender.class);
	/**
	 * Filled once by the static initializer at the end of the class. Every message, bundle name
	 * and key below is an index into it, so each index depends on the order in which parts are
	 * decoded.
	 */
	private static final String[] strings;

	private final ManagedRepository databaseService;
	private final TimeSource timeService;
	private final SmtpSessionFactory emailService;
	private final Authenticator2 smsDeliveryService;
	private final BytesHandler randomService;
	private final AuditListener logService;
	private final EntityLookup geoLocationService;

	/**
	 * Optional acting account set by forAccount; null means the user acts for themselves. Once
	 * set, it stays on this instance for later sendOtp calls.
	 */
	private User account;

	private OtpSender(ManagedRepository databaseService, TimeSource timeService, SmtpSessionFactory emailService, Authenticator2 smsDeliveryService, BytesHandler randomService, AuditListener logService, EntityLookup geoLocationService) {
		this.databaseService = databaseService;
		this.timeService = timeService;
		this.emailService = emailService;
		this.smsDeliveryService = smsDeliveryService;
		this.randomService = randomService;
		this.logService = logService;
		this.geoLocationService = geoLocationService;
	}

	/**
	 * Returns this so the call can be chained after the factory, as in
	 * OtpSender.with(...).forAccount(admin).sendOtp(...).
	 */
	public OtpSender forAccount(User account) {
		this.account = account;
		return this;
	}

	/**
	 * Checks run in a fixed order and the first DENY returns, so a request refused by time policy
	 * is never checked for location. The one logBuilder is shared by all branches; each branch
	 * returns right after building, so at most one audit entry is written per call.
	 */
	public Result sendOtp(Application application, User user, String clientIpAddress, String authenticationMethods, String emailAddress, String phoneNumber, Locale locale) {

		UserLog.Builder logBuilder = new UserLog.Builder().location(geoLocationService.findUser(clientIpAddress));

		PolicySettings policySettings;

		// In the delegated case the acting account's access is resolved and validated before its
		// settings are read, and the audit entry also records the target user as the
		// authentication user.
		if (isDelegated(user)) {
			AccessPolicy accessService = AccessPolicy.with(databaseService, timeService, geoLocationService);
			accessService.resolve(account, user.id, application);
			accessService.validatePolicies(account, user, application, clientIpAddress);

			policySettings = accessService.getPolicySettings(account, user, application);
			logBuilder.authenticationUser(user);
		} else {
			policySettings = PolicyResolver.with(databaseService).getPolicySettings(user, application);
		}

		PolicySettings.PolicyEffect timeEffect = TimePolicyEvaluator.with(timeService).getTimeEffect(policySettings);

		if (timeEffect == PolicySettings.PolicyEffect.DENY) {
			logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_TIME_DENIED).user(logUser(user)).application(application).location(geoLocationService.findUser(clientIpAddress)).build());
			return FailureResult.with(FORBIDDEN, strings[18], strings[14]);
		}

		GeoPolicyEvaluator geoPolicyEvaluator = GeoPolicyEvaluator.with(geoLocationService, timeService);
		PolicySettings.PolicyEffect geoEffect = geoPolicyEvaluator.getEffectForLocation(clientIpAddress, policySettings);

		if (geoEffect == PolicySettings.PolicyEffect.DENY) {
			logService.onUserLog(logBuilder.action(UserLog.Action.REQUEST_DELIVERABLE_OTP_FAILED_GEO_LOCATION_DENIED).user(logUser(user)).application(application).location(geoLocationService.findUser(clientIpAddress)).build());
			return FailureResult.with(FORBIDDEN, strings[30], strings[0]);
		}

		geoEffect = GeoPolicyEvaluator.with(geoLocationService, timeService).getEffectForVelocity(clientIpAddress, user, policySettings);

		if (geoEffect == PolicySettings.PolicyEffect.DENY) {
			logService.onUserLog(logBuilder.action(UserLog.Action.REQUEST_DELIVERABLE_OTP_FAILED_GEO_VELOCITY_DENIED).user(logUser(user)).application(application).location(geoLocationService.findUser(clientIpAddress)).build());
			return FailureResult.with(FORBIDDEN, strings[27], strings[17]);
		}

		// A user whose retryCount has reached 5 is refused before any method is chosen; a count of
		// 4 still passes.
		if (user.retryCount >= 5) {
			return FailureResult.with(FORBIDDEN, strings[10], strings[31]);
		}

		// Matching ignores case and email is tested first; a value matching neither entry falls
		// through to BAD_REQUEST.
		boolean sendEmail = strings[1].equalsIgnoreCase(authenticationMethods);
		if (sendEmail) {
			return sendEmailOtp(application, user, policySettings, locale, logBuilder);
		}

		boolean sendSMS = strings[9].equalsIgnoreCase(authenticationMethods);
		if (sendSMS) {
			return sendSmsOtp(emailAddress, phoneNumber, application, user, policySettings, locale, logBuilder);
		}

		return FailureResult.with(BAD_REQUEST, strings[10], strings[6]);
	}

	/**
	 * True only when an acting account was set and differs from the target by equals, so
	 * forAccount with the same user behaves as if no account were set.
	 */
	private boolean isDelegated(User targetAccount) {
		return account != null && !account.equals(targetAccount);
	}

	/**
	 * Audit entries name the acting account when delegated, otherwise the user.
	 */
	private User logUser(User user) {
		return isDelegated(user) ? account : user;
	}

	private Result sendEmailOtp(Application application, User user, PolicySettings policySettings, Locale locale, UserLog.Builder logBuilder) {
		// Only ACTIVE, PENDING and INACTIVE users may get a code. SUSPENDED and REVOKED users get
		// their own audit entry; any other state is refused without one.
		boolean canReceiveOtp = user.state == User.State.ACTIVE || user.state == User.State.PENDING || user.state == User.State.INACTIVE;
		if (!canReceiveOtp) {
			if (user.state == User.State.SUSPENDED) {
				logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_REQUEST_EMAIL_OTP_SUSPENDED).user(logUser(user)).application(application).build());
			} else if (user.state == User.State.REVOKED) {
				logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_REQUEST_EMAIL_OTP_REVOKED).user(logUser(user)).application(application).build());
			}
			return FailureResult.with(FORBIDDEN, strings[20], strings[23]);
		}

		if (!policySettings.emailOtpEnabled) {
			return FailureResult.with(FORBIDDEN, strings[21], strings[12]);
		}

		Instant now = timeService.now();
		// Once 5 codes are counted for this user and application, the request is refused.
		long count = databaseService.countEmailOtpsSince(user, application, now);
		if (count >= 5) {
			return FailureResult.with(FORBIDDEN, strings[10], strings[26]);
		}

		Settings settings = databaseService.getSettings();
		// SMTP must be enabled in global settings; otherwise CONFLICT is returned before anything
		// is purged or stored.
		if (!settings.smtpEnabled) {
			return FailureResult.with(CONFLICT, strings[10], strings[13]);
		}
		// Expired codes are purged before the new one is stored.
		databaseService.deleteExpiredEmailOtps(now);

		// The creation time comes from a second now() call, so it can differ slightly from now,
		// which the expiry is based on.
		EmailOTP email = new EmailOTP(IdGenerator.generateId(randomService), timeService.now());
		email.user = user;
		email.application = application;
		email.otp = OtpGenerator.generateOTP(randomService);
		// Expiry in epoch milliseconds: with now at 1,000,000 ms and a 300 s timeout, tsExpired is
		// 1,300,000.
		email.tsExpired = now.plusSeconds(policySettings.emailOtpTimeoutInSeconds).toEpochMilli();

		// The record is persisted before delivery, so the persist call has already run if sending
		// throws below.
		databaseService.persist(email);

		ResourceBundle resourceBundle = ResourceBundle.getBundle(strings[8], locale);
		String emailSubject = resourceBundle.getString(strings[32]);
		// The bundle text is a format string whose placeholder receives the generated code.
		String emailContent = String.format(resourceBundle.getString(strings[22]), email.otp);

		try {
			emailService.openSession(settings.smtpHost, settings.smtpPort, settings.smtpTransport, settings.smtpUsername, settings.smtpPassword, SmtpSettingsUtils.smtpUseSystemCertificates(settings), SmtpSettingsUtils.smtpCertificates(settings)).send(user.email, settings.smtpFromAddress, settings.smtpReplyToAddress, emailSubject, emailContent);
		} catch (LicenseFailureException | LicenseCauseException e) {
			logger.error(strings[11], e);
			throw new RuntimeException(strings[5], e);
		}

		logService.onUserLog(logBuilder.action(UserLog.Action.REQUEST_EMAIL_OTP).user(logUser(user)).application(application).build());

		return new PlainResult();
	}

	private Result sendSmsOtp(final String emailAddress, final String phoneNumber, Application application, User user, PolicySettings policySettings, Locale locale, UserLog.Builder logBuilder) {
		boolean canReceiveOtp = user.state == User.State.ACTIVE || user.state == User.State.PENDING || user.state == User.State.INACTIVE;
		if (!canReceiveOtp) {
			if (user.state == User.State.SUSPENDED) {
				logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_REQUEST_SMS_OTP_SUSPENDED).user(logUser(user)).application(application).build());
			} else if (user.state == User.State.REVOKED) {
				logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_REQUEST_SMS_OTP_REVOKED).user(logUser(user)).application(application).build());
			}
			return FailureResult.with(FORBIDDEN, strings[24], strings[16]);
		}

		if (!policySettings.smsOtpEnabled) {
			return FailureResult.with(FORBIDDEN, strings[10], strings[7]);
		}

		Instant now = timeService.now();
		long count = databaseService.countSmsOtpsSince(user, application, now);

		if (count >= 5) {
			return FailureResult.with(FORBIDDEN, strings[10], strings[29]);
		}

		Phone phone = null;

		// An explicit number must be exactly four digits, so "1234" is looked up while "12345" or
		// "12a4" returns BAD_REQUEST. Without a number, emailAddress selects the phone, and with
		// neither the primary phone is used.
		if (phoneNumber != null) {

			if (phoneNumber.length() == 4 && StringUtils.isNumeric(phoneNumber)) {
				phone = databaseService.findUserPhoneByNumber(user, phoneNumber);
			} else {

				return FailureResult.with(BAD_REQUEST, strings[10], strings[28]);
			}
		} else if (emailAddress != null) {
			phone = databaseService.findUserPhone(user, emailAddress);
		} else {
			phone = databaseService.findPrimaryPhone(user);
		}

		if (phone == null) {
			return FailureResult.with(NOT_FOUND, strings[3], strings[25]);
		}

		// The SMS channel must report ready. This is checked after the phone lookup, so a missing
		// phone yields NOT_FOUND first.
		if (!smsDeliveryService.isReady()) {
			return FailureResult.with(CONFLICT, strings[10],strings[19]);
		}
		databaseService.deleteExpiredSmsOtps(now);

		SmsOTP sms = new SmsOTP(IdGenerator.generateId(randomService), timeService.now());
		sms.user = user;
		sms.application = application;
		sms.phone = phone;
		sms.otp = OtpGenerator.generateOTP(randomService);
		// Same expiry rule as email, using the SMS timeout from the policy.
		sms.tsExpired = now.plusSeconds(policySettings.smsOtpTimeoutInSeconds).toEpochMilli();

		databaseService.persist(sms);

		ResourceBundle resourceBundle = ResourceBundle.getBundle(strings[33], locale);
		String smsContent = String.format(resourceBundle.getString(strings[15]), sms.otp);

		try {
			smsDeliveryService.authenticate(phone.number, smsContent);
		} catch (LicenseStateException e) {
			logger.error(strings[2], e);
			throw new RuntimeException(strings[4], e);
		}

		// Unlike the email entry, the SMS audit entry also records which phone was used.
		logService.onUserLog(logBuilder.action(UserLog.Action.REQUEST_SMS_OTP).user(logUser(user)).application(application).phone(phone).build());

		return new PlainResult();
	}

	/**
	 * The constructor is private, so this is how callers build an instance; each call returns a
	 * new sender with no acting account set.
	 */
	public static OtpSender with(ManagedRepository databaseService, TimeSource timeService, SmtpSessionFactory emailService, Authenticator2 smsDeliveryService, BytesHandler randomService, AuditListener logService, EntityLookup geoLocationService) {
		return new OtpSender(databaseService, timeService, emailService, smsDeliveryService, randomService, logService, geoLocationService);
	}

	static {
		// Decodes the string table from two encoded blobs of length-prefixed parts.
		String[] decoded = new String[34];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		// The first part's length comes from this initial char value; later lengths are read from
		// the blob char that follows each part.
		int partLength = '#';
		// Starts at -1 because the loop increments before reading, which also steps past the
		// length char in front of each later part.
		int position = -1;
		int seed = 6;
		boolean lastBlob = false;
		while (true) {
			position++;
			char[] chars = blob.substring(position, position + partLength).toCharArray();
			int index = 0;
			do {
				int key;
				// Each char is XORed with seed ^ key, where key cycles through seven values by
				// index modulo 7 and seed differs per blob.
				switch (index % 7) {
					case 0:
						key = 47;
						break;
					case 1:
						key = 122;
						break;
					case 2:
						key = 103;
						break;
					case 3:
						key = 121;
						break;
					case 4:
						key = 90;
						break;
					case 5:
						key = 101;
						break;
					default:
						key = 17;
						break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ key));
				index++;
			} while (index < chars.length);
			// Parts are interned and stored in decode order, which fixes the index each constant
			// has in strings.
			decoded[count++] = new String(chars).intern();
			position += partLength;
			// While data remains, the char at position gives the next part's length and the loop
			// continues in the same blob.
			if (position < blobLength) {
				partLength = blob.charAt(position);
				continue;
			}
			if (lastBlob) {
				break;
			}
			// After the first blob runs out, decoding restarts on the second blob with its own
			// initial length and seed; lastBlob ends the loop once that one is used up.
			blob = "";
			blobLength = blob.length();
			partLength = '\u0011';
			position = -1;
			seed = 48;
			lastBlob = true;
		}
		// The decoded table is published to the static field only after both blobs are done.
		strings = decoded;
	}

}
