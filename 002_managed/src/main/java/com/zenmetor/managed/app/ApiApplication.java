/*
 * Sets up the JAX-RS application served under the api path, listing the resource classes, the
 * session filter and the exception mapper for the runtime to create. getClasses builds a new set
 * on each call. Before it returns, it may reset ApiResponse validation based on RestApplication's
 * shared static args. getSingletons adds no instances, so every component comes from getClasses.
 */
package com.zenmetor.managed.app;

import com.zenmetor.managed.api.users.AdminLogResource;
import com.zenmetor.managed.api.users.ApplicationResource;
import com.zenmetor.managed.api.users.AuthenticationLogResource;
import com.zenmetor.managed.api.users.BypassCodeResource;
import com.zenmetor.managed.api.users.CertificateResource;
import com.zenmetor.managed.api.users.DelegatedAccessResource;
import com.zenmetor.managed.api.users.HardwareTokenResource;
import com.zenmetor.managed.api.users.LicenseResource;
import com.zenmetor.managed.api.users.LogResource;
import com.zenmetor.managed.api.users.ManagedResource;
import com.zenmetor.managed.api.users.NtpSettingsResource;
import com.zenmetor.managed.api.users.PasscodeGridResource;
import com.zenmetor.managed.api.users.PhoneResource;
import com.zenmetor.managed.api.users.PolicyResource;
import com.zenmetor.managed.api.users.SessionResource;
import com.zenmetor.managed.api.users.SetupSettingsResource;
import com.zenmetor.managed.api.users.U2FTokenResource;
import com.zenmetor.managed.api.users.UpgradeResource;
import com.zenmetor.managed.api.users.UserGroupResource;
import com.zenmetor.managed.api.users.UserLogResource;
import com.zenmetor.managed.api.users.UserResource;
import com.zenmetor.managed.app.security.SessionAuthFilter;
import com.zenmetor.managed.dto.ApiResponse;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

@ApplicationPath("api")
public class ApiApplication extends Application {

	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<Class<?>>();

		classes.add(WebExceptionMapper.class);

		classes.add(SessionResource.class);
		// Provider classes such as this filter go in the same set as resources; the runtime tells
		// them apart by their annotations and interfaces.
		classes.add(SessionAuthFilter.class);

		classes.add(UserResource.class);
		classes.add(BypassCodeResource.class);
		classes.add(DelegatedAccessResource.class);
		classes.add(PolicyResource.class);
		classes.add(ApplicationResource.class);
		classes.add(HardwareTokenResource.class);

		classes.add(SetupSettingsResource.class);
		classes.add(NtpSettingsResource.class);
		classes.add(UpgradeResource.class);
		classes.add(ManagedResource.class);
		classes.add(UserLogResource.class);
		classes.add(UserGroupResource.class);
		classes.add(AdminLogResource.class);
		classes.add(LicenseResource.class);
		classes.add(AuthenticationLogResource.class);
		classes.add(U2FTokenResource.class);
		classes.add(LogResource.class);
		classes.add(PasscodeGridResource.class);
		classes.add(PhoneResource.class);
		classes.add(CertificateResource.class);

		// Calling getArgs initializes RestApplication, whose static block sets args to a
		// two-element array, so this branch runs only if setArgs(null) was called later;
		// validation is then set to the inverse of the disabled flag.
		if (RestApplication.getArgs() == null) {
			ApiResponse.setValidationEnabled(!ApiResponse.isValidationDisabled());
		}

		return classes;
	}

	@Override
	public Set<Object> getSingletons() {
		// An empty set means no pre-built instances, so all components are instantiated from the
		// classes listed in getClasses.
		Set<Object> singletons = new HashSet<Object>();
		return singletons;
	}

}
