/*
 * Builds and fires the sender's analytics reports as fire-and-forget HTTP requests. Each public
 * report method packs its arguments into an ordered map and calls send. send puts the common
 * session fields first, adds the report fields after them and posts the form asynchronously; the
 * only handling of the response is a warning log on failure. The singleton also keeps the login
 * time, which login sets and logout clears, and which RelationHandler reads for its relation
 * report. The id helpers only make random ids and send nothing.
 */
package com.hpplay.sdk.source.common.cloud;

import android.content.Context;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends the data reports to the report server (CloudAPI.sDataReport): one form POST per report,
 * its kind in "et", the session fields every report carries, then the report's own fields under
 * the names of the parameters they come from. Nothing is reported back to the caller.
 */
public class SourceDataReportImpl {
    private static final String TAG = "SourceDataReportImpl";
    /**
     * Created lazily under the class lock in getInstance; every caller shares this one object.
     */
    private static SourceDataReportImpl sInstance;
    private Context context;
    /**
     * Time of the last login report in ms; 0 while logged out.
     */
    private long loginTime;

    private SourceDataReportImpl() {
    }

    public static synchronized SourceDataReportImpl getInstance() {
        if (sInstance == null) {
            sInstance = new SourceDataReportImpl();
        }
        return sInstance;
    }

    public static void initDataReport(Context context) {
        // Stores the application context rather than the one passed in, so a short-lived context
        // is not held; a null context throws here.
        getInstance().context = context.getApplicationContext();
    }

    /**
     * A new id for one push of the given media uri.
     */
    public String createUri(String uri) {
        // The random UUID makes every call unique, so the same uri pushed twice gets two different
        // ids; the result is what HapplayUtils.md5Digest makes of the joined text.
        return HapplayUtils.md5Digest(uri + "|" + UUID.randomUUID());
    }

    /**
     * A new id for one mirror session.
     */
    public String createMirrorUri() {
        // Just createUri with a fixed text, so each mirror session still gets a different id.
        return createUri("mirror");
    }

    /**
     * Every call gives a new id, so each connect, push or browse result is its own session.
     */
    public String getSessionId() {
        // 32 hex characters: the 36-character text of a random UUID without its four hyphens.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void login(String version) {
        // Set before sending, so getLoginTime reflects the login even if the report itself fails.
        loginTime = System.currentTimeMillis();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("version", version);
        send("login", fields);
    }

    public void logout() {
        Map<String, String> fields = new LinkedHashMap<>();
        // Seconds since login, or 0 when there was none.
        fields.put("duration", String.valueOf(loginTime == 0 ? 0 : (System.currentTimeMillis() - loginTime) / 1000));
        // Cleared before sending, so a second logout in a row reports 0 instead of the same span
        // again.
        loginTime = 0;
        send("logout", fields);
    }

