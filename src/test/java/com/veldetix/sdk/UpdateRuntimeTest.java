/*
 * Each test starts a RuntimeHost on a free loopback port and routes the JVM's http traffic to it.
 * Tests then call checkUpdate and upateRuntime through wrappers that block until the callback
 * answers. Callbacks arrive on the main looper, so the wrappers idle it themselves while waiting.
 * tearDown stops the server and clears both proxy properties, so no later test is routed to a port
 * that is gone.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.veldetix.sdk.callback.CheckUpdateHandler;
import com.veldetix.sdk.callback.UpdateRuntimeHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import runtimehost.RuntimeHost;

/** checkUpdate and upateRuntime against the runtime-host stand-in, reached through the JVM's http proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRuntimeTest {

    /**
     * Read relative to the working directory. Its core.js.apk and proj.config are expected to end
     * up in the runtime folder as core.js and mts.js.
     */
    static final File SERVED = new File("stubs/host/served");

    Activity host;
    GMSdk sdk;
    RuntimeHost server;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = GMSdk.share();
        sdk.init(host);
        // Every test starts with the stub runtime unpacked, so an update replaces files in a real
        // runtime folder.
        sdk.initRuntime();
    }

    @After
    public void tearDown() {
        if (null != server) server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    void serve(File folder) throws IOException {
        // Port 0 lets the system choose a free port, which port() then reports.
        server = new RuntimeHost(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** Runs the main looper until the SDK's callback has answered. */
    static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // Gives up after 1000 rounds of 10 ms, about ten seconds, and then fails with no answer.
        // Each sleep gives the download thread time, and each idle runs any callback it has
        // posted.
        for (int i = 0; i < 1000 && null == answer.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", answer.get());
        return answer.get();
    }

    Boolean checkUpdate() throws InterruptedException {
        // The answer is boxed so that null can mean no answer yet.
        final AtomicReference<Boolean> answer = new AtomicReference<>();
        sdk.checkUpdate(new CheckUpdateHandler() {
            @Override
            public void onCallback(boolean hasUpdate) {
                answer.set(hasUpdate);
            }
        });
        return await(answer);
    }

    String upateRuntime() throws InterruptedException {
        // Both outcomes become one string so that a single await covers them. The failure message
        // is kept for the prefix check.
        final AtomicReference<String> answer = new AtomicReference<>();
        sdk.upateRuntime(new UpdateRuntimeHandler() {
            @Override
            public void onSuccess() {
                answer.set("success");
            }

            @Override
            public void onFailure(String message) {
                answer.set("failure: " + message);
            }
        });
        return await(answer);
    }

    @Test
    public void checkUpdateFindsTheChangedModuleAndUpateRuntimeInstallsIt() throws Exception {
        serve(SERVED);
        assertTrue(checkUpdate());
        assertEquals("success", upateRuntime());

        File runtime = new File(host.getFilesDir(), "runtime");
        // core.js.apk is installed as core.js and proj.config as mts.js, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "core.js.apk").toPath()), Files.readAllBytes(new File(runtime, "core.js").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "proj.config").toPath()), Files.readAllBytes(new File(runtime, "mts.js").toPath()));
        // The runtime folder ends up holding exactly the two modules, with no download leftovers.
        String[] files = runtime.list();
        Arrays.sort(files);
        assertArrayEquals(new String[]{"core.js", "mts.js"}, files);

        // After the install, the same host no longer reports an update.
        assertFalse("up to date now", checkUpdate());
    }

    @Test
    public void checkUpdateAnswersFalseWhenTheHostFails() throws Exception {
        // An empty folder makes the host answer 404 for everything, and checkUpdate answers false.
        serve(Files.createTempDirectory(host.getCacheDir().toPath(), "empty").toFile());
        assertFalse(checkUpdate());

        // The proxy properties still point at the stopped port, so connections are refused, and
        // checkUpdate still answers false.
        server.stop();
        server = null;
        assertFalse(checkUpdate());
    }

    @Test
    public void upateRuntimeFailsWhenAModuleDownloadFails() throws Exception {
        File folder = Files.createTempDirectory(host.getCacheDir().toPath(), "served").toFile();
        // Only proj.config is served, so checkUpdate sees a change but a module download gets 404.
        // The failure message starts with the status code as the HttpUtils stub builds it.
        Files.copy(new File(SERVED, "proj.config").toPath(), new File(folder, "proj.config").toPath());
        serve(folder);

        assertTrue(checkUpdate());
        assertTrue(upateRuntime().startsWith("failure: 404"));
    }

}
