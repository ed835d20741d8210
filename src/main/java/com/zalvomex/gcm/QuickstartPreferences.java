/*
 * String constants naming a sent-token flag and a registration-complete signal.
 */
package com.zalvomex.gcm;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
