package com.talravan.permission;

/**
 * Permission request result callback
 */
public interface PermissionReceivable
{
    /**
     * Called only when at least one result arrived and every result was granted.
     */
    void onAllGranted();

    /**
     * names holds the display titles of the denied permissions. Unlisted permissions appear as
     * empty strings.
     */
    void onSomeDenied(Object[] names);

    void onAllDenied();
}
