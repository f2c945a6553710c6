package com.zenmetor.managed.audit;

import java.util.List;
import java.util.Map;

/** A directory entry: its DN and its attribute values by attribute name. */
public record DirectoryEntry(String dn, Map<String, List<String>> attributes) {
}
