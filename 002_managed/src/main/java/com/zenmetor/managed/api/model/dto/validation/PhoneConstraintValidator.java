/*
 * Rejects phone settings whose number, once normalized to E.164, is already stored for a phone
 * other than the one given at construction. Missing or unparseable numbers pass here. A conflict
 * is reported on the number property with the default violation disabled.
 */
package com.zenmetor.managed.api.model.dto.validation;

import com.zenmetor.managed.app.web.dto.validation.ValidPhoneSettings;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.dto.PhoneSettings;
import com.zenmetor.managed.f.Phone;
import com.zenmetor.managed.otp.PhoneManager;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * A phone's new number must not belong to another phone. An invalid number is left to
 * {@code @ValidPhoneNumber}.
 */
public class PhoneConstraintValidator implements ConstraintValidator<ValidPhoneSettings, PhoneSettings> {

    private final ManagedRepository phoneService;
    private final Phone phone;

    public PhoneConstraintValidator(ManagedRepository phoneService, Phone phone) {
        this.phoneService = phoneService;
        this.phone = phone;
    }

    @Override
    public boolean isValid(PhoneSettings settings, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        if (settings.number == null || !PhoneManager.isValidPhoneNumber(settings.number)) {
            return true;
        }
        // Looking up the formatted form makes numbers that are written differently but normalize
        // to the same E.164 string count as the same number.
        final Phone existing = phoneService.findPhoneByNumber(PhoneManager.formatPhoneNumberE164(settings.number));
        // A hit with the same id is the phone's own number, so an unchanged number passes.
        if (existing != null && !existing.id.equals(phone.id)) {
            context.buildConstraintViolationWithTemplate("Phone number is already in use.")
                    .addPropertyNode("number").addConstraintViolation();
            return false;
        }
        return true;
    }
}
