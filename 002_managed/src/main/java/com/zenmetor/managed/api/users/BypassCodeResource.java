package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.BypassCodePageDto;
import com.zenmetor.managed.dto.BypassCodeDto;
import com.zenmetor.managed.dto.UserPage;
import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.UserDetails;
import com.zenmetor.managed.dto.BypassCodeRequest;
import com.zenmetor.managed.dto.CodeDto;
import com.zenmetor.managed.api.model.dto.groups.BypassCodeChecks;
import com.zenmetor.managed.validation2.BypassCodeConstraintValidator;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.Audited;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.BypassCode;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.BypassCodes;
import com.zenmetor.managed.otp.TimeUtils;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.otp.UserService;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.TimeSource;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

@SessionBound
@AdminOnly
@Path("/bypass-codes")
@ApplicationScoped
public class BypassCodeResource {

	public static final int PAGE_SIZE = 25;

	@Inject
	private ManagedRepository bypassCodeStore;

	@Inject
	private TimeSource clock;

	@Inject
	private BytesHandler config;

	@Inject
	private AuditListener auditLog;

	@Context
	private SecurityContext securityContext;


	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listBypassCodes(@QueryParam("keywords") String keywords, @DefaultValue("1") @QueryParam("page") RateCounter pageNumber) {
		long searchResultSize = this.bypassCodeStore.countBypassCodesForUser(keywords);
		long pageCount = (searchResultSize / PAGE_SIZE) + (searchResultSize % PAGE_SIZE != 0 ? 1 : 0);
		// With no results the first page is shown; otherwise the page is capped at the last one.
		int currentPage = (pageCount == 0 ? 1 : pageNumber.intValue() > pageCount ? (int) pageCount : pageNumber.intValue());
		Instant now = this.clock.now();
		TimeZone timeZone = this.clock.zoneById(this.bypassCodeStore.getSettings().timeZone);
		BypassCodePageDto dto = new BypassCodePageDto();
		dto.bypassCodes = this.bypassCodeStore.findBypassCodesPage(keywords, currentPage, PAGE_SIZE).stream().map(e -> BypassCodeDto.fromBypassCodeEntity(e, now, timeZone)).collect(Collectors.toList());
		dto.allUsersCount = this.bypassCodeStore.countUsers();
		dto.allBypassCodesCount = this.bypassCodeStore.countBypassCodes();
		dto.filteredBypassCodesCount = searchResultSize;
		dto.pageCount = pageCount;
		dto.pageSize = PAGE_SIZE;
		dto.currentPage = currentPage;
		dto.keywords = keywords;
		return Response.status(Response.Status.OK)
			.entity(dto)
			.build();
	}

	@GET
	@Path("/eligible-users")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listEligibleUsers(@QueryParam("keywords") String keywords, @DefaultValue("1") @QueryParam("page") RateCounter pageNumber) {
		int currentPage = pageNumber.intValue();
		Instant now = this.clock.now();
		TimeZone timeZone = this.clock.zoneById(this.bypassCodeStore.getSettings().timeZone);
		UserPage page = new UserPage();
		page.users = this.bypassCodeStore.findUsersByNamePage(keywords, currentPage, PAGE_SIZE).stream().map(e -> UserDetails.fromUserEntity(e, now, timeZone)).collect(Collectors.toList());
		page.allUsersCount = this.bypassCodeStore.countUsers();
		page.filteredUsersCount = this.bypassCodeStore.countMatchingUsersByName(keywords);
		page.pageCount = (page.filteredUsersCount / PAGE_SIZE) + (page.filteredUsersCount % PAGE_SIZE != 0 ? 1 : 0);
		page.pageSize = PAGE_SIZE;
		page.currentPage = currentPage;
		page.keywords = keywords;
		return Response.status(Response.Status.OK)
			.entity(page)
			.build();
	}

