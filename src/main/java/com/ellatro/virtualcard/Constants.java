/*
 * Shared constants for the virtual card code: one-character server status codes, IOException
 * message strings, HTTP parameter names, and intent actions and extras keys.
 */
package com.ellatro.virtualcard;

/**
 * An interface that contains commonly used static final variables.
 */
public interface Constants {
    /**
     * Each is compared with the single character of the server's status field. CardConnection.auth
     * maps '4', while getCardDetails treats it as unknown.
     */
    public static final char SUCCESS = '0';
    public static final char BAD_CREDENTIAL = '1';
    public static final char BAD_DEVICE = '2';
    public static final char NO_CARD = '3';
    public static final char SOCKET_ERR = '4';

    /**
     * These are used as IOException messages so callers can tell failures apart with getMessage();
     * the CardConnection constructor checks for CRYPTO_ERROR_MESSAGE.
     */
    public static final String BAD_CONNECTION_MESSAGE = "BAD_CONNECTION";
    public static final String BAD_CONSUMER_MESSAGE = "BAD_CONSUMER";
    public static final String BAD_CREDENTIAL_MESSAGE = "BAD_CREDENTIAL";
    public static final String BAD_DEVICE_MESSAGE = "BAD_DEVICE";
    public static final String BAD_PARAM_MESSAGE = "BAD_PARAM";
    public static final String CRYPTO_ERROR_MESSAGE = "CRYPTO_ERROR";
    public static final String SOCKET_ERROR_MESSAGE = "SOCKET_ERROR";
    public static final String NO_CARD_MESSAGE = "NO_CARD";
    public static final String CHARACTER_ENCODING_ISO_8859_1 = "ISO-8859-1";
    /**
     * HTTP request parameter names. In CardConnection's requests, DEVICE is always sent and the
     * others only when a value exists.
     */
    public static final String PARAM_CARD = "CARD";
    public static final String PARAM_LOWERCASE_COMMAND = "command";
    public static final String PARAM_LOWERCASE_REG_ID = "reg_id";
    public static final String PARAM_DATA = "DATA";
    public static final String PARAM_DEVICE = "DEVICE";
    public static final String PARAM_REG_ID = "REG_ID";
    public static final String PARAM_TOKEN = "TOKEN";
    public static final String PARAM_TRANSACT = "TRANSACT";
    public static final String COMMAND_SET_GCM_REG_ID = "SetGcmRegId";
    /**
     * Intent actions, and the keys under which extras such as the cardId and the agent hash
     * travel, as in CardConnection's wakeup alarm.
     */
    public static final String WAKEUPALARM_INTENT_ACTION = "com.ellatro.virtualcard.WakeupAlarmTriggered.intent.MESSAGE";
    public static final String ADPU_INTENT_ACTION = "com.ellatro.virtualcard.ApduService.intent.MESSAGE";
    public static final String INTENT_MESSAGE_KEY = "message";
    public static final String CARD_ID_KEY = "cardId";
    public static final String CARD_LOADED_VALUE = "CARD_LOADED";
    public static final String CARD_TRANSACTION_ENDED_VALUE = "CARD_TRANSACTION_ENDED";
    public static final String CARD_LOAD_FAILED_VALUE = "CARD_LOAD_FAILED";
    public static final String CARD_STATE_ERROR_VALUE = "CARD_STATE_ERROR";
    public static final String INTENT_HASH_KEY = "hash";
    public static final String INTENT_PACKAGE_NAME_KEY = "package";
}
