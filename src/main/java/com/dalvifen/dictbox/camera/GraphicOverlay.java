/*
 * Keeps an ordered list of Graphic objects and paints each one onto its own canvas. add and clear
 * change that list under a lock and then request a redraw.
 */
package com.dalvifen.dictbox.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent view over the camera preview that draws the graphics added to it.
 */
public class GraphicOverlay extends View {
    /**
     * add and clear lock this list and use postInvalidate, so they can be called off the UI
     * thread. onDraw holds the same lock while iterating, so the list cannot change during a draw.
     */
    private final List<Graphic> graphics = new ArrayList<>();

    public abstract static class Graphic {
        protected final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (graphics) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (graphics) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (graphics) {
            // Graphics are drawn in insertion order, so later ones paint over earlier ones.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
