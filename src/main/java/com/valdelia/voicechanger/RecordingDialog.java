/*
 * Wraps a title-less Dialog with a transparent window background and the recording layout. show
 * makes it non-cancelable, and only dismissDialog closes it.
 */
package com.valdelia.voicechanger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;

import com.prankworld.voicechanger.R;

public class RecordingDialog {

	ViewGroup dialogView;
	Context context;
	MainActivity voiceChanger;
	Dialog dialog;

	/**
	 * The activity must be a MainActivity or the cast throws. The dialog is built on the activity
	 * itself, while context keeps the application context.
	 */
	public RecordingDialog(Activity activity) {
		voiceChanger = (MainActivity) activity;
		context = activity.getApplicationContext();
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LayoutInflater inflater = activity.getLayoutInflater();
		dialogView = (ViewGroup) inflater.inflate(R.layout.recordsound_dialog,
				null);
		dialog.setContentView(dialogView);
	}

	public void show() {
		dialog.setCancelable(false);
		dialog.show();
	}

	 public void dismissDialog() {
		dialog.dismiss();
	}

}
