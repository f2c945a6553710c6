package com.zenmetor.managed.iframe;

import com.zenmetor.managed.entity.UserSelfEnrollment;

record EnrollmentState(
        UserSelfEnrollment enrollment,
        boolean enabled) {
}
