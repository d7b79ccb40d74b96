/*
 * Turns a pin code into a receiver entry with one cloud lookup. resolve sends the trimmed code
 * through AsyncManager, together with the app key, token and the user id from Session.getUID64.
 * The callback parses the answer into a LelinkServiceInfo holding a single online TYPE_IM
 * BrowserInfo. Both the empty-code path and the request callback call the listener whenever one is
 * given.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.IPinCodeListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Looks a receiver's pin code up in the cloud (CloudAPI.sPinCode). The answer's receiver comes
 * back as a cloud (type 4) entry, which connects over the cloud channel by its uid; the listener
 * gets 1 with it, or 0 with null for an unknown code or a failed lookup, on the main thread.
 */
public class PinCodeResolver {
    private static final String TAG = "PinCodeResolver";

    public static void resolve(Context context, final String code, final IPinCodeListener listener) {
        // A null or empty code is answered at once, on the caller's thread, with 0 and no request.
        if (TextUtils.isEmpty(code)) {
            LeLog.w(TAG, "resolve empty pin code");
            if (listener != null) {
                listener.onParceResult(0, null);
            }
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        // Only the code is trimmed: " 123456 " is sent as "123456".
        params.put("code", code.trim());
        params.put("appid", Session.getInstance().appKey);
        params.put("uid", Session.getInstance().getUID64());
        params.put("token", Session.getInstance().token);
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sPinCode, HapplayUtils.getMapParams(params));
        AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter result) {
                LelinkServiceInfo info = null;
                if (result.out.resultType == AsyncHttpParameter.Out.RESULT_SUCCESS) {
                    info = parse((String) result.out.getResult());
                }
                LeLog.i(TAG, "pin code " + code + " -> " + info);
                if (listener != null) {
                    // The result code follows from info alone: any parse that returns an entry
                    // gives 1.
                    listener.onParceResult(info == null ? 0 : 1, info);
                }
            }
        });
    }

    /**
     * {"status":200,"data":{"u":uid,"name":name,"ip":ip}}; anything else gives null.
     */
    private static LelinkServiceInfo parse(String answer) {
        try {
            JSONObject object = new JSONObject(answer);
            JSONObject data = object.optJSONObject(Constant.KEY_DATA);
            // Status 200, a data object and a non-empty "u" are all required, while name and ip
            // may be missing. Example: {"status":200,"data":{"u":"10001"}} gives uid 10001, an
            // empty name and a null IP.
            if (object.optInt(Constant.KEY_STATUS) != 200 || data == null
                    || TextUtils.isEmpty(data.optString("u"))) {
                return null;
            }
            BrowserInfo browserInfo = new BrowserInfo(Constant.CREATE_TYPE_PIN_CODE, BrowserInfo.TYPE_IM);
            browserInfo.setUid(data.optString("u"));
            browserInfo.setName(data.optString("name"));
            browserInfo.setIp(data.optString("ip", null));
            // Marked online at once, so isOnLine on the returned entry is true without any
            // browsing.
            browserInfo.setOnLine(true);
            // The uid is repeated in the extras under "u", the same way updateBySyncJSONObject
            // builds cloud entries.
            browserInfo.getExtras().put("u", browserInfo.getUid());
            return new LelinkServiceInfo(browserInfo);
        } catch (JSONException e) {
            LeLog.w(TAG, e);
            return null;
        } catch (RuntimeException e) {
            LeLog.w(TAG, e);
            return null;
        }
    }
}
