/*
 * Runs one ad request per instance and reports back through an IAPICallbackListener. start builds
 * form parameters from data and Session, marks the handler running and posts the request through
 * AsyncManager. The callback clears running, parses the answer into AdInfo objects, reports each
 * one to SourceDataReport and passes the list on. running and released are the only state shared
 * between the caller and the callback.
 */
package com.hpplay.sdk.source.browse.handler;

import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.IAPICallbackListener;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One interactive-ad request (option 65539): the ad positions in data are asked of the ad server
 * (CloudAPI.sInteractAd), and the listener gets onResult(65539, List<AdInfo>) with the ads the
 * answer holds, or null when the request fails. Each ad received is reported. Idle before start
 * and again once the answer has been handled; release drops an answer still to come.
 */
public class InteractHandler {
    private static final String TAG = "InteractHandler";
    public static final int OPTION_INTERACT = 65539;
    private final IAPICallbackListener listener;
    private final List data;
    private boolean running;
    private boolean released;

    public InteractHandler(IAPICallbackListener listener, List data) {
        this.listener = listener;
        this.data = data;
    }

    public boolean isIdle() {
        return !running;
    }

    public void start() {
        StringBuilder positions = new StringBuilder();
        // Positions are joined with commas in list order, using each element's toString: [1, 2, 5]
        // gives "1,2,5". An empty list sends an empty string.
        for (Object position : data) {
            if (positions.length() > 0) {
                positions.append(',');
            }
            positions.append(position);
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("positions", positions.toString());
        params.put("appid", String.valueOf(Session.getInstance().appKey));
        params.put("uid", Session.getInstance().getUID64());
        params.put("v", String.valueOf(Constant.AD_PROTOCOL_VER));
        // Set before the request is posted, so isIdle is false from here until the callback or
        // release clears it.
        running = true;
        AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(CloudAPI.sInteractAd, HapplayUtils.getFormParams(params)),
                new AsyncHttpRequestListener() {
                    @Override
                    public void onRequestResult(AsyncHttpParameter result) {
                        // Cleared before the released check, so even a dropped answer leaves the
                        // handler idle.
                        running = false;
                        if (released) {
                            return;
                        }
                        List<AdInfo> ads = null;
                        if (result.out.resultType == AsyncHttpParameter.Out.RESULT_SUCCESS) {
                            ads = parse((String) result.out.getResult());
                        }
                        LeLog.i(TAG, "interact ads:" + (ads == null ? null : ads.size()));
                        listener.onResult(OPTION_INTERACT, ads);
                    }
                });
    }

    /**
     * Marks the handler released and idle. A request already posted still completes, but its
     * callback stops before parsing or calling the listener.
     */
    public void release() {
        released = true;
        running = false;
    }

    /**
     * {"status":200,"data":{"ads":[{"position","creativeId","url","duration","proofId"}]}}.
     */
    private List<AdInfo> parse(String answer) {
        try {
            JSONObject object = new JSONObject(answer);
            JSONObject body = object.optJSONObject(Constant.KEY_DATA);
            // A non-200 status or a missing data object yields null. A 200 answer without an "ads"
            // array yields an empty list, so the listener can tell a failure from having no ads.
            if (object.optInt(Constant.KEY_STATUS) != 200 || body == null) {
                return null;
            }
            List<AdInfo> ads = new ArrayList<>();
            JSONArray array = body.optJSONArray("ads");
            for (int i = 0; array != null && i < array.length(); i++) {
                // An element that is not an object throws JSONException. The whole answer then
                // becomes null, even though ads before it were already reported.
                JSONObject ad = array.getJSONObject(i);
                // Ads without a URL are skipped and not reported.
                if (TextUtils.isEmpty(ad.optString("url"))) {
                    continue;
                }
                AdInfo info = new AdInfo(ad.optInt("creativeId"), ad.optString("url"),
                        ad.optInt("duration"), ad.optString("proofId"));
                ads.add(info);
                // The position is read both as a number and as text; a non-numeric position gives
                // 0 as the number.
                SourceDataReport.getInstance().onInteractiveAdRequestSuccess(ad.optInt("position"),
                        info.getCreativeId(), ad.optString("position"), info.getProofId());
            }
            return ads;
        } catch (JSONException e) {
            LeLog.w(TAG, e);
            return null;
        }
    }
}
