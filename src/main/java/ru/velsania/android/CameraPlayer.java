/*
 * Plays a camera stream through a ForpostPlayer drawn on the activity's TextureView, and passes
 * its ready, error, play-started and buffering events on to optional listeners. A transparent
 * SurfaceView on top of it shows video-analytics shapes. When playback starts and the current
 * camera's analytics settings mention ParkingSpacesDetection, a VALoader thread fetches JSON again
 * and again from the stream path with "/rtsp/" replaced by "/va/". Each result is handed to drawVA
 * on the UI thread. Panning, zooming and surface callbacks redraw the last stored object, so the
 * overlay follows the video rectangle; stop ends the player and the loader only after a start.
 */
package ru.velsania.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsania.forpostplayer.ForpostPlayer;

/**
 * Implements SurfaceHolder.Callback so that creation and resizing of the overlay surface trigger a
 * redraw; drawVA registers this object the first time it shows the overlay.
 */
public class CameraPlayer implements SurfaceHolder.Callback
{
	// callbacks from ForpostPlayer /////////////////////////
	interface OnReadyListener{
		void onReady();
	}
	interface OnErrorListener{
		void onError();
	}
	interface OnPlayStartedListener{
		void onPlayStarted();
	}
	interface OnBufferingStartedListener{
		void onBufferingStarted(boolean started);
	}

	/**
	 * Public listener slots; a null slot means the matching ForpostPlayer event is only handled
	 * internally.
	 */
	public OnReadyListener           onReadyListener           = null;
	public OnErrorListener           onErrorListener           = null;
	public OnPlayStartedListener     onPlayStartedListener     = null;
	public OnBufferingStartedListener onBufferingStartedListener = null;

	private MainActivity   mainActivity   = null;
	private TextureView    textureView    = null;
	private SurfaceHolder  holder         = null;
	private ForpostPlayer  forpostPlayer  = null;
	/**
	 * Set by start and cleared by stop, so repeated stop calls do nothing.
	 */
	private boolean        started        = false;
	/**
	 * Stream path saved by start; the VALoader thread reads it later to build the analytics URL.
	 */
	private String         filePath       = null;
	private VALoader       vaLoader       = null;
	/**
	 * Last analytics JSON passed to drawVA and redrawn on pan, zoom and surface changes; null
	 * leaves the overlay cleared.
	 */
	private JSONObject     vaObject       = null;

