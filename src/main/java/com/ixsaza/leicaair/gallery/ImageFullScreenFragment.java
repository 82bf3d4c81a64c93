/*
 * Shows one gallery file full screen, either as a zoomable image or as a video in a media3 player,
 * depending on the file path passed in the fragment arguments. newInstance stores the path and
 * position, and onCreate reads them back. onCreateView inflates both an image view and a player
 * view and shows only the one that fits the file. onActivityCreated wires zoom-label updates,
 * measurement registration and tiled image loading. Whether the file is a video is recomputed from
 * the path on every call, and onDestroy undoes the registration, releases the tiled drawable and
 * releases the player.
 */
package com.ixsaza.leicaair.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.ixsaza.common.view.ImageProcessingIndicator;
import com.ixsaza.common.view.ProgressBarView;
import com.ixsaza.common.view.TileBitmapDrawable;
import com.ixsaza.common.view.TouchViewHelper;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.MeasurementController;
import com.ixsaza.leicaair.uibase.LeicaAirFragmentBase;
import com.ixsaza.leicaair.utils.ImageFileUtils;

import java.util.Objects;

public class ImageFullScreenFragment extends LeicaAirFragmentBase {

    /**
     * Argument keys written by newInstance and read back in onCreate, so both sides must use the
     * same strings.
     */
    private static final String IMAGE_DATA_PATH = "image_data_path";
    private static final String IMAGE_DATA_POS = "image_data_pos";
    private String imagePath;
    private int position;
    private CapturedImageView imageView;
    private ProgressBar progressBar;
    private PlayerView playerView;
    /**
     * Created only in onCreateView for a video path, so it stays null for images and is nulled
     * again in onDestroy.
     */
    private ExoPlayer player;

    public static ImageFullScreenFragment newInstance(int position, String imagePath) {
        ImageFullScreenFragment fragment = new ImageFullScreenFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_DATA_PATH, imagePath);
        // This literal is the same text as IMAGE_DATA_POS, so onCreate finds the position under
        // that constant.
        args.putInt("image_data_pos", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the path is null and the position falls back to 0.
        imagePath = getArguments() != null ? getArguments().getString(IMAGE_DATA_PATH) : null;
        position = getArguments() != null ? getArguments().getInt(IMAGE_DATA_POS) : 0;
    }

    /**
     * For a video this is the player view's on-screen width. For an image it is the width reported
     * by the image view.
     */
    public int getImageWidth() {
        return isVideo() ? playerView.getWidth() : imageView.getImageWidth();
    }

