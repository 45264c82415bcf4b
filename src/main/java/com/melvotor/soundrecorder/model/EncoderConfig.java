/*
 * Supplies MediaRecorder settings for one recording: encoder, output format, bit rate, sampling
 * rate, file extension, and size and duration caps. Every getter branches on mimeType, which only
 * the constructor sets. An AMR type selects fixed narrowband values, and any other type uses
 * quality to pick AAC rates.
 */
package com.melvotor.soundrecorder.model;

import android.media.MediaRecorder;

import com.melvotor.soundrecorder.helper.StorageUtils;

public class EncoderConfig
{

    /**
     * Quality level of 0, 1 or 2; any other value makes the two rate getters throw.
     */
    private int quality;
    private String mimeType;
    private long maxFileSize;
    private long maxDuration;

    public EncoderConfig(int quality)
    {
        mimeType = "audio/mp4";
        maxFileSize = 10247680L;
        maxDuration = 3600500L;
        this.quality = quality;
    }

    public int getEncoder()
    {
        if("audio/amr".equals(mimeType))
            return MediaRecorder.AudioEncoder.AMR_NB;
        else
            return MediaRecorder.AudioEncoder.AAC;
    }

    /**
     * For AMR the fixed cap applies. Otherwise the limit is whatever StorageUtils reports as
     * available for path.
     */
    public long getMaxFileSize(String path)
    {
        if("audio/amr".equals(mimeType))
            return maxFileSize;
        else
            return StorageUtils.getAvailableStorage(path);
    }

    public void setQuality(int quality)
    {
        this.quality = quality;
    }

    /**
     * Bits per second. For example, quality 1 gives 128000, 0 doubles it to 256000 and 2 halves it
     * to 64000; any other quality throws.
     */
    public int getBitRate()
    {
        if("audio/amr".equals(mimeType))
            return 12200;
        switch(quality)
        {
        case 1:
            return 128000;

        case 0:
            return 256000;

        case 2:
            return 64000;
        }
        throw new IllegalArgumentException("fail when get audio encoding bit rate!!!");
    }

    /**
     * Hertz: qualities 1 and 2 share 44100, 0 gets 48000, and an unknown quality throws just as
     * getBitRate does.
     */
    public int getSamplingRate()
    {
        if("audio/amr".equals(mimeType))
            return 8000;
        switch(quality)
        {
        default:
            throw new IllegalArgumentException("fail when get audio sampling rate!!!");

        case 1:
        case 2:
            return 44100;

        case 0:
            return 48000;
        }
    }

    public String getFileExtension()
    {
        if("audio/amr".equals(mimeType))
            return ".amr";
        else
            return ".m4a";
    }

    public int getMaxDuration()
    {
        return (int)maxDuration;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public int getOutputFormat()
    {
        if("audio/amr".equals(mimeType))
            return MediaRecorder.OutputFormat.AMR_NB;
        else
            return MediaRecorder.OutputFormat.THREE_GPP;
    }
}
