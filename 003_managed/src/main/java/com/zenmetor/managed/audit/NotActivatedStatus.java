package com.zenmetor.managed.audit;

public final class NotActivatedStatus extends EnrollmentStatus {
}
