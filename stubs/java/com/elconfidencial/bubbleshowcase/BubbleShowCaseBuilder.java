/*
 * Each show() call displays a new BubbleShowCase that reads these package-visible fields directly;
 * setters return the builder.
 */
package com.elconfidencial.bubbleshowcase;

import android.app.Activity;
import android.view.View;

/**
 * Replacement for the BubbleShowCase library (not served): collects what the bubble shows and
 * shows it.
 */
public class BubbleShowCaseBuilder {

    final Activity activity;
    int backgroundColor;
    String title;
    String description;
    BubbleShowCaseListener listener;
    View targetView;

    public BubbleShowCaseBuilder(Activity activity) {
        this.activity = activity;
    }

    public BubbleShowCaseBuilder backgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public BubbleShowCaseBuilder title(String title) {
        this.title = title;
        return this;
    }

    public BubbleShowCaseBuilder description(String description) {
        this.description = description;
        return this;
    }

    public BubbleShowCaseBuilder listener(BubbleShowCaseListener listener) {
        this.listener = listener;
        return this;
    }

    public BubbleShowCaseBuilder targetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    public BubbleShowCase show() {
        BubbleShowCase bubbleShowCase = new BubbleShowCase(this);
        bubbleShowCase.show();
        return bubbleShowCase;
    }
}
