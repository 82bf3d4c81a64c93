/*
 * Shows a popup for editing four colours (line, text, background and text background) by hue,
 * saturation, value and alpha, all held in one SelectedColor. The constructor binds the layout's
 * views, wires a toggle group whose clicks set _currentColorState, and attaches touch listeners to
 * the saturation/value square, the hue strip and the alpha strip. Every getter and setter switches
 * on _currentColorState, so a touch edits only the selected colour in _newColorSelection, moves
 * its marker, repaints the preview swatch and reports the ARGB value to the optional listener.
 * Marker placement needs measured sizes, so it first runs after layout, and getReturnObject hands
 * back the edited selection.
 */
package com.ixsaza.ambilwarna;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.ixsaza.ambilwarna.enumerator.ColorState;
import com.ixsaza.ambilwarna.interfacing.IColorSelectedListener;
import com.ixsaza.common.view.ToggleGroup;
import com.ixsaza.common.view.TransparentBasePopUp;
import com.ixsaza.leicaair.R;
import com.ixsaza.leicaair.measurement.SelectedColor;

public class ColorPickerPopUp extends TransparentBasePopUp<SelectedColor> implements View.OnClickListener {

    final View _newColorView;
    final View _oldColorView;
    final ViewGroup _viewContainer;
    final AmbilWarnaSquare _viewColorSelector;
    final View _viewHueSelector;
    final View _viewAlphaOverlay;
    final ImageView _viewTarget;
    final ImageView _viewAlphaCheckered;
    final ImageView _viewCursor;
    final ImageView _viewAlphaCursor;
    final View _viewSelectWhiteColor;
    final View _viewSelectBlackColor;
    final ToggleButton _toggleLine;
    final ToggleButton _toggleText;
    final ToggleButton _toggleBackground;
    final ToggleButton _toggleTextBackground;

    /**
     * Optional receiver of every colour change, called with the ARGB value and the target it
     * belongs to; may be null.
     */
    final IColorSelectedListener _colorSelectedListener;

    /**
     * Chooses which of the four colours every getter, setter and marker acts on; starts on the
     * line colour.
     */
    ColorState _currentColorState = ColorState.Line;

    /**
     * Snapshot taken when the popup opens or is reset, shown in the old-colour swatch and restored
     * by tapping it.
     */
    SelectedColor _initialColorSelection;
    /**
     * The selection that touches and preset buttons modify and that getReturnObject returns.
     */
    SelectedColor _newColorSelection;