	public CameraPlayer( final MainActivity mainActivity )
	{
		this.mainActivity = mainActivity;

		forpostPlayer = new ForpostPlayer( (TextureView)mainActivity.findViewById( R.id.flv_surfaceview ), mainActivity );
		forpostPlayer.onReadyListener = new ForpostPlayer.OnReadyListener() {
			@Override
			public void onReady( ForpostPlayer sender ) {
				// Makes the view visible again, because start hides it on older SDK levels.
				mainActivity.findViewById( R.id.flv_surfaceview ).setVisibility( View.VISIBLE );
				if ( onReadyListener != null )
					onReadyListener.onReady();
			}
		};
		forpostPlayer.onErrorListener = new ForpostPlayer.OnErrorListener() {
			@Override
			public void onError(ForpostPlayer sender, String errorMessage) {
				Log.d("", "ForpostPlayer.onError: errorMessage=" + errorMessage);
				if (onErrorListener != null)
					onErrorListener.onError();
			}
		};
		forpostPlayer.onPlayStartedListener = new ForpostPlayer.OnPlayStartedListener() {
			@Override
			public void onPlayStarted(ForpostPlayer sender) {
				if (mainActivity != null) {
					JSONObject camera = mainActivity.getCamera();
					if (camera != null) {
						JSONObject   analytics = camera.optJSONObject("Analytics");
						if (analytics != null) {
							if (analytics.has("Settings")) {
								JSONObject   settings = analytics.optJSONObject("Settings");
								if (settings != null) {
									// Searches the whole serialized Settings text, so the word can
									// match any key or value at any depth, not only a top-level
									// field.
									int placeDetectionIndex = settings.toString().indexOf("ParkingSpacesDetection");
									if (placeDetectionIndex >= 0) {
										// The loader is created only at play start, after start
										// has set filePath, which the thread reads when it runs.
										vaLoader = new VALoader();
										vaLoader.start();
									}
								}
							}
						}
					}
				}
				// Reveals the video view, which the constructor hides with alpha 0 until frames
				// actually play.
				textureView.setAlpha( 1 );

				if ( onPlayStartedListener != null )
					onPlayStartedListener.onPlayStarted();
			}
		};
		forpostPlayer.onBufferingStartedListener = new ForpostPlayer.OnBufferingStartedListener() {
			@Override
			public void onBufferingStarted(ForpostPlayer sender, boolean started) {

				if ( onBufferingStartedListener != null )
					onBufferingStartedListener.onBufferingStarted(started);
			}
		};

		textureView = (TextureView)this.mainActivity.findViewById( R.id.flv_surfaceview );
		textureView.setAlpha( 0 );
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void start(final String path, int bufferSizeInKB, int timeout)
	{
		SupportRequestActivity.addLogMessage("CameraPlayer.start: path=" + path + ", bufferSizeInKB=" + bufferSizeInKB + ", timeout=" + timeout);

		started = true;
		filePath = path;
		// Passing null stores a null object and paints the overlay fully transparent, so shapes
		// from the previous stream disappear.
		if (vaObject != null)
			drawVA(null);
		// Below API level 18 the player is never started and the video view is hidden.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			String filePathHLS = path.replace("/rtsp/", "/hls/");
			mainActivity.findViewById( R.id.flv_surfaceview ).setVisibility( View.GONE );
		}
        else {
			if (forpostPlayer != null)
				forpostPlayer.start(path, bufferSizeInKB, timeout);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void stop()
	{
		SupportRequestActivity.addLogMessage("CameraPlayer.stop: started=" + started);

		if ( started )
		{
			started = false;
			if (forpostPlayer != null) {
				forpostPlayer.stop();
			}
			if (vaLoader != null) {
				// The flag ends the polling loop at its next check, and interrupt wakes the
				// thread; dropping the reference lets the next play start create a fresh loader.
				vaLoader.stopped = true;
				vaLoader.interrupt();
				vaLoader = null;
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	public String getPath()
	{
		return filePath;
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void updateSurfaceView()
	{
		// Calls changeScale with all-zero arguments, which forwards them to the player and then
		// redraws the overlay.
		if (forpostPlayer != null)
			changeScale(0, 0, 0);
	}

	// -----------------------------------------------------------------------------------------------------------------
	protected void resizeVideo( int videoWidth, int videoHeight )
	{
	}

	// callbacks from SurfaceView ///////////////////////////////////////////////////////////////////////////////////////
	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		Log.d("CameraPlayer", "surfaceCreated");
		// A newly created surface has no content, so the stored analytics object is drawn again.
		drawVA(vaObject);
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		
	}

	// -----------------------------------------------------------------------------------------------------------------
	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		drawVA(vaObject);
	}

	// touches //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// -----------------------------------------------------------------------------------------------------------------
	public void changeScale( float scaleFactor, float focusX, float focusY )
	{
		if ( forpostPlayer != null )
			forpostPlayer.changeScale( scaleFactor, focusX, focusY );
		// Redraws after the player's zoom so the shapes match the new video rectangle.
		drawVA(vaObject);
	}

	public void changePos( float distanceX, float distanceY )
	{
		Log.d("", "CameraPlayer.changePos: distanceX=" + distanceX + ", distanceY=" + distanceY);

		if ( forpostPlayer != null )
			forpostPlayer.changePos( distanceX, distanceY );
		drawVA(vaObject);
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void pause( boolean pause )
	{
		if ( forpostPlayer != null )
			forpostPlayer.pause( pause );
	}

	// -----------------------------------------------------------------------------------------------------------------
	public boolean isStarted()
	{
		return started;
	}

	// -----------------------------------------------------------------------------------------------------------------
	public void setMuted( boolean muted )
	{
		if ( forpostPlayer != null )
			forpostPlayer.setMuted( muted );
	}

	// -----------------------------------------------------------------------------------------------------------------
	public boolean getMuted()
	{
		if ( forpostPlayer != null )
			return forpostPlayer.getMuted();
		return false;
	}

	// -----------------------------------------------------------------------------------------------------------------
	public long getDuration()
	{
		if ( forpostPlayer != null )
			return forpostPlayer.getDuration();
		return 0;
	}

	/**
	 * Polling thread that fetches analytics JSON and posts it to the UI thread; it ends when
	 * stopped is set, the response has no body, or any exception occurs.
	 */
	class VALoader extends Thread {
		public volatile boolean stopped = false;
		@Override
		public void run() {
			try {
				// With a null or empty path the thread exits at once without a request.
				if (filePath != null && filePath.length() > 0) {
					String vaFilePath = filePath.replace("/rtsp/", "/va/");
					// Each pass issues a new request straight after the previous one; there is no
					// wait between passes.
					while (!stopped) {
						HttpClient httpclient = new DefaultHttpClient();
						HttpResponse response = httpclient.execute(new HttpGet(vaFilePath));
						HttpEntity entity = response.getEntity();
						// A response with no body ends polling entirely.
						if (entity == null)
							break;

						String jsonData = EntityUtils.toString(entity);
						// Each pass builds its own client and shuts down its connections once the
						// body has been read.
						httpclient.getConnectionManager().shutdown();
						// Invalid JSON throws here; the exception is caught below and ends the
						// thread.
						final JSONObject vaData = new JSONObject(jsonData);
						if (mainActivity != null) {
							mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									drawVA( vaData );
								}
							});
						}
					}
				}
			} catch(Exception e) {
				// Any failure, including network errors, ends the thread after logging.
				SupportRequestActivity.addLogMessage("VALoader: exception=" + e.getMessage());
			}
		}
	}

	/**
	 * Stores the given object and repaints the overlay: clear, then draw parking shapes scaled to
	 * the player's current video rectangle; the loader calls it on the UI thread.
	 */
	public void drawVA(JSONObject vaObject) {
		this.vaObject = vaObject;
		if (forpostPlayer != null) {
			SurfaceView surfaceView = (SurfaceView) mainActivity.findViewById(R.id.va_surfaceview);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			// The visibility check makes this setup run once: show the overlay above the video,
			// give it a transparent format and register the surface callbacks.
			if (surfaceView.getVisibility() != View.VISIBLE) {
				surfaceView.setVisibility(View.VISIBLE);
				surfaceView.setZOrderOnTop(true);
				surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
				surfaceHolder.addCallback(this);
			}
			if (surfaceHolder != null) {
				// lockCanvas gives null while the surface is not ready; nothing is drawn then, and
				// surfaceCreated redraws later.
				Canvas canvas = surfaceHolder.lockCanvas();

				if (canvas != null) {
					// CLEAR mode wipes the whole canvas to transparent, so shapes from the
					// previous frame don't remain.
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					if (this.vaObject != null) {
						Rect videoRect = forpostPlayer.getVideoRect();
						if (videoRect != null) {
							Paint paint = new Paint();
							paint.setStyle(Paint.Style.STROKE);
							paint.setColor(0xffd60af6);
							paint.setStrokeWidth(3);

							int[] pos = new int[2];
							// Moves the video rectangle by the overlay's window position into
							// overlay coordinates; for example, left 100 with the overlay at x 40
							// becomes 60.
							surfaceView.getLocationInWindow(pos);
							videoRect.left -= pos[0];
							videoRect.right -= pos[0];
							videoRect.top -= pos[1];
							videoRect.bottom -= pos[1];

							if (this.vaObject.has("Algorithm")) {
								String algorithm = this.vaObject.optString("Algorithm");
								switch (algorithm) {
									case "ParkingSpacesDetection": {
										JSONArray parkingSpacesDetectionEvents = this.vaObject.optJSONArray("ParkingSpacesDetectionEvents");
										for (int k = 0; parkingSpacesDetectionEvents != null && k < parkingSpacesDetectionEvents.length(); ++k) {
											JSONObject parkingSpacesDetectionEvent = parkingSpacesDetectionEvents.optJSONObject(k);
											{
												JSONArray carsEvent = null;
												if (parkingSpacesDetectionEvent.has("Cars")) {
													try {
														carsEvent = parkingSpacesDetectionEvent.getJSONArray("Cars");
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												if (carsEvent != null) {
													for (int i = 0; i < carsEvent.length(); ++i) {
														JSONArray carArray = carsEvent.optJSONArray(i);

														// Each car is [x, y, width, height] as fractions of
														// the video size; for example, x 0.25 on an
														// 800-pixel-wide rectangle gives 200 pixels from its
														// left edge.
														float left = (float) carArray.optDouble(0) * videoRect.width();
														float top = (float) carArray.optDouble(1) * videoRect.height();
														float width = (float) carArray.optDouble(2) * videoRect.width();
														float height = (float) carArray.optDouble(3) * videoRect.height();
														canvas.drawRect(videoRect.left + left, videoRect.top + top, (videoRect.left + left) + width, (videoRect.top + top) + height, paint);
													}
												}
											}
											{
												JSONArray zonesEvent = null;
												if (parkingSpacesDetectionEvent.has("Zones")) {
													try {
														zonesEvent = parkingSpacesDetectionEvent.getJSONArray("Zones");
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												if (zonesEvent != null) {
													for (int i = 0; i < zonesEvent.length(); ++i) {
														JSONObject zoneObj = zonesEvent.optJSONObject(i);
														if (zoneObj.has("Segments")) {
															JSONArray segments = zoneObj.optJSONArray("Segments");
															for (int j = 0; j < segments.length(); ++j) {
																JSONObject segment = segments.optJSONObject(j);
																// Only segments marked Empty equal to 1 are
																// outlined, in green with a thicker stroke than the
																// car boxes.
																if (segment.has("BoundingRect") && segment.has("Empty")) {
																	int empty = segment.optInt("Empty");
																	if (empty == 1) {
																		JSONArray boundingRect = segment.optJSONArray("BoundingRect");
																		Paint paint2 = new Paint();
																		paint2.setStyle(Paint.Style.STROKE);
																		paint2.setColor(0xff00ff00);
																		paint2.setStrokeWidth(6);

																		// BoundingRect holds four [x, y] corners, each a
																		// fraction of the video size, mapped the same way as
																		// the car boxes.
																		float x0 = videoRect.left + (float) boundingRect.optJSONArray(0).optDouble(0) * videoRect.width();
																		float y0 = videoRect.top + (float) boundingRect.optJSONArray(0).optDouble(1) * videoRect.height();
																		float x1 = videoRect.left + (float) boundingRect.optJSONArray(1).optDouble(0) * videoRect.width();
																		float y1 = videoRect.top + (float) boundingRect.optJSONArray(1).optDouble(1) * videoRect.height();
																		float x2 = videoRect.left + (float) boundingRect.optJSONArray(2).optDouble(0) * videoRect.width();
																		float y2 = videoRect.top + (float) boundingRect.optJSONArray(2).optDouble(1) * videoRect.height();
																		float x3 = videoRect.left + (float) boundingRect.optJSONArray(3).optDouble(0) * videoRect.width();
																		float y3 = videoRect.top + (float) boundingRect.optJSONArray(3).optDouble(1) * videoRect.height();

																		// Joins the four corners in order and returns to the
																		// first, giving a closed quadrilateral even if it is
																		// not axis-aligned.
																		Path path = new Path();
																		path.reset();
																		path.moveTo(x0, y0);
																		path.lineTo(x1, y1);
																		path.lineTo(x2, y2);
																		path.lineTo(x3, y3);
																		path.lineTo(x0, y0);

																		canvas.drawPath(path, paint2);

																		int textNumber = segment.optInt("Count");
																		if (textNumber > 0) {
																			// The text height is half the vertical distance
																			// between corners 0 and 2; with y0 100 and y2 160
																			// the size is 30.
																			float textSize = ((y2 > y0) ? (y2 - y0) : (y0 - y2));
																			textSize *= 0.5f;
																			paint2.setTextSize(textSize);
																			// The width of the single character "1" is what sets
																			// the horizontal centring, whatever the number of
																			// digits.
																			float textWidth = paint2.measureText("1");
																			float textHeight = textSize;
																			// centre of the diagonal between corners 0 and 2
																			float textLeft = ((x2 > x0) ? (x0 + (x2 - x0) / 2.0f) : (x2 + (x0 - x2) / 2.0f)) - textWidth / 2.0f;
																			// Places the baseline half a text height below the
																			// diagonal's midpoint, so the digits sit roughly
																			// centred vertically.
																			float textTop = ((y2 > y0) ? (y0 + (y2 - y0) / 2.0f) : (y2 + (y0 - y2) / 2.0f)) + textHeight / 2.0f;
																			canvas.drawText(Integer.toString(textNumber), textLeft, textTop, paint2);
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
									break;

									default:
										break;
								}
							}
						}
					}

					// Reached only when the lock succeeded, so every locked canvas is posted and
					// released.
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
