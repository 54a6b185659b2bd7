import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Asset manager — PAK index loading, image decoding, the string table, the
 * record stores and the music player.
 *
 *   g1.pak  (pak 0)
 *   g2.pak  (pak 1)
 */
final class Assets {
	/**
	 * Index 0 is '_', 1–26 are A–Z and 27–36 are 0–9.
	 */
	public static final char[] charset = { '_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
			'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9' };

	// Persistent RecordStores. The player record holds the player names and the
	// record tables; settings holds the lap count and two flags; champSettings
	// holds the championship state and the six-entry points table.
	private static RecordStore playerStore;
	private static RecordStore champStore; // champion settings store
	private static RecordStore settingsStore; // general settings store
	private static String storeName;

	public static String[] playerNames; // persistent player display names

	public static String version = "1.0.7"; // MIDlet version (set by loadLanguage)

	public static boolean musicEnabled = true;
	public static boolean effectsEnabled = false;
	public static boolean hintsEnabled = true;

	private static Player player;

	// PAK list, ordered by pak index.
	private static final String[] pakPaths = { "/g1.pak", "/g2.pak" };

	/** Active InputStream over the currently-opened PAK resource. */
	private static InputStream currentStream = null;

	/** Total number of entries per PAK. [pak] = total. */
	private static int[] entryCounts;

	/**
	 * End offset of each entry, absolute from stream start.
	 * [pak][entryIndex] = offset.
	 */
	private static int[][] offsets;

	/**
	 * Header size (bytes) of each PAK: 3 + N + N*4.
	 */
	private static int[] headerSizes;

	private static String[] strings;

	/** Color table. */
	public static final int[] palette = { 0xFF0000, 0x2188DE, 0x312ED1, 0xFF7F00, 0x000000, 0xFFE900 };

	/** Data loaded flag — set true after all assets are loaded. */
	public static boolean loaded = false;

	public static Image[] normalImages;
	public static Image[] hoverImages;
	public static Image[] pressedImages;
	public static Image[] iconImages;

	public static Image titleImage;
	public static Image backgroundImage;
	public static Image arrowsImage;
	public static Image menuBackgroundImage;

	public static Image panelImage;
	public static Image bannerImage;
	public static Image frameImage;
	public static Image overlayImage;
	public static Image outroImage;

	private static byte currentMusic = -1;

	/** Copy a slice out of a byte array. */
	protected static final synchronized byte[] sliceBytes(byte[] data, int offset, int length) throws IOException {
		byte[] slice = new byte[length];
		System.arraycopy(data, offset, slice, 0, length);
		return slice;
	}

	/** Return entry {@code entry} of PAK {@code pak} from its already-read bytes. */
	protected static final synchronized byte[] decodeFrame(byte[] data, byte pak, int entry)
			throws IOException {
		byte[] blob = null;
		// Entry 0 starts right after the header, and every later entry starts at the end offset of
		// the one before, so size is end minus start.
		int offset = entry > 0 ? offsets[pak][entry - 1] : headerSizes[pak];
		int size = offsets[pak][entry] - offset;
		blob = sliceBytes(data, offset, size);
		if (pak == 0 || pak == 1) {
			// Entry holds a u8 chunk count and u16 chunk indices; the PNG is rebuilt
			// from the signature and the listed chunks
			int count = blob[0];
			short[] spriteIndices = new short[count];
			for (int i = 0, ptr = 1; i < spriteIndices.length; i++, ptr += 2)
				spriteIndices[i] = (short) ((blob[ptr] & 0xFF) << 8 | (blob[ptr + 1] & 0xFF));

			// ptr starts at the end of this entry. Chunk i spans offsets[i-1]..offsets[i], so
			// indices must be at least 1. For example, an entry ending at 500 with a chunk at
			// 520..600 gives sz 20, len 80, and ptr 600.
			int ptr = offset + size;
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// The PNG signature is written first since the stored chunks lack it and createImage
			// needs a complete PNG.
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			for (int i : spriteIndices) {
				int sz = offsets[pak][i - 1] - ptr;
				int len = offsets[pak][i] - offsets[pak][i - 1];
				png.write(sliceBytes(data, ptr + sz, len));
				ptr += sz + len;
				// Yields between chunks so other threads keep running during decoding.
				Thread.yield();
			}
			blob = png.toByteArray();
			png.close();

		}
		return blob;
	}

