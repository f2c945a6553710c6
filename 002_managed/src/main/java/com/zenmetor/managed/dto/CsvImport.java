/*
 * CSV upload with a declared type. Under CsvImportGroup both fields must be non-blank, the text is
 * capped at 10000 characters, and ValidCsvImport checks the pair as a whole.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.CsvImportGroup;
import com.zenmetor.managed.web.api.dto.validation.ValidCsvImport;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@ValidCsvImport(groups = CsvImportGroup.class)
public class CsvImport implements Form {

    @NotBlank(message = "CSV content empty.", groups = {CsvImportGroup.class})
    @Size(max = 10000, message = "CSV cannot be longer than 10000 characters.", groups = {CsvImportGroup.class})
    public String csv;

    @NotBlank(message = "Type is required.", groups = {CsvImportGroup.class})
    public String type;

}
