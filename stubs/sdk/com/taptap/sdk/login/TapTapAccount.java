/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.login;

/** A signed-in TapTap account: per-game open id, union id and display name. */
public final class TapTapAccount {
    private final String openId;
    private final String unionId;
    private final String name;

    TapTapAccount(String openId, String unionId, String name) {
        this.openId = openId;
        this.unionId = unionId;
        this.name = name;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getName() {
        return name;
    }
}
