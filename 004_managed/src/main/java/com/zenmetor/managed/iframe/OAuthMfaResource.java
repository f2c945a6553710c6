/*
 * Runs a browser-based second-factor step for client applications and then hands the result back
 * through an authorization-code exchange. The authorize endpoints check a request JWT signed with
 * the application's API key and serve an HTML page carrying two tokens: one signed with a key
 * derived at startup and one made by the login-token codec. The page later posts to complete, or
 * to cancel. Complete cross-checks that token against a response token, stores a JTI record and a
 * short-lived code, and returns a redirect URL. The token endpoint verifies a client assertion,
 * consumes the code once and signs an ID token. Every time check reads the injected time source.
 */
package com.zenmetor.managed.iframe;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Verification;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.OAuthMFAAuthorizationCode;
import com.zenmetor.managed.f.OAuthMFAJTI;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.audit.KeyPairData;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.server.rest.config.ApiSecured;
import com.zenmetor.managed.web.api.binding.RequiresAuthentication;
import com.zenmetor.managed.api.payload.RedirectResponse;
import com.zenmetor.managed.api.payload.ErrorResponse;
import com.zenmetor.managed.api.payload.SuccessResponse;
import com.zenmetor.managed.api.payload.TokenPair;
import com.zenmetor.managed.web.api.payload.TokenResponse;
import com.zenmetor.managed.api.token.AuthenticationToken;
import com.zenmetor.managed.api.token.AuthenticationTokenCodec;
import com.zenmetor.managed.api.token.LoginToken;
import com.zenmetor.managed.api.token.LoginTokenCodec;
import com.zenmetor.managed.api.token.TokenException;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth2/OIDC MFA protocol surface. Handles the authorize, complete, cancel,
 * token, and ping endpoints.
 */
@ApiSecured
@RequiresAuthentication
@Path("")
@ApplicationScoped
public class OAuthMfaResource {

    /**
     * Every claim name, request parameter, log message and error code below is looked up here by
     * index, so each index names a fixed slot. Changing the table's order or size breaks every
     * lookup.
     */
    private static final String[] STRINGS;

