/*
 * Empty group of the same simple name that inherits the web API CsvImportGroup's constraints.
 */
package com.zenmetor.managed.api.model.dto.groups;

public interface CsvImportGroup extends com.zenmetor.managed.web.api.dto.groups.CsvImportGroup {
}
