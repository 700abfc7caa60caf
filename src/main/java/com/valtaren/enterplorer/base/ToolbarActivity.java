/*
 * Makes a given Toolbar the screen's action bar with an up arrow, and turns a tap on that arrow
 * into a back press. Subclasses call initToolBar after their layout holds the toolbar.
 */
package com.valtaren.enterplorer.base;

import android.annotation.SuppressLint;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * A screen with its own Toolbar as action bar, whose up arrow goes back.
 */
@SuppressLint({"Registered"})
public class ToolbarActivity extends BaseActivity {

    protected void initToolBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // With no action bar, no up arrow is shown and nothing else changes.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
