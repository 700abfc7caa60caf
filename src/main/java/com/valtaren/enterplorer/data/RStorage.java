/*
 * Keeps one process-wide ObjectBox BoxStore, built by the first init call under the parent of the
 * app's files directory; later init calls do nothing, and getBoxStore returns null until init
 * runs.
 */
package com.valtaren.enterplorer.data;

import android.app.Application;

import com.valtaren.enterplorer.entity.MyObjectBox;

import io.objectbox.BoxStore;

public class RStorage {

  private boolean mInitialized = false;

  private RStorage() {
  }

  private static final class Holder {
    private static final RStorage instance = new RStorage();
  }

  public static RStorage getInstance() {
    return Holder.instance;
  }

  private BoxStore mBoxStore;

  public void init(Application application) {
    if (!mInitialized) {
      mInitialized = true;
      mBoxStore = MyObjectBox.builder().baseDirectory(application.getFilesDir().getParentFile())
         .build();
    }
  }

  public BoxStore getBoxStore() {
    return mBoxStore;
  }
}
