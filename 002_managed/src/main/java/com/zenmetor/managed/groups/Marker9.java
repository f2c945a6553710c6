/*
 * Declares an empty public interface with no methods, fields or constants.
 */
package com.zenmetor.managed.groups;

public interface Marker9 {
}
