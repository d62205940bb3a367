/*
 * Builds BubbleShowCase tutorial bubbles that point at a target view and use the app's primary
 * colour as background. showBubbleShowCase takes the builder from getBubbleShowCaseBuilder and
 * shows the bubble at once, while callers that want to adjust it first can use the builder
 * directly. A null listener is replaced with a default one that only logs, and a null title or
 * description becomes "".
 */
package com.quaratra.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.quaratra.R;
import com.elconfidencial.bubbleshowcase.BubbleShowCase;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener;

// здесь внедрена библиотека создания обучающих подсказок BubbleShowCase
public class ShowCaseUtils {

	/**
	 * Returns the displayed bubble so the caller keeps a handle to it.
	 */
	public static BubbleShowCase showBubbleShowCase(Activity activity, View view, String title, String description,
												   BubbleShowCaseListener listener){
		return getBubbleShowCaseBuilder(activity,view,title,description,listener).show();
	}

	public static BubbleShowCaseBuilder getBubbleShowCaseBuilder(Activity activity, View view, String title,
														 String description, BubbleShowCaseListener listener) {
		BubbleShowCaseListener bsclistener;
		// Without a listener the bubble gets the logging listener from
		// getDefaultBubbleShowCaseListener.
		if(listener == null){
			bsclistener = getDefaultBubbleShowCaseListener(activity);
		}else {
			bsclistener = listener;
		}

		// Null text is turned into "" so the builder always receives a string.
		if(title == null){
			title="";
		}

		if(description == null){
			description="";
		}


		// Returns an unshown builder; nothing appears until show() is called on it.
		return new BubbleShowCaseBuilder(activity)                                                //Activity instance
				.backgroundColor(activity.getResources().getColor(R.color.colorPrimary))                    // Background color
				.title(title)                     //Title
				.description(description)         //Description
				.listener(bsclistener)                          //BubbleShowCaseListener
				.targetView(view);
	}

	/**
	 * Each of the four callbacks only writes a debug log under the tag "BubbleShowCaseListener".
	 */
	public static BubbleShowCaseListener getDefaultBubbleShowCaseListener(Activity activity) {
		return new BubbleShowCaseListener() {
						@Override
						public void onTargetClick(BubbleShowCase bubbleShowCase) {
							Log.d("BubbleShowCaseListener","onTargetClick");
						}
						@Override
						public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {
							Log.d("BubbleShowCaseListener","onCloseActionImageClick");
						}
						@Override
						public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {
							Log.d("BubbleShowCaseListener","onBackgroundDimClick");
						}
						@Override
						public void onBubbleClick(BubbleShowCase bubbleShowCase) {
							Log.d("BubbleShowCaseListener","onBubbleClick");
						}
					};
	}

}