    public void onConnect(int cs, long connectDuration, int sn, String desc) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("cs", String.valueOf(cs));
        // connectDuration is passed on as given; its unit is whatever the caller measured in.
        fields.put("connectDuration", String.valueOf(connectDuration));
        fields.put("sn", String.valueOf(sn));
        fields.put("desc", desc);
        send("connect", fields);
    }

    public void onPushStart(String sessionId, int pt, int protocol) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("sessionId", sessionId);
        fields.put("pt", String.valueOf(pt));
        fields.put("protocol", String.valueOf(protocol));
        send("push_start", fields);
    }

    public void onMirrorStart(String sessionId, String playId, int type) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("sessionId", sessionId);
        fields.put("playId", playId);
        fields.put("type", String.valueOf(type));
        send("mirror_start", fields);
    }

    public void onMirrorSend(String sessionId, String playId, int protocol, int result, String desc, String from) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("sessionId", sessionId);
        fields.put("playId", playId);
        fields.put("protocol", String.valueOf(protocol));
        fields.put("result", String.valueOf(result));
        fields.put("desc", desc);
        fields.put("from", from);
        send("mirror", fields);
    }

    public void onPushSend(String sessionId, int protocol, int result, String desc, String playId) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("sessionId", sessionId);
        fields.put("protocol", String.valueOf(protocol));
        fields.put("result", String.valueOf(result));
        fields.put("desc", desc);
        fields.put("playId", playId);
        send("push", fields);
    }

    public void onDlnaPushSend(String sessionId, int protocol, String rpid, String desc, int result) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("sessionId", sessionId);
        fields.put("protocol", String.valueOf(protocol));
        fields.put("rpid", rpid);
        fields.put("desc", desc);
        fields.put("result", String.valueOf(result));
        send("dlna_push", fields);
    }

    public void relation(String ulst, String dlst, double loginTime, double durationTime) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("ulst", ulst);
        fields.put("dlst", dlst);
        // The times arrive in seconds as doubles and go out as Java's double text, e.g. 60.5 or
        // 5.0.
        fields.put("loginTime", String.valueOf(loginTime));
        fields.put("durationTime", String.valueOf(durationTime));
        send("relation", fields);
    }

    public void onSubAdEvent(String callingPpi, String addingPpi, String sequence, String localId, String proofId) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("callingPpi", callingPpi);
        fields.put("addingPpi", addingPpi);
        fields.put("sequence", sequence);
        fields.put("localId", localId);
        fields.put("proofId", proofId);
        send("sub_ad", fields);
    }

    public void onPushStartForInteractiveAd(String playId) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("playId", playId);
        send("ad_push_start", fields);
    }

    public void onInteractiveAdRequestSuccess(int callingPpi, int creativeId, String addingPpi, String proofId) {
        Map<String, String> fields = new LinkedHashMap<>();
        // The int ids are sent as their decimal text, and the string ids are sent as given.
        fields.put("callingPpi", String.valueOf(callingPpi));
        fields.put("creativeId", String.valueOf(creativeId));
        fields.put("addingPpi", addingPpi);
        fields.put("proofId", proofId);
        send("ad_request", fields);
    }

    public void onInteractiveAdEvent(int callingPpi, int creativeId, int sequence, String localId, int duration, int closedId, String proofId) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("callingPpi", String.valueOf(callingPpi));
        fields.put("creativeId", String.valueOf(creativeId));
        fields.put("sequence", String.valueOf(sequence));
        fields.put("localId", localId);
        fields.put("duration", String.valueOf(duration));
        fields.put("closedId", String.valueOf(closedId));
        fields.put("proofId", proofId);
        send("ad_event", fields);
    }

    /**
     * A user-behaviour record: code "608" is the push button, "609" the browse result.
     */
    public void userBehaviorSend(String screenId, String code, String buttonName, String playId) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("screenId", screenId);
        fields.put("code", code);
        fields.put("buttonName", buttonName);
        fields.put("playId", playId);
        send("behavior", fields);
    }

    /**
     * Builds one form in a fixed order: et and the protocol version, then the app and device ids,
     * then ts, then the report's own fields.
     */
    private void send(String event, Map<String, String> fields) {
        Session session = Session.getInstance();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("et", event);
        params.put("v", Constant.DATAREPORT_PROTOCOL_VER);
        params.put("appid", session.appKey);
        params.put("uid", session.getUID64());
        params.put("hid", session.getHID());
        // tid is only filled in by a successful AuthSDK answer, so reports sent before that carry
        // whatever Session held at the time.
        params.put("tid", session.tid);
        params.put("tuid", session.tUid);
        // ts is the send time of this report, separate from any time inside its fields.
        params.put("ts", String.valueOf(System.currentTimeMillis()));
        // putAll comes last, so a report field with the same key as a common one would replace it;
        // none of the current reports uses such a key.
        params.putAll(fields);
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sDataReport, HapplayUtils.getFormParams(params));
        parameter.in.requestMethod = AsyncHttpParameter.In.METHOD_POST;
        parameter.in.requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        LeLog.d(TAG, "report " + event + " " + fields);
        // Runs asynchronously; the listener only logs failures, so a lost report is never retried
        // and the caller never hears of it.
        AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter result) {
                if (result.out.resultType != AsyncHttpParameter.Out.RESULT_SUCCESS) {
                    LeLog.w(TAG, "report " + event + " failed, code " + result.out.responseCode);
                }
            }
        });
    }
}
