/*
 * Receives the end of each JSONHttpRequest call on the main thread. Because of the stub's
 * mFinished flag, at most one of the three methods is called per request.
 */
package com.zennobex.android.jgxcore;

/**
 * Told on the main thread how a request of JSONHttpRequest ended, once per request.
 */
public interface JSONHttpRequestListener {
    /** HTTP 200; the answer is in requestStub.mJSONObject or requestStub.mJSONArray. */
    void OnJSONRequestDone(JSONHttpRequestStub requestStub);

    /** errCode: the HTTP status, or -1 when nothing answered. */
    void OnJSONRequestError(JSONHttpRequestStub requestStub, int errCode);

    /**
     * Called from cancel() only, and before any other callback for that request.
     */
    void OnJSONRequestCancel(JSONHttpRequestStub requestStub);
}
