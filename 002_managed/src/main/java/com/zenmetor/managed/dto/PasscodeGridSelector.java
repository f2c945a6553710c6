/*
 * Polymorphic passcode grid selection: Jackson picks the subclass from the JSON type property, ID
 * or FILTER; unlike hardware tokens, no ALL variant is registered.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@Type(value = PasscodeGridIdSelector.class, name = "ID"),
    @Type(value = PasscodeGridFilterSelector.class, name = "FILTER")})
public class PasscodeGridSelector implements Form {
}
