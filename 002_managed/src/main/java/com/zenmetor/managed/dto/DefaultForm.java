/*
 * Adds no fields or behavior to the inherited BindConfig.
 */
package com.zenmetor.managed.dto;

public class DefaultForm extends BindConfig {
}
