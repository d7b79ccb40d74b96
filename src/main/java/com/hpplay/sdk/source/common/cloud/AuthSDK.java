/*
 * Builds a signed form POST from the app's credentials and the device ids in Session, sends it
 * through AsyncManager, and turns the answer into stored credentials or a failure. init sends the
 * request, and onAuthResult handles the answer when it arrives. Each answer reaches every listener
 * registered by then, as exactly one of onAuthSuccess or onAuthFailed.
 */
package com.hpplay.sdk.source.common.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks the app key with the licence server (CloudAPI.sAuth). init only sends the request; the
 * answer arrives later on the main thread, so listeners added right after init still get it.
 * Only an answer with status 200 and both a tid and a token counts as success; they go into
 * Session. Anything else (refusal, error, no answer) is a failure and leaves Session as it was.
 */
public class AuthSDK {
    private static final String TAG = "AuthSDK";
    private final Context context;
    /**
     * A copy-on-write list lets listeners be added while an answer is being delivered without
     * breaking that loop; a listener added twice is called twice.
     */
    private final List<AuthListener> listeners = new CopyOnWriteArrayList<>();

    public AuthSDK(Context context) {
        this.context = context;
    }

    /**
     * A null listener is ignored.
     */
    public void addAuthListener(AuthListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void init(String appKey, String appSecret, String appVersion) {
        long ts = System.currentTimeMillis();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appid", appKey);
        params.put("v", Constant.AUTH_PROTOCOL_VER);
        params.put("version", appVersion);
        params.put("uid", Session.getInstance().getUID64());
        params.put("hid", Session.getInstance().getHID());
        params.put("pkg", context == null ? "" : context.getPackageName());
        // The ts sent in the form and the ts in the signature are the same value, taken once
        // above.
        params.put("ts", String.valueOf(ts));
        // The secret itself is never sent, only a signature over key, time and secret.
        params.put("sign", HapplayUtils.md5Digest(appKey + ts + appSecret));
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sAuth, HapplayUtils.getFormParams(params));
        parameter.in.requestMethod = AsyncHttpParameter.In.METHOD_POST;
        parameter.in.requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        LeLog.i(TAG, "auth appid:" + appKey);
        AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter result) {
                onAuthResult(result);
            }
        });
    }

    /**
     * tid and token stay null unless every check passes: transport success, parseable JSON, status
     * 200 and a data object.
     */
    private void onAuthResult(AsyncHttpParameter result) {
        String tid = null;
        String token = null;
        if (result.out.resultType == AsyncHttpParameter.Out.RESULT_SUCCESS) {
            try {
                JSONObject answer = new JSONObject((String) result.out.getResult());
                JSONObject data = answer.optJSONObject(Constant.KEY_DATA);
                if (answer.optInt(Constant.KEY_STATUS) == 200 && data != null) {
                    // optString with a null fallback keeps a missing key null instead of turning
                    // it into text, so it fails the emptiness check below.
                    tid = data.optString("tid", null);
                    token = data.optString("token", null);
                }
            } catch (JSONException e) {
                LeLog.w(TAG, e);
            } catch (RuntimeException e) {
                LeLog.w(TAG, e);
            }
        }
        // One empty value is enough to fail, e.g. a 200 answer with a tid but no token; Session is
        // not touched then.
        if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(token)) {
            LeLog.w(TAG, "auth failed, code " + result.out.responseCode + " " + result.out.getResult());
            for (AuthListener listener : listeners) {
                listener.onAuthFailed();
            }
            return;
        }
        LeLog.i(TAG, "auth success tid:" + tid);
        // Both values are written before any listener runs, so a listener can read them from
        // Session right away.
        Session.getInstance().tid = tid;
        Session.getInstance().token = token;
        for (AuthListener listener : listeners) {
            listener.onAuthSuccess();
        }
    }
}
