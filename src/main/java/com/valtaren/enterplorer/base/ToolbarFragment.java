package com.valtaren.enterplorer.base;

/**
 * A user-profile fragment that draws its own toolbar in its layout.
 */
public abstract class ToolbarFragment extends UserProfileFragment {
}
