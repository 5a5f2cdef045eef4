/*
 * Application class whose startup is entirely ZYApplication's onCreate.
 */
package sh.game;

import com.zhangyou.sdk.ZYApplication;

public class SSWLApplication extends ZYApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
