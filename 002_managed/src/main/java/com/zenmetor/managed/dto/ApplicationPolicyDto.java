/*
 * Turns one application-policy entity into a form: the id is copied, while the linked policy and
 * application are each converted by their own factories into a policy view and an application
 * summary.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.ApplicationPolicy;

public class ApplicationPolicyDto implements Form {

  public String id;
  public PolicyView policy;
  public ApplicationSummary application;

  public static ApplicationPolicyDto fromEntity(ApplicationPolicy applicationPolicy) {
    var dto = new ApplicationPolicyDto();
    var policy = PolicyView.fromEntity(applicationPolicy.policy);
    var application = ApplicationSummary.fromApplicationEntity(applicationPolicy.application);

    dto.id = applicationPolicy.id;
    dto.policy = policy;
    dto.application = application;
    return dto;
  }
}
