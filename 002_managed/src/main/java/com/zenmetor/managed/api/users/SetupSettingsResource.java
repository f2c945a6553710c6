/*
 * Serves the admin-only REST endpoints under setup/settings that read, check and change
 * appliance-wide configuration, from the TLS key pair and SMTP through logging, licensing,
 * directory access, branding and WebAuthn. Reads load the current settings entities from the
 * injected repository and take "now" and the configured zone from the time source, which the DTO
 * factories use to render certificate and license dates. Most updates follow one order: validate
 * the request DTO with ValidatorFacade for one or more check groups, answer 400 with the
 * violations, or else copy fields onto the entity, persist it and send an admin audit event that
 * names the caller. The validations endpoints run the same checks, often plus connection checks,
 * without saving anything. Private helpers gather the server chain and the trusted certificates
 * and decide which TLS-using features count a certificate as in use.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.ApiKeyDto;
import com.zenmetor.managed.dto.LicenseInfo;
import com.zenmetor.managed.dto.LicenseUpload;
import com.zenmetor.managed.dto.Logo;
import com.zenmetor.managed.dto.CertificateInfo;
import com.zenmetor.managed.dto.TrustSettings;
import com.zenmetor.managed.dto.PortalSettingsForm;
import com.zenmetor.managed.dto.EnrollmentPortalConfig;
import com.zenmetor.managed.dto.TotpSettings;
import com.zenmetor.managed.dto.WebAuthnSettings;
import com.zenmetor.managed.dto.UserLanguage;
import com.zenmetor.managed.dto.UsernameNormalization;
import com.zenmetor.managed.dto.EmailForm;
import com.zenmetor.managed.dto.LdapConfiguration;
import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.MessageResponse;
import com.zenmetor.managed.dto.ValidationErrorResponse;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.ManagedConfiguration;
import com.zenmetor.managed.app.api.dto.EnrollmentPortalSummary;
import com.zenmetor.managed.dto.TokenWindowSettings2;
import com.zenmetor.managed.dto.HotpWindowSettings;
import com.zenmetor.managed.app.api.dto.LicenseSettings;
import com.zenmetor.managed.dto.LockoutSettings;
import com.zenmetor.managed.dto.LogSettings;
import com.zenmetor.managed.dto.OrganizationInfo;
import com.zenmetor.managed.dto.EmailSettings2;
import com.zenmetor.managed.dto.CertificateList;
import com.zenmetor.managed.dto.TimeZoneSettings;
import com.zenmetor.managed.dto.TimeZoneOption;
import com.zenmetor.managed.dto.LdapSettings2;
import com.zenmetor.managed.dto.UserLanguageSettings;
import com.zenmetor.managed.dto.KeystoreSettings;
import com.zenmetor.managed.dto.IdentifierReference;
import com.zenmetor.managed.dto.SyslogSettings;
import com.zenmetor.managed.dto.BrandingSettings;
import com.zenmetor.managed.dto.WebAuthnSettings2;
import com.zenmetor.managed.dto.FeatureToggle;
import com.zenmetor.managed.app.api.dto.groups.AdministratorChecks;
import com.zenmetor.managed.app.api.dto.groups.AdministratorConnectionChecks;
import com.zenmetor.managed.app.api.dto.groups.EmailChecks;
import com.zenmetor.managed.app.api.dto.groups.EnrollmentPortalChecks;
import com.zenmetor.managed.app.api.dto.groups.EnrollmentPortalConnectionChecks;
import com.zenmetor.managed.app.api.dto.groups.KeystoreChecks;
import com.zenmetor.managed.app.api.dto.groups.KeystoreKeyChecks;
import com.zenmetor.managed.app.api.dto.groups.LicenseChecks;
import com.zenmetor.managed.app.api.dto.groups.LogChecks;
import com.zenmetor.managed.app.api.dto.groups.OrganizationChecks;
import com.zenmetor.managed.app.api.dto.groups.SmtpChecks;
import com.zenmetor.managed.app.api.dto.groups.SmtpConnectionChecks;
import com.zenmetor.managed.app.api.dto.groups.TimeZoneChecks;
import com.zenmetor.managed.app.api.dto.groups.U2fChecks;
import com.zenmetor.managed.app.api.dto.groups.UserLanguageChecks;
import com.zenmetor.managed.app.api.dto.validation.EnrollmentPortalValidator;
import com.zenmetor.managed.app.api.dto.validation.OrganizationValidator;
import com.zenmetor.managed.validation2.LicenseConstraintValidator;
import com.zenmetor.managed.validation2.KeystoreSettingsValidator;
import com.zenmetor.managed.validation2.TimeZoneValidator;
import com.zenmetor.managed.validation2.LdapSettingsValidator;
import com.zenmetor.managed.validation2.PortalSettingsValidator;
import com.zenmetor.managed.validation2.SmtpSettingsValidator;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.validation2.SmtpConfigValidator;
import com.zenmetor.managed.certificates.PemReader;
import com.zenmetor.managed.certificates.CertificateFormatter;
import com.zenmetor.managed.certificates.CertificateParser;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.AdminLog.Action;
import com.zenmetor.managed.f.AdminLog.Actor;
import com.zenmetor.managed.f.AdministratorSettings;
import com.zenmetor.managed.f.AdministratorSettings.ConnectionTransportType;
import com.zenmetor.managed.f.EnrollmentPortalSettings;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.f.Settings.LogRetentionPolicy;
import com.zenmetor.managed.f.Settings.SmtpTransport;
import com.zenmetor.managed.f.Settings.SyslogFacility;
import com.zenmetor.managed.f.Settings.SyslogTransport;
import com.zenmetor.managed.audit.ConnectionFactory;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.LicenseFailureException;
import com.zenmetor.managed.audit.LicenseCauseException;
import com.zenmetor.managed.audit.InvalidLicenseException;
import com.zenmetor.managed.service.ApplianceInfo;
import com.zenmetor.managed.certificates.KeyMaterial;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.otp.LogoImage;
import com.zenmetor.managed.otp.MimeTypeDetector;
import com.zenmetor.managed.otp.SmtpSettingsUtils;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.groups.Default;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests related to managed appliance settings.
 */
@com.zenmetor.managed.app.security.SessionBound
@com.zenmetor.managed.app.security.AdminOnly
@Path("setup/settings")
@ApplicationScoped
public class SetupSettingsResource {

    /**
     * Only getOrganization writes to it, when the default logo cannot be loaded.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SetupSettingsResource.class);

    /**
     * Filled into an SMTP request whose port is null, in both the update and the validation
     * endpoint, before validation runs, so the validators and the saved entity always see a port.
     */
    private static final Integer DEFAULT_SMTP_PORT = 25;

    /**
     * Holds the appliance key pair and the system trust store. Listings read it, and updateSsl
     * replaces the pair and reloads it.
     */
    @Inject
    private ApplianceInfo tlsStore;

    /**
     * Repository for every settings entity used here. Handlers load an entity, change its fields
     * in place and hand it back to persist.
     */
    @Inject
    private ManagedRepository settingsStore;

    /**
     * Gives the current instant, looks up a zone by its stored ID and lists the available zones.
     * Dates in responses are computed against the instant it returns.
     */
    @Inject
    private TimeSource timeService;

    @Inject
    private BytesHandler cacheService;

    /**
     * Opens SMTP sessions for the test mail and is handed to SmtpConfigValidator for the
     * connection checks.
     */
    @Inject
    private SmtpSessionFactory mailSender;

    /**
     * Receives an AdminLog event after each successful change. Every call site here builds the
     * event with the ADMINISTRATOR actor and the caller's principal name.
     */
    @Inject
    private AuditListener auditLog;

    /**
     * Supplies the installed license (its name is the fallback organization name) and its data.
     * decodeState installs an uploaded license, and LicenseConstraintValidator is also given this
     * store.
     */
    @Inject
    private StateCodec licenseStore;

    /**
     * Handed to the LDAP and enrollment portal validators so their connection-check groups can
     * reach the directory.
     */
    @Inject
    private ConnectionFactory userDirectory;

    /**
     * Request context whose principal name is written as the administrator on every audit event; a
     * call with no principal would fail at getName.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Feature lookup used to decide the token flag in LogSettings; the keys come from the string
     * table.
     */
    @Inject
    private ConfigSource loginService;

