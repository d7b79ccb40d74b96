/*
 * Picks and starts one link service per attempt for a single device. It prefers Lelink, using the
 * v2 service when the "vv" extra is "2", then DLNA, then IM. Each service gets a failed listener
 * that moves to the next type present in the device's entry map. A disconnect goes to the connect
 * listener only when no type is left. If no Lelink entry is known at start, a message 3 s later
 * selects again once a Lelink entry has appeared. setServiceInfo and setConnectListener must be
 * called before start().
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;

import java.util.Map;

/*
 依次选择乐联、DLNA、IM方式进行连接，连接失败之后改用下一种方式，
 都失败则把断开的消息抛给上一层。
 */
public class LinkServiceController {

    private static final String TAG = "LinkServiceController";
    private static final int MSG_RETRY_LELINK = 10;
    private LelinkServiceInfo serviceInfo;
    private IConnectListener connectListener;
    private Context context;
    private Handler handler;
    /**
     * linkType and currentBrowserInfo hold the chosen type and its entry. selectLinkType and the
     * failed listeners write them, and connect() reads them.
     */
    private int linkType;
    private Map<Integer, BrowserInfo> browserInfos;
    private BrowserInfo currentBrowserInfo;

    public LinkServiceController(Context context) {
        this.context = context;
        // The handler is bound to the main looper, and MSG_RETRY_LELINK is the only message sent
        // to it.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 乐联服务稍后才被发现时重新选择连接方式
                if (browserInfos != null && browserInfos.get(BrowserInfo.TYPE_LELINK) != null) {
                    // selectLinkType then finds the Lelink entry and connects again through it. If
                    // there is still no Lelink entry, the message does nothing.
                    selectLinkType();
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * The device's connect flag is cleared before onDisconnect is called with 212010 and the error
     * code from the failing service.
     */
    private void notifyDisconnect(int error) {
        if (connectListener != null) {
            serviceInfo.setConnect(false);
            connectListener.onDisconnect(serviceInfo, 212010, error);
        }
    }

    // 连接 V2版本
    private void connectV2() {
        // Each attempt builds a new service. The controller keeps no reference to it; the service
        // registers itself in the pool on success.
        LelinkService lelinkService = new LelinkV2LinkService();
        lelinkService.setServiceInfo(serviceInfo);
        lelinkService.setContext(context);
        lelinkService.setConnectListener(connectListener);
        lelinkService.setFailedListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int error) {
                // After a Lelink failure, DLNA is tried first and IM second. The same order
                // applies to the classic Lelink service below.
                currentBrowserInfo = browserInfos.get(BrowserInfo.TYPE_DLNA);
                if (currentBrowserInfo != null) {
                    linkType = Constant.LINK_TYPE_DLNA;

                    connect();
                } else {
                    currentBrowserInfo = browserInfos.get(BrowserInfo.TYPE_IM);
                    if (currentBrowserInfo != null) {
                        linkType = Constant.LINK_TYPE_PUBLIC;
                        connect();
                    } else
                        notifyDisconnect(error);
                }
            }
        });
        lelinkService.startConnect();
    }

    // 连接LELINK
    private void connectLelink() {
        LelinkService lelinkService = new LelinkLinkService();
        lelinkService.setServiceInfo(serviceInfo);
        lelinkService.setContext(context);
        lelinkService.setConnectListener(connectListener);
        lelinkService.setFailedListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int error) {
                currentBrowserInfo = browserInfos.get(BrowserInfo.TYPE_DLNA);
                if (currentBrowserInfo != null) {
                    linkType = Constant.LINK_TYPE_DLNA;

                    connect();
                } else {
                    currentBrowserInfo = browserInfos.get(BrowserInfo.TYPE_IM);
                    if (currentBrowserInfo != null) {
                        linkType = Constant.LINK_TYPE_PUBLIC;
                        connect();
                    } else
                        notifyDisconnect(error);
                }
            }
        });
        lelinkService.startConnect();
    }

    // 连接DLNA
    private void connectDlna() {
        LelinkService lelinkService = new DlnaLinkService();
        lelinkService.setContext(context);
        lelinkService.setServiceInfo(serviceInfo);
        lelinkService.setFailedListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int error) {
                // After a DLNA failure, only IM remains to try.
                currentBrowserInfo = browserInfos.get(BrowserInfo.TYPE_IM);
                if (currentBrowserInfo != null) {
                    linkType = Constant.LINK_TYPE_PUBLIC;
                    connect();
                } else {
                    LeLog.i(TAG, "dlna onConnectFailed im connect failed");
                    notifyDisconnect(error);
                }
            }
        });
        lelinkService.setConnectListener(connectListener);
        lelinkService.startConnect();
    }

    // 连接IM
    private void connectIm() {
        LelinkService lelinkService = new IMLinkService();
        lelinkService.setServiceInfo(serviceInfo);
        lelinkService.setContext(context);
        lelinkService.setFailedListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int error) {
                LeLog.i(TAG, "im onConnectFailed im connect failed ");
                // IM is the last choice, so its failure goes straight to the connect listener.
                notifyDisconnect(error);
            }
        });
        lelinkService.setConnectListener(connectListener);
        lelinkService.startConnect();
    }

    /**
     * 开始连接
     */
    public void start() {
        this.browserInfos = serviceInfo.getBrowserInfos();
        if (browserInfos != null) {
            currentBrowserInfo = browserInfos.get(BrowserInfo.TYPE_LELINK);
            // A pending retry is cleared first, so repeated start() calls keep at most one retry
            // queued.
            handler.removeMessages(MSG_RETRY_LELINK);
            if (currentBrowserInfo == null) {
                handler.sendEmptyMessageDelayed(MSG_RETRY_LELINK, 3000);
            }
            selectLinkType();
        }
    }

    public void setConnectListener(IConnectListener l) {
        connectListener = l;
    }

    public void setServiceInfo(LelinkServiceInfo info) {
        this.serviceInfo = info;
    }

    // 选择连接方式
    public void selectLinkType() {
        if (browserInfos != null) {
            currentBrowserInfo = browserInfos.get(BrowserInfo.TYPE_LELINK);
            if (currentBrowserInfo != null) {
                // Only a "vv" equal to "2" selects the v2 service. A missing value or any other
                // string selects the classic Lelink service.
                String version = currentBrowserInfo.getExtras().get("vv");
                if (!TextUtils.isEmpty(version)
                        && TextUtils.equals(version, "2")) {
                    linkType = Constant.LINK_TYPE_NEW_LELINK;
                } else {
                    linkType = Constant.LINK_TYPE_LELINK;
                }
            } else {
                currentBrowserInfo = browserInfos.get(BrowserInfo.TYPE_DLNA);
                if (currentBrowserInfo != null) {
                    linkType = Constant.LINK_TYPE_DLNA;
                } else {
                    currentBrowserInfo = browserInfos.get(BrowserInfo.TYPE_IM);
                    if (currentBrowserInfo != null) {
                        linkType = Constant.LINK_TYPE_PUBLIC;
                    }
                }
            }
        }
        // connect() acts on whatever linkType holds. If no entry was found, linkType is left
        // unchanged from before.
        connect();
    }

    // 开始连接
    protected void connect() {
        if (linkType == Constant.LINK_TYPE_LELINK) {
            // The log reads the name from currentBrowserInfo, which selectLinkType or a failed
            // listener has set to the chosen entry.
            LeLog.i(TAG, "connect name:" + currentBrowserInfo.getName()
                    + "type:LINK_TYPE_LELINK");
            connectLelink();
        } else if (linkType == Constant.LINK_TYPE_DLNA) {
            LeLog.i(TAG, "connect name:" + currentBrowserInfo.getName()
                    + "type:LINK_TYPE_DLNA");
            connectDlna();
        } else if (linkType == Constant.LINK_TYPE_PUBLIC) {
            LeLog.i(TAG, "connect name:" + currentBrowserInfo.getName()
                    + "type:LINK_TYPE_INTERNET");
            connectIm();
        } else if (linkType == Constant.LINK_TYPE_NEW_LELINK) {
            // The v2 branch logs nothing and goes straight to connectV2.
            connectV2();
        }
    }
}
