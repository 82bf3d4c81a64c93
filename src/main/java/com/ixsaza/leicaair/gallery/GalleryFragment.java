/*
 * Shows the images of the current album as a thumbnail grid, opens a tapped image full screen, and
 * after a long press lets the user pick several images and delete, rename, copy, move, share or
 * inspect them from a contextual action bar. The GridView's checked positions hold the selection:
 * getSelectedImagePaths maps them onto mImagePaths, and updateSelections, onResume and
 * onDestroyActionMode keep the adapter's own selection in step with them. File work goes through
 * ImageFileUtils and FileUtils. After a successful change, refreshGallery reloads the path list,
 * the thumbnail cache is cleared, and the host activity is told through IGalleryAlbum if it
 * implements that interface. Copy and move take two steps: copyCutSelectImage stores the paths and
 * the mode and opens an album picker, and handleSetCopyCutFolder does the work when it is called
 * with the chosen album.
 */
package com.ixsaza.leicaair.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;

import com.ixsaza.common.util.FileUtils;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.uibase.LeicaAirFragmentBase;
import com.ixsaza.leicaair.utils.ApplicationMode;
import com.ixsaza.leicaair.utils.CustomAlertDialog;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;
import com.ixsaza.leicaair.utils.ImageInfoDialog;
import com.ixsaza.leicaair.utils.LMSLog;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import java.io.File;
import java.util.ArrayList;

public class GalleryFragment extends LeicaAirFragmentBase {
	/**
	 * Non-null only while the contextual bar is showing. It is set on long press and cleared in
	 * onDestroyActionMode, and the click listener uses it to choose between opening an image and
	 * toggling its selection.
	 */
	ActionMode mActionMode;
	GridView mGridView;

	/**
	 * Indexed by grid position, so it must stay in the same order as the list given to the
	 * adapter; getSelectedImagePaths and showFullScreenImage look entries up by position.
	 */
	ArrayList<String> mImagePaths = new ArrayList<String>();
	ImageAdapter mAdapter;
	MenuItem imageInfoMenuItem;

	/**
	 * Starts as the thumbnail size read from resources; InitGridLayout then replaces it with the
	 * fitted column width, which the adapter receives.
	 */
	int mColumnWidth;
	int mGridPadding;

	MenuItem mDeleteMenuItem;
	MenuItem mCopyMenuItem;
	MenuItem mCutMenuItem;
	MenuItem mRenameMenuItem;
	MenuItem mSharedMenuItem;
	/**
	 * Copy or move mode and the source paths, both stored by copyCutSelectImage and read later by
	 * handleSetCopyCutFolder, its overwrite callbacks and handleMoveSucceed.
	 */
	boolean mIsCut;
	GallerySelectionDrawer mCopyCutGallerySelection;
	ArrayList<String> mCopyCutImagePaths;
	/**
	 * A field rather than a local so that the overwrite-confirmation callbacks can set it after
	 * handleSetCopyCutFolder has returned.
	 */
	boolean succeed = true;

	/**
	 * Assigned in onAttach only when the context implements IGalleryAlbum, and cleared in
	 * onDetach, so every caller checks it for null.
	 */
	public IGalleryAlbum GalleryAlbumEventHandler;

	private void InitGridLayout() {
		float padding = mGridPadding;
		float screenWidth = DeviceUtils.getDeviceScreenWidth(getActivity());
		// Both values are pixel sizes. Example: screen
		// 1080, width 200, spacing 8 gives round(1080/208) = round(5.19) = 5 columns.
		int columnCount = Math.round(screenWidth / (mColumnWidth + mGridPadding));
		// Divides the width left after columnCount + 1 gaps among the columns: (1080 - 6*8) / 5 =
		// 206.4, truncated to 206.
		float cw = (screenWidth - (columnCount + 1) * padding) / (columnCount);
		mColumnWidth = (int) cw;

		mGridView.setNumColumns(columnCount);
		mGridView.setColumnWidth(mColumnWidth);
		mGridView.setStretchMode(GridView.NO_STRETCH);
		mGridView.setPadding((int) padding, (int) padding, (int) padding, (int) padding);

		mGridView.setHorizontalSpacing((int) padding);
		mGridView.setVerticalSpacing((int) padding);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Make sure the image folder exists
		initStorage();
	}