    /**
     * Returns managed appliance settings.
     *
     * @return a settings object
     */
    @GET
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    public ManagedConfiguration getSettings() {
        // One instant serves the whole response, so every certificate and license date in it is
        // rendered against the same moment.
        final var now = timeService.now();
        // The zone comes from the persisted zone ID; the settings entity is loaded again on the
        // next line and used for the rest of the response.
        final var timeZone = timeService.zoneById(settingsStore.getSettings().timeZone);
        final var settings = settingsStore.getSettings();
        final var administratorSettings = settingsStore.getAdministratorSettings();
        final var organizationSettings = settingsStore.getOrganizationSettings();
        final var enrollmentPortalSettings = settingsStore.getEnrollmentPortalSettings();

        // Managed appliance TLS certificates
        final var timeZoneOption = TimeZoneOption.fromTimeZone(timeService.zoneById(settings.timeZone), now);
        // A missing key pair fails the whole settings response with IllegalStateException, whereas
        // buildServerCertificates below turns the same case into an empty list.
        final var keyPair = tlsStore.getKeyPair().orElseThrow(() -> new IllegalStateException(STRINGS[16]));
        final var systemCertificateBundle = CertificateList.fromX509Certificates(keyPair.getCertificates(), now, timeZone);

        // Dependent on enabled feature.
        final var enabledTokens = !loginService.containsKey(STRINGS[18])
                || loginService.isEnabled(STRINGS[12]);

        // Logging
        final var logSettings = new LogSettings(
                enabledTokens,
                settings.logRetentionPolicy.toString(),
                settings.syslogEnabled,
                settings.syslogHost,
                settings.syslogPort,
                settings.syslogTransport == null ? "" : settings.syslogTransport.name(),
                settings.syslogFacility == null ? "" : settings.syslogFacility.name());

        // Appliance license information.
        final var license = licenseStore.createState();
        // The license data goes, together with the state just created, into LicenseSettings.from
        // below.
        final var licenseDataUrl = licenseStore.getLicenseData();

        // Organization details
        final var organizationInfo = new OrganizationInfo();
        // A null organization name falls back to the license holder's name; a saved name, even an
        // empty one, is returned as it is.
        organizationInfo.name = organizationSettings.name == null
                ? license.getName() : organizationSettings.name;
        // Logo is passed through unchanged and may be null when none was uploaded.
        organizationInfo.logo = organizationSettings.logo;

        // The WebAuthn entity is rendered through the same factory as GET /u2f, so both views
        // agree.
        final var webAuthn = settingsStore.getU2FTokenSettings();
        // Empty when no key pair is stored; otherwise the chain with HTTPS usage and the key
        // holder marked.
        final var serverCertificates = buildServerCertificates(now, timeZone);
        // Union of the CA certificates configured for administrator LDAP, enrollment portal LDAP
        // and SMTP, each tagged with the features that use it.
        final var trustedCertificates = buildTrustedCertificates(settings, administratorSettings,
                enrollmentPortalSettings, now, timeZone);
        // Managed appliance settings
        final var config = new ManagedConfiguration(
                systemCertificateBundle,
                new TimeZoneSettings(timeZoneOption, null),
                EmailSettings2.fromSettingsEntity(settings, now, timeZone),
                logSettings,
                LicenseSettings.from(license, licenseDataUrl, now, timeZone),
                LdapSettings2.fromAdministrationSettings(administratorSettings, now, timeZone),
                EnrollmentPortalSummary.fromEnrollmentPortalSettingsEntity(enrollmentPortalSettings),
                UserLanguage.fromString(settings.userLanguageTag.toString()),
                organizationInfo,
                UsernameNormalization.fromSettings(settings),
                WebAuthnSettings.fromEntity(webAuthn),
                serverCertificates,
                trustedCertificates
        );

        // Hardware Appliance token and lockout settings
        config.tokenDriftTolerance = TotpSettings.fromSettings(settings);
        // The constructor takes no token or lockout values, so they are set on the built object
        // before it is returned.
        config.hotpLookAheadWindow = HotpWindowSettings.fromSettings(settings);
        // Same factory as GET login-controls, so both endpoints report identical lockout values.
        config.loginControls = LockoutSettings.fromSettings(settings);
        // Time zone settings inside this response carry no list of available zones; GET time-zone
        // supplies that list.
        return config;
    }

    /**
     * Returns managed appliance ssl settings.
     *
     * @return the appliance's TLS certificates
     */
    @GET
    @Path("ssl")
    @Produces(MediaType.APPLICATION_JSON)
    public CertificateList getSslCertificates() {
        // Unlike the server-certificate helper, no empty list is given here: with no key pair the
        // request ends in IllegalStateException.
        final var keyPair = tlsStore.getKeyPair().orElseThrow(() -> new IllegalStateException(STRINGS[6]));
        // Certificate dates are shown in the appliance's configured zone rather than the server
        // default.
        final var timeZone = timeService.zoneById(settingsStore.getSettings().timeZone);
        final var now = timeService.now();
        // Same conversion as the systemCertificateBundle in getSettings, so both show the same
        // chain.
        return CertificateList.fromX509Certificates(keyPair.getCertificates(), now, timeZone);
    }

    /**
     * Retrieves the user language setting.
     *
     * @return the user language
     */
    @GET
    @Path("user-language")
    @Produces(MediaType.APPLICATION_JSON)
    public UserLanguage getUserLanguage() {
        final var settings = settingsStore.getSettings();
        // The stored language tag is turned into its string form for the response.
        return new UserLanguage(settings.userLanguageTag.toString());
    }

    /**
     * Updates the user language setting.
     *
     * @param userLangSettings the new user language
     * @return an HTTP 200 response for successful updates, HTTP 400 for input validation errors.
     */
    @PUT
    @Path("user-language")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUserLanguage(UserLanguageSettings userLangSettings) {
        // Loaded before validation but changed only after the checks pass, so a rejected request
        // leaves the entity untouched.
        final var settings = settingsStore.getSettings();

        // Validates user language.
        final var constraintViolations = new ValidatorFacade()
                .validate(userLangSettings, UserLanguageChecks.class);

        // Violations go back in the ApiResponse format, not the ValidationErrorResponse used by
        // the keystore endpoints.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations)).build();
        }

        // The tag is copied as the validated DTO holds it, with no conversion.
        settings.userLanguageTag = userLangSettings.userLanguageTag;

