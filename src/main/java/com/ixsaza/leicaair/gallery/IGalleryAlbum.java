/*
 * Callback with one method, invoked to report a deleted gallery item.
 */
package com.ixsaza.leicaair.gallery;

public interface IGalleryAlbum {
    void onGalleryItemDeleted();
}