	void initStorage() {
		File imageRoot = new File(ImageFileUtils.imageRoot());
		if (!imageRoot.exists()) {
			if (!imageRoot.mkdirs()) {
				LMSLog.e("GalleryFragment Error when initStorage.");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

		mGridView = (GridView) rootView.findViewById(R.id.grid_view);
		mGridView.setEmptyView(rootView.findViewById(R.id.empty_view));

		// Both sizes must be read before InitGridLayout, and the adapter must be built after it so
		// that it gets the fitted width.
		mColumnWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
		mGridPadding = getResources().getDimensionPixelSize(R.dimen.thumbnail_spacing);

		InitGridLayout();

		mImagePaths = ImageFileUtils.getFilePaths(getActivity());
		mAdapter = new ImageAdapter(getActivity(), mImagePaths, mColumnWidth);
		mAdapter.getImageFetcher();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// if selection is on - multi select
				if (mActionMode == null) {
					// Outside selection mode a tap opens the image and switches the measurement
					// code to gallery mode.
					showFullScreenImage(position);

					MeasurementUtils.applicationMode = ApplicationMode.GALLERY;
				} else {
					// In CHOICE_MODE_MULTIPLE the grid has already toggled this position's checked
					// state before the listener runs, so updateSelections reads the new state.
					updateSelections(position);
				}
			}
		});

		mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		mActionMode = null;

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Calling startActionMode(Callback) causes the Activity to
				// instantiate an ActionMode and displays the Contextual Action
				// Bar.
				if (mGridView.getCheckedItemCount() == 0) {
					// A bar left open with nothing checked is finished, so that the block below
					// starts a fresh one.
					if (mActionMode != null) {
						mActionMode.finish();
					}
				}

