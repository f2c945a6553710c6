/*
 * Request body for making a bypass code, holding the uses allowed and the expiration text.
 * ValidBypassCodeRequest checks it as a whole, but only when BypassCodeRequestGroup is validated.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.BypassCodeRequestGroup;
import com.zenmetor.managed.web.api.dto.validation.ValidBypassCodeRequest;

@ValidBypassCodeRequest(groups = BypassCodeRequestGroup.class)
public class BypassCodeRequest implements Form {

    public BypassCodeRequest() {
    }

    public int usesAllowed;
    public String expirationTime;

}
