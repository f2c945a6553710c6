/*
 * Validates an LDAP configuration by actually connecting with it: the settings are applied to the
 * injected AdministratorSettings, mapped to connection options, and a DirectoryConnection is
 * opened. The bind and authentication states are then checked one after the other, each able to
 * add its own violations, so one call can report several problems and ends false if any step added
 * one. A LicenseLoadException becomes violations whose message embeds the exception text, placed
 * on search or connection fields depending on which step threw. Messages and paths come from a
 * string table decoded at class load.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.dto.LdapConfiguration;
import com.zenmetor.managed.dto.validation.ValidLdapConfiguration;
import com.zenmetor.managed.api.util.validation.FieldPaths;
import com.zenmetor.managed.audit.ConnectionConfig;
import com.zenmetor.managed.audit.ConnectionFactory;
import com.zenmetor.managed.audit.DirectoryConnection;
import com.zenmetor.managed.audit.LicenseLoadException;
import com.zenmetor.managed.otp.LdapOptionsMapper;
import com.zenmetor.managed.f.AdministratorSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Set;

public class LdapSettingsValidator implements ConstraintValidator<ValidLdapConfiguration, LdapConfiguration> {

    private final static String[] strings;
    private final ConnectionFactory ldapService;
    /**
     * One instance is held and passed to updateAdministratorSettings on every call, so its state
     * is shared across validations by this validator.
     */
    private final AdministratorSettings administratorSettings;

    public LdapSettingsValidator(AdministratorSettings administratorSettings, ConnectionFactory ldapService) {
        this.administratorSettings = administratorSettings;
        this.ldapService = ldapService;
    }

    @Override
    public boolean isValid(LdapConfiguration ldapSettings, ConstraintValidatorContext context) {

        // Every failure below builds its own violations, so the generic one is turned off first.
        context.disableDefaultConstraintViolation();

        boolean isValid = true; 
        // Runs before the mapping so the options are built from this object after the call.
        ldapSettings.updateAdministratorSettings(administratorSettings);
        final ConnectionConfig ldapClientOptions = LdapOptionsMapper.toLdapClientOptions(administratorSettings);
        // Closed automatically; if connect or close throws LicenseLoadException, the outer catch
        // handles it after any violations already added.
        try (final DirectoryConnection ldapClient = ldapService.connect(ldapClientOptions)) {
            try {
                if (!ldapClient.isBound()) {
                    final String message = LdapSettingsValidator.strings[10];
                    final String pathAttribute = LdapSettingsValidator.strings[0];
                    // Each path getNestedFields returns for this attribute and the bind section
                    // gets the same message.
                    FieldPaths.getNestedFields(pathAttribute, ldapSettings.search.bind).forEach(p -> {
                        context.buildConstraintViolationWithTemplate(message).addPropertyNode(p).addConstraintViolation();
                    });
                    isValid = false;
                }
            } catch (LicenseLoadException e) {
                // String.format ignores extra arguments, so a template without a placeholder
                // silently drops the exception text.
                final String message = String.format(LdapSettingsValidator.strings[5], e.getMessage());
                final String pathAttribute1 = LdapSettingsValidator.strings[11];
                final String pathAttribute2 = LdapSettingsValidator.strings[7];
                FieldPaths.getNestedFields(pathAttribute1, ldapSettings.search).forEach(p -> {
                    context.buildConstraintViolationWithTemplate(message).addPropertyNode(p).addConstraintViolation();
                });
                FieldPaths.getNestedFields(pathAttribute2, ldapSettings.connection).forEach(p -> {
                    context.buildConstraintViolationWithTemplate(message).addPropertyNode(p).addConstraintViolation();
                });
                isValid = false;
            }
            // Checked even when the bind check failed, so both kinds of violation can appear
            // together.
            try {
                if (!ldapClient.isAuthenticated()) {
                    final String message = LdapSettingsValidator.strings[9];
                    final String pathAttribute1 = LdapSettingsValidator.strings[13];
                    final String pathAttribute2 = LdapSettingsValidator.strings[6];
                    final String pathAttribute3 = LdapSettingsValidator.strings[3];
                    final String pathAttribute4 = LdapSettingsValidator.strings[1];
                    // Set.of throws on duplicate elements, so these four path strings must be
                    // distinct.
                    Set.of(
                        pathAttribute1,
                        pathAttribute2,
                        pathAttribute3,
                        pathAttribute4
                    ).forEach(p -> context.buildConstraintViolationWithTemplate(message).addPropertyNode(p).addConstraintViolation());
                    isValid = false;
                }
            } catch (LicenseLoadException e) {
                final String message = String.format(LdapSettingsValidator.strings[12], e.getMessage());
                final String pathAttribute1 = LdapSettingsValidator.strings[4];
                final String pathAttribute2 = LdapSettingsValidator.strings[2];
                FieldPaths.getNestedFields(pathAttribute1, ldapSettings.search).forEach(p -> {
                    context.buildConstraintViolationWithTemplate(message).addPropertyNode(p).addConstraintViolation();
                });
                FieldPaths.getNestedFields(pathAttribute2, ldapSettings.connection).forEach(p -> {
                    context.buildConstraintViolationWithTemplate(message).addPropertyNode(p).addConstraintViolation();
                });
                isValid = false;
            }
        } catch (LicenseLoadException e) {
            // Only the connection section gets this violation; search fields are left untouched
            // here.
            final String message = String.format(
                LdapSettingsValidator.strings[8],
                e.getMessage()
            );
            final String pathAttribute = LdapSettingsValidator.strings[2];
            FieldPaths.getNestedFields(pathAttribute, ldapSettings.connection).forEach(p -> {
                context.buildConstraintViolationWithTemplate(message).addPropertyNode(p).addConstraintViolation();
            });
            isValid = false;
        }

        return isValid;
    }

    static {
        // Decodes the string table at class load: each block is a run of chunks, every chunk after the first
        // preceded by a character holding its length
        final String[] decoded = new String[14];
        // Decoded strings fill the fourteen slots in order; every index used above must stay below
        // 14.
        int count = 0;
        final String[] encodedBlocks = { "", "" };
        final int[] firstLengths = { 11, 34 };
        final int[] keys = { 37, 110 };
        for (int block = 0; block < encodedBlocks.length; block++) {
            final String encoded = encodedBlocks[block];
            int chunkLength = firstLengths[block];
            // Pre-increment from -1 puts the first chunk at 0 and later skips each length
            // character.
            int pos = -1;
            while (true) {
                pos++;
                final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    // Masks cycle with period seven over positions within a chunk, restarting at
                    // each new chunk.
                    switch (index % 7) {
                        case 0:
                            mask = 104;
                            break;
                        case 1:
                            mask = 107;
                            break;
                        case 2:
                            mask = 44;
                            break;
                        case 3:
                            mask = 67;
                            break;
                        case 4:
                            mask = 13;
                            break;
                        case 5:
                            mask = 3;
                            break;
                        default:
                            mask = 23;
                            break;
                    }
                    // Each character is XORed with the block key combined with its positional
                    // mask.
                    chars[index] = (char) (chars[index] ^ (keys[block] ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= encoded.length()) {
                    break;
                }
                // The character's numeric value is taken as the next chunk's length.
                chunkLength = encoded.charAt(pos);
            }
        }
        strings = decoded;
    }
}
