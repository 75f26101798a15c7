package ru.velsania.forpostplayer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.Image;
import android.view.Surface;
import android.view.TextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import ru.velsania.android.APIClient;
import ru.velsania.android.ServerTestCase;

/** ForpostPlayer on the server stand-in's FLV streams, and FLVPlayer's parsing of crafted FLV bytes. */
public class ForpostPlayerTest extends ServerTestCase {
	/**
	 * Listeners fire on player threads while the test thread reads these lists.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final List<byte[]> pcm = new CopyOnWriteArrayList<>();
	/**
	 * Set on an audio thread and read by waitFor on the test thread.
	 */
	private volatile AudioTrack track;
	private ForpostPlayer player;

	@Before
	public void setUp() {
		// Robolectric's codecs copy input to output; an I_PCM key frame needs buffers bigger than the default 512 bytes
		for (String mime : new String[] {"video/avc", "audio/mp4a-latm", "audio/mpeg"})
			ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
		ShadowAudioTrack.addAudioDataListener((t, data, format) -> { track = t; pcm.add(data); });
		login("user1", "pass1");
	}

	@After
	public void stopPlayer() {
		// Stops the player's threads so they do not outlive the test.
		if (player != null)
			player.stop();
	}

	/** Plays a camera's stream (0: an unknown URL) on a TextureView with a SurfaceTexture, as the app's screens do. */
	private void play(int camera, float speed, Activity activity, boolean isMuted, int bufferSizeInKB, int timeout) {
		String url = camera == 0 ? "http://127.0.0.1:" + server.getPort() + "/rtsp/none/stream.flv"
				: APIClient.getTranslationURL(camera, null, 0, "H264", false, speed, new StringBuilder());
		TextureView view = new TextureView(Robolectric.buildActivity(Activity.class).get());
		view.setSurfaceTexture(new SurfaceTexture(0));
		player = new ForpostPlayer(view, activity, isMuted);
		player.onReadyListener = p -> events.add("ready");
		player.onPlayStartedListener = p -> events.add("started");
		player.onErrorListener = (p, error) -> events.add("error " + error);
		player.start(url, bufferSizeInKB, timeout);
	}

	private float volume() {
		// The shadowed track keeps the volume last set in this field. It is 0 while muted.
		return ReflectionHelpers.getField(track, "mLeftVolume");
	}

	@Test
	public void addCameraPreviewPlaysAacSoundAndMutes() {
		play(101, 1f, null, true, 0, 10000);	// AddCameraActivationActivity: muted, no buffer
		waitFor(() -> events.contains("started") && track != null && volume() == 0f);
		assertEquals(Arrays.asList("ready", "started"), events);
		long duration = player.getDuration();
		// Lets playback run on so that audio after the AudioSpecificConfig reaches the track.
		waitFor(() -> player.getDuration() >= duration + 400);
		// a raw AAC frame without its packet type byte; the AudioSpecificConfig is not played
		assertArrayEquals(new byte[] {1, 0, 0, 7}, pcm.get(0));
		player.setMuted(!player.getMuted());	// the preview's sound button
		assertFalse(player.getMuted());
		assertEquals(1f, volume(), 0);
	}

	@Test
	public void cameraScreenPlaysBufferedMp3Sound() {
		play(102, 1f, Robolectric.buildActivity(Activity.class).setup().get(), false, 50, 30000);	// CameraPlayer
		waitFor(() -> events.contains("started") && !pcm.isEmpty());
		assertEquals(Arrays.asList("ready", "started"), events);
		// The pass-through decoder hands on the first MP3 frame unchanged, so its first byte is
		// the 0xFF of the frame sync.
		assertEquals(208, pcm.get(0).length);
		assertEquals((byte) 0xFF, pcm.get(0)[0]);
	}

