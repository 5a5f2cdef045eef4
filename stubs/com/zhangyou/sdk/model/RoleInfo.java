/*
 * Stores the five role fields; none is read back.
 */
package com.zhangyou.sdk.model;

/**
 * Stand-in for the ZY channel SDK's role report.
 */
public class RoleInfo {
    private final String roleId;
    private final String roleName;
    private final int roleLevel;
    private final String serverId;
    private final String serverName;

    public RoleInfo(String roleId, String roleName, int roleLevel, String serverId, String serverName) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
        this.serverName = serverName;
    }
}
