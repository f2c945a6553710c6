/*
 * Builds dotted property paths for an object's public instance fields by reflection, recursing
 * into values whose class shares the object's package so only leaf paths are returned.
 */
package com.zenmetor.managed.api.util.validation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Property paths of every public field of a form, so a violation can mark each of them.
 */
public final class FieldPaths {

    private FieldPaths() {
    }

    public static List<String> getNestedFields(String prefix, Object bean) {
        final List<String> paths = new ArrayList<>();
        if (bean != null) {
            for (Field field : bean.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                final String path = prefix + "." + field.getName();
                final Object value;
                try {
                    value = field.get(bean);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                // Example: with prefix "form", a field address holding a same-package object with
                // field city gives "form.address.city" instead of "form.address".
                if (value != null && value.getClass().getPackageName().equals(bean.getClass().getPackageName())) {
                    paths.addAll(getNestedFields(path, value));
                } else {
                    paths.add(path);
                }
            }
        }
        // A null bean, or one with no public instance fields, yields just the prefix.
        if (paths.isEmpty()) {
            paths.add(prefix);
        }
        return paths;
    }
}
