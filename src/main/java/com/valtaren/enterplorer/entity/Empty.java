package com.valtaren.enterplorer.entity;

/**
 * Response of a request whose body carries nothing the app reads.
 */
public class Empty {
}
