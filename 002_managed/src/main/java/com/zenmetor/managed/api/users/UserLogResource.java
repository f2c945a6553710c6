package com.zenmetor.managed.api.users;

import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.DateParam;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.dto.LogPage;
import com.zenmetor.managed.dto.UserLogEntry;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

@ApplicationScoped
@SessionBound @AdminOnly
@Path("user-logs")
public class UserLogResource {
    public static final int PAGE_SIZE = 25;

    @Inject
    private ManagedRepository userLogService;
    @Inject
    private TimeSource timeService;

    @GET
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listUserLogs(@QueryParam("from") DateParam fromParam, @QueryParam("to") DateParam toParam, @QueryParam("keywords") String keywords,
            @QueryParam("actions") List<String> actions, @QueryParam("applications") List<String> applications,
            @DefaultValue("1") @QueryParam("page") RateCounter page) {
        final int pageInt = page.intValue();

        final long fromEpochMillis = fromParam.longValue();
        final long toEpochMillis = Instant.ofEpochMilli(toParam.longValue()).plus(1, ChronoUnit.DAYS).toEpochMilli();
        final Set<UserLog.Action> actionSet = actions.stream().map(UserLog.Action::fromString).collect(Collectors.toSet());
        final Set<String> applicationSet = new HashSet<>(applications);

        final Instant tsNow = timeService.now();
        final TimeZone timeZone = timeService.zoneById(userLogService.getSettings().timeZone);

        LogPage logPage = new LogPage();
        logPage.logs = userLogService.findUserLogsPage(fromEpochMillis, toEpochMillis, keywords, actionSet, applicationSet, pageInt, PAGE_SIZE)
                .stream().map(userLogEntity -> UserLogEntry.fromUserLogEntity(userLogEntity, tsNow, timeZone))
                .collect(Collectors.toList());
        markExistingAuthenticationUsers(logPage.logs);

        logPage.filteredLogsCount = userLogService.countUserLogs(fromEpochMillis, toEpochMillis, keywords, actionSet, applicationSet);
        logPage.pageCount = (logPage.filteredLogsCount / PAGE_SIZE) + ((logPage.filteredLogsCount % PAGE_SIZE) != 0 ? 1 : 0);
        logPage.currentPage = pageInt;

        logPage.tsNow = timeService.now().toEpochMilli();
        logPage.from = fromParam.stringValue();
        logPage.to = toParam.stringValue();
        logPage.applications = applications;
        logPage.keywords = keywords;
        logPage.actions = actions;

        return Response.status(Status.OK).entity(logPage).build();
    }

    @GET
    @Path("/csv")
    @Produces(MediaType.TEXT_PLAIN)
    public Response exportUserLogsCsv(@QueryParam("from") DateParam fromParam, @QueryParam("to") DateParam toParam, @QueryParam("keywords") String keywords,
                                       @QueryParam("actions") List<String> actions, @QueryParam("applications") List<String> applications) {
        final long fromEpochMillis = fromParam.longValue();
        final long toEpochMillis = Instant.ofEpochMilli(toParam.longValue()).plus(1, ChronoUnit.DAYS).toEpochMilli();
        final Set<UserLog.Action> actionSet = actions.stream().map(UserLog.Action::fromString).collect(Collectors.toSet());
        final Set<String> applicationSet = new HashSet<>(applications);
        final Instant tsNow = timeService.now();
        final TimeZone timeZone = timeService.zoneById(userLogService.getSettings().timeZone);

        List<UserLogEntry> logs = userLogService.findUserLogs(fromEpochMillis, toEpochMillis, keywords, actionSet, applicationSet).stream()
                .map(userLogEntity -> UserLogEntry.fromUserLogEntity(userLogEntity, tsNow, timeZone))
                .collect(Collectors.toList());

        var responseBuilder = Response.ok((StreamingOutput) output -> {
            Writer writer = new BufferedWriter(new OutputStreamWriter(output));
            writer.write(TEXT_AT_INDEX_1);
            for (UserLogEntry logEntry : logs) {
                writer.write(formatCsvRow(logEntry));
            }
            writer.flush();
            writer.close();
        });
        responseBuilder.header(textConstants[0], textConstants[5]);
        return responseBuilder.build();
    }

    private String escapeCsvField(String value) {
        if (value == null) {
            return "";
        }
        var escaped = value.replace("", textConstants[2]);
        return "" + escaped + "";
    }

    private String formatCsvRow(UserLogEntry logEntry) {
        var row = new StringBuilder();
        row.append(DateTimeFormatter.ISO_INSTANT.format(new Date(logEntry.tsTimestampDto.epochMillis).toInstant()))
                .append("").append(logEntry.action).append("");
        row.append(logEntry.userId == null ? "" : logEntry.userId).append("");
        row.append(logEntry.userUsername == null ? "" : logEntry.userUsername).append("");
        row.append(logEntry.applicationId == null ? "" : logEntry.applicationId).append("");
        row.append(logEntry.applicationName == null ? "" : logEntry.applicationName).append("");
        row.append(logEntry.hardwareTokenId == null ? "" : logEntry.hardwareTokenId).append("");
        row.append(logEntry.hardwareTokenSerialNumber == null ? "" : logEntry.hardwareTokenSerialNumber);
        row.append("").append(escapeCsvField(logEntry.authenticationUserUsername));
        row.append("").append(escapeCsvField(logEntry.authenticationUserId)).append(textConstants[4]);
        return row.toString();
    }

    private void markExistingAuthenticationUsers(List<UserLogEntry> userLogs) {
        var idMap = new HashMap<String, Boolean>();
        for (var userLog : userLogs) {
            if (userLog.authenticationUserId != null) {
                userLog.authenticationUserExists = idMap.computeIfAbsent(userLog.authenticationUserId, id -> userLogService.findUserById(id) != null);
            }
        }
    }

    private static final String EMPTY = "";
    private static final String[] textConstants;
    private static final String TEXT_AT_INDEX_1;
    private static final String TEXT_AT_INDEX_3;

    // Decodes the class's string table
    static {
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0013';
        int position = -1;
        int key = 49;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 42;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 37;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0002';
            position = -1;
            key = 57;
            lastBlock = true;
        }
        textConstants = decoded;
        TEXT_AT_INDEX_1 = textConstants[1];
        TEXT_AT_INDEX_3 = textConstants[3];
    }
}
