/*
 * Records microphone audio to a WAV file, then passes that path to native audio code loaded in the
 * static block, which applies voice effects, plays them by index and saves them under a
 * timestamped name. The activity switches among three screens (the record screen, a list of
 * effects and a list of saved recordings) by toggling view visibility. A press on the mic toggles
 * recording; stopping it runs the native main on recordPath, through the "FMOD" thread the first
 * time and by a direct call after that. Lifecycle callbacks forward create, start, stop and
 * destroy to native state setters, and onDestroy joins that thread before closing the FMOD device.
 * Counters in the "SCORE" preferences decide whether the record screen shows ads and what the back
 * key does.
 */
package com.valdelia.voicechanger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valdelia.voicechanger.Activity.BackActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.prankworld.voicechanger.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.fmod.FMODAudioDevice;

public class MainActivity extends Activity implements Runnable {
    /**
     * Created in onCreate with this activity as its Runnable, so its run calls native main on
     * recordPath; a Thread can only be started once, which is why threadStarted exists.
     */
    private static Thread recordThread;
    static File storageDir;
    /**
     * Saved clips go under storageDir plus this folder, while recordPath sits one level above it
     * in "/sampledev/", so listRecordings never lists the raw take.
     */
    static String relativeFolder = "/sampledev/voicechanger/";
    static String recordPath;
    public static MediaPlayer mediaPlayer;
    public static long recordDuration;
    public static int selectedIndex = -1;
    /**
     * Set true by releaseAudio and cleared on every mic press.
     */
    public static boolean released;
    public static boolean playbackActive;
    public static boolean busy;
    public static Typeface typeface;
    ImageView micButton;
    ImageView openListButton;
    ImageView closeListButton;
    Chronometer timer;
    RecordingDialog savingDialog;
    AudioRecorder recorder;
    Dialog quitDialog;
    final int permissionRequestCode = 1;
    DisplayMetrics metrics;

    public ListView voiceList;
    public ListView fileList;
    String[] voiceNames;
    Animation fadeAnimation;
    SharedPreferences prefs;
    final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    boolean fromFileList = false;
    public Handler handler = new Handler();
    RelativeLayout adLayout;
    private InterstitialAd interstitialAd;
    public Boolean purchased = false;
    public Boolean rateFlag = false;
    boolean threadStarted = false;
    /**
     * Once PLAY_COUNT reaches this many started recordings and RATE_TYPE is 0, back on the record
     * screen opens BackActivity instead of closing.
     */
    int playCountLimit = 2;
    private ImageView backButton;

    // Resets the save state and shows the saved files
    public final Runnable afterSaveRunnable = new Runnable() {
        @Override
        public void run() {
            savingDialog.dismissDialog();
            busy = false;
            releaseSaveData();
            fromFileList = false;
            showFileList();
            advanceCycle();
        }
    };

    /**
     * Aspect ratios given as long side divided by short side, for example 16 / 9 = 1.7777.
     */
    public double ratio4x3 = 1.3333333333333333;
    public double ratio3x2 = 1.5;
    public double ratio16x10 = 1.6;
    public double ratio5x3 = 1.6666666666666667;
    public double ratio16x9 = 1.7777777777777777;

