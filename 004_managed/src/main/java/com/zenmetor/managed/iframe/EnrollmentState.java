/*
 * Package-private pairing of a user self-enrollment with an enabled flag.
 */
package com.zenmetor.managed.iframe;

import com.zenmetor.managed.f.UserSelfEnrollment;

record EnrollmentState(
        UserSelfEnrollment enrollment,
        boolean enabled) {
}
