/*
 * Runs the last stage of viewing. A decode thread takes frames from the core's packet queue,
 * decodes them with the jcodec H.264 decoder into one reused buffer, converts each picture to a
 * Bitmap and posts it to the ImageView on the main thread. The core's IsPausing, IsSnapPicture and
 * IsSnapVideo flags steer it. SetParam must run before Decode_Start, and Decode_stop ends the
 * thread by clearing the flag and interrupting its sleep. Each shown frame's time is kept in
 * CurrentPlayTime for callers to read.
 */
package com.video.h264;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.Player.Core.MEPlayerCore;
import com.Player.Source.TSourceFrame;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the frames of a core's packet queue on a thread of its own and shows each picture in
 * the core's ImageView. It also saves a picture (IsSnapPicture) and the frames (IsSnapVideo).
 */
public class DecodeDisplay {
	/**
	 * These size the decode buffer for the largest picture; 1088 is 1080 rounded up to whole
	 * 16-pixel macroblocks.
	 */
	private static final int MAX_WIDTH = 1920, MAX_HEIGHT = 1088;

	private MEPlayerCore PlayerCore;
	private ImageView mImageView;
	/**
	 * Bound to the main looper, so pictures are set on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile, so the decode thread sees the flag that Decode_stop clears.
	 */
	private volatile boolean ThreadisTrue = false;
	private Thread DecodeThread = null;
	private volatile int CurrentPlayTime = 0;
	private String ALBUM_PATH = new File(Environment.getExternalStorageDirectory(), "album").getPath();
	private String VIDEO_PATH = new File(Environment.getExternalStorageDirectory(), "video").getPath();
	private File VideoFile = null;

	public void SetParam(MEPlayerCore core, ImageView imageView) {
		this.PlayerCore = core;
		this.mImageView = imageView;
	}

	public void Decode_Start() {
		ThreadisTrue = true;
		DecodeThread = new Thread(this::DecodeThreadProcessing, "DecodeThread");
		DecodeThread.start();
	}

	public void Decode_stop() {
		ThreadisTrue = false;
		if (DecodeThread != null) {
			DecodeThread.interrupt();
		}
	}

	public void SetAlbumPath(String TempALBUM_PATH) {
		ALBUM_PATH = TempALBUM_PATH;
	}

	public void SetVideoPath(String TempVIDEO_PATH) {
		VIDEO_PATH = TempVIDEO_PATH;
	}

	/** The time of day, in seconds, of the frame last shown, or the one set since. */
	public int GetCurrentPlayTime() {
		return CurrentPlayTime;
	}

	public void SetCurrentPlayTime(int TempCurrentPlayTime) {
		CurrentPlayTime = TempCurrentPlayTime;
	}

	private void DecodeThreadProcessing() {
		H264Decoder decoder = new H264Decoder();
		byte[][] buffer = Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420J).getData();
		while (ThreadisTrue) {
			// While paused, frames stay queued and the thread only sleeps.
			TSourceFrame frame = PlayerCore.IsPausing ? null : PlayerCore.mPacket.deQueue();
			if (frame == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			// Frames are saved before decoding, so frames the decoder rejects are still written.
			SaveVideo(frame);
			Picture picture;
			try {
				// decodeFrame writes into buffer, so each picture shares that memory and must be
				// converted before the next decode.
				picture = decoder.decodeFrame(ByteBuffer.wrap(frame.iData, 0, frame.iLen), buffer);
			} catch (RuntimeException e) {
				// A frame that does not follow a key frame cannot be decoded.
				continue;
			}
			// A frame that finishes decoding after Decode_stop is not shown.
			if (picture == null || !ThreadisTrue) {
				continue;
			}
			final Bitmap bitmap = ToBitmap(picture);
			// The time is set only for frames that decoded into a picture.
			CurrentPlayTime = frame.iTime;
			if (PlayerCore.IsSnapPicture) {
				// The flag is cleared before saving, so one request saves one picture.
				PlayerCore.IsSnapPicture = false;
				SavePicture(bitmap);
			}
			// A new bitmap is made for every frame, so the posted lambda keeps its own picture
			// even as the thread moves on.
			mHandler.post(() -> mImageView.setImageBitmap(bitmap));
		}
	}

	/** The cropped picture as an ARGB bitmap. */
	public static Bitmap ToBitmap(Picture picture) {
		// The cropped size drops padding rows, as when a 1920x1088 picture is cropped to
		// 1920x1080.
		int width = picture.getCroppedWidth(), height = picture.getCroppedHeight();
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		byte[] data = rgb.getPlaneData(0);
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The RGB plane packs three bytes per pixel in rows of the full uncropped width,
				// so the index uses getWidth, not the cropped width.
				int i = 3 * (y * picture.getWidth() + x);
				// The plane's signed bytes are centred on zero. Adding 128 maps each one to 0..255
				// before it is packed into ARGB with full alpha.
				argb[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	/** A JPEG under the album path, named with the core's prefix and the time. */
	private void SavePicture(Bitmap bitmap) {
		File album = new File(ALBUM_PATH);
		album.mkdirs();
		// The millisecond time in the name keeps snapshots taken at different moments apart.
		File file = new File(album, PlayerCore.FilenamePrefix + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * While IsSnapVideo is set, appends each frame to one file under the video path. The file
	 * begins at a key frame (Framekind 1), so that it can be decoded from its start.
	 */
	private void SaveVideo(TSourceFrame frame) {
		if (!PlayerCore.IsSnapVideo) {
			// Dropping the file makes the next recording start a new file.
			VideoFile = null;
			return;
		}
		if (VideoFile == null) {
			// Until a key frame arrives, frames are skipped and no file is created.
			if (frame.Framekind != 1) {
				return;
			}
			new File(VIDEO_PATH).mkdirs();
			VideoFile = new File(VIDEO_PATH, PlayerCore.FilenamePrefix + System.currentTimeMillis() + ".h264");
		}
		// The file is opened in append mode for each frame, so every frame extends the same file
		// and the stream is closed between frames.
		try (FileOutputStream out = new FileOutputStream(VideoFile, true)) {
			out.write(frame.iData, 0, frame.iLen);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
