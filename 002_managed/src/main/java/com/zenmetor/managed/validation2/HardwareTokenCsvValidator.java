/*
 * Validates a CSV import of hardware tokens row by row and stops at the first bad row with a
 * single violation. The text is parsed into rows, and each row must have two fields. Each row then
 * becomes a HardwareTokenRecord with a random alias, which is checked in turn for token type, bean
 * constraints, serial uniqueness and a hex seed. Accepted records are kept in instance lists, so a
 * caller can read createHardwareTokensList after a true result. Those lists are not cleared here
 * and keep growing across calls on the same instance.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.otp.RandomUtil;
import com.zenmetor.managed.otp.Totp;
import com.zenmetor.managed.dto.CsvImport;
import com.zenmetor.managed.web.api.dto.validation.ValidCsvImport;
import com.zenmetor.managed.web.api.dto.groups.HardwareTokenCsvChecks;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HardwareTokenCsvValidator implements ConstraintValidator<ValidCsvImport, CsvImport> {

    /**
     * These are the accepted token types, all taken from the string table, and Set.contains
     * matches them exactly and case-sensitively.
     */
    private final Set<String> tokenTypeList = Set.of(
        STRINGS[12],
        STRINGS[8],
        STRINGS[0],
        STRINGS[7],
        STRINGS[15],
        STRINGS[13]
    );

    private ManagedRepository databaseService;
    private BytesHandler randomService;
    /**
     * Holds the serials this instance has accepted so far, so that a serial repeated inside the
     * CSV is caught as well as one already stored.
     */
    private Set<String> csvSerialNumbersList = new HashSet<>();
    public List<HardwareTokenRecord> createHardwareTokensList = new ArrayList<>();

    public HardwareTokenCsvValidator(ManagedRepository databaseService, BytesHandler randomService) {
        this.databaseService = databaseService;
        this.randomService = randomService;
    }

    @Override
    public boolean isValid(CsvImport csvImport, ConstraintValidatorContext context) {

        context.disableDefaultConstraintViolation();

        final List<CsvRow> rows;
        try {
            // Empty or whitespace-only CSV text is rejected before parsing.
            if (csvImport.csv.isBlank()) {
                context.buildConstraintViolationWithTemplate(STRINGS[17])
                    .addPropertyNode(STRINGS[10])
                    .addConstraintViolation();

                return false;
            }
            // Parser failures map to two messages: a line error that carries the failing line
            // number, and a too-many-lines error that carries none.
            rows = CsvParser.parse(csvImport.csv);
        } catch (LineParseException e) {
            context.buildConstraintViolationWithTemplate(
                        String.format(STRINGS[2], e.lineNumber))
                .addPropertyNode(STRINGS[3])
                .addConstraintViolation();
            return false;
        } catch (TooManyLinesException e) {
            context.buildConstraintViolationWithTemplate(STRINGS[4])
                .addPropertyNode(STRINGS[3])
                .addConstraintViolation();
            return false;
        }

        for (final CsvRow row : rows) {
            final long lineNumber = row.lineNumber;
            final List<String> parts = row.parts;

            // Each row must have exactly two fields, serial then seed; any other count fails with
            // that row's line number.
            if (parts.size() != 2) {
                context.buildConstraintViolationWithTemplate(
                        String.format(STRINGS[6], lineNumber))
                    .addPropertyNode(STRINGS[3])
                    .addConstraintViolation();

                return false;
            }

            HardwareTokenRecord landingPageImageDto = new HardwareTokenRecord();
                // The alias formats an 8-character random string made by RandomUtil from
                // randomService and STRINGS[14]. Its uniqueness is not checked here.
                landingPageImageDto.alias = String.format(
                        STRINGS[5], RandomUtil.randomString(this.randomService, STRINGS[14], 8));
                // The type comes from the whole import, so every row shares it, and an unaccepted
                // type fails the import on its first row.
                landingPageImageDto.type = csvImport.type;
                landingPageImageDto.serialNumber = parts.get(0).trim();
                landingPageImageDto.seed = parts.get(1).trim();

            if (landingPageImageDto.type == null || this.tokenTypeList.contains(landingPageImageDto.type) == false) {
                context.buildConstraintViolationWithTemplate(STRINGS[16])
                    .addPropertyNode(STRINGS[9])
                    .addConstraintViolation();

                return false;
            }

            // Only the HardwareTokenCsvChecks group runs, which covers the NotBlank and Size
            // limits on serial and seed. Any violation is reported with the generic line message,
            // not the constraint's own text.
            final Set<?> violations = new ValidatorFacade()
                    .validate(landingPageImageDto, HardwareTokenCsvChecks.class);
            if (violations.isEmpty() == false) {
                context.buildConstraintViolationWithTemplate(
                        String.format(STRINGS[6], lineNumber))
                    .addPropertyNode(STRINGS[3])
                    .addConstraintViolation();

                return false;
            }

            // Stored tokens are checked first, then serials accepted earlier in this CSV, so a
            // serial that appears twice fails on its second row.
            if (this.databaseService.findHardwareTokenBySerial(landingPageImageDto.serialNumber) != null
                    || this.csvSerialNumbersList.contains(landingPageImageDto.serialNumber)) {
                context.buildConstraintViolationWithTemplate(
                        String.format(STRINGS[1], 
                        lineNumber, escapeMessageParameter(landingPageImageDto.serialNumber)))
                    .addPropertyNode(STRINGS[3])
                    .addConstraintViolation();

                return false;
            }

            try {
                // Only whether parsing throws IllegalArgumentException matters here; the parsed
                // value is discarded.
                Totp.parseHexBinary(landingPageImageDto.seed);
            } catch (IllegalArgumentException ex) {
                context.buildConstraintViolationWithTemplate(
                        String.format(STRINGS[11],
                        lineNumber))
                    .addPropertyNode(STRINGS[3])
                    .addConstraintViolation();
                return false;
            }

            // A row is recorded only after every check has passed. Rows accepted before a failing
            // row stay in both lists.
            this.csvSerialNumbersList.add(landingPageImageDto.serialNumber);
            this.createHardwareTokensList.add(landingPageImageDto);
        }

        return true;
    }

    /**
     * Puts a backslash before \, {, } and $ so that user text inside a message template is read
     * literally by the Jakarta message interpolator, not as a parameter or expression. For
     * example, a{b} becomes a\{b\}. A null value stays null.
     */
    private static String escapeMessageParameter(String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder escaped = new StringBuilder(value.length());
        for (final char c : value.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}' || c == '$') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    // Message and property-name table, decoded at class load from two packed blocks.
    private static final String[] STRINGS;

    static {
        // Reads two packed blocks in turn, each with its own first chunk length and XOR key.
        // Within a block, the char after each chunk gives the next chunk's length and is skipped
        // by offset++. Reaching the end of the first block resets the state for the second block,
        // and reaching the end of the second block stops the loop.
        String[] strings = new String[18];
        int count = 0;
        String packed = "";
        int length = packed.length();
        int chunkLength = 20;
        int offset = -1;
        int key = 109;
        boolean lastBlock = false;
        while (true) {
            offset++;
            strings[count++] = decode(packed.substring(offset, offset + chunkLength).toCharArray(), key);
            if ((offset += chunkLength) < length) {
                chunkLength = packed.charAt(offset);
            } else if (!lastBlock) {
                packed = "";
                length = packed.length();
                chunkLength = 32;
                offset = -1;
                key = 29;
                lastBlock = true;
            } else {
                break;
            }
        }
        STRINGS = strings;
    }

    /**
     * Each char is XORed in place with key ^ mask, where the mask is chosen by index modulo 7. For
     * example, index 3 uses mask 41, so with key 109 the XOR value is 68.
     */
    private static String decode(char[] chars, int key) {
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 30;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 41;
                    break;
                case 4:
                    mask = 33;
                    break;
                case 5:
                    mask = 39;
                    break;
                default:
                    mask = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
