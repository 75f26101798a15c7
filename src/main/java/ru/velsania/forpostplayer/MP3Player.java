package ru.velsania.forpostplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Используется для последовательного декодирования аудиоблоков (MP3 или AAC)
 *  и их воспроизведения через AudioTrack
 *  */
public class MP3Player extends Thread {

    /**
     * Аудиоблок.
     * Содержит поле data: тело аудиотега FLV без первого байта.
     * Содержит поле timestamp для таймштампа в миллисекундах.
     * */
    public class Sample {
        /**
         * For AAC the first byte is the AACPacketType: 0 is the AudioSpecificConfig, 1 is a raw
         * frame. For MP3 the whole array is the frame.
         */
        byte[] data;
        int timestamp;
    }

    /** Очередь аудиоблоков */
    public ConcurrentLinkedQueue<Sample> samples = new ConcurrentLinkedQueue<>();

    /** Пока true, аудио не выводится (видео буферизуется) */
    public volatile boolean isBuffering = false;

    /** Признак того, что нужно завершать поток */
    public volatile boolean stopped = false;

    /** Признак выключенного звука */
    protected volatile boolean muted = false;

    /** Частота дискретизации */
    protected int sampleRate;

    /** Количество каналов */
    protected int channels;

    /** Идентификатор аудиокодека (FLVPlayer.AUDIO_CODEC_MP3 или FLVPlayer.AUDIO_CODEC_AAC) */
    protected int codecID;

    /** Декодер */
    protected MediaCodec decoder = null;

    /** Вывод звука */
    protected volatile AudioTrack audioTrack = null;

    /** Конструктор класса*/
    public MP3Player(int sampleRate, int channels, int codecID) {
        this.sampleRate = sampleRate;
        this.channels   = channels;
        this.codecID    = codecID;
    }

    /** Создает и возвращает новый объект класса Sample */
    public Sample createSample() { return new Sample(); }

    /** Включает и выключает звук, не останавливая воспроизведение */
    public void setMuted(boolean isMuted) {
        muted = isMuted;
        // The field is read once into a local, since the playback thread can replace or clear it
        // meanwhile.
        AudioTrack track = audioTrack;
        if (track != null)
            setVolume(track);
    }

    /** Возвращает true, если звук выключен */
    public boolean getMuted() { return muted; }