    /**
     * Returns null for images, so a non-null result also tells the caller the file is a video.
     */
    public PlayerView getPlayerView() {
        return isVideo() ? playerView : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_full_screen, container, false);
        if(view != null) {
            imageView = view.findViewById(R.id.image);

            // The zoom/progress indicator is built from views in the same inflated layout and
            // handed to the image view before anything else uses it.
            imageView.setProgressIndicator(createProgressIndicator(view));

            progressBar = view.findViewById(R.id.image_progress);
            playerView = view.findViewById(R.id.player_view);
            // A player is only built for videos. For images player stays null and only the view
            // visibility changes.
            if(isVideo()){
                initializeExoPlayer();
            }
            setViewVisibility(isVideo());
        }
        return view;
    }

    private ImageProcessingIndicator createProgressIndicator(View view){
        ImageProcessingIndicator processingIndicator = new ImageProcessingIndicator();
        processingIndicator.progressIndicator = (TextView) view.findViewById(R.id.progress_indicator);
        processingIndicator.progressBar = (ProgressBarView) view.findViewById(R.id.progress_slider);
        processingIndicator.progressIconLeft = (ImageView) view.findViewById(R.id.progress_iconLeft);
        processingIndicator.progressIconRight = (ImageView) view.findViewById(R.id.progress_iconRight);
        return processingIndicator;
    }

    private void initializeExoPlayer(){
        // requireNonNull throws if the fragment has no context yet. The seek buttons jump 5000 ms,
        // that is 5 seconds, back or forward.
        player = new ExoPlayer.Builder(Objects.requireNonNull(getContext()))
                .setSeekBackIncrementMs(5000L)
                .setSeekForwardIncrementMs(5000L)
                .build();

        MediaItem mediaItem = MediaItem.fromUri(imagePath);

        playerView.setPlayer(player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        player.setMediaItem(mediaItem);
        player.prepare();
        // The media is loaded and buffered but stays paused until the user starts playback.
        player.setPlayWhenReady(false);

        // On each finger-down, the action bar toggle decides the controller: shown if
        // toggleActionBar returns true, hidden otherwise. Returning true consumes every touch
        // event, so the player view's own touch handling does not run.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if(toggleActionBar())
                        playerView.showController();
                    else playerView.hideController();
                }
                return true;
            }
        });
    }

    private void setViewVisibility(boolean isVideo){
        // INVISIBLE rather than GONE keeps each hidden view's layout space, so both views keep the
        // same bounds.
        imageView.setVisibility(isVideo? View.INVISIBLE:View.VISIBLE);
        // The zoom indicator is switched off for videos, so no zoom label appears over the player.
        imageView.setProgressIndicatorEnabled(!isVideo);
        progressBar.setVisibility(isVideo? View.INVISIBLE:View.VISIBLE);
        playerView.setVisibility(isVideo? View.VISIBLE: View.INVISIBLE);
    }

    private boolean isVideo(){
        return ImageFileUtils.fileIsVideo(imagePath);
    }

    private void UpdateZoomLabel() {
        // The label is only refreshed while the image is zoomed. It shows the zoom icon with the
        // image view's current zoom value.
        if (imageView != null && imageView.isZoom()) {

            imageView.updateProgressIndicator(R.drawable.ic_action_zoom, imageView.getCurrentZoom());
        }
    }

    public void stopVideo(){
        // Images have no player, so this is a no-op for them.
        if(!isVideo()) return;
        player.stop();
    }
    public void dispatchTouchEvent(MotionEvent event) {
        if(isVideo()) return; // video will handle

        playerView.onTouchEvent(event);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof ImageFullScreenActivity) {
            if (imageView != null) {
                // Only when hosted by ImageFullScreenActivity is the image view registered with
                // the shared measurement controller. onDestroy removes it again.
                MeasurementController.getInstance().AddView(imageView);
                // Every move of the image, such as a pan or zoom, refreshes the zoom label.
                imageView.setOnTouchImageViewListener(new TouchViewHelper.OnTouchImageViewListener() {
                    @Override
                    public void onMove() {
                        UpdateZoomLabel();
                    }
                });
                ImageFileUtils.verifyOriginalImage(imagePath);
                // Only image files get a tiled drawable. The progress bar is shown while tiling
                // starts and removed from layout with GONE once it ends.
                if(ImageFileUtils.fileIsAnImage(imagePath)){
                    TileBitmapDrawable.attachTileBitmapDrawable(imageView, imagePath, new TileBitmapDrawable.OnInitializeListener() {
                        @Override
                        public void onStartInitialization() {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onEndInitialization() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
                // Both views are tagged with the position argument, so code holding a view can
                // tell which position it belongs to.
                imageView.setTag(position);
            }
            if (playerView != null)
                playerView.setTag(position);
        }
        // A host activity that implements OnClickListener receives clicks on the image.
        if (getActivity() instanceof View.OnClickListener) {
            imageView.setOnClickListener((View.OnClickListener) getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // The view leaves the measurement controller, the tile drawable is released, and the
        // player released and nulled, before super.onDestroy.
        MeasurementController.getInstance().RemoveView(imageView);
        // imageView is only cleared here when it held a tiled drawable. Otherwise the reference is
        // kept.
        if (imageView != null && imageView.getDrawable() instanceof TileBitmapDrawable) {
            ((TileBitmapDrawable) imageView.getDrawable()).release();
            imageView = null;
        }
        if(player != null){
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Refreshes the zoom label once the view state is restored, so a restored zoom is shown
        // again.
        UpdateZoomLabel();
    }
}
