package com.melvotor.soundrecorder.widget.wave;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.model.PageList;
import com.melvotor.soundrecorder.model.RecordProgress;
import com.melvotor.soundrecorder.util.MediaUtils;
import com.vsmart.soundrecorder.R;

/**
 * Scrolling waveform. Samples are indexed in milliseconds, with one bar per 40 ms and the newest
 * sample at the right edge. The view spans timeSpan ms, so a short recording fills in from the left
 * until it covers the width.
 */
public class WaveView extends View {

    private Resources resources;

    // Width and Height of View
    private int width;

    private int height;

    // Paints
    private Paint areaPaint;
    private Paint textPaint;
    private Paint mainLinePaint;
    private Paint subLinePaint;
    private Paint idlePaint;
    private Paint recordingPaint;
    private Paint pausePaint;

    // Dimensions
    private float timeStep;             // Step between 2 consecutive time label
    private float amplitudeStep;        // Step between 2 consecutive amplitude
    private float amplitudeStroke;
    private float textY;                // Y pos of time text
    private float mainLineEnd;
    private float mainLineTop;
    private float subLineEnd;
    private float centerY;
    private float idleAmplitude;        // Idle amplitude height (height of line at idle state)
    private float maxAmplitude;         // Max amplitude height (height of line that represent max amplitude value)

    private int timeSpan;               // Time span in ms covered by the view width

    // Pauses variables
    private boolean paused;

    // Amplitude variables
    private int sampleIndex;
    private PageList currentWave;

    public WaveView(Context context) {
        super(context);
        initResources();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
    }

    private void initResources() {
        resources = getResources();
    }

    // Draw background of the amplitude area above the time line
    private void drawTimeLineArea(Canvas canvas) {
        float timeLineHeight = resources.getDimension(R.dimen.wave_time_line_area_height);
        canvas.drawRect(0, 0, width, height - timeLineHeight, areaPaint);
    }

    // Draw time label and time line: a tick every 250 ms, a label every second
    private void drawTimeLabels(Canvas canvas) {
        // Moves the first tick left by the time since the last 250 ms mark, at amplitudeStep
        // pixels per 40 ms. For example, sampleIndex 1100 puts tick 1000 at width - 2.5 *
        // amplitudeStep.
        float x = width - amplitudeStep * (sampleIndex % 250) * 1.0f / 40.0f;
        int time = sampleIndex - sampleIndex % 250;
        // The loop stops before time 0, so no label is drawn at zero.
        while (x >= 0f && time > 0) {
            float start, end;
            Paint paint;
            if (time % 1000 == 0) {
                canvas.drawText(MediaUtils.formatDuration(time), x, textY, textPaint);
                start = mainLineTop;
                end = mainLineEnd;
                paint = mainLinePaint;
            } else {
                start = mainLineTop;
                end = subLineEnd;
                paint = subLinePaint;
            }
            canvas.drawLine(x, start, x, end, paint);

            x -= timeStep;
            time -= 250;
        }
    }

    // Draw amplitude lines, one bar per 40 ms
    private void drawAmplitudes(Canvas canvas) {
        // With the stroke centred on x, the rightmost bar ends one gap short of the right edge.
        float x = width - amplitudeStep + amplitudeStroke / 2;
        int sample = sampleIndex;

        while (x >= 0 && sample > 0) {
            float y1, y2;
            Paint paint;

            // A millisecond index with no page is drawn as an idle bar.
            if (currentWave == null || currentWave.getPage(sample) == null) {
                y1 = centerY - idleAmplitude;
                y2 = centerY + idleAmplitude;
                paint = idlePaint;
            } else {
                // An amplitude of 15000 maps to maxAmplitude, so 7500 gives half of it. The result
                // is clamped to [idleAmplitude, maxAmplitude]. If idleAmplitude exceeds
                // maxAmplitude, the max clamp wins.
                float amplitude = currentWave.getPage(sample).getAmplitude() * 1.0f / 15000.0f * maxAmplitude;
                if (amplitude <= idleAmplitude) {
                    amplitude = idleAmplitude;
                }
                if (amplitude > maxAmplitude) {
                    amplitude = maxAmplitude;
                }

                y1 = centerY - amplitude;
                y2 = centerY + amplitude;
                paint = paused ? pausePaint : recordingPaint;
            }

            canvas.drawLine(x, y1, x, y2, paint);

            x -= amplitudeStep;
            sample -= 40;
        }
    }


