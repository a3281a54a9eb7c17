/*
 * Drives DuokuPlatform through a Robolectric Activity the way the game engine does: it makes calls
 * on the main thread and then calls update() each frame. The native callbacks are checked through
 * the lines that GameOutput captures from System.out. HTTP answers come back on worker threads and
 * reach the game only after the main looper has run and update() has been called. For that reason
 * tick() and waitFor() alternate sleeping, idling the looper and calling update(). Orders that
 * were bought but not paid outlive a DuokuPlatform instance, and openOrders relies on this to set
 * up the polling tests.
 */
package com.zennobex.android.duoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.ui.DKContainerActivity;
import com.duoku.platform.ui.DKPaycenterActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * DuokuPlatform as the game calls it: an Activity under Robolectric, the native
 * stand-in printing what the game receives, the SDK and order server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DuokuPlatformTest {
    private GameOutput output;
    private OrderServer server;
    private Activity activity;
    private DuokuPlatform platform;

    @Before
    public void setUp() throws Exception {
        output = new GameOutput();
        server = new OrderServer();
        // payPurchase reads this per request, as backOnTheProgressDialogCancelsTheRequest shows by
        // changing it after the platform exists, so every order request goes to this test's fresh
        // server.
        Constants.mRequestURL = server.url();
        // These statics outlive each test, and loginBranches and
        // paidOrderIsPolledUntilTheServerSaysPaidOrFailed change them, so they are reset before
        // each platform is built.
        DkPlatform.mAccount = "player1";
        DkPlatform.mPayAnswersPaid = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        platform = new DuokuPlatform(activity);
    }

    @After
    public void tearDown() {
        server.stop();
        output.close();
    }

    @Test
    public void startHandsItselfToNativeCodeAndInitialisesTheSdk() {
        // The constructor alone prints setJavaObject exactly once and calls DkPlatform.init with
        // the settings that are checked below.
        assertEquals(List.of("setJavaObject"), output.lines("setJavaObject"));
        assertEquals(Constants.AppId, DkPlatform.mSettings.mAppid);
        assertEquals(Constants.AppKey, DkPlatform.mSettings.mAppkey);
        assertEquals(DkPlatformSettings.GameCategory.ONLINE_Game, DkPlatform.mSettings.mGameCategory);
        assertEquals(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE, DkPlatform.mSettings.mOrient);
    }

    @Test
    public void loginReportsSignedInAndAnswersThePlayer() throws Exception {
        signIn();
        assertEquals(List.of("nativeOnLoginDone 1"), output.lines("nativeOnLoginDone"));
        assertTrue(platform.isLogined());
        assertEquals("player1", platform.getUserName());
        // The token is a JSON object whose uid, appid and sessionid must equal the matching
        // getters, so a change to any getter also changes the token.
        JSONObject token = new JSONObject(platform.getToken());
        assertEquals("cnduokoo", token.getString("type"));
        assertEquals(platform.getUserId(), token.getString("uid"));
        assertEquals(platform.getAppId(), token.getString("appid"));
        assertEquals(platform.getSessionId(), token.getString("sessionid"));
        assertFalse(platform.getSessionId().isEmpty());
    }

    @Test
    public void loginBranches() {
        // With no account the SDK answers a failed login, which reaches the game as 0 and leaves
        // the player signed out.
        DkPlatform.mAccount = null;
        signIn();
        assertEquals(List.of("nativeOnLoginDone 0"), output.lines("nativeOnLoginDone"));
        assertFalse(platform.isLogined());

        DkPlatform.mAccount = "player1";
        signIn();
        assertTrue(platform.isLogined());
        dropStartedScreens();
        // Already signed in: no screen, and 1 again.
        signIn();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("nativeOnLoginDone 0", "nativeOnLoginDone 1", "nativeOnLoginDone 1"), output.lines("nativeOnLoginDone"));
    }

    @Test
    public void accountSwitchSignsOutAndDelaysTheNextLogin() {
        signIn();
        dropStartedScreens();
        // Fires the floating-window callback directly. State code 2005 is expected to sign the
        // player out and to report 2 on the next update().
        DkPlatform.mSuspendWindowCallBack.onResponse("{\"state_code\":2005}");
        platform.update();
        assertEquals(List.of("nativeOnLoginDone 1", "nativeOnLoginDone 2"), output.lines("nativeOnLoginDone"));
        assertFalse(platform.isLogined());

        platform.login();
        // The login after a switch is held back: no screen has started at 900 ms, and the
        // container screen has started by 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(DKContainerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        platform.update();
        assertTrue(platform.isLogined());
    }

    @Test
    public void logoutClearsThePlayer() {
        signIn();
        platform.logout();
        // The checks wait until the looper has run, so work that logout posts has taken effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(platform.isLogined());
        assertEquals("", platform.getUserId());
        assertEquals("", platform.getUserName());
        assertEquals("", platform.getSessionId());
    }

    @Test
    public void buyOpensThePayCenterWithTheServersOrderAndReportsItsFailure() {
        signIn();
        // Purchases here run with polling started: the first argument is 1 and the count is -1, as
        // in every test that does not test the count.
        platform.startPurchase(1, -1);
        platform.payPurchase("gem100", "100 gems", "6", "http://localhost/cb", platform.getUserId(), "gems", "1", "ud");
        // Runs only the first posted task, which is expected to show the progress dialog before
        // the order request has been answered.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("连接中...", shadowOf((ProgressDialog) dialog).getMessage());

        Intent payCenter = waitForPayCenter();
        // The pay center receives the order server's payId as cp_order_id, so this value is the id
        // that the server issued.
        String orderId = payCenter.getStringExtra("cp_order_id");
        assertEquals("6", payCenter.getStringExtra("cp_amount"));
        assertFalse(dialog.isShowing());
        String request = output.lines("order server: model=1").get(0);
        // The model=1 form must carry the product as itemid and an imei field with the URL-encoded
        // value shown.
        assertTrue(request, request.contains("itemid=gem100") && request.contains("imei=02%3A00%3A00%3A00%3A00%3A00"));

        platform.update();
        // The line reads nativeOnPayDone, result, productId, orderId and user data. The pay center
        // answered unpaid, so the result is 0, for example "nativeOnPayDone 0 gem100 10001 ud".
        assertEquals(List.of("nativeOnPayDone 0 gem100 " + orderId + " ud"), output.lines("nativeOnPayDone"));
    }

    @Test
    public void payPurchaseWhileSignedOutSendsNothing() {
        platform.payPurchase("gem100", "100 gems", "6", "http://localhost/cb", "", "gems", "1", "ud");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paidOrderIsPolledUntilTheServerSaysPaidOrFailed() {
        // A paid answer from the pay center does not end the order; the order stays open until a
        // model=2 poll returns a final status.
        DkPlatform.mPayAnswersPaid = true;
        signIn();
        platform.startPurchase(1, -1);
        String paid = buy("gem100");
        String failed = buy("gem500");
        waitFor(() -> polls(paid) >= 1 && polls(failed) >= 1);
        platform.update();
        // Both orders have been polled at least once while the server still said 0, and the game
        // has heard nothing.
        assertEquals(List.of(), output.lines("nativeOnPayDone"));

        // Status 1 must reach the game as result 1 and status 2 as result 0, each with its own
        // order id.
        server.setStatus(paid, 1);
        server.setStatus(failed, 2);
        waitFor(() -> output.lines("nativeOnPayDone").size() == 2);
        assertTrue(output.lines("nativeOnPayDone").contains("nativeOnPayDone 1 gem100 " + paid + " ud"));
        assertTrue(output.lines("nativeOnPayDone").contains("nativeOnPayDone 0 gem500 " + failed + " ud"));
    }

    @Test
    public void ordersSurviveARestart() {
        // The order was bought unpaid by an earlier instance, and the current instance finds it
        // through its reloaded history without signing in.
        String orderId = openOrders("gem100")[0];
        server.setStatus(orderId, 1);
        platform.startPurchase(1, -1);
        waitFor(() -> !output.lines("nativeOnPayDone").isEmpty());
        assertEquals(List.of("nativeOnPayDone 1 gem100 " + orderId + " ud"), output.lines("nativeOnPayDone"));
    }

    @Test
    public void startPurchasePollsEachRoundUntilCountEnds() throws Exception {
        String orderId = openOrders("gem100")[0];
        // A count of 3 allows exactly three poll rounds: 1.5 s after the third, the count of polls
        // for the order is still three.
        platform.startPurchase(1, 3);
        waitFor(() -> polls(orderId) == 3);
        Thread.sleep(1500);
        tick();
        assertEquals(3, polls(orderId));
    }

    @Test
    public void serverStatusFourDropsTheOrderAndThreeKeepsPolling() {
        String[] orders = openOrders("gem100", "gem500");
        // Status 4 should drop the order after one poll. Status 3, which the server also gives for
        // ids it never issued, keeps the order polled.
        server.setStatus(orders[0], 4);
        server.setStatus(orders[1], 3);
        platform.startPurchase(1, -1);
        waitFor(() -> polls(orders[1]) >= 3);
        assertEquals(1, polls(orders[0]));

        // Starting again must neither report the dropped order nor report the order that is still
        // open.
        platform.startPurchase(1, -1);
        tick();
        assertEquals(List.of(), output.lines("nativeOnPayDone"));
    }

    @Test
    public void stopPurchaseHoldsResultsAndStartPurchaseResendsThem() {
        String[] orders = openOrders("gem100", "gem500", "gem900");
        server.setStatus(orders[0], 1);
        platform.startPurchase(1, -1);
        waitFor(() -> output.lines("nativeOnPayDone").size() == 1);

        // After the stop, polling goes on but results are held: orders[1] becomes paid and the
        // game still has only one line.
        platform.stopPurchase();
        server.setStatus(orders[1], 1);
        // orders[2] stays open: its second poll from now follows the round that saw orders[1] paid.
        int polled = polls(orders[2]);
        waitFor(() -> polls(orders[2]) >= polled + 2);
        assertEquals(1, output.lines("nativeOnPayDone").size());

        // Restarting delivers the held orders[1] result and delivers orders[0] again, because
        // orders[0] was never finished, which gives three lines in all.
        platform.startPurchase(1, -1);
        tick();
        List<String> lines = output.lines("nativeOnPayDone");
        assertEquals(3, lines.size());
        assertEquals(2, lines.stream().filter(line -> line.contains(orders[0])).count());
        assertEquals(1, lines.stream().filter(line -> line.contains(orders[1])).count());
    }

    @Test
    public void finishPurchaseKeepsTheOrderOutOfTheReloadedHistory() {
        String[] orders = openOrders("gem100", "gem500");
        server.setStatus(orders[0], 1);
        server.setStatus(orders[1], 1);
        platform.startPurchase(1, -1);
        waitFor(() -> output.lines("nativeOnPayDone").size() == 2);
        // Only the finished order should be left out of what a new instance reloads.
        platform.finishPurchase(orders[0]);

        // The new instance reloads its history; only orders[1] comes back, so two earlier lines
        // plus one gives three.
        platform = new DuokuPlatform(activity);
        platform.startPurchase(1, -1);
        tick();
        List<String> lines = output.lines("nativeOnPayDone");
        assertEquals(3, lines.size());
        assertEquals("nativeOnPayDone 1 gem500 " + orders[1] + " ud", lines.get(2));
    }

    @Test
    public void orderServerErrorsToastNetworkError() {
        signIn();
        // An answer without payId: the server refuses a price that is not a whole number.
        platform.payPurchase("gem100", "100 gems", "6.00", "http://localhost/cb", platform.getUserId(), "gems", "1", "ud");
        waitFor(() -> "网络错误，请重试.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();

        // With the server stopped the connection is refused, and the same toast must appear, the
        // dialog must close and no pay center may open.
        server.stop();
        platform.payPurchase("gem100", "100 gems", "6", "http://localhost/cb", platform.getUserId(), "gems", "1", "ud");
        waitFor(() -> "网络错误，请重试.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        dropStartedScreens();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backOnTheProgressDialogCancelsTheRequest() throws Exception {
        signIn();
        dropStartedScreens();
        // Port 0 picks a free port. Nothing ever accepts on this socket, so the client's
        // connection waits in the backlog until try-with-resources closes the socket.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Takes the connection and never answers, until it is closed.
            Constants.mRequestURL = "http://127.0.0.1:" + silent.getLocalPort() + "/order";
            platform.payPurchase("gem100", "100 gems", "6", "http://localhost/cb", platform.getUserId(), "gems", "1", "ud");
            // Shows the progress dialog. cancel() then acts as Back would and must cancel the
            // pending order request.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // The request now fails; cancelled, it is no network error.
        Thread.sleep(300);
        tick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showToastAndOnDestroy() {
        // ShowToast takes effect at once, and onDestroy is expected to release the SDK, which
        // clears DkPlatform.mSettings.
        platform.ShowToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        platform.onDestroy();
        assertNull(DkPlatform.mSettings);
    }

    private void signIn() {
        // The SDK answers synchronously once the login screen starts. Idling runs that start, and
        // update() then delivers nativeOnLoginDone.
        platform.login();
        shadowOf(Looper.getMainLooper()).idle();
        platform.update();
    }

    /** Drops the screens started so far. */
    private void dropStartedScreens() {
        // Drains Robolectric's record of started screens so that later checks see only screens
        // started after this point.
        while (null != shadowOf(activity).getNextStartedActivity()) {
        }
    }

    /** Buys productId through the pay center and answers its order id. */
    private String buy(String productId) {
        platform.payPurchase(productId, productId, "6", "http://localhost/cb", platform.getUserId(), "gems", "1", "ud");
        return waitForPayCenter().getStringExtra("cp_order_id");
    }

    /** Buys each unpaid, then restarts: reloaded, the orders are open on the order server. */
    private String[] openOrders(String... productIds) {
        String[] orders = new String[productIds.length];
        for (int i = 0; i < productIds.length; ++i) {
            signIn();
            orders[i] = buy(productIds[i]);
            // Each order is bought unpaid by a signed-in instance and is left for a new one, which
            // reloads it as open. The platform left at the end has not signed in.
            platform = new DuokuPlatform(activity);
        }
        return orders;
    }

    private Intent waitForPayCenter() {
        Intent[] payCenter = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Drains every screen started so far, since login and other screens may come before
            // the pay center, and keeps the pay-center intent.
            while (null != (intent = shadowOf(activity).getNextStartedActivity())) {
                if (intent.getComponent().getClassName().equals(DKPaycenterActivity.class.getName())) {
                    payCenter[0] = intent;
                }
            }
            return null != payCenter[0];
        });
        return payCenter[0];
    }

    /** model=2 requests that asked for orderId */
    private int polls(String orderId) {
        int n = 0;
        for (String line : output.lines("order server: model=2")) {
            // %2C is the URL-encoded comma, so orderId must appear as a whole item of payIds. For
            // example, payIds=10001%2C10002 counts for both ids, while payIds=100011 does not
            // count for 10001.
            if (line.matches(".*payIds=(.*%2C)?" + orderId + "(%2C.*)?")) {
                ++n;
            }
        }
        return n;
    }

    /** One game frame: the main thread runs what is due, then update(). */
    private void tick() {
        // Idling runs the answers that workers have posted, and update() then passes them to the
        // game, in that order.
        shadowOf(Looper.getMainLooper()).idle();
        platform.update();
    }

    /** Ticks frames until done holds, for at most 10 s. */
    private void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 20 ms sleep plus a tick, about 10 s. The final assert fails the
        // test when the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            tick();
        }
        assertTrue(done.getAsBoolean());
    }
}
