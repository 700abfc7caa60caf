package com.valtaren.enterplorer.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.bumptech.glide.Glide;

/**
 * Entry to Glide whose request managers are {@link GlideRequests}; the app's
 * com.bumptech.glide.GeneratedAppGlideModuleImpl makes Glide build them and apply
 * {@link CoreGlideModule}, so every load goes through the local proxy.
 */
public final class GlideApp {

    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) Glide.with(view);
    }
}
