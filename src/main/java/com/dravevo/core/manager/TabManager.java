package com.dravevo.core.manager;

import com.dravevo.core.ui.TabFragment;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The TabFragments open in the host, oldest first. A TabFragment whose last window closed removes
 * itself here.
 */
public class TabManager {

    private static final TabManager INSTANCE = new TabManager();

    private final LinkedList<WeakReference<TabFragment>> mTabs = new LinkedList<>();

    public static TabManager getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the fragment, and any whose reference was already cleared.
     */
    public synchronized void removeView(TabFragment tabFragment) {
        Iterator<WeakReference<TabFragment>> iterator = mTabs.iterator();
        while (iterator.hasNext()) {
            TabFragment fragment = iterator.next().get();
            if (fragment == null || fragment == tabFragment) {
                iterator.remove();
            }
        }
    }
}
