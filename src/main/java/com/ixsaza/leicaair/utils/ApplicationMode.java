/*
 * Two application modes, LIVE and GALLERY; the enum carries no other state.
 */
package com.ixsaza.leicaair.utils;

public enum ApplicationMode {
    LIVE,
    GALLERY
}
