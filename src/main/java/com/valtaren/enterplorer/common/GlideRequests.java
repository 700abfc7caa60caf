/*
 * Narrows the return type of every request-creating method of Glide's RequestManager to
 * GlideRequest. The casts in the overrides hold because the base class builds its typed requests
 * through as(), which is overridden here to construct GlideRequest. The base load methods start
 * from asDrawable(), so each of them yields a GlideRequest of Drawable whatever the model type.
 * Default options pass through setRequestOptions, which decides whether they need wrapping. Each
 * override only delegates to RequestManager and casts the result.
 */
package com.valtaren.enterplorer.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * RequestManager 的子类，所有创建请求的方法都返回 GlideRequest，
 * 默认请求选项统一包装为 GlideOptions
 */
public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @CheckResult
    @NonNull
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every typed request is built here: the base asBitmap, asGif, asDrawable, asFile and load
        // methods all go through as(). That is what makes the casts below valid.
        return new GlideRequest<>(
                glide, this, resourceClass, context);
    }

    @Override
    @NonNull
    public GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions options) {
        // The cast holds because the base setter returns this same instance for chaining.
        return (GlideRequests) super.applyDefaultRequestOptions(options);
    }

    @Override
    @NonNull
    public GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // The base class builds this as as(Bitmap.class) with bitmap decode options applied, so
        // the object comes from the override above.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // The base load methods call asDrawable() and then set the model. A Bitmap, byte array or
        // resource id model therefore still yields a Drawable request.
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    /**
     * 本地文件资源获取
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    /**
     * Marked deprecated to match the base method it overrides.
     */
    @Deprecated
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * 根据不同的modelloader自适应选择
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * 可以从网络上下载资源作为file返回，不做其他解码方式
     *
     * <p>Note: This method will only work for remote resources that can be loaded with a
     * {@link java.net.HttpURLConnection}. For loading other Urls including local Uris see
     * {@link #download(Object)}.
     *
     * @see #download(Object)
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<File> downloadOnly() {
        // No model is set yet. The base class builds as(File.class) with download-only options,
        // and the caller supplies the model with load.
        return (GlideRequest<File>) super.downloadOnly();
    }

    /**
     * 可以加载网络资源或者本地图片资源
     */
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<File> download(@Nullable Object model) {
        // The base class implements this as downloadOnly().load(model), so any model with a
        // registered loader works, local Uris included.
        return (GlideRequest<File>) super.download(model);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    /**
     * 非 GlideOptions 的选项先包装成 GlideOptions 再设置
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Options that are already GlideOptions are passed on as they are, with no second
        // wrapping.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            // The given settings are applied onto a new GlideOptions, so their values are kept
            // while the stored object has the subclass type.
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
