/*
 * Names the four targets to which a selected color applies.
 */
package com.ixsaza.ambilwarna.enumerator;

public enum ColorState {
    Line,
    Text,
    Background,
    TextBackground
}
