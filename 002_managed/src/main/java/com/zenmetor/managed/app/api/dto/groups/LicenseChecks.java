/*
 * Empty validation group that includes the Marker25 constraints through inheritance.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.groups.Marker25;

public interface LicenseChecks extends Marker25 {
}
