/*
 * Empty root validation group with no parents; constraints that name it run only when it is
 * requested.
 */
package com.zenmetor.managed.app.api.dto.groups;

public interface PolicyUpdateGroup {
}
