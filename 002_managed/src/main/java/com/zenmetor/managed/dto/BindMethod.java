/*
 * Base of bind choices: Jackson reads the JSON property type and builds AnonymousBind for
 * ANONYMOUS or CredentialsBind for CREDENTIALS.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value = AnonymousBind.class, name = "ANONYMOUS"),
    @JsonSubTypes.Type(value = CredentialsBind.class, name = "CREDENTIALS")
})
public class BindMethod {
}