	@Test
	public void streamThatEndsReachesOnError() {
		// CameraPlayer: the stream ends while the renderer is filling its buffer of 50 NAL units
		play(105, 1f, Robolectric.buildActivity(Activity.class).setup().get(), false, 50, 30000);
		// whether some frames played before the buffer ran dry depends on when the renderer started
		waitFor(() -> events.size() > 1 && events.get(events.size() - 1).startsWith("error"));
		assertEquals("ready", events.get(0));
		// The ending stream must be reported as a read error from FLVReader.
		assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).startsWith("error FLVReader: server read error"));
	}

	@Test
	public void unknownUrlReachesOnError() {
		play(0, 0f, null, true, 25, -1);	// a cell of CameraScrollviewActivity's grid
		waitFor(() -> !events.isEmpty());
		// The server's HTTP 404 must reach onError.
		assertTrue(events.get(0), events.get(0).contains("code=404"));
	}

	// ---------------------------------------------------------------- FLV parsing rules

	private static byte[] b(int... values) {
		// Keeps only the low 8 bits of each value, so 0xFD and 0xE1 fit in a byte.
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	private static void tag(ByteArrayOutputStream o, int type, int ts, byte[] body) {
		// FLV tag header: type, 24-bit body size, 24-bit timestamp, extended timestamp 0, stream
		// ID 0. A 9-byte body gives size bytes 0, 0, 9.
		o.writeBytes(b(type, body.length >> 16, body.length >> 8, body.length, ts >> 16, ts >> 8, ts, 0, 0, 0, 0));
		o.writeBytes(body);
		// PreviousTagSize is the body plus the 11-byte header, so 20 for a 9-byte body.
		o.writeBytes(ByteBuffer.allocate(4).putInt(body.length + 11).array());
	}

	@Test
	public void parsesSequenceHeaderAndNalUnitsOfTagsSplitAcrossReads() {
		List<String> decoded = new CopyOnWriteArrayList<>();
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
			byte[] b = new byte[in.remaining()];
			in.get(b);
			decoded.add(Arrays.toString(b));
		}));
		FLVPlayer flv = new FLVPlayer();
		flv.surface = new Surface(new SurfaceTexture(0));
		FLVPlayer.FLVReader reader = flv.new FLVReader(null, (Surface) null, 0);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// FLV header with version 1, flags 1 (video only) and header size 9, then PreviousTagSize0
		// of 0.
		o.writeBytes(b('F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0));
		// AMF0 "onMetaData" followed by an ECMA array of one entry, width = 320. Sizes: 3 + 10 + 7
		// + 5 + 1 + 8 = 34 bytes.
		ByteBuffer meta = ByteBuffer.allocate(34).put(b(2, 0, 10)).put("onMetaData".getBytes(StandardCharsets.US_ASCII))
				.put(b(8, 0, 0, 0, 1, 0, 5)).put("width".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).putDouble(320);
		tag(o, 18, 0, meta.array());
		// AVC sequence header: NAL lengths of 2 bytes (0xFD), one SPS and one PPS
		tag(o, 9, 0, b(0x17, 0, 0, 0, 0, 1, 66, 0, 30, 0xFD, 0xE1, 0, 3, 0x67, 1, 2, 1, 0, 2, 0x68, 3));
		// a key frame of an SEI (not decoded) and two slices, then an inter frame
		tag(o, 9, 40, b(0x17, 1, 0, 0, 0, 0, 2, 6, 9, 0, 3, 0x65, 4, 5, 0, 2, 0x65, 6));
		// 0x27 marks an AVC inter frame.
		tag(o, 9, 80, b(0x27, 1, 0, 0, 0, 0, 2, 0x41, 7));
		byte[] bytes = o.toByteArray();
		// Feeds the 13-byte header first, then 5-byte pieces, so tag headers and NAL lengths are
		// split across calls.
		reader.dataReceived(bytes, 13);
		for (int i = 13; i < bytes.length; i += 5)
			reader.dataReceived(Arrays.copyOfRange(bytes, i, bytes.length), Math.min(5, bytes.length - i));
		// Five units reach the decoder: SPS, PPS, two slices and the inter frame. The SEI is
		// skipped.
		waitFor(() -> decoded.size() == 5);
		reader.stopRenderer();
		// Each 2-byte length prefix becomes the start code 0, 0, 0, 1 before decoding.
		assertEquals(Arrays.asList("[0, 0, 0, 1, 103, 1, 2]", "[0, 0, 0, 1, 104, 3]", "[0, 0, 0, 1, 101, 4, 5]",
				"[0, 0, 0, 1, 101, 6]", "[0, 0, 0, 1, 65, 7]"), decoded);
		// The width comes from the onMetaData tag.
		assertEquals(320, flv.getVideoWidth());
	}

	/** A reader of FLVPlayer fed by hand, after the signature and an AVC sequence header (one SPS, one PPS). */
	private static FLVPlayer.FLVReader reader(FLVPlayer flv, int bufferSizeInKB, ByteArrayOutputStream o) {
		flv.surface = new Surface(new SurfaceTexture(0));
		o.writeBytes(b('F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0));
		tag(o, 9, 0, b(0x17, 0, 0, 0, 0, 1, 66, 0, 30, 0xFD, 0xE1, 0, 3, 0x67, 1, 2, 1, 0, 2, 0x68, 3));
		return flv.new FLVReader(null, (Surface) null, bufferSizeInKB);
	}

	@Test
	public void interFramesAreQueuedAgainFromTheKeyFrameAfterABurst() {
		CountDownLatch held = new CountDownLatch(1);
		List<String> decoded = new CopyOnWriteArrayList<>();
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
			byte[] b = new byte[in.remaining()];
			in.get(b);
			decoded.add(Arrays.toString(b));
			// Holds the decoder on its first unit so the burst piles up in the queue.
			try { held.await(); } catch (InterruptedException e) { }
		}));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		FLVPlayer.FLVReader reader = reader(new FLVPlayer(), 1, o);	// more than 20 NAL units queued: key frames only
		// a burst while the decoder is held up: a key frame and 30 inter frames
		tag(o, 9, 40, b(0x17, 1, 0, 0, 0, 0, 2, 0x65, 4));
		for (int i = 0; i < 30; i++)
			tag(o, 9, 40, b(0x27, 1, 0, 0, 0, 0, 2, 0x41, i));
		reader.dataReceived(o.toByteArray(), o.size());
		held.countDown();
		// Waits until the queue has drained after the decoder is released.
		waitFor(() -> reader.renderer.nalUnits.isEmpty());
		o.reset();
		tag(o, 9, 80, b(0x17, 1, 0, 0, 0, 0, 2, 0x65, 5));
		tag(o, 9, 80, b(0x27, 1, 0, 0, 0, 0, 2, 0x41, 40));
		tag(o, 9, 80, b(0x17, 1, 0, 0, 0, 0, 2, 0x65, 6));
		reader.dataReceived(o.toByteArray(), o.size());
		waitFor(() -> decoded.contains("[0, 0, 0, 1, 101, 6]"));
		reader.stopRenderer();
		// Inter frames from the burst are dropped. After key frame 5 the queue takes inter frames
		// again, so inter frame 40 is decoded.
		assertFalse(decoded.contains("[0, 0, 0, 1, 65, 29]"));
		assertTrue(decoded.contains("[0, 0, 0, 1, 65, 40]"));
	}

	@Test
	public void aSecondSequenceHeaderStopsTheRendererAndAudioPlayerItReplaces() {
		FLVPlayer flv = new FLVPlayer();
		flv.audioSampleRate = 8000;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		FLVPlayer.FLVReader reader = reader(flv, 0, o);
		// The first sequence header creates the renderer and MP3 player that the second one must
		// replace.
		reader.dataReceived(o.toByteArray(), o.size());
		H264Renderer renderer = reader.renderer;
		MP3Player mp3Player = reader.mp3Player;
		o.reset();
		tag(o, 9, 40, b(0x17, 0, 0, 0, 0, 1, 66, 0, 30, 0xFD, 0xE1, 0, 3, 0x67, 1, 2, 1, 0, 2, 0x68, 3));
		reader.dataReceived(o.toByteArray(), o.size());
		// Stops the replacement renderer. The assertions that follow concern the replaced one.
		reader.stopRenderer();
		assertNotSame(renderer, reader.renderer);
		assertTrue(renderer.stopped && mp3Player.stopped);
		// The replaced renderer's thread must also end.
		waitFor(() -> !renderer.isAlive());
	}

	private static Image.Plane plane(int offset, int rowStride, int pixelStride, byte[] b) {
		return new Image.Plane() {
			public int getRowStride() { return rowStride; }
			public int getPixelStride() { return pixelStride; }
			// The cast keeps position() returning ByteBuffer on Java 8, where Buffer.position
			// returns Buffer.
			public ByteBuffer getBuffer() { return (ByteBuffer) ByteBuffer.wrap(b).position(offset); }
		};
	}

	@Test
	public void imageUtilHonoursRowAndPixelStrides() {
		// 2x4 frame: Y rows padded to 3 bytes; U and V interleaved in one buffer, rows of 4 bytes
		byte[] chroma = b(20, 30, 0, 0, 21, 31);
		// Y rows carry one padding byte, and the last row has none (11 bytes). V starts at offset
		// 1 of the chroma buffer with pixel stride 2, so U is 20, 21 and V is 30, 31.
		Image.Plane[] planes = {plane(0, 3, 1, b(10, 11, 0, 12, 13, 0, 14, 15, 0, 16, 17)), plane(0, 4, 2, chroma), plane(1, 4, 2, chroma)};
		Image image = new Image() {
			public int getFormat() { return ImageFormat.YUV_420_888; }
			public int getWidth() { return 2; }
			public int getHeight() { return 4; }
			public long getTimestamp() { return 0; }
			public int getTransform() { return 0; }
			public int getScalingMode() { return 0; }
			public Image.Plane[] getPlanes() { return planes; }
			public void close() { }
		};
		// Planar output puts Y, then all U, then all V. NV21 puts Y, then V and U interleaved.
		assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 30, 31}, ImageUtil.YUV_420_888toBytes(image));
		assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 30, 20, 31, 21}, ImageUtil.YUV_420_888toNV21(image));
		// BT.601 red: Y 81, U 90, V 240
		Bitmap red = ImageUtil.YUV_toRGB(new byte[] {81, 81, 81, 81, 90, (byte) 240}, 2, 2, null);
		// Integer rounding gives 254 rather than 255 for red.
		assertEquals(0xFFFE0000, red.getPixel(1, 1));
	}
}
