/*
 * Each test drives the shared GMSdk against a fresh Robolectric activity and checks the files it
 * leaves in the app's directories. The game zips are built on the fly from name and content pairs.
 * File contents are compared as ISO-8859-1 strings, so every byte maps to one char and comparisons
 * stay exact. Engine effects are checked through the scripts the bridge stub writes to the log,
 * since nothing really runs them.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GMSdkTest {

    /**
     * Bytes an installed png must end with after its zipped content, as the install test expects.
     */
    static final byte[] PNG_END = {0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82};

    Activity host;
    GMSdk sdk;

    @Before
    public void setUp() {
        // init is repeated for every test because each test gets a new activity and empty app
        // directories.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = GMSdk.share();
        sdk.init(host);
    }

    /** Writes a zip of the given entries, each name followed by its content. */
    File zip(String... entries) throws IOException {
        // The temporary zip is placed in the host activity's cache directory.
        File file = File.createTempFile("game", ".zip", host.getCacheDir());
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
        }
        out.close();
        return file;
    }

    File game(String preference) throws IOException {
        // The JSON.js here points the icon at assets/. The install test expects that path
        // rewritten to res/icon.png.
        return zip("JSON.js", "{screen_preference:\"" + preference + "\",icon:\"assets/icon.png\"}",
                "main.js", "cc.game.run();",
                "assets/icon.png", "\u0089PNG....IEN");
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) scripts.add(item.msg);
        return scripts;
    }

    @Test
    public void initRuntimeUnzipsTheRuntimeAndRemembersIt() throws IOException {
        assertFalse(sdk.isInstall());
        assertTrue(sdk.initRuntime());

        File runtime = new File(host.getFilesDir(), "runtime");
        // The expected contents are the stub runtime files, read relative to the working
        // directory, so the test must run from the project root.
        assertEquals(read(new File("stubs/runtime/mts.js")), read(new File(runtime, "mts.js")));
        assertEquals(read(new File("stubs/runtime/core.js")), read(new File(runtime, "core.js")));

        // A second init on the same instance must still see the unpacked runtime, so the installed
        // state outlives the initRuntime call.
        sdk.init(host);
        assertTrue(sdk.isInstall());
    }

    @Test
    public void aFailedInitRuntimeIsTriedAgainAtTheNextStart() throws IOException {
        File runtime = new File(host.getFilesDir(), "runtime");
        // A plain file where the runtime folder should go makes the unpack fail.
        assertTrue(runtime.createNewFile());
        assertFalse(sdk.initRuntime());

        // Once the blocking file is removed, a new init followed by initRuntime succeeds. The
        // earlier failure leaves nothing behind that stops a retry.
        assertTrue(runtime.delete());
        sdk.init(host);
        assertTrue(sdk.initRuntime());
        assertTrue(new File(runtime, "mts.js").exists());
    }

    @Test
    public void installGameZipMovesAssetsToResAndRestoresPngs() throws IOException {
        sdk.initRuntime();
        assertFalse(sdk.gameIsInstall("g"));
        assertTrue(sdk.installGameZip("g", game("h").getPath()));

        // Each game is installed under the external files directory named after the game.
        File dir = host.getExternalFilesDir("g");
        assertTrue(sdk.gameIsInstall("g"));
        // Inside JSON.js, only the icon path changes from assets/ to res/. main.js is copied
        // unchanged.
        assertEquals("{screen_preference:\"h\",icon:\"res/icon.png\"}", read(new File(dir, "JSON.js")));
        assertEquals("cc.game.run();", read(new File(dir, "main.js")));
        // The installed png is its zipped content followed by PNG_END. The assets folder is
        // removed once its files are moved to res.
        assertEquals("\u0089PNG....IEN" + new String(PNG_END, StandardCharsets.ISO_8859_1), read(new File(dir, "res/icon.png")));
        assertFalse(new File(dir, "assets").exists());
    }

    @Test
    public void getScreenOrientationFollowsScreenPreference() throws IOException {
        sdk.initRuntime();
        sdk.installGameZip("wide", game("screen_horizontal").getPath());
        sdk.installGameZip("tall", game("screen_vertical").getPath());
        sdk.installGameZip("any", game("screen_auto").getPath());

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, sdk.getScreenOrientation("wide"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, sdk.getScreenOrientation("tall"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, sdk.getScreenOrientation("any"));
        // An unknown game name gives SENSOR, the same as screen_auto, rather than an error.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, sdk.getScreenOrientation("missing"));
    }

    @Test
    public void unInstallGameRemovesTheGame() throws IOException {
        sdk.initRuntime();
        sdk.installGameZip("g", game("h").getPath());
        File dir = host.getExternalFilesDir("g");

        assertTrue(sdk.unInstallGame("g"));
        assertFalse(dir.exists());
        assertFalse(sdk.gameIsInstall("g"));
    }

    @Test
    public void runGameWritesTheSearchPathAndStartsTheGame() throws IOException {
        sdk.initRuntime();
        sdk.installGameZip("g", game("h").getPath());
        assertTrue(sdk.runGame("g"));

        // runGame writes a one-line path.js into the runtime folder that adds the game's external
        // directory to the engine search path. The exact text is compared, so quoting or a
        // trailing newline would break the test.
        assertEquals("jsb.fileUtils.addSearchPath(\"" + host.getExternalFilesDir("g").getPath() + "\");",
                read(new File(host.getFilesDir(), "runtime/path.js")));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        // The game name travels to GameActivity in the current_game extra.
        assertEquals("g", intent.getStringExtra("current_game"));
    }

    @Test
    public void gameActivityTakesTheOrientationAndTellsTheEngine() throws IOException {
        sdk.initRuntime();
        sdk.installGameZip("g", game("screen_vertical").getPath());
        sdk.runGame("g");

        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // GameActivity looks up the installed game from current_game; screen_vertical gives
        // PORTRAIT.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // A configuration change reaches the engine as a script carrying the numeric orientation
        // constant.
        assertTrue(scripts().contains("qyengine.onConfigurationChanged(" + Configuration.ORIENTATION_LANDSCAPE + ");"));

        controller.pause().stop();
        // Stopping the activity sends the store-user-data script, preceded by a cc.log of the same
        // call.
        assertTrue(scripts().contains("cc.log('qyengine.storeAppUserData()'); qyengine.storeAppUserData();"));
    }

    @Test
    public void refusesBeforeTheRuntimeAndForBadInput() throws IOException {
        String zip = game("h").getPath();
        // Without initRuntime, both install and run refuse, even with a valid zip.
        assertFalse(sdk.installGameZip("g", zip));
        assertFalse(sdk.runGame("g"));

        sdk.initRuntime();
        // An empty game name or an empty zip path is refused.
        assertFalse(sdk.installGameZip("", zip));
        assertFalse(sdk.installGameZip("g", ""));

        File outside = new File(host.getExternalFilesDir(null), "evil.js");
        // An entry that climbs out with ../ makes the whole install fail. The check below confirms
        // nothing was written next to the game folders.
        assertFalse(sdk.installGameZip("g", zip("../evil.js", "x").getPath()));
        assertFalse(outside.exists());

        // Clearing the static instance makes share() hand out one that has never had init called,
        // and it answers false to both calls.
        GMSdk.instance = null;
        assertFalse(GMSdk.share().initRuntime());
        assertFalse(GMSdk.share().isInstall());
    }

}