	@POST
	@Path("/{userId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Audited
	public Response createBypassCode(@PathParam("userId") String userId, BypassCodeRequest dto) {
		User user = this.bypassCodeStore.findUserById(userId);
		if (user == null) {
			return Response.status(Response.Status.NOT_FOUND)
				.entity(messages[4])
				.build();
		}
		ValidatorFacade validator = new ValidatorFacade().withConstraintValidator(new BypassCodeConstraintValidator());
		Set violations = validator.validate(dto, BypassCodeChecks.class);
		if (!violations.isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST)
				.entity(ApiResponse.fromViolations(violations))
				.build();
		}
		int existingBypassCodeCount = this.bypassCodeStore.countBypassCodes(userId);
		if (existingBypassCodeCount >= 5) {
			return Response.status(Response.Status.BAD_REQUEST)
				.entity(String.format(messages[2], 5))
				.build();
		}

		BypassCode e = new BypassCode(IdGenerator.generateId(this.config), this.clock.now());
		e.code = BypassCodes.generateBypassCode(this.config);
		e.user = user;
		e.usesCount = 0;
		e.usesAllowed = dto.usesAllowed;
		e.tsCreated = this.clock.now().toEpochMilli();
		int expirationTime = Integer.parseInt(dto.expirationTime.split("")[0]);
		String expirationUnit = dto.expirationTime.split("")[1];
		if (expirationTime == 0) {
			e.tsExpiry = null;
		} else if (expirationUnit.equals(messages[0])) {
			e.tsExpiry = Instant.ofEpochMilli(e.tsCreated)
					.plus(expirationTime, ChronoUnit.MINUTES).toEpochMilli();
		} else if (expirationUnit.equals(messages[5])) {
			e.tsExpiry = TimeUtils.addMonthsToInstant(Instant.ofEpochMilli(e.tsCreated), expirationTime).toEpochMilli();
		}
		this.bypassCodeStore.persist(e);

		this.auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.CREATE_BYPASS_CODE)
			.user(user)
			.build());

		this.auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_BYPASS_CODE)
			.actor(AdminLog.Actor.ADMINISTRATOR)
			.administrator(this.securityContext.getUserPrincipal().getName())
			.user(user)
			.build());

        UserService.pendUser(bypassCodeStore, user);

		return Response.status(Response.Status.OK)
			.entity(new DefaultEnabledSettings())
			.build();
	}

	@GET
	@Path("/{bypassCodeId}/code")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBypassCode(@PathParam("bypassCodeId") String bypassCodeId) {
		BypassCode e = this.bypassCodeStore.findBypassCodeById(bypassCodeId);
		if (e == null) {
			return Response.status(Response.Status.NOT_FOUND)
				.entity(messages[1])
				.build();
		}
		CodeDto dto = new CodeDto();
		dto.code = e.code;
		return Response.status(Response.Status.OK)
			.entity(dto)
			.build();
	}

	@DELETE
	@Path("/{bypassCodeId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteBypassCode(@PathParam("bypassCodeId") String bypassCodeId) {
		BypassCode e = this.bypassCodeStore.findBypassCodeById(bypassCodeId);
		if (e == null) {
			return Response.status(Response.Status.NOT_FOUND)
				.entity(messages[3])
				.build();
		}
		User user = e.user;
		this.bypassCodeStore.remove(e);

		this.auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.DELETE_BYPASS_CODE)
			.user(user)
			.build());

		this.auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DELETE_BYPASS_CODE)
			.actor(AdminLog.Actor.ADMINISTRATOR)
			.user(user)
			.administrator(this.securityContext.getUserPrincipal().getName())
			.build());

		return Response.status(Response.Status.OK)
			.entity(new DefaultEnabledSettings())
			.build();
	}

	private static final String[] messages;

	// Decodes the response messages from the encoded data below.
	static {
		String[] decoded = new String[6];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		decode: while (true) {
			int salt = 78;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				int currentMode = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int limit = charCount;
				char[] buffer = chars;
				int currentSalt = salt;
				int pending;
				if (charCount <= 1) {
					pending = 0;
				} else {
					pending = 1;
				}
				while (true) {
					if (pending != 0) {
						if (limit <= index) {
							String value = new String(buffer).intern();
							switch (currentMode) {
								case 0:
									decoded[count++] = value;
									if ((position += chunkLength) < dataLength) {
										chunkLength = data.charAt(position);
										break;
									}
									messages = decoded;
									break decode;
								default:
									decoded[count++] = value;
									if ((position += chunkLength) < dataLength) {
										chunkLength = data.charAt(position);
										continue decode;
									}
									data = "";
									dataLength = "".length();
									chunkLength = '\u0014';
									position = -1;
									break;
							}
							salt = 58;
							position++;
							chunk = data.substring(position, position + chunkLength);
							mode = 0;
							break;
						}
						pending = 0;
						continue;
					}
					int keySalt = currentSalt;
					char[] target = buffer;
					int targetIndex = index;
					while (true) {
						char original = target[targetIndex];
						int key;
						switch (index % 7) {
							case 0:
								key = 99;
								break;
							case 1:
								key = 101;
								break;
							case 2:
								key = 33;
								break;
							case 3:
								key = 39;
								break;
							case 4:
								key = 30;
								break;
							case 5:
								key = 8;
								break;
							default:
								key = 31;
								break;
						}
						target[targetIndex] = (char) (original ^ (keySalt ^ key));
						index++;
						if (currentSalt != 0) {
							pending = 1;
							break;
						}
						keySalt = currentSalt;
						target = buffer;
						targetIndex = currentSalt;
					}
				}
			}
		}
	}
}
