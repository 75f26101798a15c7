/*
 * Streams FLV over HTTP and plays it: an inner reader thread downloads the stream in chunks,
 * parses FLV tags, and hands H.264 or H.265 NAL units to an H264Renderer thread and audio tag
 * bodies to an MP3Player thread. The outer Activity binds either a SurfaceView (through
 * SurfaceHolder callbacks) or a TextureView, starts and stops the reader, and sizes, zooms and
 * pans that view inside a RelativeLayout. It uses the video size taken from the stream's
 * onMetaData tag for this. The reader thread writes width, height, the audio settings and the
 * outer surface field, and UI-thread methods read them. The renderer and audio player are built
 * only when the video sequence header arrives, so metadata seen before it decides their size and
 * whether audio plays at all.
 */
package ru.velsania.forpostplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The video view's layout params are cast to RelativeLayout.LayoutParams in several methods, so
 * the view must sit directly inside a RelativeLayout or those casts throw.
 */
public class FLVPlayer extends Activity implements SurfaceHolder.Callback
{
	/**
	 * Current reader thread; start replaces it, stop sets it to null, and most getters return
	 * defaults while it is null.
	 */
	protected FLVReader flvReader = null;
	/**
	 * Set by the SurfaceHolder callbacks and, for a TextureView, by the reader thread itself; the
	 * renderer receives whatever value this holds when the sequence header is parsed.
	 */
	protected Surface surface = null;
	/**
	 * Cleared by stop, and startFlvReader does nothing while it is null, so a later surfaceCreated
	 * cannot restart a stopped stream.
	 */
	protected String url = null;

	/**
	 * Each of these is called through runOnUiThread, so listener code runs on the UI thread even
	 * though the events come from reader and renderer threads.
	 */
	public OnReadyListener onReadyListener = null;
	public OnErrorListener onErrorListener = null;
	public OnPlayStartedListener onPlayStartedListener = null;
	public OnFrameListener onFrameListener = null;
	public OnBufferingStartedListener onBufferingStartedListener = null;

	protected SurfaceView surfaceView = null;
	protected TextureView textureView = null;
	protected Activity mainActivity = null;

	/**
	 * Video size from onMetaData, 0 until it arrives; the layout math treats 0 as unknown and then
	 * leaves the view at MATCH_PARENT.
	 */
	protected int width = 0;
	protected int height = 0;

	public static final int AUDIO_CODEC_MP3	=	2;
	public static final int AUDIO_CODEC_AAC	= 10;

	public static final int VIDEO_CODEC_H264 =  7;
	public static final int VIDEO_CODEC_H265 = 10;

	/**
	 * Filled from onMetaData; an MP3Player is created at the sequence header only when
	 * audioSampleRate is positive by then.
	 */
	protected int audioSampleRate = 0;
	protected int audioCodecID = 0;
	protected boolean isStereo = false;
	protected boolean isMuted = false;
	/**
	 * Copied into the renderer's bufferSizeInFrames; a positive value makes both players start in
	 * buffering mode and caps the queue at 20 times this many NAL units.
	 */
	protected int bufferSizeInKB = 0;
	/**
	 * Milliseconds used as both connect and read timeout; start keeps this default when passed a
	 * negative value.
	 */
	protected int timeout = 5000;

	interface OnReadyListener
	{
		public void onReady();
	}
	
	interface OnPlayStartedListener
	{
		public void onPlayStarted();
	}
	
	interface OnErrorListener
	{
		public void onError(final String message);
	}
	
	interface OnFrameListener
	{
		public void onFrame(Bitmap bmp);
	}

	interface OnBufferingStartedListener
	{
		public void onBufferingStarted(boolean isBuffering);
	}

	public FLVReader getFlvReader()
	{
		return flvReader;
	}
	
	/**
	 * Only the SurfaceView path registers for surface callbacks; the reader gets its surface from
	 * here or from surfaceCreated.
	 */
	public void init(Activity activity, SurfaceView surfaceView, boolean isMuted)
	{
		mainActivity = activity;
		
		if (surfaceView != null)
		{
			this.surfaceView = surfaceView;
		}

		this.isMuted = isMuted;

		if (surfaceView != null)
		{
			surfaceView.getHolder().addCallback(this);
			// May still be an invalid surface at this point; surfaceCreated overwrites it with the
			// live one.
			surface = surfaceView.getHolder().getSurface();
		}
	}

