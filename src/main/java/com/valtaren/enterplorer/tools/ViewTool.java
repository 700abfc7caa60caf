package com.valtaren.enterplorer.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valtaren.enterplorer.common.ConfigManager;
import com.valtaren.enterplorer.entity.StrategyConfig;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.ui.view.WtmView;

import java.util.ArrayList;
import java.util.List;

/**
 * Window sizes, screenshots and the watermark.
 */
public class ViewTool {

    /**
     * Tag of the watermark view laid over a window's decor view.
     */
    private static final String WATERMARK_TAG = "tools.watermark";

    public static int getWindowWidth(Context context) {
        return displayMetrics(context).widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return displayMetrics(context).heightPixels;
    }

    private static DisplayMetrics displayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics.setTo(context.getResources().getDisplayMetrics());
        }
        return metrics;
    }

    /**
     * The height of the system status bar, 0 when the system names none.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * A picture of what the activity's window shows now (the web page with its frame), null when
     * the context is no activity or its window is not laid out yet.
     */
    public static Bitmap captureWebView(Context context) {
        if (!(context instanceof Activity)) return null;
        View decorView = ((Activity) context).getWindow().getDecorView();
        int width = decorView.getWidth();
        int height = decorView.getHeight();
        if (width <= 0 || height <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Lays the watermark over the whole window, above its content, or takes it away. It is drawn
     * while a strategy is stored for the user this screen was opened for (the "user.profile"
     * extra), with the user's name and account as its text. Called again when the strategy
     * changes, it replaces the one drawn before.
     */
    public static void initWatermarkView(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View old = decorView.findViewWithTag(WATERMARK_TAG);
        if (old != null) {
            decorView.removeView(old);
        }
        StrategyConfig strategyConfig = ConfigManager.getInstance().getStrategyConfig();
        UserProfile profile = activity.getIntent().getParcelableExtra("user.profile");
        if (strategyConfig == null || profile == null || profile.user == null) return;
        List<String> lines = watermarkText(profile.user);
        if (lines.isEmpty()) return;
        WtmView wtmView = new WtmView(activity);
        wtmView.setTag(WATERMARK_TAG);
        wtmView.setTextList(lines);
        // Not clickable, so every touch passes through to the content beneath.
        wtmView.setClickable(false);
        wtmView.setFocusable(false);
        decorView.addView(wtmView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static List<String> watermarkText(User user) {
        List<String> lines = new ArrayList<>();
        if (!TextUtils.isEmpty(user.userName)) lines.add(user.userName);
        String account = !TextUtils.isEmpty(user.userLoginName) ? user.userLoginName : user.userPhoneNum;
        if (!TextUtils.isEmpty(account)) lines.add(account);
        return lines;
    }
}
