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
 * Adapter for the saved recordings list. Only one row at a time is in the pause state; plylst,
 * timer, st and position1 point at that row, and every stop path restores them.
 */
public class RecordingListAdapter extends ArrayAdapter<String> {
	private final String[] files;
	private final Context context;
	int position1 = -1;
	ImageView plylst = null;
	TextView timer = null;
	String st;
	private int counter = 5;
	int msec = 0;
	Handler mHandler = new Handler();
	int delay = 100;

	public RecordingListAdapter(Context context, String[] files) {
		super(context, R.layout.filerowlayout, files);
		this.context = context;
		this.files = files;

	}

	
	private void shareFile(final String myPath) {
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("audio/*");

		sharingIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(myPath)));
		context.startActivity(Intent.createChooser(sharingIntent, context
				.getResources().getString(R.string.share)));

	}

	/**
	 * Formats milliseconds as mm:ss:mmm with zero padding. For example, 65042 gives "01:05:042".
	 * Only the minute, second and millisecond fields are read, so hours never appear.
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
		((MainActivity) context).emptyHookU();

		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater
					.inflate(R.layout.my_creation, parent, false);
		}

		LinearLayout rl = (LinearLayout) rowView.findViewById(R.id.main_linear);
		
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
		
		// The five row backgrounds repeat in a cycle, so row 7 gets color3.
		int pos = position % counter;
		
		if (pos == 0)
			rl.setBackgroundResource(R.drawable.color1);
		else if (pos == 1)
			rl.setBackgroundResource(R.drawable.color2);
		else if (pos == 2)
			rl.setBackgroundResource(R.drawable.color3);
		else if (pos == 3)
			rl.setBackgroundResource(R.drawable.color4);
		else if (pos == 4)
			rl.setBackgroundResource(R.drawable.color5);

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
				((MainActivity) context).emptyHookT();
				// Only finger lift acts. Returning true consumes the whole gesture.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (playOrPause.getTag() == "play") {
						MainActivity.playbackActive = true;
						
						// When switching from another row, restore that row's icon and label and
						// stop the shared player. Its pending callbacks are then cancelled, so
						// they cannot act on the newly claimed row.
						if(plylst != null && position != position1){
							plylst.setTag("play");
							plylst.setImageResource(R.drawable.play);
							timer.setText(st);
							if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()){
								MainActivity.mediaPlayer.stop();
								MainActivity.mediaPlayer.reset();
							}
							mHandler.removeCallbacks(changeActivity);
							mHandler.removeCallbacks(timer_handler);
							position1 = position;
						}else
							position1 = position;
						
						playOrPause.setImageResource(R.drawable.pause);
						playOrPause.setTag("pause");

						plylst = (ImageView) v;
						timer = tvTimer;
						// The label's starting text is kept so it can be put back when playback
						// ends or stops.
						st = tvTimer.getText().toString();
						mHandler.postDelayed(timer_handler, delay);
						
						String myPath1 = MainActivity.storageDir + MainActivity.relativeFolder + files[position];
						try {
							MainActivity.mediaPlayer.reset();
							MainActivity.mediaPlayer.setDataSource(myPath1);
							MainActivity.mediaPlayer.prepare();
							MainActivity.mediaPlayer.start();
							// After the clip's full length, changeActivity resets the row.
							mHandler.postDelayed(changeActivity, MainActivity.mediaPlayer.getDuration());
						} catch (Exception e) {
						}

					} else {
						mHandler.removeCallbacks(changeActivity);
						mHandler.removeCallbacks(timer_handler);
						
						plylst.setTag("play");
						plylst.setImageResource(R.drawable.play);

						plylst = null;
						position1 = -1;
						timer.setText(st);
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
					boolean deleted = file.delete();

					if (deleted) {
						
						if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()){
							MainActivity.mediaPlayer.stop();
							MainActivity.mediaPlayer.reset();
						}
						// Pending callbacks are cancelled before the list is rebuilt, so they
						// never touch a stale row.
						mHandler.removeCallbacks(changeActivity);
						mHandler.removeCallbacks(timer_handler);
						
						 ((MainActivity) context).showFileList();
					}

				}

				return true;
			}
		});
		
		// File names are name_year_month_day_hour_minute.ext
		String[] file = (files[position].split("\\."))[0].split("_");
		String sname,syear,smonth,sday,shour,sminute,date,fname,fdate,ftime;
		// A name with no underscore is shown as is in the date field, beside the clip length.
		// Otherwise six parts are expected, and hour 9 with minute 5 shows as "09:05 day/month/year".
		if(file.length == 1) {
			
			tvDate.setText(file[0]);
			tvName.setText("");
			tvTimer.setText(getFormatedTime(msec));
			
		} else{
			
			sname= file[0];
			syear= file[1]; smonth= file[2]; sday= file[3]; shour= file[4]; sminute= file[5];
			if(shour.length() == 1) shour = "0" + shour ;
			if(sminute.length() == 1) sminute = "0" + sminute;
			date = shour + ":"+sminute+" "+sday+"/" + smonth+"/" +syear;
		
			fname= sname;
			fdate= date;
			ftime= getFormatedTime(msec);
			
			tvName.setText(fname);
			tvDate.setText(fdate);
			tvTimer.setText(ftime);
		}
		return rowView;
	}

	/**
	 * Runs once the clip length has passed, when the clip has mostly completed already. It resets
	 * the row and the player either way.
	 */
	public final Runnable changeActivity = new Runnable() {
		@Override
		public void run() {
			if (MainActivity.mediaPlayer != null) {
				plylst.setTag("play");
				plylst.setImageResource(R.drawable.play);
				plylst = null;
				timer.setText(st);
				mHandler.removeCallbacks(timer_handler);
				if (MainActivity.mediaPlayer.isPlaying())
					MainActivity.mediaPlayer.stop();
				MainActivity.mediaPlayer.reset();
			}
		}
	};

	/**
	 * Counts the label down. It parses the current text, subtracts delay and reposts itself until
	 * removed, so "00:05:000" becomes "00:04:900" with delay 100.
	 */
	public final Runnable timer_handler = new Runnable() {
		@Override
		public void run() {
			String[] time = timer.getText().toString().split(":");
			int min = Integer.parseInt(time[0]);
			int sec = Integer.parseInt(time[1]);
			int mili = Integer.parseInt(time[2]);
			int ms = min * 60000 + sec * 1000 + mili-delay;
			timer.setText("" + getFormatedTime(ms));
			mHandler.postDelayed(timer_handler, delay);
		}
	};
		
}
