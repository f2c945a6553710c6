/*
 * Sets up the JAX-RS application under rest-api with status and version resources, an API-key
 * filter, two license filters, and the user and group resources. It also holds the static args
 * array that ApiApplication and the string handlers read.
 */
package com.zenmetor.managed.app;

import com.zenmetor.managed.api.groups.GroupResource;
import com.zenmetor.managed.api.groups.UserResource;
import com.zenmetor.managed.filter.ApiKeyFilter;
import com.zenmetor.managed.filter.LicenseExpiryFilter;
import com.zenmetor.managed.filter.LicenseFilter;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

@ApplicationPath("rest-api")
public class RestApplication extends Application {

	/**
	 * This field is static and unsynchronized, so one value is shared by every instance loaded by
	 * this class loader; it holds two nulls until setArgs replaces it.
	 */
	private static String[] args;
	static {
		if (getArgs() == null) {
			setArgs(new String[2]);
		}
	}

	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = new HashSet<Class<?>>();

		classes.add(StatusResource.class);
		classes.add(VersionResource.class);

		classes.add(ApiKeyFilter.class);
		classes.add(LicenseFilter.class);
		classes.add(LicenseExpiryFilter.class);

		classes.add(UserResource.class);
		classes.add(GroupResource.class);

		return classes;
	}

	@Override
	public Set<Object> getSingletons() {
		Set<Object> singletons = new HashSet<Object>();
		return singletons;
	}

	public static void setArgs(String[] args) {
		RestApplication.args = args;
	}

	public static String[] getArgs() {
		return args;
	}

}