	/**
	 * No callback is registered for a TextureView; the reader thread waits for its SurfaceTexture
	 * on its own and builds a Surface from it.
	 */
	public void init(Activity activity, TextureView textureView, boolean isMuted)
	{
		mainActivity = activity;

		if (textureView != null)
		{
			this.textureView = textureView;
		}

		this.isMuted = isMuted;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Adjusts the system music stream volume, affecting every app that uses that stream, not
		// just this player.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// set volume to max
		am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		ForpostPlayer.addLogMessage("surfaceCreated");

		// A reader is started here only if none exists; startFlvReader still returns at once when
		// no url has been set.
		surface = holder.getSurface();

		if (flvReader == null)
		{
			startFlvReader();
		}

		resetSurfaceViewOnUiThread();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		ForpostPlayer.addLogMessage("surfaceChanged: format=" + format + ", width=" + width + ", height=" + height);

		surface = holder.getSurface();

		// When an activity is bound, the view is refitted only while its params are unset or still
		// MATCH_PARENT in a dimension; after changeScale both dimensions are pixel values, so a
		// zoom survives surface changes.
		if (mainActivity != null)
		{
			RelativeLayout.LayoutParams layoutParams =
					(RelativeLayout.LayoutParams)surfaceView.getLayoutParams();
			if (layoutParams == null || layoutParams.width == RelativeLayout.LayoutParams.MATCH_PARENT
					|| layoutParams.height == RelativeLayout.LayoutParams.MATCH_PARENT)
			{
				ForpostPlayer.addLogMessage("surfaceChanged: layoutParams.width=" +
						(layoutParams != null ? layoutParams.width : "null") + ", height=" +
						(layoutParams != null ? layoutParams.height : "null"));
				resetSurfaceViewOnUiThread();
			}
		}
		else
		{
			resetSurfaceViewOnUiThread();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		ForpostPlayer.addLogMessage("surfaceDestroyed");

		// Only clears the field; a renderer already created keeps the surface it was given.
		surface = null;
	}
	
	public void start(String url, boolean trackID, int bufferSizeInKB, int timeout)
	{
		ForpostPlayer.addLogMessage("FLVPlayer.start: surface=" + (surface != null ? "not null" : "null"));

		// stop must run before url is assigned, because stop sets url to null.
		stop();
		
		this.url = url;
		this.bufferSizeInKB = bufferSizeInKB;
		// Zero is accepted here and passed on to HttpURLConnection, where it means no timeout.
		if (timeout >= 0)
		{
			this.timeout = timeout;
		}

		startFlvReader();
	}

	protected void startFlvReader()
	{
		ForpostPlayer.addLogMessage("FLVPlayer.startFlvReader: url=" + (url != null ? url : "null"));

		if (url == null)
		{
			return;
		}

		// A TextureView takes priority; otherwise the current surface field is used, which may
		// still be null.
		if (textureView != null)
		{
			flvReader = new FLVReader(url, textureView, bufferSizeInKB);
		}
		else
		{
			flvReader = new FLVReader(url, surface, bufferSizeInKB);
		}
		flvReader.start();
	}
	
	/**
	 * Signals the reader, waits at most 500 ms for it, and if it is still running stops its
	 * renderer and audio player from this thread instead; the reader reference is dropped either
	 * way.
	 */
	public void stop()
	{
		ForpostPlayer.addLogMessage("FLVPlayer.stop: flvReader=" + (flvReader != null ? "not null" : "null"));

		if (flvReader != null)
		{
			flvReader.stopped = true;
			// With url null, a surfaceCreated that follows cannot start a new reader.
			url = null;

			try
			{
				ForpostPlayer.addLogMessage("FLVPlayer: before flvReader.join");
				// The reader checks its stopped flag only after each chunk arrives, so a read
				// blocked on the socket can outlast this wait by up to the read timeout.
				flvReader.join(500);
				ForpostPlayer.addLogMessage("FLVPlayer: after flvReader.join");
			}
			catch (InterruptedException e)
			{
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				String message = writer.toString() + "\nmessage=" + e.getMessage();
				ForpostPlayer.addLogMessage("FLVPlayer: " + message);
			}

			// A reader that did not finish in time has not yet run its own stopRenderer, so it is
			// called here.
			if (!flvReader.isInterrupted() && flvReader.isAlive())
			{
				ForpostPlayer.addLogMessage("FLVPlayer: flvReader.interrupt");
				flvReader.stopRenderer();
			}

			flvReader = null;
		}
	}

	/**
	 * Layout params may only be changed on the UI thread, so reader and surface callbacks route
	 * through here.
	 */
	protected void resetSurfaceViewOnUiThread()
	{
		if (surfaceView != null || textureView != null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					resetSurfaceView();
				}
			});
		}
	}

	/**
	 * Fits the view to the display while keeping the video aspect ratio, sets the limited
	 * dimension to the full display size via MATCH_PARENT and centres the view.
	 */
	public void resetSurfaceView()
	{
		View view = textureView;
		if (view == null)
		{
			view = surfaceView;
		}

		if (view == null || mainActivity == null)
		{
			return;
		}

		DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();

		int params_width = RelativeLayout.LayoutParams.MATCH_PARENT;
		int params_height = RelativeLayout.LayoutParams.MATCH_PARENT;

		// Scale factors in percent; with width 0 the double division gives Infinity, which the int
		// cast turns into Integer.MAX_VALUE, so the width > 0 test below is what guards the
		// branch.
		int scaleX = (int)((double)metrics.widthPixels / (double)width * 100.0);
		int scaleY = (int)((double)metrics.heightPixels / (double)height * 100.0);

		// Example: display 1080x1920, video 1920x1080 gives scaleX 56 and scaleY 177, so the width
		// is limiting and the height becomes 1080*1080/1920 = 607. For display 2400x1080 and video
		// 1280x720, scaleX 187 is not below scaleY 150, so the width becomes 1080*1280/720 = 1920.
		if (scaleX < scaleY && width > 0)
		{
			params_height = (int)((double)metrics.widthPixels * (double)height / (double)width);
		}
		else if (height > 0)
		{
			params_width = (int)((double)metrics.heightPixels * (double)width / (double)height);
		}

		// A fresh params object drops any margins left by changeScale or changePos.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(params_width, params_height);

		lp.setMargins(0, 0, 0, 0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		view.setLayoutParams(lp);
		view.invalidate();
	}

	/**
	 * Zooms the view to scale times its fitted size, keeping the point (x, y) roughly fixed by
	 * moving the growth into negative margins; a scale of exactly 1 restores the fitted layout.
	 */
	public void changeScale(float scale, float x, float y)
	{
		View view = textureView;
		if (view == null)
		{
			view = surfaceView;
		}

		if (scale == 1.0f)
		{
			resetSurfaceView();
		}
		else if (view != null && mainActivity != null)
		{
			// Edited in place and then passed back to setLayoutParams so the view is laid out
			// again.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();

			int params_width = 0;
			int params_height = 0;

			// A rule value of 0 clears the centring rules; they are set again at the end only for
			// a dimension that still fits on the display.
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);

			DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();

			int scaleX = (int)((double)metrics.widthPixels / (double)width * 100.0);
			int scaleY = (int)((double)metrics.heightPixels / (double)height * 100.0);

			int widthOrig = 0;
			int heightOrig = 0;

			// Same fitted size as resetSurfaceView, but both dimensions are explicit pixels and
			// serve as the 1x base; with both video dimensions 0 the base stays 0.
			if (scaleX < scaleY && width > 0)
			{
				params_width = metrics.widthPixels;
				params_height = (int)((double)height * (double)metrics.widthPixels / (double)width);
				widthOrig = params_width;
				heightOrig = params_height;
			}
			else if (height > 0)
			{
				params_height = metrics.heightPixels;
				params_width = (int)((double)width * (double)metrics.heightPixels / (double)height);
				widthOrig = params_width;
				heightOrig = params_height;
			}

			// The current size; MATCH_PARENT or WRAP_CONTENT are negative, so those fall back to
			// the fitted base size.
			int width_ = lp.width;
			int height_ = lp.height;

			if (width_ <= 0)
			{
				width_ = widthOrig;
			}
			if (height_ <= 0)
			{
				height_ = heightOrig;
			}

			int leftMargin = lp.leftMargin;
			int rightMargin = lp.rightMargin;
			int topMargin = lp.topMargin;
			int bottomMargin = lp.bottomMargin;

			// Height follows from the width and the base aspect ratio rather than from the scale,
			// so rounding cannot distort the picture.
			lp.width = (int)(widthOrig * scale);
			lp.height = (int)((double)lp.width * (double)heightOrig / (double)widthOrig);

			//	The scaled view is wider than the screen: keep the point under x in place
			if (lp.width > metrics.widthPixels)
			{
				// Growth is split by where x lies across the current view. Example: current width
				// 1000, new width 1500, left margin 0 and x 250 give margin 500*0.25 = 125 on the
				// left and reserve 375 on the right.
				int margin = (int)((lp.width - width_) * ((x - leftMargin) / width_));
				int reserve = (lp.width - width_) - margin;

				// Keeps the left edge from moving inside the display: if the new left margin would
				// be positive, it is pinned to 0 and the extra goes to the right side.
				if (lp.leftMargin - margin > 0)
				{
					int temp = lp.leftMargin - margin;
					margin += temp;
					reserve -= temp;
				}

				// The same pinning for the right edge, moving the excess back to the left.
				if (lp.rightMargin - reserve > 0)
				{
					int temp = lp.rightMargin - reserve;
					margin -= temp;
					reserve += temp;
				}

				leftMargin -= margin;
				rightMargin -= reserve;
			}
			else
			{
				// A view that fits horizontally loses its margins and is centred by the rule added
				// below.
				leftMargin = 0;
				rightMargin = 0;
			}

			//	The scaled view is taller than the screen: keep the point under y in place
			if (lp.height > metrics.heightPixels)
			{
				// Vertical counterpart of the horizontal split, using y and the top margin.
				int margin = (int)((lp.height - height_) * ((y - topMargin) / height_));
				int reserve = (lp.height - height_) - margin;

				if (lp.topMargin - margin > 0)
				{
					int temp = lp.topMargin - margin;
					margin += temp;
					reserve -= temp;
				}

				if (lp.bottomMargin - reserve > 0)
				{
					int temp = lp.bottomMargin - reserve;
					margin -= temp;
					reserve += temp;
				}

				topMargin -= margin;
				bottomMargin -= reserve;
			}
			else
			{
				topMargin = 0;
				bottomMargin = 0;
			}

			lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

			ForpostPlayer.addLogMessage("layoutParams: left=" + leftMargin + ", top=" + topMargin + ", right=" + rightMargin +
					", bottom=" + bottomMargin);

			// Centring is restored per axis only where the zoomed view is no larger than the
			// display.
			if (lp.width <= metrics.widthPixels)
			{
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
			if (lp.height <= metrics.heightPixels)
			{
				lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			}

			view.setLayoutParams(lp);
		}
	}

	/**
	 * Pans a zoomed view by x and y pixels; positive x moves it left and positive y moves it up.
	 */
	public void changePos(float x, float y)
	{
		View view = textureView;
		if (view == null)
		{
			view = surfaceView;
		}

		if (view != null)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();

			// Moving both opposite margins by the same amount keeps the view size unchanged.
			lp.leftMargin -= x;
			lp.rightMargin += x;
			lp.topMargin -= y;
			lp.bottomMargin += y;

			// Keeps the sum of left and right margins constant while stopping the edge at 0.
			// Example: left -100 and right -400 panned by x = -150 gives 50 and -550, then left 0
			// and right -500.
			if (lp.leftMargin > 0)
			{
				lp.rightMargin += lp.leftMargin;
				lp.leftMargin = 0;
			}
			else if (lp.rightMargin > 0)
			{
				lp.leftMargin += lp.rightMargin;
				lp.rightMargin = 0;
			}

			if (lp.topMargin > 0)
			{
				lp.bottomMargin += lp.topMargin;
				lp.topMargin = 0;
			}
			else if (lp.bottomMargin > 0)
			{
				lp.topMargin += lp.bottomMargin;
				lp.bottomMargin = 0;
			}

			ForpostPlayer.addLogMessage("changePos: leftMargin=" + lp.leftMargin + ", rightMargin=" +
					lp.rightMargin + ", topMargin=" + lp.topMargin + ", bottomMargin=" + lp.bottomMargin);

			view.setLayoutParams(lp);
		}
	}

	/**
	 * A decode error makes the renderer's listener interrupt the reader thread, which turns this
	 * false.
	 */
	public boolean isOK()
	{
		return flvReader != null
				&& !flvReader.isInterrupted()
				&& flvReader.renderer != null
				&& !flvReader.renderer.isInterrupted()
				&& flvReader.renderer.isError() == false;
	}

	public int getVideoWidth()
	{
		return width;
	}
	
	public int getVideoHeight()
	{
		return height;
	}

	/**
	 * While set, the reader drops incoming video NAL units instead of queueing them; audio samples
	 * are still queued.
	 */
	public void pause(boolean isPaused)
	{
		if (flvReader != null)
		{
			flvReader.paused = isPaused;
		}
	}

	/**
	 * Affects only the current audio player; the isMuted value from init is applied instead when
	 * playback starts.
	 */
	public void setMuted(boolean isMuted)
	{
		if (flvReader != null && flvReader.mp3Player != null)
		{
			flvReader.mp3Player.setMuted(isMuted);
		}
	}

	public boolean getMuted()
	{
		if (flvReader != null && flvReader.mp3Player != null)
		{
			return flvReader.mp3Player.getMuted();
		}

		return false;
	}

	public long getDuration()
	{
		if (flvReader != null && flvReader.renderer != null)
		{
			return flvReader.renderer.getDuration();
		}

		return 0;
	}

	/**
	 * Uses the laid-out size and position in the window, so it reflects zoom and pan. It needs a
	 * bound view and activity and is only meaningful after layout.
	 */
	public Rect getVideoRect()
	{
		Rect rect = new Rect();

		View view = textureView;
		if (view == null)
		{
			view = surfaceView;
		}

		int[] location = new int[2];
		view.getLocationInWindow(location);

		DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();

		rect.left = location[0];
		rect.top = location[1];
		rect.right = rect.left + view.getMeasuredWidth();
		rect.bottom = rect.top + view.getMeasuredHeight();

		return rect;
	}

	/**
	 * True once onMetaData has reported a positive audio sample rate; it stays true after stop.
	 */
	public boolean isAudio()
	{
		return audioSampleRate > 0;
	}

	/**
	 * Empty hook called on the UI thread with the user-facing error text just before
	 * onErrorListener fires; a subclass can override it to display the message.
	 */
	protected void showError(String message)
	{
	}

	/**
	 * Reader thread that owns the HTTP connection, the reassembly buffer and the renderer and
	 * audio player for one stream; it reads the outer player's fields and writes its width,
	 * height, audio settings and surface.
	 */
	class FLVReader extends Thread
	{
		protected String url;
		protected boolean connected = false;
		/**
		 * Bytes received but not yet parsed, usually an incomplete trailing tag;
		 * receivedDataLength is its valid length, and 0 means empty.
		 */
		protected byte[] receivedData = null;
		protected int receivedDataLength = 0;
		/**
		 * Byte width of each NAL unit length prefix, from the AVC configuration record, or 4 for
		 * H.265; 0 until a sequence header arrives, and NAL unit parsing stops while it is 0.
		 */
		protected int naluLengthSize = 0;
		protected H264Renderer renderer = null;
		protected MP3Player mp3Player = null;
		/**
		 * First SPS and PPS from the sequence header, each already prefixed with the 00 00 00 01
		 * start code so they can be queued as they are.
		 */
		byte[] sps = null;
		byte[] pps = null;
		volatile boolean stopped = false;
		/**
		 * Becomes true once the decoder is known to have parameter sets, either because the stream
		 * sent a PPS itself or because the stored ones were injected.
		 */
		boolean spsReceived;
		boolean firstNALUReceived = false;
		long connectedMs = 0;
		int bufferSizeInKB = 0;
		public boolean paused = false;
		/**
		 * Set while the renderer queue is over its limit; only key-frame packets are queued until
		 * a key frame arrives below the limit.
		 */
		boolean keyFrameOnly = false;
		TextureView textureView = null;

		/**
		 * The renderer takes the outer player's surface field at the sequence header rather than a
		 * value stored here.
		 */
		public FLVReader(String url, Surface surface, int bufferSizeInKB)
		{
			this.url = url;
			this.bufferSizeInKB = bufferSizeInKB;
		}

		public FLVReader(String url, TextureView textureView, int bufferSizeInKB)
		{
			this.url = url;
			this.bufferSizeInKB = bufferSizeInKB;
			this.textureView = textureView;
		}

		@Override
		public void run()
		{
			ForpostPlayer.addLogMessage("FLVReader started");

			String serverErrorMessage = "";

			try
			{
				if (textureView != null)
				{
					int try_ = 0;

					// Polls up to 20 times at 100 ms, so it waits at most about 2 seconds for the
					// TextureView to get its SurfaceTexture.
					while (textureView.getSurfaceTexture() == null && try_ < 20)
					{
						sleep(100);
						try_++;
					}

					if (textureView.getSurfaceTexture() != null)
					{
						// This assigns the outer player's surface field, which the renderer is
						// built with later.
						surface = new Surface(textureView.getSurfaceTexture());
					}
					else
					{
						ForpostPlayer.addLogMessage("FLVReader.run: textureView.getSurfaceTexture() is null");
					}
				}
				else
				{
					ForpostPlayer.addLogMessage("FLVReader.run: textureView is null");
				}

				connected = false;
				keyFrameOnly = false;

				URL url_ = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) url_.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
				urlConnection.connect();

				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					// One reusable read buffer; dataReceived copies each chunk before the next
					// read overwrites it.
					byte[] _buffer = new byte[10240];
					sps = null;
					pps = null;
					spsReceived = false;
					connectedMs = System.currentTimeMillis();

					try
					{
						InputStream inputStream = urlConnection.getInputStream();
						while (true)
						{
							// Blocks until at least one byte arrives, the read timeout expires
							// with an exception, or the stream ends with -1.
							int readBytes = inputStream.read(_buffer);

							if (readBytes != -1)
							{
								dataReceived(_buffer, readBytes);

								// Stop requests are only seen here, after a chunk has been parsed.
								if (stopped || this.isInterrupted())
								{
									inputStream.close();
									break;
								}
							}
							else
							{
								if (readBytes < 0)
								{
									// The end of the stream is reported as an error, so a stream
									// that simply ends ends in onError.
									serverErrorMessage = "read error=" + readBytes;
								}
								break;
							}
						}
					}
					catch (Exception e)
					{
						StringWriter writer = new StringWriter();
						e.printStackTrace(new PrintWriter(writer));
						serverErrorMessage = writer.toString();
					}
					finally
					{
						urlConnection.disconnect();
					}
				}
				else
				{
					serverErrorMessage = "response: code=" + urlConnection.getResponseCode() +
							", message=" + urlConnection.getResponseMessage();
					urlConnection.disconnect();
				}
			}
			catch (Exception e)
			{
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				serverErrorMessage = writer.toString();
			}

			// Stays true only when a stop request ends the wait loop below, so a deliberate stop
			// reports no error.
			boolean wait = true;

			//	Let the renderer play out the buffered NAL units before reporting the error (unless it waits to fill its buffer)
			while (!stopped && !this.isInterrupted())
			{
				// Polls every 50 ms until the renderer is gone, stopped, empty or buffering, so
				// frames already queued are played before the error is shown.
				if (renderer == null || renderer.stopped || renderer.nalUnits == null || renderer.nalUnits.size() == 0 || renderer.isBuffering)
				{
					wait = false;
					break;
				}

				try
				{
					sleep(50);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			// The message uses serverErrorMessage, which stays empty when the stream closed after
			// a stop request; the listener then gets the url-based text instead.
			if (!wait && FLVPlayer.this.onErrorListener != null)
			{
				final String error = serverErrorMessage;

				FLVPlayer.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showError("Ошибка подключения к серверу: " + (error != null && error.length() > 0 ? error : "неизвестная ошибка"));

						String msg = "FLVReader: server read error=" + (error != null && error.length() > 0 ? error : "unknown error, url=" + url);
						ForpostPlayer.addLogMessage(msg);

						FLVPlayer.this.onErrorListener.onError(msg);
					}
				});
			}

			// Runs for every exit path, including a stop or a failed connection.
			stopRenderer();

			ForpostPlayer.addLogMessage("FLVReader finished");
		}
		
		/**
		 * Sets both stop flags first so they wind down together, then waits up to 500 ms for each;
		 * a renderer still alive after its wait gets its decoder stopped directly.
		 */
		protected void stopRenderer()
		{
			ForpostPlayer.addLogMessage("FLVReader: stopRenderer");

			if (renderer != null)
			{
				renderer.stopped = true;
			}

			if (mp3Player != null)
			{
				mp3Player.stopped = true;
			}

			if (renderer != null)
			{
				try
				{
					ForpostPlayer.addLogMessage("FLVReader: before renderer.join");
					renderer.join(500);
					ForpostPlayer.addLogMessage("FLVReader: after renderer.join");
				}
				catch (InterruptedException e)
				{
					StringWriter writer = new StringWriter();
					e.printStackTrace(new PrintWriter(writer));
					String message = writer.toString() + "\nmessage=" + e.getMessage();
					ForpostPlayer.addLogMessage("FLVReader: " + message);
				}

				// The audio player has no forced path: after its 500 ms wait it is left to finish
				// on its own.
				if (!renderer.isInterrupted() && renderer.isAlive())
				{
					ForpostPlayer.addLogMessage("FLVReader: renderer is not interrupted, stop decoder");
					renderer.stopDecoder();
				}
			}

			if (mp3Player != null)
			{
				try
				{
					ForpostPlayer.addLogMessage("FLVReader: before mp3player.join");
					mp3Player.join(500);
					ForpostPlayer.addLogMessage("FLVReader: after mp3player.join");
				}
				catch (InterruptedException e)
				{
					StringWriter writer = new StringWriter();
					e.printStackTrace(new PrintWriter(writer));
					String message = writer.toString() + "\nmessage=" + e.getMessage();
					ForpostPlayer.addLogMessage("FLVReader: " + message);
				}
			}
		}

		/**
		 * Appends a chunk to the pending bytes, parses every complete FLV tag, and keeps only the
		 * unparsed tail for the next call.
		 */
		protected void dataReceived(byte[] data, int dataSize)
		{
			byte[] _data = null;

			// Copying even the first chunk is needed because the caller reuses its read buffer.
			if (receivedDataLength == 0)
			{
				receivedData = new byte[dataSize];
				System.arraycopy(data, 0, receivedData, 0, dataSize);
				receivedDataLength = dataSize;

				_data = receivedData;
			}
			else
			{
				_data = new byte[receivedDataLength + dataSize];
				System.arraycopy(receivedData, 0, _data, 0, receivedDataLength);
				System.arraycopy(data, 0, _data, receivedDataLength, dataSize);

				receivedData = _data;
				receivedDataLength += dataSize;
			}

			int index = 0;

			if (!connected)
			{
				// Until the header is seen nothing is parsed, and the bytes stay buffered for the
				// next call.
				_data = receivedData;

				//	Wait for the FLV signature
				if (dataSize < 9 || _data[0] != (byte)0x46 || _data[1] != (byte)0x4C || _data[2] != (byte)0x56)
				{
					return;
				}

				// Big-endian header size from bytes 5 to 8, normally 9, so parsing starts at the
				// first PreviousTagSize field.
				index = (_data[5] << 24) + (_data[6] << 16) + (_data[7] << 8) + _data[8];
				connected = true;
			}

			_data = receivedData;
			int length = receivedDataLength;

			// Each pass starts at a 4-byte PreviousTagSize field, which is skipped, followed by an
			// 11-byte tag header.
			while (length - index >= 4) // Check for the presence of any data
			{
				if (length - index >= 4 + 11) // Check for the presence of the title of the package
				{
					int packetStart = index;
					// Example: with index 9 the type is at 13, the size at 14 to 16, the timestamp
					// at 17 to 19, and after the skip and pre-increment below the body starts at
					// 24.
					byte packetType = (byte) (_data[index += 4] & 0xFF);

					int packetBodyLength = (0xFF & _data[++index]) << 16;
					packetBodyLength |= (0xFF & _data[++index]) << 8;
					packetBodyLength |= (0xFF & _data[++index]);

					int timeStamp = (0xFF & _data[++index]) << 16;
					timeStamp |= (0xFF & _data[++index]) << 8;
					timeStamp |= (0xFF & _data[++index]);

					//	Skip the extended timestamp and the stream ID
					index += 4;

					if (length - ++index < packetBodyLength) // Is there a whole packet?
					{
						// An incomplete tag rewinds to its PreviousTagSize field so that the whole
						// tag is parsed again once more bytes arrive.
						index = packetStart;
						break;
					}

					//	Start of the packet body
					int pos = index;
					int packetEnd = pos + packetBodyLength;

					//	If a video
					if (packetType == (byte)9)
					{
						// The first body byte packs the frame type in the high nibble and the
						// codec id in the low nibble.
						byte frameAndCodecID = _data[index];
						byte codecID = (byte)(frameAndCodecID & 0xFF & 0x0F);
						byte frameID = (byte)((frameAndCodecID & 0xFF) >> 4);

						//	Check that the codec is H.264 or H.265
						if (codecID == VIDEO_CODEC_H264 || codecID == VIDEO_CODEC_H265)
						{
							//	Keyframe (For AVC, a seekable frame) or inter frame
							if (frameID == 1 || frameID == 2)
							{
								//	AVC packet type
								byte AVCPacketType = (byte)(_data[++index] & 0xFF);
								//	Composition time
								byte SI24[] = new byte[3];

								// Composition time is read but not used; every NAL unit is stamped
								// with the tag timestamp only.
								SI24[0] = _data[++index];
								SI24[1] = _data[++index];
								SI24[2] = _data[++index];

								// Moves index to the first byte after the 5-byte video header,
								// where the payload starts.
								index++;

								//	AVC sequence header
								if (AVCPacketType == 0)
								{
									// No configuration record is parsed for H.265; sps and pps
									// keep whatever values they had.
									if (codecID == VIDEO_CODEC_H265)
									{
										naluLengthSize = 4;
									}
									else
									{
										//	Configuration version
										byte version = _data[index];
										//	Profile indication
										byte profile = _data[++index];
										//	Profile compatibility
										byte profileCompatibility = _data[++index];
										//	Level indication
										byte level = _data[++index];

										//  Length (in bytes) of the size of NAL units minus one
										naluLengthSize = (_data[++index] & 0x03) + 1;

										// Cleared before parsing, so a record without parameter
										// sets leaves them null for the new renderer.
										sps = null;
										pps = null;

										//	Number of SPS NAL units
										byte numSPS = (byte) (_data[++index] & 0x1F);
										// Moves past the SPS count byte to the first 2-byte SPS
										// length.
										index++;

										int data_index = index;

										// Only the first SPS is kept; later ones are skipped, and
										// a length running past the tag body ends the loop.
										for (int i = 0; i < numSPS; i++)
										{
											if (data_index + 2 > packetEnd)
											{
												break;
											}

											int spsSize = (0xFF & _data[data_index]) << 8;
											spsSize |= (0xFF & _data[data_index + 1]);
											data_index += 2;

											if (spsSize > packetEnd - data_index)
											{
												break;
											}

											if (sps == null)
											{
												sps = new byte[spsSize + 4];
												sps[0] = 0;
												sps[1] = 0;
												sps[2] = 0;
												sps[3] = 1;

												System.arraycopy(_data, data_index, sps, 4, spsSize);
											}

											data_index += spsSize;
										}

										index = data_index;

										// Read at the position the SPS loop stopped, which is the
										// PPS count byte only when every SPS was walked.
										byte numPPS = _data[index];
										index++;

										data_index = index;

										for (int i = 0; i < numPPS; i++)
										{
											if (data_index + 2 > packetEnd)
											{
												break;
											}

											int ppsSize = (0xFF & _data[data_index]) << 8;
											ppsSize |= (0xFF & _data[data_index + 1]);
											data_index += 2;

											if (ppsSize > packetEnd - data_index)
											{
												break;
											}

											if (pps == null)
											{
												pps = new byte[ppsSize + 4];
												pps[0] = 0;
												pps[1] = 0;
												pps[2] = 0;
												pps[3] = 1;

												System.arraycopy(_data, data_index, pps, 4, ppsSize);
											}

											data_index += ppsSize;
										}

										index = data_index;
									}

									// Width and height from the metadata are usually known by now,
									// so the view can be fitted.
									resetSurfaceViewOnUiThread();

									//	A repeated sequence header replaces the renderer and the audio player: stop the old ones
									stopRenderer();

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
									{
										// The renderer gets the metadata size as it is at this
										// moment; 0 if no onMetaData came first.
										renderer = new H264RendererLollipop(surface, width, height, sps, pps, codecID);
									}
									else
									{
										renderer = new H264Renderer(surface, width, height, sps, pps, codecID);
									}
									// The reader's buffer size setting is used as the renderer's
									// frame count.
									renderer.bufferSizeInFrames = bufferSizeInKB;
									renderer.activity = mainActivity;

									renderer.onErrorListener = new H264Renderer.OnErrorListener()
									{
										@Override
										public void onError(final String error)
										{
											if (FLVPlayer.this.onErrorListener != null)
											{
												FLVPlayer.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														showError("Ошибка декодирования:\n" + error);

														String msg = "renderer.onErrorListener: error=" + error;
														ForpostPlayer.addLogMessage(msg);

														FLVPlayer.this.onErrorListener.onError(msg);
													}
												});
											}

											// Resolves to this reader thread, so a decode error
											// ends the read loop after the next chunk and makes
											// isOK false.
											interrupt();
										}
									};

									renderer.onDebugListener = new H264Renderer.OnDebugListener()
									{
										@Override
										public void onDebug(String message)
										{
										}
									};

									renderer.onPlayStartedListener = new H264Renderer.OnPlayStartedListener()
									{
										@Override
										public void onPlayStarted()
										{
											// Audio starts only once video playback has started,
											// so both begin together; mute is applied right after
											// the start.
											if (mp3Player != null)
											{
												mp3Player.start();

												if (isMuted)
												{
													mp3Player.setMuted(true);
												}
											}

											if (FLVPlayer.this.onPlayStartedListener != null)
											{
												FLVPlayer.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														FLVPlayer.this.onPlayStartedListener.onPlayStarted();
													}
												});
											}
										}
									};

									renderer.onFrameListener = new H264Renderer.OnFrameListener()
									{
										@Override
										public void onFrame(Bitmap bmp)
										{
											if (FLVPlayer.this.onFrameListener != null)
											{
												FLVPlayer.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														FLVPlayer.this.onFrameListener.onFrame(bmp);
													}
												});
											}
										}
									};

									renderer.onBufferingStartedListener = new H264Renderer.OnBufferingStartedListener()
									{
										@Override
										public void onBufferingStarted(final boolean isBuffering)
										{
											// Audio follows the renderer's buffering state, so
											// audio pauses and resumes together with video.
											if (mp3Player != null)
											{
												mp3Player.isBuffering = isBuffering;
											}

											if (FLVPlayer.this.onBufferingStartedListener != null)
											{
												FLVPlayer.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														FLVPlayer.this.onBufferingStartedListener.onBufferingStarted(isBuffering);
													}
												});
											}
										}
									};

									// The audio player is created but not started here; the
									// renderer's play-started callback starts it.
									if (audioSampleRate > 0)
									{
										mp3Player = new MP3Player(audioSampleRate, isStereo ? 2 : 1, audioCodecID);

										if (renderer.bufferSizeInFrames > 0)
										{
											renderer.isBuffering = true;
											mp3Player.isBuffering = true;
										}
									}
									// onReady fires after every sequence header, including
									// repeated ones.
									renderer.start();

									if (FLVPlayer.this.onReadyListener != null)
									{
										FLVPlayer.this.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												FLVPlayer.this.onReadyListener.onReady();
											}
										});
									}
								}
								//	AVC NALU
								else if (AVCPacketType == 1)
								{
									// Walks the length-prefixed NAL units of one tag. Example:
									// with naluLengthSize 4, the bytes 00 00 01 2C give a 300-byte
									// unit.
									while (index - pos < packetBodyLength)
									{
										// Without a sequence header the prefix size is 0, and
										// parsing of this tag stops.
										if (naluLengthSize <= 0 || naluLengthSize > packetEnd - index)
										{
											break;
										}

										int naluLen = 0;

										for (int i = 0; i < naluLengthSize; i++)
										{
											naluLen += (_data[index + i] & 0xFF) << (((naluLengthSize - i) - 1) * 8);
										}

										index += naluLengthSize;

										//	The NAL unit must lie within the packet
										if (naluLen <= 0 || naluLen > packetEnd - index)
										{
											break;
										}

										// Masks the low five bits of the first NAL byte, which for
										// H.264 is the unit type.
										int type = (_data[index] & 0xFF) & 0x1F;

										//	Skip NAL units that are not passed to the decoder
										if ((codecID == VIDEO_CODEC_H265 && type == 14) || (codecID == VIDEO_CODEC_H264 && (type == 6 || type == 9)))
										{
											index += naluLen;
											continue;
										}

										// For H.264 the decoder must get an SPS and PPS before any
										// other unit; H.265 skips this step.
										if (!spsReceived && codecID != VIDEO_CODEC_H265)
										{
											//	PPS
											if (type == 8)
											{
												// The stream supplies its own PPS, so no stored
												// parameters are injected.
												spsReceived = true;
											}
											//	Any other NAL unit except SPS: send the stored SPS and PPS first
											else if (type != 7)
											{
												// Units that would need parameter sets are dropped
												// while none are stored.
												if (sps == null || pps == null)
												{
													index += naluLen;
													continue;
												}

												// Injection starts only after at least one
												// millisecond has passed since the connection; units
												// that arrive sooner are dropped.
												if (System.currentTimeMillis() - connectedMs > 0)
												{
													H264Renderer.NALU nalu = renderer.createNALU();
													nalu.data = new byte[sps.length];
													System.arraycopy(sps, 0, nalu.data, 0, sps.length);
													nalu.timestamp = timeStamp;
													renderer.nalUnits.add(nalu);

													nalu = renderer.createNALU();
													nalu.data = new byte[pps.length];
													System.arraycopy(pps, 0, nalu.data, 0, pps.length);
													nalu.timestamp = timeStamp;
													renderer.nalUnits.add(nalu);

													spsReceived = true;
												}
												else
												{
													index += naluLen;
													continue;
												}
											}
										}

										if (!firstNALUReceived)
										{
											firstNALUReceived = true;
											ForpostPlayer.addLogMessage("FLVReader: first NALU received");
										}

										// Paused units are discarded, not kept, so resuming
										// continues from the live stream.
										if (!paused)
										{
											if (!keyFrameOnly || frameID == 1)
											{
												H264Renderer.NALU nalu = renderer.createNALU();
												nalu.data = new byte[naluLen + 4];
												nalu.data[0] = 0;
												nalu.data[1] = 0;
												nalu.data[2] = 0;
												nalu.data[3] = 1;

												System.arraycopy(_data, index, nalu.data, 4, naluLen);
												nalu.timestamp = timeStamp;
												renderer.nalUnits.add(nalu);
											}

											int nalUnitsSize = renderer.nalUnits.size();

											// Example: bufferSizeInFrames 10 allows 200 queued
											// units before inter frames are dropped.
											if (renderer.bufferSizeInFrames > 0 && nalUnitsSize > renderer.bufferSizeInFrames * 20)
											{
												keyFrameOnly = true;
											}
											//	Back under the limit: inter frames are queued again from this key frame on
											else if (frameID == 1)
											{
												keyFrameOnly = false;
											}
										}

										index += naluLen;
									}
								}   // if (AVCPacketType == 1)
							}   // if (frameID == 1 || frameID == 2)
						}   // if (codecID == VIDEO_CODEC_H264 || codecID == VIDEO_CODEC_H265)
					}   // if (packetType == (byte)9)
					//	If an audio
					else if (packetType == (byte) 8)
					{
						// Audio arriving before the first sequence header is dropped because no
						// player exists yet.
						if (mp3Player != null && packetBodyLength > 0)
						{
							MP3Player.Sample sample = mp3Player.createSample();
							// Skips the first body byte, the FLV audio header, and queues the rest
							// with the tag timestamp.
							sample.data = new byte[packetBodyLength - 1];
							System.arraycopy(_data, index + 1, sample.data, 0, sample.data.length);
							sample.timestamp = timeStamp;
							mp3Player.samples.add(sample);
						}
					}

					//	Script data
					if (packetType == (byte)18)
					{
						// Skips the AMF type byte at the start of the body and reads the 2-byte
						// length of the name that follows.
						byte varNameLength[] = {_data[++index], _data[++index]};
						int varLen = (0xFF & varNameLength[0]) << 8;
						varLen += (0xFF & varNameLength[1]);

						try
						{
							// The first argument pre-increments index and the second advances it
							// past the name, so index ends on the value type byte.
							String varName = new String(Arrays.copyOfRange(_data, ++index, index += varLen), "UTF-8");

							if (varName.equals("onMetaData"))
							{
								byte dataType = (byte)(_data[index] & 0xFF);
								index++;

								//	ECMA array
								if (dataType == 8)
								{
									// The array count is read but not used; the loop is bounded by
									// the tag body instead.
									byte arrayLength[] = {_data[index], _data[index + 1], _data[index + 2], _data[index + 3]};
									index += 4;

									while (index < pos + packetBodyLength)
									{
										int size = (0xFF & _data[index]) << 8;
										size += (0xFF & _data[index + 1]);
										index += 2;

										// A name that would reach or pass the end of the body ends
										// parsing.
										if (size >= packetEnd - index)
										{
											break;
										}

										String name = new String(Arrays.copyOfRange(_data, index, index += size), "UTF-8");
										dataType = (byte)(_data[index] & 0xFF);
										++index;

										if (name.equals("duration") && dataType == 0)
										{
											index += 8;
										}
										else if (name.equals("width") && dataType == 0)
										{
											// AMF numbers are 8-byte big-endian doubles,
											// ByteBuffer's default byte order, truncated to int;
											// 1920.0 gives 1920.
											width = (int)ByteBuffer.wrap(Arrays.copyOfRange(_data, index, index += 8)).getDouble();
										}
										else if (name.equals("height") && dataType == 0)
										{
											height = (int)ByteBuffer.wrap(Arrays.copyOfRange(_data, index, index += 8)).getDouble();
										}
										else if (name.equals("audiosamplerate") && dataType == 0)
										{
											audioSampleRate = (int)ByteBuffer.wrap(Arrays.copyOfRange(_data, index, index += 8)).getDouble();
											ForpostPlayer.addLogMessage("audioSampleRate=" + audioSampleRate);
										}
										else if (name.equals("audiodatarate") && dataType == 0)
										{
											int audioDataRate = (int)ByteBuffer.wrap(Arrays.copyOfRange(_data, index, index += 8)).getDouble();
											ForpostPlayer.addLogMessage("audioDataRate=" + audioDataRate);
										}
										else if (name.equals("audiocodecid") && dataType == 0)
										{
											audioCodecID = (int)ByteBuffer.wrap(Arrays.copyOfRange(_data, index, index += 8)).getDouble();
											ForpostPlayer.addLogMessage("audioCodecID=" + audioCodecID);
										}
										else if (name.equals("stereo") && dataType == 1)
										{
											// Boolean values take one byte; only the value 1
											// counts as stereo.
											byte stereo = (byte)(_data[index] & 0xFF);
											isStereo = false;
											if (stereo == 1)
											{
												isStereo = true;
											}
											ForpostPlayer.addLogMessage("isStereo=" + isStereo);

											index++;
										}
										//	Unknown field: only a number can be skipped
										else
										{
											if (dataType == 0)
											{
												index += 8;
											}
											else
											{
												break;
											}
										}
									}
									ForpostPlayer.addLogMessage("onMetaData: width=" + width + ", height=" + height);
								}
							}
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}

					//	Next packet
					index = pos + packetBodyLength;
				}
				else
				{
					// Fewer than 15 bytes remain, which cannot hold a tag header, so they wait for
					// the next chunk.
					break;
				}
			}

			// Everything was consumed, so the buffer is released and the next chunk starts fresh.
			if (receivedDataLength <= index)
			{
				receivedData = null;
				receivedDataLength = 0;
			}
			else if (index > 0)
			{
				// Keeps only the unparsed tail so the buffer does not grow with each chunk; when
				// index is 0 nothing was parsed and the buffer is kept as it is.
				byte[] remainingData = new byte[receivedDataLength - index];
				System.arraycopy(receivedData, index, remainingData, 0, receivedDataLength - index);
				receivedData = remainingData;
				receivedDataLength -= index;
			}
		}
	}
}
