/*
 * Base for repositories, holding the Application they were constructed with for subclasses.
 */
package com.valtaren.enterplorer.base;

import android.app.Application;

public abstract class BaseRepository {
    protected Application mApplication;

    public BaseRepository(Application application) {
        this.mApplication = application;
    }
}
