/*
 * Provides admin-only, session-bound REST endpoints under /logs that list log files, return one as
 * plain text and stream one to a client as server-sent events. Every client-supplied name goes
 * through logFilePath, which accepts it only if it equals the string form of a file currently
 * returned by listLogFiles, so reading and following are limited to that list. The watch endpoint
 * registers an SseChannel with the broadcaster before asking the file service to follow the file.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.FileList;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.service.ApplianceInfo;
import com.zenmetor.managed.service.LogFileException;
import com.zenmetor.managed.service.SseBroadcaster;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SessionBound
@AdminOnly
@ApplicationScoped
@Path("/logs")
public class LogResource {

    /**
     * Created in the static block after the string table is filled.
     */
    static final Logger log;

    /**
     * Interval passed to follow for each watched file.
     */
    private static final int POLL_INTERVAL_MS = 1000;
    
    @Inject
    ApplianceInfo fileService;

    @Inject
    SseBroadcaster broadcaster;

    /**
     * Texts for the error body format and type, and for the download header name and value prefix,
     * indexed 0 to 3.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 22;
        int key = 115;
        boolean lastPart = false;
        int pos = -1;
        // Runs two passes of length-prefixed chunks, the second with its own data, starting length
        // and key. Each char is XORed with the key and a seven-step positional mask.
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask = switch (i % 7) {
                    case 0 -> 111;
                    case 1 -> 37;
                    case 2 -> 85;
                    case 3 -> 57;
                    case 4 -> 46;
                    case 5 -> 120;
                    default -> 94;
                };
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
            chunkLength = 21;
            key = 55;
            lastPart = true;
            pos = -1;
        }
        strings = decoded;
        log = LoggerFactory.getLogger(LogResource.class);
    }

    @GET
    @Path("/files")
    @Produces(MediaType.APPLICATION_JSON)
    public FileList listFiles() {
        final var result = new FileList();
        // Paths are compared as strings. A mutable ArrayList is needed because the list is sorted
        // in place next.
        result.files = fileService.listLogFiles().stream().map(p -> p.toString()).collect(Collectors.toCollection(ArrayList::new));
        // The base name is the text before the first dot. Without context state, equal bases sort
        // by full name descending and all others ascending, so app.log and app.log.1 order as
        // app.log.1 then app.log. With context state only bases are compared, and the stable sort
        // keeps equal bases in listed order.
        result.files.sort((a, b) -> {
            final ApiResponse[] flags = DelegatedAccessResource.getContextState();
            final var aName = a.substring(0, a.indexOf('.'));
            final var bName = b.substring(0, b.indexOf('.'));
            if (flags == null) {
                // files sharing a base name sort in reverse order
                if (aName.equals(bName)) {
                    return b.compareTo(a);
                }
                return a.compareTo(b);
            }
            return aName.compareTo(bName);
        });
        return result; 
    }

    @GET
    @Path("files/{file}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getFile(@PathParam("file") String name) {
        try {
            var path = logFilePath(name);
            var streamingOutput = fileService.readFile(path);
            var response = Response.ok(streamingOutput);
            // The header value is the prefix entry followed by the requested name exactly as
            // given.
            response.header(strings[3], strings[2] + name);
            return response.build();
        } catch (LogFileException e) {
            // A read failure becomes a 400 whose body is the exception message inserted into
            // format entry 0, with the content type taken from entry 1.
            return Response.status(Status.BAD_REQUEST)
                    .entity(String.format(strings[0], e.getMessage()))
                    .type(strings[1])
                    .build();
        }
    }

    @GET
    @Path("watch/{file}")
    @Produces(MediaType.SERVER_SENT_EVENTS)
    public void watchFile(@PathParam("file") String name, @Context SseEventSink eventSink, @Context Sse sse) {
        // Checking the name first means an unknown name ends in 404 before any channel is created
        // or registered.
        var path = logFilePath(name);
        var watcher = new SseChannel(eventSink, sse);
        broadcaster.register(watcher);
        fileService.follow(path, POLL_INTERVAL_MS, watcher);
    }

    private java.nio.file.Path logFilePath(String name) {
        // Names are matched by exact string equality against the listing, which is fetched again
        // on each call. A null or unlisted name gives 404.
        if (name == null || fileService.listLogFiles().stream().noneMatch(p -> p.toString().equals(name))) {
            throw new NotFoundException();
        }
        // Built from the client's string, which at this point equals a listed path's string form.
        return Paths.get(name);
    }

}
