/*
 * A process-wide registry of connected link services. It is created once by init with a context
 * and fetched with getInstance, which throws until init has run. Services add themselves when they
 * connect and remove themselves on release(). Adding a service releases and replaces an existing
 * entry for the same device, and it also releases other IM services found while scanning.
 * isSameService decides whether two entries are the same device, using the uid, the IP and, if
 * asked, the name.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.common.global.Constant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LelinkServicePool {
    private static final String TAG = "LelinkServicePool";
    private static LelinkServicePool instance;
    /**
     * Iterators over a CopyOnWriteArrayList work on a snapshot, so the loops below can remove
     * entries while they iterate without failing.
     */
    private List<LelinkService> services = new CopyOnWriteArrayList<>();
    private SharedPreferences preferences;
    private Context context;

    private LelinkServicePool(Context context) {
        this.context = context;
    }

    /**
     * 初始化LelinkServicePool
     *
     * @param context
     */
    public synchronized static void init(Context context) {
        // Only the first init call stores a context. Later calls, even with a different context,
        // are ignored.
        if (instance == null) {
            instance = new LelinkServicePool(context);
        }
    }

    /**
     * 获取LelinkServicePool实例
     *
     * @return 如果未初始化过init，抛出NullPointerException
     */
    public synchronized static LelinkServicePool getInstance() {
        if (instance == null) {
            throw new NullPointerException("must call after init");
        }
        return instance;
    }


    public Context getContext() {
        if (context == null) {
            throw new NullPointerException("must call after init");
        }
        return context;
    }

    /**
     * 按uid或IP搜索某设备
     *
     * @param serviceInfo 搜索条件
     */
    public LelinkService findService(LelinkServiceInfo serviceInfo) {
        // This returns the first entry that matches by uid or by IP, without comparing names. It
        // returns null when nothing matches.
        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                if (isSameService(services.get(i).getServiceInfo(), serviceInfo, false)) {
                    return services.get(i);
                }
            }
        }
        return null;
    }


    /**
     * 登记连接成功的服务，替换同一台设备已有的登记
     *
     * @param service 要登记的服务
     */
    public synchronized void addService(LelinkService service) {
        LeLog.i(TAG, "setLelinkService");
        boolean exist = false;
        // A service without device info is never registered.
        if (service.getServiceInfo() == null) {
            return;
        }
        // 登记情况
        if (services.size() > 0) {
            for (LelinkService lelinkServiceTemp : services) {
                if (lelinkServiceTemp.getServiceInfo() == null
                        || service.getServiceInfo() == null) {
                    continue;
                }
                if (isSameService(lelinkServiceTemp.getServiceInfo(),
                        service.getServiceInfo(), false)) {
                    // The old entry's release() calls removeService on this pool again. Java
                    // monitors are reentrant, so the same thread can enter it.
                    lelinkServiceTemp.release();
                    services.remove(lelinkServiceTemp);
                    // The new service goes to the end of the list. The loop stops at the first
                    // match, so entries after it are not checked.
                    services.add(service);
                    exist = true;
                    break;
                } else {
                    // 只保留一个IM连接
                    if (service.getType() == Constant.LINK_TYPE_PUBLIC
                            && lelinkServiceTemp.getType() == Constant.LINK_TYPE_PUBLIC) {
                        // Only when the incoming service is IM are other IM entries released and
                        // removed, and only those met before a same-device match.
                        lelinkServiceTemp.release();
                        services.remove(lelinkServiceTemp);
                    }
                }
            }
        }
        if (!exist) {
            services.add(service);
        }
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * 判断是否是同一台TV
     *
     * @param lservice1
     * @param lservice2
     * @param matchName 为true时按名称和IP比较，否则只按IP比较
     */
    public boolean isSameService(LelinkServiceInfo lservice1,
                                 LelinkServiceInfo lservice2, boolean matchName) {
        // A uid match wins when both uids are non-null. Otherwise the check falls back to name
        // plus IP, or to IP alone. TextUtils.equals treats two nulls as equal, so two entries with
        // no IP match by name plus IP, but not by IP alone. Any exception, such as a null
        // argument, is logged and gives false.
        if (matchName) {
            try {
                if (lservice1.getUid() != null
                        && lservice2.getUid() != null
                        && TextUtils.equals(lservice1.getUid(),
                        lservice2.getUid())) {
                    return true;
                } else if (TextUtils.equals(lservice1.getName(),
                        lservice2.getName())
                        && TextUtils.equals(lservice1.getIp(),
                        lservice2.getIp())) {
                    return true;
                }
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
        } else {
            try {
                if (lservice1.getUid() != null
                        && lservice2.getUid() != null
                        && TextUtils.equals(lservice1.getUid(),
                        lservice2.getUid())) {
                    return true;
                } else if (lservice1.getIp() != null
                        && TextUtils.equals(lservice1.getIp(),
                        lservice2.getIp())) {
                    return true;
                }
            } catch (Exception e) {
                LeLog.w(TAG, e);
            }
        }
        return false;
    }

    /**
     * 移除登记信息
     *
     * @param lelinkService
     */
    public synchronized boolean removeService(LelinkService lelinkService) {
        if (services != null) {
            for (LelinkService vo : services) {
                // Only the first entry with an equal uuid is removed.
                if (TextUtils.equals(vo.getUuid(), lelinkService.getUuid())) {
                    services.remove(vo);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This returns the live list, not a copy. Changes made by the caller change the pool.
     */
    public List<LelinkService> getServices() {
        return services;
    }
}
