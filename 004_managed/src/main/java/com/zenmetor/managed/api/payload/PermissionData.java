/*
 * Payload whose only field is a final permission flag, always true.
 */
package com.zenmetor.managed.api.payload;

public class PermissionData implements AuthenticationPayload {
    
    public final boolean permission = true;
    
}
