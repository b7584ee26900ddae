package com.dalvifen.dictbox.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The frame drawn over the preview that shows where to hold the text; hidden until show().
 */
public class FocusBox extends GraphicOverlay.Graphic {
    private final RectF rect;
    private final Paint paint = new Paint();
    private boolean visible = false;

    public FocusBox(GraphicOverlay overlay, RectF rect) {
        super(overlay);
        this.rect = rect;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
    }

    public void show() {
        visible = true;
        overlay.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (visible) {
            canvas.drawRect(rect, paint);
        }
    }
}
