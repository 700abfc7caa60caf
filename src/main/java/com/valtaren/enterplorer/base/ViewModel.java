/*
 * Marker interface with no methods, implemented by BaseViewModel.
 */
package com.valtaren.enterplorer.base;

public interface ViewModel {
}
