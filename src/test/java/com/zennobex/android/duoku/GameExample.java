/*
 * Plays one scripted session as a game would: sign in, buy two products, poll the orders, finish
 * the orders that were reported, sign out and destroy. Each step is followed by frames, each of
 * which idles the main looper and calls update(). The player's id, the token and every callback
 * line are printed to System.out, so a run shows what the game receives. It asserts nothing, and
 * only reaching the end counts.
 */
package com.zennobex.android.duoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.duoku.platform.DkPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the game's part: its Activity creates DuokuPlatform and its engine calls it, ticking
 * update() each frame. What the game receives is printed by the native stand-in. Run by the
 * README's start command, not by the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        GameOutput output = new GameOutput();
        OrderServer server = new OrderServer();
        Constants.mRequestURL = server.url();
        DkPlatform.mAccount = "player1";

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DuokuPlatform platform = new DuokuPlatform(activity);

        platform.login();
        frames(platform, 1);
        System.out.println("game reads: userId " + platform.getUserId() + ", token " + platform.getToken());

        platform.payPurchase("gem100", "100 gems", "6", "http://localhost/cb", platform.getUserId(), "gems", "1", "first");
        // Waits until the order request has been answered and the dialog has closed, so the next
        // purchase does not start while this one is still connecting.
        framesWhileConnecting(platform);
        platform.payPurchase("gem500", "500 gems", "30", "http://localhost/cb", platform.getUserId(), "gems", "1", "second");
        framesWhileConnecting(platform);

        // Three poll rounds are allowed, but only one frame follows, so only results delivered by
        // that frame are finished below.
        platform.startPurchase(1, 3);
        frames(platform, 1);
        for (String line : output.lines("nativeOnPayDone")) {
            // The order id is the fourth field: "nativeOnPayDone 1 gem100 10001 first" splits to
            // "10001" at index 3.
            platform.finishPurchase(line.split(" ")[3]);
        }

        platform.logout();
        frames(platform, 1);
        platform.onDestroy();
        server.stop();
        output.close();
    }

    /** Game frames while the "连接中..." dialog shows, at most 10 s. */
    private static void framesWhileConnecting(DuokuPlatform platform) throws InterruptedException {
        frames(platform, 1);
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); ++i) {
            frames(platform, 1);
        }
    }

    /** Game frames of 20 ms: the main thread runs what is due, then the engine calls update(). */
    private static void frames(DuokuPlatform platform, int count) throws InterruptedException {
        for (int i = 0; i < count; ++i) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            platform.update();
        }
    }
}
