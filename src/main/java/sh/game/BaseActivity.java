/*
 * Builds the Egret player, then on a background thread compares the version kept in preferences
 * with the text the update server returns. When they differ it downloads game.zip to the cache
 * directory, unpacks it under files/game and stores the new version. Progress and outcome reach
 * the subclass as message codes that handler runs through checkUIMsg on the main thread, and
 * onUpdateCompleted is posted right after code 4, so the player is handed index.html only once the
 * files are in place. Subclasses call initialize and may register interfaces in
 * setExternalInterfaces.
 */
package sh.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.egret.egretnativeandroid.EgretNativeAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Creates the Egret player and keeps the game's files up to date from the server named by
 * R.string.update_url, which serves "version" and "game.zip". Each step of the update reaches
 * checkUIMsg on the main thread: 1 check, 3 versions known, 2 download progress, 5 unpack,
 * 4 done, 6 failed.
 */
public abstract class BaseActivity extends Activity {
    protected final String TAG = getClass().getSimpleName();
    protected EgretNativeAndroid nativeAndroid;
    /**
     * Starts as the stored version, or "0" when none is stored, so a first install downloads
     * unless the server also answers "0".
     */
    protected String localVersion;
    /**
     * Assigned on the update thread before message 3 is sent, so checkUIMsg can read it from code
     * 3 on.
     */
    protected String remoteVersion;

    private SharedPreferences preferences;
    /**
     * Bound to the main looper so that messages sent from the update thread run checkUIMsg on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            checkUIMsg(msg);
        }
    };

    /**
     * 创建引擎并开始更新游戏资源
     */
    protected void initialize() {
        nativeAndroid = new EgretNativeAndroid(this);
        // Runs before the update thread starts, so the interfaces are set before onUpdateCompleted
        // can initialize the player.
        setExternalInterfaces();
        preferences = getSharedPreferences("update", MODE_PRIVATE);
        localVersion = preferences.getString("version", "0");
        // Network and file work run off the main thread, where Android refuses network calls.
        new Thread(this::update).start();
    }

    protected void setExternalInterfaces() {
    }

    protected abstract void enterGame();

    protected abstract void checkUIMsg(Message msg);

    /**
     * 更新完成，启动游戏
     */
    protected void onUpdateCompleted() {
        // Points at the same files/game directory that unzip fills.
        nativeAndroid.initialize(new File(getGameDir(), "index.html").getAbsolutePath());
    }

    private File getGameDir() {
        return new File(getFilesDir(), "game");
    }

    private void update() {
        try {
            handler.sendEmptyMessage(1);
            String updateUrl = getString(R.string.update_url);
            try (InputStream in = new URL(updateUrl + "version").openStream()) {
                // The trim lets a body of "2\n" equal a stored "2".
                remoteVersion = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            handler.sendEmptyMessage(3);
            // Any difference triggers a download, whether or not the remote version is newer;
            // equal strings go straight to code 4.
            if (!remoteVersion.equals(localVersion)) {
                File zip = new File(getCacheDir(), "game.zip");
                download(new URL(updateUrl + "game.zip"), zip);
                handler.sendEmptyMessage(5);
                unzip(zip, getGameDir());
                zip.delete();
                // The version is stored only after unpacking succeeds, so a failed update keeps
                // the old value and the next start tries again.
                localVersion = remoteVersion;
                preferences.edit().putString("version", localVersion).apply();
            }
            handler.sendEmptyMessage(4);
            handler.post(this::onUpdateCompleted);
        } catch (IOException e) {
            Log.e(TAG, "update failed", e);
            handler.sendEmptyMessage(6);
        }
    }

    private void download(URL url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // This is -1 when the server sends no length, and it is passed on unchanged in every
        // progress message.
        int contentLength = connection.getContentLength();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int total = 0;
            // One code-2 message per read of at most 8192 bytes, carrying the running total. A
            // 20000-byte body read in full chunks sends 8192, 16384 and 20000.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                Message msg = handler.obtainMessage(2);
                Bundle bundle = new Bundle();
                bundle.putInt("total", total);
                bundle.putInt("contentLength", contentLength);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

    private void unzip(File zip, File dir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names resolve under dir. Existing files are replaced, and files that are
                // not in the archive stay.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Needed when an archive lists a file without its directory entry; on a first
                // install this creates files/game itself for "index.html".
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
