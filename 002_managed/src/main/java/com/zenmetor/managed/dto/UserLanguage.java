/*
 * Holds a user language tag. Jackson builds it through the annotated constructor, while fromString
 * uses the package-private no-argument constructor and sets the field afterward; both paths store
 * the tag unchanged.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserLanguage {
    @JsonProperty
    public String userLanguageTag;

    @JsonCreator
    public UserLanguage(@JsonProperty("userLanguageTag") final String userLanguageTag) {
        this.userLanguageTag = userLanguageTag;
    }

    UserLanguage() {}

    public static UserLanguage fromString(final String userLanguageTag) {
        UserLanguage dto = new UserLanguage();
        dto.userLanguageTag = userLanguageTag;
        return dto;
    }
}
