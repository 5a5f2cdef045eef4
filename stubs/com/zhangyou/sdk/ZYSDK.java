package com.zhangyou.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zhangyou.sdk.api.RoleType;
import com.zhangyou.sdk.api.ZYCallback;
import com.zhangyou.sdk.model.LoginModel;
import com.zhangyou.sdk.model.OrderInfo;
import com.zhangyou.sdk.model.RoleInfo;

import java.util.UUID;

/**
 * Stand-in for the ZY channel SDK (sign-in, pay, role reports), which no registry serves and which
 * is not rebuilt here. Like the SDK it answers later, on the main thread, through the callback
 * given to init: init 273 true; login 546 true with a new stand-in account each time; changeUser
 * 547 true; reportRole 551 true; exit 550 true; pay 819 false (unpaid, always) with the order id.
 * It never sends 548 or 549. Each call, and each lifecycle event, is logged under the tag "ZYSDK".
 */
public class ZYSDK {
    private static final String TAG = "ZYSDK";
    private static ZYCallback callback;

    public static void init(Activity activity, ZYCallback zyCallback) {
        callback = zyCallback;
        answer("init", 273, true, null);
    }

    public static User getUser() {
        return new User();
    }

    public static Pay getPay() {
        return new Pay();
    }

    public static Lifecycle getLifecycle() {
        return new Lifecycle();
    }

    private static void answer(String call, int code, boolean result, Object data) {
        Log.i(TAG, call);
        final ZYCallback target = callback;
        new Handler(Looper.getMainLooper()).post(() -> target.onResult(code, result, data));
    }

    public static class User {
        public void login(Activity activity) {
            answer("login", 546, true, new LoginModel("zy-" + UUID.randomUUID(), UUID.randomUUID().toString()));
        }

        public void changeUser(Activity activity) {
            answer("changeUser", 547, true, null);
        }

        public void exit(Activity activity) {
            answer("exit", 550, true, null);
        }

        public void reportRole(Activity activity, RoleType roleType, RoleInfo roleInfo) {
            answer("reportRole " + roleType, 551, true, null);
        }
    }

    public static class Pay {
        public void pay(Activity activity, OrderInfo orderInfo, String extra) {
            answer("pay " + orderInfo.getCpOrderId(), 819, false, orderInfo.getCpOrderId());
        }
    }

    /** Lifecycle events the host activity hands on; the stand-in only logs each one's name. */
    public static class Lifecycle {
        public void onStart(Activity activity) {
            Log.i(TAG, "onStart");
        }

        public void onRestart(Activity activity) {
            Log.i(TAG, "onRestart");
        }

        public void onResume(Activity activity) {
            Log.i(TAG, "onResume");
        }

        public void onPause(Activity activity) {
            Log.i(TAG, "onPause");
        }

        public void onStop(Activity activity) {
            Log.i(TAG, "onStop");
        }

        public void onDestroy(Activity activity) {
            Log.i(TAG, "onDestroy");
        }

        public void onSaveInstanceState(Activity activity, Bundle outState) {
            Log.i(TAG, "onSaveInstanceState");
        }

        public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
            Log.i(TAG, "onRestoreInstanceState");
        }

        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            Log.i(TAG, "onConfigurationChanged");
        }

        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            Log.i(TAG, "onActivityResult");
        }

        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                               int[] grantResults) {
            Log.i(TAG, "onRequestPermissionsResult");
        }

        public void onNewIntent(Activity activity, Intent intent) {
            Log.i(TAG, "onNewIntent");
        }
    }
}
