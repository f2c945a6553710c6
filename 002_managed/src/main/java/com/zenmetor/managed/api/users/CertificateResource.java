/*
 * Provides REST endpoints under certificates that inspect uploaded PEM certificates and key pairs
 * and create a self-signed HTTPS server key pair, all marked session-bound and admin-only. Each
 * endpoint reads the current instant once and resolves the configured time zone, so every returned
 * CertificateInfo is built against the same moment. Parse failures from CertificateInspector
 * become 400 responses built from the exception itself. Other rejections go through errorResponse,
 * which wraps ErrorDetails in a ValidationErrorResponse. Key-pair inspection hands its
 * KeyInspection to buildKeyPairResponse, which verifies the chain against the key before encoding
 * the key as PEM.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.CertificateBundle;
import com.zenmetor.managed.dto.CertificateInfo;
import com.zenmetor.managed.dto.CertificateList;
import com.zenmetor.managed.dto.CertificateRequest;
import com.zenmetor.managed.dto.ErrorDetails;
import com.zenmetor.managed.dto.KeyMaterial;
import com.zenmetor.managed.dto.KeystoreUpload;
import com.zenmetor.managed.dto.PemUpload;
import com.zenmetor.managed.dto.ValidationErrorResponse;
import com.zenmetor.managed.groups.CertificateRequestChecks;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.app.certificates.CertificateInspector;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.cert.CertificateUtils;
import com.zenmetor.managed.certificates.PemWriter;
import com.zenmetor.managed.crypto.pki.CertificateParseException;
import com.zenmetor.managed.crypto.pki.KeyInspection;
import com.zenmetor.managed.crypto.pki.KeyUsage;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.BytesHandler;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@SessionBound
@AdminOnly
@ApplicationScoped
@Path("certificates")
public class CertificateResource {

    /**
     * Message texts for error details and the certificate subject format, filled once by the
     * static block below and read by fixed positions 0 to 6.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] decoded = new String[7];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 23;
        int key = 26;
        boolean lastPart = false;
        int pos = -1;
        // Each chunk is followed by one char that gives the next chunk's length. When the first
        // data string runs out, a second pass starts with its own data, starting length and key,
        // and the loop ends after that pass.
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask = switch (i % 7) {
                    case 0 -> 66;
                    case 1 -> 17;
                    case 2 -> 65;
                    case 3 -> 100;
                    case 4 -> 77;
                    case 5 -> 16;
                    default -> 114;
                };
                // Each char is XORed with the pass key combined with a mask that cycles through
                // seven values by position, so equal chars at different offsets give different
                // results.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 12;
            key = 22;
            lastPart = true;
            pos = -1;
        }
        strings = decoded;
    }

    /**
     * Supplies the settings whose timeZone id is resolved through the clock on every request.
     */
    @Inject
    private ManagedRepository config;

    @Inject
    private TimeSource clock;

    /**
     * Passed as the first argument to CertificateUtils.createSelfSigned when a key pair is
     * generated.
     */
    @Inject
    private BytesHandler certificateService;

    @POST
    @Path("validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateCertificates(PemUpload body) {
        // Taking now once keeps the validity figures consistent for every certificate in the
        // returned list.
        final var now = clock.now();
        final var timeZone = clock.zoneById(config.getSettings().timeZone);
        final List<X509Certificate> certificates;
        try {
            // The PEM text, files and password go straight to the inspector. Any parse failure it
            // raises is answered with a 400 carrying the inspector's own error result.
            certificates = CertificateInspector.inspectCertificates(body.pem, body.files, body.password);
        } catch (CertificateParseException e) {
            return Response.status(Status.BAD_REQUEST).entity(CertificateInspector.errorResultFrom(e)).build();
        }
        // An empty list with no parse error still counts as a failure and gets a 400 built from
        // string table entries 3 and 5.
        if (!certificates.isEmpty()) {
            var result = new CertificateList();
            result.certificates = certificates.stream()
                    .map(cert -> CertificateInfo.fromX509Certificate(cert, now, timeZone))
                    .collect(Collectors.toList());
            return Response.status(Status.OK).entity(result).build();
        } else {
            return errorResponse(ErrorDetails.of(strings[3], strings[5]));
        }
    }

    @POST
    @Path("key-pairs/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateKeyPairs(KeystoreUpload body) {
        // The context state from DelegatedAccessResource decides both which certificate list is
        // passed here and how buildKeyPairResponse verifies the result.
        final ApiResponse[] flags = DelegatedAccessResource.getContextState();
        final var now = clock.now();
        final var timeZone = clock.zoneById(config.getSettings().timeZone);
        final KeyInspection inspectionResult;
        try {
            // The list is null only when both the context state and body.certificates are null;
            // otherwise body.certificates is wrapped with List.of. The inspector is asked for a
            // key usable for any TLS server.
            final List<String> certificatePaths = (flags != null || body.certificates != null) ? List.of(body.certificates) : null;
            inspectionResult = CertificateInspector.inspect(certificatePaths, body.key, body.keystore, body.password, body.alias, KeyUsage.ANY_TLS_SERVER);
        } catch (CertificateParseException e) {
            return Response.status(Status.BAD_REQUEST).entity(CertificateInspector.errorResultFrom(e)).build();
        }
        return buildKeyPairResponse(inspectionResult, now, timeZone);
    }

    @POST
    @Path("key-pairs/https-server")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createHttpsServerKeyPair(CertificateRequest request) {
        final var validator = new ValidatorFacade();
        // Only constraints in the CertificateRequestChecks group are checked, and any violation
        // stops generation with a 400.
        final var errors = validator.validate(request, CertificateRequestChecks.class);
        if (!errors.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(errors)).build();
        } else {
            final var now = clock.now();
            final var timeZone = clock.zoneById(config.getSettings().timeZone);
            // The subject comes from inserting the request's common name into format entry 4, and
            // the requested subject alternative names are passed alongside it.
            final var cert = CertificateUtils.createSelfSigned(
                    certificateService, now, String.format(strings[4], request.commonName), request.sans);
            final var result = new CertificateBundle();
            result.certificates = List.of(CertificateInfo.fromX509Certificate(cert.certificate(), now, timeZone));
            // The single generated certificate is flagged as holding the key because its private
            // key is returned, PEM-encoded, in the same bundle.
            result.certificates.getFirst().hasKey = true;
            result.key = new PemWriter().encodeKey(cert.privateKey());
            // Answers 201 Created, while the validation endpoints answer 200.
            return Response.status(Status.CREATED).entity(result).build();
        }
    }    

    /**
     * Shared 400 builder for rejections that are not parse failures.
     */
    private static Response errorResponse(ErrorDetails details) {
        return Response.status(Response.Status.BAD_REQUEST).entity(new ValidationErrorResponse(details)).build();
    }

    /**
     * Returns 400 when verification fails; otherwise returns 200 with the chain, the PEM-encoded
     * key, its algorithm and the aliases from the inspection.
     */
    private static Response buildKeyPairResponse(KeyInspection inspectionResult, Instant now, TimeZone timeZone) {
        final ApiResponse[] flags = DelegatedAccessResource.getContextState();
        final var certificateChain = inspectionResult.getCertificates();
        var verified = false;
        // With context state present, the result depends only on whether the chain is empty and no
        // key comparison runs. Without it, an empty chain is rejected at once and the key must
        // match.
        if (flags != null) {
            verified = certificateChain.isEmpty();
        } else {
            if (certificateChain.isEmpty()) {
                return errorResponse(ErrorDetails.of(strings[0], strings[1]));
            }
            try {
                // matchesLeafKey compares the inspected key with the chain, and verified stays
                // false if it throws.
                verified = CertificateUtils.matchesLeafKey(certificateChain, inspectionResult.getKey());
            } catch (GeneralSecurityException e) {
                // a key that cannot be checked counts as not matching
            }
        }
        if (!verified) {
            return errorResponse(ErrorDetails.of(strings[2], strings[5], strings[6]));
        }
        final var mapper = new PemWriter();
        var result = new KeyMaterial();
        result.certificates = certificateChain.stream()
                .map(cert -> CertificateInfo.fromX509Certificate(cert, now, timeZone))
                .collect(Collectors.toList());
        // Only the first certificate in the chain is marked as holding the returned key.
        result.certificates.getFirst().hasKey = true;
        result.key = mapper.encodeKey(inspectionResult.getKey());
        result.keyAlgorithm = inspectionResult.getKeyAlgorithm();
        result.aliases = inspectionResult.getAliases();
        return Response.status(Status.OK).entity(result).build();
    }    

}
