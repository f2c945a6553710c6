/*
 * Read-only lookup contract that returns a key's value as a string, an int, an enabled flag or a
 * list of strings, with containsKey as a presence check.
 */
package com.zenmetor.managed.audit;

import java.util.List;

public interface ConfigSource {
    boolean containsKey(String key);

    String getValue(String key);

    int getIntValue(String key);

    boolean isEnabled(String key);

    List<String> getValues(String key);
}
