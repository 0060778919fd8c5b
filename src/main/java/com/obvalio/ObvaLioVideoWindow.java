/*
 * Plays one video on a SurfaceView layered over the activity. It drives a MediaPlayer through two
 * state fields: mCurrentState holds what the player has reached, and mTargetState holds what
 * callers last asked for. The player is built only once the surface exists: surfaceCreated stores
 * the holder and calls openVideo, which prepares asynchronously, and onPrepared then starts
 * playback if play() was requested meanwhile. Completion, errors and stop() are reported to native
 * code through the integer handle, which destroy() zeroes so those reports are skipped afterward.
 * An optional caption TextView is attached along the bottom once both it and the window are in the
 * activity.
 */
package com.obvalio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class ObvaLioVideoWindow extends SurfaceView
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback
{
	// Video States
    private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    protected ObvaLioContext m_NativeContext;
    /**
     * Handle passed to every native call; the completion, error and stop paths skip their native
     * calls while it is zero.
     */
    protected int m_NativeHandle;
    /**
     * Starts empty, so the first setURL with any non-empty value counts as a change and opens the
     * video.
     */
    protected String m_URL = new String();
    /**
     * Written by onWindowFocusChanged on focus loss and read on focus return to decide whether to
     * resume.
     */
    protected boolean m_WasPlayingWhenFocusLost;
    protected TextView m_TextView;

    private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * mCurrentState tracks where the player really is; mTargetState keeps the caller's last
     * request so it can be honoured after asynchronous preparation finishes or the surface
     * changes.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    // Defined native methods
    static native void kdHandleError(int nativeHandle);
    static native void kdHandlePlaybackFinished(int nativeHandle);

	public ObvaLioVideoWindow(ObvaLioContext inContext, int inHandle) {

		super(inContext.getActivity());
		setFocusableInTouchMode(true);
		// Places this surface above other regular surface views in the window, while still behind
		// the window itself.
		setZOrderMediaOverlay(true);
		m_NativeContext = inContext;
		m_NativeHandle = inHandle;

		SurfaceHolder lHolder = getHolder();
		lHolder.addCallback(this);
		lHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mCurrentState = STATE_IDLE;
		mTargetState  = STATE_IDLE;
	}

    // Return true if the player has been prepared and has not failed.
	private boolean isInPlaybackState() {

        // PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED pass this check; ERROR, IDLE and
        // PREPARING do not.
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    // Connect MediaPlayer to SurfaceHolder and start preparing it.
	private void openVideo() {
		
        // With no surface yet, nothing is opened now; surfaceCreated calls back here later, so a
        // URL set earlier is still opened.
        if (mSurfaceHolder == null)
            return;

        // We shouldn't clear the target state, because somebody might have
        // called play() previously.
		release(false);

		try {
		    mMediaPlayer = new MediaPlayer();
		    mMediaPlayer.setOnPreparedListener(this);
		    mMediaPlayer.setOnVideoSizeChangedListener(this);
		    mMediaPlayer.setOnCompletionListener(this);
		    mMediaPlayer.setOnErrorListener(this);

		    // A value with no colon is opened as a packaged asset through the native context;
		    // anything with a scheme goes through Uri parsing.
		    if (m_URL.indexOf(":") < 0)
		    {
			    AssetFileDescriptor lFD = m_NativeContext.openAssetFd(m_URL);
			    try {
			        mMediaPlayer.setDataSource(lFD.getFileDescriptor(), lFD.getStartOffset(), lFD.getLength());
			    } finally {
			        lFD.close();
			    }
		    }
		    else
		        mMediaPlayer.setDataSource(getContext(), Uri.parse(m_URL));
		
		    mMediaPlayer.setDisplay(mSurfaceHolder);
		    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    mMediaPlayer.setScreenOnWhilePlaying(true);
		    // Returns at once; onPrepared or onError arrives later and moves mCurrentState on from
		    // PREPARING.
		    mMediaPlayer.prepareAsync();
		
		    // we don't set the target state here either, but preserve the target state
		    // that was there before.
		    mCurrentState = STATE_PREPARING;
		
		} catch(Throwable e) {
	
			Log.w("KDVideoWindow", "Unable to open '" + m_URL + "', " + e.toString());
		    // Routes the failure through the player error path, so both states become STATE_ERROR
		    // and native code is told.
		    onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
    }
    
	private void realizeText()
	{
		// Called from both realize and setText, so the caption is attached by whichever of the two
		// runs second.
		if (getParent() == null || m_TextView == null)
			return;

		((Activity)getContext()).addContentView(
            m_TextView, new FrameLayout.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
	}

    /**
     *  Release resources associated with MediaPlayer object.
     */
    private void release(boolean inResetTarget)
    {
        // openVideo passes false so a play() request made before the surface existed survives
        // reopening.
        if (mMediaPlayer != null)
        {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (inResetTarget)
                mTargetState  = STATE_IDLE;
        }
    }

    public void destroy()
    {
    	// Zeroed first so any later completion or error callback, or a pending stop notification,
    	// no longer reaches native code.
    	m_NativeHandle = 0;
    	if (getParent() != null)
    	{
    		if (m_TextView != null)
    			((ViewGroup) m_TextView.getParent()).removeView(m_TextView);
    		((ViewGroup) getParent()).removeView(this);
    	}

        release(true);
    }

    public int getPlaybackTime() {
    	// Reports 0 before preparation has finished and after an error.
    	return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public String getText() {
    	return m_TextView == null ? null : m_TextView.getText().toString();
    }

    public String getURL() {
    	return m_URL;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public void onCompletion(MediaPlayer mp)
    {
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        // Setting the target too keeps a later onPrepared or surfaceChanged from restarting the
        // finished video.
        mTargetState  = STATE_PLAYBACK_COMPLETED;

        if (m_NativeHandle != 0)
        	kdHandlePlaybackFinished(m_NativeHandle);
    }

    public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
    {
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;

        if (m_NativeHandle != 0)
        	kdHandleError(m_NativeHandle);
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return ObvaLioWindow.kdHandleKeyEventNative(m_NativeHandle, event.getAction(), event.getKeyCode());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // getDefaultSize falls back to the video size when the parent leaves a dimension
        // unspecified.
        int lWidth = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int lHeight = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0)
        {
        	// Fit-inside scale. Example: a 640x360 video in 1280x800 gives ratios 2.0 and 2.22;
        	// the smaller, 2.0, yields 1280x720.
        	float lRatio = Math.min(
                (float) lWidth / mVideoWidth,
                (float) lHeight / mVideoHeight);

        	// Upscales under 10% are dropped. Example: 640x360 in 700x400 gives ratio 1.094, which
        	// becomes 1, so the video stays 640x360.
        	if (lRatio > 1 && lRatio < 1.1f)
        		lRatio = 1;

        	lWidth = (int)(mVideoWidth * lRatio);
        	lHeight = (int)(mVideoHeight * lRatio);
        }

        setMeasuredDimension(lWidth, lHeight);
    }

    public void onPrepared(MediaPlayer mp)
    {
        mCurrentState = STATE_PREPARED;

        // Start video when the MediaPlayer object is ready for playback.
        if (mTargetState == STATE_PLAYING)
            play();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return ObvaLioWindow.kdHandlePointerEventNative(m_NativeHandle, event.getPointerId(0), event.getAction(), event.getX(0), event.getY(0));
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        if (mVideoWidth != 0 && mVideoHeight != 0)
        {
                // Sizes the surface buffer to the video; requestLayout then reruns onMeasure with
                // the new dimensions.
                getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                requestLayout();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        if (! hasWindowFocus)
        {
            // The assignment records whether video was playing, and the pause happens only in that
            // case.
            if (m_WasPlayingWhenFocusLost = isPlaying())
                pause();
        }
        else if (m_WasPlayingWhenFocusLost)
            play();

        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     *  Pause video playback.
     */
    public void pause() {
        // The player is paused only if it is actually playing, but the target is recorded
        // regardless, so a video still preparing stays stopped when onPrepared runs.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     *  Start video playback.
     */
    public void play() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // Before preparation only the target is stored, and onPrepared starts playback later.
        mTargetState = STATE_PLAYING;
    }

    public void realize()
	{
		if (getParent() != null)
		{
			throw new Error("Window already realized");
		}

		((Activity)getContext()).addContentView(
			this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.CENTER));

		realizeText();
		// Taking focus lets onKeyDown receive keys; the constructor made the view focusable in
		// touch mode for this.
		requestFocus();
	}

    public void setText(String inText) {

    	if (m_TextView == null)
    	{
    		// An empty first caption creates nothing, but once the view exists empty text is
    		// applied like any other.
    		if (inText.isEmpty())
            	return;

    		m_TextView = new TextView(getContext());
    		m_TextView.setGravity(Gravity.CENTER);
    		m_TextView.setTextColor(Color.WHITE);
    		m_TextView.setTypeface(null, Typeface.BOLD);
    		m_TextView.setTextSize(
    			AndroidUtils.isLargeScreen(getContext()) ? 32 : 18);
    		m_TextView.setShadowLayer(2, 0, 0, Color.BLACK);
    		realizeText();
    	}

    	m_TextView.setText(inText);
    }

    public void setURL(String inURL) {

    	if (!m_URL.equals(inURL))
    	{
			m_URL = inURL;
			// If the surface doesn't exist yet, openVideo returns early and surfaceCreated opens
			// the new URL later.
			openVideo();
			requestLayout();
			invalidate();
		}
    }

    public void stop()
    {
        release(true);

		// The finish notice is posted rather than sent directly, and the handle is checked again
		// when it runs, so a destroy() in between suppresses it.
		ObvaLioContext.dispatchMainHandler.post(new Runnable() {

			public void run() {
			
				if (m_NativeHandle != 0)
					kdHandlePlaybackFinished(m_NativeHandle);			
			}
		});
    }

	public void surfaceChanged(
		SurfaceHolder holder, int format, int width, int height)
	{
        boolean lIsPlaying = mTargetState == STATE_PLAYING;
        boolean lIsValid = mVideoWidth == width && mVideoHeight == height;
        // Resumes only when a play request is pending and the surface matches the video size set
        // by setFixedSize.
        if (mMediaPlayer != null && lIsPlaying && lIsValid)
		    play();
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
        mSurfaceHolder = holder;
	    openVideo();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
        mSurfaceHolder = null;
        // The target resets to IDLE here, so a recreated surface prepares the video but does not
        // start it until play() is called again.
        release(true);
	}
}
