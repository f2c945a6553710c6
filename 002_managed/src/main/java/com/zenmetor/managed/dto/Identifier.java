/*
 * Typed identifier value with a display name for its type. Jackson builds it through the
 * three-property creator and always writes all three fields, nulls included.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class Identifier implements Form {

	public String type;
	public String typeDisplayName;
	public String value;

	@JsonCreator
	public Identifier(@JsonProperty("type") String type,
	                  @JsonProperty("typeDisplayName") String typeDisplayName,
	                  @JsonProperty("value") String value){
		this.type = type;
		this.typeDisplayName = typeDisplayName;
		this.value = value;
  }
}
