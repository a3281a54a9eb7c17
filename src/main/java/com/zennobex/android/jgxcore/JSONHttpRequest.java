/*
 * Runs form-encoded HTTP POSTs on a fixed thread pool, parses each response body as JSON into a
 * JSONHttpRequestStub, and reports the outcome to the stub's listener on the main thread.
 * request() returns the stub at once. A worker fills the stub, then posts a task to the main
 * looper, and that task calls OnJSONRequestDone or OnJSONRequestError. If cancel() has already
 * run, the task calls neither. Both that task and cancel() test and set the stub's mFinished on
 * the main thread, which keeps each request to at most one callback.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * POSTs form parameters on worker threads and parses the answer as JSON. Listeners are called on
 * the main thread.
 */
public class JSONHttpRequest {

    /**
     * Fixed at threadCount workers; requests beyond that wait in the pool's queue until a worker
     * is free.
     */
    private ExecutorService mExecutor = null;

    /**
     * Bound to the main looper, so tasks posted from workers run on the main thread whichever
     * thread built this object.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param threadCount
     *            : how many requests may run at once
     */
    public JSONHttpRequest(Context context, int threadCount) {
        mExecutor = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * Returns at once; the listener learns the end on the main thread.
     */
    public JSONHttpRequestStub request(final String url, final List<NameValuePair> params, JSONHttpRequestListener listener, Object userData) {
        final JSONHttpRequestStub stub = new JSONHttpRequestStub();
        stub.mListener = listener;
        stub.mUserData = userData;

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when no response arrives, for example on a refused connection, and the
                // listener then receives -1 as errCode.
                int status = -1;
                // Each request builds its own client, which is why the finally block shuts its
                // connection manager once the request ends.
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpPost post = new HttpPost(url);
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    HttpResponse response = client.execute(post);
                    // The status is taken before the body is parsed, so a parse failure keeps it:
                    // a 200 with a body that is not JSON still reaches OnJSONRequestDone, with
                    // both answers null.
                    status = response.getStatusLine().getStatusCode();
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // A value that is neither an object nor an array, such as a bare number, also
                    // leaves both answers null.
                    Object json = new JSONTokener(body).nextValue();
                    if (json instanceof JSONObject) {
                        stub.mJSONObject = (JSONObject) json;
                    } else if (json instanceof JSONArray) {
                        stub.mJSONArray = (JSONArray) json;
                    }
                } catch (Exception e) {
                    // A body that is not JSON leaves both answers null.
                } finally {
                    client.getConnectionManager().shutdown();
                }

                final int errCode = status;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // cancel() may have run between the post and this task. The answer is then
                        // dropped, although the HTTP exchange itself was not interrupted.
                        if (stub.mFinished) {
                            return;
                        }
                        stub.mFinished = true;
                        if (200 == errCode) {
                            stub.mListener.OnJSONRequestDone(stub);
                        } else {
                            stub.mListener.OnJSONRequestError(stub, errCode);
                        }
                    }
                });
            }
        });

        return stub;
    }

    /**
     * Called on the main thread. The listener hears OnJSONRequestCancel at once, and nothing more
     * of this request.
     */
    public void cancel(JSONHttpRequestStub stub) {
        // Shares mFinished with the posted task without locking, so this must run on the main
        // thread like that task.
        if (!stub.mFinished) {
            stub.mFinished = true;
            stub.mListener.OnJSONRequestCancel(stub);
        }
    }
}
