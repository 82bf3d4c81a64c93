/*
 * A dialog fragment that shows albums in a grid and lets the user pick, create, rename or delete
 * one, or, in pop-up mode, pick a target album for a copy or move. The pop-up and cut flags travel
 * in the arguments bundle and are read in onCreateView, which wires the buttons and grid to the
 * album adapter and a save-album dialog. The add and edit buttons record which operation is
 * pending before showing that dialog, and onOk reads that flag to create or rename; deletion goes
 * through a separate confirmation. Both paths end in refreshAlbumSelection, which clamps the
 * selected index and redraws the grid, and picks are reported to the host activity through
 * IGalleryRefresher.
 */
package com.ixsaza.leicaair.gallery;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixsaza.common.view.GenericConfirmationPopUp;
import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.utils.DeviceUtils;
import com.ixsaza.leicaair.utils.ImageFileUtils;

public class GallerySelectionDrawer extends DialogFragment implements IOkCancelListener<String> {

    private AlbumAdapter mAlbumAdapter;
    private GridView mGridFolder;
    private ImageButton mActionAlbumEdit;
    private ImageButton mActionAlbumAdd;
    private ImageButton mActionAlbumDelete;
    /**
     * Set by the add and edit buttons before the save dialog opens; onOk reads it to choose
     * between creating and renaming.
     */
    private boolean mIsOperationCreateNewAlbum;
    private SaveAlbumDialog mSaveAlbumDialog;
    /**
     * Pop-up mode hides edit and delete, and turns a grid tap into a copy or move target instead
     * of a change of the current album.
     */
    private boolean mIsPopUp;
    /**
     * Only used to choose the pop-up title, move versus copy.
     */
    private boolean mIsCut;
    private TextView mTitle;



    /**
     * The flags go into the arguments bundle rather than straight into fields, so they are still
     * there when the framework recreates the fragment through the no-argument constructor.
     */
    public GallerySelectionDrawer(boolean isPopup, boolean isCut)
    {
        super();
        Bundle args = new Bundle();
        args.putBoolean("isPopUp", isPopup);
        args.putBoolean("isCut", isCut);
        setArguments(args);
    }

