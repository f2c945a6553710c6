/*
 * Jakarta REST name binding: providers carrying this annotation apply only to resource classes or
 * methods that also carry it, and runtime retention lets the runtime see it there.
 */
package com.zenmetor.managed.server.rest.config;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name binding marking the secured API resources or methods.
 */
@NameBinding
@Target({
        ElementType.TYPE, ElementType.METHOD
})
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiSecured {

}
