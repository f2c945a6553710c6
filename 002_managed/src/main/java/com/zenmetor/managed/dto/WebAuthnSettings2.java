/*
 * Holds the WebAuthn on/off flag, allowed origins and relying party id, checked together by one
 * class-level rule.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.WebAuthnChecks;
import com.zenmetor.managed.validation.ValidRelyingParty;

import java.util.List;

@ValidRelyingParty(groups = WebAuthnChecks.class)
public class WebAuthnSettings2 implements Form {

    public boolean enabled;
    public List<String> origins;
    public String rpid;

}
