package com.melvotor.soundrecorder.session;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import com.melvotor.soundrecorder.state.PlaybackState;
import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.util.Logger;

/**
 * Process-wide singleton owning one MediaSession. It routes media button presses to the registered
 * PlaybackControl, based on the current play and record states.
 */
public class MediaSessionController
{
    public static interface PlaybackControl
    {

        public abstract void pause();

        public abstract void play();

        public abstract void resume();

        public abstract void stop();
    }

    /**
     * Player and recorder states are checked together. Either one being active is enough to
     * trigger pause, resume or play.
     */
    private static class MediaCallback extends MediaSession.Callback
    {

        @Override
        public boolean onMediaButtonEvent(Intent intent)
        {
            KeyEvent keyevent = (KeyEvent)intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            if(keyevent == null)
                return false;
            int i = keyevent.getRepeatCount();
            Logger.info("MediaSessionManager", (new StringBuilder()).append("onMediaButtonEvent - action : ").append(keyevent.getAction()).append(" key code : ").append(keyevent.getKeyCode()).toString());
            switch(keyevent.getAction())
            {
            default:
                break;

            // Stop acts on key release, while all other keys act on key press.
            case 1: // ACTION_UP
                // KEYCODE_MEDIA_STOP
                if(keyevent.getKeyCode() == 86 && MediaSessionController.getInstance().getControl() != null)
                    MediaSessionController.getInstance().getControl().stop();
                break;

            case 0: // ACTION_DOWN
                switch(keyevent.getKeyCode())
                {
                default:
                    break;

                case 79: // KEYCODE_HEADSETHOOK
                case 85: // KEYCODE_MEDIA_PLAY_PAUSE
                    // Act only on the first down event, so holding the button does not toggle
                    // repeatedly. The priority is: active pauses, paused resumes, stopped or
                    // canceled plays. IDLE in both states does nothing.
                    if(i == 0)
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

                case 126: // KEYCODE_MEDIA_PLAY
                    if(MediaSessionController.getInstance().getPlayState() == PlaybackState.PAUSED || MediaSessionController.getInstance().getRecordState() == RecordState.PAUSED)
                    {
                        if(MediaSessionController.getInstance().getControl() != null)
                            MediaSessionController.getInstance().getControl().resume();
                    } else
                    if((MediaSessionController.getInstance().getPlayState() == PlaybackState.STOPPED || MediaSessionController.getInstance().getRecordState() == RecordState.STOPPED || MediaSessionController.getInstance().getRecordState() == RecordState.CANCELED) && MediaSessionController.getInstance().getControl() != null)
                        MediaSessionController.getInstance().getControl().play();
                    break;

                case 127: // KEYCODE_MEDIA_PAUSE
                    if((MediaSessionController.getInstance().getPlayState() == PlaybackState.PLAYING || MediaSessionController.getInstance().getRecordState() == RecordState.RECORDING) && MediaSessionController.getInstance().getControl() != null)
                        MediaSessionController.getInstance().getControl().pause();
                    break;
                }
                break;
            }
            // The event still goes to the default handling, even after a control method was called
            // above.
            return super.onMediaButtonEvent(intent);
        }

        private MediaCallback()
        {
        }

    }


    private static MediaSessionController instance;
    private Context context;
    private MediaSession mediaSession;
    private android.media.session.PlaybackState.Builder playbackStateBuilder;
    private PlaybackControl control;
    private PlaybackState playState;
    private RecordState recordState;

    /**
     * Both states start IDLE, which refreshState maps to session state 0.
     */
    private MediaSessionController()
    {
        playState = PlaybackState.IDLE;
        recordState = RecordState.IDLE;
        Logger.info("MediaSessionManager", "Singleton creator !!");
    }

    /**
     * Does nothing until createSession has run. States 3, 2 and 1 keep the session active, and
     * anything else deactivates it. Position and speed are always passed as zero.
     */
    private void updateState(int i, long l, float f)
    {
        if(mediaSession == null)
            return;
        playbackStateBuilder.setState(i, l, f);
        String s;
        if(i == 3 || i == 2 || i == 1)
        {
            mediaSession.setActive(true);
            s = " setActive true";
        } else
        {
            mediaSession.setActive(false);
            s = " setActive false";
        }
        Logger.info("MediaSessionManager", (new StringBuilder()).append("updateMediaSessionState - state : ").append(i).append(s).toString());
        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    /**
     * Needs setContext first, otherwise it logs and returns without a session. The session is
     * built only once, and later calls leave the existing one untouched.
     */
    private void createSession()
    {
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
            // Handle media buttons and transport controls
            mediaSession.setFlags(3);
            // Publishes the state just stored by the activate call that led here.
            refreshState();
        }
    }

    /**
     * Created lazily on first use. The lock only guards creation.
     */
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

    // Maps player/recorder state to a session state: 3 playing, 2 paused, 1 stopped, 0 none
    private void refreshState()
    {
        int i = 0;
        // PLAYING or RECORDING outranks any paused state of the other. For example, playing while
        // the recorder is paused gives 3.
        if(playState != PlaybackState.PLAYING && recordState != RecordState.RECORDING)
        {
            if(playState == PlaybackState.PAUSED || recordState == RecordState.PAUSED)
                i = 2;
            else
                if(playState == PlaybackState.STOPPED || recordState == RecordState.STOPPED || recordState == RecordState.CANCELED)
                    i = 1;
        } else
        {
            i = 3;
        }
        updateState(i, 0L, 0.0F);
    }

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

    /**
     * Clears the control as well, so setControl must be called again. Until an activate call runs,
     * set*State calls only store the state.
     */
    public void release()
    {
        if(mediaSession != null)
        {
            mediaSession.setCallback(null);
            mediaSession.release();
        }
        mediaSession = null;
        playbackStateBuilder = null;
        control = null;
    }

    public void setContext(Context context1)
    {
        context = context1;
    }

    public void setControl(PlaybackControl playbackcontrol)
    {
        control = playbackcontrol;
    }

    /**
     * Updates an existing session only and never creates one.
     */
    public void setPlayState(PlaybackState playbackstate2)
    {
        playState = playbackstate2;
        refreshState();
    }

    public void updateRecordState(RecordState recordstate)
    {
        recordState = recordstate;
        refreshState();
    }

    /**
     * Creates the session if none exists. If one already exists, the new state is stored but not
     * published here.
     */
    public void activatePlayState(PlaybackState playbackstate2)
    {
        playState = playbackstate2;
        createSession();
    }

    public void activateRecordState(RecordState recordstate)
    {
        recordState = recordstate;
        createSession();
    }
}
