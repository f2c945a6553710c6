/*
 * Wraps one identifier string whose format is checked only under the IdentifierChecks group.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.IdentifierChecks;
import com.zenmetor.managed.app.web.dto.validation.ValidIdentifier;

public class IdentifierReference {

    @ValidIdentifier(groups = IdentifierChecks.class)
    public String id;

}
