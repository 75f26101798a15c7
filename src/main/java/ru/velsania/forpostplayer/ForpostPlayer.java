package ru.velsania.forpostplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.StrictMode;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Класс ForpostPlayer.
 * Используется для проигрывания видеопотока.
 *
 * Пример:
 *
 * <SurfaceView
 * android:id="@+id/surfaceView"
 * android:layout_width="fill_parent"
 * android:layout_height="fill_parent"
 * android:visibility="gone"/>
 *
 * private ForpostPlayer forpostPlayer = null;
 * ...
 *
 * surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
 * forpostPlayer = new ForpostPlayer(surfaceView, SQUARE_VIEW.this, true);
 * forpostPlayer.onReadyListener = new ForpostPlayer.OnReadyListener() {
 *      @Override
 *      public void onReady(ForpostPlayer forpostPlayer) {
 *          runOnUiThread(new Runnable() {
 *              @Override
 *              public void run() {
 *                  surfaceView.setVisibility(View.VISIBLE);
 *              }
 *          });
 *          forpostPlayer.setMuted(false);
 *          forpostPlayer.start(URL, -1, -1);
 *      }
 * };
 *
 *
 */
public class ForpostPlayer implements SurfaceHolder.Callback  {
    /**
     * Callback for the shared static log; it is called from addLogMessage on whatever thread
     * logged the message, and it receives the untruncated text.
     */
    public interface OnAddLogMessageListener {
         void onAddLogMessage(String message); /** Возникает при вызове addLogMessage */
    }

    /**
     * Called through FLVPlayer's ready callback. It may come off the UI thread, which is why the
     * class example wraps view changes in runOnUiThread.
     */
    public interface OnReadyListener {
        void onReady(ForpostPlayer forpostPlayer); /** Возникает, когда становится возможным использование плеера */
    }

    public interface OnErrorListener         {
        void onError(ForpostPlayer forpostPlayer, String error);   /** Возникает, когда в работе плеера случается какая-либо ошибка */
    }

    public interface OnPlayStartedListener   {
        void onPlayStarted(ForpostPlayer forpostPlayer);    /** Возникает, когда в потоке появляется первый кадр */
    }

    public interface OnFrameListener         {
        void onFrame(ForpostPlayer forpostPlayer, Bitmap frame);   /** Возникает, когда в потоке появляется новый кадр */
    }

    public interface OnBufferingStartedListener             {
        void onBufferingStarted(ForpostPlayer forpostPlayer, boolean isStarted);   /** Возникает в момент начала буферизации и в момент ее окончания */
    }

    /**
     * Listener fields are public and are read at the moment each event fires. Assigning them after
     * construction takes effect for later events.
     */
    public   OnReadyListener         onReadyListener         = null;
    public   OnErrorListener         onErrorListener         = null;
    public   OnPlayStartedListener   onPlayStartedListener   = null;
    public   OnFrameListener         onFrameListener         = null;
    public   OnBufferingStartedListener   onBufferingStartedListener = null;
    private  FLVPlayer       flvPlayer  = null;
    private  boolean         started    = false;
    private  String          filePath   = null;
    /**
     * This flag is static, so it is shared by all instances. Each constructor overwrites it: the
     * view-based ones force it to true, and the Context ones take it from the argument.
     */
    public   static boolean  debugLog   = false;
    private  float           scaleFactor = 1;
    public   int             tag        = -1;

    /**
     * This log is static and shared by all players. addLogMessage caps it at 500 entries and
     * guards it with synchronized(logMessages); readers of getLogMessages should lock the same
     * object.
     */
    public static ArrayList<String> logMessages = new ArrayList<>(); /** Лог сообщений, возникающих внутри плеера */
    public static OnAddLogMessageListener onAddLogMessageListener = null; /** Используется, чтобы среагировать на сообщения лога в программе */

    /** ForpostPlayer constructor */
    public ForpostPlayer(SurfaceView surfaceView, Activity activity) {
        // createFlvPlayer must run before init, because init dereferences flvPlayer. The listener
        // wiring is in place before FLVPlayer can raise any event.
        debugLog = true;
        createFlvPlayer();
        flvPlayer.init(activity, surfaceView, false);
    }

    /** ForpostPlayer constructor */
    public ForpostPlayer(SurfaceView surfaceView, Activity activity, boolean isMuted) {
        debugLog = true;
        createFlvPlayer();
        flvPlayer.init(activity, surfaceView, isMuted);
    }

    /** ForpostPlayer constructor */
    public ForpostPlayer(TextureView textureView, Activity activity) {
        debugLog = true;
        createFlvPlayer();
        flvPlayer.init(activity, textureView, false);
    }

    /** ForpostPlayer constructor */
    public ForpostPlayer(TextureView textureView, Activity activity, boolean isMuted) {
        debugLog = true;
        createFlvPlayer();
        flvPlayer.init(activity, textureView, isMuted);
    }

