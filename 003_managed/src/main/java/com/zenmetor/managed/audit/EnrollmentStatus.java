/*
 * Base of the polymorphic enrollment status: Jackson writes and reads a "type" property whose
 * value selects the concrete subclass.
 */
package com.zenmetor.managed.audit;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME, property = "type")
@JsonSubTypes({
  // Each type name maps to exactly one class, and ApprovalUpdateMessage is read for
  // AUTHENTICATION_REQUEST.
  @Type(value = ApprovalUpdateMessage.class, name = "AUTHENTICATION_REQUEST"),
  @Type(value = ConnectedStatus.class, name = "CONNECTED"),
  @Type(value = NotActivatedStatus.class, name = "NOT_ACTIVATED")})
public abstract class EnrollmentStatus {
}
