/*
 * Enumerates four SideLink security values, including unsupported and invalid.
 */
package com.lorberia.sdk.data;

public enum SideLinkSecuritySettings {
    SLS_None,
    SLS_All,
    SLS_Unsupported,
    SLS_Invalid
}
