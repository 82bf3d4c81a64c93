/*
 * Creates one fragment per path from its position and path, and tracks which fragments are live by
 * position so the activity can reach the current page's fragment. Entries are added in
 * instantiateItem and removed in destroyItem, and when the primary page is set, the video of every
 * other registered ImageFullScreenFragment is stopped.
 */
package com.ixsaza.leicaair.gallery;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * The type of Paging adapter for full screen display.
 */
public class ImageFullScreenAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only pages now instantiated; getRegisteredFragment returns null for any other
     * position.
     */
    private SparseArray<Fragment> registeredFragments;
    private final ArrayList<String> imagePaths;

    /**
     * Instantiates a new Image full screen adapter.
     *
     * @param fm         the fragment manager
     * @param imagePaths full screen image paths
     */
    public ImageFullScreenAdapter(FragmentManager fm, ArrayList<String> imagePaths) {
        super(fm);
        registeredFragments = new SparseArray<Fragment>();
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFullScreenFragment.newInstance(position, imagePaths.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records the fragment the base class returns, whether newly created or restored.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped before the base class destroys the fragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Get the Fragment by position
     *
     * @param position tab position of the fragment
     * @return the registered fragment
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Runs on every primary-item call; with pages 2, 3 and 4 registered and 3 active, the
        // videos on pages 2 and 4 are stopped.
        stopVideoForInactiveFrames(position);
    }

    void stopVideoForInactiveFrames(final int active) {
        int count = registeredFragments.size();
        for (int i = 0; i < count; i++) {
            int index = registeredFragments.keyAt(i);
            if (index != active) {
                Object o = registeredFragments.get(index);
                if (o instanceof ImageFullScreenFragment) {
                    ((ImageFullScreenFragment) o).stopVideo();
                }
            }
        }
    }
}
