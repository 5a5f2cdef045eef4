/*
 * Checks MainActivity's behaviour by driving it under Robolectric and reading what it leaves
 * behind: its views, the files it writes, the log lines under the SDK's tag, and the strings it
 * queues in nativeAndroid.messagesToGame. Each game message goes through fromGame, which calls
 * callFromGame with the "jsToNative" method name and then idles the main looper. The idle is
 * needed because replies and SDK calls are posted to the looper rather than run inline. The
 * started helper builds a fully set-up activity and runs all of its posted start work, so a test
 * can begin sending messages at once.
 */
package sh.game;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the game shell does, each from MainActivity's start as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startHidesTheUpdateViewsThenEntersThePlayerOnInit() {
        // Only create() runs and the looper is not idled, so the asserts see the state just after
        // onCreate, before the player is set up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.getApplication() instanceof SSWLApplication);
        assertEquals(View.INVISIBLE, activity.txt_version.getVisibility());
        assertEquals(View.INVISIBLE, activity.txt_tip.getVisibility());
        assertEquals(View.INVISIBLE, activity.iv_bar.getVisibility());
        assertTrue(logs("ZYSDK").contains("init"));

        // Running the posted work is what places the player's root layout and the loading image
        // into the content view.
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player's root view is the first child of the content view, and the loading image is
        // stacked above it as the second child.
        assertSame(activity.nativeAndroid.getRootFrameLayout(), content.getChildAt(0));
        ImageView loading = (ImageView) content.getChildAt(1);
        assertEquals(R.drawable.bg_loading_01, shadowOf(loading.getDrawable()).getCreatedFromResId());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void updateShowsVersionsDownloadsUnpacksAndStartsTheGame() throws Exception {
        ByteArrayOutputStream game = new ByteArrayOutputStream();
        // Builds a one-entry zip in memory so that unpacking can be checked against a known file
        // and known contents.
        try (ZipOutputStream out = new ZipOutputStream(game)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>game</html>".getBytes());
        }
        // The first slot is the version body and the second is the zip. The test swaps both later
        // to simulate a new release.
        byte[][] served = {"2".getBytes(), game.toByteArray()};
        // A one-element array so the server's lambda can count the zip downloads that the activity
        // makes.
        int[] downloads = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // Only "/game.zip" is counted as a download; every other path gets the version body.
            boolean zip = exchange.getRequestURI().getPath().equals("/game.zip");
            downloads[0] += zip ? 1 : 0;
            byte[] body = served[zip ? 1 : 0];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
            List<String> tips = new ArrayList<>();
            // Records every tip text that is set, since the tips change faster than a single check
            // after the download could catch them.
            first.txt_tip.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    tips.add(s.toString());
                }
            });
            // The download and unpacking run off the main thread, so this polls until
            // nativeAndroid exists and has been given a game URL.
            waitFor(() -> first.nativeAndroid != null && first.nativeAndroid.gameUrl != null);
            File index = new File(first.getFilesDir(), "game/index.html");
            assertEquals(index.getAbsolutePath(), first.nativeAndroid.gameUrl);
            assertEquals("<html>game</html>", new String(Files.readAllBytes(index.toPath())));
            // The tips list is printed on failure so that a missing stage can be seen.
            assertTrue(tips.toString(), tips.containsAll(Arrays.asList("正在检测版本信息", "正在下载中(100.00%)", "正在解压资源包！")));
            assertEquals("当前版本:2", first.txt_version.getText().toString());

            // A second start with the same served version "2" is expected to reuse the unpacked
            // game.
            MainActivity second = started();
            waitFor(() -> second.nativeAndroid.gameUrl != null);
            // Traced: the first start downloads once (count 1), and the second start sees version
            // 2 again and skips the download, so the count stays at 1.
            assertEquals(1, downloads[0]);

            // Raising the version to "3" forces another download, and a body that is not a zip
            // makes the unpacking fail.
            served[0] = "3".getBytes();
            served[1] = "not a zip".getBytes();
            MainActivity broken = started();
            waitFor(() -> "解压失败，请重启再试！".equals(broken.txt_tip.getText().toString()));
            assertEquals(2, downloads[0]);
            // After the failure no URL is handed to the player, so the game is never started.
            assertNull(broken.nativeAndroid.gameUrl);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onloadSignsInAndLogoutReloadsThenSignsInAnotherAccount() throws Exception {
        MainActivity activity = started();
        JSONObject first = login(activity);
        // After login, the loading image has been removed, leaving only the player's root view.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        fromGame(activity, "{\"cmd\":\"js_logout\"}");
        // A js_logout is answered by telling the game to reload rather than by signing out
        // natively.
        assertEquals("nativeToJs:{\"cmd\":\"js_reload\"}", lastToGame(activity));

        JSONObject second = login(activity);
        assertNotEquals(first.getString("uid"), second.getString("uid"));
        assertFalse(second.getString("token").isEmpty());
    }

    @Test
    public void payHandsTheOrderToTheSdkAndAnUnpaidAnswerLogsNoSuccess() {
        MainActivity activity = started();
        // A full order body; the SDK's log line shows that cpOrderId is what reaches the pay call.
        fromGame(activity, "{\"cmd\":\"js_pay\",\"body\":{\"cpOrderId\":\"order-7\",\"price\":600,\"productName\":\"gems\","
                + "\"productDesc\":\"60\",\"serverID\":\"s1\",\"serverName\":\"one\",\"roleID\":\"r1\",\"roleName\":\"hero\",\"roleLevel\":12}}");
        assertTrue(logs("ZYSDK").contains("pay order-7"));
        // The SDK stub never reports the order as paid, so the success message must not appear
        // under the "af" tag.
        assertFalse(logs("af").stream().anyMatch(message -> message.contains("支付成功")));
    }

    @Test
    public void reportMapsEachTypeToItsRoleType() {
        MainActivity activity = started();
        // Type 9 is included to show how a type outside 1 to 3 is treated.
        for (int type : new int[]{1, 2, 3, 9}) {
            fromGame(activity, "{\"cmd\":\"js_report\",\"body\":{\"type\":" + type + ",\"roleId\":\"r1\",\"roleName\":\"hero\","
                    + "\"roleLevel\":5,\"serverId\":\"s1\",\"serverName\":\"one\"}}");
        }
        // Traced: 1 maps to ENTER_GAME, 2 to CREATE_ROLE, 3 to ROLE_LEVEL_UP, and 9 also falls
        // through to ROLE_LEVEL_UP.
        assertEquals(Arrays.asList("reportRole ENTER_GAME", "reportRole CREATE_ROLE", "reportRole ROLE_LEVEL_UP",
                "reportRole ROLE_LEVEL_UP"), logs("ZYSDK").stream().filter(message -> message.startsWith("reportRole"))
                .collect(Collectors.toList()));
        // One success line per report, which makes four for the four types.
        assertEquals(4, logs("af").stream().filter("上报角色信息成功"::equals).count());
    }

    @Test
    public void badMessagesAreLoggedAndDroppedAndAnUnknownCmdDoesNothing() {
        MainActivity activity = started();
        List<String> before = logs("ZYSDK");
        // In order, these are non-JSON text, a message without cmd, and pay and report messages
        // without a body, followed by an unknown cmd.
        for (String message : new String[]{"not json", "{\"body\":{}}", "{\"cmd\":\"js_pay\"}", "{\"cmd\":\"js_report\"}",
                "{\"cmd\":\"js_dance\"}"}) {
            fromGame(activity, message);
        }
        assertEquals(before, logs("ZYSDK"));
        assertTrue(activity.nativeAndroid.messagesToGame.isEmpty());
        // Five messages are sent but only four failures are logged, because the unknown cmd parses
        // fine and is then ignored without any log, SDK call or reply.
        assertEquals(4, logs("MainActivity").stream().filter(" onState message failed to analyze"::equals).count());
    }

    @Test
    public void backExitsThroughTheSdkAndEndsTheProcessWithZero() {
        MainActivity activity = started();
        SecurityManager old = System.getSecurityManager();
        // A security manager that turns System.exit into an exception, so the exit status can be
        // read without killing the test JVM.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission check, so installing the manager and running the rest
            // of the test are not blocked.
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            // The back press only asks the SDK to exit; finishing happens in posted work.
            assertFalse(activity.isFinishing());
            // Running the posted work finishes the activity and then calls exit, which throws
            // here. Reaching fail means exit was never called.
            idle();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        assertTrue(logs("ZYSDK").contains("exit"));
        // The activity was finished before exit was attempted.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyLifecycleEventReachesTheSdk() {
        // Unlike started, the looper is not idled here, because only the lifecycle forwarding to
        // the SDK is under test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Bundle state = new Bundle();
        // Walks a configuration change, a new intent and a full stop/restart cycle with saved and
        // restored state, so each callback fires at least once.
        controller.configurationChange(landscape).newIntent(new Intent()).pause().saveInstanceState(state).stop()
                .restart().restoreInstanceState(state).resume();
        // These two callbacks are not driven by the controller, so they are called directly.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        controller.pause().stop().destroy();
        assertTrue(logs("ZYSDK").containsAll(Arrays.asList("onStart", "onRestart", "onResume", "onPause", "onStop",
                "onDestroy", "onSaveInstanceState", "onRestoreInstanceState", "onConfigurationChanged",
                "onActivityResult", "onRequestPermissionsResult", "onNewIntent")));
    }

    private static MainActivity started() {
        // setup() runs create, start and resume, and the idle then drains the posted start work.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** js_onload shows the loading image; the SDK's login then sends js_login and hides it. */
    private static JSONObject login(MainActivity activity) throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        activity.nativeAndroid.callFromGame("jsToNative", "{\"cmd\":\"js_onload\"}");
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ImageView);
        idle();
        // Messages to the game carry a "nativeToJs:" prefix before the JSON, which has to be
        // stripped before parsing.
        JSONObject message = new JSONObject(lastToGame(activity).replaceFirst("^nativeToJs:", ""));
        assertEquals("js_login", message.getString("cmd"));
        return message.getJSONObject("body");
    }

    private static void fromGame(MainActivity activity, String message) {
        // The reply and any SDK calls happen only once the looper runs.
        activity.nativeAndroid.callFromGame("jsToNative", message);
        idle();
    }

    private static String lastToGame(MainActivity activity) {
        List<String> messages = activity.nativeAndroid.messagesToGame;
        // Assumes the list is not empty; if nothing was sent to the game, this throws instead of
        // returning null.
        return messages.get(messages.size() - 1);
    }

    private static List<String> logs(String tag) {
        // Keeps only the message text of every entry logged under the tag, in the order they were
        // logged.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static void idle() {
        // Runs everything already due on the main looper without advancing the clock.
        shadowOf(getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, idling the looper on each pass so results posted
        // from background threads are delivered.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }
}
