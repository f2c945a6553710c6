/*
 * Polymorphic bind settings read from the type property: ANONYMOUS maps to DefaultForm and
 * CREDENTIALS to BindCredentialsForm, and visible=true keeps type readable after the subtype is
 * chosen.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = DefaultForm.class, name = "ANONYMOUS"),
        @JsonSubTypes.Type(value = BindCredentialsForm.class, name = "CREDENTIALS")
})
public class BindConfig implements Form {

}
