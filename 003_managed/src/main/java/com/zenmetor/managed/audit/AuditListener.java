/*
 * Callback contract that receives user log records and admin log records, with one method for each
 * kind.
 */
package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.UserLog;

public interface AuditListener {
    void onUserLog(UserLog log);
    void onAdminLog(AdminLog log);
}
