/*
 * Keeps every order field passed in, but only getCpOrderId reads one back.
 */
package com.zhangyou.sdk.model;

/**
 * Stand-in for the ZY channel SDK's order, holding what the game asks to pay for.
 */
public class OrderInfo {
    private final int price;
    private final String productName;
    private final String productDesc;
    private final String cpOrderId;
    private final String serverID;
    private final String serverName;
    private final String roleID;
    private final String roleName;
    private final int roleLevel;

    public OrderInfo(int price, String productName, String productDesc, String cpOrderId, String serverID,
                     String serverName, String roleID, String roleName, int roleLevel) {
        this.price = price;
        this.productName = productName;
        this.productDesc = productDesc;
        this.cpOrderId = cpOrderId;
        this.serverID = serverID;
        this.serverName = serverName;
        this.roleID = roleID;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }
}
