package com.valtaren.enterplorer.tools;

import java.lang.reflect.Field;

/**
 * Works around leaks in vendor builds of Android.
 */
public class LeakTool {

    /**
     * Huawei's GestureBoostManager keeps a static instance that holds the context of the last
     * activity it saw, so a destroyed activity stays reachable. Its context is dropped here; on
     * other devices the class does not exist and nothing happens.
     */
    public static void fixHuaWeiMemoryLeak() {
        try {
            Class<?> clazz = Class.forName("android.gestureboost.GestureBoostManager");
            Field instanceField = clazz.getDeclaredField("sGestureBoostManager");
            instanceField.setAccessible(true);
            Object instance = instanceField.get(null);
            if (instance == null) return;
            Field contextField = clazz.getDeclaredField("mContext");
            contextField.setAccessible(true);
            contextField.set(instance, null);
        } catch (Throwable ignored) {
            // Not a Huawei build, or one without this field.
        }
    }
}
