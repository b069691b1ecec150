/*
 * Shows one centre-cropped ImageView and, after the child is drawn, draws part of an outline over
 * it. The stroke width doubles as the image's padding, so the outline sits in the band around the
 * image. Each draw builds the full rounded-rectangle path and cuts from it the share that progress
 * gives.
 */
package com.valdelix.baselibrary.widgets.squareprogressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdelix.baselibrary.utils.ViewUtils;

/**
 * An image with a square outline drawn around it clockwise from the top-left corner, as long as
 * the progress (0 to 100) says.
 */
public class SquareProgressBar extends FrameLayout {
    private final ImageView imageView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double progress;
    private float cornerRadius;

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        setWidth(4);
        setWillNotDraw(false);
    }

    /** The outline's width in dp; the image is inset by it. */
    public void setWidth(int dp) {
        int px = ViewUtils.dpToPx(getContext(), dp);
        paint.setStrokeWidth(px);
        // Padding equal to the stroke width keeps the image clear of the outline.
        imageView.setPadding(px, px, px, px);
        invalidate();
    }

    /** A colour such as "#FFFFFF". */
    public void setColor(String color) {
        paint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setRoundedCorners(boolean rounded, float radius) {
        cornerRadius = rounded ? radius : 0;
        invalidate();
    }

    public void setProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Strokes are centred on the path, so insetting by half the width keeps the whole line
        // inside the view.
        float half = paint.getStrokeWidth() / 2;
        Path outline = new Path();
        outline.addRoundRect(new RectF(half, half, getWidth() - half, getHeight() - half),
                cornerRadius, cornerRadius, Path.Direction.CW);
        PathMeasure measure = new PathMeasure(outline, true);
        Path done = new Path();
        // Example: a 200 px view with a 4 px stroke gives a 196 px square of length 784, and
        // progress 25 draws 196 px, one side. getSegment clamps to the length, so values over 100
        // draw the whole outline.
        measure.getSegment(0, (float) (measure.getLength() * progress / 100), done, true);
        canvas.drawPath(done, paint);
    }
}
