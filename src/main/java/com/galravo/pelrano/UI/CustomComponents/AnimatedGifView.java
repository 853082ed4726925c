/*
 * Plays an animated GIF from a raw resource named in XML, decoding it with android.graphics.Movie.
 * The bytes are read once at construction into an in-memory buffer, and draw decodes that buffer
 * and renders the frame at showingTime. A background thread advances showingTime in 100ms steps
 * and posts invalidate to the UI thread until it is stopped. Attaching starts playback when
 * playWhenAttached is set, detaching stops it, and hiding and reshowing the view pauses and
 * resumes it. Measurement sizes the view to the movie plus padding unless the parent fixes the
 * size.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.pelephone.car_obd.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import logging.LogWriter;

public class AnimatedGifView extends View {

    private static final String LOG_TAG = "AnimatedGifView";
    private Movie mMovie = null;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the raw GIF bytes. draw decodes from this buffer, so it must hold the whole file.
     */
    private ByteArrayOutputStream mResourceBytes = new ByteArrayOutputStream();

    /**
     * Playback position in ms. It is written by the animation thread and read by draw on the UI
     * thread, hence volatile.
     */
    private volatile int showingTime = 0;
    private volatile boolean stop = true;
    /**
     * The running animation thread. A thread whose reference no longer matches exits its loop, so
     * each start supersedes any earlier thread.
     */
    private volatile Thread mThread = null;
    private boolean wasRunning = false;

    private boolean playWhenAttached = true;

    public AnimatedGifView(Context context) {
        super(context);
    }

    public AnimatedGifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _initWithXml(context, attrs, defStyle);
    }

    private void _initWithXml(Context context, AttributeSet attrs, int defStyle) {
        // Without XML attributes no source is loaded, mMovie stays null and start does nothing.
        if (attrs == null)
            return;

        // Indices 0 and 1 are positions in R.styleable.AnimatedGifView: playWhenAttached, then
        // source. Reordering that array changes their meaning.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimatedGifView, defStyle, R.style.DefaultFramedImageStyle);
        try {
            // read playWhenAttached property
            playWhenAttached = a.getBoolean(0, playWhenAttached);
            // read source property
            int idSource = a.getResourceId(1, -1);
            // A missing source yields -1 and is skipped. The stream is closed even if reading
            // fails.
            if (idSource > 0) {
                InputStream is = getResources().openRawResource(idSource);
                try {
                    loadResource(is);
                } finally {
                    is.close();
                }
                mMovie = Movie.decodeByteArray(mResourceBytes.toByteArray(), 0, mResourceBytes.size());
                invalidate();
            }
        } catch (IOException e) {
            LogWriter.logCaller(Level.WARNING, "Unable to load gif source", LOG_TAG);
        } finally {
            a.recycle();
        }
    }

    private void loadResource(InputStream is) throws IOException {
        // A null stream clears the buffer. Otherwise a fresh buffer replaces the old one, so bytes
        // from an earlier load never mix in.
        if (is == null) {
            mResourceBytes.reset();
            return;
        }
        mResourceBytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int count = is.read(buffer, 0, buffer.length);
            // Stops at end of stream (-1) and also on a read that returns 0 bytes.
            if (count <= 0)
                break;
            mResourceBytes.write(buffer, 0, count);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Measurement
    // ///////////////////////////////////////////////////////////////////////////
    private int resolveHeight(int h) {
        // Adds vertical padding to a content height; onMeasure uses this with the movie's natural
        // size.
        return h + getPaddingTop() + getPaddingBottom();
    }

    private int resolveWidth(int w) {
        return w + getPaddingLeft() + getPaddingRight();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Animation
    // ///////////////////////////////////////////////////////////////////////////
    private void start() {
        // Playback needs a decoded movie, so with no source loaded it never begins.
        if (mMovie == null)
            return;

        // Clearing stop before the thread starts lets its loop run. stop() only sets the flag, and
        // the loop exits at its next check.
        stop = false;
        mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!stop && mThread == Thread.currentThread()) {
                    // invalidate must run on the UI thread, so the redraw is posted rather than
                    // called here.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                    // Time wraps to 0 once it reaches the duration. With a 250ms movie it steps 0,
                    // 100, 200, 300, then 0; a zero duration keeps it at 0.
                    showingTime = showingTime >= mMovie.duration() ? 0 : showingTime + 100;
                    SystemClock.sleep(100);
                }
            }
        });
        mThread.start();
    }

    private void stop() {
        stop = true;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Override function
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!isInEditMode()) {
            // The buffer is decoded on each draw, and edit mode skips drawing the movie. The frame
            // is offset by the left and top padding.
            mMovie = Movie.decodeByteArray(mResourceBytes.toByteArray(), 0, mResourceBytes.size());
            if (mMovie != null) {
                mMovie.setTime(showingTime);
                mMovie.draw(canvas, getPaddingLeft(), getPaddingTop(), mPaint);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (playWhenAttached) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        stop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            // In the layout editor the view is sized at most 100 by 100 without touching the
            // movie.
            super.onMeasure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
            return;
        }

        // Without a movie the default View measurement applies.
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Measure width
        switch (widthMode) {
        // An exact size from the parent is kept as given.
        case MeasureSpec.EXACTLY: {
            break;
        }
        case MeasureSpec.AT_MOST: {
            // The movie's natural width plus padding is capped by the available width.
            // With a movie 200 wide, 150 available and padding 10+10, the result is 150 EXACTLY.
            int w = Math.min(resolveWidth(mMovie.width()), widthSize);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            break;
        }
        default: // MeasureSpec.UNSPECIFIED
        {
            // With no constraint the view takes the movie's natural width plus padding.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(resolveWidth(mMovie.width()), MeasureSpec.EXACTLY);
            break;
        }
        }

        // Measure height
        switch (heightMode) {
        case MeasureSpec.EXACTLY:
            break;
        case MeasureSpec.AT_MOST: {
            // Height follows the same rule as width and is capped by the available height.
            int h = Math.min(resolveHeight(mMovie.height()), heightSize);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            break;
        }
        default: // MeasureSpec.UNSPECIFIED
        {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(resolveHeight(mMovie.height()), MeasureSpec.EXACTLY);
            break;
        }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing the view resumes only an animation that was running when it was hidden. Any
        // other call records whether it is running and stops it.
        if (visibility == View.VISIBLE) {
            if (wasRunning)
                start();
        } else {
            wasRunning = !stop;
            stop();
        }
    }
}
