/*
 * Callback that saves a modified image, taking one flag and returning a boolean.
 */
package com.ixsaza.leicaair.gallery;

public interface ISaveModifiedImage {
    boolean saveModifiedImage(boolean bSaveWithPermission);
}
