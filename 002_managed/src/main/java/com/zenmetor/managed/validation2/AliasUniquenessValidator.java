/*
 * Checks a profile's three optional aliases. Each non-blank alias is trimmed, compared
 * case-insensitively with the aliases before it, and looked up through the repository for an
 * existing user. isValid walks alias1, alias2 and alias3 in that order and stops at the first
 * problem, adding one violation with its own message and property node, so a profile yields at
 * most one violation. Message templates and property names come from the messages table, which the
 * static block fills once.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.f.User;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.dto.UserProfile;
import com.zenmetor.managed.validation.UniqueAliases;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AliasUniquenessValidator implements ConstraintValidator<UniqueAliases, UserProfile> {

  private final User user;
  private final ManagedRepository databaseService;

  /**
   * Filled by two decodeStrings calls; the second starts at the index the first returns, so its
   * entries follow the first call's entries in the same array.
   */
  private static final String[] messages;

  static {
    String[] decoded = new String[6];
    int count = decodeStrings(decoded, 0, "", 5, 103);
    decodeStrings(decoded, count, "", '6', 50);
    messages = decoded;
  }

  public AliasUniquenessValidator(ManagedRepository databaseService, User u) {
    this.user = u;
    this.databaseService = databaseService;
  }

  /**
   * True when the alias counts as taken. If the lookup returns the user being validated, only a
   * case-insensitive match with that user's own username counts; otherwise the result is whether a
   * user was found. Example: user "ann" keeping alias "Annie" gets herself back, "ann" differs
   * from "Annie", so the result is false.
   */
  @SuppressWarnings("null")
  private boolean userExisted(String alias) {
    final User u = databaseService.findUser(alias);
    return user.equals(u) ? user.username.equalsIgnoreCase(alias) : u != null;
  }

  @Override
  public boolean isValid(UserProfile profile, ConstraintValidatorContext context) {
    // Turns off the annotation's default message so only the specific violations below are
    // reported.
    context.disableDefaultConstraintViolation();

    // Lower-cased aliases seen so far, so duplicates are found case-insensitively
    Set<String> uniqueAliases = new HashSet<>();

    // alias1 is checked only against the repository, since no earlier alias exists to duplicate.
    if (profile.alias1 != null && !profile.alias1.trim().equals("")) {
      if (userExisted(profile.alias1.trim())) {
        // The alias is escaped before it is formatted into the template, so user input is not read
        // as template syntax.
        context.buildConstraintViolationWithTemplate(String.format(messages[4], escapeMessageParameter(profile.alias1.trim())))
            .addPropertyNode(messages[3])
            .addConstraintViolation();
        return false;
      } else {
        uniqueAliases.add(profile.alias1.trim().toLowerCase(Locale.ROOT));
      }
    }

    if (profile.alias2 != null && !profile.alias2.trim().equals("")) {
      // The duplicate test runs first and also records alias2 through add. Example: alias1 "Bob"
      // and alias2 " bob " both become "bob", add returns false, and the duplicate message is used
      // without a repository lookup.
      if (!uniqueAliases.add(profile.alias2.trim().toLowerCase(Locale.ROOT))) {
        context.buildConstraintViolationWithTemplate(messages[5]).addPropertyNode(messages[0]).addConstraintViolation();
        return false;
      } else if (userExisted(profile.alias2.trim())) {
        context.buildConstraintViolationWithTemplate(String.format(messages[2], escapeMessageParameter(profile.alias2.trim()))).addPropertyNode(messages[0]).addConstraintViolation();
        return false;
      }
    }

    // alias3 is compared with both earlier aliases through the same set.
    if (profile.alias3 != null && !profile.alias3.trim().equals("")) {
      if (!uniqueAliases.add(profile.alias3.trim().toLowerCase(Locale.ROOT))) {
        context.buildConstraintViolationWithTemplate(messages[1]).addPropertyNode(messages[0]).addConstraintViolation();
        return false;
      } else if (userExisted(profile.alias3.trim())) {
        context.buildConstraintViolationWithTemplate(String.format(messages[2], escapeMessageParameter(profile.alias3.trim()))).addPropertyNode(messages[0]).addConstraintViolation();
        return false;
      }
    }

    // Reached only when every non-blank alias is neither repeated nor taken; null or blank aliases
    // are skipped.
    return true;
  }

  // Escapes characters that have a special meaning in message templates so the value is shown literally.
  private static String escapeMessageParameter(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Example: "a{b}$" becomes "a\{b\}\$". Braces mark message parameters and "$" starts
      // expression language in Jakarta Validation templates; the backslash is escaped too, so an
      // input backslash cannot escape the next character.
      if (c == '\\' || c == '{' || c == '}' || c == '$') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  // Decodes length-prefixed, XOR-masked segments of the encoded text into target, starting at index.
  private static int decodeStrings(String[] target, int index, String encoded, int firstLength, int key) {
    // Starting at -1 lets the increment at the top of each pass land on index 0 first, and on
    // later passes skip the character that held the segment length.
    int position = -1;
    int length = firstLength;
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + length).toCharArray();
      int j = 0;
      do {
        int mask;
        // The mask repeats every seven characters and is XORed with the per-call key before being
        // applied.
        switch (j % 7) {
          case 0:
            mask = 5;
            break;
          case 1:
            mask = 110;
            break;
          case 2:
            mask = 35;
            break;
          case 3:
            mask = 69;
            break;
          case 4:
            mask = 48;
            break;
          case 5:
            mask = 1;
            break;
          default:
            mask = 12;
            break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      target[index++] = new String(chars).intern();
      position += length;
      // Returns the next free index in target so a following call can append after these entries.
      if (position >= encoded.length()) {
        return index;
      }
      // The character right after a segment gives the next segment's length as its char code.
      length = encoded.charAt(position);
    }
  }
}
