/*
 * Draws a horizontal time scale into an offscreen bitmap and lets the user pan, pinch-zoom and tap
 * it to choose a moment for camera archive playback. The visible span runs from leftDate for
 * bitmap width divided by pixelsPerStep, times millisecondsPerStep; zooming changes pixelsPerStep
 * and switches millisecondsPerStep among the step lengths in secondScales. Each change of leftDate
 * goes through setLeftDate, which asks the Events loader for the bars of the new span, and onDraw
 * then paints bars, ticks with labels, the cursor marker and day blocks. onSizeChanged must run
 * before any drawing or touch math, because it creates the bitmap all of them read.
 */
package ru.velsania.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimelineView extends View {
    /**
     * Offscreen target that onDraw clears and repaints each frame before copying it to the screen;
     * onDraw's own canvas parameter shadows the field, so drawing goes through this.canvas.
     */
    private Bitmap bitmap;
    private Canvas canvas;

    private MainActivity mainActivity;

    /**
     * Offset given to init; it picks the time zone and is passed to Events for loading and day
     * labels.
     */
    private int serverTimeZoneOffset;

    /**
     * Height of the strip of day blocks at the bottom, fixed on the first sized draw at twice
     * maxPixelsPerStep.
     */
    private int dayBlockHeight;

    /**
     * X of the latest touch; the runnable treats a negative value as no touch yet.
     */
    private float lastTouchX = -1;
    private boolean zoomStarted = false;
    private boolean moveStarted = false;
    /**
     * While true, setCursor stores the new cursor but leaves leftDate where the user put it.
     */
    private boolean timelineMoved = false; //смещена ли шкала времени
    private ArrayList<Events.Event> eventList = null;

    /**
     * Mutated in place by setLeftDate; while null, touches do nothing but show controls and
     * setLeftDate is a no-op.
     */
    private Date leftDate = null;
    private Date cursorDate = null;

    /**
     * Length of one tick in milliseconds; it starts at the last secondScales entry and zoom only
     * ever sets it to an entry times 1000.
     */
    private long millisecondsPerStep = 0;
    /**
     * Both are fixed from the view height on the first sized draw: 10% and 12.5%, e.g. 20 and 25
     * px for a 200 px tall view.
     */
    private float minPixelsPerStep = 0;
    private float maxPixelsPerStep = 0;

    private float pixelsPerStep = 0;

    /**
     * Time of ACTION_DOWN, used to hold a drag back for its first 200 ms.
     */
    private long lastTouchTime = 0;

    private Events events;

    Handler moveCursorTimerHandler = new Handler();
    /**
     * Turns lastTouchX into a date: leftDate plus x / pixelsPerStep steps, e.g. x 100 at 25 px per
     * one-hour step is four hours after leftDate.
     */
    Runnable moveCursorTimerRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("moveCursorTimerRunnable", "moveCursorTimerRunnable");
            if (lastTouchX >= 0 && leftDate != null && mainActivity != null) {
                Date d = new Date(leftDate.getTime() + (long)(lastTouchX/pixelsPerStep*millisecondsPerStep));
                mainActivity.playCameraArchive(d);
            }
        }
    };


    /**
     * Fed only from events with exactly two pointers.
     */
    private ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mScaleFactor = 1.f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!detector.isInProgress())
                return true;
            Log.d("", "onScale: zoomStarted");
            zoomStarted = true;

            // Span shown before this event, in ms, kept to compute how much leftDate must shift.
            long prevTimeSpan = (long)Math.floor((float)bitmap.getWidth()/pixelsPerStep*millisecondsPerStep);

            mScaleFactor = detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.95f, Math.min(mScaleFactor, 1.05f));

            float newPixelsPerStep = pixelsPerStep * mScaleFactor;

            // Index of the current step length; it stays at secondScales.length when no entry
            // matches.
            int newMillisecondsPerStepIndex = secondScales.length;
            for (int i = 0; i < secondScales.length; i++) {
                if (secondScales[i] * 1000 == millisecondsPerStep) {
                    newMillisecondsPerStepIndex = i;
                    break;
                }
            }

            // Zooming in: once the spacing reaches k times the stored minimum of the current
            // scale, where k is its ratio to the next finer scale, the view drops to the finer
            // scale with the spacing divided by k. E.g. at 3600 s with minimum 25 px, k is 2; at
            // 50 px the step becomes 1800 s, the spacing 25 px, and 25 becomes the finer scale's
            // minimum.
            if (newPixelsPerStep > pixelsPerStep) {
                if (newMillisecondsPerStepIndex > 0) {
                    // Integer ratio of adjacent scales, e.g. 30 / 5 = 6 or 300 / 60 = 5.
                    int k = (int)(secondScales[newMillisecondsPerStepIndex]/secondScales[newMillisecondsPerStepIndex-1]);
                    if (k > 0) {
                        if ((int) (newPixelsPerStep/minPixelsPerStepOfSecondScales[newMillisecondsPerStepIndex]) >= k) {
                            newPixelsPerStep = (int) (newPixelsPerStep / k);
                            minPixelsPerStepOfSecondScales[newMillisecondsPerStepIndex-1] = newPixelsPerStep;
                            millisecondsPerStep = secondScales[newMillisecondsPerStepIndex-1]*1000;
                        }
                    }
                } else {
                    // Already at the finest scale, so spacing may not grow further.
                    newPixelsPerStep = pixelsPerStep;
                }
            } else if (newPixelsPerStep < pixelsPerStep) {
                // Zooming out: below the current minimum the view moves to the coarser scale with
                // spacing set to that scale's minimum times k2, about the same pixels per hour.
                // E.g. 24.5 px per 30 min is 49 px per hour; the switch gives 25 × 2 = 50 px per
                // one-hour step.
                if (newMillisecondsPerStepIndex < secondScales.length - 1) {
                    if (newPixelsPerStep < minPixelsPerStepOfSecondScales[newMillisecondsPerStepIndex]) {
                        int k2 = (int)(secondScales[newMillisecondsPerStepIndex+1]/secondScales[newMillisecondsPerStepIndex]);
                        if (k2 > 0) {
                            newPixelsPerStep = minPixelsPerStepOfSecondScales[newMillisecondsPerStepIndex+1] * k2;
                            millisecondsPerStep = secondScales[newMillisecondsPerStepIndex+1]*1000;
                        }
                    }
                } else {
                    // At the coarsest scale the spacing is held at its minimum, so zoom-out stops
                    // there.
                    if (newPixelsPerStep < minPixelsPerStepOfSecondScales[secondScales.length-1])
                        newPixelsPerStep = minPixelsPerStepOfSecondScales[secondScales.length-1];
                }
            }
            pixelsPerStep = newPixelsPerStep;

            // With the new span, leftDate moves back by the growth times the focus fraction: a
            // span going from 10 h to 12 h with the focus at mid-width moves leftDate one hour
            // earlier.
            long timeSpan = (long)Math.floor((float)bitmap.getWidth()/pixelsPerStep*millisecondsPerStep);

            //сдвигаем leftDate пропорционально положению точки фокуса жеста
            setLeftDate(leftDate.getTime() - (long)(Math.floor((timeSpan-prevTimeSpan)*detector.getFocusX()/bitmap.getWidth())));

            // The zoom may push the cursor out of view, which decides whether setCursor may
            // recenter later.
            updateTimelineMoved();

            invalidate();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The factor restarts at 1 for every gesture. Each scale event then takes its own
            // factor, so the clamp applies per event and a reversed pinch zooms back at once.
            mScaleFactor = 1.f;
            return true;
        }
    }

    /**
     * Walked tick by tick in onDraw; init gives it the server zone so labels and midnights follow
     * that zone.
     */
    private Calendar drawCalendar = Calendar.getInstance();

    /**
     * One record per day block: start x as Float, label String, day of year as Float; onDraw reads
     * them back by index with casts, so the order must stay.
     */
    private ArrayList<ArrayList<Object>> drawDays = new ArrayList<ArrayList<Object>>();

    /**
     * Second-level labels are used for steps up to 5 s, minute labels for coarser steps.
     */
    private SimpleDateFormat hhmmssFormat = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat hhmmFormat = new SimpleDateFormat("HH:mm");

    /**
     * Ticks, labels and the baseline; its text size is set on the first sized draw.
     */
    private Paint paint = new Paint(0);
    private Paint cursorPaint;
    private Paint bgPaint;
    private Paint bgPaint2;
    /**
     * Bars are 20 px tall with an 18 px gradient; the second paint marks events whose subject ID
     * is 121.
     */
    private Paint eventsPaint;
    private Paint notAvEventsPaint;
    private Paint eventsPaint2;

    /**
     * Step lengths in seconds, finest first; the zoom code relies on this order and on each entry
     * dividing the next.
     */
    private long[] secondScales =       { 1, 5, 30, 60, 300, 900, 1800, 3600 };
    /**
     * Per scale, the spacing below which zoom-out switches to the coarser scale; the last entry is
     * set on first draw, the others when zoom-in reaches them, and unset ones stay 0.
     */
    private float[] minPixelsPerStepOfSecondScales;

    /**
     * Sets up the paints and starts at the coarsest step; pixel sizes wait for a known height in
     * onDraw.
     */
    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.WHITE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        cursorPaint = new Paint(0);
        cursorPaint.setColor(Color.RED);
        cursorPaint.setStrokeWidth(7);

        bgPaint = new Paint(0);
        bgPaint.setColor(Color.argb(51, 51, 51, 51));
        bgPaint.setStyle(Paint.Style.FILL);

        bgPaint2 = new Paint(0);
        bgPaint2.setColor(Color.argb(17, 255, 255, 255));
        bgPaint2.setStyle(Paint.Style.STROKE);
        bgPaint2.setStrokeWidth(1);

        eventsPaint = new Paint();
        eventsPaint.setShader(new LinearGradient(0, 0, 0, 18, Color.argb(255, 0, 165, 80), Color.argb(255, 0, 128, 0), Shader.TileMode.CLAMP));

        notAvEventsPaint = new Paint();
        notAvEventsPaint.setShader(new LinearGradient(0, 0, 0, 18, Color.argb(255, 165, 0, 80), Color.argb(255, 128, 0, 0), Shader.TileMode.CLAMP));

        eventsPaint2 = new Paint(0);
        eventsPaint2.setColor(Color.argb(255, 0, 153, 0));
        eventsPaint2.setStyle(Paint.Style.STROKE);

        millisecondsPerStep = secondScales.length > 0 ? secondScales[secondScales.length-1]*1000 : 1000;
        minPixelsPerStepOfSecondScales = new float[secondScales.length];

    }

    /**
     * Without a zone from APIClient, formats and calendar keep the device default zone.
     */
    public void init(MainActivity mainActivity, int timeZoneOffset) {
        this.mainActivity = mainActivity;
        serverTimeZoneOffset = timeZoneOffset;
        TimeZone tz = APIClient.getTimeZoneByOffset(timeZoneOffset);
        if (tz != null) {
            hhmmssFormat.setTimeZone(tz);
            hhmmFormat.setTimeZone(tz);
            drawCalendar.setTimeZone(tz);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (mainActivity!=null)
            mainActivity.showControlsOnClick();

        if (leftDate == null)
            return true;

        if (event.getPointerCount() == 2) {
            scaleGestureDetector.onTouchEvent(event);
        } else {
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    lastTouchTime = Calendar.getInstance().getTimeInMillis();
                    // Starting point for the next move delta and for the tapped time.
                    lastTouchX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Single-finger moves left over after a pinch are ignored until the finger
                    // lifts.
                    if (!zoomStarted) {
                        float deltaX = event.getX() - lastTouchX;

                        // Updated even before the 200 ms delay, so the first real drag step uses
                        // only the delta since the previous event.
                        lastTouchX = event.getX();

                        long now = Calendar.getInstance().getTimeInMillis();

                        //движение начинается только после некоторой задержки после down,
                        //короткий тап не рассматривается как движение
                        if ((now - lastTouchTime) > 200) {
                            moveStarted = true;
                            // Pixels become time at the current scale: 50 px at 25 px per one-hour
                            // step is 2 hours, and dragging right moves leftDate earlier.
                            long timeOffset = (long) (deltaX / pixelsPerStep * millisecondsPerStep);

                            setLeftDate(leftDate.getTime() - timeOffset);

                            Log.d("", "leftDate" + leftDate);

                            updateTimelineMoved();
                        }

                        invalidate();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    Log.d("", "UP, moveStarted="+moveStarted);
                    // Neither a drag nor a pinch happened, so this is a tap: the cursor jumps to
                    // the time under the finger and playback starts there.
                    if (!moveStarted && !zoomStarted) {
                        Log.d("","leftDate="+leftDate+", lastTouchX="+lastTouchX+", offset="+(long) (lastTouchX / pixelsPerStep * millisecondsPerStep));
                        Date tappedDate = new Date(leftDate.getTime() + (long) (lastTouchX / pixelsPerStep * millisecondsPerStep));

                        setCursor(tappedDate);

                        mainActivity.playCameraArchive(tappedDate, false);
                        // The tapped time lies inside the view, so the scale counts as not moved.
                        timelineMoved = false;
                    } else {
                        updateTimelineMoved();
                    }

                    // Flags reset so the next gesture starts clean.
                    moveStarted = false;
                    zoomStarted = false;
                    invalidate();
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Without a leftDate the scale shows time from now.
        Date date = leftDate != null ? leftDate : new Date();

        // Runs once, on the first draw after the height is known: e.g. h 200 gives ticks 20 px,
        // spacing 25 px and a 50 px day strip.
        if (minPixelsPerStep == 0) {
            int h = getHeight();
            if (h > 0) {
                minPixelsPerStep = (float)(h * 0.1);
                maxPixelsPerStep = (float)(h * 0.125);

                paint.setTextSize(maxPixelsPerStep);

                dayBlockHeight = (int)(maxPixelsPerStep * 2f);

                pixelsPerStep = maxPixelsPerStep;
                // Seeds the coarsest scale's minimum, which zoom-out clamps to and zoom-in
                // compares against.
                minPixelsPerStepOfSecondScales[secondScales.length-1] = maxPixelsPerStep;
            }
        }

        // The bitmap keeps the last frame, so it must be wiped first.
        this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (date == null)
            return;

        if (eventList != null) {
            Date rightDate = new Date(date.getTime() + (long)((float)bitmap.getWidth()/pixelsPerStep*millisecondsPerStep));

            long timeRange = rightDate.getTime() - date.getTime();

            for (int i = 0; i < eventList.size(); i++) {
                Events.Event event = eventList.get(i);

                // Times map linearly to x: in a 10 h span over 1000 px, an event starting 2 h in
                // sits at 200 px and one lasting 30 min is 50 px wide.
                float offset = (event.Time - date.getTime())/(float)timeRange*bitmap.getWidth();
                float width = event.Duration/(float)timeRange*bitmap.getWidth();

                // A bar starting left of the view is cut at x 0, shrinking its width by the same
                // amount.
                if (offset < 0) {
                    width += offset;
                    offset = 0;
                }

                // Bars are at least 10 px wide so short events stay visible.
                this.canvas.drawRect(offset, 0, offset + (width > 10 ? width : 10), 20, event.EventSubjectID == 121 ? notAvEventsPaint: eventsPaint);

                this.canvas.drawLine(offset, 0, offset, 20, bgPaint2);
                this.canvas.drawLine(offset + (width > 10 ? width : 10), 0, offset+(width > 10 ? width : 10), 20, bgPaint2);
            }
        }

        this.canvas.drawLine(0, 0, bitmap.getWidth(), 0, bgPaint2);
        this.canvas.drawLine(0, 20, bitmap.getWidth(), 20, bgPaint2);

        // Baseline between the tick area and the day blocks.
        this.canvas.drawLine(0, bitmap.getHeight() - dayBlockHeight - 1, bitmap.getWidth(), bitmap.getHeight() - dayBlockHeight - 1, paint);

        // The first tick falls on the next multiple of the step in epoch time: at one-hour steps
        // with leftDate 20 minutes past a multiple, k is 40 minutes and the tick sits at
        // floor(40/60 × 25) = 16 px; an exact multiple puts it one full step in.
        long rest = date.getTime()%millisecondsPerStep;

        long k = millisecondsPerStep - rest;

        float offsetPx = (float)Math.floor((float)k/millisecondsPerStep*pixelsPerStep);

        drawCalendar.setTimeInMillis(date.getTime() + k);

        // The first day block starts at x 0 with the day of the first tick.
        drawDays.clear();
        ArrayList<Object> firstDay = new ArrayList<Object>();
        firstDay.add((float)0);
        firstDay.add(Events.getVerboseDay(drawCalendar.getTime(), serverTimeZoneOffset));
        firstDay.add((float)drawCalendar.get(Calendar.DAY_OF_YEAR));
        drawDays.add(firstDay);

        float tickHeight = 0;
        String s = null;
        int seconds;
        int minutes;
        int hours;
        final float tallTickScale = 2;
        // One tick per pass, advancing by one step in pixels and in time until the right edge.
        while (offsetPx < bitmap.getWidth()) {
            tickHeight = minPixelsPerStep;
            s = null;

            seconds = drawCalendar.get(Calendar.SECOND);
            minutes = drawCalendar.get(Calendar.MINUTE);
            hours = drawCalendar.get(Calendar.HOUR_OF_DAY);
            // Tall labelled ticks per step: 1 s marks every 15th second; 5 s and 30 s mark every
            // 30th second; 60 s and finer marks hours and every fifth minute.
            if (millisecondsPerStep == 1000) {
                if (seconds % 60 == 0) {
                    tickHeight *= tallTickScale;
                    s = hhmmssFormat.format(drawCalendar.getTime());
                }
                else if (seconds % 15 == 0) {
                    tickHeight = (int) (tickHeight * tallTickScale);
                    s = hhmmssFormat.format(drawCalendar.getTime());
                }
            } else if (millisecondsPerStep <= 5*1000) {
                if (seconds % 60 == 0) {
                    tickHeight *= tallTickScale;
                    s = hhmmssFormat.format(drawCalendar.getTime());
                }
                else if (seconds % 30 == 0) {
                    tickHeight = (int) (tickHeight * tallTickScale);
                    s = hhmmssFormat.format(drawCalendar.getTime());
                }
                else if (seconds % 15 == 0) {

                }
            } else if (millisecondsPerStep <= 60*1000) {
                // Up to one-minute steps, tall labels on full hours and every fifth minute.
                if (seconds == 0) {
                    if (minutes == 0) {
                        tickHeight *= tallTickScale;
                        s = hhmmFormat.format(drawCalendar.getTime());
                    }
                    else if (minutes % 5 == 0) {
                        tickHeight = (int) (tickHeight * tallTickScale);
                        s = hhmmFormat.format(drawCalendar.getTime());
                    }
                }
            } else if (millisecondsPerStep == 5*60*1000) {
                // At 5-minute steps, tall labels on every quarter hour.
                if (seconds == 0) {
                    if (minutes == 30) {
                        tickHeight *= tallTickScale;
                        s = hhmmFormat.format(drawCalendar.getTime());
                    } else if (minutes == 0) {
                        tickHeight *= tallTickScale;
                        s = hhmmFormat.format(drawCalendar.getTime());
                    }
                    else if (minutes % 15 == 0) {
                        tickHeight *= tallTickScale;
                        s = hhmmFormat.format(drawCalendar.getTime());
                    }
                }
            } else if (millisecondsPerStep == 15*60*1000) {
                // At 15-minute steps, only full hours get a label.
                if (seconds == 0) {
                    if (minutes == 0) {
                        tickHeight *= tallTickScale;
                        s = hhmmFormat.format(drawCalendar.getTime());
                    }
                    else if (minutes % 30 == 0) {

                    }
                }
            } else if (millisecondsPerStep == 30*60*1000) {
                if (seconds == 0) {
                    // At 30-minute steps, every third hour gets a label.
                    if (hours % 3 == 0) {
                        if (minutes == 0) {
                            tickHeight *= tallTickScale;
                            s = hhmmFormat.format(drawCalendar.getTime());
                        }
                    }
                }
            } else if (millisecondsPerStep == 60*60*1000) {
                if (seconds == 0) {
                    // At one-hour steps, midnight and every sixth hour get a label.
                    if (hours == 0) {
                        tickHeight *= tallTickScale;
                        s = hhmmFormat.format(drawCalendar.getTime());
                    }
                    else if (hours % 6 == 0) {
                        tickHeight = (int) (tickHeight * tallTickScale);
                        s = hhmmFormat.format(drawCalendar.getTime());
                    }
                }
            }

            // Ticks rise from the baseline, and the label is centred on the tick 10 px above its
            // top.
            if (tickHeight > 0) {
                this.canvas.drawLine(offsetPx, bitmap.getHeight() - dayBlockHeight - tickHeight, offsetPx, bitmap.getHeight() - dayBlockHeight, paint);

                if (s != null && s.length() > 0) {
                    float textWidth = paint.measureText(s);
                    this.canvas.drawText(s, offsetPx - textWidth / 2, bitmap.getHeight() - dayBlockHeight - tickHeight - 10, paint);
                }
            }

            // Midnight in the calendar's zone opens a new day block at this tick's x.
            if (seconds == 0 && minutes == 0 && hours == 0) {
                ArrayList<Object> dayAtom = new ArrayList<Object>();
                dayAtom.add(offsetPx);
                dayAtom.add(Events.getVerboseDay(drawCalendar.getTime(), serverTimeZoneOffset));
                dayAtom.add((float)drawCalendar.get(Calendar.DAY_OF_YEAR));
                drawDays.add(dayAtom);
            }

            //если есть курсор, нужно показать белую черту в соответствующем времени
            if (cursorDate != null) {
                // Cursor x uses the same linear map as the bars; with a 10 h span over 1000 px, a
                // cursor 5 h after leftDate sits at 500 px.
                long period = (long)((float)bitmap.getWidth()/pixelsPerStep*millisecondsPerStep);

                long cursorOffset = (long) (((float)(cursorDate.getTime() - date.getTime())/period)*bitmap.getWidth());

                // The cursor paint is set to white and 3 px here, not the red 7 px from the
                // constructor.
                cursorPaint.setColor(Color.WHITE);
                cursorPaint.setStrokeWidth(3);
                this.canvas.drawLine(cursorOffset, 25, cursorOffset, bitmap.getHeight() - dayBlockHeight - 1, cursorPaint);

                // Triangle 24 px wide and 12 px tall resting on the baseline, pointing up along
                // the cursor line.
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(cursorOffset-12, bitmap.getHeight() - dayBlockHeight - 1);
                path.lineTo(cursorOffset+12, bitmap.getHeight() - dayBlockHeight - 1);
                path.lineTo(cursorOffset, bitmap.getHeight() - dayBlockHeight - 1 - 12);
                path.lineTo(cursorOffset-12, bitmap.getHeight() - dayBlockHeight - 1);
                path.close();
                this.canvas.drawPath(path, cursorPaint);
            }

            offsetPx += pixelsPerStep;
            // Steps the calendar by the same step length as the x offset, so labels match
            // positions.
            drawCalendar.setTimeInMillis(drawCalendar.getTimeInMillis() + millisecondsPerStep);
        }

        // Each day block reaches from its start to the next record's start or the right edge; its
        // label is drawn only with 20 px of spare width.
        if (drawDays != null && drawDays.size() > 0) {
            for (int i = 0; i < drawDays.size(); i++) {
                ArrayList<Object> day = drawDays.get(i);
                float offsetFrom = ((Float)day.get(0)).floatValue();
                float offsetTo = i < drawDays.size()-1 ? ((Float)drawDays.get(i+1).get(0)).floatValue() : bitmap.getWidth();

                this.canvas.drawRect(offsetFrom, bitmap.getHeight() - dayBlockHeight, offsetTo, bitmap.getHeight() - 1, bgPaint);
                this.canvas.drawRect(offsetFrom, bitmap.getHeight() - dayBlockHeight, offsetTo, bitmap.getHeight() - 1, bgPaint2);

                s = (String)day.get(1);
                float textWidth = paint.measureText(s);
                float dayBlockWidth = offsetTo - offsetFrom;
                if (dayBlockWidth > textWidth + 20) {
                    Rect txtBounds = new Rect();
                    paint.getTextBounds(s, 0, s.length(), txtBounds);
                    // Centres the label vertically in the day strip using its measured bounds.
                    this.canvas.drawText(s, offsetFrom + (offsetTo - offsetFrom)/2 - textWidth / 2, bitmap.getHeight() - (dayBlockHeight-txtBounds.height())/2, paint);
                }

            }
        }

        // Copies the finished frame one to one onto the view's canvas.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (w > 0 && h > 0) {
            if (bitmap != null)
                bitmap.recycle();

            canvas = new Canvas();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
        }

    }

    /**
     * Frees the bitmap and interrupts the events loader, dropping the reference.
     */
    public void destroy() {
        if (bitmap != null)
            bitmap.recycle();
        if (events != null) {
            events.interrupt();
            events = null;
        }
    }

    /**
     * Stores the cursor; leftDate is placed only when the user has not moved the scale away from
     * it and a bitmap exists.
     */
    public void setCursor(Date date) {
        this.cursorDate = date;

        if (timelineMoved)
            return;

        //устанавливаем leftDate так чтобы cursorDate попал в центр (плюс если шкала преместилась ее нужно вернуть)
        if (leftDate == null && cursorDate != null && bitmap != null) {
            // A placeholder is needed because setLeftDate ignores a null leftDate.
            leftDate = new Date();
            // Centres the cursor: at 1000 px, 25 px per one-hour step, half the width is 20 h, so
            // leftDate is 20 h before the cursor.
            setLeftDate(cursorDate.getTime() - (long)((double)bitmap.getWidth()/2/pixelsPerStep*millisecondsPerStep));
        } else if (leftDate != null && bitmap != null) {
            Date rightDate = new Date(leftDate.getTime() + (long)((float)bitmap.getWidth()/pixelsPerStep*millisecondsPerStep));
            // A cursor outside the span makes leftDate one step before the cursor, putting it near
            // the left edge.
            if (leftDate.getTime() > cursorDate.getTime() || cursorDate.getTime() > rightDate.getTime()) {
                leftDate = new Date();
                setLeftDate(cursorDate.getTime() - millisecondsPerStep);
            }
        }

        invalidate();
    }

    private void updateTimelineMoved() {
        //если leftDate и rightDate обновились в обработчике события (например, когда сдвинули шкалу), то помечаем, что она передвинута
        //чтобы она больше не меняла свое положение от изменений cursorDate
        if (cursorDate != null) {
            // Bounds are inclusive; a cursor exactly on either edge counts as visible.
            Date rightDate = new Date(leftDate.getTime() + (long)((float)bitmap.getWidth()/pixelsPerStep*millisecondsPerStep));
            if (leftDate.getTime() <= cursorDate.getTime() && cursorDate.getTime() <= rightDate.getTime())
                timelineMoved = false;
            else
                timelineMoved = true;
        }
    }

    /**
     * Drops dates and gesture flags; the zoom level and loaded event list stay.
     */
    public void clear() {
        leftDate = null;
        cursorDate = null;
        timelineMoved = false;
        zoomStarted = false;
        moveStarted = false;
        invalidate();
    }

    /**
     * leftDate is changed in place and the event list is requeried only when the time really
     * differs.
     */
    private void setLeftDate(long date) {
        if (leftDate != null && leftDate.getTime() != date) {
            leftDate.setTime(date);

            onEventsUpdated();
        }
    }

    /**
     * Replaces any running loader with a new one for this camera; the context must be an Activity
     * for the cast.
     */
    public void reloadEvents(int cameraID) {
        Log.d("reloadEvents", "reloadEvents");
        cancelEvents();
        events = new Events((Activity)this.getContext(), this, cameraID, serverTimeZoneOffset);
        events.start();
    }

    /**
     * Also drops eventList, so no bars are drawn until onEventsUpdated fills it again.
     */
    public void cancelEvents() {
        if (events != null) {
            events.interrupt();
            events = null;
        }
        eventList = null;
    }

    /**
     * Asks the loader for events in the visible span, in "minute" kind for steps up to one minute
     * and "hour" kind otherwise; nothing happens without a loader or a leftDate.
     */
    public void onEventsUpdated() {
        Log.d("onEventsUpdated", "onEventsUpdated");
        if (events != null) {
            if (leftDate != null) {
                Date rightDate = new Date(leftDate.getTime() + (long)((float)bitmap.getWidth()/pixelsPerStep*millisecondsPerStep));
                String eventsKind = millisecondsPerStep <= 60*1000 ? "minute" : "hour";
                eventList = events.getEvents(leftDate, rightDate, eventsKind);
            }
        }
    }

    /**
     * Returns the start time of the event the loader finds next to the cursor, or 0 with no
     * loader, no cursor or no event.
     */
    public long getPrevEventTime(boolean isPrevEvent) {
        if (events != null && cursorDate != null) {
            Events.Event event = events.getPrevEvent(new Date(cursorDate.getTime()), isPrevEvent);
            if (event != null)
                return event.Time;
        }
        return 0;
    }

}
