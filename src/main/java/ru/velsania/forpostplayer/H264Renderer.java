/*
 * Runs as a thread that takes NAL units from a concurrent queue, feeds them to a MediaCodec
 * decoder and releases the decoded output paced against the wall clock. It picks HEVC when codecID
 * equals FLVPlayer.VIDEO_CODEC_H265 and AVC otherwise. With a surface, frames are rendered
 * straight to it; with a null surface, output images become a Bitmap for onFrameListener, or NV21
 * data queued to yuvConverter when one is set. Other code adds units to nalUnits and sets stopped
 * to end the loop; run calls exec and then always stopDecoder. When bufferSizeInFrames is above
 * zero and the queue runs dry, decoding pauses until the queue refills to that size.
 */
package ru.velsania.forpostplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Используется для последовательного декодирования блоков NALU
 *  с возможностью отображения картинок в заданном окне
 *  */
public class H264Renderer extends Thread {
    /**
     * Inner, non-static exception; exec declares it, and H264RendererLollipop throws it for a
     * MediaCodec.CodecException.
     */
    class MediaCodecCodecException extends Exception  {
        /**
         * Only wraps a text message; exec declares this type so a codec failure can be thrown with
         * readable text.
         */
        public MediaCodecCodecException(String message) {
            super(message);
        }
    }

    /**
     * Every callback in these interfaces is called from inside run or exec, so with start() they
     * fire on the renderer thread, not the UI thread.
     */
    interface OnErrorListener            { void onError(String error); }
    interface OnDebugListener            { void onDebug(String message); }
    interface OnPlayStartedListener      { void onPlayStarted(); }
    interface OnFrameListener            { void onFrame(Bitmap bitmap); }
    interface OnBufferingStartedListener { void onBufferingStarted(boolean isStarted); }

    /**
     * Every listener starts as null, and each call site checks for null first, so leaving any of
     * them unset is allowed.
     */
    public OnErrorListener onErrorListener = null;
    public OnDebugListener onDebugListener = null;
    public OnPlayStartedListener    onPlayStartedListener   = null;
    public OnFrameListener          onFrameListener         = null;
    public OnBufferingStartedListener onBufferingStartedListener = null;

    /**
     * Блок NALU (Nal Unit).
     * Содержит поле data для блока данных.
     * Содержит поле timestamp для таймштампа, используется для отображения видеокадра.
     * */
    public class NALU {
        /**
         * The whole array is copied into one decoder input buffer, so a unit larger than that
         * buffer's capacity makes ByteBuffer.put throw and ends exec.
         */
        byte[] data;
        /**
         * Used as milliseconds: exec multiplies the offset from the first unit by 1000 to get the
         * presentation time in microseconds.
         */
        int timestamp;
    }

    /** Декодер */
    protected MediaCodec decoder = null;

    /**
     * Written only by the exec loop; true while it waits for nalUnits to reach bufferSizeInFrames
     * before decoding again.
     */
    protected boolean isBuffering = false;

    /** Ширина видео */
    protected int width;

    /** Высота видео */
    protected int height;

    /** Признак возникшей ошибки */
    protected boolean error = false;

    /** Признак того, что нужно завершать поток */
    public volatile boolean stopped = false;

    /** Признак того, что первый кадр декодирован */
    protected boolean firstFrameDecoded = false;

    /** Поверхность для вывода видео */
    protected Surface surface;

    /** Преобразователь YUV-данных кадров */
    protected YuvConverter yuvConverter = null;

    /** Активное открытое окно */
    public Activity activity = null;

    /** Размер буфера в блоках NALU */
    public int bufferSizeInFrames = 0;

    /** Продолжительность видео */
    protected long duration = 0;

    /** Идентификатор кодека */
    protected int codecID = 0;

    /** Очередь блоков NALU */
    public ConcurrentLinkedQueue<NALU> nalUnits = new ConcurrentLinkedQueue<>();

    /** Данные SPS */
    protected byte[] sps;

    /** Данные PPS */
    protected byte[] pps;

    /** Конструктор класса*/
    public H264Renderer(Surface mSurface, int width, int height, byte[] sps, byte[] pps, int codecID) {
        // A null surface is allowed and switches exec to the image-output path instead of
        // rendering to a surface.
        this.surface = mSurface;
        this.width   = width;
        this.height  = height;
        this.sps     = sps;
        this.pps     = pps;
        this.codecID = codecID;
    }

