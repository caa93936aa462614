/*
 * Plays one audio URL through TorchAudioPlayerService. onStart both starts and binds the service.
 * When the binding connects, the activity hands over the URL and auth value. Once the service
 * reports prepared, either at once or through its prepared callback, the activity wires the
 * NoHideMediaController to it. onStop unbinds while the started service keeps running, and only
 * the back path detaches the controller and releases the player. The URL and auth value come from
 * the intent on first creation and from the saved bundle after recreation.
 */
package com.dalvavan.torchlib.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;

import com.androidquery.AQuery;
import com.dalvavan.torchlib.R;
import com.dalvavan.torchlib.service.TorchAudioPlayerService;
import com.dalvavan.torchlib.view.NoHideMediaController;

public class AudioPlayerActivity extends Activity {

    /**
     * Extra and saved-state keys; an absent extra yields null, which is what setUpMedia then
     * receives.
     */
    public static final String URL_KEY = "mUrl";
    public static final String AUTH_KEY = "mAuth";

    /** the currently playing media service */
    private TorchAudioPlayerService mService;
    /**
     * Built in onCreate and reused across start/stop cycles; onStart hides it until the service is
     * prepared.
     */
    private NoHideMediaController mMediaController;
    private ModelApplication mApplication;
    private AQuery mAq;

    /**
     * True from a successful bindService until onStop or a disconnect; guards unbindService.
     */
    private boolean mBound;
    private String mUrl, mAuth;

    /** Debug flag */
    private static final boolean DEBUG = false;

    /** Tag for debugging */
    private static final String TAG = "TorchAudioPlayerService";

    /** Connection to interface with the service that plays our audio */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (DEBUG) {
                Log.d(TAG, "onServiceConnected()");
            }
            TorchAudioPlayerService.TorchAudioPlayerServiceBinder binder =
                (TorchAudioPlayerService.TorchAudioPlayerServiceBinder) service;
            // mService is set here and not cleared on disconnect, so onBackPressed can still call
            // release on it.
            mService = binder.getService();
            // The listener is set before setUpMedia so a prepare that finishes during or after
            // that call still reaches setUpController; the isPrepared check below covers a service
            // already prepared when it runs.
            mService.setOnPreparedListener(new TorchAudioPlayerService.onPreparedListener() {
                @Override
                public void onPrepared() {
                    setUpController();
                }
            });
            mService.setUpMedia(mUrl, mAuth);
            if (mService.isPrepared()) {
                setUpController();
            }
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (DEBUG) {
                Log.d(TAG, "onServiceDisconnected()");
            }
            // Only the flag changes; mService keeps its old reference.
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.mediaplayer);

        mApplication = (ModelApplication) getApplication();
        mAq = new AQuery(this);

        if (savedInstanceState == null) {
            Intent i = getIntent();
            mUrl = i.getStringExtra(URL_KEY);
            mAuth = i.getStringExtra(AUTH_KEY);
        }
        else {
            mUrl = savedInstanceState.getString(URL_KEY);
            mAuth = savedInstanceState.getString(AUTH_KEY);
        }

        setHeader();

        // initialize the media controller class
        mMediaController = new NoHideMediaController(this);
        // Anchored to media_content so the controller is laid out against that view.
        mMediaController.setAnchorView(findViewById(R.id.media_content));

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(URL_KEY, mUrl);
        outState.putString(AUTH_KEY, mAuth);
        super.onSaveInstanceState(outState);
    }

    /** Call back to set up the media controller once the service has prepared. Hides the progress indicator. */
    private void setUpController() {
        if (DEBUG) {
            Log.d(TAG, "setUpController()");
        }
        // Posted to the UI thread because it is reached from the binder callback and from the
        // service's prepared listener, whatever thread that listener runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMediaController.setMediaPlayer(mService);
                mAq.id(R.id.progress).gone();
                // For MediaController a timeout of 0 means no automatic hide, so the controls stay
                // until hidden explicitly.
                mMediaController.show(0);
            }
        });
    }

    @Override
    protected void onStart() {
        if (DEBUG) {
            Log.d(TAG, "onStart()");
        }
        // Each start shows the spinner and hides the controller, so the controls reappear only
        // after this binding reaches setUpController.
        mAq.id(R.id.progress).visible();
        mMediaController.masterHide();
        Intent i = new Intent(this, TorchAudioPlayerService.class);
        // Started as well as bound, so the service keeps running after onStop unbinds. A binding
        // asked for is undone in onStop even if it has not connected yet.
        this.startService(i);
        mBound = bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (DEBUG) {
            Log.d(TAG, "onStop()");
        }
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        super.onStop();
    }

    /** Call back to release resources */
    @Override
    public void onBackPressed() {
        // Detaches the controller by swapping in BlankControls and clearing its views, so nothing
        // calls into the player once it is released.
        mMediaController.masterHide();
        mMediaController.setMediaPlayer(new BlankControls());
        mMediaController.removeAllViews();
        // Only the back path releases the service; leaving by other means leaves it running. Before
        // the service connects there is nothing to release.
        if (mService != null)
            mService.release();
        super.onBackPressed();
    }

    /** Set up the header from the application's theme resources */
    private void setHeader() {
        mAq.id(R.id.header_background).image(
            mApplication.getDrawable$header_bg());

        mAq.id(R.id.header_icon).image(
            mApplication.getDrawable$logo());

        mAq.id(R.id.nav_bar).image(
            mApplication.getDrawable$wv_webview_tabbar());

        mAq.id(R.id.nav_reload).image(
            mApplication.getDrawable$ic_nav_reload());

        mAq.id(R.id.nav_left).image(
            mApplication.getDrawable$ic_nav_left());

        mAq.id(R.id.nav_right).image(
            mApplication.getDrawable$ic_nav_right());

        mAq.id(R.id.header_left_button_count).gone();

        // Back Button
        mAq.id(R.id.header_left_button).image(mApplication.getDrawable$ic_back_button())
            .clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header back button goes through onBackPressed so that it, too, releases
                    // the service.
                    onBackPressed();
                }
            });

        mAq.id(R.id.header_right_button).gone();
        mAq.id(R.id.header_login_button).gone();
    }

    /** No-op controls used to detach the controller from the service **/
    private class BlankControls implements MediaController.MediaPlayerControl {
        @Override
        public boolean canPause() {
            // Every capability reports false and every value 0, so a controller bound to these
            // controls offers no action.
            return false;
        }

        @Override
        public boolean canSeekBackward() {
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public int getCurrentPosition() {
            return 0;
        }

        @Override
        public int getDuration() {
            return 0;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }

        @Override
        public void pause() {
            // do nothing
        }

        @Override
        public void seekTo(int pos) {
            // do nothing
        }

        @Override
        public void start() {
            // do nothing
        }
    }
}
