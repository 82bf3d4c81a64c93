/*
 * Feeds the album grid: each position maps to an album name from ImageFileUtils, its folder path,
 * and a label with an empty or filled album icon depending on whether the folder holds any jpg or
 * mp4 files. The album list is reloaded on construction and on every getCount call, so positions
 * follow the current folders. The first time the device's current album is drawn, the adapter
 * clicks that grid item itself, and setSelected and getSelected track which position gets the
 * highlighted background.
 */
package com.ixsaza.leicaair.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

	/* Position of the current album in the list.
	   It is initialized to -1 until the current album has been found
	 */
	private int mCurrentAlbumPosition = -1;
	ArrayList<String> _albums;

	private Context mActivity;
	private int mSelected = -1;

    /**
     * getView reads resources and the inflater through this context, so views can only be built by
     * an adapter made with this constructor.
     */
    public AlbumAdapter(Context a) {
		this();
		mActivity = a;
	}

	public AlbumAdapter() {
		_albums = ImageFileUtils.getAllAlbums();
	}

	/**
	 *
	 * @param position position
	 * @return String album folder path, or an empty string
	 */

    @Override
	public Object getItem(int position) {
		// Positions past the end and -1 map to an empty string, which the callers below treat as
		// no album.
		if (_albums.size() <= position || position == -1) {
			return "";
		}
		return ImageFileUtils.getAlbumPath(_albums.get(position));
	}

	/**
	 * Get the filename of the item at the specified position
	 * 
	 * @param position
	 *            position
	 * @return String album file name
	 */
    public String getItemName(int position) {
		String path = (String) getItem(position);

		if (!path.equals("")) {
			return ImageFileUtils.getImageFilename(path);
		}
		return path;
	}

	@Override
	public int getCount() {
		// Reloading here lets albums added or removed on disk show up whenever the grid asks for
		// its size.
		_albums = ImageFileUtils.getAllAlbums();
		return _albums.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ImageThumbnail imageThumbnail = null;

        if (convertView == null) {
			convertView = inflater.inflate(R.layout.album_item, parent,
					false);
			imageThumbnail = new ImageThumbnail();
				imageThumbnail.imageDesc = (TextView) convertView
						.findViewById(R.id.thumbnail_label);
			imageThumbnail.overlayView = (ImageView) convertView
					.findViewById(R.id.overlay_image);
			// The holder is stored as the tag so a recycled view skips the findViewById lookups.
			convertView.setTag(imageThumbnail);

		} else {
			imageThumbnail = (ImageThumbnail) convertView.getTag();
		}

		if (imageThumbnail != null) {
			String path = (String) getItem(position);
			int entries = 0;

            if(!path.equals("")) {
				File folder = new File(path);
                File[] files = folder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // The test is a lower-cased suffix check on the whole name, so JPG and jpg
                        // both count; a null listing leaves the count at 0 and shows the empty
                        // icon.
                        return file.getName().toLowerCase().endsWith("jpg")
                                || file.getName().toLowerCase().endsWith("mp4");
                    }
                });

                if (files != null) {
                    entries = files.length;
                }
			}

			Drawable img = (entries == 0) ?
                    mActivity.getResources().getDrawable(R.drawable.ic_album_empty) :
                    mActivity.getResources().getDrawable(R.drawable.ic_album);
            imageThumbnail.imageDesc.setCompoundDrawablesWithIntrinsicBounds(img, null, null,
                    null);

            String filename = getItemName(position);
            if (!filename.equals("")) {

				if(filename.equals(ImageFileUtils.DEFAULT_ALBUM)) {
					imageThumbnail.imageDesc.setTextColor(mActivity.getResources().getColor(R.color.white));
				} else {
					imageThumbnail.imageDesc.setTextColor(mActivity.getResources().getColor(R.color.text_color));
				}

				imageThumbnail.imageDesc.setText(filename);
				if (mCurrentAlbumPosition == -1)
				{
					String currAlbumName = DeviceUtils.getInstance().getCurrentAlbum();
					if (!currAlbumName.equals("") && currAlbumName.equals(filename))
					{
						// The position is recorded before the nested getView call, so that inner
						// call sees it set and does not click again; the parent must be a GridView
						// for the cast.
						mCurrentAlbumPosition = position;
						GridView gridView = (GridView)parent;
						gridView.performItemClick(getView(position, null, null), position, -1);
					}
				}
			} else {
				imageThumbnail.imageDesc.setVisibility(View.GONE);
			}

			// Until a selection exists, backgrounds are left as inflated; once one is set, only
			// the selected position is highlighted and every other item is made transparent.
			if (mSelected != -1) {
				if (position == mSelected) {
					convertView.setBackgroundResource(R.drawable.gradient_bg_selected);
				} else {
					convertView.setBackgroundResource(R.color.transparent);
				}
			}
		}

		return convertView;
	}

	public int getSelected() {
		// The selection is found lazily by matching album names against the device's current
		// album; if none matches it stays -1 and the search repeats on the next call.
		if (mSelected == -1) {
			String currAlbum = DeviceUtils.getInstance().getCurrentAlbum();
			for (int i = 0; i < _albums.size(); i++) {
				if (_albums.get(i).equals(currAlbum)) {
					mSelected = i;
					break;
				}
                }
		}
		return mSelected;
	}

	public void setSelected(int position) {
		// notifyDataSetChanged redraws the grid so the highlight moves to the new position.
		mSelected = position;
		notifyDataSetChanged();
	}

	/**
	 * Holder cached in each item view's tag.
	 */
	class ImageThumbnail {
		ImageView imageView;
		TextView imageDesc;
		ImageView overlayView;
	}
}
