/*
 * Mutable holder for one set of credentials and a VirtualCardMessaging reference, kept only in
 * this object with no persistence or validation, unlike the static, keystore-backed
 * DefaultCredentials.
 */
package com.ellatro.virtualcard;

class DynamicCredentials {
    private String consumerKey;
    private String consumerSecret;
    private String accessToken;
    private String tokenSecret;
    private String hardwareId;
    private VirtualCardMessaging virtualCardMessaging;

    /**
     * Each setter stores its argument as given, with no decoding or checks, and returns that same
     * value so the call can also serve as an expression.
     */
    String setConsumerKey(String encConsumerKey) {
        this.consumerKey = encConsumerKey;
        return encConsumerKey;
    }

    String setConsumerSecret(String encConsumerSecret) {
        this.consumerSecret = encConsumerSecret;
        return encConsumerSecret;
    }

    String setAccessToken(String encAccessToken) {
        this.accessToken = encAccessToken;
        return encAccessToken;
    }

    String setTokenSecret(String encTokenSecret) {
        this.tokenSecret = encTokenSecret;
        return encTokenSecret;
    }

    String setHardwareId(String encHardwareId) {
        this.hardwareId = encHardwareId;
        return encHardwareId;
    }

    VirtualCardMessaging setVirtualCardMessaging(VirtualCardMessaging encVirtualCardMessaging) {
        this.virtualCardMessaging = encVirtualCardMessaging;
        return encVirtualCardMessaging;
    }

    String getConsumerKey() {
        return consumerKey;
    }

    String getConsumerSecret() {
        return consumerSecret;
    }

    String getAccessToken() {
        return accessToken;
    }

    String getTokenSecret() {
        return tokenSecret;
    }

    String getHardwareId() {
        return hardwareId;
    }

    VirtualCardMessaging getVirtualCardMessaging() {
        return virtualCardMessaging;
    }

}
