/*
 * Lists saved clip files from MainActivity's storage folder, one row each with a play or pause
 * toggle, a countdown of the remaining length, share and delete. getView reads each file's length
 * with a temporary MediaPlayer, formats it with getFormatedTime, and splits the file name into a
 * title and a date. Playing uses the shared MainActivity.mediaPlayer. countdownTask and resetTask,
 * both posted on mHandler, tick the row's timer down and end playback after the clip length.
 * Starting another row, pausing and deleting each cancel both tasks and stop the shared player if
 * it is playing.
 */
package com.valdelia.voicechanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prankworld.voicechanger.R;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Adapter for the saved recordings list. Only one row at a time is in the pause state;
 * playingButton, timer, timerText and selectedPosition point at that row, and every stop path
 * restores them.
 */
public class RecordingListAdapter extends ArrayAdapter<String> {
	private final String[] files;
	private final Context context;
	int selectedPosition = -1;
	ImageView playingButton = null;
	TextView timer = null;
	String timerText;
	private int colorCount = 5;
	/**
	 * Length in ms of the clip last read by getView. It is shared by all rows and is set just
	 * before that row's timer text is built.
	 */
	int msec = 0;
	Handler mHandler = new Handler();
	/**
	 * Countdown tick in ms: countdownTask reposts itself at this interval and subtracts it from
	 * the shown time.
	 */
	int delay = 100;

