/*
 * Looks up users by a normalised username and builds the list of authentication methods offered to
 * one user for one application. User records and global settings are read through the
 * ManagedRepository given to with, and policy flags come from the PolicySettings passed in.
 * prepareAuthenticationMethods must run before getAuthenticationMethods, because a passcode grid
 * is offered only when a stored challenge exists.
 */
package com.zenmetor.managed.approval;

import static com.zenmetor.managed.api.payload.AuthenticationType.AUTHENTICATION_CLIENT;
import static com.zenmetor.managed.api.payload.AuthenticationType.BYPASS_CODE;
import static com.zenmetor.managed.api.payload.AuthenticationType.EMAIL_OTP;
import static com.zenmetor.managed.api.payload.AuthenticationType.HARDWARE_TOKEN;
import static com.zenmetor.managed.api.payload.AuthenticationType.PASSCODE_GRID;
import static com.zenmetor.managed.api.payload.AuthenticationType.SMS_OTP;
import static com.zenmetor.managed.api.payload.AuthenticationType.SOFTWARE_TOKEN;
import static com.zenmetor.managed.api.payload.AuthenticationType.U2F_TOKEN;

import com.zenmetor.managed.api.payload.AuthenticationMethod;
import com.zenmetor.managed.api.payload.AuthenticationType;
import com.zenmetor.managed.api.payload.ChallengeProperties;
import com.zenmetor.managed.api.payload.GridProperties;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.Authenticator2;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.AuthenticationClient;
import com.zenmetor.managed.f.HardwareToken;
import com.zenmetor.managed.f.PasscodeGrid;
import com.zenmetor.managed.f.PasscodeGridChallenge;
import com.zenmetor.managed.f.Phone;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.SoftwareToken;
import com.zenmetor.managed.f.U2FToken;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.grid.ChallengeSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Finds users by their canonical username, and the locale and authentication methods offered to them.
 */
public class LocaleResolver {

    /**
     * The one repository that every lookup goes through, set once by with.
     */
    private final ManagedRepository databaseService;

    private LocaleResolver(ManagedRepository databaseService) {
        this.databaseService = databaseService;
    }

    public static LocaleResolver with(ManagedRepository databaseService) {
        return new LocaleResolver(databaseService);
    }

    // The username as stored: lower case when username normalization is on
    public String getCanonicalUsername(String username) {
        // The setting is read on every call. Locale.ROOT keeps lower-casing independent of the
        // JVM's default locale, so "ADMIN" becomes "admin" even where that locale is Turkish.
        return databaseService.getSettings().usernameNormalizationEnabled ? username.toLowerCase(Locale.ROOT) : username;
    }

    public User getUserByCanonicalUsername(String username) {
        // Normalising first lets "User1" and "user1" find the same stored user when normalisation
        // is on.
        return databaseService.findUserByUsername(getCanonicalUsername(username));
    }

    // The requested locale if the policy offers it, else English
    public Locale getSupportedLocale(String tag, PolicySettings settings) {
        // Tags may be separated by anything other than letters, digits and hyphens: for example,
        // "en, de-CH;fr" gives en, de-CH and fr. A null setting falls back to the default list.
        Collection<Locale> supported = settings.iframeLocaleLanguageTags == null ? PolicySettings.DEFAULT_IFRAME_LOCALES
                : Stream.of(settings.iframeLocaleLanguageTags.split("[^A-Za-z0-9-]+")).map(Locale::forLanguageTag).toList();
        // The match ignores case, so "DE-ch" finds de-CH; a null or unlisted tag yields English.
        return supported.stream().filter(locale -> locale.toLanguageTag().equalsIgnoreCase(tag)).findFirst().orElse(Locale.ENGLISH);
    }

    // No client type or version is known to lack delegated access
    public static boolean supportsDelegatedAccess(String clientId, String clientName) {
        return true;
    }

    // No client type or version is known to lack passcode grids
    public static boolean supportsPasscodeGrid(String clientId, String clientName) {
        return true;
    }

    // Issues the passcode grid challenge that getAuthenticationMethods then offers
    public void prepareAuthenticationMethods(TimeSource timeService, BytesHandler randomService, AuditListener logService,
            User user, Application application, String clientId, String clientName) {
        if (supportsPasscodeGrid(clientId, clientName)) {
            // Generates the challenge whenever passcode grids are supported, whether or not the
            // user has a grid or the policy enables grids.
            PasscodeGridChallengeGenerator.with(databaseService, timeService, randomService, logService).generateChallenge(application, user);
        }
    }

