/*
 * Connects the app's player and recorder to an Android MediaSession so headset and media keys can
 * drive them. One shared instance keeps the latest playback and record states. activatePlayState
 * and activateRecordState store a state and build the session, which needs a context from
 * setContext first; setPlayState and updateRecordState store a state and republish it.
 * refreshState folds both states into one session state, and MediaCallback reads them back to
 * choose pause, resume, play or stop on the registered PlaybackControl. release drops the session
 * and control but keeps the context and states, so a later activate call builds a fresh session
 * that needs setControl again.
 */
package com.melvotor.soundrecorder.session;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import com.melvotor.soundrecorder.state.PlaybackState;
import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.util.Logger;

public class MediaSessionController
{
    /**
     * Registered through setControl; every key path checks it for null first, so with no control
     * registered a key press changes nothing.
     */
    public interface PlaybackControl
    {

        void pause();

        void play();

        void resume();

        void stop();
    }

    private static class MediaCallback extends MediaSession.Callback
    {

        @Override
        public boolean onMediaButtonEvent(Intent intent)
        {
            // Media button intents carry the KeyEvent in EXTRA_KEY_EVENT; without one, false
            // reports the event as unhandled.
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(keyEvent == null)
                return false;
            int repeatCount = keyEvent.getRepeatCount();
            Logger.info("MediaSessionManager", "onMediaButtonEvent - action : " + keyEvent.getAction() + " key code : " + keyEvent.getKeyCode());
            switch(keyEvent.getAction())
            {
            default:
                break;

            // Stop acts on key release, while the play and pause keys act on key press.
            case KeyEvent.ACTION_UP:
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP && MediaSessionController.getInstance().getControl() != null)
                    MediaSessionController.getInstance().getControl().stop();
                break;

            case KeyEvent.ACTION_DOWN:
                switch(keyEvent.getKeyCode())
                {
                default:
                    break;

                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Only the first press counts: auto-repeats from a held key are ignored, so
                    // holding the key cannot toggle pause and resume over and over.
                    if(repeatCount == 0)
                        if(MediaSessionController.getInstance().getPlayState() == PlaybackState.PLAYING || MediaSessionController.getInstance().getRecordState() == RecordState.RECORDING)
                        {
                            if(MediaSessionController.getInstance().getControl() != null)
                                MediaSessionController.getInstance().getControl().pause();
                        } else
                        if(MediaSessionController.getInstance().getPlayState() == PlaybackState.PAUSED || MediaSessionController.getInstance().getRecordState() == RecordState.PAUSED)
                        {
                            if(MediaSessionController.getInstance().getControl() != null)
                                MediaSessionController.getInstance().getControl().resume();
                        } else
                        if((MediaSessionController.getInstance().getPlayState() == PlaybackState.STOPPED || MediaSessionController.getInstance().getRecordState() == RecordState.STOPPED || MediaSessionController.getInstance().getRecordState() == RecordState.CANCELED) && MediaSessionController.getInstance().getControl() != null)
                            MediaSessionController.getInstance().getControl().play();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if(MediaSessionController.getInstance().getPlayState() == PlaybackState.PAUSED || MediaSessionController.getInstance().getRecordState() == RecordState.PAUSED)
                    {
                        if(MediaSessionController.getInstance().getControl() != null)
                            MediaSessionController.getInstance().getControl().resume();
                    } else
                    if((MediaSessionController.getInstance().getPlayState() == PlaybackState.STOPPED || MediaSessionController.getInstance().getRecordState() == RecordState.STOPPED || MediaSessionController.getInstance().getRecordState() == RecordState.CANCELED) && MediaSessionController.getInstance().getControl() != null)
                        MediaSessionController.getInstance().getControl().play();
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if((MediaSessionController.getInstance().getPlayState() == PlaybackState.PLAYING || MediaSessionController.getInstance().getRecordState() == RecordState.RECORDING) && MediaSessionController.getInstance().getControl() != null)
                        MediaSessionController.getInstance().getControl().pause();
                    break;
                }
                break;
            }
            // The base handling runs after every branch above, and its result is returned.
            return super.onMediaButtonEvent(intent);
        }

    }


    /**
     * Created lazily by getInstance and never cleared, so release does not reset the stored
     * states.
     */
    private static MediaSessionController instance;
    private Context context;
    private MediaSession mediaSession;
    /**
     * Created with the session and cleared by release; updateState reuses it, so the action mask
     * set in createSession stays on every published state.
     */
    private android.media.session.PlaybackState.Builder playbackStateBuilder;
    private PlaybackControl control;
    private PlaybackState playState;
    private RecordState recordState;

    private MediaSessionController()
    {
        playState = PlaybackState.IDLE;
        recordState = RecordState.IDLE;
        Logger.info("MediaSessionManager", "Singleton creator !!");
    }

    /**
     * Does nothing until createSession has run. Playing, paused and stopped keep the session
     * active, and anything else deactivates it. Position and speed are always passed as zero.
     */
    private void updateState(int state, long position, float speed)
    {
        // Guards against calls made before createSession or after release, when both session and
        // builder are null.
        if(mediaSession == null)
            return;
        playbackStateBuilder.setState(state, position, speed);
        String active;
        if(state == android.media.session.PlaybackState.STATE_PLAYING
                || state == android.media.session.PlaybackState.STATE_PAUSED
                || state == android.media.session.PlaybackState.STATE_STOPPED)
        {
            // Stopped stays active too, which keeps the session eligible for media buttons, so a
            // play key after a stop still reaches MediaCallback.
            mediaSession.setActive(true);
            active = " setActive true";
        } else
        {
            mediaSession.setActive(false);
            active = " setActive false";
        }
        Logger.info("MediaSessionManager", "updateMediaSessionState - state : " + state + active);
        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    private void createSession()
    {
        // setContext must run before an activate call; otherwise no session is built and every
        // later state update is dropped silently.
        if(context == null)
        {
            Logger.error("MediaSessionManager", "createMediaSession - mAppContext is NULL !!");
            return;
        }
        if(mediaSession == null)
        {
            mediaSession = new MediaSession(context, "MediaSessionManager");
            mediaSession.setCallback(new MediaCallback());
            playbackStateBuilder = new android.media.session.PlaybackState.Builder();
            playbackStateBuilder.setActions(72L);
            mediaSession.setPlaybackState(playbackStateBuilder.build());
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // States stored before the session existed were not published, because updateState
            // returned early; this publishes them now.
            refreshState();
        }
    }

    public static MediaSessionController getInstance()
    {
        if(instance == null)
            synchronized(MediaSessionController.class)
            {
                if(instance == null)
                    instance = new MediaSessionController();
            }
        return instance;
    }

    // Maps player/recorder state to a session state: playing, paused, stopped or none
    private void refreshState()
    {
        // Stays STATE_NONE when neither side is playing, paused, stopped or canceled, for example
        // when both are IDLE, and updateState then makes the session inactive.
        int state = android.media.session.PlaybackState.STATE_NONE;
        // Running on either side wins over paused, and paused wins over stopped. For example,
        // player PAUSED with recorder STOPPED publishes STATE_PAUSED.
        if(playState != PlaybackState.PLAYING && recordState != RecordState.RECORDING)
        {
            if(playState == PlaybackState.PAUSED || recordState == RecordState.PAUSED)
                state = android.media.session.PlaybackState.STATE_PAUSED;
            else
                if(playState == PlaybackState.STOPPED || recordState == RecordState.STOPPED || recordState == RecordState.CANCELED)
                    state = android.media.session.PlaybackState.STATE_STOPPED;
        } else
        {
            state = android.media.session.PlaybackState.STATE_PLAYING;
        }
        updateState(state, 0L, 0.0F);
    }

    /**
     * Package-private so that MediaCallback can reach the control and the player state through
     * getInstance.
     */
    PlaybackControl getControl()
    {
        return control;
    }

    PlaybackState getPlayState()
    {
        return playState;
    }

    public RecordState getRecordState()
    {
        return recordState;
    }

    public void release()
    {
        if(mediaSession != null)
        {
            mediaSession.setCallback(null);
            mediaSession.release();
        }
        // Nulling the session lets a later activate call create a new one; the callback is
        // detached first, so MediaCallback gets no further events from the released session.
        mediaSession = null;
        playbackStateBuilder = null;
        control = null;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setControl(PlaybackControl control)
    {
        this.control = control;
    }

    public void setPlayState(PlaybackState state)
    {
        playState = state;
        refreshState();
    }

    /**
     * Publishes at once if a session exists; otherwise it only stores the state.
     */
    public void updateRecordState(RecordState state)
    {
        recordState = state;
        refreshState();
    }

    /**
     * Unlike setPlayState, this does not republish when a session already exists; the state is
     * published only when createSession builds a new session.
     */
    public void activatePlayState(PlaybackState state)
    {
        playState = state;
        createSession();
    }

    public void activateRecordState(RecordState state)
    {
        recordState = state;
        createSession();
    }
}
