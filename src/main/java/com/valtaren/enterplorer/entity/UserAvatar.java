package com.valtaren.enterplorer.entity;

/**
 * Response of the avatar upload: the address the new avatar is served at.
 */
public class UserAvatar {

    public String avatarUrl;
}
