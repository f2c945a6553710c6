/*
 * Time-settings form that wraps the NTP settings under the "ntp" key.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TimeSettings implements Form {

    @JsonProperty
    public NtpSettings2 ntp;

    @JsonCreator
    public TimeSettings(@JsonProperty("ntp") NtpSettings2 ntp) {
        this.ntp = ntp;
    }
}