	public RecordingListAdapter(Context context, String[] files) {
		super(context, R.layout.filerowlayout, files);
		this.context = context;
		this.files = files;

	}

	
	/**
	 * Sends the file through a chooser as an ACTION_SEND audio stream, using a file Uri built from
	 * the full path.
	 */
	private void shareFile(final String myPath) {
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("audio/*");

		sharingIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(myPath)));
		context.startActivity(Intent.createChooser(sharingIntent, context
				.getResources().getString(R.string.share)));

	}

	/**
	 * Reads the minutes, seconds and millis of a UTC calendar, so the device time zone cannot
	 * shift them, and zero-pads them to mm:ss:mmm; 65007 gives 01:05:007. Hours are dropped, so
	 * 3600000 gives 00:00:000.
	 */
	public String getFormatedTime(int milis) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(milis);
		String m = c.get(Calendar.MINUTE) + "";
		String s = c.get(Calendar.SECOND) + "";
		String lm = c.get(Calendar.MILLISECOND) + "";

		if (m.length() == 1)
			m = "0" + m;

		if (s.length() == 1)
			s = "0" + s;

		if (lm.length() == 1)
			lm = "00" + lm;
		else if (lm.length() == 2)
			lm = "0" + lm;

		return m + ":" + s + ":" + lm;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		((MainActivity) context).onSavedClipRowShown();

		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater
					.inflate(R.layout.my_creation, parent, false);
		}

		LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.main_linear);
		
		final TextView tvDate = (TextView) rowView.findViewById(R.id.tv_name1);
		tvDate.setTypeface(MainActivity.typeface);
		final TextView tvName = (TextView) rowView.findViewById(R.id.tv_name2);
		tvName.setTypeface(MainActivity.typeface);
		final TextView tvTimer = (TextView) rowView.findViewById(R.id.tv_name3);
		tvTimer.setTypeface(MainActivity.typeface);
		ImageView share = (ImageView) rowView.findViewById(R.id.share);
		ImageView delete = (ImageView) rowView.findViewById(R.id.delete);
		final ImageView playOrPause = (ImageView) rowView.findViewById(R.id.play1);

		playOrPause.setTag("play");
		
		// Same five-color cycle as the effect list: position 9 gives 9 % 5 = 4, so color5.
		int pos = position % colorCount;
		
		if (pos == 0)
			rowLayout.setBackgroundResource(R.drawable.color1);
		else if (pos == 1)
			rowLayout.setBackgroundResource(R.drawable.color2);
		else if (pos == 2)
			rowLayout.setBackgroundResource(R.drawable.color3);
		else if (pos == 3)
			rowLayout.setBackgroundResource(R.drawable.color4);
		else if (pos == 4)
			rowLayout.setBackgroundResource(R.drawable.color5);

		// Plain concatenation, so any path separators must already be part of storageDir and
		// relativeFolder.
		String myPath =  MainActivity.storageDir + MainActivity.relativeFolder + files[position];

		// A throwaway player reads the clip length and is released at once. If the read fails,
		// msec is 0.
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(myPath);
			mp.prepare();
			msec = mp.getDuration();
		} catch (Exception e) {
			msec = 0;
		}
		mp.release();
		
		playOrPause.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((MainActivity) context).onSavedClipPlayTouch();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (playOrPause.getTag() == "play") {
						MainActivity.playbackActive = true;
						
						// Switching rows: the old row gets its play icon and original timer text
						// back, the player is stopped if it is playing, and both pending tasks are
						// cancelled.
						if(playingButton != null && position != selectedPosition){
							playingButton.setTag("play");
							playingButton.setImageResource(R.drawable.play);
							timer.setText(timerText);
							if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()){
								MainActivity.mediaPlayer.stop();
								MainActivity.mediaPlayer.reset();
							}
							mHandler.removeCallbacks(resetTask);
							mHandler.removeCallbacks(countdownTask);
							selectedPosition = position;
						}else
							selectedPosition = position;
						
						playOrPause.setImageResource(R.drawable.pause);
						playOrPause.setTag("pause");

						// The original timer text is saved before the countdown starts, so every
						// stop path can put the full length back.
						playingButton = (ImageView) v;
						timer = tvTimer;
						timerText = tvTimer.getText().toString();
						mHandler.postDelayed(countdownTask, delay);
						
						try {
							// reset returns the shared player to the idle state that setDataSource
							// needs, whatever the last clip left it in.
							MainActivity.mediaPlayer.reset();
							MainActivity.mediaPlayer.setDataSource(myPath);
							MainActivity.mediaPlayer.prepare();
							MainActivity.mediaPlayer.start();
							// After the clip's full length, resetTask resets the row.
							mHandler.postDelayed(resetTask, MainActivity.mediaPlayer.getDuration());
						} catch (Exception e) {
						}

					} else {
						// Pause tap on the active row: cancel both tasks first so neither runs
						// after playingButton is cleared, then restore the icon and timer text and
						// stop the player.
						mHandler.removeCallbacks(resetTask);
						mHandler.removeCallbacks(countdownTask);
						
						playingButton.setTag("play");
						playingButton.setImageResource(R.drawable.play);

						playingButton = null;
						selectedPosition = -1;
						timer.setText(timerText);
						if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()){
							MainActivity.mediaPlayer.stop();
							MainActivity.mediaPlayer.reset();
						}
					}
				}

				return true;
			}
		});
		
		
		share.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					shareFile(MainActivity.storageDir + MainActivity.relativeFolder
							+ files[position]);
				}

				return true;
			}
		});

		delete.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					File file = new File(MainActivity.storageDir + MainActivity.relativeFolder
							+ files[position]);
					// Stopping, task cleanup and the list rebuild through showFileList happen only
					// when the file was actually removed; a failed delete changes nothing.
					boolean deleted = file.delete();

					if (deleted) {
						
						if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()){
							MainActivity.mediaPlayer.stop();
							MainActivity.mediaPlayer.reset();
						}
						mHandler.removeCallbacks(resetTask);
						mHandler.removeCallbacks(countdownTask);
						
						 ((MainActivity) context).showFileList();
					}

				}

				return true;
			}
		});
		
		// File names are name_year_month_day_hour_minute.ext
		String[] nameParts = (files[position].split("\\."))[0].split("_");
		String sname,syear,smonth,sday,shour,sminute,date;
		// A name with no underscore is shown as is in the date field, beside the clip length.
		// Otherwise six parts are expected, and hour 9 with minute 5 shows as "09:05 day/month/year".
		if(nameParts.length == 1) {
			
			tvDate.setText(nameParts[0]);
			tvName.setText("");
			tvTimer.setText(getFormatedTime(msec));
			
		} else{
			
			sname= nameParts[0];
			syear= nameParts[1]; smonth= nameParts[2]; sday= nameParts[3]; shour= nameParts[4]; sminute= nameParts[5];
			if(shour.length() == 1) shour = "0" + shour ;
			if(sminute.length() == 1) sminute = "0" + sminute;
			date = shour + ":"+sminute+" "+sday+"/" + smonth+"/" +syear;
		
			tvName.setText(sname);
			tvDate.setText(date);
			tvTimer.setText(getFormatedTime(msec));
		}
		return rowView;
	}

	/**
	 * Runs once the clip length has passed, when the clip has mostly completed already. It resets
	 * the row and the player either way.
	 */
	public final Runnable resetTask = new Runnable() {
		@Override
		public void run() {
			if (MainActivity.mediaPlayer != null) {
				playingButton.setTag("play");
				playingButton.setImageResource(R.drawable.play);
				playingButton = null;
				timer.setText(timerText);
				mHandler.removeCallbacks(countdownTask);
				if (MainActivity.mediaPlayer.isPlaying())
					MainActivity.mediaPlayer.stop();
				// reset runs even when the clip has already ended, returning the player to idle
				// for the next setDataSource.
				MainActivity.mediaPlayer.reset();
			}
		}
	};

	public final Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			// Parses the mm:ss:mmm text it shows, takes off one tick and writes the result back:
			// 00:02:050 becomes 2050 - 100 = 1950, shown as 00:01:950. It reposts itself until
			// another path removes it.
			String[] time = timer.getText().toString().split(":");
			int min = Integer.parseInt(time[0]);
			int sec = Integer.parseInt(time[1]);
			int mili = Integer.parseInt(time[2]);
			int ms = min * 60000 + sec * 1000 + mili-delay;
			timer.setText(getFormatedTime(ms));
			mHandler.postDelayed(countdownTask, delay);
		}
	};
		
}