    // Decodes the class's string table from its packed, XOR-masked form.
    static {
        // The array has 172 slots. The highest index read anywhere in the class is 171.
        String[] decoded = new String[172];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first part's length comes from a char constant. Each later length is read from the
        // char that follows the part before it.
        int partLength = '\t';
        int position = -1;
        int key = 45;
        boolean secondPart = false;
        while (true) {
            position++;
            // The position starts at -1 and is incremented first. This increment also steps past
            // the length char that was read at the end of the last pass.
            String part = packed.substring(position, position + partLength);
            char[] chars = part.toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles over seven values by character index within the part. It is
                // combined with the current key, so each char is XORed with key ^ mask.
                switch (index % 7) {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 22;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 71;
                        break;
                    case 4:
                        mask = 66;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning makes each decoded entry share the canonical String instance for its
            // value.
            decoded[count++] = new String(chars).intern();
            position += partLength;
            // The char right after a part holds the next part's length. Decoding continues while
            // data remains.
            if (position < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            // The loop ends only after the second packed source is used up. The first time the
            // data runs out, it switches sources instead.
            if (secondPart) {
                break;
            }
            // The second source restarts with its own initial part length and key. Its decoded
            // entries are appended after the first source's entries.
            packed = "";
            packedLength = packed.length();
            partLength = 'S';
            position = -1;
            key = 21;
            secondPart = true;
        }
        // This assignment runs before the static fields below. Their initializers, loadTemplate
        // included, read STRINGS, so this static block must stay above them in source order.
        STRINGS = decoded;
    }

    private static final Logger LOG = LoggerFactory.getLogger(OAuthMfaResource.class);

    /**
     * verifyAuthenticationToken requires one claim of the iframe token to carry exactly this
     * value.
     */
    private static final String CLAIM_VALUE = STRINGS[128];
    private static final long TOKEN_TTL_MS = 15L * 60L * 1000L;            // iframe token lifetime: 15 min
    private static final long AUTH_CODE_TTL_MS = 5L * 60L * 1000L;         // authorization code lifetime: 5 min
    /**
     * Passed to the codec's extract call as the maximum age of the response token, measured
     * against the injected clock.
     */
    private static final long RESPONSE_TOKEN_MAX_AGE_MS = 60L * 1000L;     // maximum age of the response token: 60s
    // Default lifetime for the id_token handed back from the token endpoint when none is configured.
    private static final int DEFAULT_EXPIRY_SECONDS = 5 * 60;

    /** Tolerance for clock skew between token signers and this verifier. */
    private static final long LEEWAY_SECONDS = 5L;

    private static final String TOKEN_TYPE_CLAIM = STRINGS[149];
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String MFA_CLAIM_NAME = STRINGS[152];
    /**
     * Loaded once at class initialization. If the resource is missing or unreadable this is null,
     * and every authorize call then ends in an error redirect rather than a page.
     */
    private static final String htmlTemplate = loadTemplate();
    /**
     * Only the first match of this pattern in the template is replaced.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile(STRINGS[23]);

    /**
     * Used for application lookups and for persisting and deleting JTI and authorization-code
     * records.
     */
    @Inject
    private ManagedRepository applicationService;

    /**
     * Supplies "now" for token issue times, code expiry, response-token age and the verifier
     * clock. Tests can pin time through it.
     */
    @Inject
    private TimeSource clock;

    /**
     * Random source for state values, record ids, authorization codes, access tokens and the
     * login-token codec.
     */
    @Inject
    private BytesHandler randomSource;

    /**
     * Supplies the public base URL and the optional ID-token lifetime.
     */
    @Inject
    private ConfigSource settings;

    /**
     * The private key bytes are only used as HMAC key material in initSigningKey.
     */
    @Inject
    private KeyPairData keyProvider;

    /** Signing key for iframe tokens, derived from the master key once at startup. */
    private byte[] signingKey;

    /**
     * GET and POST share one handler. Servlet getParameter reads both query-string and
     * form-encoded body parameters, so either method works.
     */
    @GET
    @Path("/{applicationId}/authorize")
    public Response authorizeGet(@PathParam("applicationId") String applicationId, @Context HttpServletRequest request) {
        return handleAuthorize(applicationId, request);
    }

    @POST
    @Path("/{applicationId}/authorize")
    public Response authorizePost(@PathParam("applicationId") String applicationId, @Context HttpServletRequest request) {
        return handleAuthorize(applicationId, request);
    }

    /**
     * Validation runs in two phases. Until the redirect URI in the signed request is known to be
     * absolute, failures return 400 JSON. After that, they are sent back to the application as 303
     * redirects with error parameters.
     */
    private Response handleAuthorize(String applicationId, HttpServletRequest request) {
        // Declared outside the try so the outer catch can still redirect if a failure happens
        // after these are set.
        String redirectUri = null;
        String state = null;

        try {
            // A configuration error from buildAuthUrl in the verifier setup is not a
            // JWTVerificationException. It reaches the outer catch, which returns 400 because
            // redirectUri is still null.
            Application application = applicationService.findApplicationById(applicationId);
            if (application == null) {
                LOG.warn(STRINGS[78], applicationId);
                return badRequest(STRINGS[82], STRINGS[71]);
            }

            String token = request.getParameter(STRINGS[121]);
            if (StringUtils.isBlank(token)) {
                LOG.warn(STRINGS[109], applicationId);
                return badRequest(STRINGS[82], STRINGS[83]);
            }

            JWTVerifier verifier;
            DecodedJWT decodedJWT;
            try {
                // The verifier requires issuer equal to the path application id, a fixed audience
                // under the public base URL, and one claim present. It uses HMAC512 over the
                // application's API key and allows 5 seconds of skew.
                verifier = buildVerifier(JWT.require(buildAlgorithm(application))
                    .withIssuer(applicationId)
                    .withAudience(buildAuthUrl(applicationId, STRINGS[27]))
                    .withClaimPresence(STRINGS[122])
                    .acceptLeeway(LEEWAY_SECONDS));
                decodedJWT = verifier.verify(token);
            } catch (JWTVerificationException ex) {
                LOG.warn(STRINGS[142], applicationId, ex.getMessage());
                return badRequest(STRINGS[82], STRINGS[169]);
            }

            redirectUri = decodedJWT.getClaim(STRINGS[2]).asString();
            if (StringUtils.isBlank(redirectUri)) {
                LOG.warn(STRINGS[137], applicationId);
                return badRequest(STRINGS[82], STRINGS[135]);
            }
            try {
                // A relative URI is turned into the same exception as a malformed one, so both
                // cases give the same 400.
                URI uri = new URI(redirectUri);
                if (!uri.isAbsolute()) {
                    throw new URISyntaxException(redirectUri, STRINGS[162]);
                }
            } catch (URISyntaxException e) {
                LOG.warn(STRINGS[160], applicationId);
                return badRequest(STRINGS[82], STRINGS[171]);
            }

            String responseType = decodedJWT.getClaim(STRINGS[110]).asString();
            // The constant is on the left, so a missing claim fails here. After this point
            // responseType is known to be non-null.
            if (!STRINGS[61].equals(responseType)) {
                LOG.warn(STRINGS[19], applicationId);
                // The state is assigned only after the scope check further down, so redirects
                // before it carry no state parameter.
                return redirectTo(redirectUri, STRINGS[82],
                    STRINGS[17], state);
            }
            String incomingResponseType = request.getParameter(STRINGS[144]);
            // The response type is checked twice: the signed claim, and the plain request
            // parameter, which must equal it exactly.
            if (!responseType.equals(incomingResponseType)) {
                LOG.warn(STRINGS[163], applicationId);
                return redirectTo(redirectUri, STRINGS[82],
                    STRINGS[14], state);
            }
            String clientId = decodedJWT.getClaim(STRINGS[0]).asString();
            if (!applicationId.equals(clientId)) {
                LOG.warn(STRINGS[101], applicationId);
                return redirectTo(redirectUri, STRINGS[82],
                    STRINGS[141], state);
            }
            // The application id must match both the signed client claim and the unsigned request
            // parameter.
            if (!applicationId.equals(request.getParameter(STRINGS[117]))) {
                LOG.warn(STRINGS[158], applicationId);
                return redirectTo(redirectUri, STRINGS[82],
                    STRINGS[9], state);
            }
            String scope = decodedJWT.getClaim(STRINGS[56]).asString();
            // The scope is split on single spaces and must contain one specific entry. Only then
            // is the state taken from the signed token. A missing scope claim goes to the else
            // branch.
            if (scope != null && Arrays.asList(scope.split(" ")).contains(STRINGS[115])) {
                String queryState = decodedJWT.getClaim(STRINGS[91]).asString();
                state = queryState;
            } else {
                LOG.warn(STRINGS[94], applicationId);
                return redirectTo(redirectUri, STRINGS[82],
                    STRINGS[49], state);
            }
            String username = decodedJWT.getClaim(STRINGS[45]).asString();
            if (StringUtils.isBlank(username)) {
                LOG.warn(STRINGS[35], applicationId);
                return redirectTo(redirectUri, STRINGS[82],
                    STRINGS[59], state);
            }
            // The nonce is optional. When present, it is carried into the iframe token and later
            // into the authorization code.
            String nonceParam = decodedJWT.getClaim(STRINGS[6]).asString();

            // At this point everything from the MFA request has been validated. On errors, redirect back to the
            // application with error. Otherwise, render the OAuth MFA iframe page.
            String iframeStateValue = IdGenerator.generateId(randomSource);
            Instant iframeNow = clock.now();

            // Expiry is issue time plus 15 minutes, both taken from the same clock reading.
            JWTCreator.Builder iframeBuilder = JWT.create()
                .withClaim(STRINGS[22], STRINGS[131])
                .withClaim(STRINGS[112], applicationId)
                .withClaim(STRINGS[41], username)
                .withClaim(STRINGS[67], redirectUri)
                .withClaim(STRINGS[156], iframeStateValue)
                .withIssuedAt(Date.from(iframeNow))
                .withExpiresAt(Date.from(iframeNow.plusMillis(TOKEN_TTL_MS)));
            // State and nonce become claims only when they were present in the request.
            if (state != null) {
                iframeBuilder.withClaim(STRINGS[96], state);
            }
            if (nonceParam != null) {
                iframeBuilder.withClaim(STRINGS[60], nonceParam);
            }
            // Signed with the derived key, not the application key. Only verifyAuthenticationToken
            // in this class uses that key to accept it back.
            String iframeScopedToken = iframeBuilder.sign(Algorithm.HMAC256(getSigningKey()));

            // The login token is made by the codec keyed with the application's API key bytes. It
            // is stamped with the same instant as the iframe token.
            String loginToken = LoginTokenCodec.with(application.apiKey.getBytes(StandardCharsets.UTF_8), randomSource).generate(
                new LoginToken(iframeStateValue, applicationId, username), Date.from(iframeNow));

            String html = renderTemplate(applicationId, iframeScopedToken, loginToken);

            // A null result means the template is missing or JSON serialization failed. In both
            // cases the user goes back to the application with an error.
            if (html == null) {
                LOG.warn(STRINGS[36], applicationId, username);
                return redirectTo(redirectUri, STRINGS[68],
                    STRINGS[57], state);
            }

            return Response.ok(html, MediaType.TEXT_HTML_TYPE).build();
        } catch (Exception ex) {
            logError(STRINGS[28], applicationId, ex);
            if (redirectUri != null) {
                return redirectTo(redirectUri, STRINGS[139], STRINGS[4], state);
            }
            return badRequest(STRINGS[139], STRINGS[72]);
        }
    }

    /**
     * The three values are serialized as a JSON object in insertion order. A substring is
     * rewritten, the result is wrapped in a fixed prefix and suffix, and it is placed at the first
     * placeholder match. A null return tells the caller that rendering failed.
     */
    private String renderTemplate(String applicationId, String iframeScopedToken, String loginToken) {
        if (htmlTemplate == null) {
            return null;
        }
        Map<String, String> templateValues = new LinkedHashMap<>();
        templateValues.put(STRINGS[50], applicationId);
        templateValues.put(STRINGS[32], iframeScopedToken);
        templateValues.put(STRINGS[168], loginToken);

        String templateJson;
        try {
            templateJson = OBJECT_MAPPER.writeValueAsString(templateValues);
        } catch (JsonProcessingException e) {
            return null;
        }

        String escapedJson = templateJson.replace(STRINGS[46], STRINGS[151]);
        String assignmentPayload = STRINGS[147] + escapedJson + STRINGS[38];

        // quoteReplacement stops '$' or '\' inside the token strings from being read as group
        // references by replaceFirst.
        return PLACEHOLDER_PATTERN.matcher(htmlTemplate).replaceFirst(Matcher.quoteReplacement(assignmentPayload));
    }

    private static String loadTemplate() {
        // Read from the classpath as a whole and decoded as UTF-8. A missing resource and an
        // IOException both give null instead of failing class initialization.
        try (InputStream inputStream = OAuthMfaResource.class.getClassLoader().getResourceAsStream(STRINGS[130])) {
            if (inputStream == null) {
                return null;
            }
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @POST
    @Path("/{applicationId}/authorize/complete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response complete(@PathParam("applicationId") String applicationId, TokenPair payload) {
        // No verified redirect URI exists yet, so this failure returns a 400 with a JSON error
        // body rather than a redirect.
        if (payload == null || StringUtils.isBlank(payload.authenticationToken)) {
            LOG.warn(STRINGS[93], applicationId);
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(RedirectResponse.error(STRINGS[106], STRINGS[148])).build();
        }

        // Returns null on a bad signature, a failed claim check, an elapsed expiry or a missing
        // exp. Each of these gives the same 400.
        DecodedJWT verifiedToken = verifyAuthenticationToken(applicationId, payload.authenticationToken);
        if (verifiedToken == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(RedirectResponse.error(STRINGS[106], STRINGS[18])).build();
        }

        // The redirect target and the state come only from the verified token, never from the
        // request body.
        String redirectUri = verifiedToken.getClaim(STRINGS[129]).asString();
        String state = verifiedToken.getClaim(STRINGS[96]).asString();

        try {
            String tokenAudience = verifiedToken.getClaim(STRINGS[50]).asString();
            String username = verifiedToken.getClaim(STRINGS[44]).asString();
            String nonce = verifiedToken.getClaim(STRINGS[167]).asString();
            String oauthNonce = verifiedToken.getClaim(STRINGS[60]).asString();

            // The token's audience claim must equal the application id in the path. Otherwise a
            // token from one application's page could complete another's flow.
            if (!applicationId.equals(tokenAudience)) {
                LOG.warn(STRINGS[125], applicationId, tokenAudience, username);
                return errorRedirect(redirectUri, state);
            }

            Application application = applicationService.findApplicationById(applicationId);
            if (application == null) {
                LOG.warn(STRINGS[76], applicationId, username);
                return errorRedirect(redirectUri, state);
            }

            if (StringUtils.isBlank(payload.responseToken)) {
                LOG.warn(STRINGS[13], applicationId, username);
                return errorRedirect(redirectUri, state);
            }

            AuthenticationToken responsePayload;
            try {
                // The codec is keyed with the application's API key bytes and rejects tokens older
                // than 60 seconds by the injected clock. Its TokenException becomes an error
                // redirect.
                responsePayload = (AuthenticationToken) AuthenticationTokenCodec
                    .with(application.apiKey.getBytes(StandardCharsets.UTF_8), this.randomSource)
                    .extract(payload.responseToken, Date.from(clock.now()), RESPONSE_TOKEN_MAX_AGE_MS);
            } catch (TokenException tokenErr) {
                LOG.warn(STRINGS[145], applicationId, username, tokenErr.getMessage());
                return errorRedirect(redirectUri, state);
            }
            if (responsePayload != null) {
                String responseApplicationId = responsePayload.getApplicationId();
                String responseUsername = responsePayload.getUsername();
                String responseNonce = responsePayload.getNonce();

                // Application id, username and nonce from the response token must all equal the
                // iframe token's values. A null username or nonce claim throws here and ends in
                // the outer catch's redirect.
                if (!applicationId.equals(responseApplicationId)) {
                    LOG.warn(STRINGS[66], applicationId, username, responseApplicationId);
                    return errorRedirect(redirectUri, state);
                }
                if (!username.equals(responseUsername)) {
                    LOG.warn(STRINGS[119], applicationId, username, responseUsername);
                    return errorRedirect(redirectUri, state);
                }
                if (!nonce.equals(responseNonce)) {
                    LOG.warn(STRINGS[33], applicationId, username);
                    return errorRedirect(redirectUri, state);
                }

                // Store the JTI and the authorization code together.
                Instant now = clock.now();
                // The JTI record takes a fixed prefix plus the iframe nonce and expires when the
                // iframe token does. It is persisted in one call together with the code.
                OAuthMFAJTI jtiEntity = createJti(application, STRINGS[80] + nonce, now, verifiedToken.getExpiresAtAsInstant());

                // The record id and the code are separate random values. Only the code is sent to
                // the client.
                OAuthMFAAuthorizationCode authorizationCodeEntity = new OAuthMFAAuthorizationCode(IdGenerator.generateId(randomSource), now);
                authorizationCodeEntity.application = application;
                authorizationCodeEntity.code = IdGenerator.generateId(randomSource);
                authorizationCodeEntity.username = username;
                authorizationCodeEntity.redirectUri = redirectUri;
                authorizationCodeEntity.nonce = oauthNonce;
                // The code is valid for 5 minutes. For example, now = 1000000 ms gives tsExpiry =
                // 1300000.
                authorizationCodeEntity.tsExpiry = now.toEpochMilli() + AUTH_CODE_TTL_MS;
                authorizationCodeEntity.authMethod = responsePayload.getAuthenticationMethod();

                try {
                    applicationService.persistAll(jtiEntity, authorizationCodeEntity);
                } catch (Exception jtiErr) {
                    LOG.warn(STRINGS[97], applicationId, username, jtiErr);
                    return errorRedirect(redirectUri, state);
                }

                Map<String, String> params = new LinkedHashMap<>();
                params.put(STRINGS[107], authorizationCodeEntity.code);
                params.put(STRINGS[96], state);
                // A null state is dropped by redirectUrlWith, so the URL then carries only the
                // code.
                String redirectTarget = redirectUrlWith(redirectUri, params);
                RedirectResponse redirectResponse = RedirectResponse.redirect(redirectTarget);
                // Unlike authorize, this endpoint answers 200 with the redirect URL in a JSON
                // body. The page performs the navigation itself.
                return Response.ok(redirectResponse).build();
            } else { // responsePayload is null
                LOG.warn(STRINGS[16], applicationId, username);
                return errorRedirect(redirectUri, state);
            }
        } catch (Exception e) {
            // The redirect URI may be null if the claim was missing. redirect then sends a null
            // URL in the body.
            logError(STRINGS[87], applicationId, e);
            return redirect(redirectUri, STRINGS[139], STRINGS[72], state);
        }
    }

    @POST
    @Path("/{applicationId}/authorize/cancel")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancel(@PathParam("applicationId") String applicationId, TokenPair payload) {
        if (payload == null || StringUtils.isBlank(payload.authenticationToken)) {
            LOG.warn(STRINGS[3], applicationId);
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(RedirectResponse.error(STRINGS[29], STRINGS[75])).build();
        }

        DecodedJWT verifiedToken = verifyAuthenticationToken(applicationId, payload.authenticationToken);

        if (verifiedToken == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(RedirectResponse.error(STRINGS[106], STRINGS[132])).build();
        }

        String redirectUri = verifiedToken.getClaim(STRINGS[129]).asString();
        String state = verifiedToken.getClaim(STRINGS[96]).asString();

        try {
            String tokenAudience = verifiedToken.getClaim(STRINGS[50]).asString();

            if (!applicationId.equals(tokenAudience)) {
                LOG.warn(STRINGS[126], applicationId, tokenAudience);
            }

            return errorRedirect(redirectUri, state);
        } catch (Exception e) {
            logError(STRINGS[150], applicationId, e);
            return redirect(redirectUri, STRINGS[139], STRINGS[72], state);
        }
    }

    /**
     * Steps, in order: grant type, application lookup, client assertion, code lookup, expiry,
     * redirect-URI match, single-use deletion, then ID-token issue.
     */
    @POST
    @Path("/{applicationId}/token")
    @Produces(MediaType.APPLICATION_JSON)
    public Response token(@PathParam("applicationId") String applicationId, @Context HttpServletRequest request) {
        try {
            String grantType = request.getParameter(STRINGS[15]);
            if (!STRINGS[7].equals(grantType)) {
                LOG.warn(STRINGS[53], applicationId, grantType);
                return badRequest(STRINGS[136], STRINGS[138]);
            }

            Application application = applicationService.findApplicationById(applicationId);
            if (application == null) {
                LOG.warn(STRINGS[98], applicationId);
                return badRequest(STRINGS[140], STRINGS[108]);
            }

            // Passing true adds the assertion-type check. A successful check also uses up the
            // assertion's jti.
            Response authError = verifyRequestToken(application, applicationId, buildAuthUrl(applicationId, STRINGS[123]), request, true);
            if (authError != null) {
                return authError;
            }

            String tokenValue = request.getParameter(STRINGS[107]);
            if (StringUtils.isBlank(tokenValue)) {
                LOG.warn(STRINGS[31], applicationId);
                return badRequest(STRINGS[82], STRINGS[1]);
            }

            OAuthMFAAuthorizationCode authCode = applicationService.findAuthorizationCode(tokenValue, application);
            if (authCode == null) {
                LOG.warn(STRINGS[99], applicationId);
                return badRequest(STRINGS[161], STRINGS[58]);
            }

            Instant nowToken = clock.now();
            // An expired code is deleted before the rejection, so a retry finds nothing. A code is
            // already expired at the exact millisecond of tsExpiry.
            if (authCode.tsExpiry <= nowToken.toEpochMilli()) {
                applicationService.deleteOAuthCodes(tokenValue, application);
                LOG.warn(STRINGS[5], applicationId, authCode.username);
                return badRequest(STRINGS[118], STRINGS[43]);
            }

            String providedRedirectUri = request.getParameter(STRINGS[70]);
            String storedRedirectUri = authCode.redirectUri;
            String subject = authCode.username;
            String nonce = authCode.nonce;
            long authTime = authCode.tsCreated;
            String authMethod = authCode.authMethod;

            if (StringUtils.isBlank(providedRedirectUri)) {
                LOG.warn(STRINGS[39], applicationId, subject);
                return badRequest(STRINGS[82], STRINGS[34]);
            }
            // Exact string equality with the URI stored in complete. No normalization is applied.
            if (!providedRedirectUri.equals(storedRedirectUri)) {
                LOG.warn(STRINGS[69], applicationId, subject);
                return badRequest(STRINGS[118], STRINGS[81]);
            }
            // The code is deleted before any token is issued. If no row was deleted, for example
            // because a concurrent exchange already removed it, the request is rejected, which
            // keeps each code single-use.
            int deletionCount = applicationService.deleteOAuthCodes(tokenValue, application);
            if (deletionCount <= 0) {
                LOG.warn(STRINGS[111], applicationId, subject);
                return badRequest(STRINGS[118], STRINGS[95]);
            }
            int expiresInSeconds = getTokenLifetimeSeconds();

            // The issuer is the application's base auth URL with no path suffix. auth_time is
            // whole seconds: tsCreated 1700000123456 ms gives 1700000123.
            JWTCreator.Builder tokenBuilder = JWT.create()
                .withIssuer(buildAuthUrl(applicationId, null))
                .withSubject(subject)
                .withAudience(applicationId)
                .withIssuedAt(Date.from(nowToken))
                .withExpiresAt(Date.from(nowToken.plusSeconds(expiresInSeconds)))
                .withClaim(STRINGS[105], Long.valueOf(authTime / 1000L))
                .withClaim(STRINGS[114], subject)
                .withClaim(STRINGS[155], resolveScopes(authMethod))
                .withClaim(STRINGS[100], STRINGS[40]);

            if (nonce != null) {
                tokenBuilder.withClaim(STRINGS[60], nonce);
            }

            // Signed with HMAC512 over the application's API key, the same key the client used to
            // sign its assertion.
            String signedIdToken = tokenBuilder.sign(buildAlgorithm(application));

            TokenResponse tokenResponse = new TokenResponse();
            // The access token is a random id. It is not stored or signed here.
            tokenResponse.accessToken = IdGenerator.generateId(randomSource);
            tokenResponse.tokenType = STRINGS[113];
            tokenResponse.expiresIn = expiresInSeconds;
            tokenResponse.idToken = signedIdToken;

            return Response.ok(tokenResponse).build();
        } catch (Exception e) {
            logError(STRINGS[153], applicationId, e);
            return badRequest(STRINGS[139], STRINGS[72]);
        }
    }

    /**
     * Checks only that the application exists and that a fresh client assertion verifies. Each
     * successful ping uses up one jti.
     */
    @POST
    @Path("/{applicationId}/ping")
    @Produces(MediaType.APPLICATION_JSON)
    public Response ping(@PathParam("applicationId") String applicationId, @Context HttpServletRequest request) {
        try {
            Application application = applicationService.findApplicationById(applicationId);
            if (application == null) {
                LOG.warn(STRINGS[79], applicationId);
                return badRequest(STRINGS[140], STRINGS[108]);
            }

            Response authError = verifyRequestToken(application, applicationId, buildAuthUrl(applicationId, STRINGS[51]), request, false);
            if (authError != null) {
                return authError;
            }

            return Response.ok(new SuccessResponse()).build();
        } catch (Exception e) {
            logError(STRINGS[104], applicationId, e);
            return badRequest(STRINGS[139], STRINGS[72]);
        }
    }

    /**
     * Build a verifier whose time checks use the injected time source.
     */
    private JWTVerifier buildVerifier(Verification verification) {
        // The cast gives access to the build overload that takes a Clock. Fixing that clock at the
        // injected "now" makes the exp, nbf and iat checks follow the time source instead of the
        // system clock.
        return ((JWTVerifier.BaseVerification) verification).build(Clock.fixed(clock.now(), ZoneOffset.UTC));
    }

    /**
     * Verify an internally-issued authentication token and check expiration.
     * Returns null if verification or expiration check fails.
     */
    private DecodedJWT verifyAuthenticationToken(String applicationId, String token) {
        JWTVerifier verifier;
        DecodedJWT decodedJWT;
        try {
            // Accepts only tokens signed with the derived key that carry the expected claim value
            // and the required claim. The 5-second leeway applies to the time claims.
            verifier = buildVerifier(JWT.require(Algorithm.HMAC256(getSigningKey()))
                .withClaim(STRINGS[164], CLAIM_VALUE)
                .withClaimPresence(STRINGS[122])
                .acceptLeeway(LEEWAY_SECONDS));
            decodedJWT = verifier.verify(token);
        } catch (JWTVerificationException ex) {
            LOG.warn(STRINGS[92], applicationId, ex.getMessage());
            return null;
        }
        // The library checks exp only when it is present, so tokens without an expiry are refused
        // explicitly here.
        if (decodedJWT.getExpiresAtAsInstant() == null) {
            LOG.warn(STRINGS[25], applicationId);
            return null;
        }
        return decodedJWT;
    }

    /**
     * Verify a request assertion JWT signed with the application's own API key.
     * Returns the error response when verification fails, or null on success.
     */
    private Response verifyRequestToken(Application application, String applicationId, String expectedAudience,
            HttpServletRequest request, boolean isTokenEndpoint) {
        // Only the token endpoint requires the assertion-type parameter. Ping skips this check.
        if (isTokenEndpoint) {
            String assertionType = request.getParameter(STRINGS[26]);
            if (!STRINGS[47].equals(assertionType)) {
                LOG.warn(STRINGS[127], applicationId, assertionType);
                return badRequest(STRINGS[65], STRINGS[55]);
            }
        }
        String assertion = request.getParameter(STRINGS[30]);
        if (StringUtils.isBlank(assertion)) {
            LOG.warn(STRINGS[103], applicationId);
            return badRequest(STRINGS[82], STRINGS[21]);
        }
        JWTVerifier verifier;
        DecodedJWT decodedJWT;
        try {
            // The client assertion must name the application as both issuer and subject, target
            // the endpoint-specific audience and carry the required claim.
            verifier = buildVerifier(JWT.require(buildAlgorithm(application))
                .withIssuer(applicationId)
                .withSubject(applicationId)
                .withAudience(expectedAudience)
                .withClaimPresence(STRINGS[52])
                .acceptLeeway(LEEWAY_SECONDS));
            decodedJWT = verifier.verify(assertion);
        } catch (JWTVerificationException ex) {
            LOG.warn(STRINGS[48], applicationId, ex.getMessage());
            return badRequest(STRINGS[120], STRINGS[86]);
        }
        // An expiry is required because the stored jti record needs one. createJti would throw
        // without it.
        if (decodedJWT.getExpiresAtAsInstant() == null) {
            LOG.warn(STRINGS[116], applicationId);
            return badRequest(STRINGS[140], STRINGS[62]);
        }
        String jti = decodedJWT.getId();
        if (StringUtils.isBlank(jti)) {
            LOG.warn(STRINGS[170], applicationId);
            return badRequest(STRINGS[82], STRINGS[54]);
        }
        // Storing the jti is the last check. Any exception from persisting it makes the request
        // fail, so a replayed assertion is refused whenever the repository rejects the second
        // insert.
        boolean stored = storeJti(application, jti, decodedJWT.getExpiresAtAsInstant());
        if (!stored) {
            LOG.warn(STRINGS[146], applicationId);
            return badRequest(STRINGS[140], STRINGS[77]);
        }
        return null;
    }

    /**
     * Returns false instead of throwing. The failure is logged at info level with the jti and the
     * exception.
     */
    private boolean storeJti(Application application, String jti, Instant exp) {
        try {
            applicationService.persist(createJti(application, jti, clock.now(), exp));
            return true;
        } catch (Exception ex) {
            LOG.info(STRINGS[124], application.id, jti, ex);
            return false;
        }
    }

    /**
     * Throws IllegalArgumentException when exp is null. Otherwise it builds an unsaved record with
     * a fresh random id and the expiry in epoch milliseconds.
     */
    private OAuthMFAJTI createJti(Application application, String jti, Instant createdAt, Instant exp) {
        if (exp == null) {
            throw new IllegalArgumentException(STRINGS[88]);
        }
        OAuthMFAJTI entity = new OAuthMFAJTI(IdGenerator.generateId(randomSource), createdAt);
        entity.application = application;
        entity.jti = jti;
        entity.tsExpiry = exp.toEpochMilli();
        return entity;
    }

    /**
     * A null method gives a one-element list. Three recognized methods each give a shared first
     * entry plus their own second entry, and any other value falls to a default second entry.
     */
    private static List<String> resolveScopes(String authMethod) {
        if (authMethod == null) {
            return List.of(STRINGS[12]);
        }
        if (STRINGS[85].equals(authMethod)) {
            return List.of(STRINGS[102], STRINGS[143]);
        }
        if (STRINGS[8].equals(authMethod)) {
            return List.of(STRINGS[102], STRINGS[64]);
        }
        if (STRINGS[165].equals(authMethod)) {
            return List.of(STRINGS[102], STRINGS[10]);
        }
        return List.of(STRINGS[102], STRINGS[84]);
    }

    /** Derive the iframe token signing key from the master key once at startup. */
    @PostConstruct
    private void initSigningKey() {
        // Computes an HMAC of a fixed label, keyed by the private key bytes. The key is derived
        // once at startup, so changing the private key invalidates iframe tokens already issued. A
        // crypto failure aborts bean creation.
        try {
            Mac mac = Mac.getInstance(STRINGS[157]);
            mac.init(new SecretKeySpec(keyProvider.getPrivateKey(), STRINGS[74]));
            this.signingKey = mac.doFinal(STRINGS[63].getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] getSigningKey() {
        return this.signingKey;
    }

    /**
     * Throws IllegalStateException when the setting is absent or blank after trimming. Endpoint
     * methods catch it through their generic Exception handlers.
     */
    private String getBaseUrl() {
        if (!settings.containsKey(STRINGS[11])) {
            throw new IllegalStateException(STRINGS[73]);
        }
        String baseUrl = settings.getValue(STRINGS[166]).trim();
        if (baseUrl.isEmpty()) {
            throw new IllegalStateException(STRINGS[42]);
        }
        baseUrl = StringUtils.stripEnd(baseUrl, "");
        return baseUrl;
    }

    /** Token lifetime in seconds, with built-in default if the setting is unset or invalid. */
    private int getTokenLifetimeSeconds() {
        // A missing setting gives 300 seconds. A configured value of zero or less is logged and
        // also gives 300; for example, 0 leads to a warning and 300.
        boolean configured = settings.containsKey(STRINGS[90]);
        if (!configured) {
            return DEFAULT_EXPIRY_SECONDS;
        }
        int configuredValue = settings.getIntValue(STRINGS[134]);
        if (configuredValue > 0) {
            return configuredValue;
        }
        LOG.warn(STRINGS[159], configuredValue, DEFAULT_EXPIRY_SECONDS);
        return DEFAULT_EXPIRY_SECONDS;
    }

    /**
     * Joins the base URL, a fixed separator and the application id. A non-null path is appended
     * after that.
     */
    private String buildAuthUrl(String applicationId, String path) {
        String baseUrl = getBaseUrl() + STRINGS[133] + applicationId;
        if (path == null) {
            return baseUrl;
        }
        return baseUrl + "" + path;
    }

    /**
     * This single algorithm both verifies incoming request tokens and assertions and signs
     * outgoing ID tokens, so all of them depend on the application's current API key.
     */
    private static Algorithm buildAlgorithm(Application application) {
        return Algorithm.HMAC512(application.apiKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The log call receives the context first and then the message, followed by the exception for
     * its stack trace.
     */
    private static void logError(String message, String context, Exception ex) {
        LOG.warn(STRINGS[89], context, message, ex);
    }

    /**
     * Always uses the same error and reason pair, so the application cannot tell which check
     * failed.
     */
    private static Response errorRedirect(String redirectUri, String state) {
        return redirect(redirectUri, STRINGS[106], STRINGS[24], state);
    }

    /**
     * Returns 200 with the target URL in a JSON body rather than an HTTP redirect status.
     */
    private static Response redirect(String redirectUri, String error, String reason, String state) {
        return Response.ok(RedirectResponse.redirect(buildRedirectUrl(redirectUri, error, reason, state))).build();
    }

    /**
     * A null redirect URI yields a null URL. A null state is left out of the parameters.
     */
    private static String buildRedirectUrl(String redirectUri, String error, String reason, String state) {
        if (redirectUri == null) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put(STRINGS[37], error);
        params.put(STRINGS[20], reason);
        params.put(STRINGS[96], state);
        return redirectUrlWith(redirectUri, params);
    }

    /**
     * Any fragment from the first '#' on is cut off. The parameters are added to the part before
     * it, and the fragment is appended again at the end, so "cb#f" keeps "#f" last.
     */
    private static String redirectUrlWith(String baseUrl, Map<String, String> params) {
        String fragment = "";
        int hashIndex = baseUrl.indexOf('#');
        String base = baseUrl;
        if (hashIndex >= 0) {
            fragment = baseUrl.substring(hashIndex);
            base = baseUrl.substring(0, hashIndex);
        }

        int queryIndex = base.indexOf('?');
        String separator = queryIndex >= 0 ? (queryIndex == base.length() - 1 ? "" : "") : "";
        StringBuilder result = new StringBuilder(base);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Parameters with null values are skipped entirely. Non-null values are form-encoded.
            if (entry.getValue() != null) {
                result.append(separator)
                    .append(entry.getKey())
                    .append("")
                    .append(urlEncode(entry.getValue()));
                separator = "";
            }
        }
        result.append(fragment);
        return result.toString();
    }

    /**
     * Sends a 303 See Other. If the built URL is not a valid URI, the same error and reason are
     * returned as a 400 instead.
     */
    private static Response redirectTo(String baseUri, String error, String reason, String state) {
        try {
            String target = buildRedirectUrl(baseUri, error, reason, state);
            return Response.seeOther(URI.create(target)).build();
        } catch (IllegalArgumentException ex) {
            return badRequest(error, reason);
        }
    }

    /**
     * Every 400 here uses the same fixed content type and an ErrorResponse body.
     */
    private static Response badRequest(String error, String reason) {
        return Response.status(Response.Status.BAD_REQUEST)
            .type(STRINGS[154])
            .entity(ErrorResponse.with(error, reason))
            .build();
    }

    private static String urlEncode(String value) {
        // Form encoding in UTF-8, so a space becomes '+' and reserved characters are
        // percent-escaped.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
