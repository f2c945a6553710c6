/*
 * Provides session-bound REST endpoints under /license for uploading a license file and for
 * reading the license service's key id. An upload reads the bytes of one multipart field and
 * validates them with LicenseConstraintValidator under the Marker25 group. Only after validation
 * passes are the bytes parsed into a ManagedState, which is returned as LicenseInfo against the
 * current instant and the configured time zone.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.LicenseInfo;
import com.zenmetor.managed.dto.LicenseToken;
import com.zenmetor.managed.dto.LicenseUpload;
import com.zenmetor.managed.groups.Marker25;
import com.zenmetor.managed.validation2.LicenseConstraintValidator;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.ManagedState;
import com.zenmetor.managed.audit.InvalidLicenseException;
import com.zenmetor.managed.audit.StateCodec;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.io.InputStream;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@SessionBound
@ApplicationScoped
@Path("/license")
public class LicenseResource {

    /**
     * Form field name and exception messages used by uploadLicense, at positions 0 to 2.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 11;
        int pos = -1;
        // Chunks are read one after another, each followed by a char holding the next chunk's
        // length. There is a single pass with the fixed key 115 combined with a seven-step
        // positional mask.
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask = switch (i % 7) {
                    case 0 -> 17;
                    case 1 -> 2;
                    case 2 -> 14;
                    case 3 -> 122;
                    case 4 -> 66;
                    case 5 -> 118;
                    default -> 114;
                };
                chars[i] = (char) (chars[i] ^ (115 ^ mask));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            break;
        }
        strings = decoded;
    }

    @Inject
    private ManagedRepository config;

    @Inject
    private TimeSource clock;

    @Inject
    private StateCodec licenseService;

    @POST
    @Path("/")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadLicense(MultipartFormDataInput dataInput) {
        final LicenseUpload body;
        try {
            // Only the first part under the named form field is read, and any further parts with
            // that name are ignored.
            final InputPart filePart = dataInput.getFormDataMap().get(strings[0]).get(0);
            body = new LicenseUpload(filePart.getBody(InputStream.class, null).readAllBytes());
        } catch (IOException e) {
            // An I/O failure while reading the upload is rethrown unchecked instead of being
            // turned into a 400.
            throw new RuntimeException(strings[1], e);
        } finally {
            // Closing in finally releases the multipart input whether reading succeeded or threw.
            dataInput.close();
        }
        // The constraint validator is built with the same repository, clock and license service
        // used afterwards, so validating the bytes depends on those services.
        final var validator = new ValidatorFacade().withConstraintValidator(new LicenseConstraintValidator(config, clock, licenseService));
        final var errors = validator.validate(body, Marker25.class);
        if (!errors.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(errors)).build();
        }
        final var now = clock.now();
        final var timeZone = clock.zoneById(config.getSettings().timeZone);
        final ManagedState license;
        try {
            // The bytes are parsed again here, and a failure at this point, after validation
            // passed, is rethrown unchecked with message entry 2.
            license = licenseService.parseState(body.licenseFileBytes);
        } catch (InvalidLicenseException e) {
            throw new RuntimeException(strings[2], e);
        }
        return Response.status(Status.OK).entity(LicenseInfo.fromLicense(license, now, timeZone)).build();
    }

    @GET
    @Path("/token")
    @Produces(MediaType.APPLICATION_JSON)
    public LicenseToken getToken() {
        // Wraps only the key id reported by the license service.
        return new LicenseToken(licenseService.getKeyId());
    }

}
