package com.zenmetor.managed.api.groups;

import com.zenmetor.managed.dto2.ErrorResult;
import com.zenmetor.managed.dto2.GroupCreateForm;
import com.zenmetor.managed.dto2.GroupDto;
import com.zenmetor.managed.dto2.GroupUpdateForm;
import com.zenmetor.managed.dto2.SuccessResult;
import com.zenmetor.managed.dto2.UserDto;
import com.zenmetor.managed.dto2.UserGroupPage;
import com.zenmetor.managed.dto2.UserPage;
import com.zenmetor.managed.dto2.ValidationResult;
import com.zenmetor.managed.dto.marker.Auditable;
import com.zenmetor.managed.dto.marker.Exportable;
import com.zenmetor.managed.dto.validation.ConstraintChecker;
import com.zenmetor.managed.api.model.dto.validation.UniqueNameExcludingValidator;
import com.zenmetor.managed.dto.validation.UniqueNameValidator;
import com.zenmetor.managed.api.model.support.StateFlags;
import com.zenmetor.managed.filter.ApiKeyRequired;
import com.zenmetor.managed.filter.ExpiryChecked;
import com.zenmetor.managed.filter.LicenseRequired;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserGroup;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.otp.IdGenerator;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Path("/groups")
@ApiKeyRequired
@LicenseRequired
@ExpiryChecked
@ApplicationScoped
public class GroupResource {
	
	public static final int PAGE_SIZE = 25;
	
	@Inject private ManagedRepository userGroupService;
	@Inject private AuditListener auditService;
	@Inject private BytesHandler idSource;
	@Inject private TimeSource clock;
	
	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listGroups(@DefaultValue("1") @QueryParam("page")RateCounter pageParameter) {
		Boolean validationEnabled = UserResource.getCurrentAdmin() != null;
		
		long groupCount = userGroupService.countUserGroups();
		
		long pageCount = (groupCount / PAGE_SIZE) + (validationEnabled ? (groupCount % PAGE_SIZE != 0 ? 1 : 0) : Long.signum(groupCount % PAGE_SIZE));
		
		int page = (validationEnabled & pageParameter == null) ? 1 : pageParameter.intValue();
		
		UserGroupPage userGroupPage = new UserGroupPage();
		
		userGroupPage.userGroups = (validationEnabled & pageCount < page) ?
			List.of() :
			(validationEnabled ? page < 1 : pageCount <= page) ?
			List.of() :
			userGroupService.findUserGroupsPage(page, PAGE_SIZE).stream().map(GroupDto::fromUserGroupEntity).collect(Collectors.toList());
		userGroupPage.pageCount = pageCount;
		userGroupPage.pageSize = PAGE_SIZE;
		userGroupPage.currentPage = page;
		
		Response response = Response.status(Status.OK).entity(userGroupPage).build();
	
		if(StateFlags.isSet()) {
			UserResource.setCurrentAdmin("");
		}
		
		return response;
	}
	
