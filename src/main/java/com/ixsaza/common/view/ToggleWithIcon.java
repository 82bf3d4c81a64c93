/*
 * A ToggleButton that can show a drawable instead of text and always uses the custom_toggle_bg
 * background. The constructor reads iconToReplaceText and excludeFromGroup from XML, applies the
 * icon, and reads scaleX and scaleY with 1.1 as the default. setIcon can swap the icon later.
 * setChecked puts the background back after each state change.
 */
package com.ixsaza.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.ixsaza.leicaair.R;

public class ToggleWithIcon extends ToggleButton {

    Drawable _drawable;
    /**
     * Kept from construction so setIcon can apply icons later.
     */
    Context _context;
    AttributeSet _attrs;
    /**
     * Becomes true only from the excludeFromGroup attribute.
     */
    boolean _excludedFromGroup = false;
    boolean _neverCheckedIndicator = false;

    public boolean isExcludedFromGroup() {
        return _excludedFromGroup;
    }

    public ToggleWithIcon(Context context) {
        this(context, null);
    }

    public ToggleWithIcon(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.switchStyle);
    }

    /**
     * A resourceId of -1 keeps the current icon; the background is reapplied either way.
     */
    public void setIcon(int resourceId) {

        TypedArray attributes = _context.obtainStyledAttributes(_attrs, R.styleable.ToggleWithIcon);

        if (resourceId != -1) {
            applyIcon(_context, resourceId, this);
        }

        updateBackground();
        attributes.recycle();
    }

    public ToggleWithIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);

        _context = context;
        _attrs = attrs;

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ToggleWithIcon);

        int resourceId = attributes.getResourceId(R.styleable.ToggleWithIcon_iconToReplaceText, -1);

        updateBackground();

        if (resourceId != -1) { // is a icon was initialized?
            applyIcon(context, resourceId, this);
        }

        boolean excludedFromGroup = attributes.getBoolean(R.styleable.ToggleWithIcon_excludeFromGroup, false);

        if (excludedFromGroup) {
            _excludedFromGroup = excludedFromGroup;
        }

        attributes.recycle();

        int attributesLst[] = new int[] {
                android.R.attr.scaleX,
                android.R.attr.scaleY
        };
        TypedArray attributesObj = context.obtainStyledAttributes(attrs, attributesLst);

        // Defaults of 1.1 make buttons without an explicit scale draw 10% larger.
        float scaleX = attributesObj.getFloat(0, 1.1f);
        float scaleY = attributesObj.getFloat(1, 1.1f);

        this.setScaleX(scaleX);
        this.setScaleY(scaleY);


        attributesObj.recycle();

        this.setAllCaps(false);
    }

    public void updateBackground() {
        String displayType = Build.MODEL;

        if (!displayType.toLowerCase().contains("Nexus".toLowerCase())) {
            displayType.contains("SM-T705");
        }

        if (_context != null && _context.getResources() != null) {
            setBackground(_context.getResources().getDrawable(R.drawable.custom_toggle_bg));
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateBackground();
    }

    public void setNeverCheckedIndicator(boolean indicator) {
        _neverCheckedIndicator = indicator;
    }

    /**
     * The icon rides on a one-character span. Text, textOn and textOff all get the same span, so
     * changing the checked state, which swaps the label, keeps showing the icon. _drawable keeps
     * the span's drawable.
     */
    void applyIcon(Context context, int resourceId, ToggleButton button) {
        ImageSpan imageSpan = new ImageSpan(context, resourceId);

        SpannableString spannableString = new SpannableString("X");
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        button.setText(spannableString);
        button.setTextOn(spannableString);
        button.setTextOff(spannableString);

        _drawable = imageSpan.getDrawable();
    }
}
