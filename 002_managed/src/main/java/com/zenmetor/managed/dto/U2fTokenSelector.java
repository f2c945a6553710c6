/*
 * Polymorphic U2F token selection: Jackson picks the subclass from the JSON type property, ID or
 * FILTER; no ALL variant is registered.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@Type(value = U2fTokenIdSelector.class, name = "ID"),
    @Type(value = U2fTokenFilterSelector.class, name = "FILTER")})
public class U2fTokenSelector implements Form {
}
