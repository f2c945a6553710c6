/*
 * Contract for pushing text or line batches to a consumer; send methods return a boolean result,
 * and isOpen and close report and end its state.
 */
package com.zenmetor.managed.service;

import java.util.List;

/** A channel a followed log file is sent to. */
public interface EventChannel {
    boolean sendText(String text);

    boolean sendList(List<String> lines);

    void onError(Exception ex);

    boolean isOpen();

    void close();
}
