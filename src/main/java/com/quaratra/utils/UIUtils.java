/*
 * Small static helpers for activities: swapping the fragment shown in a container, fixing the
 * current screen orientation and showing a short toast.
 */
package com.quaratra.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class UIUtils {

	// функция замены фрагментов
	// в параметрах передаем активность, куда добавляется фрагмент
	// objID - id контейнера для фрагмента
	// frag - передаваемый фрагмент
	public static Fragment switchFragment(Activity activity, int objID, Fragment frag) {
		// The cast throws ClassCastException if the activity does not extend AppCompatActivity.
		return switchFragment((AppCompatActivity) activity, objID, frag);
	}

	public static Fragment switchFragment(AppCompatActivity activity, int objID, Fragment frag) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		try {
			// replace removes the fragments in container objID and adds frag under a tag equal to
			// its class's simple name, so findFragmentByTag with that name finds it; commit runs
			// the change asynchronously.
			fragmentManager.beginTransaction()
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.replace(objID, frag, frag.getClass().getSimpleName())
					.commit();
		} catch (IllegalStateException e) {
			// commit throws IllegalStateException after the activity has saved its state; the
			// error is printed and the fragment is not shown.
			e.printStackTrace();
		}
		// Returned even if the transaction failed above.
		return frag;
	}

	// делаем запрет на перевороты экрана
	public static void lockOrientation(AppCompatActivity activity) {
		int currentOrientation = activity.getApplicationContext()
				.getResources().getConfiguration().orientation;
		// Configuration.ORIENTATION_* не совпадает с ActivityInfo.SCREEN_ORIENTATION_*
		int requestedOrientation = currentOrientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		// The orientation stays fixed until the activity requests a different one.
		activity.setRequestedOrientation(requestedOrientation);
	}

	public static void showToast(Activity activity, CharSequence message){
		// LENGTH_SHORT keeps the message on screen for the platform's short duration.
		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.show();
	}
}