				if (mActionMode == null) {
					// Clear any selected item when not in selection mode.
					mAdapter.clearSelection();
					int count = mGridView.getCount();
					for (int i = 0; i < count; i++) {
						mGridView.setItemChecked(i, false);
					}

					AppCompatActivity activity = (AppCompatActivity) getActivity();
					if (activity != null) {
						mActionMode = activity.startSupportActionMode(new ContextualActionBar());
					}
				}
				return false;
			}
		});

		return rootView;
	}

	private void updateSelections(int position) {
		boolean checked = mGridView.getCheckedItemPositions().get(position);
		if (checked == true) {
			mAdapter.setNewSelection(position, true);
		} else {
			mAdapter.removeSelection(position);
		}

		ArrayList<String> selectImages = getSelectedImagePaths();
		int selectionCount = selectImages.size();
		// Called only from selection mode, so mActionMode is non-null here.
		updateSelectionLabel(selectionCount);

		if (null != mDeleteMenuItem) {
			boolean enabled = selectionCount > 0;

			mDeleteMenuItem.setEnabled(enabled);
			mDeleteMenuItem.setVisible(enabled);
		}

		if (null != mRenameMenuItem) {
			// Delete, copy, cut and share need at least one image; rename needs exactly one.
			boolean enabled = selectionCount == 1;

			mRenameMenuItem.setEnabled(enabled);
			mRenameMenuItem.setVisible(enabled);
		}

		if (null != mCopyMenuItem) {
			boolean enabled = selectionCount >= 1;

			mCopyMenuItem.setEnabled(enabled);
			mCopyMenuItem.setVisible(enabled);
		}

		if (null != mCutMenuItem) {
			boolean enabled = selectionCount >= 1;

			mCutMenuItem.setEnabled(enabled);
			mCutMenuItem.setVisible(enabled);
		}

		if (null != mSharedMenuItem) {
			boolean enabled = selectionCount > 0;

			mSharedMenuItem.setEnabled(enabled);
			mSharedMenuItem.setVisible(enabled);
		}

		if (null != imageInfoMenuItem) {
			boolean enabled = false;

			if (selectionCount == 1) {
				String path = getSelectedImagePaths().get(0);
				// For "/a/b.c.jpg" the text after the last dot gives "jpg". A path with no dot
				// gives -1 + 1 = 0, so the whole path is tested.
				String extension = path.substring(path.lastIndexOf(".") + 1, path.length()); // Get
				// extension
				// string
				// for
				// images
				enabled = ImageFileUtils.IMAGE_FILE_EXTENSIONS.contains(extension);
			}

			imageInfoMenuItem.setEnabled(enabled);
			imageInfoMenuItem.setVisible(enabled);

		}


		// Runs on every tap in selection mode, so each selected image is merged again whenever the
		// selection changes.
		if (selectionCount > 0) {
			// Share image for any mail based on all the selected images
			Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sharingIntent.setType("image/*");

			// Save all available layer for each selected image prior
			// to
			// open the sharing intent
			ArrayList<String> imagePaths = getSelectedImagePaths();
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (String imagePath : imagePaths) {
				// mergeMeasurements returns the path of the merged image file, and that file is
				// the one shared.
				File imagein = new File(DrawingModel.getInstance().mergeMeasurements(getContext(), imagePath, true));

				// The authority is the package name plus ".provider", which has to match the
				// FileProvider declared for this app.
				Uri uri = FileProvider.getUriForFile(this.getActivity(),
						getActivity().getPackageName() + ".provider", imagein);
				uris.add(uri);
				// Read access to each URI is granted to one fixed package, in addition to the read
				// flag set on the intent.
				getActivity().grantUriPermission("com.google.android.gm", uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getActivity().getString(R.string.CapturedImages));
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					getActivity().getString(R.string.ThisImageIsCreatedBy) + DeviceUtils.getInstance().getAppTitle());
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Intent.createChooser(sharingIntent, "Share via");
		}
	}

	/**
	 * Runs the same merge as sharing for each selected image, passing false instead of true.
	 */
	void createMergeImage() {
		ArrayList<String> imagePaths = getSelectedImagePaths();
		int count = imagePaths.size();
		for (int index = 0; index < count; index++) {
			String imagePath = imagePaths.get(index);
			DrawingModel.getInstance().mergeMeasurements(getContext(), imagePath, false);
		}
	}

	/**
	 * Needs a live mActionMode. Zero and one use fixed strings; for example, 4 images are
	 * formatted into _imagesSelected.
	 */
	private void updateSelectionLabel(int selectionCount) {
		switch (selectionCount) {
		case 0:
			mActionMode.setSubtitle(R.string.NoImageSelected);
			break;

		case 1:
			mActionMode.setSubtitle(R.string.OneImageSelected);
			break;

		default:
			mActionMode.setSubtitle(String.format(getString(R.string._imagesSelected), selectionCount));
			break;
		}
	}

	/**
	 * Only the grid position goes to the full-screen activity, under the "position" extra; the
	 * file name appears only in the toast.
	 */
	private void showFullScreenImage(int position) {
		mAdapter.clearSelection();
		String fileName = mImagePaths.get(position);
		fileName = ImageFileUtils.getImageFilename(fileName);
		Toast.makeText(getActivity().getBaseContext(), fileName, Toast.LENGTH_SHORT).show();

		Intent intent = LeicaAirActivityBase.createActivityIntent(getActivity().getBaseContext(),
				ImageFullScreenActivity.class);
		// When no intent can be created, the toast has already been shown but no activity starts.
		if (null == intent) {
			return;
		}
		intent.putExtra("position", position);
		getActivity().startActivity(intent);
	}

	// Reload the image paths and clear the selection
	public void refreshGallery() {
		// Recreates the image folder first in case it was removed; without an adapter, that is all
		// this method does.
		initStorage();

		if (null != mAdapter) {
			DeviceUtils.getInstance().cleanUpForStartingUp();

			mAdapter.getImageFetcher();
			mImagePaths = ImageFileUtils.getFilePaths(getActivity());
			mAdapter.getImageFetcher();
			mAdapter.clearSelection();
			// The new list replaces the adapter's data. Selection is cleared because old positions
			// may point at other files after a reload.
			mAdapter.setImagePaths(mImagePaths);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Needs onCreateView to have run, since mAdapter is dereferenced without a check.
	 */
	public int getImageWidth() {
		ImageAdapter adapter = this.mAdapter;
		return adapter.getImageFetcher().getImageWidth();

	}

	/**
	 * The dialog returns the full new path. The image file is moved first, and its companion files
	 * follow only if that move worked.
	 */
	private void renameSelectImage(final String imagePath) {
		/** Create custom dialog object */
		final RenameDialog cdd = new RenameDialog(getActivity().getBaseContext(), this.getView(),
				new IOkCancelListener<String>() {
					@Override
					public boolean onOk(IOkCancelUI dialog, String newImagePath) {

						boolean moveSucceed = false;

						try{
						// new file path is the full path of the file
						File src = new File(imagePath);
						File dest = new File(newImagePath);
						// On success, the original image and the measurement file found through
						// ImageFileUtils are moved under names derived from the new path, so later
						// drawing still finds them; the results of those companion renames are not
						// checked.
						moveSucceed = src.renameTo(dest);

						// Rename the measurement and the original images (if exist) for
						// later drawing name change
						if(moveSucceed)
						{
							// Rename the original image
							File originalFile = new File(ImageFileUtils.getOriginalImageFullPath(imagePath));
							if(originalFile.exists())
							{
								File newOriginalFile = new File(ImageFileUtils.getOriginalImageFullPath(newImagePath));
								originalFile.renameTo(newOriginalFile);
							}

							// Rename the measurement file
							File measurementFile = new File(ImageFileUtils.getMeasurementFilePath(imagePath));
							if(measurementFile.exists()){
								File newMeasurementFile = new File(ImageFileUtils.getMeasurementFilePath(newImagePath));
								measurementFile.renameTo(newMeasurementFile);
							}
						}

						}
						catch(Exception e)
						{
							// Any exception during the renames is logged and treated as a failed
							// rename, because moveSucceed stays false unless the main rename
							// completed.
							LMSLog.e("GalleryFragment " + e.toString());
						}

				// Closing the bar and refreshing keeps the grid's positions consistent with the
				// renamed file list.
				if (moveSucceed) {
					Toast.makeText(getActivity().getBaseContext(),
									getString(R.string.RenameSucceeded), Toast.LENGTH_SHORT).show();
					mActionMode.finish();
					refreshGallery();
					if (GalleryAlbumEventHandler != null) {
						// The host gets the same callback as for a deletion.
						GalleryAlbumEventHandler.onGalleryItemDeleted();
					}
				} else {
					CustomAlertDialog adb = new CustomAlertDialog(getView().getContext(), getString(R.string.Error),
							getString(R.string.UnableToRenameImage));
					adb.setButton(android.R.string.ok, DialogInterface.BUTTON_POSITIVE,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					adb.setIcon(android.R.drawable.ic_dialog_alert);
					adb.show();
						}

						return true;
					}

					@Override
					public boolean onCancel(IOkCancelUI dialog) {
						return true;
					}
				});

		cdd.showOnTopRight(imagePath);

	}

	/**
	 * An empty list returns without opening the picker. Otherwise the paths and the mode stay in
	 * fields until handleSetCopyCutFolder runs.
	 */
	private void copyCutSelectImage(ArrayList<String> imagePaths, boolean isCut) {

		if (imagePaths.size() <= 0) {
			return;
		}

		/** Create custom dialog object */
		mCopyCutImagePaths = imagePaths;
		mIsCut = isCut;
		mCopyCutGallerySelection = new GallerySelectionDrawer(true, isCut);
		mCopyCutGallerySelection.show(getFragmentManager(), getActivity().getString(R.string.GallerySelectionCopyMove));
	}

	/**
	 * Called with the album picked in the drawer. It closes the drawer, copies each stored image
	 * and, in move mode, deletes each source after its copy succeeds.
	 */
	public void handleSetCopyCutFolder(String albumName) {

		if (mCopyCutGallerySelection != null) {
			mCopyCutGallerySelection.dismiss();
			mCopyCutGallerySelection = null;
		}

		boolean invalidName = false;
		boolean copyFailed = false;
		// Reset before the try so that the finally block judges only this run.
		succeed = false;
		try {
			String curAlbum = DeviceUtils.getInstance().getCurrentAlbum();

			// Picking the current album copies nothing, and nothing is reported.
			if (albumName.compareTo(curAlbum) == 0) {
				invalidName = true;
				// This return still passes through finally; with succeed false and invalidName
				// true, no message is shown.
				return;
			}

			// succeed stays false once any image copied directly has failed. Images that need
			// confirmation set invalidName, which suppresses the error dialog.
			int count = mCopyCutImagePaths.size();
			for (int index = 0; index < count; index++) {
				// Images missing from the target album are copied at once; images already there
				// wait for the user to confirm an overwrite.
				if (!ImageFileUtils.isImageExist(albumName, mCopyCutImagePaths.get(index))) {
					if (ImageFileUtils.copyAlbumImage(curAlbum, albumName, mCopyCutImagePaths.get(index))) {
						if (mIsCut) {
							ImageFileUtils.deleteAlbumImage(mCopyCutImagePaths.get(index));
						}

						// Example: one image copied directly and one needing confirmation leaves
						// succeed true and invalidName true, so handleMoveSucceed runs at once
						// while the overwrite dialog is still open.
						succeed = !copyFailed;
					} else {
						copyFailed = true;
						succeed = false;
					}
				} else {
					final String imagePath = mCopyCutImagePaths.get(index);
					String imageName = ImageFileUtils.getImageFilename(imagePath);
					invalidName = true;
					Object[] array = { albumName, imageName };
					// Final copies are needed because the dialog callback runs after this method
					// has returned.
					final String copyAlbumName = albumName;
					final String copyCurrentAlbum = curAlbum;

					// Ask before overwriting an image that already exists in the target album
					CustomAlertDialog adb = new CustomAlertDialog(getView().getContext(), getActivity().getString(R.string.Warning),
							String.format(getActivity().getString(R.string.OverrideExistingImage), array));
					adb.setButton(android.R.string.yes, DialogInterface.BUTTON_POSITIVE,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							if (ImageFileUtils.copyAlbumImage(copyCurrentAlbum, copyAlbumName, imagePath)) {
								succeed = true;
								// handleMoveSucceed refreshes before the source is deleted in move
								// mode, so the grid is refreshed again after the deletion.
								handleMoveSucceed();
								if (mIsCut) {
									ImageFileUtils.deleteAlbumImage(imagePath);
									refreshGallery();
								}
							}
						}
					});

					adb.setButton(android.R.string.no, DialogInterface.BUTTON_NEGATIVE,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					adb.setIcon(android.R.drawable.ic_dialog_alert);
					adb.show();
				}
			}
		} catch (Exception ignored) {
			// A failure part way through still reaches finally, which shows the error unless an
			// image needed confirmation.
			succeed = false;
		} finally {
			// Finally check if the copy or move failed for whatever reasons
			if (succeed == true) {
				handleMoveSucceed();
			} else if (!invalidName) {
				/** Create custom dialog object */
				CustomAlertDialog adb = new CustomAlertDialog(getView().getContext(), getActivity().getString(R.string.Error),
						getActivity().getString(mIsCut ? R.string.UnableToMoveImage : R.string.UnableToCopyImage));
				adb.setButton(android.R.string.ok, DialogInterface.BUTTON_POSITIVE,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				adb.setIcon(android.R.drawable.ic_dialog_alert);
				adb.show();
			}
		}
	}

	/**
	 * Shows the copy or move toast, then closes the bar, reloads the grid, drops cached thumbnails
	 * and notifies the host.
	 */
	void handleMoveSucceed() {
		Toast.makeText(getActivity().getBaseContext(), getString(mIsCut ? R.string.MoveSucceeded : R.string.CopySucceeded),
				Toast.LENGTH_SHORT).show();

		if (null != mActionMode) {
			mActionMode.finish();
		}
		refreshGallery();

		clearGalleryCache();

		if (GalleryAlbumEventHandler != null) {
			GalleryAlbumEventHandler.onGalleryItemDeleted();
		}
	}

	/**
	 * Remove the selected images but to be careful - - giving a dialog preview asking for confirmation.
	 *
	 * @param imagePaths Image file path to remove
	 */
	private void removeSelectedImages(final ArrayList<String> imagePaths) {
		// The title and the message switch between the single and plural strings; the plural
		// message is formatted with the count.
		final int noOfImages = imagePaths.size();

		String title = noOfImages == 1 ? getString(R.string.DeleteImage) : getString(R.string.DeleteImages);
		String message = noOfImages == 1 ? getString(R.string.DeleteOneImageConfirmation) : String.format(
				getString(R.string.DeleteImagesConfirmation_), noOfImages);

		CustomAlertDialog adb = new CustomAlertDialog(getView().getContext(), title, message);
		adb.setButton(android.R.string.yes, DialogInterface.BUTTON_POSITIVE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Finishing the bar clears the grid's checks, but imagePaths was captured before
				// the dialog opened, so the files to delete are unaffected.
				mActionMode.finish();

				int deletedImagesCount = 0;
				for (int index = 0; index < noOfImages; index++) {
					String imagePathToRemove = imagePaths.get(index);

					// Only files that FileUtils deleted are counted, and only those are also
					// passed to ImageFileUtils.deleteAlbumImage.
					if (FileUtils.deleteFile(imagePathToRemove)) {
						deletedImagesCount++;
						ImageFileUtils.deleteAlbumImage(imagePathToRemove);
					}
				}

				String message;
				switch (deletedImagesCount) {
				case 0:
					message = getString(R.string.NoImageDeleted);
					break;

				case 1:
					message = getString(R.string.OneImageDeleted);
					break;

				default:
					// Example: 3 selected and 2 deleted formats _imagesDeleted with 2.
					message = String.format(getString(R.string._imagesDeleted), deletedImagesCount);
				}

				// Display the deletion result
				Toast.makeText(getActivity().getBaseContext(), message, Toast.LENGTH_SHORT).show();
				// The grid, the cache and the host are updated even when nothing was deleted.
				refreshGallery();

				clearGalleryCache();

				if (GalleryAlbumEventHandler != null) {
					GalleryAlbumEventHandler.onGalleryItemDeleted();
				}
			}
		});

		adb.setButton(android.R.string.no, DialogInterface.BUTTON_NEGATIVE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		adb.setIcon(android.R.drawable.ic_dialog_alert);
		adb.show();
	}

	/**
	 * Return the paths of the selected image files.
	 */
	public ArrayList<String> getSelectedImagePaths() {
		// The result follows ascending grid position, because SparseBooleanArray keeps its keys
		// sorted.
		ArrayList<String> imagePaths = new ArrayList<String>();

		SparseBooleanArray flags = mGridView.getCheckedItemPositions();
		int len = flags.size();

		for (int i = 0; i < len; i++) {
			// Positions that were checked and then unchecked can stay in the array with false, so
			// only true entries are kept.
			if (flags.valueAt(i) == true) {
				imagePaths.add(mImagePaths.get(flags.keyAt(i)));
			}
		}
		return imagePaths;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LMSLog.d("Fragment:" + resultCode);
		// Only logs the returned path for one request code; no fragment state changes.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 188) {
				Uri uri = data.getData();
				String absPc = uri.getEncodedPath();
				LMSLog.d("ImagePath: " + absPc);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		return;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host receives gallery change callbacks only when it implements IGalleryAlbum.
		if (context instanceof IGalleryAlbum) {
			GalleryAlbumEventHandler = (IGalleryAlbum) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		GalleryAlbumEventHandler = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without an open bar, the adapter's marks are cleared; with one, they are rebuilt from
		// the grid's checked positions for every item.
		if (mActionMode == null) {
			mAdapter.clearSelection();
		} else {
			SparseBooleanArray flags = mGridView.getCheckedItemPositions();
			int count = mGridView.getCount();
			for (int i = 0; i < count; i++) {
				if (flags.get(i) == true) {
					mAdapter.setNewSelection(i, true);
				} else {
					mAdapter.removeSelection(i);
				}
			}
		}
	}

	/**
	 * Callback for the selection bar. It inflates the menu and stores its items in fields that
	 * updateSelections shows and hides, sends each action to this fragment's handlers, and resets
	 * the selection when the bar closes.
	 */
	private class ContextualActionBar implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.imagefiles, menu);

			// These fields let updateSelections change visibility later. They stay null until the
			// first bar is created, which is why updateSelections checks each one.
			mSharedMenuItem = menu.findItem(R.id.action_share);
			mSharedMenuItem.setIcon(R.drawable.ic_action_share);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("image/*");

			mRenameMenuItem = menu.findItem(R.id.item_rename);
			mDeleteMenuItem = menu.findItem(R.id.item_delete);
			mCopyMenuItem = menu.findItem(R.id.item_copy);
			mCutMenuItem = menu.findItem(R.id.item_cut);
			imageInfoMenuItem = menu.findItem(R.id.image_info);

			// Nothing is selected yet, so share, delete and info start hidden; rename, copy and
			// cut keep their inflated visibility until the first tap.
			mSharedMenuItem.setVisible(false);
			mDeleteMenuItem.setVisible(false);
			imageInfoMenuItem.setVisible(false);

			mode.setTitle(getActivity().getString(R.string.SelectImages));
			mode.setSubtitle(getActivity().getString(R.string.NoImageSelected));

			((LeicaAirActivityBase) getActivity()).enableIconForMenu(menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.action_share) {
				// Share only closes the bar here.
				mode.finish(); // Action picked, so close the CAB
				return true;
			} else if (item.getItemId() == R.id.item_delete) {
				ArrayList<String> selection = getSelectedImagePaths();
				if (!selection.isEmpty()) {
					removeSelectedImages(selection);
				}
				return true;
			} else if (item.getItemId() == R.id.item_rename) {
				ArrayList<String> selection = getSelectedImagePaths();
				// Delete and rename check the selection size again before acting, so a stale menu
				// state does nothing.
				if (selection.size() == 1) {
					renameSelectImage(selection.get(0));
				}
				return true;
			} else if (item.getItemId() == R.id.item_copy || item.getItemId() == R.id.item_cut) {
				// Copy and cut share a single path; the id decides the move flag.
				copyCutSelectImage(getSelectedImagePaths(), item.getItemId() == R.id.item_cut ? true : false);
				return true;
			} else if (item.getItemId() == R.id.image_info) {
				// Uses the first selected path; this item is shown only when exactly one image
				// file is selected.
				new ImageInfoDialog(getSelectedImagePaths().get(0), getActivity().getBaseContext(), getView(),
						new IOkCancelListener<String>() {
					@Override
					public boolean onOk(IOkCancelUI dialog, String imagePath) {
						return true;
					}

					@Override
					public boolean onCancel(IOkCancelUI dialog) {
						return false;
					}
				}).showOnTopRight();
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing mActionMode switches taps back to opening images, and unchecking every
			// position keeps the grid and the adapter in agreement.
			mActionMode = null;
			mAdapter.clearSelection();
			int count = mGridView.getCount();
			for (int i = 0; i < count; i++) {
				mGridView.setItemChecked(i, false);
			}
		}
	}

	// include clean up for cache image
	public void clearGalleryCache() {
		// The cache is cleared only when disk access is allowed and the adapter exists.
		if (DeviceUtils.getInstance().canAccessDisk() && mAdapter != null) {
			mAdapter.getImageFetcher().clearCache();
		}
	}
}
