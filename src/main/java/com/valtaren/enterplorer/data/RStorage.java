package com.valtaren.enterplorer.data;

import android.app.Application;

import com.valtaren.enterplorer.entity.MyObjectBox;

import io.objectbox.BoxStore;

public class RStorage {

  private boolean flag = false;

  private RStorage() {
  }

  private static final class Holder {
    private static final RStorage instance = new RStorage();
  }

  public static RStorage getInstance() {
    return Holder.instance;
  }

  private BoxStore mBoxStore;

  public void init(Application context) {
    if (!flag) {
      flag = true;
      mBoxStore = MyObjectBox.builder().baseDirectory(context.getFilesDir().getParentFile())
         .build();
    }
  }

  public BoxStore getBoxStore() {
    return mBoxStore;
  }
}
