/*
 * Carries a response's numeric code and message as public mutable fields, both set by the
 * constructor.
 */
package com.zalvomex.domain;

/**
 * The meta part of a server response. code is a primitive int, so comparing it with the boxed
 * ErrorCodes constants compares values.
 */
public class ErrorCodesModel {

    public int code;
    public String message;

    public ErrorCodesModel(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
