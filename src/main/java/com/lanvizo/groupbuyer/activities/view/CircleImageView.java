/*
 * Draws its image through a circular clip. Each draw resets one reused path to a circle centred in
 * the view, clips the canvas to it, lets ImageView draw, then restores the canvas.
 */
package com.lanvizo.groupbuyer.activities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cut to the largest circle that fits in the view.
 */
public class CircleImageView extends ImageView {

    private final Path _clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the shorter side: a 200 by 120 view gets a radius of 60 around (100, 60), and the
        // ends of the longer side stay blank.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        _clipPath.reset();
        _clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);

        // Restoring to the saved count afterwards keeps the clip from reaching anything drawn
        // after this view.
        int saveCount = canvas.save();
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
