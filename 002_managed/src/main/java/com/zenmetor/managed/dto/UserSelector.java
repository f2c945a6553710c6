/*
 * Polymorphic user selection: Jackson reads the JSON property type and builds the subclass
 * registered as ID, FILTER or ALL; under default settings other names are rejected.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@Type(value = UserIdSelector.class, name = "ID"),
    @Type(value = UserFilterSelector.class, name = "FILTER"),
    @Type(value = UserAllSelector.class, name = "ALL")})
public class UserSelector implements Form {
}
