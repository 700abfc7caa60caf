package com.valtaren.enterplorer.entity;

/**
 * Response of the avatar upload. Nothing in the app reads its content.
 */
public class UserAvatar {
}
