/*
 * Calls go in the order the SDK needs: init with a host activity first, and initRuntime before any
 * game can be installed or run (GMSdkTest shows both refusing without it). After the install and
 * orientation read, the update step answers through callbacks on the main looper, so the test
 * thread spins that looper until the shared done flag is set. runGame only records an intent under
 * Robolectric, so the example builds the GameActivity itself from that intent. It then rotates and
 * stops the activity and prints the engine scripts the bridge stub logged, before uninstalling.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.veldetix.sdk.GMSdk;
import com.veldetix.sdk.GameActivity;
import com.veldetix.sdk.callback.UpdateRuntimeHandler;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The code a host app writes, run under Robolectric: each call of the SDK in turn, with its result printed.
 * Not part of the test suite and asserts nothing: run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void run() throws InterruptedException {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        final GMSdk sdk = GMSdk.share();
        String name = "sample";
        // The game zip comes from the system property game; without it, the built sample zip is
        // read relative to the working directory.
        String zip = System.getProperty("game", "target/sample-game.zip");

        sdk.init(app);
        print("initRuntime()", sdk.initRuntime());
        print("isInstall()", sdk.isInstall());
        print("installGameZip(\"" + name + "\", \"" + zip + "\")", sdk.installGameZip(name, zip));
        print("getScreenOrientation(\"" + name + "\")", sdk.getScreenOrientation(name));

        // A one-element array lets both the lambda and the anonymous handler set it. It becomes
        // true at once when no update exists; otherwise it becomes true when upateRuntime answers,
        // on success or failure.
        final boolean[] done = {false};
        sdk.checkUpdate(hasUpdate -> {
            print("checkUpdate(...)", hasUpdate);
            done[0] = !hasUpdate;
            if (hasUpdate) sdk.upateRuntime(new UpdateRuntimeHandler() {
                @Override
                public void onSuccess() {
                    print("upateRuntime(...)", "onSuccess()");
                    done[0] = true;
                }

                @Override
                public void onFailure(String message) {
                    print("upateRuntime(...)", "onFailure(" + message + ")");
                    done[0] = true;
                }
            });
        });
        // The callbacks are posted to the main looper, which only runs here when idled, so each
        // round sleeps 10 ms and then idles it. Unlike UpdateRuntimeTest.await, this loop has no
        // round limit.
        while (!done[0]) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        print("runGame(\"" + name + "\")", sdk.runGame(name));
        // Robolectric records the started intent instead of launching it, and
        // getNextStartedActivity takes it off that record. A second call would not return it
        // again.
        Intent intent = shadowOf(app).getNextStartedActivity();
        print("started", intent.getComponent().getClassName() + " with current_game=" + intent.getStringExtra("current_game"));

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        print("GameActivity requested orientation", game.get().getRequestedOrientation());
        // Copies the activity's current configuration and changes only its orientation, so
        // configurationChange delivers a rotation. The pause and stop that follow lead to the
        // store-user-data script.
        Configuration rotated = new Configuration(game.get().getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_PORTRAIT;
        game.configurationChange(rotated);
        game.pause().stop();
        // The bridge stub logs each script under its TAG instead of running it. This prints every
        // script the SDK has sent the engine so far, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            print("engine", item.msg);
        }

        print("unInstallGame(\"" + name + "\")", sdk.unInstallGame(name));
        print("gameIsInstall(\"" + name + "\")", sdk.gameIsInstall(name));
    }

}
