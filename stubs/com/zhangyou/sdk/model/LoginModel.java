package com.zhangyou.sdk.model;

/**
 * Stand-in for the ZY channel SDK's signed-in account.
 */
public class LoginModel {
    private final String openId;
    private final String token;

    public LoginModel(String openId, String token) {
        this.openId = openId;
        this.token = token;
    }

    public String getOpenId() {
        return openId;
    }

    public String getToken() {
        return token;
    }
}
