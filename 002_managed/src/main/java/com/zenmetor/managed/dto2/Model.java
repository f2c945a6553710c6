package com.zenmetor.managed.dto2;

/**
 * Marker interface for model classes.
 */
public interface Model {

}
