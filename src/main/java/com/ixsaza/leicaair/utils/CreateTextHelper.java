/*
 * Lets the user edit a measurement shape's comment in a TextPopUp and, on OK, writes the text to
 * the shape, to the shared _comment and to the measurement view. One lazily created instance is
 * shared through getInstance, and createText seeds the pop-up with the shape's current comment.
 */
package com.ixsaza.leicaair.utils;

import com.ixsaza.common.view.interfacing.IOkCancelListener;
import com.ixsaza.common.view.interfacing.IOkCancelUI;
import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.IMeasurementView;
import com.ixsaza.leicaair.measurement.TextPopUp;

/**
 * Helper class to create comment text.
 */
public class CreateTextHelper {

    static CreateTextHelper _helper;
    TextPopUp _textPopUp;
    String _comment = "";
    /**
     * Set by the pop-up's OK or Cancel handler and read by showDialog's return expression; reset
     * at the start of each call so an earlier OK does not count.
     */
    boolean isSucceed = false;

    public static CreateTextHelper getInstance(){
        if(_helper == null){
            _helper = new CreateTextHelper();
        }
        return _helper;
    }

    public boolean createText(CustomShapeDrawable shapeDrawable){
        return showDialog(shapeDrawable.getCommentText(), shapeDrawable);
    }

    public String getComment(){
        return _comment;
    }

    void setComment(String newComment){
        _comment = newComment;
    }

    boolean showDialog(String defaultText, final CustomShapeDrawable shapeDrawable){
        isSucceed = false;
        _textPopUp = new TextPopUp(DeviceUtils.getInstance().getContext(), new IOkCancelListener<String>() {
            @Override
            public boolean onOk(IOkCancelUI sender, String object) {
                String txt = object.toString();
                setShapeComment(txt, shapeDrawable);
                setComment(txt);
                isSucceed = true;
                // The view is refreshed only if one is registered, so the comment is still stored
                // on the shape when no measurement view exists.
                IMeasurementView view = DeviceUtils.getInstance().getMeasurementView();
                if(view!= null) {
                    view.onMeasurementsUpdated();
                    view.invalidateView();
                }
                return true;
            }

            @Override
            public boolean onCancel(IOkCancelUI sender) {
                isSucceed = false;
                return false;
            }
        });
        _textPopUp.setAllowEmptyText(shapeDrawable.allowEmptyComments());
        _textPopUp.setEditText(defaultText);
        _textPopUp.show();
        // Evaluated right after show(): false if the pop-up's return object equals the empty
        // string or OK has not set isSucceed, otherwise true.
        return "".equals(_textPopUp.getReturnObject()) || !isSucceed? false :true;
    }

    void setShapeComment(String comment, CustomShapeDrawable shapeDrawable){
        shapeDrawable.setCommentText(comment);
    }

}
