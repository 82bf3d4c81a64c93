/*
 * Shows a popup titled with an image's file name, with a thumbnail and a list of name/value
 * details about the image. The constructor does all the work: it starts the thumbnail load through
 * the shared image fetcher, reads the image's metadata file into an ordered map, adds the file
 * location and pixel size, then binds the map to the list through a MapAdapter. getImageMetaData
 * must run before getDataNotInMetaDataFile, because it clears the map that the second call adds
 * to.
 */
package com.ixsaza.leicaair.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaza.common.cache.ImageDecoderCache;
import com.ixsaza.common.cache.ImageFetcher;
import com.ixsaza.common.util.FileUtils;
import com.ixsaza.common.view.ImageThumbnailView;
import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.adapters.MapAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageInfoDialog extends TransparentBasePopUp<String> {
	private TextView title;
	ImageThumbnailView thumbnailView;
	private String imgName;
	private ListView listView;
	private MapAdapter adapter;
	private String fullPath;
	private BitmapFactory.Options bmpOptions;
	/**
	 * Insertion order is kept, so the list shows the metadata-file entries first and then
	 * location, width and height.
	 */
	private Map<String,String> metaData = new LinkedHashMap<String, String>();
	
	public ImageInfoDialog(String fullPath, Context context, View layoutView,
			IOkCancelListener<String> okCallback) {
		super(context, R.layout.image_info, layoutView, okCallback);
		this.fullPath = fullPath;
		imgName = FileUtils.getFileName(fullPath);
		title = (TextView)_layoutView.findViewById(R.id.title);
		title.setText(imgName);
		listView = (ListView) _layoutView.findViewById(R.id.image_info_list);
		bmpOptions = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and builds no
		// pixel data.
		bmpOptions.inJustDecodeBounds = true;
		thumbnailView = (ImageThumbnailView)_layoutView.findViewById(R.id.icon);
		ImageFetcher fetcher = ImageDecoderCache.getInstance().getImageFetcher(DeviceUtils.getInstance().getActivity());
		// The fetcher's image size is saved here and set back after the thumbnail load, which uses
		// this view's own width and height.
		int displayWidth = fetcher.getImageWidth();
		int displayHeight = fetcher.getImageHeight();
		fetcher.loadBitmap(fullPath, thumbnailView, thumbnailView.getWidth(), thumbnailView.getHeight());
		fetcher.setImageSize(displayWidth, displayHeight);
		getImageMetaData();
		getDataNotInMetaDataFile();
		fillDetails();
	}
	private void fillDetails(){
		adapter = new MapAdapter(metaData);
		adapter.setPrettyPrinter(ImageFileInfoSerializer.getPrettyPrinter());
		listView.setAdapter(adapter);
	}
	private void getDataNotInMetaDataFile(){
		metaData.put("file-location", fullPath);
		BitmapFactory.decodeFile(fullPath, bmpOptions);
		metaData.put("current-width", Integer.toString(bmpOptions.outWidth));
		metaData.put("current-height", Integer.toString(bmpOptions.outHeight));
	}
	@Override
	public String getReturnObject() {
		// The dialog yields no value; the OK callback receives an empty string.
		return "";
	}
	private void getImageMetaData(){
		// Starts from an empty map, so an image without a metadata file lists only the entries
		// added afterwards.
		metaData.clear();
		if(ImageFileUtils.hasImageMetaData(fullPath)){
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(ImageFileUtils.getImageMetaDataFilePath(fullPath));
				ImageFileInfoSerializer.readImageFileMetaData(fis, metaData);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed even when reading throws; read errors are printed and leave
				// whatever entries were read so far.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