    // The methods the user has and the policy and client allow, in the policy's order
    public List<AuthenticationMethod> getAuthenticationMethods(Authenticator2 smsDeliveryService, User user, Application application,
            PolicySettings settings, String clientId, String clientName, boolean isIframe) {
        List<AuthenticationMethod> methods = new ArrayList<>();

        SoftwareToken softwareToken = databaseService.findSoftwareTokenByUser(user);
        if (settings.softwareTokenEnabled && softwareToken != null) {
            methods.add(method(SOFTWARE_TOKEN, softwareToken.id, null, null));
        }
        PasscodeGrid passcodeGrid = databaseService.findPasscodeGridByUser(user);
        // A grid is offered only when a stored challenge exists for this user, application and
        // grid, and its coordinates are decoded from that challenge.
        if (settings.passcodeGridEnabled && passcodeGrid != null && supportsPasscodeGrid(clientId, clientName)) {
            PasscodeGridChallenge challenge = databaseService.findPasscodeGridChallenge(user, application, passcodeGrid);
            if (challenge != null) {
                GridProperties properties = new GridProperties();
                properties.coordinates = ChallengeSource.decode(challenge.challenge).getCoordinates();
                methods.add(method(PASSCODE_GRID, challenge.id, null, properties));
            }
        }
        // Looked up by the user's id rather than by the user object.
        HardwareToken hardwareToken = databaseService.findHardwareTokenByName(user.id);
        if (settings.hardwareTokenEnabled && hardwareToken != null) {
            methods.add(method(HARDWARE_TOKEN, hardwareToken.id, null, null));
        }
        if (settings.bypassCodeEnabled && !databaseService.findBypassCodesByUser(user.id).isEmpty()) {
            methods.add(method(BYPASS_CODE, null, null, null));
        }
        // Also needs the global SMTP switch, and a null smtpEnabled counts as off.
        if (settings.emailOtpEnabled && user.email != null && Boolean.TRUE.equals(databaseService.getSettings().smtpEnabled)) {
            methods.add(method(EMAIL_OTP, null, null, null));
        }
        U2FToken u2fToken = databaseService.findU2FTokenByUser(user.id);
        // U2F is offered only inside an iframe.
        if (settings.u2fTokenEnabled && isIframe && u2fToken != null) {
            methods.add(method(U2F_TOKEN, u2fToken.id, null, null));
        }
        // One entry per phone, labelled with the phone's name, and none at all while the delivery
        // service is not ready.
        if (settings.smsOtpEnabled && smsDeliveryService.isReady()) {
            for (Phone phone : databaseService.findPhonesByUser(user)) {
                methods.add(method(SMS_OTP, phone.id, phone.name, null));
            }
        }
        AuthenticationClient authenticationClient = databaseService.findAuthenticationClientByUser(user);
        if (settings.authenticationClientEnabled && authenticationClient != null) {
            methods.add(method(AUTHENTICATION_CLIENT, authenticationClient.id, null, null));
        }

        // authenticationMethodsOrder names the types in order; unnamed types keep their place after them
        if (settings.authenticationMethodsOrder != null) {
            List<String> order = List.of(settings.authenticationMethodsOrder.toUpperCase(Locale.ROOT).split("[^A-Z0-9_]+"));
            // List.sort is stable, so methods with equal keys keep the order in which they were
            // added. For example, the order "sms_otp, software_token" becomes [SMS_OTP,
            // SOFTWARE_TOKEN]. Methods SOFTWARE_TOKEN, BYPASS_CODE and SMS_OTP then get keys 1, 2
            // and 0 and end as SMS_OTP, SOFTWARE_TOKEN, BYPASS_CODE.
            methods.sort(Comparator.comparingInt(method -> order.contains(method.type.name()) ? order.indexOf(method.type.name()) : order.size()));
        }
        return methods;
    }

    /**
     * Fills the four public fields; callers pass null where a type has no id, label or properties.
     */
    private static AuthenticationMethod method(AuthenticationType type, String id, String label, ChallengeProperties properties) {
        AuthenticationMethod method = new AuthenticationMethod();
        method.type = type;
        method.id = id;
        method.label = label;
        method.properties = properties;
        return method;
    }
}
