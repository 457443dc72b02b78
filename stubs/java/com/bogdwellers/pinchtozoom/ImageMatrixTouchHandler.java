// Stand-in for com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler (the PinchToZoom library): a
// touch listener for an ImageView that scales its image matrix on a two-finger pinch and moves it
// on a one-finger drag (the view is switched to ScaleType.MATRIX, keeping the image where it was).
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageMatrixTouchHandler implements View.OnTouchListener {
    private final Matrix start = new Matrix();
    private float startX;
    private float startY;
    private float startSpacing;
    private boolean zooming;
    private boolean dragging;

    public ImageMatrixTouchHandler(Context context) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!(view instanceof ImageView)) {
            return false;
        }
        ImageView image = (ImageView) view;
        if (image.getScaleType() != ImageView.ScaleType.MATRIX) {
            Matrix shown = new Matrix(image.getImageMatrix());
            image.setScaleType(ImageView.ScaleType.MATRIX);
            image.setImageMatrix(shown);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                begin(image, event, -1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    start.set(image.getImageMatrix());
                    startX = (event.getX(0) + event.getX(1)) / 2;
                    startY = (event.getY(0) + event.getY(1)) / 2;
                    startSpacing = spacing(event);
                    zooming = startSpacing > 0;
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    begin(image, event, event.getActionIndex());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Matrix m = new Matrix(start);
                if (zooming && event.getPointerCount() >= 2) {
                    float scale = spacing(event) / startSpacing;
                    m.postScale(scale, scale, startX, startY);
                } else if (dragging) {
                    m.postTranslate(event.getX() - startX, event.getY() - startY);
                } else {
                    break;
                }
                image.setImageMatrix(m);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                zooming = false;
                dragging = false;
                break;
        }
        return true;
    }

    /** Starts a drag with the pointer that stays down (not the one at index leaving). */
    private void begin(ImageView image, MotionEvent event, int leaving) {
        int index = leaving == 0 ? 1 : 0;
        start.set(image.getImageMatrix());
        startX = event.getX(index);
        startY = event.getY(index);
        zooming = false;
        dragging = true;
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
