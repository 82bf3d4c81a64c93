/*
 * Wraps an inflated layout in a focusable PopupWindow anchored to a view and lets the user drag it
 * around by its content. Optional OK and Cancel buttons in the layout are wired to onOk and
 * onCancel. OK first runs checkInputValid, then hands the listener the value from getReturnObject.
 * Cancel notifies the listener and then dismisses. stop sets _dialog to null, so it must be the
 * last call made on an instance.
 */
package com.ixsaza.common.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.R;

public abstract class TransparentBasePopUp<T> implements IOkCancelUI {

    protected final IOkCancelListener<T> _dialogListener;
    protected Context _context;
    protected final View _layoutView;
    protected PopupWindow _dialog;
    protected View _anchor;
    protected boolean _isPopUpMoving = false;


    public TransparentBasePopUp(Context context, int layoutId, View anchor, IOkCancelListener<T> id) {
        _dialogListener = id;
        _anchor = anchor;
        _context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null root means the XML root's layout params are not applied; the popup
        // is sized by the WRAP_CONTENT values passed to PopupWindow below.
        _layoutView = inflater.inflate(layoutId, null);
        _layoutView.setBackgroundResource(R.drawable.rounded_shape);
        // Buttons are looked up by id, so a layout without them simply gets no handler and the
        // popup must be closed some other way.
        View btnOk = _layoutView.findViewById(R.id.btnOk);
        if (btnOk != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onOk();
                }
            });
        }

        View cancelBtn = _layoutView.findViewById(R.id.btnCancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onCancel();
                }
            });
        }
        // The final true makes the popup focusable, so it receives key input while shown.
        _dialog = new PopupWindow(_layoutView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Outside touch is on by default; subclasses can turn it off after construction.
        setAllowTouchOutside(true);

        _layoutView.setOnTouchListener(new View.OnTouchListener() {
            // These hold the touch-down point in view-local coordinates and persist across events
            // because they are fields of the listener instance.
            int dx = 0;
            int dy = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    dx = (int) event.getX();
                    dy = (int) event.getY();
                    _isPopUpMoving = true;
                    _dialog.getContentView();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves are applied only while the recorded touch-down point lies within the
                    // content view's bounds.
                    if( true == isDialogMovable(dx,dy))
                    {
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();

                        // Subtracting the grab offset keeps the grabbed point under the finger:
                        // down at local (20,10), finger at raw (300,400) places the popup at
                        // (280,390).
                        int newx = x - dx;
                        int newy = y - dy;
                        // Passing -1 for width and height keeps the current size; true forces the
                        // update.
                        _dialog.update(newx, newy, -1, -1, true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    _isPopUpMoving = false;
                }
                // Returning true consumes every touch that reaches the layout view itself.
                return true;
            }
        });
    }

    protected void setAllowTouchOutside(boolean allow) {
       if (allow){
           _dialog.setOutsideTouchable(true);
           // A non-null background drawable goes with outside touchability because PopupWindow, on
           // older Android versions, only handles outside touches when a background is set.
           _dialog.setBackgroundDrawable(new BitmapDrawable(_context.getResources(), ""));
       }
       else {
           _dialog.setOutsideTouchable(false);
           _dialog.setBackgroundDrawable(null);
       }
    }

    boolean isDialogMovable(int x,int y)
    {
        return isDialogContainPoint(x,y);
    }

    boolean isDialogContainPoint(int x,int y)
    {
        // The rectangle comes from the content view's layout bounds, which are measured in its
        // parent's coordinates.
        View content = _dialog.getContentView();
        int left = content.getLeft();
        int right = content.getRight();
        int top = content.getTop();
        int bottom = content.getBottom();
        Rect rect = new Rect(left,top,right,bottom);
        return rect.contains(x,y);
    }

    /**
     * Same as setAllowTouchOutside but takes its resources from the given context.
     */
    protected void setDialogOutsideTouchable(boolean fouchable,Context context) {

        _dialog.setOutsideTouchable(fouchable);
        if (fouchable)
            _dialog.setBackgroundDrawable(new BitmapDrawable(context.getResources(), ""));
        else
            _dialog.setBackgroundDrawable(null);
    }

    public void showOnBottomRight() {
        if( _dialog.isShowing()
                == false) {
            Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new android.graphics.Point();
            display.getSize(size);
            // Example: a screen 1080 wide, anchor at x 100 and 200 wide gives 540 - 300 = 240. The
            // x offset passed is 440, so the popup's left edge lands at 540, the screen's centre,
            // when the anchor's parent starts at the screen's left.
            int adjustOffsetX = size.x / 2 - (Math.round(_anchor.getX())+_anchor.getMeasuredWidth());
            int adjustOffsetY = 0;
            // Dropping down from the anchor's bottom with minus half its height puts the popup's
            // top at the anchor's vertical middle.
            _dialog.showAsDropDown(_anchor, adjustOffsetX+_anchor.getMeasuredWidth(), adjustOffsetY - _anchor.getMeasuredHeight() / 2);
        }
    }

    public void showOnTopRight() {
        if( _dialog.isShowing() == false) {
            Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new android.graphics.Point();
            display.getSize(size);
            int adjustOffsetX = size.x / 2 - (Math.round(_anchor.getX()) + _anchor.getMeasuredWidth());
            int adjustOffsetY = 0;
            // Minus the full anchor height aligns the popup's top with the anchor's top.
            _dialog.showAsDropDown(_anchor, adjustOffsetX + _anchor.getMeasuredWidth(), adjustOffsetY - _anchor.getMeasuredHeight());
        }
    }

    public void showOnLocation(int x, int y) {
        if( _dialog.isShowing() == false)
            _dialog.showAsDropDown(_anchor,x,y);
    }

    public void stop() {
        _dialog.dismiss();
        _dialog=null;
    }

    /**
     * The defaults accept any input, show nothing and clear nothing; subclasses override them to
     * validate.
     */
    public boolean checkInputValid() {
        return true;
    }
    public void showInvalidInputMessage() {
    }
    public void clearInput() {
    }

    public void show() {
        if( _dialog.isShowing() == false)
            _dialog.showAsDropDown(_anchor);
    }
    protected void show(int offsetX, int offsetY) {
        if( _dialog.isShowing() == false)
            _dialog.showAsDropDown(_anchor,offsetX,offsetY);
    }

    protected void onOk() {
        if (checkInputValid())
        {
            if (_dialogListener != null) {

                // A listener returning false keeps the popup open, for example to let the user
                // correct input.
                if (_dialogListener.onOk(this, getReturnObject())) {
                    _dialog.dismiss();
                }
            } else
                _dialog.dismiss();
        }
        else
        {
            showInvalidInputMessage();
        }
    }

    /**
     * Called only after checkInputValid has passed.
     */
    public abstract T getReturnObject();

    /**
     * The listener's return value is ignored; cancel always dismisses.
     */
    protected void onCancel() {
        if (_dialogListener != null) {
            _dialogListener.onCancel(this);
        }
        _dialog.dismiss();
    }
}
