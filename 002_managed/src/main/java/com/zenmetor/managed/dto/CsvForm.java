/*
 * Carries raw CSV text as one string, validated only when the CsvChecks validation group is
 * active.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.CsvChecks;
import com.zenmetor.managed.validation.CsvFormValidation;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Adds a whole-form check that runs in the same CsvChecks group as the field limits.
 */
@CsvFormValidation(groups = CsvChecks.class)
public class CsvForm implements Form {
    @NotBlank(message = "CSV content empty.", groups = CsvChecks.class)
    @Size(max = 10000, message = "CSV cannot be longer than 10000 characters.", groups = CsvChecks.class)
    public String csv;
}
