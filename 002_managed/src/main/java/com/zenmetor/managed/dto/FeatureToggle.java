/*
 * A form body with one on/off flag, which defaults to false.
 */
package com.zenmetor.managed.dto;

public class FeatureToggle implements Form {

    public boolean enabled;

}
