/*
 * Status form whose success flag is always false, plus a mutable out-of-sync flag.
 */
package com.zenmetor.managed.dto;

public class SyncStatus implements Form {
    public final boolean success = false;
    public boolean isOutOfSync;
}
