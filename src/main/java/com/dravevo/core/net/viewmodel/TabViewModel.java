package com.dravevo.core.net.viewmodel;

import android.content.Context;
import android.text.TextUtils;

import com.dravevo.core.manager.XCloudSDKManager;
import com.dravevo.core.model.AdapterTarget;
import com.dravevo.core.model.DataProfile;
import com.dravevo.core.model.EntityProfile;
import com.dravevo.core.model.OverrideRegexModel;
import com.dravevo.core.model.XCloudManifest;
import com.dravevo.core.net.SDKNet;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.YspLogUtils;

import io.reactivex.Flowable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Finds the adapter of a page among the manifests of the SDK's entity profile, and makes sure
 * the adapter's package and its runtime are unpacked in app storage: packages in
 * <files>/web/xcloud2json/<scope>, runtimes in <files>/engine/<version> ("^2.1.0" is "2.+").
 */
public class TabViewModel {

    private final Context mContext;

    public TabViewModel(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The adapter of url: the first rule of adapterRegexModels whose pattern matches it, the
     * manifest of scope tried first, then that of parentScope, then the others. Fails with
     * NoSuchElementException when none does. Runs on the subscribing thread.
     */
    public Flowable<AdapterTarget> match(final String url, final String scope, final String parentScope) {
        return Flowable.fromCallable(() -> {
            YspLogUtils.matchStart(url);
            try {
                for (XCloudManifest manifest : ordered(scope, parentScope)) {
                    if (manifest.adapterRegexModels == null) continue;
                    for (OverrideRegexModel rule : manifest.adapterRegexModels) {
                        if (rule.matcherList == null) continue;
                        for (String pattern : rule.matcherList) {
                            if (url.matches(pattern)) {
                                return new AdapterTarget("adapter://" + manifest.scope + File.separator + rule.targetURL, manifest);
                            }
                        }
                    }
                }
                throw new NoSuchElementException("没有匹配的适配应用：" + url);
            } finally {
                YspLogUtils.matchEnd(url);
            }
        });
    }

    private List<XCloudManifest> ordered(String scope, String parentScope) {
        EntityProfile profile = XCloudSDKManager.getInstance().getEntityProfile();
        List<XCloudManifest> manifests = new ArrayList<>();
        if (profile == null || profile.xCloudManifests == null) {
            return manifests;
        }
        for (String first : new String[]{scope, parentScope}) {
            for (XCloudManifest manifest : profile.xCloudManifests) {
                if (!TextUtils.isEmpty(first) && first.equals(manifest.scope) && !manifests.contains(manifest)) {
                    manifests.add(manifest);
                }
            }
        }
        for (XCloudManifest manifest : profile.xCloudManifests) {
            if (!manifests.contains(manifest)) manifests.add(manifest);
        }
        return manifests;
    }

    /**
     * Downloads and unpacks what the adapter needs and is not unpacked yet: its package (from
     * the manifest's packageURL, through the management server) and its runtime (from the
     * runtime server). Emits the target once both are in place.
     */
    public Flowable<AdapterTarget> packageOption(final AdapterTarget adapterTarget) {
        final XCloudManifest manifest = adapterTarget.xCloudManifest;
        final String scope = manifest.scope;
        final String runtime = TextUtils.isEmpty(manifest.runtimVersion) ? "" : manifest.runtimVersion;
        File packageDir = new File(mContext.getFilesDir(), "web" + File.separator + "xcloud2json" + File.separator + scope);
        Flowable<Boolean> adapterPackage = packageDir.isDirectory() || TextUtils.isEmpty(manifest.packageURL)
                ? Flowable.just(true)
                : SDKNet.instance().downloadManagerFile(manifest.packageURL)
                .doOnSubscribe(s -> YspLogUtils.adapterFileDownloadStart(manifest.packageURL, scope, runtime))
                .map(response -> unpack(response, packageDir))
                .doOnNext(done -> YspLogUtils.adapterFileDownloadEnd(manifest.packageURL, scope, runtime))
                .doOnError(e -> YspLogUtils.adapterFileDownloadError(manifest.packageURL, String.valueOf(e.getMessage()), scope, runtime));

        String major = runtime.replace("^", "").split("\\.")[0];
        String versionName = runtime.startsWith("^") ? major + ".+" : runtime;
        File runtimeDir = new File(mContext.getFilesDir(), "engine" + File.separator + versionName);
        DataProfile dataProfile = XCloudSDKManager.getInstance().getEntityProfile().dataProfile;
        Flowable<Boolean> runtimePackage = runtime.isEmpty() || runtimeDir.isDirectory()
                ? Flowable.just(true)
                : SDKNet.instance().downloadHubRuntime(dataProfile.hubServer, dataProfile.company.companyID,
                        runtime.startsWith("^") ? "" : runtime, major)
                .doOnSubscribe(s -> YspLogUtils.rtFileDownloadStart(dataProfile.hubServer, scope, runtime))
                .map(response -> unpack(response, runtimeDir))
                .doOnNext(done -> YspLogUtils.rtFileDownloadEnd(dataProfile.hubServer, scope, runtime))
                .doOnError(e -> YspLogUtils.rtFileDownloadError(dataProfile.hubServer, String.valueOf(e.getMessage()), scope, runtime));

        return adapterPackage.flatMap(done -> runtimePackage).map(done -> adapterTarget);
    }

    /**
     * Unpacks a zip response into dir, through a temporary directory so that a failed download
     * leaves no partial dir.
     */
    private static boolean unpack(Response<ResponseBody> response, File dir) throws IOException {
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("下载失败：" + response.code());
        }
        File temp = new File(dir.getPath() + ".part");
        try (InputStream in = body.byteStream()) {
            FileUtils.unzip(in, temp);
        }
        if (!temp.renameTo(dir)) {
            throw new IOException("无法保存：" + dir);
        }
        return true;
    }
}
