/*
 * Base for builders that create an explicit Intent aimed at the class a subclass names, which
 * subclasses then fill with extras.
 */
package com.valtaren.enterplorer.base;

import android.content.Context;
import android.content.Intent;

public abstract class BaseIntentBuilder {
    private Intent mIntent;

    public BaseIntentBuilder(Context packageContext) {
        // getTargetClazz is called from this constructor, before subclass fields are set, so it
        // must not depend on them.
        this.mIntent = new Intent(packageContext, getTargetClazz());
    }

    public Intent getIntent() {
        return this.mIntent;
    }

    protected abstract Class<?> getTargetClazz();
}