        // Saves to database.
        settingsStore.persist(settings);
        // Sent after persist, so an exception while saving means no audit entry is written.
        auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_USER_LANGUAGE)
                .actor(Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        // Successful updates across this resource answer with a DefaultEnabledSettings body rather
        // than an empty one.
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Uploads an SSL/TLS keystore to the appliance.
     *
     * @param keystore    keystore with SSL/TLS certificate and private key
     * @return            an HTTP 200 response for successful updates, HTTP 400 for input validation errors.
     */
    @PUT
    @Path("ssl")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSsl(final KeystoreSettings keystore) {
        // Validates the keystore against the current private key.
        final var privateKey = tlsStore.getKeyPair().map(KeyMaterial::getPrivateKey).orElse(null);
        // Built with the current private key, or null when no key pair exists, and kept in a
        // variable because after validation it holds the inspected key material and the aliases
        // used below.
        final var keyCheckValidator = new KeystoreSettingsValidator(privateKey);
        // Both the keystore format group and the key group run in one pass, so every violation is
        // reported together.
        final var constraintViolations = new ValidatorFacade()
                .withConstraintValidator(keyCheckValidator)
                .validate(keystore, KeystoreChecks.class, KeystoreKeyChecks.class);

        // The key pair is replaced only when there are no violations; the response below is built
        // in either case.
        if (constraintViolations.isEmpty()) {
            // Retrieves inspection of the private key.
            final var inspection = keyCheckValidator.getInspection().orElseThrow(() -> new IllegalStateException(STRINGS[7]));

            // The stored pair is rebuilt from what the validator inspected, not from the raw
            // request, so only material that passed the checks is saved.
            final var keyPair = new KeyMaterial(inspection.getInspectedCertificates(), inspection.getInspectedPrivateKey());
            // Saving comes before reloadKeyPair; swapping the two would reload before the new pair
            // is stored.
            tlsStore.saveKeyPair(keyPair);
            // After the reload the audit event records the change for the calling administrator.
            tlsStore.reloadKeyPair();

            // Send audit.
            auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_TLS_SETTINGS)
                    .actor(Actor.ADMINISTRATOR)
                    .administrator(securityContext.getUserPrincipal().getName())
                    .build());
        }

        // The body is a ValidationErrorResponse with the validator's aliases even on success,
        // where the violation set is empty.
        return Response.status(constraintViolations.isEmpty() ? Status.OK : Status.BAD_REQUEST)
                .entity(ValidationErrorResponse.fromViolations(constraintViolations, keyCheckValidator.getAliases()))
                .build();
    }

    /**
     * Validates an SSL/TLS keystore.
     *
     * @param keystore    keystore with SSL/TLS certificate and private key
     * @return            an HTTP 200 response for a valid keystore, HTTP 400 for input validation errors.
     */
    @POST
    @Path("ssl/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateSsl(final KeystoreSettings keystore) {
        // Same setup as updateSsl: the current private key, or null, is given to the keystore
        // validator.
        final var privateKey = tlsStore.getKeyPair().map(KeyMaterial::getPrivateKey).orElse(null);
        // A new validator per request, since it keeps per-request inspection results and aliases.
        final var keyCheckValidator = new KeystoreSettingsValidator(privateKey);
        // Runs the same two groups as updateSsl, so a keystore that passes here passes there
        // against the same current key.
        final var contraintViolations = new ValidatorFacade()
                .withConstraintValidator(keyCheckValidator)
                .validate(keystore, KeystoreChecks.class, KeystoreKeyChecks.class);

        // Nothing is saved; status and body mirror updateSsl, aliases included.
        return Response.status(contraintViolations.isEmpty() ? Status.OK : Status.BAD_REQUEST)
                .entity(ValidationErrorResponse.fromViolations(contraintViolations, keyCheckValidator.getAliases()))
                .build();
    }

    /**
     * Lists all system trusted certificates.
     *
     * @return an HTTP 200 response and all system trusted certificates.
     */
    @GET
    @Path("certificates/system")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSystemCertificates() {
        // Single timestamp for all validity dates in this listing.
        final var now = timeService.now();
        // Dates are rendered in the configured zone.
        final var timeZone = timeService.zoneById(settingsStore.getSettings().timeZone);
        // Flags setting certificates.
        final var settings = settingsStore.getAdministratorSettings();
        // Boolean.TRUE.equals treats a null useSystemCertificates as false, so the flag is set
        // only when administrator LDAP uses TLS and the option is explicitly on.
        final boolean administrators = usesAdministratorLdapTls(settings) && Boolean.TRUE.equals(settings.useSystemCertificates);

        // Retrieves Enrollment Portal TLS system setting.
        final var settings2 = settingsStore.getEnrollmentPortalSettings();
        // Enrollment portal counts only when its LDAP uses TLS under usesEnrollmentLdapTls and
        // system certificates are switched on.
        final boolean enrollmentPortal = usesEnrollmentLdapTls(settings2) && Boolean.TRUE.equals(settings2.ldapUseSystemCertificates);

        // Retrieves SMTP TLS system setting.
        final var settings3 = settingsStore.getSettings();
        // SMTP counts when it is enabled with STARTTLS or SMTPS and SmtpSettingsUtils reports
        // system certificates in use.
        final boolean smtp = usesSmtpTls(settings3) && SmtpSettingsUtils.smtpUseSystemCertificates(settings3);

        // Sets result flags for all the certificates inside the configured appliance's trust store.
        final var result = tlsStore.getSystemTrustStore().stream()
                .distinct()
                .sorted(Comparator.comparing((X509Certificate cert) -> cert.getSubjectX500Principal().getName())
                        .thenComparing(cert -> cert.getNotBefore().toInstant()))
                .map(cert -> {
                    // The three flags are the same for every system certificate, since a feature
                    // either trusts the whole system store or none of it.
                    final var systemCertificate = CertificateInfo.fromX509Certificate(cert, now, timeZone);
                    // A fresh TrustSettings per certificate keeps flags from being shared between
                    // list entries.
                    systemCertificate.usages = new TrustSettings();
                    // Flags marks all of the system store as trusted by administrator LDAP when
                    // that LDAP uses TLS and trusts system certificates.
                    systemCertificate.usages.caAdministratorsLdap = administrators;
                    // Same rule for the enrollment portal's LDAP connection.
                    systemCertificate.usages.caEnrollmentPortalLdap = enrollmentPortal;
                    // Same rule for the SMTP connection.
                    systemCertificate.usages.caSmtp = smtp;
                    return systemCertificate;
                })
                .collect(Collectors.toList());
        // Duplicates were dropped by distinct, and the list is ordered by subject name, then by
        // notBefore; two certificates with the same subject list the earlier start date first.
        return Response.status(Status.OK).entity(result).build();
    }

    /**
     * Returns managed appliance time zone settings.
     *
     * @return a timezone settings objects
     */
    @GET
    @Path("time-zone")
    @Produces(MediaType.APPLICATION_JSON)
    public TimeZoneSettings getTimeZones() {
        // The same instant drives both the current zone's offset and the sort of all zones, so
        // offsets shown are those in effect at this moment.
        final var now = timeService.now();
        final var settings = settingsStore.getSettings();
        // The configured zone is rendered separately from the list, so the client can preselect
        // it.
        final var timeZone = TimeZoneOption.fromTimeZone(timeService.zoneById(settings.timeZone), now);
        // Zones come from the time source, the same one TimeZoneValidator is given when a zone is
        // saved.
        final var timeZones = timeService.availableZones();
        // Sorted by the offset in milliseconds at this instant, then by ID, so a zone at -18000000
        // comes before one at 0, and zones with equal offsets are alphabetical.
        final var availableTimeZones = timeZones.stream()
                .sorted(Comparator.comparingInt((TimeZone otherZone) -> otherZone.getOffset(now.toEpochMilli()))
                        .thenComparing(TimeZone::getID))
                .map(otherZone -> TimeZoneOption.fromTimeZone(otherZone, now))
                .collect(Collectors.toList());
        // Unlike getSettings, this response carries the full list of available zones.
        return new TimeZoneSettings(timeZone, availableTimeZones);
    }

    /**
     * Sets a new time zone.
     *
     * @param timeZone     the ID of a new time zone
     * @return             an HTTP 200 response for successful updates, HTTP 400 for input validation errors.
     */
    @PUT
    @Path("time-zone")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTimeZone(final IdentifierReference timeZone) {
        // Loaded before validation; unchanged and unsaved when the ID is rejected.
        final var settings = settingsStore.getSettings();
        // TimeZoneValidator is given the time source, the same one that lists zones in
        // getTimeZones.
        final var constraintViolations = new ValidatorFacade()
                .withConstraintValidator(new TimeZoneValidator(timeService))
                .validate(timeZone, TimeZoneChecks.class);

        // A rejected ID returns 400 with the violations and nothing is persisted.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations))
                    .build();
        }

        // Only the zone ID string is stored; zone objects are looked up from it on each read.
        settings.timeZone = timeZone.id;

        // Saves to database.
        settingsStore.persist(settings);
        // Audited after the save completes.
        auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_TIMEZONE_SETTINGS)
                .actor(Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        // Same success body as the other updates.
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Returns managed appliance login control settings.
     *
     * @return a login control settings objects
     */
    @GET
    @Path("login-controls")
    @Produces(MediaType.APPLICATION_JSON)
    public LockoutSettings getLoginControls() {
        // Retrieves last saved login controls.
        final var settings = settingsStore.getSettings();
        // Same values that getSettings returns as loginControls.
        return LockoutSettings.fromSettings(settings);
    }

    /**
     * Updates the login lockout settings.
     *
     * @param loginControls the login control settings with maximum login attempts and timeout
     * @return              a response with an HTTP 200 for a successful update and HTTP 400 for input validation errors
     */
    @PUT
    @Path("login-controls")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLoginControls(final LockoutSettings loginControls) {
        // Checked against the Default group only, so the limits come from the constraints on
        // LockoutSettings itself.
        final var constraintViolations = new ValidatorFacade().validate(loginControls, Default.class);

        // Violations stop the request before the settings entity is even loaded.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations))
                    .build();
        }

        // Saves the login controls to appliance's database.
        final var settings = settingsStore.getSettings();
        // Only these two fields are copied; anything else in the request body is ignored.
        settings.maxFailedLoginAttempts = loginControls.maxFailedLoginAttempts;
        // Timeout is in minutes.
        settings.failedLoginAttemptsTimeoutMinutes = loginControls.failedLoginAttemptsTimeoutMinutes;
        // Saved before the audit event is sent.
        settingsStore.persist(settings);

        // Send audit event.
        auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_LOGIN_CONTROLS_SETTINGS)
                .actor(Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        // Standard success body.
        return Response.status(Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Retrieves the SMTP server connection settings for the appliance.
     *
     * @return    SMTPs server connection settings
     */
    @GET
    @Path("/smtp")
    @Produces(MediaType.APPLICATION_JSON)
    public EmailSettings2 getSmtpSettings() {
        // Dates for the stored SMTP certificates are shown at this instant.
        final var now = timeService.now();
        // The settings entity is loaded twice, once for the zone and once for the DTO.
        final var timeZone = timeService.zoneById(settingsStore.getSettings().timeZone);
        // The factory reads all SMTP fields from the entity, including certificates.
        return EmailSettings2.fromSettingsEntity(settingsStore.getSettings(), now, timeZone);
    }

    /**
     * Changes the SMTP server settings.
     *
     * @param email                 the SMTP server settings
     * @return                      an HTTP 200 status for a successful update and HTTP 400 for input
     *                              validation errors
     */
    @PUT
    @Path("/smtp")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSmtpSettings(EmailSettings2 email) {
        // Loaded up front because both the disable and the enable branch write to it.
        final var settings = settingsStore.getSettings();

        // If SMTP is disabled, clears all SMTP settings and saves the settings to the database.
        if (!email.enabled) {
            // Disabling wipes every SMTP field, password and certificates included, without
            // validation, so turning SMTP back on means sending every value again.
            settings.smtpEnabled = false;
            // Host is cleared along with the rest.
            settings.smtpHost = null;
            // Port cleared; DEFAULT_SMTP_PORT is filled in only on an enabling request.
            settings.smtpPort = null;
            // Username cleared.
            settings.smtpUsername = null;
            // Stored password is discarded too.
            settings.smtpPassword = null;
            // Transport cleared.
            settings.smtpTransport = null;
            // Set to null rather than false.
            settings.smtpUseSystemCertificates = null;
            // Stored certificates removed.
            settings.smtpCertificates = null;
            // From address cleared.
            settings.smtpFromAddress = null;
            // Reply-to address cleared.
            settings.smtpReplyToAddress = null;
            // The disable branch persists straight away; no check groups run for it.
            settingsStore.persist(settings);
            // Disabling is audited under the same action as an edit.
            auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_SMTP_SETTINGS)
                    .actor(Actor.ADMINISTRATOR)
                    .administrator(securityContext.getUserPrincipal().getName())
                    .build());
            // Returns before the port default and validation below, which apply only when SMTP is
            // being enabled.
            return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
        }

        // The request object itself is changed, so the default port is both validated and saved.
        if (email.port == null) {
            // A request without a port is saved with 25.
            email.port = DEFAULT_SMTP_PORT;
        }

        // Validates email settings.
        final var constraintViolations = new ValidatorFacade()
                .withConstraintValidator(new SmtpSettingsValidator())
                .validate(email, SmtpChecks.class);

        // Nothing on the entity has been changed yet when validation fails.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations)).build();
        }

        // Sets new values for SMTP settings.
        settings.smtpEnabled = true;
        // Host and port are copied as given; port is non-null because of the default above.
        settings.smtpHost = email.host;
        // Saved port may be the default filled in above.
        settings.smtpPort = email.port;
        // Username may be null, which clears the password below.
        settings.smtpUsername = email.username;

        // Without a username the password is cleared; a missing password keeps the saved one.
        if (email.username == null) {
            settings.smtpPassword = null;
        } else if (email.password != null) {
            settings.smtpPassword = email.password;
        }

        // Transport name from the request is mapped to the enum; the certificate rules below
        // depend on the result.
        settings.smtpTransport = SmtpTransport.fromString(email.transport);

        // Certificate settings are kept only for STARTTLS and SMTPS; any other transport falls to
        // the else branch and clears them.
        if (settings.smtpTransport == SmtpTransport.SMTP_STARTTLS || settings.smtpTransport == SmtpTransport.SMTPS) {
            // A null flag in the request is stored as false, not null, on a TLS transport.
            settings.smtpUseSystemCertificates = email.useSystemCertificates != null && email.useSystemCertificates;
            // Cleared first so that an absent or empty list in the request removes any
            // certificates saved earlier.
            settings.smtpCertificates = null;

            // Only a non-empty list replaces the cleared value.
            if (email.certificates != null && !email.certificates.isEmpty()) {
                // The PEM reader is created per request.
                final var certificateParser = new PemReader();
                // Formats each parsed certificate for storage.
                final var certificateFormatter = new CertificateFormatter();
                // Each submitted string may hold several PEM blocks; the results are flattened
                // into one list.
                final var certificates = email.certificates.stream()
                        .map(s -> {
                            // A CertificateException from any string is rethrown unchecked, which
                            // aborts the whole update before persist, so nothing is saved.
                            try {
                                // Parses all certificates in one submitted string.
                                return certificateParser.parseCertificates(s);
                            } catch (CertificateException e) {
                                // Unchecked wrapper lets the exception leave the lambda.
                                throw new RuntimeException(e);
                            }
                        })
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                // Stored as the formatted certificates joined by newlines; two submitted strings
                // holding one and two certificates become three formatted entries separated by
                // "\n".
                settings.smtpCertificates = certificates.stream()
                        .map(certificateFormatter::format)
                        .collect(Collectors.joining("\n"));
            }
        } else {
            // On a non-TLS transport both fields become null rather than false or empty.
            settings.smtpUseSystemCertificates = null;
            // Stored certificates are dropped together with the flag.
            settings.smtpCertificates = null;
        }

        // Addresses are copied as given after validation.
        settings.smtpFromAddress = email.fromAddress;
        // Reply-to may be null.
        settings.smtpReplyToAddress = email.replyToAddress;

        // Saves new SMTP server connection settings.
        settingsStore.persist(settings);
        // Audited only after the save.
        auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_SMTP_SETTINGS)
                .actor(Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        // Standard success body.
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Validates SMTP server connection settings.
     *
     * @param email                 the SMTP server configuration settings
     * @return                      an HTTP 200 status for a valid settings and HTTP 400 for input
     *                              validation errors
     */
    @POST
    @Path("/smtp/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateSmtpSettings(final EmailSettings2 email) {
        // Fills in the same default as the update, so a port-less request validates the way it
        // would be saved.
        if (email.port == null) {
            // Mutates the request DTO as updateSmtpSettings does.
            email.port = DEFAULT_SMTP_PORT;
        }

        // Format checks run first, on their own.
        final var constraintViolations1 = new ValidatorFacade()
                .withConstraintValidator(new SmtpSettingsValidator())
                .validate(email, SmtpChecks.class);

        // The connection checks below are skipped when the format checks fail, so the server is
        // contacted only with well-formed settings.
        if (!constraintViolations1.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations1))
                    .build();
        }

        // The stored settings are handed to SmtpConfigValidator together with the mail sender for
        // the connection group.
        final var settings = settingsStore.getSettings();
        // A second pass, limited to SmtpConnectionChecks.
        final var constraintViolations2 = new ValidatorFacade()
                .withConstraintValidator(new SmtpConfigValidator(mailSender, settings))
                .validate(email, SmtpConnectionChecks.class);

        // Connection failures also answer 400, in the same ApiResponse format.
        if (!constraintViolations2.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations2))
                    .build();
        }

        // Nothing is persisted by a successful validation.
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Test SMTP server connection settings with an provided email address.
     * @param dto                   an e-mail destination for test messages
     * @return                      an HTTP 200 response for successful operations; an HTTP 400 response
     *                              with a body indicating a validation failure, and HTTP 500 for SMTP failures.
     */
    @POST
    @Path("/smtp/tests")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response testSmtpSettings(final EmailForm dto) {
        // Only the destination address is validated; the SMTP settings used below are the stored
        // ones.
        final var constraintViolations = new ValidatorFacade().validate(dto, EmailChecks.class);

        // A bad destination returns 400 before any settings are read.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations)).build();
        }

        // Checks e-mailing feature is enabled.
        final var settings = settingsStore.getSettings();
        // With SMTP disabled the answer is 500 with a message from the string table, not 400.
        if (!settings.smtpEnabled) {
            // No mail session is opened on this path.
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                    .entity(new MessageResponse(STRINGS[13]))
                    .build();
        }

        // Subject and body come from a resource bundle fixed to English, whatever the configured
        // user language.
        final var rb = ResourceBundle.getBundle(STRINGS[5], Locale.ENGLISH);
        // Subject text from the bundle.
        final var subject = rb.getString(STRINGS[2]);
        // Body text from the bundle.
        final var body = rb.getString(STRINGS[4]);
        // Only the two exception types caught below are turned into a 500 response; any other
        // exception propagates.
        try {
            // Uses the saved SMTP settings, so unsaved edits are not what gets tested; save them
            // first.
            mailSender.openSession(
                    settings.smtpHost,
                    settings.smtpPort,
                    settings.smtpTransport,
                    settings.smtpUsername,
                    settings.smtpPassword,
                    SmtpSettingsUtils.smtpUseSystemCertificates(settings),
                    SmtpSettingsUtils.smtpCertificates(settings)
            ).send(dto.email, settings.smtpFromAddress, settings.smtpReplyToAddress, subject, body);
        } catch (LicenseFailureException | LicenseCauseException e) {
            // The exception message is appended to a fixed prefix from the string table in the 500
            // body.
            return Response.status(Status.INTERNAL_SERVER_ERROR)
                    .entity(new MessageResponse(STRINGS[11] + e.getMessage()))
                    .build();
        }

        // A 200 means the send call returned without one of the caught exceptions.
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Returns the managed appliance logging settings.
     *
     * @return a log settings objects
     */
    @GET
    @Path("logs")
    @Produces(MediaType.APPLICATION_JSON)
    public LogSettings getLogSettings() {

        // The token flag is true when the feature key is absent or the feature is enabled, so an
        // unknown key counts as enabled.
        final var enabledTokens = !loginService.containsKey(STRINGS[12]) || loginService.isEnabled(STRINGS[12]);

        // Syslog values are read from the same settings entity the update writes.
        final var settings = settingsStore.getSettings();

        // Missing syslog transport or facility is reported as an empty string instead of null.
        return new LogSettings(
                enabledTokens,
                settings.logRetentionPolicy.name(),
                settings.syslogEnabled,
                settings.syslogHost,
                settings.syslogPort,
                settings.syslogTransport == null ? "" : settings.syslogTransport.name(),
                settings.syslogFacility == null ? "" : settings.syslogFacility.name());
    }

    /**
     * Updates the logging settings.
     *
     * @param logSettings            the settings for the logging daemon
     * @return                      an HTTP 200 status for a successful update and HTTP 400 for
     *                              validation errors.
     */
    @PUT
    @Path("logs")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLogSettings(final SyslogSettings logSettings) {
        // Loaded before validation; left unsaved when validation fails.
        final var settings = settingsStore.getSettings();
        // LogChecks is the only group; there are no connection checks for syslog.
        final var constraintViolations = new ValidatorFacade()
                .validate(logSettings, LogChecks.class);

        // Nothing on the entity has changed yet when this returns.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations)).build();
        }

        // Modifies the log settings.
        settings.syslogEnabled = logSettings.syslogEnabled;
        // valueOf needs an exact enum constant name and throws IllegalArgumentException for
        // anything else.
        settings.logRetentionPolicy = LogRetentionPolicy.valueOf(logSettings.retentionPolicy);
        // With syslog disabled, host, port, transport and facility are stored as null whatever the
        // request holds.
        settings.syslogHost = !logSettings.syslogEnabled ? null : logSettings.syslogHost;
        // Port follows the same rule as host.
        settings.syslogPort = !logSettings.syslogEnabled ? null : logSettings.syslogPort;
        // valueOf on the transport name runs only when syslog is enabled.
        settings.syslogTransport = !logSettings.syslogEnabled ? null : SyslogTransport.valueOf(logSettings.syslogTransport);
        // Facility follows the same rule as transport.
        settings.syslogFacility = !logSettings.syslogEnabled ? null : SyslogFacility.valueOf(logSettings.syslogFacility);

        // Saves the modified log settings.
        settingsStore.persist(settings);
        // Audited after the save.
        auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_LOGS_SETTINGS)
                .actor(Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());
        // Standard success body.
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Validate log settings.
     *
     * @param logSettings            the settings for the logging daemon
     * @return                      an HTTP 200 status for valid settings and HTTP 400 for
     *                              validation errors.
     */
    @POST
    @Path("logs/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateLogSettings(final SyslogSettings logSettings) {
        // Same group as the update, so both endpoints agree on what is valid.
        final var constraintViolations = new ValidatorFacade()
                .validate(logSettings, LogChecks.class);
        // The ApiResponse body is sent on success too, built from an empty violation set.
        return Response.status(constraintViolations.isEmpty() ? Status.OK : Status.BAD_REQUEST)
                .entity(ApiResponse.fromViolations(constraintViolations)).build();
    }

    /**
     * Validates a license file.
     *
     * @param uploadForm            the form submission
     * @return                      an HTTP 200 response with license information for valid licenses; an HTTP 400
     *                              response with a body indicating a validation failure.
     */
    @POST
    @Path("/license/validations")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateLicenseUpload(final MultipartFormDataInput uploadForm) {
        // The instant and zone are used only to render the validated license's dates.
        final var now = timeService.now();
        // Configured zone for the license dates.
        final var timeZone = timeService.zoneById(settingsStore.getSettings().timeZone);
        // Assigned inside the try; if reading fails the method throws, so it is set whenever
        // validation is reached.
        LicenseUpload upload;

        // Reads the whole uploaded file into memory.
        try {
            // The form field is looked up under a name from the string table; only its first part
            // is read.
            final var input = uploadForm.getFormDataMap().get(STRINGS[8]);
            // Body is taken as a raw stream from the multipart part.
            final var body = input.get(0).getBody(InputStream.class, null);
            // readAllBytes loads the full file; LicenseUpload wraps the bytes for validation.
            upload = new LicenseUpload(body.readAllBytes());
        } catch (final IOException e) {
            // A read failure ends the request with an unchecked exception instead of a 400.
            throw new RuntimeException(STRINGS[17], e);
        } finally {
            // The form is closed in finally, whether or not reading succeeded.
            uploadForm.close();
        }

        // Built with the repository, time source and license store; it keeps the parsed license
        // for use after validation.
        final var licenseValidator = new LicenseConstraintValidator(settingsStore, timeService, licenseStore);
        // Only the LicenseChecks group runs.
        final var constraintViolations = new ValidatorFacade()
                .withConstraintValidator(licenseValidator)
                .validate(upload, LicenseChecks.class);

        // An invalid license answers 400 and nothing is installed.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations)).build();
        }

        // Read from the validator's field after a clean validation, so the license is parsed only
        // once.
        final var license = licenseValidator.license;
        // Answers with the details of the uploaded license; nothing is installed.
        return Response.status(Status.OK).entity(LicenseInfo.fromLicense(license, now, timeZone)).build();
    }

    /**
     * Updates a license file.
     *
     * @param uploadForm            the form submission
     * @return                      an HTTP 200 response for valid licenses; an HTTP 400 response with a body
     *                              indicating a validation failure.
     */
    @PUT
    @Path("/license")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLicense(final MultipartFormDataInput uploadForm) {
        // Same read pattern as validateLicenseUpload, with its own field name and error message
        // from the string table.
        LicenseUpload upload;

        // Whole file read into memory.
        try {
            // Only the first part of this form field is read.
            final var input = uploadForm.getFormDataMap().get(STRINGS[3]);
            // Raw stream for the part body.
            final var body = input.get(0).getBody(InputStream.class, null);
            // Bytes wrapped for validation and later install.
            upload = new LicenseUpload(body.readAllBytes());
        } catch (final IOException e) {
            // Read failures become an unchecked exception, not a 400.
            throw new RuntimeException(STRINGS[1], e);
        } finally {
            // Form closed in every case.
            uploadForm.close();
        }

        // Same validator setup as the validation endpoint, so both accept and reject the same
        // files.
        final var licenseValidator = new LicenseConstraintValidator(settingsStore, timeService, licenseStore);
        // Runs LicenseChecks on the upload.
        final var constraintViolations = new ValidatorFacade()
                .withConstraintValidator(licenseValidator)
                .validate(upload, LicenseChecks.class);

        // A rejected license stops here, before decodeState.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations)).build();
        }

        // The license is installed only after validation passed.
        try {
            // The same uploaded bytes that passed validation are handed to decodeState.
            licenseStore.decodeState(upload.licenseFileBytes);
        } catch (InvalidLicenseException e) {
            // A failure here is wrapped unchecked rather than answered with 400, because the file
            // already passed the checks.
            throw new RuntimeException(STRINGS[15], e);
        }

        // Send audit event.
        auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_LICENSE)
                .actor(Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        // Audited above only once the license is installed.
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Lists ldap administrator settings.
     *
     * @return a ldap settings objects
     */
    @GET
    @Path("administrators")
    @Produces(MediaType.APPLICATION_JSON)
    public LdapSettings2 getAdministratorSettings() {
        // Instant for certificate dates.
        final var now = timeService.now();
        // Configured zone for the dates.
        final var timeZone = timeService.zoneById(settingsStore.getSettings().timeZone);
        // Same factory that getSettings uses for its LDAP section.
        return LdapSettings2.fromAdministrationSettings(settingsStore.getAdministratorSettings(), now, timeZone);
    }

    /**
     * Changes the administrator directory configuration.
     *
     * @param ldap                 the LDAP configuration and connection settings
     * @return                     an HTTP 200 response for valid configurations; an HTTP 400 response with a
     *                             body indicating a validation failure.
     * @throws CertificateException an error occurs while handling certificates.
     */
    @PUT
    @Path("/administrators")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAdministratorSettings(final LdapConfiguration ldap) throws CertificateException {
        // Loaded first because both branches write the request onto it.
        final var settings = settingsStore.getAdministratorSettings();

        // Disabled LDAP settings are saved without validation.
        if (!ldap.enabled) {
            // A disabled configuration is copied and saved with no validation at all.
            ldap.updateAdministratorSettings(settings);
            // Persisted right after the copy.
            settingsStore.persist(settings);
            // Audited like an enabled save.
            auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_ADMINISTRATOR_SETTINGS)
                    .actor(Actor.ADMINISTRATOR)
                    .administrator(securityContext.getUserPrincipal().getName())
                    .build());
            // Returns before any validation.
            return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
        } else {
            // Plain facade: no LdapSettingsValidator and no directory, unlike
            // validateAdministratorSettings.
            final var validator = new ValidatorFacade();
            // Only AdministratorChecks; the connection group is not run on save, so a reachable
            // directory is checked only by the validation endpoint.
            final var constraintViolations = validator.validate(ldap, AdministratorChecks.class);

            // Violations leave the entity unchanged.
            if (!constraintViolations.isEmpty()) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(ApiResponse.fromViolations(constraintViolations)).build();
            }

            // The DTO copies its own fields onto the entity; CertificateException declared by this
            // method can come from handling certificates here.
            ldap.updateAdministratorSettings(settings);

            // Saved after the copy.
            settingsStore.persist(settings);
            // Audited after the save.
            auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_ADMINISTRATOR_SETTINGS)
                    .actor(Actor.ADMINISTRATOR)
                    .administrator(securityContext.getUserPrincipal().getName())
                    .build());
            // Standard success body.
            return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
        }
    }

    /**
     * Validates administrator directory settings.
     *
     * @param ldap                  an LDAP configuration
     * @return                      an HTTP 200 status for a valid settings and HTTP 400 for
     *                              input validation errors
     */
    @POST
    @Path("/administrators/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateAdministratorSettings(LdapConfiguration ldap) {
        // The stored settings and the directory connection are handed to LdapSettingsValidator for
        // the connection group.
        final var settings = settingsStore.getAdministratorSettings();
        // Facade with the custom LDAP validator registered.
        final var validator = new ValidatorFacade()
                .withConstraintValidator(new LdapSettingsValidator(settings, userDirectory));
        // Runs format and connection checks together, unlike the save endpoint.
        final var constraintViolations = validator.validate(ldap, AdministratorChecks.class, AdministratorConnectionChecks.class);
        // Nothing is persisted; the ApiResponse body is sent even on success.
        return Response.status(constraintViolations.isEmpty() ? Status.OK : Status.BAD_REQUEST)
                .entity(ApiResponse.fromViolations(constraintViolations)).build();
    }

    /**
     * Changes the organizational appearance configuration.
     *
     * @param organization          the organization name and logo
     * @return                      an HTTP 200 response for valid configurations; an HTTP 400 response with a body
     *                              indicating a validation failure.
     */
    @PUT
    @Path("/organization")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateOrganization(final BrandingSettings organization) {
        // Loaded before validation; unchanged when it fails.
        final var settings = settingsStore.getOrganizationSettings();

        // OrganizationValidator is registered for the OrganizationChecks group.
        final var constraintViolations = new ValidatorFacade()
                .withConstraintValidator(new OrganizationValidator())
                .validate(organization, OrganizationChecks.class);

        // Violations answer 400 before anything is changed.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations)).build();
        }
        // Updates logo first.
        settings.logo = organization.logoFile == null ? settings.logo : organization.logoFile;
        // A null logoFile keeps the stored logo; the name is trimmed, so "  Example Org " is saved
        // as "Example Org", and it must be non-null at this point.
        settings.name = organization.name.trim();

        // Name and logo are saved together.
        settingsStore.persist(settings);
        // Audited after the save.
        auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_ORGANIZATION_SETTINGS)
                .actor(Actor.ADMINISTRATOR).administrator(securityContext.getUserPrincipal().getName())
                .build());

        // Standard success body.
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Returns the organizational appearance settings.
     *
     * @return      an HTTP 200 response for successfully retrieving organizational settings; an HTTP 500 response
     *              when the default logo cannot be loaded.
     */
    @GET
    @Path("/organization")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOrganization() {
        // Organization entity supplies name and logo.
        final var settings = settingsStore.getOrganizationSettings();
        final var organizationInfo = new OrganizationInfo();
        // Same fallback as getSettings: a null name becomes the license holder's name.
        organizationInfo.name = settings.name == null
                ? licenseStore.createState().getName() : settings.name;
        // Stored logo, possibly null; the default logo is sent beside it so the client can fall
        // back.
        organizationInfo.logo = settings.logo;
        // The default logo is loaded on each request.
        try {
            // Default logo is loaded as a data URI from the image helper.
            organizationInfo.defaultLogo = LogoImage.getDefaultOrganizationLogoDataUri();
        } catch (final IOException e) {
            // The failure is logged with its cause, and the client gets a 500 with no body.
            LOG.error(STRINGS[9], e);
            // Bare 500 response.
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        // Name, stored logo and default logo are returned together.
        return Response.status(Status.OK).entity(organizationInfo).build();
    }

    /**
     * Uploads an organization logo.
     *
     * @param uploadForm            the image new organization logo
     * @return                      an HTTP 200 response with the processed image as the response entity; an HTTP 400
     *                              response if the image cannot be processed
     */
    @POST
    @Path("/organization/logo-previews")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadLogoPreview(final MultipartFormDataInput uploadForm) {
        // The result starts with a prefix from the string table; the Base64 image is appended to
        // it.
        String encoded = STRINGS[10];

        // Any exception in the block, including a missing field, becomes a 400 below.
        try {
            // First part of the logo field; a missing field throws and lands in the catch.
            final InputPart logoInput = uploadForm.getFormDataMap().get(STRINGS[0]).get(0);
            // This first stream is used only for detecting the MIME type.
            final InputStream fileStream = logoInput.getBody(InputStream.class, null);
            // Detected type is passed to the image helper with a second stream.
            final String contentType = MimeTypeDetector.getMimeType(fileStream);
            // A second getBody call supplies the stream that is resized, since the first one was
            // read by the type detection.
            final InputStream resizedImageStream = LogoImage.getInstance(logoInput.getBody(InputStream.class,
                    null), contentType).createLogoInputStream();
            // The resized image bytes are Base64-encoded and appended to the prefix.
            encoded += Base64.getEncoder().encodeToString(resizedImageStream.readAllBytes());
        } catch (final Exception e) {
            // Every failure gives the same 400 message from the string table, with no cause
            // logged.
            return Response.status(Status.BAD_REQUEST).entity(STRINGS[14]).build();
        } finally {
            // Form closed in every case.
            uploadForm.close();
        }

        // The preview is only returned; nothing is persisted here.
        final var logoBase64 = new Logo();
        // Full prefixed string goes into the logo field.
        logoBase64.logo = encoded;
        // A later PUT organization saves the logo.
        return Response.status(Status.OK).entity(logoBase64).build();
    }

    /**
     * Retrieves an API key for the organization.
     *
     * @return an HTTP 200 response with the organization's API key
     */
    @GET
    @Path("/organization/api-key")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOrganizationApiKey() {
        // API key is read from the organization entity.
        final var settings = settingsStore.getOrganizationSettings();
        // The DTO factory decides what of the entity is exposed.
        final var dto = ApiKeyDto.fromOrganizationSettingsEntity(settings);
        // Plain 200 with the key.
        return Response.status(Status.OK).entity(dto).build();
    }

    /**
     * Returns enrollment portal configuration.
     *
     * @return an HTTP 200 response with the enrollment portal configuration
     */
    @GET
    @Path("/enrollment-portal")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEnrollmentPortal() {
        // Instant for certificate dates in the portal settings.
        final var now = timeService.now();
        // Configured zone for those dates.
        final var timezone = timeService.zoneById(settingsStore.getSettings().timeZone);
        // The portal entity is converted with dates in that zone.
        final var configuration = PortalSettingsForm.fromEnrollmentPortalSettings(settingsStore.getEnrollmentPortalSettings(), now, timezone);
        // Plain 200 with the configuration.
        return Response.status(Status.OK).entity(configuration).build();
    }

    /**
     * Validates the enrollment portal configuration.
     *
     * @param configuration         the enrollment portal configuration
     * @return                      an HTTP 200 status for a valid configuration and HTTP 400 for
     *                              input validation errors
     */
    @POST
    @Path("/enrollment-portal/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateEnrollmentPortal(final EnrollmentPortalConfig configuration) {
        // Stored portal settings are given to both validators below.
        final var settings = settingsStore.getEnrollmentPortalSettings();
        // Two custom validators are registered: one uses the directory for connection checks, the
        // other the stored settings.
        final var contraintViolations = new ValidatorFacade()
                .withConstraintValidator(new EnrollmentPortalValidator(settings, userDirectory))
                .withConstraintValidator(new PortalSettingsValidator(settings))
                .validate(configuration, EnrollmentPortalChecks.class, EnrollmentPortalConnectionChecks.class);

        // Nothing is saved; the ApiResponse body is sent even on success.
        return Response.status(contraintViolations.isEmpty() ? Status.OK : Status.BAD_REQUEST)
                .entity(ApiResponse.fromViolations(contraintViolations))
                .build();
    }

    /**
     * Updates the enrollment portal configuration.
     *
     * @param configuration         the enrollment portal configuration
     * @return                      an HTTP 200 status for a successful update and HTTP 400 for
     *                              input validation errors
     */
    @PUT
    @Path("/enrollment-portal")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateEnrollmentPortal(final EnrollmentPortalConfig configuration) {
        // Loaded first because both branches copy the request onto it.
        final var settings = settingsStore.getEnrollmentPortalSettings();

        // A disabled portal is saved with no validation.
        if (!configuration.enabled) {
            // The DTO copies its own fields onto the entity.
            configuration.updateEnrollmentPortalSettings(settings);
            // Persisted right after the copy.
            settingsStore.persist(settings);
            // Audited like an enabled save.
            auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_ENROLLMENT_PORTAL_SETTINGS)
                    .actor(Actor.ADMINISTRATOR)
                    .administrator(securityContext.getUserPrincipal().getName())
                    .build());
            // Returns before any validation.
            return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
        } else {
            // Only PortalSettingsValidator is registered, without the directory-based validator.
            final var validator = new ValidatorFacade()
                    .withConstraintValidator(new PortalSettingsValidator(settings));
            // Only EnrollmentPortalChecks runs on save; connection checks run only in the
            // validation endpoint.
            final var constraintViolations = validator.validate(configuration, EnrollmentPortalChecks.class);

            // Violations leave the entity unchanged.
            if (!constraintViolations.isEmpty()) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(ApiResponse.fromViolations(constraintViolations)).build();
            }

            // Fields copied onto the entity after validation.
            configuration.updateEnrollmentPortalSettings(settings);

            // Saved after the copy.
            settingsStore.persist(settings);
            // Audited after the save.
            auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_ENROLLMENT_PORTAL_SETTINGS)
                    .actor(Actor.ADMINISTRATOR)
                    .administrator(securityContext.getUserPrincipal().getName())
                    .build());

            // Standard success body.
            return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
        }
    }

    /**
     * Retrieves the global username normalization setting.
     *
     * @return the normalization setting
     */
    @GET
    @Path("username-normalization")
    @Produces(MediaType.APPLICATION_JSON)
    public UsernameNormalization getUsernameNormalization() {
        // Read from the main settings entity.
        final var settings = settingsStore.getSettings();
        // Same factory getSettings uses.
        return UsernameNormalization.fromSettings(settings);
    }

    /**
     * Sets the global username normalization setting.
     *
     * @param normalization         toggles username normalization on/off
     * @return                      an HTTP 200 response
     */
    @PUT
    @Path("username-normalization")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUsernameNormalization(final FeatureToggle normalization) {
        // No validation runs; the toggle is copied straight onto the entity.
        final var settings = settingsStore.getSettings();
        // Value is stored as sent.
        settings.usernameNormalizationEnabled = normalization.enabled;

        // Saves to database.
        settingsStore.persist(settings);

        // Creates audit.
        auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_USERNAME_NORMALIZATION)
                .actor(Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        // Standard success body.
        return Response.status(Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Retrieves the hardware token drift tolerance settings.
     *
     * @return the drift tolerance settings.
     */
    @GET
    @Path("hardware-token-drift-tolerance")
    @Produces(MediaType.APPLICATION_JSON)
    public TokenWindowSettings2 getTokenDriftTolerance() {
        // Both windows come from the main settings entity.
        final var settings = settingsStore.getSettings();
        // One DTO carries both the time-step and the event window.
        return TokenWindowSettings2.fromSettings(settings);
    }

    /**
     * Sets the hardware token drift tolerance settings.
     *
     * @param tolerance       the time-based and event-based tolerance windows
     * @return             an HTTP 200 response for successful updates, HTTP 400 for input
     *                     validation errors.
     */
    @PUT
    @Path("hardware-token-drift-tolerance")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTokenDriftTolerance(final TokenWindowSettings2 tolerance) {
        // Default group only; the ranges come from the constraints on TokenWindowSettings2.
        final var constraintViolations = new ValidatorFacade().validate(tolerance, Default.class);
        // Violations answer 400 before the entity is loaded.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations)).build();
        }

        // Loaded only after validation passed.
        final var settings = settingsStore.getSettings();
        // timeSteps is stored as tokenDriftTolerance.
        settings.tokenDriftTolerance = tolerance.timeSteps;
        // events is stored as hotpLookAheadWindow.
        settings.hotpLookAheadWindow = tolerance.events;
        // Both windows are saved together.
        settingsStore.persist(settings);

        // Creates audits.
        auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_TOKEN_DRIFT_TOLERANCE)
                .actor(Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());
        // A second audit event is written for the event window, so one request always leaves two
        // entries even if only one value changed.
        auditLog.onAdminLog(AdminLog.newBuilder(Action.EDIT_HOTP_LOOK_AHEAD_WINDOW)
                .actor(Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        // Standard success body.
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Retrieves the WebAuthn settings.
     *
     * @return the WebAuthn settings.
     */
    @GET
    @Path("/u2f")
    @Produces(MediaType.APPLICATION_JSON)
    public WebAuthnSettings getU2fSettings() {
        // Same factory getSettings uses for its WebAuthn section.
        return WebAuthnSettings.fromEntity(settingsStore.getU2FTokenSettings());
    }

    /**
     * Enables or disables WebAuthn.
     *
     * @param u2f               the WebAuthn settings
     * @return                  an HTTP 200 response for no validation errors, an HTTP 400 for validation errors.
     */
    @PUT
    @Path("/u2f")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateU2fSettings(final WebAuthnSettings2 u2f) {
        // Both PUT and POST validations run U2fChecks, so they agree.
        final var constraintViolations = new ValidatorFacade().validate(u2f, U2fChecks.class);
        // Violations answer 400 before the entity is loaded.
        if (!constraintViolations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(constraintViolations)).build();
        }

        // Loaded only after validation passed.
        final var settings = settingsStore.getU2FTokenSettings();
        // Enabled flag is copied as sent.
        settings.isEnabled = u2f.enabled;
        // Origins are stored as one string joined with ";", so ["o1", "o2"] becomes "o1;o2";
        // disabling stores null.
        settings.origins = !u2f.enabled ? null
                : String.join(";", u2f.origins);
        // Disabling clears the relying party ID as well.
        settings.rpid = !u2f.enabled ? null : u2f.rpid;

        // Entity saved with the new values.
        settingsStore.persist(settings);
        // Standard success body.
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Validates WebAuthn settings.
     *
     * @param u2f               the WebAuthn settings
     * @return                  an HTTP 200 response for no validation errors, an HTTP 400 for validation errors.
     */
    @POST
    @Path("/u2f/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateU2fSettings(final WebAuthnSettings2 u2f) {
        // Same group as the update.
        final var constraintViolations = new ValidatorFacade().validate(u2f, U2fChecks.class);
        // Nothing is saved; the body is sent even on success.
        return Response.status(constraintViolations.isEmpty() ? Status.OK : Status.BAD_REQUEST)
                .entity(ApiResponse.fromViolations(constraintViolations))
                .build();
    }

    /**
     * Returns an empty list when no key pair is stored; otherwise every chain certificate is
     * marked for HTTPS serving and the first is flagged as holding the key. A stored pair must
     * have at least one certificate, since getFirst throws on an empty list.
     */
    private List<CertificateInfo> buildServerCertificates(
            Instant now, TimeZone timeZone) {
        // Optional.map plus orElse turns a missing key pair into List.of() instead of an
        // exception.
        return tlsStore.getKeyPair().map(pair -> {
            // A mutable list is collected so the first entry can be updated after mapping.
            final var certificates = pair.getCertificates().stream()
                    .map(cert -> {
                        // Dates rendered in the configured zone at the given instant.
                        final var cert2 = CertificateInfo.fromX509Certificate(cert, now, timeZone);
                        // Each entry gets its own TrustSettings.
                        cert2.usages = new TrustSettings();
                        // serverHttps is the only usage set for chain certificates.
                        cert2.usages.serverHttps = true;
                        // Returned entry goes into the chain list.
                        return cert2;
                    })
                    .collect(Collectors.toList());
            // The first certificate of the chain belongs to the private key.
            certificates.getFirst().hasKey = true;
            // Chain order from the key pair is kept; no sorting here.
            return certificates;
        }).orElse(List.of());
    }

    /**
     * Builds one list of CA certificates from the three TLS-using features, skipping any feature
     * that is off or not using TLS. Sets are used so a certificate configured in several places
     * appears once: a CA in both the administrator and SMTP lists yields one entry with
     * caAdministratorsLdap and caSmtp true and caEnrollmentPortalLdap false.
     */
    private List<CertificateInfo> buildTrustedCertificates(final Settings smtpSettings, final AdministratorSettings adminSettings,
                                                           final EnrollmentPortalSettings enrollmentSettings, final Instant now, final TimeZone timeZone) {
        // Administrator certificates count only when usesAdministratorLdapTls is true; otherwise
        // an empty set.
        final var administratorCertificates = usesAdministratorLdapTls(adminSettings)
                ? new HashSet<>(parseCertificates(adminSettings.certificates))
                : Set.<X509Certificate>of();
        // Enrollment portal certificates count only when its LDAP uses TLS and first-factor
        // authentication is on.
        final var enrollmentPortalCertificates = usesEnrollmentLdapTls(enrollmentSettings)
                ? new HashSet<>(parseCertificates(enrollmentSettings.ldapCertificates))
                : Set.<X509Certificate>of();
        // SMTP certificates come through SmtpSettingsUtils rather than parseCertificates.
        final var smtpCertificates = usesSmtpTls(smtpSettings)
                ? new HashSet<>(SmtpSettingsUtils.smtpCertificates(smtpSettings))
                : Set.<X509Certificate>of();
        // Union of the three sets; duplicates collapse through X509Certificate.equals.
        final var allCertificates = new HashSet<X509Certificate>();
        // Adds the administrator certificates.
        allCertificates.addAll(administratorCertificates);
        // Adds the enrollment portal certificates.
        allCertificates.addAll(enrollmentPortalCertificates);
        // Adds the SMTP certificates.
        allCertificates.addAll(smtpCertificates);
        // Ordered by subject name, then by notBefore, the same order as the system certificate
        // listing.
        return allCertificates.stream()
                .sorted(Comparator.comparing((X509Certificate cert) -> cert.getSubjectX500Principal().getName())
                        .thenComparing(cert -> cert.getNotBefore().toInstant()))
                .map(cert -> {
                    // Rendered in the configured zone.
                    final var cert2 = CertificateInfo.fromX509Certificate(cert, now, timeZone);
                    // A fresh TrustSettings per entry.
                    cert2.usages = new TrustSettings();
                    // Each flag is set from membership in that feature's own set, so each entry
                    // shows exactly which features trust it.
                    cert2.usages.caAdministratorsLdap = administratorCertificates.contains(cert);
                    // Membership in the enrollment portal set.
                    cert2.usages.caEnrollmentPortalLdap = enrollmentPortalCertificates.contains(cert);
                    // Membership in the SMTP set.
                    cert2.usages.caSmtp = smtpCertificates.contains(cert);
                    // Tagged entry joins the sorted list.
                    return cert2;
                })
                .collect(Collectors.toList());
    }

    /**
     * True only for non-null settings whose isEnabled is exactly TRUE (null counts as false) and
     * whose transport is LDAPS or LDAP_STARTTLS.
     */
    private static boolean usesAdministratorLdapTls(final AdministratorSettings administratorSettings) {
        // Null-safe on both the settings and the enabled flag.
        return administratorSettings != null
                && Boolean.TRUE.equals(administratorSettings.isEnabled)
                && ((administratorSettings.transportType == ConnectionTransportType.LDAPS) ||
                administratorSettings.transportType == ConnectionTransportType.LDAP_STARTTLS);
    }

    /**
     * Requires the portal to be enabled, first-factor authentication on and an LDAPS or STARTTLS
     * transport; plain LDAP returns false.
     */
    private static boolean usesEnrollmentLdapTls(final EnrollmentPortalSettings settings) {
        // All conditions are joined with &&, so the first false one decides the result.
        return settings != null && settings.enabled && settings.firstFactorAuthenticationEnabled
                && (settings.ldapTransportType == EnrollmentPortalSettings.ConnectionTransportType.LDAPS
                || settings.ldapTransportType == EnrollmentPortalSettings.ConnectionTransportType.LDAP_STARTTLS);
    }

    /**
     * True only when SMTP is enabled (null counts as false) and the transport is STARTTLS or
     * SMTPS.
     */
    private static boolean usesSmtpTls(final Settings settings) {
        // Null settings return false rather than throwing.
        return settings != null && Boolean.TRUE.equals(settings.smtpEnabled) && ((settings.smtpTransport ==
                SmtpTransport.SMTP_STARTTLS) || settings.smtpTransport == SmtpTransport.SMTPS);
    }

    /**
     * Null text gives an empty list. Otherwise the text is split on "\n", blank lines are dropped
     * and each remaining line is passed to the parser as one certificate, so a stored value must
     * keep one certificate per line.
     */
    private static List<X509Certificate> parseCertificates(final String pem) {
        // Null means no certificates configured.
        if (pem == null) {
            // Immutable empty list; callers only read or copy it.
            return List.of();
        }

        // Parser created per call.
        final var parser = new CertificateParser();
        // Blank lines, including a trailing newline, are skipped before parsing.
        return Arrays.stream(pem.split("\n"))
                .filter(line -> !line.isBlank())
                .map(parser::parse)
                .map(X509Certificate.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Lookup table indexed by the handlers for messages, feature keys, form field names and bundle
     * keys. It is filled once by the static initializer, before any handler can run.
     */
    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        // Holds nineteen entries; count advances by one for each chunk decoded.
        final String[] decoded = new String[19];
        // Next free slot in the table.
        int count = 0;
        // Source text for the current block.
        String packed = "";
        // Length of the current block, used to tell when its chunks are used up.
        int packedLength = "".length();
        // Length of the block's first chunk; later chunk lengths are read from the text itself.
        int chunkLength = 4;
        // Starts at -1 because the loop increments it before each read.
        int offset = -1;
        // Key seed for the first block; the second block sets its own.
        int seed = 90;
        // Marks the second pass so the loop ends once that block is used up.
        boolean lastBlock = false;
        // Each pass decodes one chunk into one table entry.
        while (true) {
            // Incremented first, which steps past the length character that precedes every chunk
            // after the first.
            offset++;
            // The chunk is copied out as a char array so it can be changed in place.
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            // Position within the chunk; it picks the mask below.
            int index = 0;
            // Runs at least once, so every chunk has at least one character.
            do {
                final int mask;
                // Masks cycle through seven values by position, so the eighth character reuses the
                // first mask.
                switch (index % 7) {
                    case 0:
                        mask = 33;
                        break;
                    case 1:
                        mask = 108;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 121;
                        break;
                    case 5:
                        mask = 88;
                        break;
                    default:
                        mask = 38;
                        break;
                }
                // Each character is XORed with the seed XORed with the position mask; applying the
                // same XOR again restores the input.
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                // Next position in the chunk.
                index++;
            } while (index < chars.length);
            // Stored interned, so equal entries share one instance.
            decoded[count++] = new String(chars).intern();
            // Moves to the length character after the chunk just read.
            offset += chunkLength;
            // While text remains, that character gives the next chunk's length.
            if (offset < packedLength) {
                // A char used as the next chunk length.
                chunkLength = packed.charAt(offset);
                // Continues with the next chunk of the same block.
                continue;
            }
            // Ends after the second block is used up.
            if (lastBlock) {
                // Leaves the decode loop.
                break;
            }
            // Switches to the second block with its own text, first chunk length and seed.
            packed = "";
            // Length of the second block.
            packedLength = "".length();
            // First chunk length for the second block.
            chunkLength = 18;
            // Reset so the next increment lands on position 0.
            offset = -1;
            // Seed for the second block.
            seed = 9;
            // Marks that this is the last block.
            lastBlock = true;
        }
        // Published only after all chunks are decoded, so handlers never see a half-filled table.
        STRINGS = decoded;
    }
}
