package com.zenmetor.managed.dto.marker;

/**
 * Marker interface.
 */
public interface Exportable {
}
