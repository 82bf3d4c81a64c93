/*
 * Shows a pop-up with two lists of camera formats, still capture and live, plus a mono/colour
 * toggle, and sends each choice straight to the camera server obtained from DeviceUtils.
 * populateUI reads the active indices from the server, wraps the format titles in two
 * CustomFormatListAdapter instances and wires their row clicks to listeners that call
 * setActiveStillFormat or setActiveLiveFormat. The two lists share selectedLiveAspectRatio:
 * choosing a live format recomputes it and refreshes the capture list, whose rows are enabled only
 * when their own width/height ratio equals it. On a demo camera the live section is hidden and
 * every capture row is enabled.
 */
package com.ixsaza.leicaair.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsaza.common.view.SegmentedGroup;
import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.common.view.interfacing.IListListener;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.live.cameraserver.ICameraServer;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCamera;
import com.ixsaza.leicaair.live.cameraserver.democamera.DemoCameraStub;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for selecting the capture format.
 */
public class CaptureFormatListDialog extends TransparentBasePopUp<Integer> {


    /**
     * Format items passed in by the caller; list positions double as the indices the adapters show
     * and the listeners send to the camera server.
     */
    ArrayList<ICameraServer.CameraFormatItem> captureFormats;
    ArrayList<ICameraServer.CameraFormatItem> liveFormats;


    int activeLiveFormatIndex;
    int activeFormatIndex;

    ListView listView;
    ListView liveListView;
    RelativeLayout liveFormatLayout;
    LinearLayout imageTypeLayout;
    SegmentedGroup imageTypeGroup;

    CustomFormatListAdapter captureFormatsAdapter;
    CustomFormatListAdapter liveFormatsAdapter;
    /**
     * Width/height of the active live format, e.g. 1920x1080 gives 1.777…, compared exactly
     * against each capture row's ratio; it stays at its 0.0 default if the server's live index is
     * out of range on setup.
     */
    double selectedLiveAspectRatio;
    boolean isDemoCamera;

    ICameraServer mCameraServer;

    public CaptureFormatListDialog(Context context, View dimmer, ArrayList<ICameraServer.CameraFormatItem> captureFormats,
                                    ArrayList<ICameraServer.CameraFormatItem> liveFormats) {
        super(context, R.layout.capture_format_list, dimmer, null);
        this.captureFormats = captureFormats;
        this.liveFormats = liveFormats;
        mCameraServer = DeviceUtils.getInstance().getCameraServer();
        populateUI();
    }

    public CustomFormatListAdapter getLiveFormatsAdapter(){
        return liveFormatsAdapter;
    }



    /**
     * Returns the still-capture index, which the capture listener keeps equal to the last index it
     * sent to the server; the live index is not returned.
     */
    public Integer getReturnObject()
    {
        return activeFormatIndex;
    }

