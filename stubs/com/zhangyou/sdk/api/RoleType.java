package com.zhangyou.sdk.api;

/**
 * Stand-in for the ZY channel SDK's kinds of role report.
 */
public enum RoleType {
    ENTER_GAME, CREATE_ROLE, ROLE_LEVEL_UP
}
