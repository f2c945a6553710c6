package com.zenmetor.managed.api.groups;

import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto2.UserPage;
import com.zenmetor.managed.dto2.ValidationResult;
import com.zenmetor.managed.dto2.ErrorResult;
import com.zenmetor.managed.dto2.SuccessResult;
import com.zenmetor.managed.dto2.UserUpdateForm;
import com.zenmetor.managed.dto2.UserDto;
import com.zenmetor.managed.dto2.UserCreateForm;
import com.zenmetor.managed.dto.marker.Importable;
import com.zenmetor.managed.dto.marker.Versioned;
import com.zenmetor.managed.dto.validation.ConstraintChecker;
import com.zenmetor.managed.dto.validation.UniqueUsernameValidator;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.filter.ApiKeyRequired;
import com.zenmetor.managed.filter.LicenseRequired;
import com.zenmetor.managed.filter.ExpiryChecked;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.EnrollmentPortalSettings;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.EnrollmentEmails;
import com.zenmetor.managed.otp.UserService;
import com.zenmetor.managed.otp.UserLimitException;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.SmtpSessionFactory;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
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

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@ApiKeyRequired
@LicenseRequired
@ExpiryChecked
@Path("/users")
@ApplicationScoped
public class UserResource
{
    public static final int PAGE_SIZE = 25;
    
    @Inject private ManagedRepository userDirectory;
    @Inject private TimeSource userRegistry;
    @Inject private StateCodec securityConfig;
    @Inject private BytesHandler accountPolicy;
    @Inject private AuditListener activityLog;
    @Inject private SmtpSessionFactory mailTransport;
    
    private static String currentAdmin;
    
