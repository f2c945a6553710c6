package com.zenmetor.managed.approval;

/**
 * Result carrying no data; FailureResult is the variant that carries a status, a tag and a
 * message.
 */
public class PlainResult implements Result {

}
