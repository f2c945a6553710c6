package com.zenmetor.managed.certificates;

import java.nio.charset.StandardCharsets;

/**
 * A byte payload paired with a logical name and an optional index.
 */
public record NamedBytes(String name, byte[] bytes, int index) {
    public static final int UNSET = -1;

    public NamedBytes(String name, byte[] bytes) {
        this(name, bytes, UNSET);
    }

    public static NamedBytes fromText(String name, String s) {
        return new NamedBytes(name, s.getBytes(StandardCharsets.UTF_8));
    }
}
