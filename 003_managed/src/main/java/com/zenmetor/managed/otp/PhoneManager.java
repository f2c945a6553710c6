/*
 * Normalizes phone numbers with libphonenumber and manages phone records: it creates them, deletes
 * them and links them to users. Each changing method first checks for duplicates and size limits,
 * then writes through the repository and reports audit events to the listener. Numbers are parsed
 * with no default region, so input must carry a leading plus sign and country code to parse.
 * Exception texts come from a small table that the static initializer builds once, and callers
 * pick entries by index.
 */
package com.zenmetor.managed.otp;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.Phone;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;

import java.util.HashSet;

public class PhoneManager {
    /**
     * Holds five texts, stored in the order they are built; the methods below use indexes 0 to 4
     * as exception messages.
     */
    private static final String[] messages;
    static {
        // Decodes the message table from two packed, length-prefixed chunk strings.
        String[] stringArray = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 'V';
        int position = -1;
        int key = 4;
        boolean secondPass = false;
        while (true) {
            position++;
            char[] charArray = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: {
                        mask = 21;
                        break;
                    }
                    case 1: {
                        mask = 117;
                        break;
                    }
                    case 2: {
                        mask = 37;
                        break;
                    }
                    case 3: {
                        mask = 125;
                        break;
                    }
                    case 4: {
                        mask = 111;
                        break;
                    }
                    case 5: {
                        mask = 9;
                        break;
                    }
                    default: {
                        mask = 95;
                        break;
                    }
                }
                // Each character is combined with the current key and one of seven masks, cycling
                // by index.
                charArray[index] = (char) (charArray[index] ^ (key ^ mask));
                index++;
            } while (index < charArray.length);
            stringArray[count++] = new String(charArray).intern();
            position += chunkLength;
            if (position < packedLength) {
                // The character right after a chunk gives the length of the next chunk, and the
                // increment at the top of the loop steps past it.
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPass) {
                break;
            }
            // When the first packed string runs out, the loop switches once to the second string
            // with its own first length and key, and ends when that one runs out too.
            secondPass = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '2';
            position = -1;
            key = 41;
        }
        messages = stringArray;
    }

    /**
     * Returns false instead of throwing when the text cannot be parsed at all, so it can be used
     * for plain validation.
     */
    public static boolean isValidPhoneNumber(String number) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(number, null);
            return phoneNumberUtil.isValidNumber(phoneNumber);
        }
        catch (NumberParseException exception) {
            return false;
        }
    }

    public static String formatPhoneNumberE164(String phoneNumber) {
        return PhoneManager.formatPhoneNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public static String formatPhoneNumberInternational(String phoneNumber) {
        return PhoneManager.formatPhoneNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /**
     * Parse failures are wrapped in an unchecked RuntimeException, so createPhone fails without a
     * checked exception on malformed input, unlike isValidPhoneNumber.
     */
    private static String formatPhoneNumber(String phoneNumber, PhoneNumberUtil.PhoneNumberFormat format) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumbers = phoneNumberUtil.parse(phoneNumber, null);
            return phoneNumberUtil.format(phoneNumbers, format);
        }
        catch (NumberParseException e2) {
            throw new RuntimeException(e2);
        }
    }

    public static Phone createPhone(ManagedRepository databaseService, BytesHandler bytesService, TimeSource timeService, AuditListener listener, String administratorId, String number, String name) throws PhoneException, NotFoundException {
        // Normalizing before the lookup lets "+1 650 253 0000" and "+16502530000" find the same
        // stored record.
        number = PhoneManager.formatPhoneNumberE164(number);
        Phone phone1 = databaseService.findPhoneByNumber(number);
        if (phone1 != null) {
            throw new PhoneException(phone1);
        }
        // This is a global cap: with 9999 phones stored one more is allowed, and at 10000 creation
        // is refused.
        if (databaseService.countPhones() >= 10000L) {
            throw new NotFoundException(messages[4]);
        }
        Phone phone = new Phone(IdGenerator.generateId(bytesService), timeService.now());
        // Surrounding whitespace is stripped from the name, and a missing name stays null.
        phone.name = name != null ? name.trim() : null;
        phone.number = number;
        // Starting with an empty set lets deletePhone and associatePhoneAndUser call size() and
        // contains() without a null check.
        phone.users = new HashSet();
        databaseService.persist(phone);
        // Runs only after persist returns normally, so a failed save produces no audit event.
        listener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_PHONE).actor(AdminLog.Actor.ADMINISTRATOR).phone(phone).administrator(administratorId).build());
        return phone;
    }

    public static void deletePhone(ManagedRepository databaseService, AuditListener listener, String administratorId, Phone phone) throws StateException {
        // A phone still linked to any user cannot be deleted, and the message includes how many
        // users are linked.
        if (!phone.users.isEmpty()) {
            throw new StateException(String.format(messages[0], phone.users.size()));
        }
        // The audit event is sent before the repository calls, so it is recorded even if a later
        // removal step throws.
        listener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DELETE_PHONE).actor(AdminLog.Actor.ADMINISTRATOR).phone(phone).administrator(administratorId).build());
        databaseService.deletePhone(phone);
        databaseService.remove(phone);
        databaseService.flush();
    }

    public static void associatePhoneAndUser(ManagedRepository databaseService, AuditListener listener, String administratorId, Phone phone, User user) throws OperationException, ConflictException, ValidationException {
        // Checks run in a fixed order, so a phone that already has 20 users including this one
        // reports the duplicate link, not the limit.
        boolean hasAssociation = phone.users.contains(user);
        if (hasAssociation) {
            throw new OperationException(String.format(messages[1], user.username));
        }
        int numberOfAssociations = phone.users.size();
        if (numberOfAssociations >= 20) {
            throw new ConflictException(messages[3]);
        }
        int numberOfPhones = user.phones.size();
        if (numberOfPhones >= 10) {
            throw new ValidationException(messages[2]);
        }
        // Only the phone side of the link is updated here; user.phones is not changed by this
        // method.
        phone.users.add(user);
        databaseService.persist(phone);
        listener.onUserLog(UserLog.newBuilder(UserLog.Action.ASSOCIATE_PHONE).user(user).phone(phone).build());
        listener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.ASSOCIATE_PHONE).actor(AdminLog.Actor.ADMINISTRATOR).user(user).phone(phone).administrator(administratorId).build());
        UserService.pendUser(databaseService, user);
    }
}
