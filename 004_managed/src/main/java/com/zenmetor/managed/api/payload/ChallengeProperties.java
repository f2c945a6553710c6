/*
 * Marks challenge detail types that Jackson tells apart by a "type" property, where the name
 * "GRID" selects GridProperties.
 */
package com.zenmetor.managed.api.payload;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = GridProperties.class, name = "GRID")})
public interface ChallengeProperties {
}
