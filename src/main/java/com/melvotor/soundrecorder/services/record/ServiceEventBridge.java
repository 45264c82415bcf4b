/*
 * Connects the recording service to the event bus in both directions. Bus events for pause,
 * resume, cancel, stop, stop-at-max-length, wave data and record state become calls on the service
 * callback. Clicks on the notification's buttons are broadcast back into the bus as the same
 * pause, resume and stop events, so they reach the service through this class's own subscriptions.
 * register must come before unregister, and they undo each other's receiver and screen-observer
 * setup in reverse order.
 */
package com.melvotor.soundrecorder.services.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.event.EventSubscriber;
import com.melvotor.soundrecorder.event.Subscription;
import com.melvotor.soundrecorder.helper.RecordingFileNames;
import com.melvotor.soundrecorder.model.PageList;
import com.melvotor.soundrecorder.screen.ScreenRecordObserver;
import com.melvotor.soundrecorder.state.RecordState;
import com.vsmart.soundrecorder.R;

import java.util.ArrayList;

public class ServiceEventBridge<S extends ServiceCallback> extends EventSubscriber {

    /**
     * Receives every forwarded callback; its context is also used to register and unregister the
     * notification receiver.
     */
    protected S service;

    /**
     * Non-null only while registered; it is the guard against registering twice.
     */
    private BroadcastReceiver notificationReceiver;

    public ServiceEventBridge(EventBus bus, S service) {
        super(bus);
        this.service = service;
    }

    /**
     * Registers the receiver on true and unregisters it on false. A second call with true is
     * ignored. With no context nothing is registered and the field stays null, so a later call can
     * try again.
     */
    private void setReceiverRegistered(boolean set) {
        if (set) {
            if (notificationReceiver != null) {
                return;
            }

            if (service.getContext() == null) {
                return;
            }

            // Forwards notification button clicks to the event bus
            notificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing button extra gives -1, which falls to the default branch and is
                    // ignored.
                    if (intent.getAction().equals("ACTION_NOTIFICATION_BUTTON_CLICK")) {
                        int buttonId = intent.getIntExtra("EXTRA_BUTTON_CLICKED", -1);
                        switch (buttonId) {
                            case R.id.notification_pause_button:
                                bus.postNonSticky("SERVICE_PAUSE_RECORD", null);
                                break;
                            case R.id.notification_resume_button:
                                bus.postNonSticky("SERVICE_RESUME_RECORD", null);
                                break;
                            case R.id.notification_stop_button:
                                bus.postNonSticky("SERVICE_STOP_RECORD", null);
                                break;
                            default:
                                break;
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_NOTIFICATION_BUTTON_CLICK");
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
            ContextCompat.registerReceiver(service.getContext(), notificationReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);

        } else {
            // Unregistering only when a receiver exists makes repeat calls harmless. Clearing the
            // field lets the next register create a fresh one.
            if (notificationReceiver != null) {
                service.getContext().unregisterReceiver(notificationReceiver);
                notificationReceiver = null;
            }

        }
    }

    private void pauseRecord(Object object) {
        service.onRecordingPaused();
    }

    private void resumeRecord(Object object) {
        service.onRecordingResumed();
    }

    private void cancelRecord(Object object) {
        service.onRecordingCanceled();
    }

    private void stopRecord(Object object) {
        // Notification stop clicks post a null payload, so they always save under the default file
        // name.
        String path = (String) object;
        if (path == null) {
            path = RecordingFileNames.getDefaultFileName();
        }

        service.onRecordingSaved(path, false);
    }

    private void stopAtMaxLength(Object object) {
        String path = (String) object;
        if (path == null) {
            path = RecordingFileNames.getDefaultFileName();
        }

        service.onRecordingSaved(path, true);
    }

    /**
     * Forwards the duration only when it is a whole number of seconds. For example, 3000 ms is
     * forwarded and 3040 ms is skipped, so the service sees about one update per second.
     */
    private void onWaveData(Object object) {
        PageList pages = (PageList) object;
        if (pages != null && pages.getLastPage() != null) {
            int duration = pages.getLastPage().getDuration();
            if (duration % 1000 == 0) {
                service.updateDuration(duration);
            }
        }
    }

    private void onRecordStateChanged(Object object) {
        RecordState currentState = (RecordState) object;
        service.updateRecorderState(currentState);
    }

    @Override
    protected void loadItems(ArrayList<Subscription> items) {
        Subscription pause = new Subscription("SERVICE_PAUSE_RECORD", this::pauseRecord);
        pause.setSticky();
        items.add(pause);
        Subscription resume = new Subscription("SERVICE_RESUME_RECORD", this::resumeRecord);
        resume.setSticky();
        items.add(resume);
        Subscription cancel = new Subscription("SERVICE_CANCEL_RECORD", this::cancelRecord);
        cancel.setSticky();
        items.add(cancel);
        Subscription stop = new Subscription("SERVICE_STOP_RECORD", this::stopRecord);
        stop.setSticky();
        items.add(stop);
        Subscription stopMaxLength = new Subscription("SERVICE_STOP_RECORD_MAX_LENGTH", this::stopAtMaxLength);
        stopMaxLength.setSticky();
        items.add(stopMaxLength);

        Subscription waveData = new Subscription("WAVE_DATA_CHANGED", this::onWaveData);
        waveData.setSticky();
        items.add(waveData);
        Subscription recordState = new Subscription("RECORD_STATE_CHANGED", this::onRecordStateChanged);
        recordState.setSticky();
        items.add(recordState);
    }

    @Override
    public void register() {
        super.register();
        setReceiverRegistered(true);
        ScreenRecordObserver.getInstance().register();
    }

    @Override
    public void unregister() {
        // Tears down in the reverse order of register, with the bus subscriptions removed last.
        setReceiverRegistered(false);
        ScreenRecordObserver.getInstance().unregister();
        super.unregister();
    }
}
