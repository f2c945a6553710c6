/*
 * An enum whose only constant, WINDOWS, is its single device kind.
 */
package com.zenmetor.managed.dto;

public enum DeviceType {
    WINDOWS
}
