// Stand-in for the okhttputils library (not served by any registry): only the members this app calls.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/** What a request does with its response; onError and onResponse run on the main thread. */
public abstract class Callback<T> {

    /** Runs on OkHttp's thread; whatever it throws goes to onError. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    /** Download progress from 0 to 1, on the main thread. */
    public void inProgress(float progress, long total, int id) {
    }
}
