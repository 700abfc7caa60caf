/*
 * Keeps the company and strategy configuration in a process-wide singleton. Each is fetched
 * through Net on the RxJava io scheduler, and the latest result is cached in a field. A company
 * config fetch turns its private DNS items into a domain-to-IP-list map for SDPManager, then posts
 * an AutoUpdate event on RxBus. A strategy fetch posts watermark and screenshot events.
 * fetchGatewayMap feeds SDPManager the company id, the active strategy id, a stored time delta and
 * the domain-to-gateway pairs. All requests share one CompositeDisposable, so destroy can cancel
 * them before it resets SDPManager and drops the cached configs.
 */
package com.valtaren.enterplorer.common;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.valtaren.sdp.SDPManager;

import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.entity.CompanyConfig;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.FwknopDomain;
import com.valtaren.enterplorer.entity.StrategyConfig;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.MLog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 基础数据获取
 * 与无代理基础相关数据获取
 */
@SuppressLint("CheckResult")
public class ConfigManager {
    /**
     * Assigned inside the subscribe callback on an io thread and read through getCompanyConfig. It
     * is null until the first successful fetch and again after destroy.
     */
    private CompanyConfig  mCompanyConfig;
    private StrategyConfig mStrategyConfig;
    /**
     * Collects every request started here. destroy clears it, which disposes requests still in
     * flight, and the container keeps accepting new ones afterwards.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    private ConfigManager() {}

    public static ConfigManager getInstance() {
        return Holder.instance;
    }

    /**
     * Each call starts a new request, and the last successful response overwrites mCompanyConfig.
     * A failure is only logged and leaves the earlier value in place.
     */
    public void fetchCompanyConfig(String companyId) {
        mDisposable.add(Net.fetchCompanyConfig(companyId)
                .subscribeOn(Schedulers.io())
                .subscribe(companyConfig -> {
                    mCompanyConfig = companyConfig;
                    // SDPManager is configured with this map even when the config has no private
                    // DNS section, in which case the map is empty.
                    Map<String, ArrayList<String>> privateDnsMap = new HashMap<>();
                    if (mCompanyConfig != null
                            && mCompanyConfig.privateDNS != null
                            && mCompanyConfig.privateDNS.itemDNS != null) {
                        for (CompanyConfig.PrivateDNS.ItemDNS itemDNS : mCompanyConfig.privateDNS.itemDNS) {
                            // When two items name the same domain, the later item's IP list wins,
                            // because HashMap.put overwrites.
                            privateDnsMap.put(itemDNS.domain, itemDNS.ipList);
                        }
                    }
                    //设置无代理服务器专有dns
                    SDPManager.getInstance().configPrivateDNS(privateDnsMap);
                    //发出消息 提示更新
                    RxBus.getDefault().post(new Event.AutoUpdate(companyConfig.appUpdate));
                }, e -> MLog.s("公司配置获取失败：" + e)));
    }

    public void fetchStrategyConfig(String strategyId) {
        // TextUtils.isEmpty covers both null and "". Either one skips the request and keeps any
        // strategy config cached earlier.
        if (!TextUtils.isEmpty(strategyId)) {
            mDisposable.add(Net.fetchStrategyConfig(strategyId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(strategyConfig -> {
                        mStrategyConfig = strategyConfig;
                        // Both events are posted after mStrategyConfig is assigned, so a listener
                        // that calls getStrategyConfig sees the new value. Only the screenshot
                        // event carries the config itself.
                        RxBus.getDefault().post(new Event.UpdateWaterMarkConfig());
                        RxBus.getDefault().post(new Event.UpdateScreenShotConfig(mStrategyConfig));
                    }, e -> MLog.s("策略配置获取失败：" + e)));
        }
    }

    /**
     * 从服务器上获取slad映射域名的真实gateway_host
     */
    public void fetchGatewayMap(Application application, UserProfile userProfile) {
        // The caller must supply a profile whose company, and in the callback whose strategy, are
        // set.
        mDisposable.add(Net.getFwknopDomainList(userProfile.company.companyId)
                .subscribeOn(Schedulers.io())
                .subscribe(fwknopDomains -> {
                    Map<String, String> gatewayHosts = new HashMap<>();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application);
                    // Defaults to 0 when no delta has been stored. The value goes to SDPManager
                    // unchanged.
                    long dateTimeDiffer = sp.getLong("SP_DATE_TIME_DELTA", 0);
                    // If two entries share a domain, the later entry's gateway host replaces the
                    // earlier one.
                    for (FwknopDomain fwknopDomain : fwknopDomains) {
                        gatewayHosts.put(fwknopDomain.domain, fwknopDomain.gatewayHost);
                    }
                    SDPManager.getInstance().setSDPInfo(userProfile.company.companyId,
                            userProfile.strategy.activeId, dateTimeDiffer, gatewayHosts);
                }, e -> MLog.s("网关信息更新失败：" + e)));
    }

    /**
     * Read from SDPManager on every call. CoreGlideModule uses it to point its loopback HTTP proxy
     * at this port.
     */
    public int getProxyServerPort() {
        return SDPManager.getInstance().getPort();
    }

    public CompanyConfig getCompanyConfig() {
        return mCompanyConfig;
    }

    public StrategyConfig getStrategyConfig() {
        return mStrategyConfig;
    }

    /**
     * Subscriptions are cleared first, so no pending fetch callback reconfigures SDPManager after
     * resetAll has run.
     */
    public void destroy() {
        mDisposable.clear();
        SDPManager.getInstance().resetAll();
        mCompanyConfig = null;
        mStrategyConfig = null;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static final class Holder {
        private static final ConfigManager instance = new ConfigManager();
    }
}
