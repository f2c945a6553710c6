/*
 * Holds one hardware token row from a CSV import. Only the serial number and seed carry
 * constraints, limited to not blank and at most 256 chars. Both belong to the
 * HardwareTokenCsvChecks group, so they apply only when that group is validated.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.web.api.dto.groups.HardwareTokenCsvChecks;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public class HardwareTokenRecord {
    
    public String type;

    public String alias;

    @NotBlank(message = "Serial Number is required.", groups = { HardwareTokenCsvChecks.class })
    @Size(max = 256, message = "Serial number cannot be longer than 256 characters.", groups = { HardwareTokenCsvChecks.class })
    public String serialNumber;

    @NotBlank(message = "Seed is required.", groups = { HardwareTokenCsvChecks.class })
    @Size(max = 256, message = "Seed cannot be longer than 256 characters.", groups = { HardwareTokenCsvChecks.class })
    public String seed;

}
