/*
 * HTTP endpoint form built by Jackson through the constructor, which takes the scheme as an enum
 * and keeps only its name as text.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.f.EnrollmentPortalSettings;

public class HttpEndpointDto implements Form{
  public String scheme;
  public String host;
  public int port;

  @JsonCreator
  public HttpEndpointDto(@JsonProperty("scheme") EnrollmentPortalSettings.HttpSchemes httpScheme,
      @JsonProperty("host") String host,
      @JsonProperty("port") int port) {
    // A null scheme stays null rather than failing on name().
    this.scheme = httpScheme == null ? null : httpScheme.name();
    this.host = host;
    this.port = port;
  }

}
