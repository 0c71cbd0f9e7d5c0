/*
 * Installs and updates a script runtime and per-game packages, then launches games in a Cocos2d-x
 * activity. One shared instance holds three pieces of state: the context from init, the installed
 * flag kept in shared preferences, and the updateFiles map that checkUpdate fills and upateRuntime
 * consumes. Calls must therefore follow init, then initRuntime, and checkUpdate must come before
 * upateRuntime. The runtime is unpacked from an asset zip into getFilesDir() plus RUNTIME, while
 * each game is unpacked into its own getExternalFilesDir(name), with assets paths renamed to res.
 * runGame writes a path.js that points the runtime at the game folder and starts the activity,
 * which reads the orientation back from the game's JSON.js.
 */
package com.veldetix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.veldetix.sdk.callback.CheckUpdateHandler;
import com.veldetix.sdk.callback.UpdateRuntimeHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GMSdk {

    /**
     * Created lazily by share() and kept for the life of the process, so every caller shares its
     * context and state.
     */
    static GMSdk instance = null;

    Context context;
    /**
     * Mirrors the INSTALL flag in preferences: read in init, written only by initRuntime, and it
     * gates installGameZip and runGame.
     */
    boolean installed = false;

    HttpUtils httpUtils;
    /**
     * Maps a remote module name to the underscore-prefixed file it is staged under, e.g.
     * "game.apk" to "_game"; null until checkUpdate parses a config.
     */
    Map<String, String> updateFiles;

    final String KEY = "GMSDK";
    final String INSTALL = "I";
    final String META_DATA = "com.veldetix.sdk";
    /**
     * Runtime files, including MTS_LOCAL and the staged MTS_TMP, live under getFilesDir() plus
     * this folder.
     */
    final String RUNTIME = "/runtime/";
    /**
     * Base for both the config download and every module download in upateRuntime.
     */
    final String HOST_REMOTE = "http://runtime-host.example/sdk/gmx_core/";
    final String MTS_REMOTE = "proj.config";
    final String MTS_LOCAL = "mts.js";
    final String MTS_TMP = "_mts.js";

    private GMSdk() {

    }

    /**
     * Returns the one instance, creating it on the first call; init must still run before anything
     * that reads context.
     */
    public static GMSdk share() {
        return null == instance ? (instance = new GMSdk()) : instance;
    }

    /**
     * Must run before the other methods: most of them return false on a null context, but
     * checkUpdate uses it without a check.
     */
    public void init(Context context) {

        this.context = context;
        installed = context.getSharedPreferences(KEY, Context.MODE_APPEND).getBoolean(INSTALL, false);
    }

    /**
     * Copies the asset named in the manifest meta-data to a temporary zip, unpacks it into the
     * runtime folder and records the result. It therefore does real work only until it succeeds,
     * and later calls just return the stored flag. Returns false when there is no context or no
     * meta-data name.
     */
    public boolean initRuntime() {

        if (null != context && !installed) {

            try {
                String zipPath = context.getFilesDir() + "/tmp.zip";
                String sdkName = getRuntimeName();
                if (null == sdkName || sdkName.isEmpty()) return false;
                InputStream inputStream = context.getAssets().open(sdkName);

                if (writeStreamFile(zipPath, inputStream)) {
                    installed = unzip(zipPath, context.getFilesDir() + RUNTIME, false);
                }

                inputStream.close();

                // The temp zip is removed whether or not unzipping succeeded, and the flag is
                // saved either way, so a failed install is tried again on the next call.
                new File(zipPath).delete();
                context.getSharedPreferences(KEY, Context.MODE_APPEND).edit().putBoolean(INSTALL, installed).apply();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return installed;
    }

    /**
     * Downloads the remote config into MTS_TMP and compares it with the installed MTS_LOCAL. The
     * handler gets true only when at least one module differs, and false on a failed download, a
     * missing or empty file, or a JSON error. The downloaded file stays in place as the staged
     * copy that upateRuntime later moves over MTS_LOCAL.
     */
    public void checkUpdate(final CheckUpdateHandler handler) {

        final String mtsLocal = String.format("%s%s%s", context.getFilesDir().getPath(), RUNTIME, MTS_LOCAL);
        final String mtsTmp = String.format("%s%s%s", context.getFilesDir().getPath(), RUNTIME, MTS_TMP);

        if (null == httpUtils) httpUtils = new HttpUtils();

        String remote = String.format("%s%s", HOST_REMOTE, MTS_REMOTE);
        httpUtils.download(remote, mtsTmp, new RequestCallBack<File>() {

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {

                String newContent = readFile(mtsTmp);
                String oldContent = readFile(mtsLocal);

                if (null != newContent && !newContent.isEmpty() && null != oldContent && !oldContent.isEmpty()) {

                    try {
                        JSONObject nJson = new JSONObject(newContent);
                        JSONObject oJson = new JSONObject(oldContent);

                        // Replaced on every parsable response, so an earlier result is dropped
                        // even when nothing differs now.
                        updateFiles = new HashMap<>();

                        JSONArray nMod = nJson.getJSONArray("modrelease");
                        JSONArray nArr = nJson.getJSONArray("modrelmt");
                        JSONArray oArr = oJson.getJSONArray("modrelmt");

                        // Entries of modrelease and modrelmt are paired by index. Only names
                        // containing "apk" are checked, and only at indices the old modrelmt also
                        // has, so a module appended since the last install is never reported. For
                        // example, "game.apk" at index 2 with modrelmt values "3" new and "2" old
                        // puts "game.apk" -> "_game".
                        for (int i = 0; i < nMod.length(); i++) {
                            String nKey = nMod.getString(i);

                            if (nKey.indexOf("apk") < 0) continue;

                            if (oArr.length() > i) {
                                if (!nArr.getString(i).equals(oArr.getString(i))) {
                                    updateFiles.put(nKey, String.format("_%s", nKey.replace(".apk", "")));
                                }
                            }
                        }

                        if (null != handler) {
                            if (updateFiles.size() > 0) {
                                handler.onCallback(true);
                                return;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached for no changes, unreadable files and JSON errors alike.
                if (null != handler) handler.onCallback(false);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (null != handler) handler.onCallback(false);
            }
        });
    }

    /**
     * Downloads every module in updateFiles from HOST_REMOTE into its underscore-prefixed staging
     * file. Once all downloads succeed, it renames each staged file, plus the config, to its name
     * without the underscore. Does nothing unless a handler is given and checkUpdate has found
     * changes.
     */
    public void upateRuntime(final UpdateRuntimeHandler handler) {

        if (null != handler && null != updateFiles && updateFiles.size() > 0) {

            if (null == httpUtils) httpUtils = new HttpUtils();

            RequestCallBack<File> callBack = new RequestCallBack<File>() {

                // Shared by all downloads and counts successes, so the renaming runs only after
                // the last one. A failure calls onFailure once per failing download, and because
                // the count can then never reach the size, nothing is renamed.
                int num = 0;

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {

                    if (++num >= updateFiles.size()) {

                        // The config is staged alongside the modules, so the new MTS_LOCAL is
                        // installed only after every module download succeeded and becomes the
                        // baseline for the next checkUpdate.
                        updateFiles.put(MTS_LOCAL, MTS_TMP);

                        for (Map.Entry<String, String> entry : updateFiles.entrySet()) {
                            String src = String.format("%s%s%s", context.getFilesDir(), RUNTIME, entry.getValue());
                            // Stripping the leading underscore gives the final name: "_game"
                            // becomes "game" and "_mts.js" becomes "mts.js". Any existing file
                            // there is deleted first so renameTo can take its place.
                            String dst = String.format("%s%s%s", context.getFilesDir(), RUNTIME, entry.getValue().substring(1));

                            File dstFile = new File(dst);
                            if (dstFile.exists()) dstFile.delete();

                            File srcFile = new File(src);
                            if (srcFile.exists()) srcFile.renameTo(dstFile);
                        }

                        handler.onSuccess();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    handler.onFailure(s);
                }
            };

            for (Map.Entry<String, String> entry : updateFiles.entrySet()) {
                String remote = String.format("%s%s", HOST_REMOTE, entry.getKey());
                String local = String.format("%s%s%s", context.getFilesDir(), RUNTIME, entry.getValue());
                httpUtils.download(remote, local, callBack);
            }
        }
    }

    public boolean isInstall() {
        return installed;
    }

    /**
     * Requires the runtime to be installed. A game already marked by its JSON.js is not unpacked
     * again; otherwise the zip is extracted in game mode into the game's external files folder.
     * The zip itself is left where it is.
     */
    public boolean installGameZip(String name, String zipPath) {

        if (null != context && installed && null != name && !name.isEmpty() && null != zipPath && !zipPath.isEmpty()) {

            boolean isInstall = gameIsInstall(name);
            if (!isInstall) isInstall = unzip(zipPath, context.getExternalFilesDir(name).getPath(), true);
            return isInstall;
        }

        return false;
    }

    /**
     * A game counts as installed exactly when JSON.js exists at the top of its external files
     * folder.
     */
    public boolean gameIsInstall(String name) {
        return null != name && !name.isEmpty() && null != context && new File(String.format("%s/JSON.js", context.getExternalFilesDir(name).getPath())).exists();
    }

    /**
     * Recursively removes the game's whole external folder; returns false when there is no
     * context, when the folder is missing, or when the folder itself could not be deleted.
     */
    public boolean unInstallGame(String name) {

        if (null != context) {
            File file = context.getExternalFilesDir(name);
            if (file.exists()) return deleteFile(file);
        }

        return false;
    }

    /**
     * Depth-first: children go before their parent because a directory must be empty to be
     * deleted. Only the top-level delete decides the result.
     */
    private static boolean deleteFile(File file) {

        File[] files = file.listFiles();
        if (null != files) for (File child : files) deleteFile(child);
        return file.delete();
    }

    /**
     * Only reports the orientation, since no activity is given to change.
     */
    public int getScreenOrientation(String name) {
        return screenOrientation(name, null);
    }

    /**
     * Reads screen_preference from the game's JSON.js and maps it to an orientation. A value
     * ending in "horizontal" gives landscape, one ending in "vertical" gives portrait, and
     * anything else, including a missing game or key, gives sensor. When an activity is given, its
     * requested orientation is changed only if it differs.
     */
    public int screenOrientation(String name, Activity activity) {

        if (gameIsInstall(name)) {

            String jsonPath = String.format("%s/JSON.js", context.getExternalFilesDir(name).getPath());
            String content = readFile(jsonPath);

            if (null != content && !content.isEmpty() && content.indexOf("screen_preference") >= 0) {

                // Lazily matches the first quoted value, so screen_preference:"game_horizontal"
                // yields game_horizontal and thus landscape.
                Pattern pattern = Pattern.compile("screen_preference:\"(.+?)\"");
                Matcher matcher = pattern.matcher(content);

                if (matcher.find()) {

                    String orientation = matcher.group(1);

                    if (orientation.endsWith("horizontal")) {

                        if (null != activity && ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE != activity.getRequestedOrientation()) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }

                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                    } else if (orientation.endsWith("vertical")) {

                        if (null != activity && ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != activity.getRequestedOrientation()) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }

                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
            }
        }

        if (null != activity && ActivityInfo.SCREEN_ORIENTATION_SENSOR != activity.getRequestedOrientation()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    /**
     * Launches with the bundled GameActivity.
     */
    public boolean runGame(String name) {
        return runGame(name, GameActivity.class);
    }

    /**
     * Writes path.js into the runtime folder with one addSearchPath call for the game's external
     * folder, so the runtime finds that game's files. It then starts the activity with the game
     * name as the "current_game" extra. path.js is overwritten on every launch.
     */
    public <T extends Activity> boolean runGame(String name, Class<T> activity) {

        if (null != context && installed && null != activity) {

            String path = context.getExternalFilesDir(name).getPath();
            String outPath = String.format("%s/path.js", context.getFilesDir() + RUNTIME);
            String content = String.format("jsb.fileUtils.addSearchPath(\"%s\");", path);

            if (writeStringFile(outPath, content)) {

                Intent intent = new Intent(context, activity);
                intent.putExtra("current_game", name);
                context.startActivity(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * The runtime asset's name comes from the application's manifest meta-data under META_DATA;
     * null when there is none or the lookup fails.
     */
    private String getRuntimeName() {

        try {

            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return null == bundle ? null : bundle.getString(META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Overwrites outPath with the content in the platform default charset; empty content writes
     * nothing and returns false.
     */
    private static boolean writeStringFile(String outPath, String content) {

        if (null != outPath && !outPath.isEmpty() && null != content && !content.isEmpty()) {

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(outPath);
                fileOutputStream.write(content.getBytes());
                fileOutputStream.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Copies the stream until read returns no more bytes; the stream is left open for the caller,
     * and initRuntime closes it.
     */
    private static boolean writeStreamFile(String outPath, InputStream inputStream) {

        if (null != outPath && !outPath.isEmpty() && null != inputStream) {

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(outPath);

                byte[] buffer = new byte[4096];
                int len = 0;

                while ((len = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, len);
                }

                fileOutputStream.close();
                return true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Extracts every file entry under outPath, creating parent folders as needed and skipping
     * directory entries. In game mode, paths with /assets/ go to /res/, JSON.js is rewritten
     * through handleJSON, and PNG files get extra trailing bytes. Returns true only when every
     * entry is written.
     */
    private static boolean unzip(String zipPath, String outPath, boolean isGame) {

        if (null != zipPath && !zipPath.isEmpty() && null != outPath && !outPath.isEmpty()) {

            if (!new File(zipPath).exists()) return false;

            try {

                ZipFile zipFile = new ZipFile(zipPath);
                String basePath = new File(outPath).getCanonicalPath() + File.separator;

                for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {

                    ZipEntry zipEntry = entries.nextElement();
                    if (zipEntry.isDirectory()) continue;

                    String filePath = String.format("%s/%s", outPath, zipEntry.getName());
                    // Example: entry "assets/bg.png" becomes outPath + "/res/bg.png". Only the
                    // "/assets/" segment is replaced, matching the rewrite handleJSON applies
                    // inside JSON.js.
                    if (isGame && filePath.indexOf("assets") >= 0) filePath = filePath.replace("/assets/", "/res/");

                    // Rejects any entry whose resolved path leaves outPath, such as "../x". The
                    // IOException is caught below, so the call returns false while files extracted
                    // before that entry remain.
                    if (!new File(filePath).getCanonicalPath().startsWith(basePath)) {
                        zipFile.close();
                        throw new IOException("Invalid zip entry: " + zipEntry.getName());
                    }

                    File parentFile = new File(filePath).getParentFile();

                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                    InputStream inputStream = zipFile.getInputStream(zipEntry);

                    // handleJSON closes both streams itself, which is why only the else branch
                    // closes them here.
                    if (isGame && filePath.endsWith("JSON.js")) {

                        handleJSON(fileOutputStream, inputStream);

                    } else {

                        byte[] buffer = new byte[4096];
                        int len = 0;

                        while ((len = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, len);
                        }

                        // restore the trailing bytes of the PNG end chunk
                        if (isGame && filePath.endsWith(".png")) {
                            fileOutputStream.write(new byte[]{0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82});
                        }

                        fileOutputStream.close();
                        inputStream.close();
                    }
                }

                zipFile.close();
                return true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Reads the whole entry and replaces every quote followed by assets with a quote followed by
     * res, so paths inside JSON.js match the renamed folders. For example, "assets/a.png" becomes
     * "res/a.png". Both streams are closed here.
     */
    private static boolean handleJSON(OutputStream outputStream, InputStream inputStream) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;

        try {

            while ((len = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, len);
            }

            inputStream.close();

            String content = new String(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();

            content = content.replaceAll("\"assets", "\"res");
            outputStream.write(content.getBytes());
            outputStream.close();

            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the whole file decoded with the default charset, or null when it is missing or
     * unreadable; checkUpdate treats null as no comparison.
     */
    private static String readFile(String path) {

        try {

            FileInputStream fis = new FileInputStream(path);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len = 0;

            while ((len = fis.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, len);
            }

            fis.close();

            String ret = new String(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();

            return ret;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

}
