package ru.velsania.forpostplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Build;

import java.nio.ByteBuffer;

/** Преобразования кадров YUV_420_888 (android.media.Image) в массивы байт и картинки */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class ImageUtil {

    /** Возвращает кадр как планарный I420: плоскость Y, затем U, затем V, без выравнивания строк */
    public static byte[] YUV_420_888toBytes(Image image) {
        return toBytes(image, false);
    }

    /** Возвращает кадр в формате NV21: плоскость Y, затем чередующиеся V и U */
    public static byte[] YUV_420_888toNV21(Image image) {
        return toBytes(image, true);
    }

    private static byte[] toBytes(Image image, boolean nv21) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Chroma planes are half size, rounded up. A 5x3 frame has 3x2 chroma samples, so the
        // buffer is 15 + 2 * 6 = 27 bytes.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        Image.Plane[] planes = image.getPlanes();
        byte[] out = new byte[width * height + 2 * chromaWidth * chromaHeight];
        copyPlane(planes[0], width, height, out, 0, 1);
        if (nv21) {
            // NV21 puts V first. V goes to the even offsets after the Y plane and U to the odd
            // ones, each written with step 2.
            copyPlane(planes[2], chromaWidth, chromaHeight, out, width * height, 2);
            copyPlane(planes[1], chromaWidth, chromaHeight, out, width * height + 1, 2);
        } else {
            copyPlane(planes[1], chromaWidth, chromaHeight, out, width * height, 1);
            copyPlane(planes[2], chromaWidth, chromaHeight, out, width * height + chromaWidth * chromaHeight, 1);
        }
        return out;
    }

    /**
     * Преобразует кадр I420 (результат YUV_420_888toBytes) в картинку ARGB_8888 (BT.601).
     * Если activity задано, картинка получает плотность его экрана.
     * Возвращает null, если данных меньше, чем нужно для кадра.
     */
    public static Bitmap YUV_toRGB(byte[] yuv, int width, int height, Activity activity) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int uStart = width * height;
        int vStart = uStart + chromaWidth * chromaHeight;
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < vStart + chromaWidth * chromaHeight)
            return null;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            // Each chroma sample covers a 2x2 block of pixels, so rows and columns are halved.
            int chromaRow = (row / 2) * chromaWidth;
            for (int col = 0; col < width; col++) {
                int y = (yuv[row * width + col] & 0xFF) - 16;
                int u = (yuv[uStart + chromaRow + col / 2] & 0xFF) - 128;
                int v = (yuv[vStart + chromaRow + col / 2] & 0xFF) - 128;
                if (y < 0)
                    y = 0;
                // Fixed point with 10 fractional bits: 1.164 = 1192/1024, and so on.
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // r, g and b carry 10 fractional bits, so their integer part is bits 10..17.
                // Shifting left 6 for red, right 2 for green and right 10 for blue moves it into
                // bits 16..23, 8..15 and 0..7.
                argb[row * width + col] = 0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
            }
        }
        if (activity != null)
            return Bitmap.createBitmap(activity.getResources().getDisplayMetrics(), argb, width, height, Bitmap.Config.ARGB_8888);
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Ограничивает значение цвета (с 10 дробными битами) диапазоном 0..255 */
    private static int clamp(int value) {
        // 262143 is 2^18 - 1, whose top 8 of 18 bits give 255.
        return (value < 0) ? 0 : ((value > 262143) ? 262143 : value);
    }

    /**
     * Копирует плоскость кадра в out, начиная с offset, через каждые step байт.
     * Строки плоскости идут через rowStride байт, пиксели строки через pixelStride байт.
     */
    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // Reads use absolute positions counted from the buffer's current position, so the buffer's
        // own position is left unchanged.
        int start = buffer.position();
        for (int row = 0; row < height; row++) {
            int pos = start + row * rowStride;
            for (int col = 0; col < width; col++) {
                out[offset] = buffer.get(pos);
                pos += pixelStride;
                offset += step;
            }
        }
    }
}
