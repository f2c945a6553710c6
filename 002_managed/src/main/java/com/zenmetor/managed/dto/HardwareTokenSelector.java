/*
 * Base of polymorphic hardware-token selection: Jackson reads the JSON property type and builds
 * the subclass registered as ID, FILTER or ALL; under default settings other names are rejected.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@Type(value = HardwareTokenIdSelector.class, name = "ID"),
    @Type(value = HardwareTokenFilterSelector.class, name = "FILTER"),
    @Type(value = HardwareTokenAllSelector.class, name = "ALL")})
public class HardwareTokenSelector implements Form {
}
