/*
 * Supplies one row per voice effect name, with a play toggle and a save button that call back into
 * MainActivity, which the context must be. Play and pause both go through MainActivity.playVoice
 * with the row position. playingButton and selectedPosition remember the one row shown as pausing,
 * and resetTask, posted on handler after a per-row delay, turns that row back to play. Saving
 * shows the saving dialog, and an interstitial ad if one has loaded, then posts MainActivity's
 * afterSaveRunnable after the same delay. The ad is requested once, when the adapter is built.
 */
package com.valdelia.voicechanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.prankworld.voicechanger.R;

public class ClipListAdapter extends ArrayAdapter<String> {
	private final String[] voiceNames;
	private final Context context;
	/**
	 * Position of the row whose button shows pause, or -1 when none does; resetTask and the play
	 * handler pass it to playVoice.
	 */
	int selectedPosition = -1;
	ImageView playingButton = null;
	/**
	 * Number of background drawables the rows cycle through; getView maps the position modulo this
	 * onto color1 to color5.
	 */
	private int colorCount = 5;
	Handler handler = new Handler();
	private InterstitialAd interstitialAd;

	public ClipListAdapter(Context context, String[] voiceNames) {
		super(context, R.layout.rowlayout, voiceNames);
		this.context = context;
		this.voiceNames = voiceNames;
		interstitialAd = createInterstitialAd();
		loadAd();
	}

	/**
	 * Fired by handler once a row's effect delay has passed. It flips the pausing row back to play
	 * and calls playVoice for it, as a manual pause does. It does nothing if MainActivity.released
	 * is set or no row is pausing.
	 */
	public final Runnable resetTask = new Runnable() {

		@Override
		public void run() {
			if (MainActivity.released || playingButton == null)
				return;

			playingButton.setTag("play");
			playingButton.setImageResource(R.drawable.play);
			((MainActivity) context).playVoice(selectedPosition);
			playingButton = null;

		}
	};

	/**
	 * Builds the interstitial with the unit id from resources but does not load it; the
	 * constructor calls loadAd right after.
	 */
	private InterstitialAd createInterstitialAd() {
		InterstitialAd interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(context.getString(R.string.interstitial_full_screen));
		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void b() {
			}

			@Override
			public void a() {
			}

			@Override
			public void c() {
			}
		});
		return interstitialAd;
	}

	private void loadAd() {
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Shows the ad only when one exists and has finished loading; otherwise the call does nothing,
	 * so a save never waits for an ad.
	 */
	private void showAd() {
		if (interstitialAd == null || !interstitialAd.isLoaded()) {
		} else {
			interstitialAd.show();
		}

	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				rowView = inflater
						.inflate(R.layout.row_layout, parent, false);
			}
	
	
			LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.main_ll);
			
			TextView tvEffect = (TextView) rowView.findViewById(R.id.tv_name);
			tvEffect.setTypeface(MainActivity.typeface);
			ImageView save = (ImageView) rowView.findViewById(R.id.save);
			final ImageView play = (ImageView) rowView.findViewById(R.id.play);
			
			play.setTag("play");
	
			// Backgrounds cycle every five rows: position 7 gives 7 % 5 = 2, so color3.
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
	
			final String name = voiceNames[position];
	
			// How long each effect plays, derived from the recording length
			long delay = 0;
			// With recordDuration 1000, position 4 gives 1000 * 3 / 5 = 600 and position 2 gives
			// 1003, since it adds 3 rather than scaling. Any position above 22 keeps delay 0, so
			// its reset or after-save task runs at once.
			if (position == 0)
				delay = MainActivity.recordDuration;
			else if (position == 1)
				delay = MainActivity.recordDuration * 2L;
			else if (position == 2)
				delay = MainActivity.recordDuration + 3L;
			else if (position == 3)
				delay = MainActivity.recordDuration * 2L;		
			else if (position == 4)
				delay = (MainActivity.recordDuration * 3L / 5L);
			else if (position == 5 || position == 6 || position == 7)
				delay = MainActivity.recordDuration;
			else if (position == 8)
				delay = (MainActivity.recordDuration * 10L / 9L);
			else if (position == 9 || position == 10 || position == 11)
				delay = MainActivity.recordDuration;
			else if (position == 12)
				delay = (MainActivity.recordDuration / 2L);
			else if (position == 13 || position == 14)
				delay = MainActivity.recordDuration;
			else if (position == 15)
				delay = (MainActivity.recordDuration * 5L / 9L);
			else if (position == 16)
				delay = MainActivity.recordDuration;
			else if (position == 17)
				delay = (MainActivity.recordDuration * 3L / 2L);
			else if (position == 18 || position == 19 || position == 20 || position == 21)
				delay = MainActivity.recordDuration;
			else if (position == 22)
				delay = (MainActivity.recordDuration * 2L);
			
			final long effectDelay = delay;
	
			save.setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((MainActivity) context).onSaveTouch();
					// onSaveTouch runs for every touch event, but saving starts only on finger up
					// and only while MainActivity.busy is false. busy is set here before the save
					// so further taps are ignored, and this file never clears it.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (MainActivity.busy == false) {
							MainActivity.busy = true;
							((MainActivity) context).savingDialog.show();
							showAd();
							((MainActivity) context).saveRecording(position + 100, name);
							((MainActivity) context).handler.postDelayed(((MainActivity) context).afterSaveRunnable, effectDelay);
						}
					}
					return true;
				}
	
			});
			
			play.setOnTouchListener(new View.OnTouchListener() {
    
            @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (play.getTag() == "play") {
                            // Another row is pausing: it is returned to play, playVoice is called
                            // for it, and its pending reset is cancelled before this row takes
                            // over playingButton and selectedPosition.
                            if(playingButton != null && position != selectedPosition){
                                playingButton.setTag("play");
                                playingButton.setImageResource(R.drawable.play);
                                ((MainActivity) context).playVoice(selectedPosition);
                                handler.removeCallbacks(resetTask);
                            }
                            play.setTag("pause");
                            play.setImageResource(R.drawable.pause);
                            ((MainActivity) context).playVoice(position);
                            playingButton = play;
                            selectedPosition = position;
                            // The reset is timed by this row's effect delay, so the icon returns
                            // to play when the effect ends.
                            handler.postDelayed(resetTask, effectDelay);
                        } else {
                            play.setTag("play");
                            play.setImageResource(R.drawable.play);
                            ((MainActivity) context).playVoice(position);
                            playingButton = null;
                            selectedPosition = -1;
                            handler.removeCallbacks(resetTask);
                        }
    
                        Log.i("play", position + "");
                    }
    
                    return true;
                }
            });
			
			tvEffect.setText(voiceNames[position]);
			return rowView;
	}
}
