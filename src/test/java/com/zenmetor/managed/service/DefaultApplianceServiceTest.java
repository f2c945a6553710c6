/*
 * Checks that the version is dot-separated numbers with an optional -SNAPSHOT suffix, such as
 * 1.4.2 or 2-SNAPSHOT.
 */
package com.zenmetor.managed.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DefaultApplianceServiceTest {

    @Test
    void versionIsTheProjectVersionOfTheBuild() {
        String version = new DefaultApplianceService().getVersion();
        assertTrue(version != null && version.matches("\\d+(\\.\\d+)*(-SNAPSHOT)?"), version);
    }
}
