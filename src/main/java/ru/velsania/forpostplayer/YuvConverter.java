package ru.velsania.forpostplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Преобразует YUV-данные кадров (NV21) в картинки Bitmap в отдельном потоке
 *  и передает их слушателю onFrameListener декодера
 *  */
public class YuvConverter extends Thread {

    /**
     * Кадр в формате NV21.
     * Содержит поле data для данных кадра и поля imageWidth, imageHeight для его размеров.
     * */
    public class YuvData {
        byte[] data;
        int imageWidth;
        int imageHeight;
    }

    /** Очередь кадров */
    public ConcurrentLinkedQueue<YuvData> yuvDataUnits = new ConcurrentLinkedQueue<>();

    /** Признак того, что нужно завершать поток */
    public volatile boolean stopped = false;

    /** Декодер, слушателю которого передаются картинки */
    protected H264Renderer renderer;

    /** Конструктор класса*/
    public YuvConverter(H264Renderer renderer) {
        this.renderer = renderer;
    }

    /** Создает и возвращает новый объект класса YuvData */
    public YuvData createYuvData() { return new YuvData(); }

    /** Поток преобразования кадров */
    public void run() {
        ForpostPlayer.addLogMessage("YuvConverter thread started");
        // One stream serves every frame; reset() before each compression keeps the previous
        // frame's bytes out of the next JPEG.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Stopping or interrupting ends the loop, and any frames still queued are dropped.
        while (!stopped && !isInterrupted()) {
            YuvData yuvData = yuvDataUnits.poll();
            if (yuvData == null) {
                try {
                    // An empty queue is polled again every 10 ms, so a set stopped flag is seen
                    // within about that time; an interrupt during the sleep ends the thread.
                    sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            // YuvImage takes NV21 and compresses it to JPEG, which BitmapFactory decodes to RGB.
            jpeg.reset();
            YuvImage yuvImage = new YuvImage(yuvData.data, ImageFormat.NV21, yuvData.imageWidth, yuvData.imageHeight, null);
            // A frame that fails to compress is skipped. Quality is 90 on the 0-100 JPEG scale.
            if (!yuvImage.compressToJpeg(new Rect(0, 0, yuvData.imageWidth, yuvData.imageHeight), 90, jpeg))
                continue;
            Bitmap bmp = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
            // The listener is read at each frame, as the renderer does.
            H264Renderer.OnFrameListener listener = renderer.onFrameListener;
            // decodeByteArray gives null for data it cannot decode; such frames are not passed on.
            if (listener != null && bmp != null)
                listener.onFrame(bmp);
        }
        ForpostPlayer.addLogMessage("YuvConverter thread finished");
    }
}
