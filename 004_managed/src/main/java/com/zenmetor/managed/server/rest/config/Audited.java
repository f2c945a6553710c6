/*
 * Plain runtime marker, not a name binding, so it ties no filter to a resource; code has to read
 * it reflectively to act on it.
 */
package com.zenmetor.managed.server.rest.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks resource methods whose calls are recorded in the audit log (the resources write the records themselves).
 */
@Target({
        ElementType.TYPE, ElementType.METHOD
})
@Retention(RetentionPolicy.RUNTIME)
public @interface Audited {

}