	public static final void loadImages(LoaderThread loader) {

		try {
			normalImages[0] = loadSprite(0);
			// Every pak 0 entry decoded below, with all its chunks, must lie within these first
			// 45723 bytes.
			byte[] data = new byte[45723];
			InputStream stream = openPak((byte) 0);
			// read may deliver fewer bytes than asked, so this reads on until the buffer is full
			// or the file ends.
			for (int n = 0, r; n < data.length && (r = stream.read(data, n, data.length - n)) > 0; n += r)
				;
			stream.close();
			byte[] frame;
			normalImages[0] = Image.createImage(frame = decodeFrame(data, (byte) 0, 0), 0, frame.length);
			hoverImages[0] = Image.createImage(frame = decodeFrame(data, (byte) 0, 1), 0, frame.length);
			pressedImages[0] = Image.createImage(frame = decodeFrame(data, (byte) 0, 2), 0, frame.length);
			// ready starts true, so these waits only hold while another thread has cleared it.
			while (!loader.ready) {
				Thread.yield();
			}
			normalImages[1] = Image.createImage(frame = decodeFrame(data, (byte) 0, 3), 0, frame.length);
			hoverImages[1] = Image.createImage(frame = decodeFrame(data, (byte) 0, 4), 0, frame.length);
			pressedImages[1] = Image.createImage(frame = decodeFrame(data, (byte) 0, 5), 0, frame.length);
			while (!loader.ready) {
				Thread.yield();
			}
			normalImages[2] = Image.createImage(frame = decodeFrame(data, (byte) 0, 15), 0, frame.length);
			hoverImages[2] = Image.createImage(frame = decodeFrame(data, (byte) 0, 16), 0, frame.length);
			pressedImages[2] = Image.createImage(frame = decodeFrame(data, (byte) 0, 17), 0, frame.length);
			while (!loader.ready) {
				Thread.yield();
			}
			frameImage = Image.createImage(frame = decodeFrame(data, (byte) 0, 18), 0, frame.length);
			GameScreen.loadProgress = 55;
			// Slots 3–5 reuse the Image objects of slots 0–2 without decoding again.
			normalImages[3] = normalImages[0];
			hoverImages[3] = hoverImages[0];
			pressedImages[3] = pressedImages[0];
			normalImages[4] = normalImages[1];
			hoverImages[4] = hoverImages[1];
			pressedImages[4] = pressedImages[1];
			normalImages[5] = normalImages[2];
			hoverImages[5] = hoverImages[2];
			pressedImages[5] = pressedImages[2];

		} catch (Exception e) {
		}

	}

	/** Load all game images from PAK files. */
	public static final void loadAllImages(LoaderThread loader) throws Exception {

		normalImages = new Image[12];
		// The hover and pressed arrays need GameMap.maxSprites of at least 6 for slots 0–5.
		hoverImages = new Image[GameMap.maxSprites];
		pressedImages = new Image[GameMap.maxSprites];

		loadImages(loader);
		GameScreen.loadProgress = 65;
		// Slot 6 takes entry 7 and slot 7 takes entry 6.
		normalImages[6] = loadIcon(7);
		normalImages[7] = loadIcon(6);
		normalImages[11] = loadIcon(19);
		bannerImage = loadIcon(20);
		overlayImage = loadIcon(15);
		GameScreen.loadProgress = 70;
		iconImages = new Image[11];
		// Set even after failed decodes, since loadImages and loadIcon swallow their exceptions
		// and leave null images.
		loaded = true;

	}

	public static final void loadLanguage() throws Exception {
		DataInputStream stream = new DataInputStream(
				new Object().getClass().getResourceAsStream("/lang.dat"));
		// lang.dat holds an int count followed by that many UTF strings.
		strings = new String[stream.readInt()];
		for (short i = 0; i < strings.length; i++)
			strings[i] = stream.readUTF();
		stream.close();

		try {
			// A missing attribute yields null, not an exception; the fallback applies only when
			// the call throws, as when Game.instance is null.
			version = Game.instance.getAppProperty("MIDlet-Version");
		} catch (Exception err) {
			version = "1.0.3";
		}
	}

	/** String lookup, offset by 0x80 into the string table. */
	public static final String getString(short id) {
		// Ids run from -128 up; the player-name ids -111..-106 map to entries 17..22.
		return strings[0x80 + id];
	}

