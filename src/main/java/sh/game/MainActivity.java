/*
 * Hosts a game player and connects it to the ZYSDK account and payment service. onCreate shows a
 * version-check screen and calls ZYSDK.init. When the SDK reports success under code 273,
 * initialize and enterGame swap in the player's root layout with a full-screen loading image.
 * Messages from the game arrive as JSON on the jsToNative interface and go to login, payment, role
 * reporting or user switching, while SDK results come back through one ZYCallback and reach the
 * game as JSON on nativeToJs. The isLogout flag is shared between the switch-user result and
 * enterGame, so a second entry reloads the game script instead of rebuilding the view.
 */
package sh.game;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zhangyou.sdk.ZYSDK;
import com.zhangyou.sdk.api.RoleType;
import com.zhangyou.sdk.api.ZYCallback;
import com.zhangyou.sdk.model.LoginModel;
import com.zhangyou.sdk.model.OrderInfo;
import com.zhangyou.sdk.model.RoleInfo;

import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Overlay created by showLoadingView and cleared by hideLoadingView; null means no overlay is
     * on screen, which is what keeps repeated shows from stacking images.
     */
    private ImageView imageView = null; // 加载中的图片
    /**
     * Set only by a successful switch-user result, then read and cleared by enterGame, so it
     * selects the reload path for exactly one call.
     */
    private boolean isLogout = false; // 是否为切换用户后重新进入游戏

    /**
     * Bound in initView from activity_main; they stay referenced after enterGame replaces the
     * content view, so later updates go to views that are no longer shown.
     */
    public TextView txt_version;
    public TextView txt_tip;
    public ImageView iv_bar;

    /**
     * 用户信息
     */
    private String mUserId, mToken;
    private String mGameUrl;
    private String mCode;
    private int mAge, mUnderage;
    private String mUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This version-check layout is shown only until enterGame replaces it with the player's
        // root layout.
        setContentView(R.layout.activity_main);

        initView();
        // initView runs first so the text and bar views are bound and hidden before the SDK
        // callback path starts.
        initSDK();
    }

    @Override
    protected void initialize() {
        super.initialize();
    }

    @Override
    protected void onUpdateCompleted() {
        super.onUpdateCompleted();
    }

    @Override
    protected void checkUIMsg(Message msg) {
        // Message codes 1 to 6 each drive one step of the update screen; any other what value is
        // ignored.
        switch (msg.what) {
            case 1://检测版本
                txt_version.setVisibility(View.VISIBLE);
                txt_tip.setVisibility(View.VISIBLE);
                txt_version.setText("当前版本:" + localVersion);
                txt_tip.setText("正在检测版本信息");
                // Starts the endless spin on iv_bar; only case 4 stops it with clearAnimation.
                startAni();
                break;
            case 2://下载
                Bundle bundle = msg.getData();
                int total = bundle.getInt("total");
                int contentLength = bundle.getInt("contentLength");
                // Casting total to float before dividing avoids integer division; for example,
                // total 512 and contentLength 2048 give 0.25 times 100, shown as 25.00%.
                float ratio = ((float) total / contentLength) * 100;
                txt_tip.setText("正在下载中(" + String.format("%.2f", ratio) + "%)");
                break;
            case 3://显示最新版本
                txt_version.setText("当前版本:" + localVersion + "\n" + "最新版本:" + remoteVersion);
                break;
            case 4://检测完成
                txt_tip.setVisibility(View.INVISIBLE);
                iv_bar.setVisibility(View.INVISIBLE);
                iv_bar.clearAnimation();
                txt_version.setText("当前版本:" + localVersion);
                break;
            case 5://解压资源包
                txt_tip.setText("正在解压资源包！");
                break;
            case 6://解压失败
                txt_tip.setText("解压失败，请重启再试！");
                break;
        }
    }

    @Override
    protected void enterGame() {
        // True only when a successful switch-user result called here, in which case the player is
        // already on screen and only needs the game script reloaded; the layout and overlay are
        // left untouched.
        if (isLogout) {
            isLogout = false;
            //刷新引擎
            try {
                JSONObject obj = new JSONObject();
                obj.put("cmd", "js_reload");
                nativeAndroid.callExternalInterface("nativeToJs", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // First entry: the flag pair keeps the display on while the game runs, and
            // setContentView drops the version-check layout in favour of the player's root view.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(nativeAndroid.getRootFrameLayout());
            // 显示加载图
            showLoadingView();
        }
    }

    @Override
    protected void setExternalInterfaces() {
        super.setExternalInterfaces();
        // Every JSON message from the game carries a cmd string, and js_pay and js_report also
        // need a body object. Unknown cmd values fall through the switch and are ignored.
        // Malformed JSON or any missing key throws JSONException, which is only logged, so nothing
        // reaches the SDK for that message.
        nativeAndroid.setExternalInterface("jsToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String cmd = jsonObject.getString("cmd");
                    Log.e("jsToNative", jsonObject.toString());
                    switch (cmd) {
                        case "js_onload": //游戏加载后登录
                            // Calling showLoadingView again is harmless after enterGame, since it
                            // adds an image only when none exists; the overlay stays until a
                            // successful login result hides it.
                            showLoadingView();
                            ZYSDK.getUser().login(MainActivity.this);//登录
                            break;
                        case "js_pay"://调用SDK支付
                            sdkPay(jsonObject.getJSONObject("body"));
                            break;
                        case "js_report"://上传角色信息
                            sdkReport(jsonObject.getJSONObject("body"));
                            break;
                        case "js_logout":
                            // Only starts the switch; a successful result in the SDK callback then
                            // sets isLogout and re-enters through enterGame.
                            ZYSDK.getUser().changeUser(MainActivity.this);
                            Log.e("js_logout", "js_logout");
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, " onState message failed to analyze");
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView() {
        txt_version = findViewById(R.id.txt_version);
        txt_tip = findViewById(R.id.txt_tip);
        iv_bar = findViewById(R.id.iv_bar);

        // All three start hidden; case 1 of checkUIMsg reveals the two text views.
        txt_version.setVisibility(View.INVISIBLE);
        txt_tip.setVisibility(View.INVISIBLE);
        iv_bar.setVisibility(View.INVISIBLE);
    }

    /**
     * 开始动画
     */
    private void startAni() {
        // The pivot sits at half the view's width and height, so the bar spins about its own
        // centre; at 10000 ms per turn with a linear interpolator it turns a steady 36 degrees per
        // second.
        Animation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(10000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        iv_bar.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        // The SDK reports the exit through the 550 callback, which finishes and ends the process.
        //按返回键退出SDK
        ZYSDK.getUser().exit(this);
    }

    /**
     * 初始化SDK
     */
    protected void initSDK() {
        ZYSDK.init(this, new ZYCallback() {
            @Override
            public <T> void onResult(int code, boolean result, T data) {
                // Every SDK result arrives here and is told apart by code alone. The type of data
                // depends on the code: a LoginModel for 546 and a String order id for 819, so each
                // cast holds only in its own branch.
                if (code == 273){
                    //初始化回调
                    if (result){
                        // initialize runs before enterGame, and both run only on a successful
                        // init; on failure the screen stays on the version-check layout.
                        initialize();
                        enterGame();
                        Log.i("af", "初始化成功");
                    }else {
                        Log.i("af", "初始化失败");
                    }
                }else if (code == 546){
                    if (result){
                        //登录成功
                        LoginModel loginModel = (LoginModel)data;
                        mUserId = loginModel.getOpenId();
                        mToken = loginModel.getToken();
                        Log.i("af", "登录成功:" + mUserId);
                        try {
                            // The message sent to the game has the form
                            // {"cmd":"js_login","body":{"uid":...,"token":...}}, with the openId
                            // used as uid.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("uid", mUserId);
                            jsonObject.put("token", mToken);

                            JSONObject obj = new JSONObject();
                            obj.put("cmd", "js_login");
                            obj.put("body", jsonObject);
                            nativeAndroid.callExternalInterface("nativeToJs", obj.toString());//向egret发送数据

                            // The overlay is removed only after the login data has been sent, so
                            // the game stays covered until it has its credentials.
                            hideLoadingView();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }else {
                        //登录失败
                        Log.i("af", "登录失败");
                    }
                }else if (code == 547 && result){
                    if (result){
                        //切换用户成功
                        isLogout = true;
                        // Because isLogout is set first, enterGame takes its reload branch rather
                        // than rebuilding the view.
                        enterGame();
                        Log.i("af", "切换用户成功");
                    }else {
                        Log.i("af", "切换用户失败");
                    }
                }else if (code == 550 && result){
                    //退出游戏
                    finish();
                    // finish comes first so the activity is closed before the processes are
                    // killed.
                    killAllProcess();//杀掉进程
                    System.exit(0);
                }else if (code == 551){
                    //上报角色信息结果回调
                    if (result){
                        Log.i("af", "上报角色信息成功");
                    }else {
                        Log.i("af", "上报角色信息失败");
                    }
                }else if (code == 549){
                    //绑定手机号回调
                    if (result){
                        Log.i("af", "已经绑定手机号成功");
                    }
                }else if (code == 548){
                    //实名认证回调
                    if (result){
                        Log.i("af", "已经实名认证成功");
                    }
                }else if (code == 819){
                    //支付回调
                    String orderId = (String)data;
                    if (result){
                        //支付成功
                        Log.i("af", "订单"+orderId+",支付成功");
                    }
                }
            }
        });
    }

    /**
     * Keys must match exactly, including serverID and roleID in upper case, unlike the serverId
     * and roleId that sdkReport reads; price and roleLevel are read as ints. A missing key throws
     * before OrderInfo is built, so the pay call is skipped.
     */
    private void sdkPay(JSONObject jsonObject) throws JSONException {
        OrderInfo orderInfo = new OrderInfo(
                jsonObject.getInt("price"),jsonObject.getString("productName"),jsonObject.getString("productDesc"),
                jsonObject.getString("cpOrderId"),jsonObject.getString("serverID"),jsonObject.getString("serverName"),
                jsonObject.getString("roleID"),jsonObject.getString("roleName"),jsonObject.getInt("roleLevel"));
        ZYSDK.getPay().pay(this,orderInfo,"");
    }

    private void sdkReport(JSONObject jsonObject) throws JSONException {
        //调用SDK上报角色信息
        int type = jsonObject.getInt("type");
        RoleType roleType = RoleType.ROLE_LEVEL_UP;
        // type 1 maps to ENTER_GAME, 2 to CREATE_ROLE and 3 to ROLE_LEVEL_UP; any other number,
        // such as 0 or 7, keeps the ROLE_LEVEL_UP default.
        switch (type){
            case 1:
                roleType = RoleType.ENTER_GAME;
                break;
            case 2:
                roleType = RoleType.CREATE_ROLE;
                break;
            case 3:
                roleType = RoleType.ROLE_LEVEL_UP;
                break;
        }
        // The role fields use the keys roleId, roleName, roleLevel, serverId and serverName; a
        // missing one throws before reportRole is called.
        ZYSDK.getUser().reportRole(this, roleType, new RoleInfo(jsonObject.getString("roleId"), jsonObject.getString("roleName"), jsonObject.getInt("roleLevel"), jsonObject.getString("serverId"), jsonObject.getString("serverName")));
        Log.i("af", "开始上报"+roleType);
    }

    /**
     * 显示加载中的图片
     */
    private void showLoadingView() {
        // This guard makes repeated calls add at most one overlay until hideLoadingView clears the
        // field.
        if (imageView == null) {
            imageView = new ImageView(this); //创建的Imageview
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setImageResource(R.drawable.bg_loading_01); //设置Imageview的背景图
            imageView.setScaleType(ImageView.ScaleType.FIT_XY); //拉伸，适配屏幕大小
            // addContentView stacks the image over whatever content view is already set, so after
            // enterGame it covers the player full-screen.
            addContentView(imageView, layoutParams); //添加到contentview中
        }
    }

    private void hideLoadingView() {
        if (imageView != null) {
            // Removing the view and clearing the drawable callback frees the image. Nulling the
            // field lets showLoadingView build a new one.
            // addContentView put it beside the player's root frame layout, not inside it.
            ((ViewGroup) imageView.getParent()).removeView(imageView);
            Drawable drawable = imageView.getDrawable();
            imageView.setImageDrawable(null);
            drawable.setCallback(null);
            imageView = null;
        }
    }

    /**
     * 关闭程序
     */
    private void killAllProcess() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            // Each listed process other than this one is killed by pid. Any exception from the
            // service lookup or the loop is printed, and the self-kill below still runs.
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                Log.e("tag", "AppProcess name==" + appProcess.processName);
                // 杀死其它进程
                if (appProcess.pid != android.os.Process.myPid()) {
                    android.os.Process.killProcess(appProcess.pid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 最后杀死自己
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * This and every override below call the superclass first, then hand the same arguments to the
     * SDK's lifecycle object, so the SDK sees each activity event in the same order the activity
     * does.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ZYSDK.getLifecycle().onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ZYSDK.getLifecycle().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ZYSDK.getLifecycle().onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZYSDK.getLifecycle().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ZYSDK.getLifecycle().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZYSDK.getLifecycle().onDestroy(this);
    }

    /**
     * Saved state goes to the SDK as well, paired with the restore forward below.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ZYSDK.getLifecycle().onSaveInstanceState(this,outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ZYSDK.getLifecycle().onRestoreInstanceState(this,savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ZYSDK.getLifecycle().onConfigurationChanged(this, newConfig);
    }

    /**
     * Activity results and permission results are forwarded unfiltered. Request codes are not
     * checked here, so the SDK receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZYSDK.getLifecycle().onActivityResult(this,requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ZYSDK.getLifecycle().onRequestPermissionsResult(this,requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Forwarding the new intent lets the SDK read it as well; the activity itself does not act
        // on it.
        super.onNewIntent(intent);
        ZYSDK.getLifecycle().onNewIntent(this, intent);
    }
}
