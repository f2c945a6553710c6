/*
 * Response carrying a single message text, built with success false by passing false to the
 * ApiResponse constructor.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class MessageResponse extends ApiResponse {
    public String message;

    @JsonCreator
    public MessageResponse(@JsonProperty("message") String message) {
        super(false);
        this.message = message;
    }


}
