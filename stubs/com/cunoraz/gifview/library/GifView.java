/*
 * Stand-in for com.cunoraz.gifview.library.GifView, whose library is served only from JitPack, which
 * this build cannot reach. Own code with only what the app calls: the inflation constructors, play()
 * and pause(). It shows the GIF that the layout names in android:src, and its frames move only while
 * it plays.
 */
package com.cunoraz.gifview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Movie movie;
    /** Uptime at which the GIF's time 0 was (or would have been) shown. */
    private long movieStart;
    /** The GIF time shown now; it stays put while paused. */
    private int movieTime;
    private boolean playing;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int gif = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (gif != 0) {
            movie = Movie.decodeStream(getResources().openRawResource(gif));
        }
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void play() {
        if (!playing) {
            playing = true;
            movieStart = SystemClock.uptimeMillis() - movieTime;
            invalidate();
        }
    }

    public void pause() {
        playing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        if (playing) {
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            movieTime = (int) ((SystemClock.uptimeMillis() - movieStart) % duration);
        }
        movie.setTime(movieTime);
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
