/*
 * An empty marker interface, usable as a validation group selector.
 */
package com.zenmetor.managed.dto.groups;

public interface EmailChecks {
}
