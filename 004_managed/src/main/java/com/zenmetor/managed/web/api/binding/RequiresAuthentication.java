/*
 * Jakarta REST name binding: filters annotated with it run only for resource classes or methods
 * that are also annotated with it, found at runtime.
 */
package com.zenmetor.managed.web.api.binding;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name binding marking resources or methods that require an authenticated caller.
 */
@NameBinding
@Target({
        ElementType.TYPE, ElementType.METHOD
})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresAuthentication {

}
