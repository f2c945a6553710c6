package com.zenmetor.managed.approval;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.CONFLICT;
import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;

import com.zenmetor.managed.model.Application;
import com.zenmetor.managed.model.EmailOTP;
import com.zenmetor.managed.model.Phone;
import com.zenmetor.managed.model.PolicySettings;
import com.zenmetor.managed.model.Settings;
import com.zenmetor.managed.model.SmsOTP;
import com.zenmetor.managed.model.User;
import com.zenmetor.managed.model.UserLog;
import com.zenmetor.managed.util.OtpGenerator;
import com.zenmetor.managed.util.PolicyLoader;
import com.zenmetor.managed.util.TimePolicyEvaluator;
import com.zenmetor.managed.util.SmtpCertificates;
import com.zenmetor.managed.util.GeoPolicyEvaluator;
import com.zenmetor.managed.util.IdGenerator;
import com.zenmetor.managed.service.GeoLocationService;
import com.zenmetor.managed.service.AuditLog;
import com.zenmetor.managed.service.RandomService;
import com.zenmetor.managed.service.AccountProvider;
import com.zenmetor.managed.service.Clock2;
import com.zenmetor.managed.service.DatabaseService;
import com.zenmetor.managed.service.EmailService;
import com.zenmetor.managed.service.EmailException;
import com.zenmetor.managed.service.EmailSendException;
import com.zenmetor.managed.service.SmsException;

