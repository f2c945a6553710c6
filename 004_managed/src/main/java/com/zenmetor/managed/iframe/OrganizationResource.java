/*
 * Read-only REST endpoints for the organization's name, its applications as summaries, one
 * application as a summary or as image bytes, an application's icon, and the logo. Each handler
 * reads from ManagedRepository on every call and builds its Response directly. Texts used in
 * bodies and type checks come from STRINGS, which the static block fills before any request.
 */
package com.zenmetor.managed.iframe;

import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.OrganizationSettings;
import com.zenmetor.managed.server.rest.config.ApiSecured;
import com.zenmetor.managed.server.rest.config.Audited;
import com.zenmetor.managed.api.payload.ApplicationSummary;
import com.zenmetor.managed.api.payload.LogoResource;
import com.zenmetor.managed.api.payload.NamedResource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.ManagedState;
import com.zenmetor.managed.audit.StateCodec;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@ApiSecured
@Path("/organization")
@ApplicationScoped
public class OrganizationResource {

    @Inject
    private StateCodec identityService;

    @Inject
    private ManagedRepository organizationService;

    // Encoded literals, unpacked once when the class is loaded.
    private static final String[] STRINGS;

    static {
        // Seven slots because the handlers read indices 0 through 6; the second unpack starts at
        // the count returned by the first, so its strings follow without overlap.
        final String[] strings = new String[7];
        final int count = unpack(strings, 0, "", 19, 101);
        unpack(strings, count, "", 27, 17);
        STRINGS = strings;
    }

    /**
     * Splits a packed literal into chunks (the first of the given length, each later one
     * prefixed by its length) and stores each decoded chunk in the target array.
     */
    private static int unpack(final String[] target, int count, final String packed, final int firstLength,
            final int key) {
        // Every chunk after the first takes its length from the char value before it. For
        // firstLength 3 and packed "abc" + (char) 2 + "de": chunk "abc", index reaches 3, the
        // length char gives 2, index steps to 4, chunk "de", and index 6 ends the loop having
        // added two entries.
        final int length = packed.length();
        int chunkLength = firstLength;
        // Starts at -1 so that the index++ at the top of the loop lands on 0 for the first chunk
        // and later steps over each length char.
        int index = -1;
        while (true) {
            index++;
            target[count++] = decode(packed.substring(index, index + chunkLength), key);
            index += chunkLength;
            if (index >= length) {
                return count;
            }
            chunkLength = packed.charAt(index);
        }
    }

    private static String decode(final String encoded, final int key) {
        final char[] chars = encoded.toCharArray();
        int position = 0;
        do {
            chars[position] = (char) (chars[position] ^ (key ^ mask(position)));
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    private static int mask(final int position) {
        switch (position % 7) {
            case 0:
                return 17;
            case 1:
                return 123;
            case 2:
                return 93;
            case 3:
                return 5;
            case 4:
                return 8;
            case 5:
                return 51;
            default:
                return 36;
        }
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response getOrganization() {

        // Created on every call, though its name is read only when settings.name is null.
        final ManagedState identity = this.identityService.createState();
        final OrganizationSettings settings = this.organizationService.getOrganizationSettings();

        final NamedResource namedResource = new NamedResource();
        // A stored name always wins, and only null falls back, so an empty stored name is returned
        // as it is.
        namedResource.name = settings.name != null ? settings.name : identity.getName();

        return Response.status(Status.OK).entity(namedResource).build();
    }

    @GET
    @Path("/applications")
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response listApplications() {

        // Each application maps to one summary in the order findAllApplications returns them; no
        // applications gives an empty list with status 200.
        final List<ApplicationSummary> applicationSummaries = this.organizationService
                .findAllApplications().stream()
                .map(ApplicationSummary::fromApplicationEntity)
                .collect(Collectors.toList());

        return Response.status(Status.OK).entity(applicationSummaries).build();
    }

    @GET
    @Path("/applications/{applicationId}")
    @Produces({MediaType.APPLICATION_JSON, "image/png"})
    @Audited
    public Response getApplication(@PathParam("applicationId") final String applicationId,
            @HeaderParam("accept") final String accept) {

        final Application application = this.organizationService.findApplicationById(applicationId);
        // An unknown id gives 404 before the accept header is examined.
        if (application == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(STRINGS[6]).build();
        }

        // The whole header must equal STRINGS[1], ignoring case, so a list of types or a missing
        // header falls to the summary branch.
        if (STRINGS[1].equalsIgnoreCase(accept)) {
            // The image comes from organization settings rather than the application record:
            // STRINGS[3] is removed and the rest is Base64-decoded, which throws
            // IllegalArgumentException on invalid input.
            final String logo = this.organizationService.getOrganizationSettings().logo.replace(STRINGS[3], "");
            final byte[] logoBytes = Base64.getDecoder().decode(logo);
            return Response.status(Status.OK).entity(logoBytes).type(STRINGS[1]).build();
        } else {
            return Response.status(Status.OK).entity(ApplicationSummary.fromApplicationEntity(application)).build();
        }
    }

    @GET
    @Path("/applications/{applicationId}/icon")
    @Produces("image/png")
    @Audited
    public Response getApplicationIcon(@PathParam("applicationId") final String applicationId,
            @HeaderParam("accept") final String accept) {

        // Checked before the lookup, so a wrong accept header gives 406 even for an unknown id.
        if (!STRINGS[4].equalsIgnoreCase(accept)) {
            return Response.status(Status.NOT_ACCEPTABLE).build();
        }

        final Application application = this.organizationService.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(STRINGS[5]).build();
        }

        // Resolved through the class loader, so the icon must be on the classpath under
        // STRINGS[0].
        final String path = java.nio.file.Path.of(STRINGS[0],
                application.type.iconResourceName).toString();
        byte[] bytes = null;
        try (final InputStream inputStream = OrganizationResource.class.getClassLoader()
                .getResourceAsStream(path)) {
            // A missing resource yields null, and requireNonNull then throws NullPointerException,
            // which the IOException catch does not wrap.
            bytes = Objects.requireNonNull(inputStream).readAllBytes();
        } catch (final IOException exception) {
            throw new RuntimeException(STRINGS[2], exception);
        }

        return Response.status(Status.OK).entity(bytes).type(STRINGS[1]).build();
    }

    @GET
    @Path("/logo")
    @Produces({MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json"})
    public Response getLogo() {

        // Returns the stored logo string unchanged, whereas getApplication strips STRINGS[3] and
        // decodes it; unlike the other handlers, this one has no @Audited.
        final OrganizationSettings settings = this.organizationService.getOrganizationSettings();

        final LogoResource logoResource = new LogoResource();
        logoResource.logo = settings.logo;

        return Response.status(Status.OK).entity(logoResource).build();
    }

}
