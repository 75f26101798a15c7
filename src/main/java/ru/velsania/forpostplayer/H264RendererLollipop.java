package ru.velsania.forpostplayer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;

/** Декодирование блоков NALU для Android 5.0 (API 21) и выше.
 *  Цикл декодирования наследуется от H264Renderer; ошибки кодека
 *  (MediaCodec.CodecException, есть только с API 21) передаются как MediaCodecCodecException
 *  */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class H264RendererLollipop extends H264Renderer {

    /** Конструктор класса*/
    public H264RendererLollipop(Surface mSurface, int width, int height, byte[] sps, byte[] pps, int codecID) {
        super(mSurface, width, height, sps, pps, codecID);
    }

    /** Декодирование полученных данных потока */
    @Override
    protected void exec() throws IOException, InterruptedException, MediaCodecCodecException {
        // MediaCodec.CodecException exists only from API 21, so it is caught only in this subclass
        // and turned into the checked MediaCodecCodecException.
        try {
            super.exec();
        }
        catch (MediaCodec.CodecException e) {
            // The codec's diagnostic text goes into the message, which run() passes to onError.
            MediaCodecCodecException exception = new MediaCodecCodecException("MediaCodec.CodecException: "
                    + e.getDiagnosticInfo() + ", isTransient=" + e.isTransient() + ", isRecoverable=" + e.isRecoverable());
            // initCause keeps the codec exception and its stack trace as the cause; it can be set
            // only once per exception.
            exception.initCause(e);
            throw exception;
        }
    }
}
