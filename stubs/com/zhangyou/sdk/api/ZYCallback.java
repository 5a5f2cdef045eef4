package com.zhangyou.sdk.api;

/**
 * Stand-in for the ZY channel SDK's callback: every answer of the SDK comes here, told apart by code.
 */
public interface ZYCallback {
    <T> void onResult(int code, boolean result, T data);
}
