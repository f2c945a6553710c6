/*
 * Holds the user's language tag, checked only under UserLanguageChecks.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.UserLanguageChecks;
import com.zenmetor.managed.validation.ValidLanguageTag;

public class UserLanguageSettings implements Form {

    @ValidLanguageTag(groups = UserLanguageChecks.class)
    public String userLanguageTag;

}