    /** ForpostPlayer constructor */
    public ForpostPlayer(Context context, boolean debugLog, boolean isMuted) {
        // With no activity, this constructor renders into an off-screen SurfaceView that it
        // creates itself; frames reach callers through onFrameListener.
        ForpostPlayer.debugLog = debugLog;
        createFlvPlayer();
        flvPlayer.init(null, new SurfaceView(context), isMuted);
    }

    /** ForpostPlayer constructor */
    public ForpostPlayer(Context context, boolean debugLog) {
        ForpostPlayer.debugLog = debugLog;
        createFlvPlayer();
        flvPlayer.init(null, new SurfaceView(context), false);
    }

    /** Устанавливает размер окна видео */
    public void setSize(int width, int height) {
        // This goes straight to flvPlayer.surfaceView without a null check, so a player built on a
        // TextureView depends on what FLVPlayer keeps in that field.
        flvPlayer.surfaceView.getHolder().setFixedSize(width, height);
    }

    /** Возвращает ширину окна видео (для Surface) */
    public int getVideoWidth() {
        return flvPlayer.getVideoWidth();
    }

    /** Возвращает высоту окна видео (для Surface) */
    public int getVideoHeight() {
        return flvPlayer.getVideoHeight();
    }

    /** Возвращает SurfaceView окно */
    public SurfaceView getSurfaceView() {
        return flvPlayer.surfaceView;
    }

    /** Возвращает TextureView окно */
    public TextureView getTextureView() {
        return flvPlayer.textureView;
    }

    /**
     * Возвращает true, если поток был запущен и не был остановлен
     */
    public boolean isStarted() {
        return started;
    }

    /** Включает и выключает звук */
    public void setMuted(boolean flag) {
        flvPlayer.setMuted(flag);
    }

    /** Возвращает true, если звук был выключен */
    public boolean getMuted() {
        return flvPlayer.getMuted();
    }

    /** Возвращает продолжительность видео в милисекундах */
    public long getDuration() {
        return flvPlayer.getDuration();
    }

    /** Возвращает true, если на паузе */
    public boolean isPaused() {
        // Without a reader, the player reports itself as paused, so "not started" and "stopped"
        // both read as paused.
        FLVPlayer.FLVReader flvReader = null;
        if (flvPlayer!=null)
            flvReader = flvPlayer.getFlvReader();
        if (flvReader!=null)
            return flvReader.paused;
        else
            return true;
    }

    /**
     * Запускает плеер.
     * URL-адрес потока задается в параметре filePath.
     * bufferSizeInKB задает размер буфера видео (0 - без буферизации).
     */
    public void start(String filePath, int bufferSizeInKB)       {
        start(filePath, bufferSizeInKB, -1);
    }

    /**
     * Запускает плеер.
     * URL-адрес потока задается в параметре filePath.
     * bufferSizeInKB задает размер буфера видео (0 - без буферизации).
     * timeout задает таймаут подключения и чтения в миллисекундах (если меньше 0, остается прежний).
     */
    public void start(String filePath, int bufferSizeInKB, int timeout)       {
        // The started flag is set before the null check on flvPlayer, so isStarted can be true
        // even when nothing was started.
        started       = true;
        this.filePath = filePath;
        // A factor of 0 drives the product below 1, which is clamped to 1. This resets any zoom
        // before a new stream starts.
        changeScale(0,0,0);
        if (flvPlayer != null)
            this.flvPlayer.start(filePath, true, bufferSizeInKB, timeout);
    }

    /** Останавливает плеер */
    public void stop()       {
        addLogMessage("ForpostPlayer.stop: started="+started);
        // stop is idempotent. A second call, or a call before start, only logs.
        if (started) {
            started = false;
            if (flvPlayer != null)
                this.flvPlayer.stop();
        }
    }

    /** Ставит плеер на паузу или снимает с паузы */
    public void pause(boolean flag)       {
        if (flvPlayer != null)
            this.flvPlayer.pause(flag);
    }

    /**
     * These empty callbacks are never registered in this class; surface lifecycle is left to
     * FLVPlayer.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { }

    /** Возвращает URL потока */
    public String getPath() {
        return filePath;
    }