    // Compute dimension using width and height of view
    private void computeDimensions() {
        amplitudeStroke = resources.getDimension(R.dimen.one_amplitude_stroke);
        amplitudeStep = amplitudeStroke + resources.getDimension(R.dimen.space_between_two_consecutive_amplitude);
        // The span in ms that fits the width. For example, width 1080 and amplitudeStep 12 give
        // 90 bars * 40 = 3600. Integer truncation drops any partial bar.
        timeSpan = (int) (width * 40 / amplitudeStep);

        // Pixels per 250 ms. With the numbers above, 1080 * 250 / 3600 = 75, which matches 12 px
        // per 40 ms.
        timeStep = width * 250 * 1.0f / timeSpan;

        // Labels sit three quarters of the way down the time line area.
        textY = height - resources.getDimension(R.dimen.wave_time_line_area_height) * 1.0f / 4;

        mainLineTop = height - resources.getDimension(R.dimen.wave_time_line_area_height);
        subLineEnd = mainLineTop + resources.getDimension(R.dimen.wave_time_sub_line_height);
        mainLineEnd = mainLineTop + resources.getDimension(R.dimen.wave_time_main_line_height);

        // The amplitude area is everything above the time line strip. Bars reach at most 35% of
        // its height above and below the centre, so they span 70% in total.
        centerY = (height - resources.getDimension(R.dimen.wave_time_line_area_height)) * 0.5f;

        maxAmplitude = (height - resources.getDimension(R.dimen.wave_time_line_area_height)) * 0.35f;
        idleAmplitude = resources.getDimension(R.dimen.idle_amplitude_height);

        // Paints are rebuilt on each size change together with the dimensions.
        initPaints();
    }

    private void initPaints() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(resources.getColor(R.color.wave_time_text_color, null));
        textPaint.setTextSize(resources.getDimension(R.dimen.wave_time_text_size));
        textPaint.setTextAlign(Paint.Align.CENTER);

        mainLinePaint = new Paint();
        mainLinePaint.setColor(resources.getColor(R.color.wave_time_main_line_color, null));
        mainLinePaint.setStyle(Paint.Style.STROKE);
        mainLinePaint.setStrokeWidth(resources.getDimension(R.dimen.recording_time_text_line_stroke));

        subLinePaint = new Paint();
        subLinePaint.setColor(resources.getColor(R.color.wave_time_sub_line_color, null));
        subLinePaint.setStyle(Paint.Style.STROKE);
        subLinePaint.setStrokeWidth(resources.getDimension(R.dimen.recording_time_text_line_stroke));

        idlePaint = new Paint();
        idlePaint.setColor(resources.getColor(R.color.idle_amplitude_color, null));
        idlePaint.setStyle(Paint.Style.STROKE);
        idlePaint.setStrokeWidth(resources.getDimension(R.dimen.one_amplitude_stroke));

        recordingPaint = new Paint();
        recordingPaint.setColor(resources.getColor(R.color.recording_amplitude_color, null));
        recordingPaint.setStyle(Paint.Style.STROKE);
        recordingPaint.setStrokeWidth(resources.getDimension(R.dimen.one_amplitude_stroke));

        pausePaint = new Paint();
        pausePaint.setColor(resources.getColor(R.color.pause_amplitude_color, null));
        pausePaint.setStyle(Paint.Style.STROKE);
        pausePaint.setStrokeWidth(resources.getDimension(R.dimen.one_amplitude_stroke));

        areaPaint = new Paint();
        areaPaint.setColor(resources.getColor(R.color.wave_amplitude_area_background_color, null));
    }

    private void resetWave() {
        currentWave = null;
        // With no wave data, starting at timeSpan draws a full width of idle bars and ticks.
        sampleIndex = timeSpan;
    }

    public void refresh() {
        // postInvalidate can be called from any thread.
        postInvalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        postInvalidate();
    }

    public void clear() {
        resetWave();
        postInvalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The wave data is fetched on every frame. sampleIndex only grows, so it stays at timeSpan
        // until the recording is longer than the view span, and only then starts scrolling.
        currentWave = StateQueries.getWaveData();
        if (currentWave != null) {
            RecordProgress lastPage = currentWave.getLastPage();
            if (lastPage != null && sampleIndex < lastPage.getDuration()) {
                sampleIndex = lastPage.getDuration();
            }
        }

        drawTimeLineArea(canvas);
        drawTimeLabels(canvas);
        drawAmplitudes(canvas);


    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        this.width = width;
        this.height = height;
        computeDimensions();

        // A resize drops the current wave and restarts the time axis from timeSpan.
        resetWave();
    }
}