    /**
     * The ad unit id is read from the interstitial_full_screen string resource.
     */
    private InterstitialAd createInterstitialAd() {
        InterstitialAd ad = new InterstitialAd(this);
        ad.setAdUnitId(getString(R.string.interstitial_full_screen));
        ad.setAdListener(new AdListener() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
            }
        });
        return ad;
    }
    /**
     * Needs interstitialAd to exist already; onCreate calls createInterstitialAd just before this.
     */
    private void loadAd() {

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Does nothing if the ad has not finished loading, so stopping a recording can go by without
     * an ad.
     */
    private void showAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Raises only and never lowers. Integer math: with a maximum of 15, 3 * 15 / 4 = 11, so any
     * volume below 11 is set to 11. Flag 0 shows no volume UI.
     */
    public void raiseMediaVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        if(volume < ((3 * maxVolume) / 4)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ((3 * maxVolume) / 4),0);
        }
    }

    public void playVoice(int index) {
        playSound(index);
    }

    /**
     * Time months are 0-based, hence the +1. Fields are not zero-padded, and two saves of the same
     * name in the same second produce the same path.
     */
    public void saveRecording(int index, String name) {
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        saveSound(index, storageDir + relativeFolder + name + "_" + today.year + "_" + (today.month+1) + "_" + today.monthDay + "_" + today.hour + "_" + today.minute + "_" + today.second + ".wav");
    }

    /**
     * Returns 0 when BUY was never stored. Like the other counter readers, this reassigns the
     * shared prefs field.
     */
    public int getBuyCount() {
        prefs = getSharedPreferences("SCORE", MODE_PRIVATE);
        return prefs.getInt("BUY", 0);
    }

    /**
     * Uses the app-specific external directory when storage is mounted, otherwise internal
     * storage. It must run before ensureFolder, listRecordings or any recording, because all of
     * them build paths from storageDir and recordPath.
     */
    public void initStoragePaths() {
        boolean canUseExternalStorage = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (canUseExternalStorage) {
            storageDir = this.getExternalFilesDir(null);
        } else {
            storageDir = this.getFilesDir();
        }
        recordPath = storageDir + "/sampledev/record.wav";
    }

    /**
     * Returns true when the folder already exists or mkdirs succeeds, and false only when creation
     * fails. Creating it also creates the "/sampledev/" parent that recordPath needs.
     */
    public boolean ensureFolder() {
        File folder = new File(storageDir + relativeFolder);
        boolean created = true;
        // create the folder if it doesn't already exist
        if(!folder.exists()) {
            created = folder.mkdirs();
        }
        return created;
    }

    /**
     * Returns file names newest first. A null from listFiles (missing folder or I/O error) yields
     * an empty array. Sorting is skipped for zero or one entry, and directories are dropped only
     * after sorting.
     */
    public String[] listRecordings() {
        File voiceFolder = new File(storageDir + relativeFolder);
        List<String> fileNames = new ArrayList<String>();

        File[] files = voiceFolder.listFiles();

        if(files != null && files.length > 1) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Descending by lastModified, so a file modified later is ordered before an
                    // older one.
                    if(f1.lastModified() > f2.lastModified()) {
                        return -1;
                    }
                    if(f1.lastModified() < f2.lastModified()) {
                        return 1;
                    }
                    return 0;
                }
            });
        }

        if(files != null) {
            for(File f : files) {
                if(f.isFile()) {
                    fileNames.add(f.getName());
                }
            }
        }
        return fileNames.toArray(new String[fileNames.size()]);
    }

    // Cycles the index from 1 up to cycleMax
    int cycleIndex = 1;
    int cycleMax = 2;
    /**
     * With cycleMax 2 the sequence is 1, 2, 1, 2; it is called once per completed save.
     */
    public void advanceCycle() {
        if(cycleIndex == cycleMax) {
            cycleIndex = 1;
        }
        else {
            cycleIndex++;
        }
    }

    /**
     * Needs voiceNames, typeface and storageDir set first, because the adapters and the timer font
     * use them; onCreate does this in that order.
     */
    protected void initViews() {
        micButton = (ImageView)findViewById(R.id.img_1);

        micButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                // Only ACTION_DOWN toggles. Returning true consumes the gesture, so the remaining
                // events of the same touch reach this listener and are ignored.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    checkRecordPermission();

                    // On the first press without permission the request is asynchronous and
                    // permissionGranted is still false, so the press is dropped and the user must
                    // press again after granting.
                    if(!permissionGranted) return false;

                    recording = !recording;
                    released = false;
                    if (recording) {
                        openListButton.setVisibility(View.GONE);
                        incrementPlayCount();

                        micButton.startAnimation(fadeAnimation);
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();

                        // Each take gets a recorder from getInstance and writes to the same
                        // recordPath.
                        recorder = AudioRecorder.getInstance(false);
                        recorder.setOutputFile(recordPath);
                        recorder.prepare();
                        recorder.start();
                    } else {
                        showAd();
                        openListButton.setVisibility(View.VISIBLE);

                        // Elapsed milliseconds since the timer base set when recording began.
                        recordDuration = SystemClock.elapsedRealtime() - timer.getBase();
                        Log.i("record time", recordDuration + "");
                        
                        micButton.clearAnimation();
                        timer.stop();
                        
                        recorder.stop();
                        recorder.release();
                        
                        // The first stop starts recordThread, whose run calls main; later stops
                        // call main directly on the UI thread, because a started Thread cannot be
                        // restarted.
                        if (threadStarted) {
                            main(recordPath);
                        } else {
                            recordThread.start();
                            threadStarted = true;
                        }

                        showVoiceList();
                    }
                }

                return true;
            }
        });

        timer = (Chronometer)findViewById(R.id.txt_4);
        timer.setTypeface(typeface);
        
        openListButton = (ImageView)findViewById(R.id.txt_5);
        // Opens on ACTION_UP. Setting fromFileList makes Back from the file list return to the
        // record screen.
        openListButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    fromFileList = true;
                    showFileList();
                }

                return true;
            }
        });

        voiceList = (ListView)findViewById(R.id.listview);
        voiceList.setDivider(getResources().getDrawable(android.R.color.transparent));
        voiceList.setVisibility(View.GONE);
        // Relies on voiceNames having been loaded from resources before initViews.
        voiceList.setAdapter(new ClipListAdapter(this, voiceNames));
        voiceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }

        });
        
        closeListButton = (ImageView)findViewById(R.id.txt_6);
        closeListButton.setVisibility(View.GONE);
        
        
        fileList = (ListView)findViewById(R.id.fileview);
        fileList.setDivider(getResources().getDrawable(android.R.color.transparent));
        fileList.setVisibility(View.GONE);
        // Lists the folder as it is at startup; showFileList rebuilds this adapter for a fresh
        // listing.
        fileList.setAdapter(new RecordingListAdapter(this, listRecordings()));
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });
    }
    
    /**
     * Hides every record control, the ad area and the file list, then rebuilds the effect adapter
     * before showing it.
     */
    public void showVoiceList() {
        micButton.setVisibility(View.GONE);
        timer.setVisibility(View.GONE);
        openListButton.setVisibility(View.GONE);
        if(adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
        closeListButton.setVisibility(View.GONE);
        fileList.setVisibility(View.GONE);
        
        voiceList.setAdapter(new ClipListAdapter(this, voiceNames));
        
        voiceList.setVisibility(View.VISIBLE);
    }
    
    /**
     * Resetting the base makes the hidden-then-shown timer read zero. The ad area returns only
     * when nothing was purchased.
     */
    public void showRecordView() {
        timer.setBase(SystemClock.elapsedRealtime());
        
        micButton.setVisibility(View.VISIBLE);
        timer.setVisibility(View.VISIBLE);
        openListButton.setVisibility(View.VISIBLE);
        if(adLayout != null && !purchased) {
            adLayout.setVisibility(View.VISIBLE);
        }
        closeListButton.setVisibility(View.GONE);
        fileList.setVisibility(View.GONE);
        
        voiceList.setVisibility(View.GONE);
    }
    
    /**
     * Rebuilds the adapter from disk so newly saved files appear, newest first.
     */
    public void showFileList() {
        timer.setBase(SystemClock.elapsedRealtime());
        
        micButton.setVisibility(View.GONE);
        timer.setVisibility(View.GONE);
        openListButton.setVisibility(View.GONE);
        if(adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
        fileList.setAdapter(new RecordingListAdapter(this, listRecordings()));
        fileList.setVisibility(View.VISIBLE);
        closeListButton.setVisibility(View.VISIBLE);
        
        voiceList.setVisibility(View.GONE);
    }

    public void openBackActivity() {
        startActivity(new Intent(getApplicationContext(), BackActivity.class));
    }

    public int getRateType() {
        prefs = getSharedPreferences("SCORE", MODE_PRIVATE);
        return prefs.getInt("RATE_TYPE", 0);
    }
    public int getPlayCount() {
        prefs = getSharedPreferences("SCORE", MODE_PRIVATE);

        return prefs.getInt("PLAY_COUNT", 0);
    }
    /**
     * Read, add one and commit synchronously; it runs each time a recording starts.
     */
    public void incrementPlayCount() {
        prefs = getSharedPreferences("SCORE", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        int playCount = getPlayCount();
        prefsEditor.putInt("PLAY_COUNT", playCount + 1);
        prefsEditor.commit();
    }
    public void releaseAudio() {
        release();
        released = true;
    }

    @Override
    protected void onActivityResult (int requestCode,int resultCode,Intent data){
        Log.d("", "onActivityResult("+requestCode+","+resultCode+","+data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts by visible screen: from the file list it stops playback and returns to the screen it
     * came from; from the effect list it asks to quit; on the record screen it stops any recorder
     * and then closes, toggles quitDialog or opens BackActivity.
     */
    @Override
    public void onBackPressed() {
        if(fileList.isShown()) {
            // stop followed by reset puts the player back in its idle state so it can be given a
            // new source.
            if(playbackActive && mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            
            if(fromFileList) {
                showRecordView();
            }
            else {
                showVoiceList();
            }

            playbackActive = false;
        }
        else if(voiceList.isShown()) {
            showQuitDialog();
        }
        else {
            if(recorder != null) {
                recorder.stop();
                recorder.release();
            }
            
            if (quitDialog != null) {
                if(quitDialog.isShowing()) {
                    quitDialog.dismiss();
                }
                else {
                    quitDialog.show();
                }
            } else if (getRateType() == 0 && getPlayCount() >= playCountLimit) {
                openBackActivity();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The order matters: storage paths come before ensureFolder and initViews, voiceNames and
     * typeface come before initViews, and FMOD is initialised before the thread and the native
     * create state. Failures while raising the volume are ignored.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        interstitialAd = createInterstitialAd();
        loadAd();
        initStoragePaths();
        try
        {
            raiseMediaVolume();
        } catch (Exception e) {}
       
        if (getBuyCount() > 0) {
            purchased = true;
        }
        
        MainActivity.mediaPlayer = new MediaPlayer();

        ensureFolder();
        savingDialog = new RecordingDialog(this);
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        voiceNames = getResources().getStringArray(R.array.voices);
        typeface = Typeface.createFromAsset(getAssets(), "tuffybold.otf");
        initViews();

        FMODAudioDevice.init(this);

        // Created but not started here; the first finished recording starts it.
        recordThread = new Thread(this, "FMOD");
        setStateCreate();
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
        backButton=(ImageView)findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

    }

    /**
     * setStateDestroy runs before join so that native main can return. If the thread was never
     * started, join returns at once. FMOD is closed only after that.
     */
    @Override
    protected void onDestroy() {
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setStateDestroy();
        try {
            recordThread.join();
        }
        catch (InterruptedException e) {
        }

        FMODAudioDevice.close();
        super.onDestroy();
    }

    public void onSavedClipPlayTouch() {
    }

    public void onSaveTouch() {
    }

    public void onSavedClipRowShown() {
    }

    public void releaseSaveData() {
      releaseSave();
    }

    /**
     * Implemented by the native libraries loaded in the static block below.
     */
    private native void main(String path);
    private native void saveSound(int index, String path);
    private native void playSound(int index);
    private native void setStateCreate();
    private native void setStateDestroy();
    private native void setStateStart();
    private native void setStateStop();
    private native void release();
    private native void releaseSave();
    static {
        try {
            System.loadLibrary("fmodD");
        } catch (UnsatisfiedLinkError e) { }
        try {
            System.loadLibrary("fmodL");
        } catch (UnsatisfiedLinkError e) { }
        try {
            System.loadLibrary("fmod");
        } catch (UnsatisfiedLinkError e) { }
        System.loadLibrary("stlport_shared");
        System.loadLibrary("example");
    }

    /**
     * A denial shows the explanation toast only when the system will not show a rationale, for
     * instance after the user asked not to be asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Record Audio permission is granted
                    permissionGranted = true;
                } else {
                    permissionGranted = false;

                    // Tell the user why there is no record permission
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.record_alert), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
        }
    }

    /**
     * Forwards the visible state to the native side after the framework's own onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setStateStart();
    }

    /**
     * Tells the native side first, then lets the framework stop the activity.
     */
    @Override
    protected void onStop() {
        setStateStop();
        super.onStop();
    }

    /**
     * Yes releases native audio and returns to the record screen without closing the activity. No
     * only dismisses the dialog.
     */
    public void showQuitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.quit_title);
        alertDialogBuilder
                .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        releaseAudio();
                        showRecordView();
                    }
                })
                .setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    public boolean permissionGranted = false;
    boolean recording = false;

    /**
     * Either starts the asynchronous request, whose answer arrives in onRequestPermissionsResult,
     * or marks permission as already held.
     */
    public void checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    permissionRequestCode);
        }
        else {
            permissionGranted = true;
        }
    }

    /**
     * Runs on recordThread and blocks it until native main returns.
     */
    @Override
    public void run() {
        main(recordPath);
    }
}
