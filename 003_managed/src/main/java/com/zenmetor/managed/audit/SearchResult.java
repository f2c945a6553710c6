package com.zenmetor.managed.audit;

import java.util.List;

/** The entries a directory search returned. */
public record SearchResult(List<DirectoryEntry> entries) {
}