import java.time.Instant;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtpSender {

	final Logger logger = LoggerFactory.getLogger(OtpSender.class);
	private static final String[] strings;

	private final DatabaseService databaseService;
	private final Clock2 timeService;
	private final EmailService emailService;
	private final AccountProvider smsDeliveryService;
	private final RandomService randomService;
	private final AuditLog logService;
	private final GeoLocationService geoLocationService;

	private User account;

	private OtpSender(DatabaseService databaseService, Clock2 timeService, EmailService emailService, AccountProvider smsDeliveryService, RandomService randomService, AuditLog logService, GeoLocationService geoLocationService) {
		this.databaseService = databaseService;
		this.timeService = timeService;
		this.emailService = emailService;
		this.smsDeliveryService = smsDeliveryService;
		this.randomService = randomService;
		this.logService = logService;
		this.geoLocationService = geoLocationService;
	}

	public OtpSender forAccount(User account) {
		this.account = account;
		return this;
	}

	public Result sendOtp(Application application, User user, String clientIpAddress, String authenticationMethods, String emailAddress, String phoneNumber, Locale locale) {

		UserLog.Builder logBuilder = new UserLog.Builder().location(geoLocationService.c(clientIpAddress));

		PolicySettings policySettings;

		if (isDelegated(user)) {
			AccessPolicy accessService = AccessPolicy.with(databaseService, timeService, geoLocationService);
			accessService.resolve(account, user.id, application);
			accessService.validatePolicies(account, user, application, clientIpAddress);

			policySettings = accessService.getPolicySettings(account, user, application);
			logBuilder.authenticationUser(user);
		} else {
			policySettings = PolicyLoader.with(databaseService).getPolicySettings(user, application);
		}

		PolicySettings.PolicyEffect timeEffect = TimePolicyEvaluator.with(timeService).getTimeEffect(policySettings);

		if (timeEffect == PolicySettings.PolicyEffect.DENY) {
			logService.a(logBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_TIME_DENIED).user(logUser(user)).application(application).location(geoLocationService.c(clientIpAddress)).build());
			return FailureResult.with(FORBIDDEN, strings[18], strings[14]);
		}

		GeoPolicyEvaluator geoPolicyEvaluator = GeoPolicyEvaluator.with(geoLocationService, timeService);
		PolicySettings.PolicyEffect geoEffect = geoPolicyEvaluator.getEffectForLocation(clientIpAddress, policySettings);

		if (geoEffect == PolicySettings.PolicyEffect.DENY) {
			logService.a(logBuilder.action(UserLog.Action.REQUEST_DELIVERABLE_OTP_FAILED_GEO_LOCATION_DENIED).user(logUser(user)).application(application).location(geoLocationService.c(clientIpAddress)).build());
			return FailureResult.with(FORBIDDEN, strings[30], strings[0]);
		}

		geoEffect = GeoPolicyEvaluator.with(geoLocationService, timeService).getEffectForVelocity(clientIpAddress, user, policySettings);

		if (geoEffect == PolicySettings.PolicyEffect.DENY) {
			logService.a(logBuilder.action(UserLog.Action.REQUEST_DELIVERABLE_OTP_FAILED_GEO_VELOCITY_DENIED).user(logUser(user)).application(application).location(geoLocationService.c(clientIpAddress)).build());
			return FailureResult.with(FORBIDDEN, strings[27], strings[17]);
		}

		if (user.retryCount >= 5) {
			return FailureResult.with(FORBIDDEN, strings[10], strings[31]);
		}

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

	private boolean isDelegated(User targetAccount) {
		return account != null && !account.equals(targetAccount);
	}

	private User logUser(User user) {
		return isDelegated(user) ? account : user;
	}

	private Result sendEmailOtp(Application application, User user, PolicySettings policySettings, Locale locale, UserLog.Builder logBuilder) {
		boolean canReceiveOtp = user.state == User.State.ACTIVE || user.state == User.State.PENDING || user.state == User.State.INACTIVE;
		if (!canReceiveOtp) {
			if (user.state == User.State.SUSPENDED) {
				logService.a(logBuilder.action(UserLog.Action.INVALID_REQUEST_EMAIL_OTP_SUSPENDED).user(logUser(user)).application(application).build());
			} else if (user.state == User.State.REVOKED) {
				logService.a(logBuilder.action(UserLog.Action.INVALID_REQUEST_EMAIL_OTP_REVOKED).user(logUser(user)).application(application).build());
			}
			return FailureResult.with(FORBIDDEN, strings[20], strings[23]);
		}

		if (!policySettings.emailOtpEnabled) {
			return FailureResult.with(FORBIDDEN, strings[21], strings[12]);
		}

		Instant now = timeService.a();
		long count = databaseService.a(user, application, now);
		if (count >= 5) {
			return FailureResult.with(FORBIDDEN, strings[10], strings[26]);
		}

		Settings settings = databaseService.n();
		if (!settings.smtpEnabled) {
			return FailureResult.with(CONFLICT, strings[10], strings[13]);
		}
		databaseService.b(now);

		EmailOTP email = new EmailOTP(IdGenerator.generateId(randomService), timeService.a());
		email.user = user;
		email.application = application;
		email.otp = OtpGenerator.generateOTP(randomService);
		email.tsExpired = now.plusSeconds(policySettings.emailOtpTimeoutInSeconds).toEpochMilli();

		databaseService.a(email);

		ResourceBundle resourceBundle = ResourceBundle.getBundle(strings[8], locale);
		String emailSubject = resourceBundle.getString(strings[32]);
		String emailContent = String.format(resourceBundle.getString(strings[22]), email.otp);

		try {
			emailService.a(settings.smtpHost, settings.smtpPort, settings.smtpTransport, settings.smtpUsername, settings.smtpPassword, SmtpCertificates.smtpUseSystemCertificates(settings), SmtpCertificates.smtpCertificates(settings)).a(user.email, settings.smtpFromAddress, settings.smtpReplyToAddress, emailSubject, emailContent);
		} catch (EmailException | EmailSendException e) {
			logger.error(strings[11], e);
			throw new RuntimeException(strings[5], e);
		}

		logService.a(logBuilder.action(UserLog.Action.REQUEST_EMAIL_OTP).user(logUser(user)).application(application).build());

		return new PlainResult();
	}

	private Result sendSmsOtp(final String emailAddress, final String phoneNumber, Application application, User user, PolicySettings policySettings, Locale locale, UserLog.Builder logBuilder) {
		boolean canReceiveOtp = user.state == User.State.ACTIVE || user.state == User.State.PENDING || user.state == User.State.INACTIVE;
		if (!canReceiveOtp) {
			if (user.state == User.State.SUSPENDED) {
				logService.a(logBuilder.action(UserLog.Action.INVALID_REQUEST_SMS_OTP_SUSPENDED).user(logUser(user)).application(application).build());
			} else if (user.state == User.State.REVOKED) {
				logService.a(logBuilder.action(UserLog.Action.INVALID_REQUEST_SMS_OTP_REVOKED).user(logUser(user)).application(application).build());
			}
			return FailureResult.with(FORBIDDEN, strings[24], strings[16]);
		}

		if (!policySettings.smsOtpEnabled) {
			return FailureResult.with(FORBIDDEN, strings[10], strings[7]);
		}

		Instant now = timeService.a();
		long count = databaseService.b(user, application, now);

		if (count >= 5) {
			return FailureResult.with(FORBIDDEN, strings[10], strings[29]);
		}

		Phone phone = null;

		if (phoneNumber != null) {

			if (phoneNumber.length() == 4 && StringUtils.isNumeric(phoneNumber)) {
				phone = databaseService.d(user, phoneNumber);
			} else {

				return FailureResult.with(BAD_REQUEST, strings[10], strings[28]);
			}
		} else if (emailAddress != null) {
			phone = databaseService.c(user, emailAddress);
		} else {
			phone = databaseService.l(user);
		}

		if (phone == null) {
			return FailureResult.with(NOT_FOUND, strings[3], strings[25]);
		}

		if (!smsDeliveryService.a()) {
			return FailureResult.with(CONFLICT, strings[10],strings[19]);
		}
		databaseService.e(now);

		SmsOTP sms = new SmsOTP(IdGenerator.generateId(randomService), timeService.a());
		sms.user = user;
		sms.application = application;
		sms.phone = phone;
		sms.otp = OtpGenerator.generateOTP(randomService);
		sms.tsExpired = now.plusSeconds(policySettings.smsOtpTimeoutInSeconds).toEpochMilli();

		databaseService.a(sms);

		ResourceBundle resourceBundle = ResourceBundle.getBundle(strings[33], locale);
		String smsContent = String.format(resourceBundle.getString(strings[15]), sms.otp);

		try {
			smsDeliveryService.a(phone.number, smsContent);
		} catch (SmsException e) {
			logger.error(strings[2], e);
			throw new RuntimeException(strings[4], e);
		}

		logService.a(logBuilder.action(UserLog.Action.REQUEST_SMS_OTP).user(logUser(user)).application(application).phone(phone).build());

		return new PlainResult();
	}

	public static OtpSender with(DatabaseService databaseService, Clock2 timeService, EmailService emailService, AccountProvider smsDeliveryService, RandomService randomService, AuditLog logService, GeoLocationService geoLocationService) {
		return new OtpSender(databaseService, timeService, emailService, smsDeliveryService, randomService, logService, geoLocationService);
	}

	static {
		// Decodes the string table from two encoded blobs of length-prefixed parts.
		String[] decoded = new String[34];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		int partLength = '#';
		int position = -1;
		int seed = 6;
		boolean lastBlob = false;
		while (true) {
			position++;
			char[] chars = blob.substring(position, position + partLength).toCharArray();
			int index = 0;
			do {
				int key;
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
			decoded[count++] = new String(chars).intern();
			position += partLength;
			if (position < blobLength) {
				partLength = blob.charAt(position);
				continue;
			}
			if (lastBlob) {
				break;
			}
			blob = "";
			blobLength = blob.length();
			partLength = '\u0011';
			position = -1;
			seed = 48;
			lastBlob = true;
		}
		strings = decoded;
	}

}
