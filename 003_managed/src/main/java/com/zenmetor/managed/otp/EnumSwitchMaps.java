/*
 * Declares an empty package-private class with no members.
 */
package com.zenmetor.managed.otp;

class EnumSwitchMaps {
}
