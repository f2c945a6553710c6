package com.zenmetor.managed.api.users;

import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.DateParam;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.dto.LogEntryDto;
import com.zenmetor.managed.dto.LogPageDto;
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
import jakarta.ws.rs.core.Response;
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
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

@Path("authentication-logs")
@AdminOnly
@SessionBound
@ApplicationScoped
public class AuthenticationLogResource {
    public static final int PAGE_SIZE = 25;

    private static final String keyPrefix;
    private static final String keySuffix;

    private static final String emptyPrefix = "";
    private static final String emptySuffix = "";

    @Inject
    private ManagedRepository databaseService;

    @Inject
    private TimeSource accountService;

    private static final String[] strings;

    @GET
    @Path("")
    @Produces("application/json")
    public Response getAuthenticationLogs(@QueryParam("from") DateParam from, @QueryParam("to") DateParam to,
                       @QueryParam("keywords") String keywords, @QueryParam("actions") List<String> actions,
                       @QueryParam("applications") List<String> applications, @DefaultValue("1") @QueryParam("page") RateCounter page) {

        int pageNumber = page.intValue();
        long fromTs = from.longValue();
        Instant instant = Instant.ofEpochMilli(to.longValue());
        long toTs = instant.plus(1, ChronoUnit.DAYS).toEpochMilli();

        Set<UserLog.Action> authenticationActions = UserLog.Action.getAuthenticationActions();

        Set<UserLog.Action> actionParams = (actions == null || actions.isEmpty()) ? authenticationActions :
            actions.stream().map(UserLog.Action::fromString).filter(authenticationActions::contains)
            .collect(Collectors.toSet());

        Set<String> applicationParams = new HashSet<>(applications);

        Instant nowInstant = accountService.now();
        TimeZone timeZone = accountService.zoneById(databaseService.getSettings().timeZone);

        LogPageDto logPage = new LogPageDto();
        logPage.logs = databaseService.findUserLogsPage(fromTs, toTs, keywords, actionParams, applicationParams,
                pageNumber, PAGE_SIZE).stream()
            .map(history -> LogEntryDto.from(history, nowInstant, timeZone))
            .collect(Collectors.toList());
        markExistingAuthenticationUsers(logPage.logs);

        logPage.filteredLogsCount = databaseService.countUserLogs(fromTs, toTs, keywords, actionParams,
                applicationParams);

        logPage.pageCount = logPage.filteredLogsCount / PAGE_SIZE
            + (logPage.filteredLogsCount % PAGE_SIZE == 0 ? 0 : 1);
        logPage.currentPage = pageNumber;
        logPage.tsNow = accountService.now().toEpochMilli();

        logPage.from = from.stringValue();
        logPage.to = to.stringValue();
        logPage.applications = applications;
        logPage.keywords = keywords;
        logPage.actions = actions;
        logPage.timeZone = timeZone;

        return Response.status(Response.Status.OK).entity(logPage).build();
    }

    @GET
    @Path("/csv")
    @Produces("text/plain")
    public Response getAuthenticationLogsAsCsv(@QueryParam("from") DateParam from, @QueryParam("to") DateParam to,
                             @QueryParam("keywords") String keywords, @QueryParam("actions") List<String> actions,
                             @QueryParam("applications") List<String> applications) {
        long fromTs = from.longValue();
        Instant instant = Instant.ofEpochMilli(to.longValue());
        long toTs = instant.plus(1, ChronoUnit.DAYS).toEpochMilli();

        Set<UserLog.Action> authenticationActions = UserLog.Action.getAuthenticationActions();

        Set<UserLog.Action> actionParams = (actions == null || actions.isEmpty()) ? authenticationActions :
            actions.stream().map(UserLog.Action::fromString).filter(authenticationActions::contains)
            .collect(Collectors.toSet());

        Set<String> applicationParams = new HashSet<>(applications);

        Instant nowInstant = accountService.now();
        TimeZone timeZone = accountService.zoneById(databaseService.getSettings().timeZone);

        final List<LogEntryDto> logEntries = databaseService.findUserLogs(fromTs, toTs, keywords,
                actionParams, applicationParams).stream()
            .map(history -> LogEntryDto.from(history, nowInstant, timeZone))
            .collect(Collectors.toList());

        return Response.ok().entity((StreamingOutput) output -> {
            Writer writer = new BufferedWriter(new OutputStreamWriter(output));
            writer.write(strings[2]);
            for (LogEntryDto historyEvent : logEntries) {
                writer.write(formatCsvRow(historyEvent));
            }
            writer.flush();
            writer.close();
        }).header(strings[5], strings[0]).build();
    }

    private String quote(String str) {
        return emptyPrefix + (str == null ? emptySuffix : str.replace(emptyPrefix, strings[6])) + emptySuffix;
    }

    private String formatCsvRow(LogEntryDto logEntry) {
        String o = emptyPrefix;
        o += DateTimeFormatter.ISO_INSTANT.format(new Date(logEntry.tsTimestampDto.epochMillis).toInstant()) + emptySuffix;
        o += logEntry.actionTitle + emptyPrefix + logEntry.actionSubtitle + emptySuffix;
        o += (logEntry.userUsername != null ? logEntry.userUsername : emptyPrefix) + emptySuffix;
        o += (logEntry.userId != null ? logEntry.userId : emptyPrefix) + emptySuffix;
        o += (logEntry.applicationName != null ? logEntry.applicationName : emptyPrefix) + emptySuffix;
        o += (logEntry.applicationId != null ? logEntry.applicationId : emptyPrefix) + emptySuffix;
        if (logEntry.locationCountry != null && logEntry.locationCity != null) {
            o += logEntry.locationCountry + emptyPrefix + logEntry.locationCity + emptySuffix;
        } else {
            o += logEntry.locationCountry != null ? logEntry.locationCountry : strings[3];
        }
        o += (logEntry.ipAddress != null ? emptyPrefix + logEntry.ipAddress : emptyPrefix) + emptySuffix;
        o = o.concat(logEntry.secondFactorTitle);
        o += !emptyPrefix.equals(logEntry.secondFactorSubtitle) ? emptyPrefix + logEntry.secondFactorSubtitle
            : emptyPrefix;
        o += emptyPrefix + quote(logEntry.authenticationUserUsername) + emptySuffix;
        o += emptyPrefix + quote(logEntry.authenticationUserId) + emptySuffix;
        o += strings[1];
        return o;
    }

    private void markExistingAuthenticationUsers(List<LogEntryDto> logEntries) {
        Map<String, Boolean> existingUsers = new HashMap<>();
        for (LogEntryDto logEntry : logEntries) {
            if (logEntry.authenticationUserId != null) {
                Boolean exists = existingUsers.computeIfAbsent(logEntry.authenticationUserId, this::userExists);
                logEntry.authenticationUserExists = exists;
            }
        }
    }

    private Boolean userExists(String userId) {
        return databaseService.findUserById(userId) != null;
    }

    static {
        // Decodes the string table: length-prefixed segments, each XORed with a key and a 7-value mask
        String[] table = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = ',';
        int position = -1;
        int key = 84;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 77;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    case 4:
                        mask = 113;
                        break;
                    case 5:
                        mask = 45;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '\u0002';
            position = -1;
            key = 81;
            lastBlock = true;
        }
        strings = table;
        keyPrefix = strings[4];
        keySuffix = strings[7];
    }
}
