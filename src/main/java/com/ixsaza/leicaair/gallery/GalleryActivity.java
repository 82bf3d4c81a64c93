package com.ixsaza.leicaair.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.DrawingModel;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.uibase.LeicaAirActivityBase;
import com.ixsaza.leicaair.uibase.LeicaAirFragmentBase;
import com.ixsaza.leicaair.utils.MeasurementType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Hosts the gallery fragment and the album drawer, and forwards refresh, delete and copy/cut
 * events between them.
 */
public class GalleryActivity extends LeicaAirActivityBase implements IGalleryAlbum, GallerySelectionDrawer.IGalleryRefresher {

	private GalleryFragment mGalleryFragment;
    private GallerySelectionDrawer mGalleryDrawerFragment;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	@Override
	protected
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setActionBarTitle(R.string.title_activity_gallery);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// set up the drawer toggle that updates the title when the drawer opens or closes
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.NavigationDrawerOpen,
				R.string.NavigationDrawerClose) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				setActionBarTitle(R.string.title_activity_gallery);
				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				setActionBarTitle(R.string.Album);
				invalidateOptionsMenu();
			}
		};

		mDrawerLayout.addDrawerListener(mDrawerToggle);

		// Both fragments come from the layout and are null-checked below; getImageWidth uses
		// mGalleryFragment without a check.
		mGalleryFragment = (GalleryFragment) getSupportFragmentManager()
				.findFragmentById(R.id.image_gallery_frame);
        mGalleryDrawerFragment = (GallerySelectionDrawer) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
	}

    /**
     * Returns true only if the URI can be opened for reading; any failure yields false.
     */
    public boolean doesUriExist(Context context, Uri uri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            InputStream inputStream = resolver.openInputStream(uri);

            if (inputStream != null) {
                inputStream.close();
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies in 1024-byte chunks. Returns false if either stream is null or an IOException occurs.
     */
    public boolean copyUriToUri(Context context, Uri sourceUri, Uri destinationUri) {
        ContentResolver resolver = context.getContentResolver();
        try (InputStream inputStream = resolver.openInputStream(sourceUri);
             OutputStream outputStream = resolver.openOutputStream(destinationUri)) {

            if (inputStream != null && outputStream != null) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void onShareButtonClick() {
        GalleryFragment galleryFragment = (GalleryFragment) getFragment();
        if (galleryFragment == null) {
            Log.e("ShareButton", "GalleryFragment is null");
            return;
        }

        // When shareFileUri is empty or blank, the selected gallery images are shared; otherwise
        // the base class share intent is used.
        if (shareFileUri == null || shareFileUri.isEmpty() || shareFileUri.isBlank()) {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<String> selectedImagePaths = galleryFragment.getSelectedImagePaths();
            galleryFragment.createMergeImage();
            ArrayList<Uri> uris = new ArrayList<>();
            for (String imagePath : selectedImagePaths) {
                // Merge measurements into the image before sharing
                String mergedImagePath =
                        DrawingModel.getInstance().mergeMeasurements(this, imagePath, true);
                // Path where the merged image is saved
                File mergedImageFile = new File(mergedImagePath);
                // Made world-readable so the receiving apps can open the merged file.
                mergedImageFile.setReadable(true, false);
                Uri fileUri = Uri.fromFile(new File(imagePath));
                // Ensure the merged image is shared instead of the original one
                Uri imageUri = FileProvider.getUriForFile(this,
                                getPackageName() + ".provider",
                                mergedImageFile);

                // If the merged file could not be written, the original image is copied into it so
                // the share still has content.
                if(!doesUriExist(this, imageUri)) {
                    copyUriToUri(this, fileUri, imageUri);
                }
                uris.add(imageUri);
                // The setType call below clears this data, so only EXTRA_STREAM carries the URIs.
                intent.setDataAndType(imageUri, "image/*");
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.CapturedImages));
            // The read grant lets the chosen app open the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            // Share image to other installed applications on device
            startActivity(Intent.createChooser(intent, "Share via"));
        }
        else {
            startShareIntent(this);
        }
    }

    /**
     * Menu click handler; only the share item triggers sharing.
     */
    public void onShareButtonClick(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            onShareButtonClick();
        }
    }

	@Override
	public LeicaAirFragmentBase getFragment() {
		return mGalleryFragment;
	}

	/**
	 * Get the image container width from the gallery fragment
	 * @return Image container width
     */
	@Override
    public int getImageWidth() { return mGalleryFragment.getImageWidth(); }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null) {
			// Syncing after restore keeps the toggle icon consistent with the drawer's open state.
			mDrawerToggle.syncState();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gallery, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void refreshGallery()
    {
        if (mGalleryFragment != null) {
            mGalleryFragment.refreshGallery();
            mGalleryFragment.clearGalleryCache();
        }

        if (mGalleryDrawerFragment != null) {
            mGalleryDrawerFragment.onGalleryUpdated();
        }
    }

	@Override
    public void handleSetCopyCutFolder(String albumPath) {
        if (mGalleryFragment != null ) {
            mGalleryFragment.handleSetCopyCutFolder(albumPath);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes on every resume so that files changed elsewhere appear.
		refreshGallery();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onGalleryItemDeleted() {
        if (mGalleryDrawerFragment != null) {
            mGalleryDrawerFragment.onGalleryItemDeleted();
        }
    }

	/**
	 * The gallery grid has no measurement tools, so createTool and destroyTool do nothing and
	 * getMeasurementView returns null.
	 */
	@Override
	protected void createTool(MeasurementType tool, View.OnTouchListener simpleTouchListener) {

	}

	@Override
	protected void destroyTool() {

	}

	@Override
	public IMeasurementView getMeasurementView() {
		return null;
	}
}
