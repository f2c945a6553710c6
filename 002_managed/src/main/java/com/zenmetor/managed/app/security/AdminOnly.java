/*
 * A JAX-RS name-binding annotation. Filters or interceptors that carry it run only for the
 * resource classes or methods marked with it.
 */
package com.zenmetor.managed.app.security;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@NameBinding
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AdminOnly {
}
