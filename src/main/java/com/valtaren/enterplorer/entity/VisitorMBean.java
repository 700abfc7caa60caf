package com.valtaren.enterplorer.entity;

/**
 * A news item of the mixed home list (MixHomeData.itemNews); nothing reads its fields yet.
 */
public class VisitorMBean {
}
