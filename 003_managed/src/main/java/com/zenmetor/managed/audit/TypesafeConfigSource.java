/*
 * Answers configuration lookups from a Typesafe Config tree, using dotted paths as keys. getValue,
 * getIntValue and getValues throw the library's ConfigException for a missing or mistyped path.
 */
package com.zenmetor.managed.audit;

import com.typesafe.config.Config;

import java.util.List;

public class TypesafeConfigSource implements ConfigSource {

    private final Config config;

    public TypesafeConfigSource(Config config) {
        this.config = config;
    }

    @Override
    public boolean containsKey(String key) {
        return config.hasPath(key);
    }

    @Override
    public String getValue(String key) {
        return config.getString(key);
    }

    @Override
    public int getIntValue(String key) {
        return config.getInt(key);
    }

    @Override
    public boolean isEnabled(String key) {
        // A missing path counts as disabled rather than as an error.
        return config.hasPath(key) && config.getBoolean(key);
    }

    @Override
    public List<String> getValues(String key) {
        return config.getStringList(key);
    }
}
