package com.melvotor.soundrecorder.model;

/**
 * One wave sample: the recorded time in ms when it was taken and the microphone amplitude then.
 */
public class RecordProgress
{

    private int amplitude;
    private int duration;

    public RecordProgress(int duration, int amplitude)
    {
        this.duration = duration;
        this.amplitude = amplitude;
    }

    public int getAmplitude()
    {
        return amplitude;
    }

    public int getDuration()
    {
        return duration;
    }
}
