/*
 * Serves the administrator audit log as a paged JSON search and as a CSV download. Both endpoints
 * turn the same query parameters into a millisecond range, a set of actions and keywords, fetch
 * entities from the injected repository, and convert each entity with a single clock reading and
 * the configured time zone. The CSV path hands the converted entries to CsvStreamingOutput, which
 * calls back into formatRow for each line, so the row layout lives here while the streaming lives
 * there. The static block fills the string table once at class load, before any request can read
 * strings or the text constants.
 */
package com.zenmetor.managed.api.users;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.Response.ok;
import static jakarta.ws.rs.core.Response.status;
import static jakarta.ws.rs.core.Response.Status.OK;

import com.zenmetor.managed.dto.AdminLogEntry;
import com.zenmetor.managed.dto.LegacyLogPageDto;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.DateParam;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.f.AdminLog.Action;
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

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

@ApplicationScoped
@Path("admin-logs")
@SessionBound
@AdminOnly
public class AdminLogResource {
	/**
	 * Rows per page, also used for the page count, so the two stay in step.
	 */
	public static final int PAGE_SIZE = 25;
	private static final String
		EXTRA_TEXT,
		SPARE_TEXT,
		EMPTY = "";
	
	/**
	 * Filled by the static block; index 0 ends each CSV row, and indexes 1 and 2 are the name and
	 * value of the header added to the CSV response.
	 */
	private static final String[] strings;
	
	// Decodes the packed string table: entries of the first block use key 104, those of the second block key 106
	static {
		String[] table = new String[5];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int partLength = 2;
		// Starts at -1 because the loop increments before reading, so the first part begins at
		// index 0.
		int pos = -1;
		int key = 104;
		boolean secondBlock = false;
		while (true) {
			pos++;
			// Each part is partLength chars long; the char right after it gives the length of the
			// next part, and the next pos++ skips that length char.
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int i = 0;
			do {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 127;
						break;
					case 1:
						mask = 95;
						break;
					case 2:
						mask = 41;
						break;
					case 3:
						mask = 23;
						break;
					case 4:
						mask = 118;
						break;
					case 5:
						mask = 113;
						break;
					default:
						mask = 108;
						break;
				}
				// The mask cycles every 7 chars and each char is XORed with key ^ mask, so the
				// same text decodes differently under key 104 and key 106.
				chars[i] = (char) (chars[i] ^ (key ^ mask));
				i++;
			} while (i < chars.length);
			table[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < packedLength) {
				partLength = packed.charAt(pos);
			} else if (!secondBlock) {
				packed = "";
				packedLength = packed.length();
				partLength = 2;
				pos = -1;
				key = 106;
				secondBlock = true;
			} else {
				break;
			}
		}
		strings = table;
		// Slots 3 and 4 feed the named constants; slots 0 to 2 are read through strings.
		SPARE_TEXT = table[3];
		EXTRA_TEXT = table[4];
	}
	
	@Inject
	private ManagedRepository logService;
	@Inject
	private TimeSource timeService;

	@GET
	@Path(EMPTY)
	@Produces(APPLICATION_JSON)
	public Response search(
			@QueryParam("from") DateParam start,
			@QueryParam("to") DateParam end,
			@QueryParam("keywords") String keywords,
			@QueryParam("actions") List<String> actions,
			@DefaultValue("1") @QueryParam("page") RateCounter page) {
		// page defaults to 1 when absent, so page numbering starts at 1.
		int pageNumber = page.intValue();
		long startTime = start.longValue();
		// Example: an end date at midnight becomes the following midnight, so every entry of that
		// day falls before endTime.
		long endTime = Instant.ofEpochMilli(end.longValue())
			// the range includes the whole end day
			.plus(1, ChronoUnit.DAYS)
			.toEpochMilli();
		// Read once so that every entry in the page is converted against the same instant and
		// zone.
		Instant now = timeService.now();
		TimeZone timeZone = timeService.zoneById(logService.getSettings().timeZone);
		// Duplicate action names collapse in the set; each name must be accepted by
		// Action.fromString.
		Set<Action> actionSet = actions.stream()
			.map(Action::fromString)
			.collect(Collectors.toSet());
		
		LegacyLogPageDto logPage = new LegacyLogPageDto();
		logPage.logs = logService.findAdminLogsPage(startTime, endTime, keywords, actionSet, pageNumber, PAGE_SIZE).stream()
			.map(e -> AdminLogEntry.fromAdminLogEntity(e, now, timeZone))
			.collect(Collectors.toList());
		// Counted with the same filters but without paging, so this is the total across all pages.
		logPage.filteredLogsCount = logService.countAdminLogs(startTime, endTime, keywords, actionSet);
		// round up to whole pages
		logPage.pageCount = logPage.filteredLogsCount / PAGE_SIZE + (logPage.filteredLogsCount % PAGE_SIZE != 0 ? 1 : 0);
		logPage.currentPage = pageNumber;
		// Echoes the raw request values so the client can rebuild the same query for another page.
		logPage.from = start.stringValue();
		logPage.to = end.stringValue();
		logPage.keywords = keywords;
		logPage.actions = actions;
		
		return status(OK).entity(logPage).build();
	}
	
	@GET
	@Path("/csv")
	@Produces("text/plain")
	public Response exportCsv(
			@QueryParam("from") DateParam start,
			@QueryParam("to") DateParam end,
			@QueryParam("keywords") String keywords,
			@QueryParam("actions") List<String> actions) {
		long startTime = start.longValue();
		long endTime = Instant.ofEpochMilli(end.longValue())
			// the range includes the whole end day
			.plus(1, ChronoUnit.DAYS)
			.toEpochMilli();
		Instant now = timeService.now();
		TimeZone timeZone = timeService.zoneById(logService.getSettings().timeZone);
		Set<Action> actionSet = actions.stream()
			.map(Action::fromString)
			.collect(Collectors.toSet());
		
		// Not paged, so the export holds every matching entry in memory before streaming starts.
		List<AdminLogEntry> logs = logService.findAdminLogs(startTime, endTime, keywords, actionSet).stream()
			.map(e -> AdminLogEntry.fromAdminLogEntity(e, now, timeZone))
			.collect(Collectors.toList());
		
		// The body is written after this method returns, when the container calls write on the
		// streaming output.
		return ok(new CsvStreamingOutput(this, logs))
			.header(strings[1], strings[2])
			.build();
	}
	
	/* package-private */ String formatRow(AdminLogEntry log) {
		// Fields are written in a fixed order; null optional fields become EMPTY so no "null" text
		// appears, and strings[0] closes the row.
		return EMPTY
			.concat(DateTimeFormatter.ISO_INSTANT.format(new Date(log.tsTimestamp.epochMillis).toInstant()) + EMPTY)
			.concat(log.action + EMPTY)
			.concat(log.actor + EMPTY)
			.concat(log.administrator + EMPTY)
			.concat((log.userId == null ? EMPTY : log.userId) + EMPTY)
			.concat((log.userUsername == null ? EMPTY : log.userUsername) + EMPTY)
			.concat((log.applicationId == null ? EMPTY : log.applicationId) + EMPTY)
			.concat((log.applicationName == null ? EMPTY : log.applicationName) + EMPTY)
			.concat((log.policyId == null ? EMPTY : log.policyId) + EMPTY)
			.concat((log.policyName == null ? EMPTY : log.policyName) + EMPTY)
			.concat((log.hardwareTokenId == null ? EMPTY : log.hardwareTokenId) + EMPTY)
			.concat((log.hardwareTokenSerialNumber == null ? EMPTY : log.hardwareTokenSerialNumber) + strings[0]);
	}
	
}