	/** String store, offset by 0x80 into the string table. */
	public static final void setString(byte id, String value) {
		// A byte id reaches only entries 0..255.
		strings[0x80 + id] = value;
	}

	public static final void open(String name) {
		storeName = name;
		playerNames = new String[6];
		loadPlayer();
		loadSettings();
	}

	private static final void loadPlayer() {
		try {
			playerStore = RecordStore.openRecordStore(storeName, true);
			byte[] data = null;
			// Record 1 layout, shared with savePlayer: 6 UTF names, then 18 × (long time, UTF
			// holder), then 5 × (UTF code, int score).
			if (playerStore.getNumRecords() == 0) {
				// First-time default setup for players and records
				String[] playerName = new String[] { getString((short) -111), getString((short) -110),
						getString((short) -109), getString((short) -108), getString((short) -107),
						getString((short) -106) };

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream os = new DataOutputStream(out);

				for (int i = 0; i < 6; i++)
					os.writeUTF(playerName[i]);
				// Write empty record table with default times
				for (int i = 0; i < 18; i++) {
					os.writeLong(180000L); // 3 minutes
					os.writeUTF("/-/");
				}
				for (int i = 0; i < 5; i++) {
					os.writeUTF("/-/");
					os.writeInt(0);
				}

				data = out.toByteArray();
				playerStore.addRecord(data, 0, data.length);
			}

			data = playerStore.getRecord(1);
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(in);
			// Player names
			for (byte i = 0; i < 6; i++)
				playerNames[i] = stream.readUTF();
			// Record tables
			for (int i = 0; i < 18; i++) {
				GameScreen.bestTimes[i] = stream.readLong();
				GameScreen.bestNames[i] = stream.readUTF();
			}
			for (int i = 0; i < 5; i++) {
				GameScreen.rankNames[i] = stream.readUTF();
				GameScreen.rankScores[i] = stream.readInt();
			}
			for (byte i = 0; i < 6; i++)
				setString((byte) (-111 + i), playerNames[i]); // copy player names into string table

			stream.close();
			in.close();
			playerStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final void savePlayer() {
		try {
			playerStore = RecordStore.openRecordStore(storeName, true);
			byte[] data = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(out);
			// Names are written from the string table, not playerNames, so a rename must go
			// through setString to persist.
			String[] playerName = new String[] { getString((short) -111), getString((short) -110),
					getString((short) -109), getString((short) -108), getString((short) -107),
					getString((short) -106) };
			for (byte i = 0; i < 6; i++)
				os.writeUTF(playerName[i]);
			for (byte i = 0; i < 18; i++) {
				os.writeLong(GameScreen.bestTimes[i]);
				os.writeUTF(GameScreen.bestNames[i]);
			}
			for (int i = 0; i < 5; i++) {
				os.writeUTF(GameScreen.rankNames[i]);
				os.writeInt(GameScreen.rankScores[i]);
			}
			data = out.toByteArray();
			// setRecord on id 1 needs the record that loadPlayer adds on first run.
			playerStore.setRecord(1, data, 0, data.length);
			playerStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final void loadChampSettings() {
		try {
			champStore = RecordStore.openRecordStore("champSettings", true);
			byte[] data = null;
			if (champStore.getNumRecords() == 0) {
				// First-time default championship settings
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream os = new DataOutputStream(out);
				// Layout: boolean championshipStarted, then bytes levelNumber, levelIndex, levelSelect and
				// selectedItem, then 6 × (int points, int name id). The defaults write 1 for
				// levelNumber and levelSelect.
				os.writeBoolean(GameScreen.championshipStarted);
				os.writeByte(0x01);
				os.writeByte(GameMap.levelIndex);
				os.writeByte(0x01);
				os.writeByte(GameScreen.selectedItem);

				// Write empty champions
				for (int i = 0; i < 6; i++) {
					GameScreen.savedStandings[i][0] = 0;
					// The second column is a string-table id, -111 + i, naming player i.
					GameScreen.savedStandings[i][1] = -111 + i;
					os.writeInt(GameScreen.savedStandings[i][0]);
					os.writeInt(GameScreen.savedStandings[i][1]);
				}

				data = out.toByteArray();
				champStore.addRecord(data, 0, data.length);
			}

			// Load champion settings
			data = champStore.getRecord(1);
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(in);

			GameScreen.championshipStarted = stream.readBoolean();
			GameMap.levelNumber = stream.readByte();
			GameMap.levelIndex = stream.readByte();
			GameScreen.levelSelect = stream.readByte();
			GameScreen.selectedItem = stream.readByte();
			// Champion points table
			for (int i = 0; i < 6; i++) {
				GameScreen.savedStandings[i][0] = stream.readInt();
				GameScreen.savedStandings[i][1] = stream.readInt();
			}

			stream.close();
			in.close();
			champStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final void saveChampSettings() {
		try {
			champStore = RecordStore.openRecordStore("champSettings", true);
			byte[] data = null;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(out);
			os.writeBoolean(GameScreen.championshipStarted);
			os.writeByte(GameMap.levelNumber);
			os.writeByte(GameMap.levelIndex);
			os.writeByte(GameScreen.levelSelect);
			os.writeByte(GameScreen.selectedItem);
			for (int i = 0; i < 6; i++) {
				os.writeInt(GameScreen.savedStandings[i][0]);
				os.writeInt(GameScreen.savedStandings[i][1]);
			}

			data = out.toByteArray();
			champStore.setRecord(1, data, 0, data.length);
			champStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final void loadSettings() {
		try {
			settingsStore = RecordStore.openRecordStore("Settings", true);
			byte[] data = null;
			if (settingsStore.getNumRecords() == 0) {
				// Write default settings
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream os = new DataOutputStream(out);
				// Layout is a byte lap count, then hintsEnabled, then Car.autoAccelerate; the defaults
				// are 4, false and true.
				os.writeByte(4);
				os.writeBoolean(false);
				os.writeBoolean(true);

				data = out.toByteArray();
				settingsStore.addRecord(data, 0, data.length);
			}

			data = settingsStore.getRecord(1);
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(in);
			GameScreen.savedLapCount = stream.readByte();
			hintsEnabled = stream.readBoolean();
			Car.autoAccelerate = stream.readBoolean();
			// lapCount follows savedLapCount only here, at load time.
			GameMap.lapCount = GameScreen.savedLapCount;

			stream.close();
			in.close();
			settingsStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final void saveSettings() {
		try {
			settingsStore = RecordStore.openRecordStore("Settings", true);
			byte[] data = null;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(out);
			os.writeByte(GameScreen.savedLapCount);
			os.writeBoolean(hintsEnabled);
			os.writeBoolean(Car.autoAccelerate);

			data = out.toByteArray();
			settingsStore.setRecord(1, data, 0, data.length);
			settingsStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// ========================================================================
	// PAK reading — opens source PAK streams and parses the index table.
	// Exactly one stream is open at a time; reopened on demand.
	// ========================================================================

	/** Read the entry count and offset table of each PAK. */
	protected static final void loadIndex() throws IOException {
		try {
			entryCounts = new int[2];
			offsets = new int[2][];
			headerSizes = new int[2];
			for (byte i = 0; i < pakPaths.length; i++) {
				currentStream = openPak(i);
				currentStream.read(); // unused header byte
				entryCounts[i] = (short) ((currentStream.read() & 0xFF) << 8 | currentStream.read() & 0xFF); // u16 entry count
				offsets[i] = new int[entryCounts[i]];
				// Each index record is 5 bytes: a u32 end offset, then one flag byte.
				byte[] flags = new byte[entryCounts[i]]; // per-entry flag byte
				for (int j = 0; j < entryCounts[i]; j++) {
					offsets[i][j] = (currentStream.read() & 0xFF) << 24 | (currentStream.read() & 0xFF) << 16
							| (currentStream.read() & 0xFF) << 8 | currentStream.read() & 0xFF; // u32 big-endian end offset
					flags[j] = (byte) (currentStream.read() & 0xFF);
				}
				// One skipped byte, two count bytes, then 5 bytes per entry. For example, N = 10
				// gives 53, which is where entry 0 begins.
				headerSizes[i] = 3 + entryCounts[i] + (entryCounts[i] << 2); // header = 3 + N + N*4 as stored on disk
				currentStream.close();
			}
		} finally {
			currentStream.close();
			currentStream = null;
		}
	}

	/**
	 * Open the requested PAK resource from its start.
	 * The class holds at most one open PAK stream at a time.
	 */
	protected static final synchronized InputStream openPak(byte pak) throws IOException {
		// Each call starts a fresh stream at byte 0, which readEntry needs in order to skip to
		// absolute offsets.
		currentStream = new Object().getClass().getResourceAsStream(pakPaths[pak]);
		return currentStream;
	}

	/**
	 * Return entry {@code entry} of PAK {@code pak}, read from a freshly opened stream.
	 */
	protected static final synchronized byte[] readEntry(byte pak, int entry) throws IOException {
		InputStream stream = openPak(pak);
		byte[] blob = null;
		// Offsets are absolute because openPak returned a stream positioned at byte 0.
		int offset = entry > 0 ? offsets[pak][entry - 1] : headerSizes[pak];
		int size = offsets[pak][entry] - offset;
		blob = skipAndRead(stream, offset, size);
		if (pak == 0 || pak == 1) {
			// Entry holds a u8 chunk count and u16 chunk indices; the PNG is rebuilt
			// from the signature and the listed chunks
			int count = blob[0];
			short[] spriteIndices = new short[count];
			for (int i = 0, ptr = 1; i < spriteIndices.length; i++, ptr += 2)
				spriteIndices[i] = (short) (((blob[ptr] & 0xFF) << 8) | (blob[ptr + 1] & 0xFF));

			int ptr = offset + size;
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			for (int i : spriteIndices) {
				int sz = offsets[pak][i - 1] - ptr;
				int len = offsets[pak][i] - offsets[pak][i - 1];
				// The stream only moves forward, so chunks must follow this entry in ascending
				// order; sz is the gap from the current position.
				png.write(skipAndRead(stream, sz, len));
				ptr += sz + len;
			}
			blob = png.toByteArray();
			png.close();

		}
		currentStream.close();
		currentStream = null;
		return blob;
	}

	/** Skip the requested number of bytes and read the next blob. */
	protected static final synchronized byte[] skipAndRead(InputStream stream, int offset, int length)
			throws IOException {
		int i = 0;
		// skip may skip fewer bytes than asked, so this loops until the total reaches offset; an
		// offset of 0 exits at once.
		while ((i += (int) stream.skip(offset - i)) < offset)
			;
		byte[] bytes = new byte[length];
		new DataInputStream(stream).readFully(bytes, 0, length);

		return bytes;
	}

	/** Decode entry [index] from g1.pak as an image. */
	public static final synchronized Image loadSprite(int index) {
		Image image = null;
		try {
			byte[] data;
			image = Image.createImage(data = readEntry((byte) 0, index), 0, data.length);
		} catch (Exception e) {
		}
		return image;
	}

	/** Decode entry [index] from g2.pak as an image. */
	public static final synchronized Image loadIcon(int index) {
		Image image = null;
		try {
			byte[] data;
			image = Image.createImage(data = readEntry((byte) 1, index), 0, data.length);
		} catch (Exception e) {
		}
		return image;
	}

	/** Open a raw .dat track resource by index. */
	public static final synchronized DataInputStream openTrack(int index) {
		DataInputStream stream = null;
		InputStream in = null;
		try {
			in = new Object().getClass().getResourceAsStream("/tr" + index + ".dat");
			stream = new DataInputStream(in);
		} catch (Exception e) {
		}
		return stream;
	}

	private static String[] musicFiles;

	private static final void selectTrack() {
		musicFiles = new String[1];
		musicFiles[0] = "MobileGP2_-_Music_Theme.mid";
	}

	public static final void startMusic() {
		try {
			selectTrack();
			player = Manager.createPlayer(
					new Object().getClass().getResourceAsStream("/" + musicFiles[0]),
					"audio/midi");
			player.realize();
			player.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void playMusic(Car car, byte level) {
		try {
			if (musicEnabled) {
				// Only level 0 starts music, and only then is currentMusic recorded.
				if (level == 0) {
					// The first start checks that the player exists and is not already playing;
					// later calls start it unconditionally.
					if (currentMusic != -1) {
						player.start();

					} else {
						if (player != null && player.getState() != Player.STARTED) {
							player.start();
						}
					}
					currentMusic = level;
				}
			}
		} catch (Exception e) {
		}
	}

	public static final void stopMusic() {
		try {

			// Stops only after playMusic has run at level 0 at least once.
			if (currentMusic != -1) {
				if (player != null) {
					player.stop();

				}
			}
		} catch (Exception e) {
		}
	}
}
