// Stand-in for the okhttputils library (not served by any registry): only the members this app calls.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** A built request, sent by execute(). */
public class RequestCall {

    private final Request request;

    RequestCall(Request request) {
        this.request = request;
    }

    /**
     * Sends the request in the background. parseNetworkResponse runs on OkHttp's thread; onError
     * and onResponse run on the main thread. A status outside 2xx is an error. A cancelled call
     * reports nothing. The id is always 0.
     */
    public <T> void execute(final Callback<T> callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        final Call call = utils.client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(utils, call, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postError(utils, call,
                                new IOException("request failed, response's code is : " + response.code()),
                                callback);
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, 0);
                    utils.mainHandler.post(() -> {
                        // Unlike okhttputils, which reports a call that was cancelled before its
                        // response as an onError, this stub drops both the result and the error of
                        // a cancelled call.
                        if (!call.isCanceled()) {
                            callback.onResponse(result, 0);
                        }
                    });
                } catch (Exception e) {
                    postError(utils, call, e, callback);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void postError(OkHttpUtils utils, final Call call, final Exception e,
                                  final Callback<?> callback) {
        utils.mainHandler.post(() -> {
            if (!call.isCanceled()) {
                callback.onError(call, e, 0);
            }
        });
    }
}