    /**
     * Initialize UI.
     */
    private void populateUI(){
        // With no camera server every view and adapter field stays null, so getLiveFormatsAdapter
        // then returns null.
        if (mCameraServer == null)
            return;

        activeFormatIndex = mCameraServer.getActiveStillFormat();
        activeLiveFormatIndex = mCameraServer.getActiveLiveFormat();
        listView = (ListView) _layoutView.findViewById(R.id.format_list);
        liveListView = (ListView) _layoutView.findViewById(R.id.live_format_list);
        liveFormatLayout = (RelativeLayout) _layoutView.findViewById(R.id.live_segment);
        imageTypeLayout = (LinearLayout) _layoutView.findViewById(R.id.image_type);
        imageTypeGroup = (SegmentedGroup) _layoutView.findViewById(R.id.imageTypeGroup);

        // The listener is attached before check() below, so the initial selection can also reach
        // changeImageType and send the camera's current mono/colour state back to it.
        imageTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                      @Override
                                                      public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                          changeImageType(checkedId == R.id.imageTypeGray);
                                                      }
                                                  }
        );
        imageTypeGroup.check(mCameraServer.isMono() ? R.id.imageTypeGray : R.id.imageTypeColor);
        // The toggle row appears only when the camera supports both colour and mono.
        imageTypeLayout.setVisibility(mCameraServer.isColorSupported() && mCameraServer.isMonoSupported() ? View.VISIBLE : View.GONE);
        ArrayList<String> captureFormatsList = new ArrayList<String>();
        for (ICameraServer.CameraFormatItem item : captureFormats) {
            captureFormatsList.add(item.title);
        }
        captureFormatsAdapter = new CustomFormatListAdapter(_context,R.layout.custom_list,captureFormatsList,activeFormatIndex);

        ArrayList<String> liveFormatsList = new ArrayList<String>();
        for (int i =0; i< liveFormats.size(); i++){
            liveFormatsList.add(liveFormats.get(i).title);
        }
        liveFormatsAdapter = new CustomFormatListAdapter(_context,R.layout.custom_list,liveFormatsList,activeLiveFormatIndex);

        // With no live formats the ratio is 1.0, so apart from the "Live" entry only square
        // capture formats are enabled; an out-of-range live index leaves the ratio unchanged.
        if (liveFormats.size() == 0){
            selectedLiveAspectRatio = 1.0;
        }else if (activeLiveFormatIndex <liveFormats.size() && activeLiveFormatIndex>=0){
            ICameraServer.CameraFormatItem item = liveFormats.get(activeLiveFormatIndex);
            selectedLiveAspectRatio = 1.0*item.width/item.height;
        }

        captureFormatsAdapter.listListener = new IListListener() {
            @Override
            public void notifyItemSelected(int newIndex) {
                // A repeat of the current index is ignored so the same format is not resent to the
                // server; the row's own click handler still rechecks its box.
                if (activeFormatIndex != newIndex) {
                    mCameraServer.setActiveStillFormat(newIndex);
                    activeFormatIndex = newIndex;
                    captureFormatsAdapter.setActiveIndex(newIndex);
                    captureFormatsAdapter.notifyDataSetChanged();
                }
            }
        };
        liveFormatsAdapter.listListener = new IListListener() {
            @Override
            public void notifyItemSelected(int newIndex) {
                if (activeLiveFormatIndex != newIndex) {
                    mCameraServer.setActiveLiveFormat(newIndex);
                    activeLiveFormatIndex = newIndex;
                    liveFormatsAdapter.setActiveIndex(newIndex);
                    liveFormatsAdapter.notifyDataSetChanged();
                    // The capture list is redrawn as well because setActiveIndex has just changed
                    // selectedLiveAspectRatio, and every capture row's enabled state depends on
                    // it.
                    captureFormatsAdapter.notifyDataSetChanged();
                }
            }
        };


        listView.setAdapter(captureFormatsAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        liveListView.setAdapter(liveFormatsAdapter);
        liveListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        TextView liveFormatText = (TextView)_layoutView.findViewById(R.id.live_format_text);
        // Demo cameras get no live-format section, and isEnabled treats every capture row as
        // selectable for them.
        isDemoCamera = (DeviceUtils.getInstance().getCameraServer() instanceof DemoCamera) ||
                (DeviceUtils.getInstance().getCameraServer() instanceof DemoCameraStub);
        if (isDemoCamera) {
            liveListView.setVisibility(View.GONE);
            liveFormatText.setVisibility(View.GONE);
            liveFormatLayout.setVisibility(View.GONE);
        }else{
            liveListView.setVisibility(View.VISIBLE);
            liveFormatText.setVisibility(View.VISIBLE);
            liveFormatLayout.setVisibility(View.VISIBLE);
        }
    }

    public void changeImageType(boolean mono){
        mCameraServer.setImageType(mono);
    }

    /**
     * Customized array adapter for the format list views.
     */
    public class CustomFormatListAdapter extends ArrayAdapter<String> {
        Context mContext;
        int layoutResourceId;
        List<String> items;
        int activeIndex;
        IListListener listListener;

        public CustomFormatListAdapter(Context context, int layoutResourceId, ArrayList<String> listItems, int activeItemIndex)
        {
            super(context, layoutResourceId, listItems);
            mContext = context;
            this.layoutResourceId = layoutResourceId;
            this.items = listItems;
            this.activeIndex = activeItemIndex;
        }

        /**
         * On the live adapter this also recomputes selectedLiveAspectRatio from the new item, so
         * newActiveIndex must be a valid index into liveFormats or ArrayList.get throws; on the
         * capture adapter it only stores the index.
         */
        public void setActiveIndex(int newActiveIndex){
            activeIndex = newActiveIndex;
            if (this == liveFormatsAdapter){
                ICameraServer.CameraFormatItem item = liveFormats.get(newActiveIndex);
                selectedLiveAspectRatio = 1.0*item.width/item.height;
            }
        }

        /**
         * Set the active item and refresh the list.
         * @param newActiveIndex Index of the selected format.
         */
        public void updateActiveIndex(int newActiveIndex)
        {
            // Only this adapter's list is refreshed; a caller that changes the live index and
            // needs the capture rows re-evaluated must also refresh captureFormatsAdapter.
            setActiveIndex(newActiveIndex);
            this.notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // Returning false for the capture adapter makes the ListView ask isEnabled per row,
            // since those rows can be disabled; the live list reports all rows enabled.
            return (this != captureFormatsAdapter);
        }

        public boolean isEnabled(int index) {
            if (this == captureFormatsAdapter){
                if (isDemoCamera){
                    return true;
                }
                // Example with live 1920x1080 (1.777…): a 4000x3000 capture (1.333…) is disabled,
                // while 3840x2160 (1.777…) is enabled because both 16:9 divisions produce the same
                // double.
                ICameraServer.CameraFormatItem item = captureFormats.get(index);
                if ("Live".equals(item.title)){
                    return true;
                }
                // Only capture formats matching the live aspect ratio can be selected
                if (1.0* item.width/item.height == selectedLiveAspectRatio){
                    return true;
                }else
                    return false;
            }else
                return true;
        }

        /**
         * Uncheck all checkboxes in the list items.
         * @param containerView Container view of the checkbox.
         */
        void uncheckAllCheckbox(ViewGroup containerView){
            // Clears the box on every row currently attached to the container; rows not attached
            // get their box set from activeIndex when getView rebinds them.
            for(int i=0;i<containerView.getChildCount();i++) {
                View v = containerView.getChildAt(i);
                CheckBox cb = (CheckBox) (v.findViewById(R.id.list_CheckBox));
                if (cb != null)
                    cb.setChecked(false);
            }
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled row may come from another position, so the text, colour, checkbox and
            // click handler are all set below on both the reused and the freshly inflated path.
            View row = convertView;
            if(row == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResourceId, null);
            }
            final CheckBox checkBox = (CheckBox)(row.findViewById(R.id.list_CheckBox));
            TextView textView = (TextView)row.findViewById(R.id.textView);
            textView.setText(items.get(position));

            boolean enabled = isEnabled(position);
            if (enabled) {
                textView.setTextColor(Color.LTGRAY);
                textView.setEnabled(true);
                checkBox.setChecked(activeIndex == position);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listListener != null) {
                            listListener.notifyItemSelected(position);
                            // The listener runs first so the server and adapter state are updated
                            // before the visible boxes are cleared and this row's box is checked;
                            // without a listener the click does nothing.
                            uncheckAllCheckbox(parent);
                            checkBox.setChecked(true);
                            activeIndex = position;
                        }
                    }
                });
            }else{
                textView.setTextColor(Color.GRAY);
                textView.setEnabled(false);
                checkBox.setChecked(false);

                // A disabled row cannot stay highlighted, so the adapter's index falls back to 0;
                // this changes only the highlight, not the server's format or the dialog's
                // activeFormatIndex.
                if (activeIndex == position)
                    activeIndex = 0;
                row.setOnClickListener(null);
            }

            return row;
        }
    }
}
