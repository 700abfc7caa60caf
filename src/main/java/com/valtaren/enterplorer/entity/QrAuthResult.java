/*
 * An empty class with no fields or methods; only its type is available.
 */
package com.valtaren.enterplorer.entity;

public class QrAuthResult {
}