    /** Проверяет доступность указанного ресурса */
    public static boolean checkStreamer(String path) {
        boolean result = false;
        if (path != null && path.length() > 0) {
            // The network call below runs on the caller's thread. This replaces the thread's
            // StrictMode policy with permitAll for the rest of that thread's life, not only for
            // this call.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            int start = path.indexOf("://");
            if (start >= 0) {
                start += 3;
                int index = path.substring(start).indexOf("/");
                if (index >= 0) {
                    String host = path.substring(0, start + index);
                    addLogMessage("checkStreamer: host=" + host);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(host + "/crossdomain.xml");
                    try {
                        // запрос на сервер, из ответа берется содержимое
                        HttpEntity resEntity = httpClient.execute(request).getEntity();
                        if (resEntity != null) {
                            // EntityUtils.toString consumes the entity. Any non-null entity counts
                            // as reachable, whatever the HTTP status code was.
                            addLogMessage("checkStreamer: response=" + EntityUtils.toString(resEntity)); // content will be consume only once
                            result = true;
                        }
                    } catch (Exception e) {
                        addLogMessage("checkStreamer: error=" + e.getMessage());
                        result = false;
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        }
        return result;
    }

    /** Возвращает лог сообщений, возникающих внутри плеера */
    public static ArrayList<String> getLogMessages() {
        return logMessages;
    }

    /** Сбрасывает коэффициент масштабирования
     * для того, чтобы привести размеры окна видео в первоначальный вид
     */
    public void updateSurfaceView() {
        if (flvPlayer != null)
            changeScale(0,0,0);
    }

    /** Возвращает true, если плеер готов к дальнейшей работе */
    public boolean isOK() {
        boolean result = false;
        if (flvPlayer != null)
            result = flvPlayer.isOK();
        return result;
    }

    /** Изменяет коэффициент масштабирования окна видео и изменяет размеры окна.
     * Коэффициент не может стать меньше 1.
     */
    public void changeScale(float mScaleFactor, float focusX, float focusY) {
        // The scale is cumulative: the new factor multiplies the stored one. With scaleFactor 2
        // and a pinch of 1.5, the result is 3, while any product below 1 becomes 1. The stored
        // value is updated even when flvPlayer is null.
        float scale = scaleFactor * mScaleFactor;
        if (scale < 1) {
            scale        = 1;
        }
        if (flvPlayer != null)
            flvPlayer.changeScale(scale, focusX, focusY);
        scaleFactor = scale;
    }

    /**
     * Сдвигает сцену
     * */
    public void changePos(float distanceX, float distanceY){
        addLogMessage("CameraPlayer.changePos: distanceX="+distanceX+", distanceY="+distanceY);
        if (flvPlayer != null)
            flvPlayer.changePos(distanceX, distanceY);
    }

    /** Осуществляет логгирование событий, возникающих внутри работы плеера */
    public static void addLogMessage(String str) {
        if (debugLog) {
            Log.d("FORPOST", str);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            synchronized (logMessages) {
                // When the log is full, the oldest entry is removed first so the list stays at
                // 500. remove(0) on an ArrayList is O(n) per message.
                if (logMessages.size() >= 500)
                    logMessages.remove(0);
                // Entries are truncated to 511 characters, since substring(0, 511) excludes index
                // 511. The timestamp uses '-' between the time fields.
                logMessages.add(simpleDateFormat.format(new Date()) + " - " + (str.length() > 512 ? str.substring(0, 512 - 1) : str));
            }
            if (onAddLogMessageListener != null)
                onAddLogMessageListener.onAddLogMessage(str);
        }
    }

    /** Создает объект класса FLVPlayer внутри плеера */
    protected void createFlvPlayer() {
        // The outer instance is captured so that each adapter below can pass it to the public
        // listeners. Each adapter reads the listener field at event time and skips the call if it
        // is null.
        final ForpostPlayer forpostPlayer = this;
        flvPlayer = new FLVPlayer();
        flvPlayer.onReadyListener = new FLVPlayer.OnReadyListener() {
            @Override
            public void onReady() {
                if (onReadyListener != null)
                    onReadyListener.onReady(forpostPlayer);
            }
        };
        flvPlayer.onErrorListener = new FLVPlayer.OnErrorListener() {
            @Override
            public void onError(String error) {
                if (onErrorListener != null)
                    onErrorListener.onError(forpostPlayer, error);
            }
        };
        flvPlayer.onPlayStartedListener = new FLVPlayer.OnPlayStartedListener() {
            @Override
            public void onPlayStarted() {
                if (onPlayStartedListener != null)
                    onPlayStartedListener.onPlayStarted(forpostPlayer);
            }
        };
        flvPlayer.onFrameListener = new FLVPlayer.OnFrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                if (onFrameListener != null)
                    onFrameListener.onFrame(forpostPlayer, bitmap);
            }
        };
        flvPlayer.onBufferingStartedListener = new FLVPlayer.OnBufferingStartedListener() {
            @Override
            public void onBufferingStarted(boolean isStarted)   {
                if (onBufferingStartedListener != null)
                    onBufferingStartedListener.onBufferingStarted(forpostPlayer, isStarted);
            }
        };
    }

    /** Возвращает прямоугольник области видео */
    public Rect getVideoRect() {
        // Returns null instead of an empty Rect when there is no FLVPlayer.
        return (flvPlayer != null) ? flvPlayer.getVideoRect() : null;
    }

    /** Возвращает true, если данный поток не содержит видео данных */
    public boolean isAudio() {
        boolean result = false;
        if (flvPlayer != null)
            result = flvPlayer.isAudio();
        return result;
    }

    /** Возвращает версию плеера */
    static public String getVersion() { return "4.0.1"; }
}
