/*
 * Links the organization-wide policy to its PolicySettings.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;

@Entity
public class OrganizationPolicy extends ManagedEntity {

    @OneToOne
    public PolicySettings policySettings;

}
