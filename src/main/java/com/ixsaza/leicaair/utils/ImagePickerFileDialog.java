/*
 * Lets the user browse folders and pick one image file, returning its path under RESULT_PATH in
 * the launching intent with RESULT_OK. onCreate wires the buttons and lists the start folder;
 * getDir and getDirImpl rebuild parallel lists for each folder: path holds full paths used on
 * click, and fileList holds the rows the adapter draws, both ordered root, parent, then sorted
 * folders, then sorted files. Clicking a folder records the scroll position and enters it;
 * clicking a file shows a preview and reveals the Select button. The current folder and selected
 * index are saved and restored across activity recreation.
 */
package com.ixsaza.leicaair.utils;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.adapters.ImagePickerFileAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class ImagePickerFileDialog extends ListActivity {

	// //////////////////////////
	// / CONFIGURATION ///
	// //////////////////////////
	public static final String START_PATH = "START_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";
	/**
	 * Optional array of file-name endings, such as ".jpg"; when absent every listed file is shown.
	 */
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	/**
	 * Keys of each row map handed to ImagePickerFileAdapter: the shown name and the icon resource
	 * id.
	 */
	public static final String ITEM_KEY = "key";
	public static final String ITEM_IMAGE = "image";
	public static final int SELECTED_COLOR = R.color.red;
	private static final String SELECTED_INDEX = "SELECTED_INDEX";
	private static final String CURRENT_PATH = "CURRENT_PATH";
	private static final String ROOT = "/";

	private ImagePickerFileAdapter adapter;
	/**
	 * Name-to-name and name-to-path TreeMaps; both sort by name, so display names and paths come
	 * out in the same order.
	 */
	private TreeMap<String, String> filesMap;
	private TreeMap<String, String> filesPathMap;
	private TreeMap<String, String> dirsMap;
	private TreeMap<String, String> dirsPathMap;
	/**
	 * Full paths indexed exactly like the rows of fileList, so a clicked row position maps
	 * straight to its file.
	 */
	private List<String> path;
	private List<String> item;
	private TextView pathTextView;
	private Button selectBtn;
	private Button cancelBtn;
	private Button currentAlbumBtn;
	private ImageButton otherAlbumBtn;
	private Button sysPicBtn;
	private int selectedIndex;

	/**
	 * Scroll position keyed by folder path, stored when a folder is left and reused when climbing
	 * back up to it.
	 */
	private HashMap<String, Integer> lastPositions;
	private ArrayList<HashMap<String, Object>> fileList;

	private File selectedFile;
	private String startPath;
	private String currentPath = ROOT;
	private String otherAlbumPath;
	private SimpleFileFilter fileFilter;
	private String[] formatFilter = null;
	private Bitmap imgPreviewBmp;
	private ImageView imgPreview;
	private String parentPath;

	// ////////////////////////////////////////////////////////
	// onCreate, set up a view for file/folder selection ///
	// ////////////////////////////////////////////////////////
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result starts as canceled, so leaving by back or Cancel returns no path.
		setResult(RESULT_CANCELED, getIntent());
		setContentView(R.layout.imagepicker_file_dialog);

		pathTextView = ((TextView) findViewById(R.id.path));

		imgPreview = ((ImageView) findViewById(R.id.imgPreview));

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		getListView().setBackgroundColor(getResources().getColor(R.color.frame_background));
		getListView().setAlpha(0.5f);

		formatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);

		// Select button
		selectBtn = (Button) findViewById(R.id.btnSelect);
		selectBtn.setEnabled(true);
		selectBtn.setVisibility(View.GONE);
		selectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Select does nothing until a file row has been clicked.
				if (null != selectedFile) {
					getIntent().putExtra(RESULT_PATH, selectedFile.getPath());
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});

		// Cancel button
		cancelBtn = (Button) findViewById(R.id.btnCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelImageSelection();
			}
		});

		// Current album button
		currentAlbumBtn = (Button) findViewById(R.id.btnCurrentAlbum);
		currentAlbumBtn.setText(getString(R.string.leica_gallery));
		currentAlbumBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reset(startPath);
			}
		});

		// Other album button
		otherAlbumBtn = (ImageButton) findViewById(R.id.btnOtherAlbum);
		otherAlbumBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reset(otherAlbumPath);
			}
		});

		// System picture folder button
		sysPicBtn = (Button) findViewById(R.id.btnPictures);
		sysPicBtn.setText(getString(R.string.device_gallery));
		sysPicBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reset(ImageFileUtils.getSystemPictureFolder().getAbsolutePath());
			}
		});

		// Set up the result dataset
		startPath = getIntent().getStringExtra(START_PATH);
		if (null == startPath)
			startPath = ROOT;

		// The other album is the start folder's parent, for example "/sdcard/DCIM/Leica" gives
		// "/sdcard/DCIM".
		otherAlbumPath = startPath.substring(0, startPath.lastIndexOf('/'));
		path = new ArrayList<String>();
		fileList = new ArrayList<HashMap<String, Object>>();
		lastPositions = new HashMap<String, Integer>();
		item = new ArrayList<String>();
		dirsMap = new TreeMap<String, String>();
		dirsPathMap = new TreeMap<String, String>();
		filesMap = new TreeMap<String, String>();
		filesPathMap = new TreeMap<String, String>();

		selectedIndex = -1;
		fileFilter = new SimpleFileFilter();

		adapter = new ImagePickerFileAdapter(this, fileList);
		setListAdapter(adapter);
		getDir(startPath);
	}

	/**
	 * Finishing here keeps the canceled result set in onCreate.
	 */
	void cancelImageSelection() {
		selectedFile = null;
		finish();
	}

	public void onBackPressed() {
		cancelImageSelection();
	}

	private void getDir(String dirPath) {
		if (!new File(dirPath).isDirectory())
			return;

		// A shorter path means moving up, for example from "/a/b" to "/a"; only then is the old
		// position restored.
		boolean recordPosition = false;
		if (dirPath.length() < currentPath.length()) {
			recordPosition = true;
		}
		// The position is looked up under the folder being entered. That matches the currentPath
		// key stored in onListItemClick when that folder was left.
		Integer position = lastPositions.get(dirPath);

		getDirImpl(dirPath);

		if (position != null && recordPosition) {
			getListView().setSelection(position);
		}
	}

	// Reset the path as the start and update the view
	private void reset(String startPath) {
		// Clears selection state and the preview before relisting, since no file is chosen in the
		// new folder.
		selectedIndex = -1;
		getListView().setSelection(-1);
		getListView().setItemChecked(-1, true);
		imgPreview.setImageResource(R.drawable.empty_photo);
		getDir(startPath);
		selectBtn.setVisibility(View.GONE);
	}

	// Read files, non-hidden, readable, select images if possible
	private void getDirImpl(String dirPath) {
		currentPath = dirPath;

		item.clear();
		path.clear();
		fileList.clear();

		File f = new File(currentPath);
		// listFiles returns null when the path cannot be listed, in which case the root folder is
		// listed instead.
		File[] files = f.listFiles(fileFilter);
		// Reset to the root directory if cannot list files
		if (files == null) {
			currentPath = ROOT;
			f = new File(currentPath);
			files = f.listFiles(fileFilter);
		}
		pathTextView.setText(currentPath);

		// Re-add the root and parent folder entries
		if (!currentPath.equals(ROOT)) {
			item.add(ROOT);
			addItem(ROOT, R.drawable.ic_album_root);
			path.add(ROOT);
			item.add("../");
			addItem("../", R.drawable.ic_album_back);
			path.add(f.getParent());
			parentPath = f.getParent();
		}

		// Clear/reset cached data
		dirsMap.clear();
		dirsPathMap.clear();
		filesMap.clear();
		filesPathMap.clear();

		// Combine the file information and put them to the list
		for (File file : files) {
			if (file.isDirectory()) {
				String dirName = file.getName();
				dirsMap.put(dirName, dirName);
				dirsPathMap.put(dirName, file.getPath());
			}
			else {
				String fileName = file.getName();
				// With format filter
				if (null != formatFilter) {
					String lowerCaseFileName = fileName.toLowerCase();
					for (String format : formatFilter) {
						if (lowerCaseFileName.endsWith(format.toLowerCase())) {
							filesMap.put(fileName, fileName);
							filesPathMap.put(fileName, file.getPath());
							break;
						}
					}
				} else {
					filesMap.put(fileName, fileName);
					filesPathMap.put(fileName, file.getPath());
				}
			}
		}
		// tailMap("") covers the whole map because every string sorts at or after the empty key;
		// values come in name order, folders before files.
		item.addAll(dirsMap.tailMap("").values());
		item.addAll(filesMap.tailMap("").values());
		path.addAll(dirsPathMap.tailMap("").values());
		path.addAll(filesPathMap.tailMap("").values());

		// Add corresponding icons to all items
		for (String dirName : dirsMap.tailMap("").values()) {
			addItem(dirName, R.drawable.ic_album);
		}
		for (String fileName : filesMap.tailMap("").values()) {
			addItem(fileName, R.drawable.ic_action_picture);
		}

		// A freshly listed folder has no highlighted row.
		selectedIndex = -1;
		adapter.setSelectedIndex(selectedIndex);
		adapter.notifyDataSetChanged();
	}

	// Add item to the list
	private void addItem(String fileName, int imageId) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, fileName);
		item.put(ITEM_IMAGE, imageId);
		fileList.add(item);
	}

	/**
	 * Walks a folder recursively and adds it to dirsMap when any file directly inside it passes
	 * the format check; subfolders are walked in turn, and an unlistable folder is skipped.
	 */
	void checkImageFileContained(File file) {
		if (file.isDirectory() && file.exists()) {
			File[] fs = file.listFiles();
			if (fs == null) {
				return;
			}

			for (File f : fs) {
				if (!f.isDirectory()) {
					boolean isImageType = this
							.checkIsImageFileWithFilter(f);
					if (isImageType) {
						String dirName = file.getName();
						if (!dirsMap.containsKey(dirName)) {
							dirsMap.put(dirName, dirName);
							dirsPathMap.put(dirName, file.getPath());
						}
					}
				} else {
					this.checkImageFileContained(f);
				}
			}
		} else {
			checkIsImageFileWithFilter(file);
		}

	}

	// Check whether the format is in the given format
	boolean checkIsImageFileWithFilter(File file) {
		// Returns true when a file name ends with any filter entry, also recording it in filesMap
		// and filesPathMap; with no filter it returns false, and for a folder it walks the folder
		// and returns false.
		boolean finalXs = false;
		if (!file.isDirectory()) {
			String fileName = file.getName();
			String lowerCaseFileName = fileName.toLowerCase();
			// With format filter
			if (null != formatFilter) {
				for (String format : formatFilter) {
					// There is no break, so a name matching several entries is put again under the
					// same key, leaving one entry.
					if (lowerCaseFileName.endsWith(format.toLowerCase())) {
						filesMap.put(fileName, fileName);
						filesPathMap.put(fileName, file.getPath());
						finalXs = true;
					}
				}
			}
		} else {
			this.checkImageFileContained(file);
		}
		return finalXs;
	}

	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		// The position indexes path, which is parallel to the adapter's rows.
		String selectedFileString = path.get(position);
		File selectedFile = new File(selectedFileString);
		selectBtn.setVisibility(View.GONE);

		// Process click for directories
		if (selectedFile.isDirectory()) {
			selectBtn.setVisibility(View.GONE);
			if (selectedFile.canRead()) {
				// The position is stored under the folder being left, so getDir can restore it
				// when the user returns upward.
				lastPositions.put(currentPath, position);
				getDir(path.get(position));
			} else {
				// An unreadable folder shows an alert and the listing stays where it is.
				CustomAlertDialog alertDialog = new CustomAlertDialog(this,
						selectedFile.getName() + " " + getText(R.string.invalid_img), "");
				alertDialog.setButton("OK", DialogInterface.BUTTON_POSITIVE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Nothing
							}
						});
				alertDialog.show();
			}
			// Process click for files
		} else {
			this.selectedFile = selectedFile;
			this.selectedIndex = position;
			selectBtn.setVisibility(View.VISIBLE);
			list.requestFocusFromTouch();
			list.setSelection(selectedIndex);
			// The previous preview bitmap is recycled before the new one replaces it.
			if (null != imgPreviewBmp) {
				imgPreviewBmp.recycle();
				imgPreviewBmp = null;
			}
			// The full image is decoded and then scaled and center-cropped to the preview view's
			// current size.
			imgPreviewBmp = ThumbnailUtils.extractThumbnail(
					BitmapFactory.decodeFile(selectedFileString),
					imgPreview.getWidth(), imgPreview.getHeight());
			imgPreview.setImageBitmap(imgPreviewBmp);
		}
	}

	void clearListSelection(ListView list) {
		// Only the rows currently attached to the list are reset, not off-screen ones.
		for (int i = 0; i < list.getChildCount(); i++) {
			View listItem = list.getChildAt(i);
			listItem.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	// //////////////////////////////////
	// // LOAD-SAVE LAST SELECTED POSITION ///
	// //////////////////////////////////
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The current folder and the selected index survive recreation. onRestoreInstanceState
		// relists the folder and passes the index back to the adapter for highlighting.
		savedInstanceState.putInt(SELECTED_INDEX, selectedIndex);
		savedInstanceState.putString(CURRENT_PATH, currentPath);
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String savedPath = savedInstanceState.getString(CURRENT_PATH);
		// The saved folder is relisted only if it is still a directory.
		if (null != savedPath && new File(savedPath).isDirectory())
			getDirImpl(savedPath);
		selectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
		// The saved index is kept only when the listing really is the saved folder and the index
		// is within range; a fall-back to root makes the paths differ.
		if (selectedIndex >= 0 && currentPath.equals(savedPath) && selectedIndex < path.size()) {
			selectedFile = new File(path.get(selectedIndex));
			selectBtn.setVisibility(View.VISIBLE);
		} else {
			selectedIndex = -1;
		}
		adapter.setSelectedIndex(selectedIndex);
		adapter.notifyDataSetChanged();
	}

	// ////////////////////////////////////////////////////
	// // FILENAME FILTER ///
	// //////////////////////////////////////////////////
	private class SimpleFileFilter implements FilenameFilter {
		/**
		 * Rejects entries when the containing folder starts with a dot, is unreadable or hidden,
		 * or when the entry name starts with a dot, such as ".nomedia".
		 */
		public boolean accept(File dir, String filename) {
			File sel = dir;
			if (!sel.getName().startsWith(".") && sel.canRead()
					&& !sel.isHidden() && !filename.startsWith(".")) {
				return true;
			} else {
				return false;
			}
		}
	}

}
