package com.zenmetor.managed.certificates;

/**
 * A key, string value, and integer weight.
 */
record LabeledValue(String key, String value, int weight) {}
