/*
 * Checks JSONHttpRequest against an OrderServer with two workers. The listener records each
 * callback as a string in heard. That list is only touched on the test's main thread while it
 * idles the looper, so no locking is needed.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennobex.android.duoku.OrderServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONHttpRequestTest {
    private OrderServer server;
    private JSONHttpRequest request;
    private final List<String> heard = new ArrayList<>();

    private final JSONHttpRequestListener listener = new JSONHttpRequestListener() {
        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub requestStub) {
            heard.add("done");
        }

        @Override
        public void OnJSONRequestError(JSONHttpRequestStub requestStub, int errCode) {
            heard.add("error " + errCode);
        }

        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub requestStub) {
            heard.add("cancel");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new OrderServer();
        request = new JSONHttpRequest(RuntimeEnvironment.getApplication(), 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void errorStatusAndRefusedConnectionReachOnJSONRequestError() throws Exception {
        // model=9 is neither 1 nor 2, so the server answers 400. Once the server is stopped the
        // connection is refused, no status arrives, and errCode stays -1.
        request.request(server.url(), params("9"), listener, null);
        waitForAnswer();
        server.stop();
        request.request(server.url(), params("2"), listener, null);
        waitForAnswer();
        assertEquals(List.of("error 400", "error -1"), heard);
    }

    @Test
    public void cancelledRequestHearsCancelOnlyOnce() throws Exception {
        JSONHttpRequestStub stub = request.request(server.url(), params("2"), listener, null);
        // The answer is posted to the main thread but not yet delivered.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); ++i) {
            Thread.sleep(10);
        }
        // The second cancel finds mFinished set and does nothing. Idling then runs the posted
        // answer, which is also dropped, leaving only "cancel".
        request.cancel(stub);
        request.cancel(stub);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), heard);
    }

    /**
     * Builds the two form fields that OrderServer reads. The model value picks which answer the
     * server gives.
     */
    private static List<NameValuePair> params(String model) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("model", model));
        params.add(new BasicNameValuePair("payIds", "1"));
        return params;
    }

    /**
     * Returns after one more callback or about 5 s. It asserts nothing, so a timeout shows up in
     * the caller's assertEquals.
     */
    private void waitForAnswer() throws InterruptedException {
        int before = heard.size();
        for (int i = 0; i < 500 && heard.size() == before; ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
