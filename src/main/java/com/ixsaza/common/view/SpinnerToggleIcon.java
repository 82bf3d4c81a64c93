/*
 * A Spinner whose collapsed view is a ToggleWithIcon showing the selected icon, and whose
 * drop-down lists icons read from XML attributes. The constructor reads an icon resource array and
 * an optional array of per-icon exclusion flags, builds the IconInfo list, installs ToggleAdapter
 * and registers the spinner as its own item-selected listener. Tapping the collapsed toggle opens
 * the drop-down through performClick. Picking an item runs onItemSelected, which sets the toggle's
 * state, raises _isClickFromContextMenu and fires the toggle's click, so the click handler
 * forwards to the listener given to setToogleClickListener instead of reopening the list. Excluded
 * icons get their own toggle rows whose clicks go through performToggleItemClick, with checked
 * states kept per position in _listStateForRestore.
 */
package com.ixsaza.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ixsaza.leicaair.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Checkable methods act on the toggle in the view holder of the last selected view, so they do
 * nothing (or report false) until onItemSelected has recorded one.
 */
public class SpinnerToggleIcon extends Spinner implements
AdapterView.OnItemSelectedListener, Checkable
{
    /**
     * Pairs a drawable resource id with a flag. A flagged icon is drawn in the drop-down as a row
     * with its own toggle instead of a plain icon.
     */
    public class IconInfo
    {
        int _iconID;
        boolean _excludeFromGroup;
    }

    Context context;

    /**
     * Filled by the constructor and handed to the adapter by reference; excludeIconFromGroup
     * changes flags on these same entries.
     */
    List<IconInfo> _listIcons = new ArrayList<IconInfo>();

    private ToggleAdapter _adapter;

    /**
     * Builds three kinds of view: the collapsed toggle, a toggle row for excluded icons, and a
     * plain icon row whose layout depends on whether the spinner has any exclusion flags.
     */
    private class ToggleAdapter extends BaseAdapter
    {
        private Context _context;

        private SpinnerToggleIcon _spinner;

        private List<IconInfo> _iconLists;

        /**
         * Plain icon row used when the spinner has no exclusion flag array.
         */
        private int _selectionResourceId;

        /**
         * Plain icon row used when the spinner has an exclusion flag array.
         */
        private int _excludedSelectionResourceId;

        //Drop down row for an icon excluded from the group, shown as a toggle
        private int _excludedToggleResourceId;

        //Row shown in the spinner itself
        private int _toggleSpinnerResourceId;

        //Stays true until the initial automatic selection has been consumed
        private boolean _isFirstTimeClick = true;

        /**
         * Row highlighted in the drop-down; updated by onItemSelected once the first automatic
         * selection has passed.
         */
        private int _selectedItemPosition = 0;

        public ToggleAdapter(Context context, List<IconInfo> iconList, SpinnerToggleIcon spinner)
        {
            _context = context;
            _toggleSpinnerResourceId = R.layout.toggle_spinner_rowlayout;
            _selectionResourceId = R.layout.toggle_selection_rowlayout;
            _excludedSelectionResourceId = R.layout.toggle_selection_rowlayout1;
            _excludedToggleResourceId = R.layout.toggle_selection_rowlayout2;
            _iconLists = iconList;
            _spinner = spinner;
        }

        /**
         * Keeps the given list itself, not a copy, and notifies observers so the spinner and any
         * open drop-down redraw.
         */
        public void updateIcons(List<IconInfo> iconLists)
        {
            _iconLists = iconLists;
            notifyDataSetChanged();
        }

        public int getCount()
        {
            return _iconLists.size();
        }

        public Object getItem(int position)
        {
            return _iconLists.get(position);
        }

        /**
         * The id equals the position, so getSelectedItemId passed to the listener is the position
         * too.
         */
        public long getItemId(int position)
        {
            return position;
        }

        public int getIconId(int position)
        {
            return _iconLists.get(position)._iconID;
        }

        public View getView(final int position, View view, ViewGroup parent)
        {
            View row = view;
            ToggleViewHolder holder;
            boolean isSpinnerClicked;
            boolean isExcludedFromGroup;

            // The Spinner passes itself as parent when it builds its collapsed view, while
            // drop-down rows get the popup's list, so this tells the two apart.
            isSpinnerClicked = parent instanceof Spinner;
            isExcludedFromGroup = ((IconInfo)this.getItem(position))._excludeFromGroup;

            // Only reuse a recycled row that was built with the layout this position needs
            if (row != null)
            {
                ToggleViewHolder recycled = (ToggleViewHolder) row.getTag();
                // The holder field that is set shows which layout a recycled row came from; for
                // example, a plain icon row offered for an excluded position has _toggleSelection
                // null, so it is dropped and a toggle row is inflated.
                if (isSpinnerClicked ? recycled._toggle == null
                        : (isExcludedFromGroup ? recycled._toggleSelection == null : recycled._icon == null))
                    row = null;
            }

            if (row == null)
            {
                holder = new ToggleViewHolder();

                if (isSpinnerClicked)
                {
                    // Only inflate the icon only layout for spinner
                    LayoutInflater inflater = LayoutInflater.from(_context);
                    row = inflater.inflate(_toggleSpinnerResourceId, null);
                    holder._toggle = (ToggleWithIcon)row.findViewById(R.id.toggleControl);
                    // The toggle takes the icon resource id as its view id
                    holder._toggle.setId(getIconId(position));
                    holder._toggle.setNeverCheckedIndicator(_neverCheckedIndicator);
                    //Copy the spinner's tag to the toggle, if there is one
                    if (_spinner.getTag() != null) {
                        holder._toggle.setTag(_spinner.getTag());
                    }

                    holder._toggle.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            /**
                             * A click made by the user opens the drop down. A click triggered from
                             * onItemSelected (_isClickFromContextMenu set) is passed on to the
                             * toggle click listener instead.
                             */
                            Checkable currentView = (Checkable) view;
                            // Trace for a spinner without exclusions: a user tap on an unchecked
                            // toggle checks it and opens the list; picking an item makes
                            // onItemSelected check it and fire this click with the flag set, so
                            // the checked branch forwards it; a user tap on a checked toggle
                            // unchecks it and reopens the list.
                            if (currentView.isChecked())
                            {
                                if (!_isClickFromContextMenu) {
                                    currentView.setChecked(false);
                                    _adapter._spinner.performClick();
                                }

                                else
                                {
                                    _isClickFromContextMenu = false;
                                    // For a spinner with exclusions, the click is only forwarded
                                    // when _isSameSelected still holds, because onItemSelected
                                    // flips that flag right after this click.
                                    if (!_isExcludeFromToggleGroup || (_isExcludeFromToggleGroup && _isSameSelected)) {
                                        _adapter._spinner._toggleOnClickListener.onClick(view);
                                    }
                                }
                            }

                            else
                            {
                                //if excluded is false
                                if (!_isExcludeFromToggleGroup)
                                {
                                    currentView.setChecked(true);
                                    _adapter._spinner.performClick();
                                }
                                //if it's from the contextual menu, we will stop acting. Otherwise, the icon will inverse again
                                else {
                                    if (!_isClickFromContextMenu) {
                                        currentView.setChecked(true);
                                        _adapter._spinner.performClick();
                                    }
                                    else {
                                        _isClickFromContextMenu = false;
                                        // Only reached from onItemSelected with the toggle
                                        // unchecked, which happens for spinners with exclusions
                                        // when _isStateChecked was false.
                                        if (_isSameSelected) {
                                            _adapter._spinner._toggleOnClickListener.onClick(view);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                // Inflate item in drop down box with check box and icon for toggle group
                else if (isExcludedFromGroup)
                {
                    LayoutInflater inflater = LayoutInflater.from(_context);
                    row = inflater.inflate(_excludedToggleResourceId, null);
                    holder._toggleSelection = (ToggleWithIcon)row.findViewById(R.id.toggleControl);
                    holder._toggleSelection.setNeverCheckedIndicator(_neverCheckedIndicator);

                    holder._toggleSelection.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            // Sends this row's position, read from the tag set in getView, and the
                            // toggle's checked state at click time to performToggleItemClick.
                            Checkable currentView = (Checkable) view;
                            int currentPos = 0;
                            if (currentView instanceof View)
                                currentPos = (Integer) ((View) currentView).getTag();

                            if (currentView.isChecked())
                            {
                                _adapter._spinner.performToggleItemClick(currentPos, true);
                            }
                            else
                            {
                                _adapter._spinner.performToggleItemClick(currentPos, false);
                            }
                        }
                    });
                }

                else
                {
                    // The row layout depends on whether the spinner has excluded icons
                    if (!_isExcludeFromToggleGroup) {
                        LayoutInflater inflater = LayoutInflater.from(_context);
                        row = inflater.inflate(_selectionResourceId, null);
                    }
                    else {
                        LayoutInflater inflater = LayoutInflater.from(_context);
                        row = inflater.inflate(_excludedSelectionResourceId, null);
                    }

                    holder._icon = (ImageView) row.findViewById(R.id.iconControl);
                }

                row.setTag(holder);
                row.setId(_spinner.getId());
            }

            else
            {
                holder = (ToggleViewHolder) row.getTag();
            }

            // The collapsed toggle's icon is reset on every call because a reused view may have
            // shown another position.
            if (isSpinnerClicked)
            {
                holder._toggle.setIcon(getIconId(position));
            }

            else
            {
                if (holder._icon != null)
                    holder._icon.setImageDrawable(_context.getResources().getDrawable(getIconId(position)));

                if (isExcludedFromGroup && holder._toggleSelection != null)
                {
                    // Same view id as the collapsed toggle gets for this icon.
                    holder._toggleSelection.setId(getIconId(position));

                    // Keep track of position
                    holder._toggleSelection.setTag(position);

                    // Get previous state for restore
                    if (_listStateForRestore.size() > position)
                    {
                        Boolean isChecked = _listStateForRestore.get(position);
                        setToggleChecked(holder._toggleSelection, isChecked);
                    }

                    holder._toggleSelection.setIcon(getIconId(position));
                }

                // First item is selected automatically when the spinner is drawn, so ignore the first position
                // When icons are excluded from the group, we don't highlight any
                if (!_isFirstTimeClick && !_isExcludeFromToggleGroup)
                {
                    // Example: after the user picks position 1, that row gets holo_blue_light and
                    // every other row panel_item the next time the drop-down is drawn.
                    if (position == _selectedItemPosition)
                        row.setBackgroundColor(_context.getResources().getColor(R.color.holo_blue_light));
                    else
                        row.setBackgroundColor(_context.getResources().getColor(R.color.panel_item));
                }
            }

            return row;
        }

        public boolean getIsFirstTimeClick()
        {
            return _isFirstTimeClick;
        }

        /**
         * Called by onItemSelected for the first selection the spinner makes by itself, so later
         * selections are treated as user choices.
         */
        public void setStartFirstTime()
        {
            _isFirstTimeClick = false;
        }

        public void setSelectedItemPosition(int position)
        {
            _selectedItemPosition = position;
        }
    }

    /**
     * Spinner-wide flag: true whenever the excludeFromGroupLists attribute is present, even if all
     * its flags are false.
     */
    public boolean isExcludedFromGroup()
    {
        return _isExcludeFromToggleGroup;
    }

    public SpinnerToggleIcon(Context context)
    {
        this(context, null);
    }

    public SpinnerToggleIcon(Context context, AttributeSet attrs)
    {
        this(context, attrs, androidx.appcompat.R.attr.popupMenuStyle);
    }

    /**
     * Set in the constructor only when the exclusion flag array attribute is given.
     */
    protected boolean _isExcludeFromToggleGroup;
    /**
     * Per-index flags from XML, reused by updateIconList to flag new icons by position.
     */
    protected List<Boolean> _excludeFromGroupLists;

    /**
     * Holder of the view last passed to onItemSelected; the Checkable methods act on its _toggle.
     */
    protected ToggleViewHolder _selectedToggleViewHolder;
    protected View.OnClickListener _toggleOnClickListener;

    /**
     * Checked state of the last clicked excluded row, applied to the collapsed toggle in
     * onItemSelected.
     */
    protected boolean _isStateChecked;
    /**
     * Set true by both setSelection overloads, computed in performToggleItemClick and flipped
     * after each onItemSelected in a spinner with exclusions; it decides whether state is stored
     * and the click is forwarded.
     */
    protected boolean _isSameSelected;
    /**
     * Raised just before onItemSelected fires the collapsed toggle's click and cleared by that
     * click handler, so a selection does not reopen the drop-down.
     */
    protected boolean _isClickFromContextMenu;
    protected boolean _isNeedRestore = false;
    protected List<Boolean> _listStateForRestore;
    boolean _neverCheckedIndicator = false;

    public SpinnerToggleIcon(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);

        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpinnerToggleIcon);

        // -1 marks a missing attribute; then no icons are read and the spinner has no items.
        int iconLists = a.getResourceId(R.styleable.SpinnerToggleIcon_iconLists, -1);
        _neverCheckedIndicator = a.getBoolean(R.styleable.SpinnerToggleIcon_neverChecked, false);

        List<Integer> samplesList = new ArrayList<>();
        TypedArray array = null;

        if (iconLists != -1)
        {
            array = context.getResources().obtainTypedArray(iconLists);
            for (int i = 0; i < array.length(); i++)
            {
                // Array entries that are not resource references return -1 and are skipped.
                int resId = array.getResourceId(i, -1);
                if (resId != -1)
                {
                    samplesList.add(resId);
                }
            }
            array.recycle();
        }

        //Get the per-icon flags telling which icons are excluded from the toggle group
        TypedArray groupArray = null;

        int excludeFromGroup = a.getResourceId(R.styleable.SpinnerToggleIcon_excludeFromGroupLists, -1);
        if (excludeFromGroup != -1)
        {
            // Example: a flag array {false, true} sets the spinner-wide flag and marks only the
            // second icon excluded.
            _isExcludeFromToggleGroup = true;
            groupArray = context.getResources().obtainTypedArray(excludeFromGroup);
        }

        _excludeFromGroupLists = new ArrayList<Boolean>();
        _listStateForRestore = new ArrayList<Boolean>();

        /**
         * Combine the icon IDs from the XML with the matching flags from groupArray,
         * which tells for each icon whether it is excluded from the group.
         */
        for (int i = 0; i < samplesList.size(); i++)
        {
            /** Icons without a flag in groupArray (or with no groupArray at all) are not excluded
             */
            Boolean excluded = (groupArray != null) && (i < groupArray.length()) ? groupArray.getBoolean(i, false) : false;
            // Example: three icons with flags {false, true} give false, true, false, since the
            // third has no flag.
            _excludeFromGroupLists.add(excluded);
            IconInfo iconInfo = new IconInfo();
            iconInfo._excludeFromGroup = excluded;
            iconInfo._iconID = samplesList.get(i);

            _listIcons.add(iconInfo);

            _listStateForRestore.add(false);
        }

        if (groupArray != null)
        {
            groupArray.recycle();
        }

        a.recycle();

        final int[] popupBackgroundAttr = new int[] { android.R.attr.popupBackground };
        final int[] backgroundAttr = new int[] { android.R.attr.background };
        TypedArray popupBackgroundArray = context.obtainStyledAttributes(attrs, popupBackgroundAttr);
        TypedArray backgroundArray = context.obtainStyledAttributes(attrs, backgroundAttr);

        // Without the attributes the popup is transparent and the spinner uses
        // spinner_selected_bg.
        int popupBackground_drawable_res_id = popupBackgroundArray.getResourceId(0, android.R.color.transparent);
        int background_drawable_res_id = backgroundArray.getResourceId(0, R.drawable.spinner_selected_bg);

        setPopupBackgroundResource(popupBackground_drawable_res_id);
        setBackgroundResource(background_drawable_res_id);

        popupBackgroundArray.recycle();
        backgroundArray.recycle();

        // A long press runs the spinner's click, which opens the drop-down; returning false
        // reports the long click as not handled.
        this.setLongClickable(true);
        this.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                view.performClick();
                return false;
            }
        });
        this.setPadding(0, 0, 0, 0);

        // The adapter shares _listIcons itself, so the flags it sees are those stored here.
        _adapter = new ToggleAdapter(context, _listIcons, this);

        setAdapter(_adapter);
        // Both setSelection overloads and performToggleItemClick call back through this
        // registration to reach onItemSelected.
        setOnItemSelectedListener(this);
    }

    /**
     * Marks the icon at index as excluded, then shows only icons whose flag is false, so excluded
     * icons leave the spinner. Example: icons A, B, C with index 1 show A, C at positions 0 and 1.
     * An index out of range changes no flag but still rebuilds the list. The spinner-wide flag and
     * _excludeFromGroupLists stay as they are.
     */
    public void excludeIconFromGroup(int index)
    {
        List<IconInfo> list = new ArrayList<IconInfo>();
        for (int i = 0; i < _listIcons.size(); i++)
        {
            IconInfo info = _listIcons.get(i);
            if (i == index)
            {
                info._excludeFromGroup = true;
            }
        }

        //Add icons to list that has not been excluded
        for (int i = 0; i < _listIcons.size(); i++)
        {
            IconInfo info = _listIcons.get(i);
            if (!info._excludeFromGroup)
            {
                list.add(info);
            }
        }

        _adapter.updateIcons(list);
    }

    /**
     * Builds new IconInfo entries whose flags come from the XML flags by index; extra positions
     * get false. Example: four ids with three flags leave the fourth not excluded. _listIcons and
     * _listStateForRestore are not changed.
     */
    public void updateIconList(List<Integer> iconIDs)
    {
        List<IconInfo> iconLists = new ArrayList<IconInfo>();
        for (int i = 0; i < iconIDs.size(); i++)
        {
            IconInfo info = new IconInfo();
            info._iconID = iconIDs.get(i);
            if (_excludeFromGroupLists != null && _excludeFromGroupLists.size() > i)
            {
                info._excludeFromGroup = _excludeFromGroupLists.get(i);
            }
            else
                info._excludeFromGroup = false;
            iconLists.add(info);
        }

        _adapter.updateIcons(iconLists);
    }

    public void setSelection(int position, boolean animate)
    {
        // Compared before the super call, which changes the selected position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // Set whether or not the position changed, so the next onItemSelected for a spinner with
        // exclusions stores state and forwards the click.
        _isSameSelected = true;
        //The spinner does not report reselecting the same position, so report it here
        if (sameSelected) {
            // Call the onItemSelected listener
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    public void setSelection(int position)
    {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        _isSameSelected = true;
        //The spinner does not report reselecting the same position, so report it here
        if (sameSelected) {
            // Call the onItemSelected listener
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    /**
     * The listener gets the collapsed toggle view whenever a drop-down choice fires its click and
     * the forwarding rule lets it through.
     */
    public void setToogleClickListener(View.OnClickListener listener)
    {
        this._toggleOnClickListener = listener;
    }

    //The onItemSelected will be triggered whenever the drop down list item is selected.
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Get the ToggleViewHolder for the currently selected item
        if (view != null)
            _selectedToggleViewHolder = (ToggleViewHolder) view.getTag();

        // The spinner selects the first position on its own when created,
        // so only perform the click action if it is not that first selection
        if (!_adapter.getIsFirstTimeClick())
        {
            // Stored for the drop-down highlight drawn in getView.
            _adapter.setSelectedItemPosition(position);

            final ToggleViewHolder toggleHolder = (ToggleViewHolder) view.getTag();

            // If not excluded, then perform click on underlying view or icon
            if (!isExcludedFromGroup())
            {
                // Checking first makes the click handler take its checked branch and forward to
                // the toggle listener.
                setToggleChecked(toggleHolder._toggle, true);
                _isClickFromContextMenu = true;
                toggleHolder._toggle.callOnClick();
            }

            else
            {
                // Set checked using stored state
                setToggleChecked(toggleHolder._toggle, _isStateChecked);
                // Example: tapping the toggle row of the already selected position makes
                // performToggleItemClick set _isSameSelected, so its state is stored and the click
                // forwarded; for another position the direct call stores nothing, and the flip
                // below lets the next onItemSelected for that selection do it.
                if (_isSameSelected && _listStateForRestore.size() > position)
                {
                    // Store state
                    _listStateForRestore.set(position, toggleHolder._toggle.isChecked());
                }
                _isClickFromContextMenu = true;
                toggleHolder._toggle.callOnClick();
                _isSameSelected = !_isSameSelected;
            }
        }
        else
            _adapter.setStartFirstTime();
    }

    /**
     * updateBackground is called after setChecked so the toggle's look follows its new state.
     */
    public void setChecked(boolean checked)
    {
        if (_selectedToggleViewHolder != null && _selectedToggleViewHolder._toggle != null)
        {
            _selectedToggleViewHolder._toggle.setChecked(checked);
            _selectedToggleViewHolder._toggle.updateBackground();
        }
    }

    public boolean isChecked()
    {
        if (_selectedToggleViewHolder != null && _selectedToggleViewHolder._toggle != null)
            return _selectedToggleViewHolder._toggle.isChecked();
        return false;
    }

    public void toggle()
    {
        if (_selectedToggleViewHolder != null && _selectedToggleViewHolder._toggle != null)
            _selectedToggleViewHolder._toggle.toggle();
    }

    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }

    /**
     * Uses the base setSelection, which leaves _isSameSelected as computed here, then calls the
     * listener directly because the base class does not report reselecting the same position.
     */
    public void performToggleItemClick(int position, boolean isChecked)
    {
        _isStateChecked = isChecked;
        _isSameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }

    void setToggleChecked(ToggleWithIcon toggle, boolean isChecked)
    {
        toggle.setChecked(isChecked);
        toggle.updateBackground();
    }
    
    /**
     * Only one of the three views is set, matching the layout the row was built from; getView
     * relies on this to decide whether a recycled row can be reused.
     */
    private class ToggleViewHolder
    {
        ToggleWithIcon _toggle, _toggleSelection;
        ImageView _icon;
    }
}
