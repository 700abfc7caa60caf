/*
 * ButterKnife binding for UserHeaderView: the constructor looks up the avatar and account views by
 * id under a source view and assigns them to the target's fields. unbind clears both fields and
 * drops the target, so a second unbind throws IllegalStateException.
 */
package com.valtaren.enterplorer.ui.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valtaren.enterplorer.R;

public class UserHeaderView_ViewBinding implements Unbinder {
  private UserHeaderView target;

  @UiThread
  public UserHeaderView_ViewBinding(UserHeaderView target) {
    // Uses the header view itself as the root searched for the ids.
    this(target, target);
  }

  @UiThread
  public UserHeaderView_ViewBinding(UserHeaderView target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or holds another view type, naming the
    // field in its message.
    target.mUserAvatarView = Utils.findRequiredViewAsType(source, R.id.aciv_user_avatar, "field 'mUserAvatarView'", AppCompatImageView.class);
    target.mUserAccountView = Utils.findRequiredViewAsType(source, R.id.actv_account, "field 'mUserAccountView'", AppCompatTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserHeaderView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields so a second call hits the check above.
    this.target = null;

    target.mUserAvatarView = null;
    target.mUserAccountView = null;
  }
}
