// Stand-in for the maker's shared library (com.welteren.core): separator signs used to join values.
package com.welteren.core.utils;

public enum SignEnum {
    SIGN_1(",");

    private final String sign;

    SignEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
