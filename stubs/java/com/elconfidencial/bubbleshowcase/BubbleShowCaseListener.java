package com.elconfidencial.bubbleshowcase;

/**
 * Replacement for the BubbleShowCase library (not served): the clicks a shown bubble reports.
 */
public interface BubbleShowCaseListener {
    void onTargetClick(BubbleShowCase bubbleShowCase);

    void onCloseActionImageClick(BubbleShowCase bubbleShowCase);

    void onBackgroundDimClick(BubbleShowCase bubbleShowCase);

    void onBubbleClick(BubbleShowCase bubbleShowCase);
}