    /**
     * Both flags default to false, which gives the normal album picker with edit and delete
     * available.
     */
    public GallerySelectionDrawer()
    {
        super();
        Bundle args = new Bundle();
        args.putBoolean("isPopUp", false);
        args.putBoolean("isCut", false);
        setArguments(args);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeWithCorners);
    }




    @Override
    public void onResume() {
        // Fixed size of 300 by 400 dp, converted per screen density; at density 2.0 the window
        // becomes 600 by 800 pixels.
        final int dialogHeight = 400;
        final int dialogWidth = 300;
        super.onResume();

        // Both the dialog and its window are checked for null before sizing; dimming is cleared so
        // the screen behind stays undarkened.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(dpToPx(dialogWidth), dpToPx(dialogHeight));
        }
    }

    /**
     * Needs an attached activity, since the display metrics are read through getActivity().
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.fragment_gallery_selection_drawer, container, false);
        mGridFolder = myFragmentView.findViewById(R.id.gridFolder);
        mActionAlbumAdd = myFragmentView.findViewById(R.id.action_album_add);
        mActionAlbumEdit = myFragmentView.findViewById(R.id.action_album_edit);
        mActionAlbumDelete = myFragmentView.findViewById(R.id.action_album_delete);
        mTitle = myFragmentView.findViewById(R.id.title);

        if (getArguments() != null) {
            mIsCut = getArguments().getBoolean("isCut");
            mIsPopUp = getArguments().getBoolean("isPopUp");
            // In pop-up mode only the add button stays, and the title says move or copy depending
            // on the cut flag.
            if(mIsPopUp){
                mActionAlbumEdit.setVisibility(View.GONE);
                mActionAlbumDelete.setVisibility(View.GONE);
                mActionAlbumAdd.setBackgroundColor(getActivity().getResources().getColor(R.color.panel_item2));
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(getString(mIsCut ? R.string.MoveTo:R.string.CopyTo_));

            }
        }
        // The save dialog reports back to this fragment's onOk and onCancel, so those methods
        // serve both add and edit.
        mAlbumAdapter = new AlbumAdapter(getActivity());
        mSaveAlbumDialog = new SaveAlbumDialog(getActivity(), mActionAlbumAdd, this);

        mActionAlbumAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens an empty dialog in create mode.
                mIsOperationCreateNewAlbum = true;
                mSaveAlbumDialog.show(true, "");
            }
        });
        mActionAlbumEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prefills the dialog with the selected album's name so onOk can rename it.
                mIsOperationCreateNewAlbum = false;
                mSaveAlbumDialog.show(false, mAlbumAdapter.getItemName((mAlbumAdapter.getSelected())));
            }
        });
        mActionAlbumDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index and name are captured at click time, so the confirmation callback acts on
                // the album that was selected when delete was pressed.
                int currentIndex = mAlbumAdapter.getSelected();
                final  String albumName = mAlbumAdapter.getItemName(currentIndex);
                GenericConfirmationPopUp confirmDlg = new GenericConfirmationPopUp(getActivity(), mActionAlbumDelete, new IOkCancelListener<String>() {
                    @Override
                    public boolean onOk(IOkCancelUI okCancelUI, String data) {
                        // The toast and refresh only happen if the deletion succeeded; the old
                        // index is passed on so refreshAlbumSelection can fall back to the last
                        // album when the deleted one was at the end.
                        if (ImageFileUtils.deleteAlbum(albumName)) {
                            String message = String.format(getString(R.string.AlbumIsDeleted), albumName);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            refreshAlbumSelection(currentIndex);
                        }
                        return true;
                    }

                    @Override
                    public boolean onCancel(IOkCancelUI okCancelUI) {
                        return false;
                    }
                });
                String askMessage = String.format("%1$s %2$s ? %3$s",getResources().getString(R.string.DeleteAlbum), albumName, getResources().getString(R.string.AllImagesInsideAlbumWillBeDeleted));
                confirmDlg.show(getResources().getString(R.string.DeleteAlbum), askMessage, GenericConfirmationPopUp.ConfirmationType.Alert);
            }
        });
        mGridFolder.setAdapter(mAlbumAdapter);
        mGridFolder.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mGridFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside pop-up mode every tap goes to selectAlbum; in pop-up mode an item whose
                // id is -1 only becomes the adapter's selection, and any other item is handed to
                // the host as the copy or move target.
                if (!mIsPopUp) {
                    selectAlbum(position);
                }else{
                    if(id == -1){
                        mAlbumAdapter.setSelected(position);
                    }else{
                        selectAlbum(position);
                    }
                }
            }
        });
        return myFragmentView;
    }

    /**
     * Outside pop-up mode, marks the album selected, makes it the current album on DeviceUtils,
     * asks the host to reload the gallery and shows or hides edit and delete; an empty name only
     * updates the adapter's selection.
     */
    private void selectAlbum(int position) {
        if(!mIsPopUp) {
            mAlbumAdapter.setSelected(position);
            String albumName = mAlbumAdapter.getItemName(position);
            if (!albumName.isEmpty()) {
                DeviceUtils.getInstance().setAlbum(albumName);
                FragmentActivity activity = getActivity();
                if (activity instanceof IGalleryRefresher) {
                    ((IGalleryRefresher)activity).refreshGallery();
                }

                // The default album can be neither renamed nor deleted
                if(albumName.equals(ImageFileUtils.DEFAULT_ALBUM)){
                    // Edit and delete are hidden for the default album so it cannot be renamed or
                    // deleted.
                    mActionAlbumDelete.setVisibility(View.GONE);
                    mActionAlbumEdit.setVisibility(View.GONE);
                }else{
                    mActionAlbumDelete.setVisibility(View.VISIBLE);
                    mActionAlbumEdit.setVisibility(View.VISIBLE);
                }
            }
        }else{
            // In pop-up mode nothing is selected here; the tapped album's name goes straight to
            // the host activity.
            FragmentActivity activity = getActivity();
            if (activity instanceof IGalleryRefresher) {
                ((IGalleryRefresher)activity).handleSetCopyCutFolder(mAlbumAdapter.getItemName(position));
            }
        }
    }

    /**
     * Clamps an index that ran past the end after a delete: with 3 albums left, index 3 becomes 2,
     * and with none left it becomes -1. The clamped album is selected only outside pop-up mode,
     * while the grid is redrawn in both modes.
     */
    void refreshAlbumSelection(int currentIndex){
        if(mAlbumAdapter.getCount()<=currentIndex){
            if(mAlbumAdapter.getCount()== 0){
                currentIndex = -1;
            }else{
                currentIndex = mAlbumAdapter.getCount()-1;
            }
        }
        if(!mIsPopUp) {
            selectAlbum(currentIndex);
        }

        onGalleryUpdated();
    }

    /**
     * Cancelling the save dialog leaves albums and selection unchanged.
     */
    @Override
    public boolean onCancel(IOkCancelUI okCancelUI) {
        return true;
    }

    @Override
    public boolean onOk(IOkCancelUI okCancelUI, String data) {
        // In pop-up mode -1 is passed on, since refreshAlbumSelection selects nothing there.
        int currentIndex = -1;
        if(!mIsPopUp){
            currentIndex = mAlbumAdapter.getSelected();
        }
        // For a new album the entered name goes to getAlbumPath; otherwise the currently selected
        // album is renamed to the entered name.
        if(mIsOperationCreateNewAlbum){
            ImageFileUtils.getAlbumPath(data);
        }else{
            ImageFileUtils.renameAlbum(mAlbumAdapter.getItemName(mAlbumAdapter.getSelected()),data);
        }
        refreshAlbumSelection(currentIndex);
        return true;
    }

    public void onGalleryItemDeleted(){
        onGalleryUpdated();
    }
    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void onGalleryUpdated(){
        if(mAlbumAdapter != null) {
            mAlbumAdapter.notifyDataSetChanged();
        }
    }


    public interface IGalleryRefresher{
        void handleSetCopyCutFolder(String folderName);
        void refreshGallery();
    }
}
