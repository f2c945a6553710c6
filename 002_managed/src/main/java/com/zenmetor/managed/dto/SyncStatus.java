package com.zenmetor.managed.dto;

public class SyncStatus implements Dto {
    public final boolean success = false;
    public boolean isOutOfSync;
}