    /** Поток воспроизведения звука. Запускает метод exec */
    public void run() {
        ForpostPlayer.addLogMessage("MP3Player thread started");
        try {
            exec();
            ForpostPlayer.addLogMessage("MP3Player thread finished");
        }
        catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ForpostPlayer.addLogMessage("MP3Player::run: catch exception="+sw.toString()+"\nmessage="+e.getMessage());
        }
        // Runs after a normal end and after any caught Exception, so the decoder and track are
        // freed either way.
        release();
    }

    /** Декодирование аудиоблоков и вывод PCM */
    protected void exec() throws IOException, InterruptedException {
        // Codec ID 10 selects AAC; any other value falls back to MP3.
        String mime = (codecID == FLVPlayer.AUDIO_CODEC_AAC) ? MediaFormat.MIMETYPE_AUDIO_AAC : MediaFormat.MIMETYPE_AUDIO_MPEG;
        decoder = MediaCodec.createDecoderByType(mime);
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channels);
        ForpostPlayer.addLogMessage("MP3Player: decoder " + mime + ", sampleRate=" + sampleRate + ", channels=" + channels);
        decoder.configure(format, null, null, 0);
        decoder.start();
        createAudioTrack(sampleRate, channels);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] pcm = new byte[0];
        Sample sample = null;
        // stopped and interruption are checked once per pass. A pass can block up to 10 ms on each
        // dequeue, and longer in audioTrack.write.
        while (!stopped && !isInterrupted()) {
            if (isBuffering) {
                // While buffering nothing is polled, so samples pile up in the queue and play once
                // buffering ends.
                sleep(100);
                continue;
            }
            // A sample that could not be queued, because no input buffer was free, is kept and
            // retried on the next pass.
            if (sample == null)
                sample = samples.poll();
            if (sample != null) {
                // Waits up to 10 ms for a free input buffer; the timeout is in microseconds.
                int inputBufIndex = decoder.dequeueInputBuffer(10000);
                if (inputBufIndex >= 0) {
                    ByteBuffer bytes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? decoder.getInputBuffer(inputBufIndex) : decoder.getInputBuffers()[inputBufIndex];
                    int offset = 0;
                    int flags = 0;
                    // The AAC packet type byte is not passed to the decoder; the AudioSpecificConfig
                    // goes in as codec config data.
                    if (codecID == FLVPlayer.AUDIO_CODEC_AAC && sample.data.length > 0) {
                        offset = 1;
                        if (sample.data[0] == 0)
                            flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                    }
                    // For AAC the size is one less than the data length. An empty array is queued
                    // with size 0.
                    int size = sample.data.length - offset;
                    // clear resets position and limit so put writes from the buffer start, which
                    // matches the offset 0 passed to queueInputBuffer.
                    bytes.clear();
                    bytes.put(sample.data, offset, size);
                    // Timestamps go from milliseconds to the microseconds MediaCodec expects; the
                    // long multiply keeps large values from overflowing int.
                    decoder.queueInputBuffer(inputBufIndex, 0, size, sample.timestamp * 1000L, flags);
                    sample = null;
                }
            }
            int outputBufIndex = decoder.dequeueOutputBuffer(info, 10000);
            if (outputBufIndex >= 0) {
                // Empty buffers and codec config output carry no PCM, but they are still released
                // below.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer bytes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? decoder.getOutputBuffer(outputBufIndex) : decoder.getOutputBuffers()[outputBufIndex];
                    // The PCM array only grows, so it is reused across frames.
                    if (pcm.length < info.size)
                        pcm = new byte[info.size];
                    bytes.position(info.offset);
                    bytes.get(pcm, 0, info.size);
                    // In the stream mode write blocks until the track takes the data, which paces
                    // the loop by the audio clock.
                    audioTrack.write(pcm, 0, info.size);
                }
                // Every dequeued output buffer must be given back, or the decoder runs out of
                // buffers and stalls.
                decoder.releaseOutputBuffer(outputBufIndex, false);
            }
            else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = decoder.getOutputFormat();
                ForpostPlayer.addLogMessage("MP3Player: decoder output format has changed to " + newFormat);
                // A key the new format leaves out keeps the configured value.
                int rate = newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : sampleRate;
                int count = newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channels;
                // The decoded PCM may differ from the stream's metadata (for example HE-AAC).
                if (rate != audioTrack.getSampleRate() || count != audioTrack.getChannelCount()) {
                    releaseAudioTrack();
                    createAudioTrack(rate, count);
                }
            }
        }
        ForpostPlayer.addLogMessage("MP3Player.exec: after while: stopped="+stopped);
    }

    /** Создает AudioTrack для PCM 16 бит и запускает воспроизведение */
    protected void createAudioTrack(int rate, int count) {
        // Any channel count other than 2 is played as mono.
        int channelConfig = (count == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // The track buffer is the minimum the platform allows for this rate and format.
        int bufferSize = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack = track;
        // The volume is applied after the track is published, so a setMuted call made meanwhile
        // is not lost.
        setVolume(track);
        track.play();
    }

    /** Устанавливает громкость: 0 при выключенном звуке, иначе максимальную */
    protected void setVolume(AudioTrack track) {
        float volume = muted ? 0.0f : 1.0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            track.setVolume(volume);
        else
            track.setStereoVolume(volume, volume);
    }

    /** Прекращает вывод звука */
    protected void releaseAudioTrack() {
        AudioTrack track = audioTrack;
        // The field is cleared first, so later setMuted calls see no track instead of a released
        // one.
        audioTrack = null;
        if (track != null) {
            try {
                track.pause();
                track.flush();
                // pause and flush drop the queued PCM before stop, so what is left in the buffer
                // is not played out.
                track.stop();
            } catch (Exception e) {
                ForpostPlayer.addLogMessage("MP3Player: audioTrack.stop error=" + e.getMessage());
            }
            track.release();
        }
    }

    /** Прекращает работу с декодером и выводом звука */
    protected void release() {
        releaseAudioTrack();
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (Exception e) {
                ForpostPlayer.addLogMessage("MP3Player: decoder.stop error=" + e.getMessage());
            }
            try {
                decoder.release();
            } catch (Exception e) {
                ForpostPlayer.addLogMessage("MP3Player: decoder.release error=" + e.getMessage());
            }
            decoder = null;
        }
    }
}
