/*
 * Validates the CSV text of a CsvForm as a list of users to import, stopping at the first problem
 * and reporting it as a single constraint violation whose text and property node come from the
 * stored message table. Rows come from CsvParser. Each row's column count is checked against
 * whether the SMS service reports ready, and its username against those already accepted. An
 * ImportedUser or PhoneImportedUser is then run through bean validation in the ImportedUserChecks
 * group. Accepted rows go to createUsersList and their lower-cased usernames to csvUsernameSet,
 * both held by the instance, while the message table is built once in a static block by unpack and
 * decode.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.audit.Authenticator2;
import com.zenmetor.managed.dto.CsvForm;
import com.zenmetor.managed.validation.CsvFormValidation;
import com.zenmetor.managed.groups.ImportedUserChecks;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CsvUserImportValidator implements ConstraintValidator<CsvFormValidation, CsvForm> {

    private Authenticator2 smsDeliveryService;
    /**
     * Lower-cased usernames accepted so far; the shown code only adds to it, so each later row and
     * each later call on this instance is compared against all of them, ignoring case.
     */
    private Set<String> csvUsernameSet = new HashSet<>();
    /**
     * Users that passed every check, appended in row order; a row that fails leaves the rows
     * accepted earlier in the same call in the list.
     */
    public List<ImportedUser> createUsersList;

    public CsvUserImportValidator(final Authenticator2 smsDeliveryService) {
        this.smsDeliveryService = smsDeliveryService;
        this.createUsersList = new ArrayList<>();
    }

    @Override
    public boolean isValid(CsvForm csvForm, ConstraintValidatorContext context) {
        final var flagValue = ValidatorFacade.getFlag();

        // Turns off the default violation so only the specific messages built below are reported.
        context.disableDefaultConstraintViolation();

        final var flag = flagValue;

        try {
            final String csv = csvForm.csv;

            final List<CsvRow> parsedCsv;

            // With a nonzero flag, blank input is rejected before parsing with message 0 at
            // property node message 5, and csv must be non-null since isBlank is called on it;
            // with a zero flag the text is parsed even when blank.
            if (flag == 0 || !csv.isBlank()) {
                // Parsing may throw LineParseException or TooManyLinesException, which the catch
                // blocks at the end turn into violations.
                parsedCsv = CsvParser.parse(csv);
            } else {
                context.buildConstraintViolationWithTemplate(csvValidationMessages[0]).addPropertyNode(csvValidationMessages[5]).addConstraintViolation();
                return false;
            }

            for (final CsvRow row : parsedCsv) {
                final long lineNumber = row.lineNumber;
                final List<String> parts = row.parts;
                final boolean validNumberOfColumns;

                {
                    // Readiness of the SMS service decides whether a fourth column for a phone
                    // number is allowed.
                    final var smsEnabled = smsDeliveryService.isReady();
                    final var rowFlag = flagValue;
                    final var total = parts.size();
                    var count = total;

                    // With a zero flag the method returns the readiness result at the first row,
                    // so no further row checks or list updates happen on that path.
                    if (rowFlag == 0) {
                        return smsEnabled;
                    }

                    if (rowFlag != 0) {
                        if (smsEnabled) {
                            // count becomes 1 for an allowed column count and 0 otherwise: with
                            // the service ready 3 or 4 parts pass, without it only 3; for example
                            // 4 parts with the service not ready gives count 0 and a column error.
                            if (total == 3) {
                                count = 1;
                            } else if (total == 4) {
                                count = 1;
                            } else {
                                count = 0;
                            }
                        } else {
                            count = total == 3 ? 1 : 0;
                        }
                    }

                    validNumberOfColumns = count == 1;
                }

                // A wrong column count is reported with the row's line number formatted into
                // message 4.
                if (!validNumberOfColumns) {
                    context.buildConstraintViolationWithTemplate(String.format(csvValidationMessages[4], lineNumber)).addPropertyNode(csvValidationMessages[2])
                            .addConstraintViolation();
                    return false;
                } else {
                    // Name, username and email are trimmed; the phone value is passed as is and
                    // exists only for four-column rows.
                    final var name = parts.get(0).trim();
                    final var username = parts.get(1).trim();
                    final var email = parts.get(2).trim();
                    final var phoneNumber = parts.size() == 4 ? parts.get(3) : null;

                    // CHECK: That the username is unique
                    if (csvUsernameSet.contains(username.toLowerCase(Locale.ROOT))) {
                        // The username is escaped before formatting so braces, dollar signs or
                        // backslashes in it show literally instead of being interpolated.
                        context.buildConstraintViolationWithTemplate(String.format(csvValidationMessages[6], lineNumber, escapeMessageText(username)))
                                .addPropertyNode(csvValidationMessages[2]).addConstraintViolation();
                        return false;
                    }

                    // PERFORM: Jakarta bean validation
                    final ImportedUser importedUser;

                    // A phone column selects PhoneImportedUser so the phone constraint joins the
                    // checks below.
                    if (phoneNumber != null) {
                        importedUser = new PhoneImportedUser(username, name, email, phoneNumber);
                    } else {
                        importedUser = new ImportedUser(username, name, email);
                    }

                    // Only constraints in the ImportedUserChecks group run; any violation yields
                    // the same line-numbered message 4 as a column error, not the field's own
                    // message.
                    final Set<?> beanValidationError = new ValidatorFacade().validate(importedUser, ImportedUserChecks.class);

                    if (!beanValidationError.isEmpty()) {
                        context.buildConstraintViolationWithTemplate(String.format(csvValidationMessages[4], lineNumber)).addPropertyNode(csvValidationMessages[2])
                                .addConstraintViolation();
                        return false;
                    } else {
                        // Stores the trimmed username lower-cased with Locale.ROOT, matching the
                        // duplicate check, so Bob and bob collide.
                        csvUsernameSet.add(importedUser.username.toLowerCase(Locale.ROOT));
                        createUsersList.add(importedUser);
                    }
                }

                if (flag == 0) {
                    break;
                }
            }

            // Reached only when every row passed or there were no rows.
            return true;
        } catch (final LineParseException e) {
            // Reports the failing line number carried by the exception in message 1.
            context.buildConstraintViolationWithTemplate(String.format(csvValidationMessages[1], e.lineNumber)).addPropertyNode(csvValidationMessages[2])
                    .addConstraintViolation();
            return false;
        } catch (final TooManyLinesException e) {
            // Too many lines is reported with message 3 and no line number.
            context.buildConstraintViolationWithTemplate(csvValidationMessages[3]).addPropertyNode(csvValidationMessages[2]).addConstraintViolation();
            return false;
        }
    }

    // Escapes characters that have a meaning in message templates so the text is shown literally
    private static String escapeMessageText(final String value) {
        // null passes through unchanged.
        if (value == null) {
            return null;
        }

        final StringBuilder builder = new StringBuilder(value.length());

        for (final char c : value.toCharArray()) {
            // Each backslash, brace or dollar sign gets a backslash before it, so a{b} becomes
            // a\{b\}.
            if (c == '\\' || c == '{' || c == '}' || c == '$') {
                builder.append('\\');
            }

            builder.append(c);
        }

        return builder.toString();
    }

    /**
     * Message texts indexed in the order unpack writes them; isValid uses indexes 0 to 6.
     */
    private static final String[] csvValidationMessages;

    static {
        final String[] messages = new String[7];
        int count = 0;

        // Each call writes its decoded parts from slot count onward and returns the next free
        // slot, so the second call continues where the first stopped.
        count = unpack("", 18, 8, messages, count);
        count = unpack("", 3, 112, messages, count);

        csvValidationMessages = messages;
    }

    // Splits a length-prefixed string into its parts and decodes each one
    private static int unpack(final String packed, int partLength, final int key, final String[] target, int count) {
        // Starting at -1 makes the first increment land on 0; on later passes the increment steps
        // over the character that held the part's length.
        int index = -1;

        while (true) {
            index++;
            target[count++] = decode(packed.substring(index, index + partLength), key);
            index += partLength;

            // Stops once a part ends at or beyond the end of the packed string.
            if (index >= packed.length()) {
                return count;
            }

            // The character after a part gives the length of the next part.
            partLength = packed.charAt(index);
        }
    }

    // Decodes one stored message part
    private static String decode(final String part, final int key) {
        final char[] chars = part.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            final int mask;

            switch (i % 7) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 32;
                    break;
                case 4:
                    mask = 62;
                    break;
                case 5:
                    mask = 4;
                    break;
                default:
                    mask = 24;
                    break;
            }

            // Each character is XORed with the key XORed with a mask picked by position modulo 7,
            // so applying the same step again restores the input.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }

        return new String(chars).intern();
    }
}
