/*
 * Selector variant chosen by type ALL; it carries no fields of its own.
 */
package com.zenmetor.managed.dto;

public class UserAllSelector extends UserSelector {

}
