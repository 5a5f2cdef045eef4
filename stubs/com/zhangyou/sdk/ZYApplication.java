package com.zhangyou.sdk;

import android.app.Application;

/**
 * Stand-in for the ZY channel SDK's application class; the real SDK is not served by any registry.
 * It adds nothing to {@link Application}.
 */
public class ZYApplication extends Application {
}
