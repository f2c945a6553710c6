/*
 * Exposes a JSON REST API under /phones for listing, creating, viewing, editing and deleting phone
 * records, managing which users are linked to a phone, sending and checking a test SMS one-time
 * code, and exporting phones as plain text. Handlers that take a phone id or number look the phone
 * up through the injected repository and answer 404 when none is found. Creation, deletion and
 * user linking are handed to PhoneManager, and its exceptions are mapped to HTTP statuses. The
 * test code flow depends on call order: send-otp stores the code in the shared static pendingOtps
 * map keyed by phone number, and validate-otp must find it there before it expires.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.ItemRequest;
import com.zenmetor.managed.dto.OtpCheck;
import com.zenmetor.managed.dto.PhonePageDto;
import com.zenmetor.managed.dto.PhoneSettings;
import com.zenmetor.managed.dto.PhoneUsersStatus;
import com.zenmetor.managed.dto.PhoneView;
import com.zenmetor.managed.dto.UserDetails;
import com.zenmetor.managed.dto.UserIdRequest;
import com.zenmetor.managed.dto.UserPage;
import com.zenmetor.managed.api.model.dto.groups.CreatePhoneChecks;
import com.zenmetor.managed.api.model.dto.groups.EditPhoneChecks;
import com.zenmetor.managed.api.model.dto.validation.PhoneConstraintValidator;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.Audited;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.api.security.bindings.Restricted;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.Phone;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.OtpGenerator;
import com.zenmetor.managed.otp.PhoneException;
import com.zenmetor.managed.otp.ConflictException;
import com.zenmetor.managed.otp.OperationException;
import com.zenmetor.managed.otp.StateException;
import com.zenmetor.managed.otp.NotFoundException;
import com.zenmetor.managed.otp.PhoneManager;
import com.zenmetor.managed.otp.ValidationException;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.LicenseStateException;
import com.zenmetor.managed.audit.Authenticator2;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.PassiveExpiringMap;

@SessionBound
@AdminOnly
@Restricted
@Path("/phones")
@ApplicationScoped
public class PhoneResource {

	/**
	 * Page length shared by the phone listing, the eligible-user listing and the single page of
	 * user logs loaded in getPhone.
	 */
	public static final int PAGE_SIZE = 25;

	/**
	 * Static, so a single map is shared by every request; PassiveExpiringMap drops an entry once
	 * the expiration policy says it is stale, checked when the map is accessed. Because the key is
	 * the phone's number, a new send for the same number replaces the older code.
	 */
	public static final Map<String, ExpiringToken> pendingOtps = new PassiveExpiringMap<String, ExpiringToken>(
			new TokenExpirationPolicy());

	/**
	 * Filled once by the static initializer below and indexed directly by the handlers for
	 * response messages, header names and CSV fragments.
	 */
	private static final String[] STRINGS;

	static {
		// The string table is stored encoded; every segment after the first is preceded by its length.
		String[] strings = new String[19];
		int count = 0;
		for (String encoded : new String[] { "", "" }) {
			int segmentLength = 20;
			int position = -1;
			while (true) {
				position++;
				// Each segment is decoded on its own and stored in order, so array positions
				// follow segment order across both encoded inputs.
				strings[count++] = decode(encoded.substring(position, position + segmentLength));
				position += segmentLength;
				if (position >= encoded.length()) {
					break;
				}
				// The character after a segment is read as the length of the next one.
				segmentLength = encoded.charAt(position);
			}
		}
		STRINGS = strings;
	}

	/**
	 * Used for phone and user lookup, counting, paging and persistence, and for the settings that
	 * supply the time zone.
	 */
	@Inject
	private ManagedRepository phoneService;
	@Inject
	private TimeSource timeProvider;
	/**
	 * Only passed through, to PhoneManager.createPhone and to OtpGenerator.generateOTP.
	 */
	@Inject
	private BytesHandler accountService;
	/**
	 * Receives the admin and user log entries built by this class and is also handed to
	 * PhoneManager.
	 */
	@Inject
	private AuditListener logService;
	/**
	 * Supplies the caller's principal, whose name is recorded as the administrator in log entries
	 * and passed to PhoneManager.
	 */
	@Context
	private SecurityContext securityContext;
	@Inject
	private Authenticator2 smsService;

	/**
	 * Each character is XORed with 90 combined with keyAt of its position modulo 7, so the value
	 * cycles every seven characters; the result is interned.
	 */
	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		int index = 0;
		do {
			chars[index] = (char) (chars[index] ^ (90 ^ keyAt(index % 7)));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Gives the value for each of the seven slots used by decode; slot 6 takes the default branch.
	 */
	private static int keyAt(int slot) {
		switch (slot) {
		case 0:
			return 85;
		case 1:
			return 89;
		case 2:
			return 110;
		case 3:
			return 5;
		case 4:
			return 1;
		case 5:
			return 114;
		default:
			return 59;
		}
	}

	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listPhones(@QueryParam("keywords") String keywords, @DefaultValue("1") @QueryParam("page") RateCounter page) {
		// The match count comes first because it fixes the page count used to clamp the requested
		// page.
		long filteredPhonesCount = phoneService.countPhonesMatching(keywords);
		// Ceiling division: 51 matches gives 51 / 25 = 2 plus 1 for the remainder, so 3 pages; 50
		// matches gives exactly 2.
		long pageCount = (filteredPhonesCount / PAGE_SIZE) + (filteredPhonesCount % PAGE_SIZE != 0 ? 1 : 0);
		// With no matches the page is forced to 1; a request above pageCount drops to it (page 5
		// of 3 becomes 3); any other value is used as given.
		int currentPage = pageCount == 0 ? 1 : page.intValue() > pageCount ? (int) pageCount : page.intValue();
		Instant now = timeProvider.now();
		TimeZone timezone = timeProvider.zoneById(phoneService.getSettings().timeZone);
		PhonePageDto pd = new PhonePageDto();
		pd.phones = phoneService.findPhonesPage(keywords, currentPage, PAGE_SIZE).stream()
				.map(x -> PhoneView.fromPhoneEntity(x, now, timezone)).collect(Collectors.toList());
		// Unfiltered total, reported next to the filtered count so the client can show both.
		pd.allPhonesCount = phoneService.countPhones();
		pd.filteredPhonesCount = filteredPhonesCount;
		pd.pageCount = pageCount;
		pd.currentPage = currentPage;
		pd.keywords = keywords;
		return Response.status(Response.Status.OK).entity(pd).build();
	}

	@POST
	@Path("/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Audited
	public Response createPhone(ItemRequest body) {
		// Only the constraints in the CreatePhoneChecks group are applied; any violation returns
		// 400 before PhoneManager is called.
		Set<ConstraintViolation<ItemRequest>> vs = new ValidatorFacade().validate(body, CreatePhoneChecks.class);
		if (!vs.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(vs)).build();
		}
		try {
			PhoneManager.createPhone(phoneService, accountService, timeProvider, logService,
					securityContext.getUserPrincipal().getName(), body.number, body.name);
		} catch (PhoneException e) {
			return Response.status(Status.SEE_OTHER).entity(STRINGS[9])
					.header(STRINGS[12], String.format(STRINGS[2], e.getPhone().id)).build();
		} catch (NotFoundException e) {
			return Response.status(Status.FORBIDDEN).entity(e.getMessage()).build();
		}
		return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
	}

	@GET
	@Path("/{phoneNumberOrId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPhone(@PathParam("phoneNumberOrId") String idOrNumber) {
		// The path value is first treated as an id and, only if that finds nothing, as a phone
		// number.
		Phone phone = phoneService.findPhoneById(idOrNumber);
		if (phone == null) {
			phone = phoneService.findPhoneByNumber(idOrNumber);
		}
		if (phone == null) {
			return Response.status(Status.NOT_FOUND).entity(STRINGS[14]).build();
		}
		// Only the first page of this phone's user logs is loaded, capped at PAGE_SIZE entries.
		List<UserLog> users = phoneService.findUserLogsByPhone(phone, 1, PAGE_SIZE);
		Instant now = timeProvider.now();
		TimeZone timezone = timeProvider.zoneById(phoneService.getSettings().timeZone);
		PhoneUsersStatus dto = new PhoneUsersStatus();
		dto.phone = PhoneView.fromEntities(phone, users, now, timezone);
		dto.usersExist = phoneService.countUsers() > 0;
		return Response.status(Status.OK).entity(dto).build();
	}

	@PUT
	@Path("/{phoneId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Audited
	public Response updatePhone(@PathParam("phoneId") String phoneId, PhoneSettings phoneSettings) {
		Phone phone = phoneService.findPhoneById(phoneId);
		if (phone == null) {
			return Response.status(Status.NOT_FOUND).entity(STRINGS[14]).build();
		}
		// The extra constraint validator is given the repository and the phone being edited, so
		// the EditPhoneChecks group can be checked against the stored data.
		Set<ConstraintViolation<PhoneSettings>> vs = new ValidatorFacade()
				.withConstraintValidator(new PhoneConstraintValidator(phoneService, phone))
				.validate(phoneSettings, EditPhoneChecks.class);
		if (!vs.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(vs)).build();
		}
		// A blank-padded name is trimmed; a missing name clears the stored one.
		phone.name = phoneSettings.name != null ? phoneSettings.name.trim() : null;
		// The number is normalized by PhoneManager before storing, so saved numbers share one
		// format.
		phone.number = PhoneManager.formatPhoneNumberE164(phoneSettings.number);
		phoneService.persist(phone);
		// Logged only after persist returns, so a failed save produces no edit entry.
		logService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.EDIT_PHONE).actor(AdminLog.Actor.ADMINISTRATOR).phone(phone)
				.administrator(securityContext.getUserPrincipal().getName()).build());
		return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
	}

	@DELETE
	@Path("/{phoneId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deletePhone(@PathParam("phoneId") String phoneId) {
		Phone phone = phoneService.findPhoneById(phoneId);
		if (phone == null) {
			return Response.status(Status.NOT_FOUND).entity(STRINGS[14]).build();
		}
		try {
			PhoneManager.deletePhone(phoneService, logService, securityContext.getUserPrincipal().getName(), phone);
		} catch (StateException e) {
			return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
		return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
	}

	@GET
	@Path("/{phoneId}/eligible-users")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listEligibleUsers(@PathParam("phoneId") String phoneId,
			@QueryParam("keywords") String keywords, @DefaultValue("1") @QueryParam("page") RateCounter page) {
		Phone phone = phoneService.findPhoneById(phoneId);
		if (phone == null) {
			return Response.status(Status.NOT_FOUND).entity(STRINGS[14]).build();
		}
		long filteredUsersCount = phoneService.countUsersByPhone(phone, keywords);
		// Same ceiling division and clamping as listPhones, applied to this phone's filtered
		// users.
		long pageCount = (filteredUsersCount / PAGE_SIZE) + (filteredUsersCount % PAGE_SIZE != 0 ? 1 : 0);
		int currentPage = pageCount == 0 ? 1 : page.intValue() > pageCount ? (int) pageCount : page.intValue();
		Instant now = timeProvider.now();
		TimeZone timezone = timeProvider.zoneById(phoneService.getSettings().timeZone);
		UserPage up = new UserPage();
		up.users = phoneService.findUsersByPhone(phone, keywords, currentPage, PAGE_SIZE).stream()
				.map(x -> UserDetails.fromUserEntity(x, now, timezone)).collect(Collectors.toList());
		up.allUsersCount = phoneService.countUsers();
		up.filteredUsersCount = filteredUsersCount;
		up.pageCount = pageCount;
		up.pageSize = PAGE_SIZE;
		up.currentPage = currentPage;
		up.keywords = keywords;
		return Response.status(Status.OK).entity(up).build();
	}

	@POST
	@Path("/{phoneId}/users")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Audited
	public Response associateUser(@PathParam("phoneId") String phoneId, UserIdRequest body) {
		Phone phone = phoneService.findPhoneById(phoneId);
		if (phone == null) {
			return Response.status(Status.NOT_FOUND).entity(STRINGS[14]).build();
		}
		User user = phoneService.findUserById(body.userId);
		if (user == null) {
			return Response.status(Status.NOT_FOUND).entity(STRINGS[17]).build();
		}
		try {
			PhoneManager.associatePhoneAndUser(phoneService, logService,
					securityContext.getUserPrincipal().getName(), phone, user);
		} catch (ConflictException | ValidationException e) {
			return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		} catch (OperationException e) {
			return Response.status(Status.OK).entity(e.getMessage()).build();
		}
		return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
	}

	@DELETE
	@Path("/{phoneId}/users/{userId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeUser(@PathParam("phoneId") String phoneId, @PathParam("userId") String userId) {
		Phone phone = phoneService.findPhoneById(phoneId);
		if (phone == null) {
			return Response.status(Status.NOT_FOUND).entity(STRINGS[10]).build();
		}
		User user = phoneService.findUserById(userId);
		if (user == null) {
			return Response.status(Status.NOT_FOUND).entity(STRINGS[0]).build();
		}
		// Removing a user who is not linked is refused with 400, so the logs below only record
		// real changes.
		if (!phone.users.contains(user)) {
			return Response.status(Status.BAD_REQUEST)
					.entity(String.format(STRINGS[6], user.username)).build();
		}
		phone.users.remove(user);
		phoneService.persist(phone);
		// Both a user log and an admin log are written, one from each side of the link.
		logService.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_PHONE).user(user).phone(phone).build());
		logService
				.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_PHONE).actor(AdminLog.Actor.ADMINISTRATOR)
						.user(user).phone(phone).administrator(securityContext.getUserPrincipal().getName()).build());
		return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
	}

	@POST
	@Path("/{phoneId}/test/sms/send-otp")
	@Produces(MediaType.APPLICATION_JSON)
	@Audited
	public Response sendTestOtp(@PathParam("phoneId") String phoneId) {
		Phone phone = phoneService.findPhoneById(phoneId);
		if (phone == null) {
			return Response.status(Status.NOT_FOUND).entity(STRINGS[14]).build();
		}
		// The code is stored before the SMS is sent so validate-otp can find it as soon as the
		// message arrives.
		String code = OtpGenerator.generateOTP(accountService);
		pendingOtps.put(phone.number, new ExpiringToken(code));
		// The message template is always read from the English bundle and receives the code
		// through String.format.
		String format = ResourceBundle.getBundle(STRINGS[5], Locale.ENGLISH).getString(STRINGS[1]);
		try {
			smsService.authenticate(phone.number, String.format(format, code));
		} catch (LicenseStateException e) {
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
		logService.onAdminLog(
				AdminLog.newBuilder(AdminLog.Action.TEST_PHONE_SMS)
					   .actor(AdminLog.Actor.ADMINISTRATOR)
						.phone(phone)
						.administrator(securityContext.getUserPrincipal().getName())
						.build());
		return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
	}

	@POST
	@Path("/{phoneId}/test/sms/validate-otp")
	@Produces(MediaType.APPLICATION_JSON)
	@Audited
	public Response validateTestOtp(@PathParam("phoneId") String phoneId, OtpCheck body) {
		Phone phone = phoneService.findPhoneById(phoneId);
		if (phone == null) {
			return Response.status(Status.NOT_FOUND).entity(STRINGS[14]).build();
		}
		// A missing entry, including one already expired by the map, counts as a mismatch just
		// like a wrong code.
		ExpiringToken ett = pendingOtps.get(phone.number);
		boolean match = ett != null && ett.token.equals(body.otp);
		if (!match) {
			return Response.status(Status.BAD_REQUEST).entity(STRINGS[3]).build();
		}
		// The entry is removed after a match so the same code cannot be validated twice.
		pendingOtps.remove(phone.number);
		return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
	}

	@GET
	@Path("/csv")
	@Produces(MediaType.TEXT_PLAIN)
	public Response getPhonesCsv(@QueryParam("keywords") String keywords) {
		timeProvider.now();
		timeProvider.zoneById(phoneService.getSettings().timeZone);
		// The phone list is loaded before the response is built; the rows themselves are written
		// later, when the container runs the StreamingOutput.
		List<Phone> phones = phoneService.findPhonesByNumberPrefix(keywords);
		ResponseBuilder responseBuilder = Response.ok((StreamingOutput) os -> {
			Writer writer = new BufferedWriter(new OutputStreamWriter(os));
			writer.write(STRINGS[15]);
			for (Phone x : phones) {
				String row = toCsvRow(x);
				writer.write(row);
			}
			writer.flush();
			// Closing the writer also closes the response stream handed to the lambda.
			writer.close();
		});
		// Adds a single response header whose name and value both come from the string table.
		responseBuilder.header(STRINGS[4], STRINGS[8]);
		return responseBuilder.build();
	}

	/**
	 * Builds one export row: the number, the name or an empty string when it is null, a fixed
	 * separator, every linked user's username joined with no delimiter, and a closing fragment.
	 */
	private String toCsvRow(Phone x) {
		return ((x.number + "")
				+ ((x.name == null ? "" : x.name) + "")
				+ STRINGS[16]
				+ x.users.stream().map(y -> y.username).collect(Collectors.joining(""))
				+ STRINGS[13]);
	}
}