    static {
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0003';
        setCurrentAdmin("");
        int position = -1;
        int key = 48;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            // each chunk is XOR-decoded with the block key and a rotating seven-value salt
            do {
                int salt;
                switch (index % 7) {
                    case 0: salt = 9; break;
                    case 1: salt = 49; break;
                    case 2: salt = 73; break;
                    case 3: salt = 83; break;
                    case 4: salt = 75; break;
                    case 5: salt = 23; break;
                    default: salt = 114; break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ salt));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) break;
            data = "";
            dataLength = data.length();
            chunkLength = '%';
            position = -1;
            key = 26;
            lastBlock = true;
        }
        messages = decoded;
    }
    
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listUsers(@DefaultValue("1") @QueryParam("page") RateCounter page) {
        String whichAdmin = getCurrentAdmin();
        
        long userCount = userDirectory.countUsers();
        long pageCount = userCount / PAGE_SIZE + (userCount % PAGE_SIZE == 0L ? 0 : 1);
        
        int currentPage = whichAdmin != null ? (page == null ? 1 : page.intValue()) : page.intValue();
        
        UserPage userPage = new UserPage();
        boolean emptyPage = whichAdmin != null ? (pageCount < currentPage || currentPage < 1) : (pageCount <= currentPage);
        userPage.users = emptyPage ? List.of() : userDirectory.searchUsers(null, Collections.emptySet(), Collections.emptySet(), null, null, currentPage, PAGE_SIZE).stream().map(u -> UserDto.fromUserEntity(u)).collect(Collectors.toList());
        userPage.pageCount = pageCount;
        userPage.pageSize = PAGE_SIZE;
        userPage.currentPage = currentPage;
        
        Response res = Response.status(Status.OK).entity(userPage).build();

        if (whichAdmin == null) ApiResponse.setValidationEnabled(!ApiResponse.isValidationDisabled());
        
        return res;
    }
    
    @GET
    @Path("/{usernameOrId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUser(@PathParam("usernameOrId") String identifier) {
        String whichAdmin = getCurrentAdmin();
        
        User user = userDirectory.findUserByUsername(identifier);
        
        if (whichAdmin != null && user == null) user = userDirectory.findUserById(identifier);
        
        if (whichAdmin != null && user == null) return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[4])).build();
        
        UserDto u = UserDto.fromUserEntity(user);

        return Response.status(Status.OK).entity(u).build();
    }
    
    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createUser(UserCreateForm newUser) {
        Set violations = null;
        
        try { violations = new ConstraintChecker().withConstraintValidator(new UniqueUsernameValidator(userDirectory)).validate(newUser, Importable.class); } catch (RuntimeException ex) { throw wrapException(ex); }
        
        if (!violations.isEmpty()) return Response.status(Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
        
        User u = null;
        
        try { u = UserService.createUser(this.userDirectory, this.accountPolicy, this.userRegistry, this.securityConfig, newUser.username, newUser.name, newUser.email); } catch (UserLimitException ex) { return Response.status(Status.FORBIDDEN).entity(new ErrorResult(messages[6])).build(); }

        this.activityLog.onUserLog(UserLog.newBuilder(UserLog.Action.CREATE_USER).user(u).build());
        this.activityLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_USER).actor(AdminLog.Actor.API).administrator(messages[7]).user(u).build());
        
        UserDto use = UserDto.fromNewUser(u);
        
        return Response.status(Status.OK).entity(use).build();
    }
    
    @PUT
    @Path("/{usernameOrId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUser(@PathParam("usernameOrId") String identifier, UserUpdateForm userUpdate) {
        String whichAdmin = getCurrentAdmin();
        
        User user = userDirectory.findUserByUsername(identifier);
        
        if (whichAdmin != null && user == null) user = userDirectory.findUserById(identifier);
        
        if (user == null) return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[4])).build();
        
        Set violations = new ConstraintChecker().validate(userUpdate, Versioned.class);
        
        if (whichAdmin != null && !violations.isEmpty()) return Response.status(Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
        
        if (whichAdmin != null) {
            user.name = userUpdate.name;
            user.email = userUpdate.email;
        
            this.userDirectory.persist(user);
        
            this.activityLog.onUserLog(UserLog.newBuilder(UserLog.Action.EDIT_USER).user(user).build());
            this.activityLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.EDIT_USER).actor(AdminLog.Actor.API).administrator(messages[0]).user(user).build());
        }
        
        UserDto u = UserDto.fromUserEntity(user);
        
        return Response.status(Status.OK).entity(u).build();
    }
   
    @POST
    @Path("/{usernameOrId}/suspend")
    @Produces(MediaType.APPLICATION_JSON)
    public Response suspendUser(@PathParam("usernameOrId") String identifier) {
        String whichAdmin = getCurrentAdmin();
        
        User user = userDirectory.findUserByUsername(identifier);
        
        if (whichAdmin != null && user == null) user = userDirectory.findUserById(identifier);
        
        if (whichAdmin != null && user == null) return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[4])).build();
        
        if (whichAdmin != null) UserService.suspendUser(this.userDirectory, this.activityLog, user, AdminLog.Actor.API, messages[0]);
        
        UserDto u = UserDto.fromUserEntity(user);
        
        return Response.status(Status.OK).entity(u).build();
    }
    
    @POST
    @Path("/{usernameOrId}/unsuspend")
    @Produces(MediaType.APPLICATION_JSON)
    public Response unsuspendUser(@PathParam("usernameOrId") String identifier) {
        String whichAdmin = getCurrentAdmin();
        
        User user = userDirectory.findUserByUsername(identifier);
        
        if (whichAdmin != null && user == null) user = userDirectory.findUserById(identifier);
        
        if (user == null) return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[4])).build();
        
        UserService.unsuspendUser(this.userDirectory, this.activityLog, user, AdminLog.Actor.API, messages[0]);
        
        return Response.status(Status.OK).entity(UserDto.fromUserEntity(user)).build();
    }
    
    @POST
    @Path("/{usernameOrId}/revoke")
    @Produces(MediaType.APPLICATION_JSON)
    public Response revokeUser(@PathParam("usernameOrId") String identifier) {
        String whichAdmin = getCurrentAdmin();
        
        User user = userDirectory.findUserByUsername(identifier);
        
        if (whichAdmin != null && user == null) user = userDirectory.findUserById(identifier);
        
        if (whichAdmin != null && user == null) return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[4])).build();
        
        if (whichAdmin != null) UserService.revokeUser(this.userDirectory, this.activityLog, user, AdminLog.Actor.API, messages[0]);
        
        UserDto u = UserDto.fromUserEntity(user);
        
        return Response.status(Status.OK).entity(u).build();
    }
    
    @POST
    @Path("/{usernameOrId}/enrollment-email")
    @Produces(MediaType.APPLICATION_JSON)
    public Response sendEnrollmentEmail(@PathParam("usernameOrId") String identifier) {
        String whichAdmin = getCurrentAdmin();
        
        User user = userDirectory.findUserByUsername(identifier);
        
        if (whichAdmin != null && user == null) user = userDirectory.findUserById(identifier);
        
        if (user == null) return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[2])).build();
        
        Settings settings = this.userDirectory.getSettings();
        
        if (!settings.smtpEnabled) return Response.status(Status.CONFLICT).entity(new ErrorResult(messages[1])).build();
        
        EnrollmentPortalSettings enrollmentPortalSettings = this.userDirectory.getEnrollmentPortalSettings();
        
        if (whichAdmin != null && !enrollmentPortalSettings.enabled) return Response.status(Status.CONFLICT).entity(new ErrorResult(messages[5])).build();
        
        boolean suspended = whichAdmin != null ? user.state.equals(User.State.SUSPENDED) : enrollmentPortalSettings.enabled;
        
        if (suspended) return Response.status(Status.BAD_REQUEST).entity(new ErrorResult(messages[3])).build();
        
        EnrollmentEmails.sendEnrollmentEmail(this.userDirectory, this.accountPolicy, this.mailTransport, this.activityLog, this.userRegistry, user, enrollmentPortalSettings, settings, AdminLog.Actor.API, messages[0]);
        
        return Response.status(Status.OK).entity(new SuccessResult()).build();
    }
    
    @DELETE
    @Path("/{usernameOrId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteUser(@PathParam("usernameOrId") String identifier) {
        String whichAdmin = getCurrentAdmin();
        
        User user = userDirectory.findUserByUsername(identifier);
        
        if (whichAdmin != null && user == null) user = userDirectory.findUserById(identifier);

        if (whichAdmin != null && user == null) return Response.status(Status.NOT_FOUND).entity(new ErrorResult(messages[4])).build();
        
        UserService.deleteUser(user, this.userDirectory, this.activityLog, AdminLog.Actor.API, messages[0]);
        
        return Response.status(Status.OK).entity(new SuccessResult()).build();
    }
    
    public static void setCurrentAdmin(String whichAdmin) {
        UserResource.currentAdmin = whichAdmin;
    }
    
    public static String getCurrentAdmin() {
        return currentAdmin;
    }
    
    private static RuntimeException wrapException(RuntimeException ex) {
        return ex;
    }
    
    private static final String[] messages;
}
