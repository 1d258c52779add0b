/*
 * Stand-in for a DVR (a device, not rebuilt here). It speaks the viewer's wire format
 * (com.Player.Source.OwspSourceDemux) over TCP and works from what it is sent: logins checked
 * against its users, channel count and viewer limit; live H.264 video of the logged-in channel,
 * encoded with jcodec from a picture of the channel number and the clock on a plain background;
 * PTZ commands printed on its output; search and playback of the record files in its settings.
 *
 * Run: java dvr.DvrStandIn ADDRESS PORT [SETTINGS]   (SETTINGS defaults to stubs/dvr/dvr.properties)
 */
package dvr;

import com.Player.Source.OwspSourceDemux;
import com.SearchSource.FileInfoSearchRet;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DvrStandIn {
	public static final int WIDTH = 320, HEIGHT = 240;

	/** One record file: its day, record type (1 timer, 2 alarm) and what a search answers. */
	private static class RecordFile {
		LocalDate date;
		int type, start, end;
		FileInfoSearchRet info;
	}

	private final Map<String, String> users = new HashMap<String, String>();
	private final int channels, maxViewers;
	private final List<RecordFile> files = new ArrayList<RecordFile>();
	private final PrintStream log;
	private final AtomicInteger viewers = new AtomicInteger();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private ServerSocket server;

	/**
	 * Settings: users=NAME:PASSWORD,…; channels=N; maxviewers=N; records=CHANNEL TYPE DATE START
	 * END,… with channels from 1, DATE as yyyy-mm-dd or today, and times as hh:mm:ss.
	 */
	public DvrStandIn(Properties settings, PrintStream log) {
		this.log = log;
		for (String user : settings.getProperty("users", "").split(",")) {
			String[] pair = user.trim().split(":", 2);
			users.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		channels = Integer.parseInt(settings.getProperty("channels", "4").trim());
		maxViewers = Integer.parseInt(settings.getProperty("maxviewers", "4").trim());
		for (String line : settings.getProperty("records", "").split(",")) {
			String[] field = line.trim().split("\\s+");
			if (field.length < 5) {
				continue;
			}
			RecordFile file = new RecordFile();
			int channel = Integer.parseInt(field[0]) - 1;
			file.type = Integer.parseInt(field[1]);
			file.date = field[2].equals("today") ? LocalDate.now() : LocalDate.parse(field[2]);
			LocalTime start = LocalTime.parse(field[3]), end = LocalTime.parse(field[4]);
			file.start = start.toSecondOfDay();
			file.end = end.toSecondOfDay();
			String name = String.format("/stm/disk/1/p1/%s/ch%016d-%s-%s-000000-0%dp101000000.nvr", file.date,
					channel + 1, field[3].replace(":", ""), field[4].replace(":", ""), file.type);
			file.info = new FileInfoSearchRet(channel, file.type, start.getHour(), start.getMinute(),
					start.getSecond(), end.getHour(), end.getMinute(), end.getSecond(), name);
			files.add(file);
		}
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args.length > 2 ? args[2] : "stubs/dvr/dvr.properties")) {
			settings.load(in);
		}
		int port = new DvrStandIn(settings, System.out).Start(args[0], Integer.parseInt(args[1]));
		System.out.println("DVR stand-in listening on " + args[0] + ":" + port);
	}

	/** Listens on address:port (0 for a free port) and returns the port. */
	public int Start(String address, int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(address));
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					sockets.add(socket);
					new Thread(new Session(socket), "DvrSession").start();
				}
			} catch (IOException e) {
				// closed by Stop
			}
		}, "DvrAccept").start();
		return server.getLocalPort();
	}

	public void Stop() throws IOException {
		server.close();
		for (Socket socket : sockets) {
			socket.close();
		}
	}

	/** The plain background of a channel's picture. */
	public static Color ChannelColour(int channel) {
		return Color.getHSBColor(channel / 8f, 0.8f, 0.6f);
	}

	/** The channel number and the time of day, in white on the channel's colour, as YUV 4:2:0. */
	static Picture Render(int channel, int time) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(ChannelColour(channel));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
		g.drawString("CH " + (channel + 1), 40, 100);
		g.drawString(String.format("%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60), 40, 180);
		g.dispose();
		Picture rgb = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB);
		byte[] data = rgb.getPlaneData(0);
		for (int i = 0; i < WIDTH * HEIGHT; i++) {
			int pixel = image.getRGB(i % WIDTH, i / WIDTH);
			data[3 * i] = (byte) ((pixel >> 16 & 0xff) - 128);
			data[3 * i + 1] = (byte) ((pixel >> 8 & 0xff) - 128);
			data[3 * i + 2] = (byte) ((pixel & 0xff) - 128);
		}
		// jcodec's own RGB to YUV420J transform is off; its YUV420 planes hold the full-range values.
		Picture yuv = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420);
		ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420).transform(rgb, yuv);
		return Picture.createPicture(WIDTH, HEIGHT, yuv.getData(), ColorSpace.YUV420J);
	}

	private synchronized int Login(String user, String password, int channel) {
		String expected = users.get(user);
		if (expected == null) {
			return -2;
		}
		if (!expected.equals(password)) {
			return -1;
		}
		if (channel < 0 || channel >= channels) {
			return -13;
		}
		if (viewers.get() >= maxViewers) {
			return -14;
		}
		viewers.incrementAndGet();
		return 1;
	}

	/** One viewer's connection. */
	private class Session implements Runnable {
		private final Socket socket;
		private DataOutputStream out;
		private boolean loggedIn = false;
		private int channel, frameRate = 5, quality = 1;
		private RecordFile file = null;
		private volatile double position;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
				while (true) {
					int type = in.readUnsignedShort();
					byte[] value = new byte[in.readInt()];
					in.readFully(value);
					Handle(type, ByteBuffer.wrap(value));
				}
			} catch (IOException e) {
				// the viewer left
			} finally {
				if (loggedIn) {
					viewers.decrementAndGet();
				}
				sockets.remove(socket);
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private void Handle(int type, ByteBuffer value) throws IOException {
			if (type == OwspSourceDemux.LOGIN) {
				String user = OwspSourceDemux.GetString(value), password = OwspSourceDemux.GetString(value);
				int requested = value.getShort();
				byte streamType = value.get();
				int result = Login(user, password, requested);
				Send(OwspSourceDemux.LOGIN_ANSWER, ByteBuffer.allocate(4).putInt(result).array());
				if (result == 1) {
					loggedIn = true;
					channel = requested;
					frameRate = Math.max(1, value.get());
					quality = Math.max(1, value.get());
					if (streamType == 1) {
						StartStream();
					}
				}
			} else if (type == OwspSourceDemux.PTZ) {
				int ptzChannel = value.getShort();
				log.println("PTZ code " + value.get() + " channel " + (ptzChannel + 1));
			} else if (type == OwspSourceDemux.SEARCH) {
				Send(OwspSourceDemux.SEARCH_ANSWER, Search(value));
			} else if (type == OwspSourceDemux.PLAY_FILE && loggedIn && file == null) {
				String name = OwspSourceDemux.GetString(value);
				for (RecordFile candidate : files) {
					if (candidate.info.getFileNameStr().equals(name)) {
						file = candidate;
						position = candidate.start;
						channel = candidate.info.getChannel();
						StartStream();
						break;
					}
				}
			} else if (type == OwspSourceDemux.SEEK && file != null) {
				value.position(4);
				position = value.get() * 3600 + value.get() * 60 + value.get() + value.getInt();
			}
		}

		/** The files of the request's days, channels and type (3 for all) that overlap its hours. */
		private byte[] Search(ByteBuffer request) {
			LocalDate from = LocalDate.of(request.getShort(), request.get(), request.get());
			LocalDate to = LocalDate.of(request.getShort(), request.get(), request.get());
			int start = request.get() * 3600 + request.get() * 60, end = request.get() * 3600 + request.get() * 60;
			int type = request.get(), mask = request.getInt();
			ByteArrayOutputStream found = new ByteArrayOutputStream();
			int count = 0;
			for (RecordFile file : files) {
				if (!file.date.isBefore(from) && !file.date.isAfter(to) && (mask >> file.info.getChannel() & 1) == 1
						&& (type == 3 || type == file.type) && file.start < end && file.end > start) {
					found.writeBytes(file.info.ToBytes());
					count++;
				}
			}
			return ByteBuffer.allocate(4 + found.size()).putInt(count).put(found.toByteArray()).array();
		}

		private void Send(int type, byte[] value) throws IOException {
			synchronized (socket) {
				out.write(OwspSourceDemux.Pack(type, value));
				out.flush();
			}
		}

		private void StartStream() {
			new Thread(this::Stream, "DvrStream").start();
		}

		/**
		 * Sends frames at the viewer's frame rate, a key frame first and then every two seconds:
		 * live ones stamped with the clock, or the record file's from its position until its end.
		 */
		private void Stream() {
			H264Encoder encoder = new H264Encoder(new H264FixedRateControl(512 / quality));
			encoder.setKeyInterval(2 * frameRate);
			long next = System.currentTimeMillis();
			try {
				while (!socket.isClosed()) {
					int time = LocalTime.now().toSecondOfDay();
					if (file != null) {
						if (position >= file.end) {
							Send(OwspSourceDemux.RECORD_OVER, new byte[0]);
							return;
						}
						time = (int) position;
						position += 1.0 / frameRate;
					}
					Picture picture = Render(channel, time);
					VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture,
							ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
					ByteBuffer data = frame.getData();
					Send(OwspSourceDemux.VIDEO_FRAME, ByteBuffer.allocate(7 + data.remaining()).putShort((short) channel)
							.putInt(time).put((byte) (frame.isKeyFrame() ? 1 : 0)).put(data).array());
					next += 1000 / frameRate;
					Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
				}
			} catch (IOException | InterruptedException e) {
				// the viewer left
			}
		}
	}
}