    /** Поток обработки изображений. Запускает метод exec */
    public void run() {
        // The local String named error shadows this field, which is why the flag is set later
        // through this.error.
        error = false;
        String error = "";
        ForpostPlayer.addLogMessage("H264Renderer thread started");
        try {
            // exec returns normally only when stopped is set or the thread is interrupted; any
            // exception lands in the catch below.
            exec();
            ForpostPlayer.addLogMessage("H264Renderer thread finished");
        }
        catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            error = sw.toString()+"\nmessage="+e.getMessage();
            ForpostPlayer.addLogMessage("H264Renderer::run: catch exception="+error);
            this.error = true;
        }
        // Runs on both the normal and the exception path, so the codec and any yuvConverter are
        // shut down either way.
        stopDecoder();
        // When stopped is already set, a failure is only logged and onErrorListener is not called.
        if (this.error && onErrorListener != null && !stopped) {
            ForpostPlayer.addLogMessage("H264Renderer::run: error="+error);
            onErrorListener.onError(error);
        }
    }

    /** Декодирование полученных данных потока */
    protected void exec() throws IOException, InterruptedException, MediaCodecCodecException {
        // The same MIME choice is repeated for the format below, so the decoder and its format
        // always agree on the codec.
        decoder = MediaCodec.createDecoderByType((codecID == FLVPlayer.VIDEO_CODEC_H265) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC);
        ForpostPlayer.addLogMessage("Decoder is created");

        MediaFormat format = MediaFormat.createVideoFormat((codecID == FLVPlayer.VIDEO_CODEC_H265) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        ForpostPlayer.addLogMessage("MediaFormat is created: width=" + width + ", height=" + height);

        // ждем, пока поверхность станет готовой, не дольше 5 попыток
        int index = 0;
        // A null surface skips the wait; otherwise there are at most five 500 ms sleeps, about 2.5
        // s, and configure runs even if the surface is still invalid.
        while (surface != null && !surface.isValid() && index < 5) {
            Thread.sleep(500);
            index++;
        }
        ForpostPlayer.addLogMessage("H264Renderer: surface.isValid="+((surface!=null) ? surface.isValid() : "null"));
        // With a null surface the decoder hands back output buffers that the image path reads
        // through getOutputImage.
        decoder.configure(format, surface, null, 0);
        decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        decoder.start();
        if (decoder != null) {
            NALU nalu = null;
            long start = 0, inputTimeMillis = 0, currentTimestamp = 0, firstTimestamp = -1;
            // Thread.interrupted clears the interrupt flag when it reads it, so an interrupt ends
            // the loop only once.
            while (!stopped && !Thread.interrupted()) {
                // Example: with bufferSizeInFrames 25 and 10 queued units, the loop sleeps 100 ms
                // and retries; at 25 it resumes and resets start to 0 so the clock is anchored
                // again.
                if (isBuffering) {
                    if (nalUnits.size() >= bufferSizeInFrames) {
                        isBuffering = false;
                        ForpostPlayer.addLogMessage("H264Renderer: finish buffering");
                        if (onBufferingStartedListener != null)
                            onBufferingStartedListener.onBufferingStarted(false);
                        start = 0; // начинаем работу
                    }
                    else {
                        sleep(100);
                        continue;
                    }
                }
                // A unit that found no free input buffer is kept here and retried on the next
                // pass, so it is never dropped.
                if (nalu == null)
                    nalu = nalUnits.poll();
                // Buffering starts only with an empty queue and a positive bufferSizeInFrames;
                // with 0 the loop keeps polling without pausing. The rest of this pass still
                // drains output.
                if (nalu == null && bufferSizeInFrames > 0 && !isBuffering) {
                    isBuffering = true;
                    ForpostPlayer.addLogMessage("H264Renderer: start buffering");
                    if (onBufferingStartedListener != null)
                        onBufferingStartedListener.onBufferingStarted(true);
                }
                if (onDebugListener != null) onDebugListener.onDebug("NALU is "+((nalu != null) ? "ok" : "null"));

                if (nalu != null) {
                    // The wall clock and the stream time are anchored together.
                    // firstTimestamp is set only once, so output times stay relative to
                    // the very first unit, even across re-buffering.
                    if (start == 0) {
                        // The wall-clock start and the stream timestamp currentTimestamp are taken
                        // together; output pacing measures both sides from this pair.
                        start = System.currentTimeMillis();
                        currentTimestamp = nalu.timestamp;
                        if (firstTimestamp == -1)
                            firstTimestamp = currentTimestamp;
                    }
                    inputTimeMillis = System.currentTimeMillis();
                    // Waits up to 10,000 µs, that is 10 ms; a negative index means no buffer was
                    // free and nalu is kept for the next pass.
                    int inputBufIndex = decoder.dequeueInputBuffer(10000);
                    if (onDebugListener != null)
                        onDebugListener.onDebug("Input buffer index is "+inputBufIndex);
                    if (inputBufIndex >= 0) {
                        // getInputBuffer exists from API 21; older versions index into the
                        // getInputBuffers array.
                        ByteBuffer bytes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? decoder.getInputBuffer(inputBufIndex) : decoder.getInputBuffers()[inputBufIndex];
                        // clear resets position and limit so put writes from offset 0 even if the
                        // buffer held earlier data.
                        bytes.clear();
                        bytes.put(nalu.data, 0, nalu.data.length);
                        // Example: firstTimestamp 5000 and a unit at 5040 give a presentation time
                        // of 40 × 1000 = 40000 µs.
                        decoder.queueInputBuffer(inputBufIndex, 0, nalu.data.length, (nalu.timestamp - firstTimestamp)*1000, 0);
                        ForpostPlayer.addLogMessage("queueInputBuffer: index="+inputBufIndex+", presenationTimeUs="+((nalu.timestamp - firstTimestamp)*1000));
                        nalu = null;
                    }
                }
                // BufferInfo is created only on API 16 and later; earlier versions get
                // INFO_TRY_AGAIN_LATER, so output is never dequeued.
                MediaCodec.BufferInfo info = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? new MediaCodec.BufferInfo() : null;
                // A timeout of 0 makes this a non-blocking poll, so the loop goes straight back to
                // feeding input.
                int outputBufIndex = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (info != null)) ? decoder.dequeueOutputBuffer(info, 0) : MediaCodec.INFO_TRY_AGAIN_LATER;
                if (onDebugListener != null)
                    onDebugListener.onDebug("Output buffer index is "+outputBufIndex);
                // An index of zero or more can only come from the API 16+ branch, so info is not
                // null anywhere inside this block.
                if (outputBufIndex >= 0) {
                    if (surface == null) {
                        // getOutputImage needs API 21; on older versions image stays null and the
                        // buffer is only released.
                        Image image = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? decoder.getOutputImage(outputBufIndex) : null;
                        if (image != null) {
                            if (yuvConverter == null) {
                                // The decoded YUV_420_888 image is flattened to bytes and
                                // converted to an RGB Bitmap using activity.
                                byte[] yuvBytes = ImageUtil.YUV_420_888toBytes(image);
                                Bitmap bmp = ImageUtil.YUV_toRGB(yuvBytes, image.getWidth(), image.getHeight(), activity);
                                long t1 = System.currentTimeMillis();
                                long deltaDuration = 0;
                                long t2 = System.currentTimeMillis();
                                if (info.presentationTimeUs >= 0) {
                                    // Example: a pts of 2,000,000 µs is 2000 ms; with
                                    // currentTimestamp − firstTimestamp = 1000, deltaDuration is
                                    // 1000, and if 600 ms passed since start the thread sleeps 400
                                    // ms.
                                    deltaDuration = info.presentationTimeUs / 1000 - (currentTimestamp - firstTimestamp);
                                    duration = info.presentationTimeUs / 1000;
                                }
                                long currentTimeMillis = System.currentTimeMillis();
                                long deltaTime = currentTimeMillis - start;
                                long differenceInMillis = deltaDuration - deltaTime;
                                try {
                                    if (differenceInMillis > 0)
                                        Thread.sleep(differenceInMillis);
                                } catch (InterruptedException e) {
                                    ForpostPlayer.addLogMessage("H264Renderer.exec: catch sleep 1 exception");
                                    e.printStackTrace();
                                    // An interrupt during the pacing sleep ends the decoding loop
                                    // through break instead of skipping one frame.
                                    break;
                                }
                                if (onFrameListener != null && bmp != null)
                                    onFrameListener.onFrame(bmp);
                            } else {
                                // With a converter present, the NV21 data and size are only queued
                                // to it; this thread does no pacing or callback on this path.
                                YuvConverter.YuvData yuvData = yuvConverter.createYuvData();
                                yuvData.data = ImageUtil.YUV_420_888toNV21(image);
                                yuvData.imageWidth = image.getWidth();
                                yuvData.imageHeight = image.getHeight();
                                yuvConverter.yuvDataUnits.add(yuvData);
                            }
                        }
                    }
                    else if (surface != null) {
                        if (info != null) {
                            long t1 = System.currentTimeMillis();
                            long deltaDuration = 0;
                            long t2 = System.currentTimeMillis();
                            // A negative pts leaves deltaDuration at 0; elapsed time is never
                            // negative, so the difference is at most 0 and no sleep happens.
                            if (info.presentationTimeUs >= 0) {
                                deltaDuration = info.presentationTimeUs / 1000 - (currentTimestamp - firstTimestamp);
                                duration = info.presentationTimeUs / 1000;
                            }
                            else
                                ForpostPlayer.addLogMessage("currentTimestamp is null");
                            long currentTimeMillis = System.currentTimeMillis();
                            long deltaTime = currentTimeMillis - start;
                            long differenceInMillis = deltaDuration - deltaTime;
                            try {
                                if (differenceInMillis > 0)
                                    Thread.sleep(differenceInMillis);
                            } catch (InterruptedException e) {
                                ForpostPlayer.addLogMessage("H264Renderer.exec: catch sleep 2 exception");
                                e.printStackTrace();
                                break;
                            }
                        }
                        else
                            ForpostPlayer.addLogMessage("info is null");
                    }
                    // On the surface path only a non-empty buffer is rendered; an empty one is
                    // released without drawing.
                    if (surface != null)
                        decoder.releaseOutputBuffer(outputBufIndex, (info.size > 0));
                    else
                        decoder.releaseOutputBuffer(outputBufIndex, 0);
                    // Fires onPlayStarted once per renderer, on the first output buffer that has
                    // data.
                    if (info.size > 0 && !firstFrameDecoded) {
                        firstFrameDecoded = true;
                        ForpostPlayer.addLogMessage("H264Renderer: first frame decoded");
                        if (onPlayStartedListener != null)
                            onPlayStartedListener.onPlayStarted();
                    }
                }
                else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Only logged; the loop changes nothing when the output buffer set changes.
                    ForpostPlayer.addLogMessage("decoder output buffers have changed.");
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The new output format is read only to be logged.
                    MediaFormat newFormat = decoder.getOutputFormat();
                    ForpostPlayer.addLogMessage("decoder output format has changed to " + newFormat);
                }
            }
            // Calling Thread.interrupted inside this log text clears the interrupt flag again.
            ForpostPlayer.addLogMessage("H264Renderer.exec: after while: stopped="+stopped+", Thread.interrupted()="+Thread.interrupted());
        }
    }

    /** Прекращает работу с декодером */
    public void stopDecoder() {
        // stop and release are caught separately, so release is still tried when stop throws;
        // setting decoder to null makes later calls skip this block.
        if (decoder != null) {
            ForpostPlayer.addLogMessage("decoder.stop");
            try {
                decoder.stop();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String error = sw.toString() + "\nmessage=" + e.getMessage();
                ForpostPlayer.addLogMessage("H264Renderer::run: error=" + error);
            }
            ForpostPlayer.addLogMessage("decoder.release");
            try {
                decoder.release();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String error = sw.toString() + "\nmessage=" + e.getMessage();
                ForpostPlayer.addLogMessage("H264Renderer::run: error=" + error);
            }
            decoder = null;
        }
        // The converter thread is first asked to end through its stopped flag, given up to 3 s to
        // finish, and interrupted only if it is still alive after that.
        if (yuvConverter != null) {
            yuvConverter.stopped = true;
            try {
                ForpostPlayer.addLogMessage("H264Renderer.stopDecoder: before yuvConverter.join");
                yuvConverter.join(3000);
                ForpostPlayer.addLogMessage("H264Renderer.stopDecoder: after yuvConverter.join");
            }
            catch (InterruptedException e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String error = sw.toString()+"\nmessage="+e.getMessage();
                ForpostPlayer.addLogMessage("H264Renderer.stopDecoder: "+error);
            }
            if (!yuvConverter.isInterrupted() && yuvConverter.isAlive()) {
                ForpostPlayer.addLogMessage("H264Renderer.stopDecoder: yuvConverter.interrupt");
                yuvConverter.interrupt();
            }
            yuvConverter = null;
        }
    }

    /** Создает и возвращает новый объект класса NALU */
    public NALU createNALU() { return new NALU(); }

    /**
     * True after exec threw; run sets it back to false each time it starts.
     */
    public boolean isError() { return error; }

    /**
     * The last output presentation time in milliseconds, updated only when an output buffer with a
     * non-negative pts is dequeued.
     */
    public long getDuration() { return duration; }


    /**
     * Takes the newest image from an ImageReader and closes it, so the reader gets its buffer
     * back.
     */
    private static class ImageListener implements ImageReader.OnImageAvailableListener {
        public H264Renderer renderer;

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            try {
                Log.d("newFrame", "img");
                // acquireLatestImage skips older queued images and returns null when none is
                // available.
                Image img = imageReader.acquireLatestImage();
                if (null != img) {
                    try {
                        Image.Plane[] planes = img.getPlanes();
                        int w = img.getWidth();
                        int h = img.getHeight();
                    } catch (Exception e) {
                        Log.d("Encoding Error", e.getMessage());
                    }
                    // Closing the image returns it to the reader; without this the reader stops
                    // delivering new images once its image limit is reached.
                    if (null != img)
                        img.close();
                }
            } catch (Exception e) {
                Log.d("Unknown Error", e.getMessage());
            }

        }
    }
}
