/*
 * Draws a ring gauge showing how much of a total is used, with "free" and "used" labels and
 * whole-number percentages stacked inside it. init loads strings, colors and sizes and builds two
 * reusable Paint objects, and onDraw reads the fields on every frame. setTotalSize only stores the
 * divisor, while setCurrentSize computes both percentage strings from it and requests a redraw. So
 * call setTotalSize before setCurrentSize, or the labels keep percentages based on the old total.
 */
package com.quaratra.application.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.quaratra.R;

public class CircleView extends View {

    /**
     * Amount used; with totalSize it sets the arc length and the percentage text.
     */
    private long currentSize;
    /**
     * Divisor for both the sweep angle and the percentages; starts at 100 and setTotalSize stores
     * 1 in place of 0.
     */
    private long totalSize;
    private float mStrokeWidth;
    private float textSize;

    Context context;
    private String used;
    private String free;
    private int mBackgroundColor;
    private int mProgressColor;
    private int mTextColor;
    private String usedValue = "0 %";
    private String freeValue = "0 %";
    private RectF oval;
    Paint paint;
    Paint paintText;

    public CircleView(final Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CircleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        used = getContext().getResources().getString(R.string.profile_used);
        free = getContext().getResources().getString(R.string.profile_free);

        currentSize = 0;
        totalSize = 100;

        // sizes are converted to px
        mStrokeWidth = getResources().getDimension(R.dimen.stroke_width_circle);
        // 12 sp converted to pixels for the current display; the value text is drawn at twice this
        // size.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());

        // colors
        mBackgroundColor = getContext().getResources().getColor(R.color.colorBackgroundApp);
        mTextColor = getContext().getResources().getColor(R.color.ccColorTextSecondaryGrey);
        mProgressColor = getContext().getResources().getColor(R.color.colorPrimary);

        paint = new Paint();
        paint.setColor(mBackgroundColor);
        paint.setStrokeWidth(mStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        oval = new RectF();

        paintText = new Paint();
        paintText.setTextSize(textSize);
        paintText.setAntiAlias(true);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setColor(mTextColor);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        /* Draw background color */
        canvas.drawColor(Color.TRANSPARENT);
        final float width = getMeasuredWidth();
        final float height = getMeasuredHeight();
        final float centerX;
        final float centerY;
        final float circleRadius;
        // The circle fits the smaller side, and because centerY equals centerX it is pinned to the
        // top-left. Example: 300x200 gives centerX = centerY = 100.
        if (width > height) {
            centerX = height / 2;
            // The stroke is centered on the path, so half its width is taken off the radius to
            // keep the ring inside the view.
            circleRadius = centerX - mStrokeWidth / 2;
        } else {
            centerX = width / 2;
            circleRadius = centerX - mStrokeWidth / 2;
        }
        centerY = centerX;
        oval.set(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius, centerY + circleRadius);
        // One Paint draws both the full background ring and the progress arc, so its color is set
        // again before each draw.
        paint.setColor(mBackgroundColor);
        canvas.drawCircle(centerX, centerY, circleRadius, paint);
        paint.setColor(mProgressColor);
        // Example: current 25 of total 100 gives 90 degrees; start angle 270 is the top of the
        // circle, so the arc grows clockwise from 12 o'clock.
        final float sweepAngle = currentSize * 360.0F / totalSize;
        canvas.drawArc(oval, 270, sweepAngle, false, paint);

        // Reset each frame because the value texts below double the size on the shared text Paint.
        paintText.setTextSize(textSize);
        paintText.setColor(mTextColor);
        // Rows from top to bottom: free label, free value, used label, used value, spaced in
        // multiples of textSize around the center.
        canvas.drawText(free, centerX, centerY - 3 * textSize, paintText);
        paintText.setColor(mProgressColor);
        canvas.drawText(used, centerX, centerY + textSize, paintText);
        paintText.setTextSize(2 * textSize);
        canvas.drawText(usedValue, centerX, centerY + textSize * 3, paintText);
        paintText.setColor(mTextColor);
        canvas.drawText(freeValue, centerX, centerY - textSize, paintText);

    }

    public void setTotalSize(long size) {
        this.totalSize = (size == 0) ? 1 : size;
    }

    public void setCurrentSize(long dim) {
        this.currentSize = dim;
        // Long division truncates. Example: 1 of 3 gives used 33 % and free 67 %.
        long usedPercent = 100 * currentSize / totalSize;
        usedValue = usedPercent + " %";
        long freePercent = 100 - usedPercent;
        // With a total of 0 or 1 and nothing used, free shows 0 % rather than 100 %.
        if (freePercent == 100 && totalSize <= 1) {
            freeValue = "0 %";
        } else {
            freeValue = freePercent + " %";
        }
        invalidate();
    }

}
