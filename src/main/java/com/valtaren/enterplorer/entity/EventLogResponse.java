/*
 * An empty class with no fields or methods; an instance carries nothing beyond its type.
 */
package com.valtaren.enterplorer.entity;

public class EventLogResponse {
}