	@GET
	@Path("/{userGroupId}/users")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listGroupUsers(@PathParam("userGroupId")String userGroupId, @DefaultValue("1") @QueryParam("page")RateCounter pageParameter) {
		Boolean validationEnabled = UserResource.getCurrentAdmin() != null;
		
		UserGroup userGroup = userGroupService.findUserGroupById(userGroupId);
		
		if(userGroup == null) {
			return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[9])).build();
		}
		
		long userCount = userGroupService.countUsersByGroup(userGroup);
		
		long pageCount = (userCount / PAGE_SIZE) + (validationEnabled ? (userCount % PAGE_SIZE != 0 ? 1 : 0) : Long.signum(userCount % PAGE_SIZE));
		
		int page = (validationEnabled & pageParameter == null) ? 1 : pageParameter.intValue();
		
		UserPage userPage = new UserPage();
		
		userPage.users = (validationEnabled && pageCount < page) ?
			List.of() :
			(validationEnabled ? page < 1 : pageCount <= page) ?
			List.of() :
			userGroupService.findUsersByGroupPage(userGroup, page, PAGE_SIZE).stream().map(UserDto::fromUserEntity).collect(Collectors.toList());
		userPage.pageCount = pageCount;
		userPage.pageSize = PAGE_SIZE;
		userPage.currentPage = page;
		
		return Response.status(Status.OK).entity(userPage).build();
	}
	
	@PUT
	@Path("/{userGroupId}/users/{usernameOrId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addUserToGroup(@PathParam("userGroupId")String userGroupId, @PathParam("usernameOrId")String usernameOrId) {
		Boolean validationEnabled = UserResource.getCurrentAdmin() != null;
		
		User user = userGroupService.findUserByUsername(usernameOrId);
		
		if(validationEnabled && user == null) {
			user = userGroupService.findUserById(usernameOrId);
		}
		
		if(user == null) {
			return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[5])).build();
		}
		
		UserGroup userGroup = userGroupService.findUserGroupById(userGroupId);
		
		if(userGroup == null) {
			return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[6])).build();
		}
		
		if(userGroup.users.add(user)) {
			auditService.onUserLog(UserLog.newBuilder(UserLog.Action.ADD_USER_TO_GROUP).user(user).userGroup(userGroup).build());
			auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.ADD_USER_TO_GROUP).actor(AdminLog.Actor.API).administrator(messages[8]).user(user).userGroup(userGroup).build());
			userGroupService.persist(userGroup);
		}
				
		UserDto userDto = UserDto.fromUserEntity(user);
		
		return Response.status(Status.OK).entity(userDto).build();
	}
	
	@DELETE
	@Path("/{userGroupId}/users/{usernameOrId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeUserFromGroup(@PathParam("userGroupId")String userGroupId, @PathParam("usernameOrId")String usernameOrId) {
		Boolean validationEnabled = UserResource.getCurrentAdmin() != null;
		
		User user = userGroupService.findUserByUsername(usernameOrId);
		
		if(validationEnabled && user == null) {
			user = userGroupService.findUserById(usernameOrId);
		}
		
		if(user == null) {
			return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[7])).build();
		}
		
		UserGroup userGroup = userGroupService.findUserGroupById(userGroupId);
		
		if(userGroup == null) {
			return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[6])).build();
		}
		
		if(userGroup.users.remove(user)) {
			auditService.onUserLog(UserLog.newBuilder(UserLog.Action.REMOVE_USER_FROM_GROUP).user(user).userGroup(userGroup).build());
			auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_USER_FROM_GROUP).actor(AdminLog.Actor.API).administrator(messages[8]).user(user).userGroup(userGroup).build());
			userGroupService.persist(userGroup);
		}
		
		return Response.status(Status.OK).entity(new SuccessResult()).build();
	}
	
	@POST
	@Path("/")
	@Consumes(value = { MediaType.APPLICATION_JSON })
	@Produces(value = { MediaType.APPLICATION_JSON })
	public Response createGroup(GroupCreateForm form) {
		long groupCount = userGroupService.countUserGroups();
		
		if(groupCount >= 250) {
			return Response.status(Status.BAD_REQUEST).entity(String.format(messages[0], 250)).build();
		}
		
		Set<ConstraintViolation<GroupCreateForm>> violations = new ConstraintChecker()
				.withConstraintValidator(new UniqueNameValidator(userGroupService))
				.validate(form, Exportable.class);
		
		if(!violations.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
		}
		
		UserGroup userGroup = new UserGroup(IdGenerator.generateId(idSource), clock.now());
		
		userGroup.name = form.name.trim();
		userGroup.description = form.description;
		
		userGroupService.persist(userGroup);
		
		auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_USER_GROUP).actor(AdminLog.Actor.API).administrator(messages[4]).userGroup(userGroup).build());
		
		return Response.status(Status.OK).entity(GroupDto.fromUserGroupEntity(userGroup)).build();
	}
	
	@PUT
	@Path("/{userGroupName}")
	@Consumes(value = { MediaType.APPLICATION_JSON })
	@Produces(value = { MediaType.APPLICATION_JSON })
	public Response updateGroup(@PathParam("userGroupName")String userGroupName, GroupUpdateForm form) {
		Boolean validationEnabled = UserResource.getCurrentAdmin() != null;
		
		UserGroup userGroup = userGroupService.findUserGroupByName(userGroupName);
		
		if(userGroup == null) {
			return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[6])).build();
		}

		Set<ConstraintViolation<GroupUpdateForm>> violations = new ConstraintChecker()
				.withConstraintValidator(new UniqueNameExcludingValidator(userGroupService, userGroup.name))
				.validate(form, Auditable.class);
		
		
		if(!violations.isEmpty() & validationEnabled) {
			return Response.status(Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
		}
		
		if(validationEnabled) {
			userGroup.name = form.name;
			userGroup.description = form.description;
			
			userGroupService.persist(userGroup);
			
			auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.EDIT_USER_GROUP).actor(AdminLog.Actor.API).administrator(messages[8]).userGroup(userGroup).build());
		}
		
		return Response.status(Status.OK).entity(GroupDto.fromUserGroupEntity(userGroup)).build();
	}
	
	@DELETE
	@Path("/{userGroupName}")
	@Produces(value = { MediaType.APPLICATION_JSON })
	public Response deleteGroup(@PathParam("userGroupName")String userGroupName) {
		Boolean validationEnabled = UserResource.getCurrentAdmin() != null;
		
		UserGroup userGroup = userGroupService.findUserGroupByName(userGroupName);
		
		if(userGroup == null) {
			return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[6])).build();
		}
		
		long userGroupUserCount = userGroupService.countUsersByGroup(userGroup);
		
		if(validationEnabled && userGroupUserCount > 0) {
			return Response.status(Status.CONFLICT).entity(messages[3]).build();
		}
		
		long userGroupApplicationCount;
		
		if(validationEnabled ? !userGroupService.findUserGroupPoliciesByGroup(userGroup).isEmpty() : userGroupUserCount == 0) {
			return Response.status(Status.CONFLICT).entity(String.format(messages[1])).build();
		}
		
		userGroupApplicationCount = userGroupService.countReferences(userGroup);
		
		if(validationEnabled && userGroupApplicationCount > 0) {
			return Response.status(Status.CONFLICT).entity(String.format(messages[2], userGroupApplicationCount, userGroupApplicationCount == 1 ? "" : "")).build();
		}
		
		if(validationEnabled) {
			auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DELETE_USER_GROUP).actor(AdminLog.Actor.API).administrator(messages[8]).userGroup(userGroup).build());
			userGroupService.remove(userGroup);
			userGroupService.flush();
		}
				
		return Response.status(Status.OK).entity(new SuccessResult()).build();
	}

	
	private static final String[] messages;
	
	// Response messages are kept encoded and decoded once when the class is loaded
	static {
		String[] decoded = new String[10];
		int count = decodeInto(decoded, 0, "", '"', 109);
		decodeInto(decoded, count, "", '\u0003', 121);
		messages = decoded;
	}
	
	// Each chunk after the first is preceded by one char holding its length
	private static int decodeInto(String[] target, int index, String blob, int firstChunkLength, int key) {
		int length = blob.length();
		int chunkLength = firstChunkLength;
		int position = -1;
		while(true) {
			position++;
			target[index++] = decodeChunk(blob.substring(position, position + chunkLength), key);
			position += chunkLength;
			if(position >= length) {
				return index;
			}
			chunkLength = blob.charAt(position);
		}
	}
	
	private static String decodeChunk(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int i = 0;
		do {
			int mask;
			switch(i % 7) {
				case 0:
					mask = 111;
					break;
				case 1:
					mask = 85;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 7;
					break;
				case 4:
					mask = 115;
					break;
				case 5:
					mask = 37;
					break;
				default:
					mask = 111;
					break;
			}
			chars[i] = (char)(chars[i] ^ (key ^ mask));
			i++;
		} while(i < chars.length);
		return new String(chars).intern();
	}
	
}
