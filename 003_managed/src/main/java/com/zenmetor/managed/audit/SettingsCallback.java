package com.zenmetor.managed.audit;

import com.zenmetor.managed.f.Settings;

/**
 * Callback interface that receives a subject string together with its Settings object.
 */
public interface SettingsCallback {

    public void accept(String subject, Settings settings);

}
