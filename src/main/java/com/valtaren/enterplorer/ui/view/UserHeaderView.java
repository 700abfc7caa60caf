/*
 * A header view that shows the user's account text and a round avatar. Its layout is inflated into
 * the view itself, and ButterKnife fills the two annotated fields, which are not private so the
 * binding class can set them. loadUserAvatar fetches the image with Glide and crops it to a
 * circle; when loading fails it draws a short-name placeholder from mUserName, so setUserName
 * should come before loadUserAvatar.
 */
package com.valtaren.enterplorer.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.common.GlideApp;
import com.valtaren.enterplorer.tools.BitmapTool;

public class UserHeaderView extends FrameLayout {
    @BindView(R.id.aciv_user_avatar)
    protected AppCompatImageView mUserAvatarView;
    @BindView(R.id.actv_account)
    protected AppCompatTextView mUserAccountView;
    /**
     * Read only by the load-failure fallback of loadUserAvatar; null until setUserName is called.
     */
    private String mUserName;

    public UserHeaderView(@NonNull Context context) {
        this(context, null);
    }

    public UserHeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserHeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        // Inflating with this as root attaches the layout as children, so bind finds the two ids
        // under this view.
        ButterKnife.bind(this,View.inflate(getContext(),R.layout.view_user_header,this));
    }

    /**
     * The load is tied to this view through GlideApp.with(this); the circle is made with
     * RoundedBitmapDrawable on the loaded bitmap.
     */
    public void loadUserAvatar(String url){
        GlideApp.with(this)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, Transition<? super Bitmap> transition) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(),bitmap);
                        drawable.setCircular(true);
                        mUserAvatarView.setImageDrawable(drawable);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        Drawable drawable = BitmapTool.generateShortNameDrawable(getContext(),mUserName);
                        mUserAvatarView.setImageDrawable(drawable);
                    }
                });

    }
    public void setUserName(String userName){
        mUserName = userName;
    }
    public void setUserAccount(String account){
        mUserAccountView.setText(account);
    }
}