    public ColorPickerPopUp(final Context context, final View anchor, int lineColor, int textColor, int backgroundColor, int textBackgroundColor, IColorSelectedListener colorSelectedListener) {
        super(context, R.layout.color_picker_dialog, anchor, null);

        _colorSelectedListener = colorSelectedListener;

        // Two separate instances are built so that edits to the new selection leave the initial
        // snapshot unchanged for the old swatch and restore.
        _initialColorSelection = new SelectedColor(lineColor, textColor, backgroundColor, textBackgroundColor);
        _newColorSelection = new SelectedColor(lineColor, textColor, backgroundColor, textBackgroundColor);

        _viewContainer = (ViewGroup) _layoutView.findViewById(R.id.ambilwarna_viewContainer);
        _viewSelectWhiteColor = _layoutView.findViewById(R.id.viewSelectWhiteColor);
        _viewSelectBlackColor = _layoutView.findViewById(R.id.viewSelectBlackColor);
        _oldColorView = _layoutView.findViewById(R.id.ambilwarna_oldColor);
        _newColorView = _layoutView.findViewById(R.id.ambilwarna_newColor);
        _viewColorSelector = (AmbilWarnaSquare) _layoutView.findViewById(R.id.ambilwarna_viewSatBri);
        _viewHueSelector = _layoutView.findViewById(R.id.ambilwarna_viewHue);
        _viewAlphaOverlay = _layoutView.findViewById(R.id.ambilwarna_overlay);
        _viewAlphaCheckered = (ImageView) _layoutView.findViewById(R.id.ambilwarna_alphaCheckered);
        _viewTarget = (ImageView) _layoutView.findViewById(R.id.ambilwarna_target);
        _viewCursor = (ImageView) _layoutView.findViewById(R.id.ambilwarna_cursor);
        _viewAlphaCursor = (ImageView) _layoutView.findViewById(R.id.ambilwarna_alphaCursor);
        _toggleLine = (ToggleButton) _layoutView.findViewById(R.id.toggleLine);
        _toggleText = (ToggleButton) _layoutView.findViewById(R.id.toggleText);
        _toggleBackground = (ToggleButton) _layoutView.findViewById(R.id.toggleBackground);
        _toggleTextBackground = (ToggleButton) _layoutView.findViewById(R.id.toggleTextBackground);

        ToggleGroup toggleGroup = new ToggleGroup(new ToggleButton[]{_toggleLine, _toggleText, _toggleBackground, _toggleTextBackground});
        toggleGroup.addClickListener(this);

        // Gives the square the current hue so its gradient matches before the first touch.
        _viewColorSelector.setHue(getHue());

        // Tapping the old swatch restores the initial colour, alpha included, of the target being
        // edited.
        _oldColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(getInitialColor());
            }
        });

        _viewSelectWhiteColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(context.getResources().getColor(R.color.white));
            }
        });

        _viewSelectBlackColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(context.getResources().getColor(R.color.black));
            }
        });

        // callOnClick runs the button's click listener directly without the toggle that a real tap
        // performs, so the button is checked first; onClick ignores unchecked buttons and would
        // otherwise never select the line target.
        _toggleLine.setChecked(true);
        _toggleLine.callOnClick();

        _viewColorSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down, move and up are handled and consumed; returning true on down is what keeps
                // later move events coming to this listener, while other actions fall through with
                // false.
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();

                    // The finger may drag outside the square, so both coordinates are clamped to
                    // its measured bounds to keep saturation and value within 0 to 1.
                    if (x < 0.f)
                        x = 0.f;
                    if (x > _viewColorSelector.getMeasuredWidth())
                        x = _viewColorSelector.getMeasuredWidth();
                    if (y < 0.f)
                        y = 0.f;
                    if (y > _viewColorSelector.getMeasuredHeight())
                        y = _viewColorSelector.getMeasuredHeight();

                    // Saturation grows left to right and value grows bottom to top; on a 200 by
                    // 200 square a touch at x 50, y 150 gives saturation 0.25 and value 0.25.
                    setSat(1.0f / _viewColorSelector.getMeasuredWidth() * x);
                    setVal(1.0f - ((1.0f / _viewColorSelector.getMeasuredHeight() * y)));

                    // update view
                    moveTarget();
                    _newColorView.setBackgroundColor(getColor());

                    updateCallerWithColor();

                    return true;
                }
                return false;
            }
        });

        _viewHueSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    // The hue strip is read along its width, so the horizontal coordinate is used
                    // even though the variables are named y.
                    float y = event.getX();

                    if (y < 0.f)
                        y = 0.f;
                    // Clamping just short of the width keeps the hue below 360; on a 300-wide
                    // strip a drag beyond the end gives about 359.999 instead of wrapping to 0.
                    if (y > _viewHueSelector.getMeasuredWidth())
                        y = _viewHueSelector.getMeasuredWidth() - 0.001f; // to avoid looping
                    // from end to start.

                    float clampedY = _viewHueSelector.getMeasuredWidth() - y;

                    // Reduces to 360 times y over the width: on a 300-wide strip, y 150 gives
                    // clampedY 150 and a hue of 180.
                    float h = 360.f - (360.f / _viewHueSelector.getMeasuredWidth() * clampedY);

                    // Only a touch exactly on the right edge yields 360, which is folded to 0
                    // because both denote red.
                    if (h == 360.f)
                        h = 0.f;

                    setHue(h);

                    // update view
                    _viewColorSelector.setHue(getHue());
                    moveCursor();
                    _newColorView.setBackgroundColor(getColor());
                    updateAlphaView();

                    updateCallerWithColor();

                    return true;
                }
                return false;
            }
        });

        _viewAlphaCheckered.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();

                    if (x < 0.f)
                        x = 0.f;
                    // The nudge below the width keeps the right edge mapping to alpha 0 without
                    // stepping outside the strip.
                    if (x > _viewAlphaCheckered.getMeasuredWidth())
                        x = _viewAlphaCheckered.getMeasuredWidth() - 0.001f; // to avoid looping
                    // from end to
                    // start.

                    int finalPosition = Math.round((255.f - ((255.f / _viewAlphaCheckered.getMeasuredWidth()) * x)));

                    setAlpha(finalPosition);

                    // update view
                    moveAlphaCursor();
                    // The swatch is built from the fresh alpha in the top byte and the current
                    // colour's RGB in the lower three bytes.
                    int rgb = getColor() & 0x00ffffff;

                    _newColorView.setBackgroundColor((finalPosition << 24) | rgb);

                    updateCallerWithColor();

                    return true;
                }
                return false;
            }
        });

        // Marker positions depend on measured sizes and view offsets, which are only known after
        // layout, so the first placement waits for the first global layout and the listener
        // removes itself so later layout passes don't repeat it.
        _layoutView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateCursorAndUIWithColor();

                        _layoutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * Replaces both snapshots with the given colours, so the old swatch and all markers reflect
     * the new values for whichever target is currently selected.
     */
    public void updateColorSelection(int lineColor, int textColor, int backgroundColor, int textBackgroundColor) {
        _initialColorSelection = new SelectedColor(lineColor, textColor, backgroundColor, textBackgroundColor);
        _newColorSelection = new SelectedColor(lineColor, textColor, backgroundColor, textBackgroundColor);
        // Right after the reset the new and initial selections hold equal values, so getColor also
        // gives the initial colour here.
        _oldColorView.setBackgroundColor(getColor());
        updateUIWithColor();
    }

    /**
     * Full refresh used after a whole colour changes: swatch, square hue, and then all markers and
     * the alpha gradient.
     */
    void updateUIWithColor() {
        _newColorView.setBackgroundColor(getColor());
        _viewColorSelector.setHue(getHue());
        updateCursorAndUIWithColor();
    }

    /**
     * Repositions the hue, alpha and saturation/value markers and rebuilds the alpha gradient from
     * the current colour; needs the views to be measured.
     */
    void updateCursorAndUIWithColor() {

        moveCursor();
        moveAlphaCursor();
        moveTarget();
        updateAlphaView();
    }


    /**
     * Sends the current target's ARGB value and its ColorState, skipped when no listener was
     * given.
     */
    void updateCallerWithColor() {
        if (_colorSelectedListener != null) {
            _colorSelectedListener.onColorSelected(getColor(), this._currentColorState);
        }
    }

    /**
     * Centres the target on the point for the current saturation and value inside the square, with
     * value measured from the bottom; margins are relative to the container, so its padding is
     * subtracted.
     */
    protected void moveTarget() {

        float x = getSat() * _viewColorSelector.getMeasuredWidth();
        float y = (1.f - getVal()) * _viewColorSelector.getMeasuredHeight();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _viewTarget
                .getLayoutParams();
        params.leftMargin = (int) (_viewColorSelector.getLeft() + x - Math.floor(_viewTarget
                .getMeasuredWidth() / 2) - _viewContainer.getPaddingLeft());
        params.topMargin = (int) (_viewColorSelector.getTop() + y - Math.floor(_viewTarget.getMeasuredHeight() / 2) - _viewContainer.getPaddingTop());

        _viewTarget.setLayoutParams(params);

    }

    protected void moveCursor() {
        // Hue maps linearly onto the strip's width; finalPosition works out to hue times width
        // over 360, for example 150 on a 300-wide strip at hue 180.
        float y = _viewHueSelector.getMeasuredWidth() - (getHue() * _viewHueSelector.getMeasuredWidth() / 360.f);
        if (y == _viewHueSelector.getMeasuredHeight())
            y = 0.f;

        float finalPosition = _viewHueSelector.getMeasuredWidth() - y;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _viewCursor
                .getLayoutParams();
        params.leftMargin = (int) (_viewHueSelector.getLeft() + finalPosition - Math.floor(_viewCursor.getMeasuredWidth() / 2) - _viewContainer.getPaddingLeft());
        // The cursor is centred vertically on the strip's top edge.
        params.topMargin = (int) (_viewHueSelector.getTop() - Math.floor(_viewCursor.getMeasuredHeight() / 2) - _viewContainer.getPaddingTop());

        _viewCursor.setLayoutParams(params);
    }

    protected void moveAlphaCursor() {
        int measuredWidth = _viewAlphaCheckered.getMeasuredWidth();
        // Inverse of the alpha touch mapping: alpha 255 sits at the left edge and 0 at the right,
        // so on a 255-wide strip alpha 155 lands at 100.
        float y = measuredWidth - ((getAlpha() * measuredWidth) / 255.f);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _viewAlphaCursor
                .getLayoutParams();
        params.leftMargin = (int) (_viewAlphaCheckered.getLeft() + y - Math.floor(_viewAlphaCursor.getMeasuredWidth() / 2) - _viewContainer.getPaddingLeft());
        params.topMargin = (int) (_viewAlphaCheckered.getTop() - Math.floor(_viewAlphaCursor.getMeasuredHeight() / 2) - _viewContainer.getPaddingTop());

        _viewAlphaCursor.setLayoutParams(params);
    }

    private void updateAlphaView() {
        // The gradient runs from the current colour, which HSVToColor returns fully opaque, to
        // fully transparent, matching the left-to-right alpha mapping of the strip beneath it.
        final GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                Color.HSVToColor(getCurrentHSV()), 0x0});

        _viewAlphaOverlay.setBackground(gradientDrawable);
    }

    /**
     * Returns the HSV array of the colour selected by _currentColorState in the new selection;
     * unknown states fall back to the line colour.
     */
    private float[] getCurrentHSV() {

        float[] hsv;

        switch (_currentColorState) {
            case Line:
                hsv = _newColorSelection.getLineHsv();
                break;
            case Text:
                hsv = _newColorSelection.getTextHsv();
                break;
            case Background:
                hsv = _newColorSelection.getBackgroundHsv();
                break;
            case TextBackground:
                hsv = _newColorSelection.getTextBackgroundHsv();
                break;
            default:
                hsv = _newColorSelection.getLineHsv();
        }

        return hsv;
    }

    /**
     * Alpha of the selected target in the new selection, expected in the 0 to 255 range used by
     * the strip.
     */
    private int getAlpha() {

        int alpha;

        switch (_currentColorState) {
            case Line:
                alpha = _newColorSelection.getLineAlpha();
                break;
            case Text:
                alpha = _newColorSelection.getTextAlpha();
                break;
            case Background:
                alpha = _newColorSelection.getBackgroundAlpha();
                break;
            case TextBackground:
                alpha = _newColorSelection.getTextBackgroundAlpha();
                break;
            default:
                alpha = _newColorSelection.getLineAlpha();
        }

        return alpha;
    }

    private float getSat() {
        return getCurrentHSV()[1];
    }

    private float getVal() {
        return getCurrentHSV()[2];
    }

    /**
     * Rebuilds the ARGB value of the selected target from the initial snapshot, for restoring it
     * from the old swatch.
     */
    private int getInitialColor() {

        int color;

        switch (_currentColorState) {
            case Line:
                color = getColor(_initialColorSelection.getLineHsv(), _initialColorSelection.getLineAlpha());
                break;
            case Text:
                color = getColor(_initialColorSelection.getTextHsv(), _initialColorSelection.getTextAlpha());
                break;
            case Background:
                color = getColor(_initialColorSelection.getBackgroundHsv(), _initialColorSelection.getBackgroundAlpha());
                break;
            case TextBackground:
                color = getColor(_initialColorSelection.getTextBackgroundHsv(), _initialColorSelection.getTextBackgroundAlpha());
                break;
            default:
                color = getColor(_initialColorSelection.getLineHsv(), _initialColorSelection.getLineAlpha());
        }

        return color;
    }

    private int getColor(float[] hsv, int alpha) {
        // HSVToColor's own opaque alpha byte is masked off and replaced with the stored alpha;
        // alpha 128 puts 0x80 in the top byte.
        return (alpha << 24) | (Color.HSVToColor(hsv) & 0x00ffffff);
    }

    private int getColor() {
        return getColor(getCurrentHSV(), getAlpha());
    }

    private float getHue() {
        return getCurrentHSV()[0];
    }

    /**
     * These three setters write into the array that getCurrentHSV returns for the selected target
     * and leave repainting to the caller.
     */
    private void setHue(float h) {

        float[] currentHSV = getCurrentHSV();
        currentHSV[0] = h;
    }

    private void setSat(float s) {

        float[] currentHSV = getCurrentHSV();
        currentHSV[1] = s;
    }

    private void setVal(float v) {

        float[] currentHSV = getCurrentHSV();
        currentHSV[2] = v;
    }

    /**
     * Stores a whole ARGB value, alpha included, into the selected target, then redraws everything
     * and notifies the listener; used by the old-swatch, white and black buttons.
     */
    private void setColor(int color) {

        switch (_currentColorState) {
            case Line:
                _newColorSelection.setLineColor(color);
                break;
            case Text:
                _newColorSelection.setTextColor(color);
                break;
            case Background:
                _newColorSelection.setBackgroundColor(color);
                break;
            case TextBackground:
                _newColorSelection.setTextBackgroundColor(color);
                break;
            default:
                _newColorSelection.setLineColor(color);
        }

        updateUIWithColor();
        updateCallerWithColor();
    }

    /**
     * Stores only the alpha of the selected target; callers repaint the alpha cursor and swatch
     * themselves.
     */
    private void setAlpha(int alpha) {

        switch (_currentColorState) {
            case Line:
                _newColorSelection.setLineAlpha(alpha);
                break;
            case Text:
                _newColorSelection.setTextAlpha(alpha);
                break;
            case Background:
                _newColorSelection.setBackgroundAlpha(alpha);
                break;
            case TextBackground:
                _newColorSelection.setTextBackgroundAlpha(alpha);
                break;
            default:
                _newColorSelection.setLineAlpha(alpha);
        }

    }

    @Override
    public void onClick(View v) {
        // Receives clicks from the toggle group's buttons; only a button that ends up checked
        // changes the target.
        ToggleButton toggleButton = (ToggleButton) v;

        if (toggleButton == null) {
            return;
        }

        if (toggleButton.isChecked()) {

            // Each toggle's tag must hold an Integer index, 0 to 3 for line, text, background and
            // text background; any other index selects the line colour.
            int index = (Integer) toggleButton.getTag();

            switch (index) {
                case 0:
                    _currentColorState = ColorState.Line;
                    if (_oldColorView != null && _initialColorSelection != null) {
                        _oldColorView.setBackgroundColor(_initialColorSelection.getLineColor());
                    }
                    break;
                case 1:
                    _currentColorState = ColorState.Text;
                    if (_oldColorView != null && _initialColorSelection != null) {
                        _oldColorView.setBackgroundColor(_initialColorSelection.getTextColor());
                    }
                    break;
                case 2:
                    _currentColorState = ColorState.Background;
                    if (_oldColorView != null && _initialColorSelection != null) {
                        _oldColorView.setBackgroundColor(_initialColorSelection.getBackgroundColor());
                    }
                    break;
                case 3:
                    _currentColorState = ColorState.TextBackground;
                    if (_oldColorView != null && _initialColorSelection != null) {
                        _oldColorView.setBackgroundColor(_initialColorSelection.getTextBackgroundColor());
                    }
                    break;
                default:
                    _currentColorState = ColorState.Line;
                    if (_oldColorView != null && _initialColorSelection != null) {
                        _oldColorView.setBackgroundColor(_initialColorSelection.getLineColor());
                    }
            }

            // After switching targets every marker and the swatch are redrawn for the newly
            // selected colour.
            updateUIWithColor();
        }
    }

    @Override
    public SelectedColor getReturnObject() {
        // Returns the same selection object the popup keeps editing, holding all four colours as
        // last set.
        return _newColorSelection;
    }
}
