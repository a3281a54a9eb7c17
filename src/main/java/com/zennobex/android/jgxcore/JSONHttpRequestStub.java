/*
 * Carries one JSONHttpRequest call. A worker writes the parsed answer and the main-thread listener
 * reads it; mUserData comes back to the caller as given, while mListener and mFinished are
 * package-private and set only by JSONHttpRequest.
 */
package com.zennobex.android.jgxcore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request of JSONHttpRequest: its answer and the caller's user data.
 */
public class JSONHttpRequestStub {
    /** the answer when it is a JSON object, else null */
    public JSONObject mJSONObject = null;

    /** the answer when it is a JSON array, else null */
    public JSONArray mJSONArray = null;

    public Object mUserData = null;

    JSONHttpRequestListener mListener = null;

    /** the listener has been told; touched on the main thread only */
    boolean mFinished = false;
}
