package com.elconfidencial.bubbleshowcase;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Replacement for the BubbleShowCase library (not served): a dimmed layer over the activity with
 * a bubble holding the title and description just below the target view (above it when there is
 * no room below), a close mark, and a clickable area over the target. Each click goes to the
 * listener.
 */
public class BubbleShowCase {

    private final BubbleShowCaseBuilder builder;
    private FrameLayout layer;

    BubbleShowCase(BubbleShowCaseBuilder builder) {
        this.builder = builder;
    }

    void show() {
        ViewGroup root = (ViewGroup) builder.activity.getWindow().getDecorView();
        layer = new FrameLayout(builder.activity);
        layer.setBackgroundColor(Color.argb(128, 0, 0, 0));
        layer.setOnClickListener(v -> builder.listener.onBackgroundDimClick(this));

        int[] where = {0, 0};
        int width = 0, height = 0;
        if (builder.targetView != null) {
            builder.targetView.getLocationInWindow(where);
            width = builder.targetView.getWidth();
            height = builder.targetView.getHeight();
        }
        View target = new View(builder.activity);
        FrameLayout.LayoutParams targetParams = new FrameLayout.LayoutParams(width, height);
        targetParams.leftMargin = where[0];
        targetParams.topMargin = where[1];
        target.setOnClickListener(v -> builder.listener.onTargetClick(this));
        layer.addView(target, targetParams);

        LinearLayout bubble = new LinearLayout(builder.activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackgroundColor(builder.backgroundColor);
        bubble.setPadding(24, 24, 24, 24);
        TextView close = text("\u2715", Gravity.END);
        close.setOnClickListener(v -> builder.listener.onCloseActionImageClick(this));
        bubble.addView(close);
        bubble.addView(text(builder.title, Gravity.START));
        bubble.addView(text(builder.description, Gravity.START));
        bubble.setOnClickListener(v -> builder.listener.onBubbleClick(this));
        FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Below the target, or above it when the window has no room for the bubble below.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        boolean roomBelow = where[1] + height + bubble.getMeasuredHeight() <= root.getHeight();
        bubbleParams.topMargin = roomBelow ? where[1] + height : Math.max(0, where[1] - bubble.getMeasuredHeight());
        layer.addView(bubble, bubbleParams);

        root.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView text(String value, int gravity) {
        TextView textView = new TextView(builder.activity);
        textView.setText(value);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(gravity);
        return textView;
    }

    public void dismiss() {
        if (layer != null && layer.getParent() != null) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
    }
}
