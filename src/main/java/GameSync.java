/**
 * Drives the game's exchanges with its server as a step machine. A caller picks a mode with
 * setMode, and each update call runs one step of that mode, selected by transCounter. A step
 * either builds and sends a request through the single shared ServerRequest, or polls it until it
 * reports state 2 and then copies the response rows into these static fields or into GameLogic and
 * Config. Requests that write game data carry a key from computeKey, a checksum over the sent
 * values, a salt table and authResult. init must run first, since it builds the script URLs and
 * the service; because every mode shares that one service, sendOnlineInGame only sends while state
 * is 0.
 */
final class GameSync {

	//
	// Command handler variables
	public static int state;
	/**
	 * Set to 3 by handleGameInfo once a game's state and info are loaded; setMode and clearMode
	 * put it back to 0.
	 */
	public static int command;
	/**
	 * Absolute time, on the GameCanvas.elapsedMillis clock, at which the 4-second retry wait of
	 * modes 4 and 11 ends.
	 */
	public static int deadline;

	//
	// obtained on login
	public static int authResult;
	public static boolean loginAvailable;   // the server refused the password: the login screens are offered
	/**
	 * Set from the response in mode 7 and sent with most requests; mode 18 only validates when it
	 * is positive.
	 */
	public static int userId;
	/**
	 * Always 20 bytes; mode 7 copies exactly 20 bytes of the response into it, so that response
	 * field must hold at least 20.
	 */
	public static byte[] password;

	// current game
	public static int gameId;

	// for shot handling
	public static int[] ids;
	/**
	 * Filled by handleGameState from single-value response rows; values[15] holds how many ids
	 * were read. handleGameInfo swaps values 7 and 8 when this user is not the first player, and
	 * mode 4 stores the quick ping's second column in values[11].
	 */
	public static int[] values;
	/**
	 * Id of the last shot seen or sent; handleGameState treats an unchanged id as no new move, and
	 * -1 makes the next state count as new.
	 */
	private static long shotId;
	/**
	 * Three ints for each of 16 balls, read from row 10 of a game state response; ball i sits at
	 * 3i, 3i+1 and 3i+2.
	 */
	public static int[] ballData;
	/**
	 * True when the last completed game state response began with noneBytes, false after any
	 * other.
	 */
	public static boolean noGames;

	// shot in progress
	public static boolean isFirstPlayer;
	/**
	 * Taken from whichever of rows 0 and 1 of a game info response is not this user; mode 9 looks
	 * for it in column 6 of the current games list.
	 */
	public static int opponentId;
	/**
	 * Scratch input for computeKey; 58 slots fit the largest layout, the shot in sendShot (10
	 * values plus 16 balls times 3).
	 */
	private static int[] saveData;

	//
	// friends
	public static int[] friendIds;
	/**
	 * Stays -1 until mode 16 or 18 counts a friends response; from then on it holds the number of
	 * filled rows, 0 to 40.
	 */
	public static int friendCount;

	//
	// user whose image was last requested
	private static int imageUserId;

	//
	// request data
	private static int transCounter;
	/**
	 * Shared scratch buffer, used by init for URLs and later for comma lists sent as single
	 * parameters; each user clears it with setLength(0) first.
	 */
	private static StringBuffer urlBuffer;
	private static String mainServerUrl;
	private static String quickServerUrl;
	private static String fbImageUrl;

	//
	// service class
	private static ServerRequest service;
	/**
	 * False only when the SVR_ENABLE property exists and is not "1"; in that case service is never
	 * created and reset does nothing.
	 */
	public static boolean serviceEnabled;

	//
	// key salts (placeholder values)
	private static final int[] CRYPT_A = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Salt table that computeKey uses for shots, friends, abandon, badge claims and next-player
	 * reports.
	 */
	private static final int[] CRYPT_B = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Salt passed to computeKey only for send_result in mode 14.
	 */
	private static final int[] CRYPT_C = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Work area for computeKey: count values, 16 of CRYPT_A, 16 of the salt and authResult, so 91
	 * slots fit a count of up to 58.
	 */
	private static int[] saveDataB;

	/**
	 * Private, so the class is used only through its static members.
	 */
	private GameSync() {
	}

	static {
		// These sizes set the limits used below: 16 ids and values, 48 ball ints, 40 friends and a
		// 20-byte password.
		saveDataB = new int[91];
		saveData = new int[58];
		GameSync.password = new byte[20];
		GameSync.friendIds = new int[40];
		GameSync.friendCount = -1;

		ids = new int[16];
		values = new int[16];
		ballData = new int[48];
		GameSync.loginAvailable = false;
	}

	//
	// read the server settings from the application properties
	public static void init() {
		// The buffer is created here, so init must come before sendShot, mode 7 and the other code
		// that appends to it.
		urlBuffer = new StringBuffer();
		urlBuffer.setLength(0);

		final String svrEnableStr = GameCanvas.midlet.getAppProperty("SVR_ENABLE");
		// A missing property leaves the service on; any present value other than "1" turns it off
		// and returns before the URLs and service are built.
		if (svrEnableStr != null && !svrEnableStr.equals("1")) {
			serviceEnabled = false;
			return;
		}
		serviceEnabled = true;

		urlBuffer.setLength(0);

		// server host
		final String svrMainStr = GameCanvas.midlet.getAppProperty("SVR_URL");
		if (svrMainStr != null) {
			urlBuffer.append(svrMainStr);
		} else {
			urlBuffer.append("game-server.example");
		}
		urlBuffer.append('/');

		// application directory
		final String svrAppStr = GameCanvas.midlet.getAppProperty("SVR_APP");
		if (svrAppStr != null) {
			urlBuffer.append(svrAppStr);
		} else {
			urlBuffer.append("anytimepool");
		}
		urlBuffer.append('/');

		// main server script
		final int baseLength = urlBuffer.length();
		// baseLength marks the end of "host/app/". Each script name is appended after it and the
		// buffer is cut back, so with no properties the URLs are game-server.example/anytimepool/
		// followed by server.php, quick_ping.php or user_image.php.
		final String svrMainServerStr = GameCanvas.midlet.getAppProperty("SVR_MAIN");
		if (svrMainServerStr != null) {
			urlBuffer.append(svrMainServerStr);
		} else {
			urlBuffer.append("server.php");
		}
		mainServerUrl = urlBuffer.toString();
		// Cut back so the quick ping name replaces the main script name instead of following it.
		urlBuffer.setLength(baseLength);

		// quick ping script
		final String svrQuickStr = GameCanvas.midlet.getAppProperty("SVR_QUICK");
		if (svrQuickStr != null) {
			urlBuffer.append(svrQuickStr);
		} else {
			urlBuffer.append("quick_ping.php");
		}
		quickServerUrl = urlBuffer.toString();
		urlBuffer.setLength(baseLength);

		// user image script
		final String svrFacebookStr = GameCanvas.midlet.getAppProperty("SVR_IMG");
		if (svrFacebookStr != null) {
			urlBuffer.append(svrFacebookStr);
		} else {
			urlBuffer.append("user_image.php");
		}
		// The buffer is left holding the image URL; later users clear it before appending.
		fbImageUrl = urlBuffer.toString();

		// initialise service class
		service = new ServerRequest();
	}

	//
	// init/reset state
	public static void reset() {
		// Skipped when the service is off, because service is then null.
		if (!serviceEnabled) {
			return;
		}
		service.reset();
	}

	//
	// server response status
	public static boolean isReady(final int row, final int column) {
		// Tells whether a response cell exists; handleGameState stops reading ids at the first
		// missing cell of row 14.
		return service.isReady(row, column);
	}

	//
	// response values
	public static byte[] readBytes(final int row, final int column) {
		return service.getBytes(row, column);
	}

	public static int readInt(final int row, final int column) {
		return service.getInt(row, column);
	}

	/**
	 * Shot ids are always read from row 0, column 0.
	 */
	private static long readLong() {
		return service.getLong(0, 0);
	}

	//
	// Adler-32 style checksum over the values, the first salt,
	// the given salt and the auth result
	private static int computeKey(final int[] array, final int count, final int[] salt, final int method, final boolean flag) {
		int low = 1;
		int high = 0;
		int extra = 0;
		// total counts the values, both 16-int salt tables and the authResult slot; for a count of
		// 2 it is 35, covering indexes 0 to 34.
		int total = count + 16 + 16;
		total++;
		for (int i = 0; i < count; ++i) {
			GameSync.saveDataB[i] = array[i];
		}
		// Layout in saveDataB: values at 0 to count-1, then CRYPT_A, then the salt, and authResult
		// last at index count+32.
		int index = count;
		for (int j = 0; j < 16; ++j) {
			GameSync.saveDataB[j + index] = GameSync.CRYPT_A[j];
		}
		index += 16;
		for (int k = 0; k < 16; ++k) {
			GameSync.saveDataB[k + index] = salt[k];
		}
		index += 16;
		GameSync.saveDataB[index] = GameSync.authResult;
		// Negative entries are negated in place before summing, so -5 and 5 add the same bytes.
		for (int l = 0; l < total; ++l) {
			if (GameSync.saveDataB[l] < 0) {
				GameSync.saveDataB[l] = -GameSync.saveDataB[l];
			}
			// Each int feeds four bytes, high byte first, and high adds the running low after
			// every byte. For example, 0x0102 gives bytes 0, 0, 1, 2, so low goes 1, 1, 2, 4 and
			// high goes 1, 2, 4, 8.
			low += (GameSync.saveDataB[l] >> 24);
			high += low;
			low += (GameSync.saveDataB[l] >> 16 & 0xFF);
			high += low;
			low += (GameSync.saveDataB[l] >> 8 & 0xFF);
			high += low;
			low += (GameSync.saveDataB[l] & 0xFF);
			high += low;
		}
		// One reduction at the end is enough: with at most 91 entries of four bytes, low stays
		// under 93,000 and high under about 34 million, well inside an int.
		final int lowMod = low % 65521;
		final int highMod = high % 65521;
		// The high sum fills the upper 16 bits and the low sum the lower 16, so a high sum above
		// 32767 gives a negative key.
		return highMod << 16 | lowMod;
	}

	//
	// get the index of the first free position in the response (at most 40)
	public static int findFreeRow(final int n) {
		// Scans column 0 of rows 0 to 39 and returns the first row with no bytes, so a full
		// response gives 40 and an empty one gives 0; callers use the result as a row count.
		int i;
		for (i = 0; i < 40; ++i) {
			if (readBytes(i, 0) == null) {
				return i;
			}
		}
		return i;
	}

	/**
	 * Like the other request helpers, this sets the URL, adds parameters and sends; update polls
	 * the result on later calls.
	 */
	private static boolean requestGameState(final int gameId) {
		service.setUrl(GameSync.mainServerUrl);
		service.addParam("action", "get_game_state");
		service.addParam("game_id", gameId);
		return service.send();
	}

	private static boolean requestGameInfo(final int gameId, final int user) {
		service.setUrl(GameSync.mainServerUrl);
		service.addParam("action", "get_game_info");
		service.addParam("game_id", gameId);
		service.addParam("user_id", user);
		return service.send();
	}

	private static boolean sendShot() {
		// saveData holds game, user, the six shot values and the two colours at 0 to 9, then the
		// balls from 10, three ints each, so ball 15 lands at 55, 56 and 57.
		GameSync.saveData[0] = GameSync.gameId;
		GameSync.saveData[1] = GameSync.userId;
		GameSync.saveData[2] = Config.power;
		GameSync.saveData[3] = Config.sideSpin;
		GameSync.saveData[4] = Config.topSpin;
		GameSync.saveData[5] = Config.swerve;
		GameSync.saveData[6] = Config.jump;
		GameSync.saveData[7] = Config.aimAngle;
		// Colours go first-player first, whichever side this device plays, matching p1_colour and
		// p2_colour below.
		if (GameSync.isFirstPlayer) {
			GameSync.saveData[8] = Config.playerColours[0];
			GameSync.saveData[9] = Config.playerColours[1];
		} else {
			GameSync.saveData[8] = Config.playerColours[1];
			GameSync.saveData[9] = Config.playerColours[0];
		}
		for (int i = 0; i < 16; ++i) {
			GameSync.saveData[10 + i * 3] = Config.balls[i][0];
			GameSync.saveData[10 + i * 3 + 1] = Config.balls[i][1];
			GameSync.saveData[10 + i * 3 + 2] = Config.balls[i][21];
		}
		// The key covers all 58 saveData ints, while the request lists the same values as separate
		// parameters.
		final int key = computeKey(GameSync.saveData, 58, GameSync.CRYPT_B, 16, true);
		service.setUrl(GameSync.mainServerUrl);
		service.addParam("action", "send_shot");
		service.addParam("game_id", GameSync.gameId);
		service.addParam("user_id", GameSync.userId);
		// Builds 48 comma-separated numbers, fields 0, 1 and 21 of each ball, with no trailing
		// comma.
		GameSync.urlBuffer.setLength(0);
		for (int j = 0; j < 16; ++j) {
			GameSync.urlBuffer.append(Config.balls[j][0]);
			GameSync.urlBuffer.append(',');
			GameSync.urlBuffer.append(Config.balls[j][1]);
			GameSync.urlBuffer.append(',');
			GameSync.urlBuffer.append(Config.balls[j][21]);
			if (j < 15) {
				GameSync.urlBuffer.append(',');
			}
		}
		service.addParam("balls", GameSync.urlBuffer.toString());
		if (GameSync.isFirstPlayer) {
			service.addParam("p1_colour", Config.playerColours[0]);
			service.addParam("p2_colour", Config.playerColours[1]);
		} else {
			service.addParam("p1_colour", Config.playerColours[1]);
			service.addParam("p2_colour", Config.playerColours[0]);
		}
		service.addParam("power", Config.power);
		service.addParam("cue_angle", Config.aimAngle);
		service.addParam("side_spin", Config.sideSpin);
		service.addParam("top_spin", Config.topSpin);
		service.addParam("swerve", Config.swerve);
		service.addParam("jump", Config.jump);
		service.addParam("free_shot", Config.freeShot);
		service.addParam("free_shot_count", Config.freeShotCount);
		GameSync.urlBuffer.setLength(0);
		// An empty list is sent when potCount is 0.
		for (int k = 0; k < Config.potCount; ++k) {
			GameSync.urlBuffer.append(Config.orderPotted[k]);
			if (k < Config.potCount - 1) {
				GameSync.urlBuffer.append(',');
			}
		}
		service.addParam("order_potted", GameSync.urlBuffer.toString());
		service.addParam("game_break", Config.gameBreak);
		service.addParam("break_shot", Config.breakShot);
		service.addParam("pushout", Config.pushout);
		service.addParam("nomination", 0);
		service.addParam("physics", 2);
		service.addParam("key", key);
		return service.send();
	}

	private static boolean requestCurrentGames() {
		service.setUrl(GameSync.mainServerUrl);
		service.addParam("action", "get_current_games");
		service.addParam("user_id", GameSync.userId);
		return service.send();
	}

	private static boolean requestFriends(final int user) {
		service.setUrl(GameSync.mainServerUrl);
		// The key covers only the user id, placed in saveData[0].
		GameSync.saveData[0] = user;
		final int key = computeKey(GameSync.saveData, 1, GameSync.CRYPT_B, 16, true);
		service.addParam("key", key);
		service.addParam("action", "get_friends");
		service.addParam("user_id", GameSync.userId);
		return service.send();
	}

	private static boolean requestUserImage(final int id) {
		// Remembered so mode 7 can file the response under the user that was asked for.
		GameSync.imageUserId = id;
		service.setUrl(GameSync.fbImageUrl);
		service.addParam("size", 25);
		service.addParam("user_id", id);
		service.addParam("size2", 60);
		return service.send();
	}

	private static boolean requestBadges(final int user) {
		service.setUrl(GameSync.mainServerUrl);
		service.addParam("action", "get_badges");
		service.addParam("user_id", user);
		return service.send();
	}

	public static boolean sendOnlineInGame(final int user, final int gameId) {
		// Sends only while no mode is using the shared service and the 7000 ms gap has passed; it
		// then pushes the next allowed time 7 s ahead and returns false when skipped.
		if (GameSync.state == 0 && Config.nextOnlineTime < GameCanvas.elapsedMillis()) {
			Config.nextOnlineTime = GameCanvas.elapsedMillis() + 7000;
			service.setUrl(GameSync.mainServerUrl);
			service.addParam("action", "send_online");
			service.addParam("user_id", user);
			service.addParam("game_id", gameId);
			return service.send();
		}
		return false;
	}

	public static boolean sendOnline(final int user) {
		service.setUrl(GameSync.mainServerUrl);
		service.addParam("action", "send_online");
		service.addParam("user_id", user);
		return service.send();
	}

	///////////////////////////////////////
	//
	//

	private static void handleGameInfo() {
		// Until the service reports state 2 the step does nothing and repeats on later update
		// calls.
		if (service.getState() == 2) {
			// No info row means the game is gone, so the mode stops and screen 38 is shown.
			if (readBytes(0, 0) == null) {
				setMode(0);
				GameLogic.changeScreen(38, true);
				return;
			}
			// When row 0 belongs to someone else, this user is the second player: values 7 and 8
			// are swapped and row 0's id becomes the opponent.
			if (GameSync.userId != readInt(0, 1)) {
				final int swap = GameSync.values[7];
				GameSync.values[7] = GameSync.values[8];
				GameSync.values[8] = swap;
				GameSync.opponentId = readInt(0, 1);
				GameSync.isFirstPlayer = false;
			} else {
				GameSync.opponentId = readInt(1, 1);
				GameSync.isFirstPlayer = true;
			}
			// Maps the server's 0 to difficulty 1 and 1 to 0 and keeps 2, the reverse of the style
			// chosen in mode 9; any other value leaves difficulty unchanged.
			switch (readInt(0, 3)) {
			case 0:
				GameLogic.difficulty = 1;
				break;
			case 1:
				GameLogic.difficulty = 0;
				break;
			case 2:
				GameLogic.difficulty = 2;
				break;
			}
			Config.difficulty = GameLogic.difficulty;
			reset();
			GameSync.command = 3;
			++GameSync.transCounter;
		}
	}

	private static void handleGameState() {
		if (service.getState() == 2) {
			final byte[] responseBytes = readBytes(0, 0);
			final byte[] none = GameSync.noneBytes;
			// a response starting with noneBytes means there is no game
			int matched;
			// Counts matching leading bytes; matched equals noneBytes.length only when the
			// response is at least that long and starts with it.
			for (matched = 0; matched < responseBytes.length && matched < none.length && responseBytes[matched] == none[matched]; ++matched) {
			}
			// With no game, the shot data is left as it was and the counter moves on to the info
			// request.
			if (matched - none.length == 0) {
				GameSync.noGames = true;
				reset();
				++GameSync.transCounter;
				return;
			}
			GameSync.noGames = false;
			final long newShotId = readLong();
			// The same shot id as last time means nothing new; counter 10 makes modes 4 and 11
			// wait 4 seconds and ask again.
			if (newShotId == GameSync.shotId) {
				reset();
				GameSync.transCounter = 10;
				return;
			}
			GameSync.shotId = newShotId;
			// Rows 1 to 9 fill values 0 to 8, row 10 holds the balls, and rows 11, 12, 15, 16, 17
			// and 19 fill values 9 to 14.
			GameSync.values[0] = readInt(1, 0);
			GameSync.values[1] = readInt(2, 0);
			GameSync.values[2] = readInt(3, 0);
			GameSync.values[3] = readInt(4, 0);
			GameSync.values[4] = readInt(5, 0);
			GameSync.values[5] = readInt(6, 0);
			GameSync.values[6] = readInt(7, 0);
			GameSync.values[7] = readInt(8, 0);
			GameSync.values[8] = readInt(9, 0);
			for (int i = 0; i < 16; ++i) {
				GameSync.ballData[i * 3] = readInt(10, i * 3);
				GameSync.ballData[i * 3 + 1] = readInt(10, i * 3 + 1);
				GameSync.ballData[i * 3 + 2] = readInt(10, i * 3 + 2);
			}
			GameSync.values[9] = readInt(11, 0);
			GameSync.values[10] = readInt(12, 0);
			int j;
			// Reads row 14 until a missing cell or 16 entries, and values[15] keeps how many were
			// read.
			for (j = 0; j < 16 && isReady(14, j); ++j) {
				GameSync.ids[j] = readInt(14, j);
			}
			GameSync.values[15] = j;
			GameSync.values[11] = readInt(15, 0);
			GameSync.values[12] = readInt(16, 0);
			GameSync.values[13] = readInt(17, 0);
			GameSync.values[14] = readInt(19, 0);
			// The service is reset before the counter advances, so the next step starts with an
			// empty request.
			reset();
			++GameSync.transCounter;
		}
	}

	///////////////////////////////////////
	//
	//

	//
	// Image data either starts with the PNG signature and is a single
	// image, or starts with a 4-byte length of the first image, which
	// is followed by a second image stored in the level sprites.
	public static Sprite parseResponse(final byte[] data, final int length, final int slot) {
		// Rejects data too short for the 4-byte header and a length beyond the array.
		if (length < 4 || length > data.length) {
			return null;
		}
		final int b0 = (data[0] & 0xFF) << 24;
		final int b1 = (data[1] & 0xFF) << 16;
		final int b2 = (data[2] & 0xFF) << 8;
		final int b3 = data[3] & 0xFF;
		// The first four bytes are read as a big-endian int; bytes 0, 0, 2, 88 give a first length
		// of 600.
		final int firstLength = b0 + b1 + b2 + b3;
		// A header equal to this constant means the whole buffer is one image.
		if (firstLength == -1991225785) {
			return Sprite.createFromImage(data, 0, length);
		}
		// A negative or too large first length returns null and stores nothing.
		if (firstLength < 0 || firstLength > length - 4) {
			return null;
		}
		// With a length of 1000 and a first length of 600, the returned image is bytes 4 to 603,
		// and bytes 604 to 999 (396 bytes) go into photoSprites at the given slot.
		GameLogic.photoSprites[slot] = Sprite.createFromImage(data, firstLength + 4, length - (firstLength + 4));
		return Sprite.createFromImage(data, 4, firstLength);
	}

	/**
	 * Handles loadedIds one at a time across update calls; listDirty marks a request in flight,
	 * and loadedExtra is the next id to handle.
	 */
	private static void loadPortraits() {
		// When no ids remain, the counter advances so the mode moves on to its online ping.
		if (GameLogic.loadedCount > 0 && GameLogic.loadedExtra < GameLogic.loadedCount) {
			if (!GameLogic.listDirty) {
				// Only ids not yet in the portrait list are requested; known ones are skipped.
				if (GameLogic.findPortrait(GameLogic.loadedIds[GameLogic.loadedExtra]) < 0) {
					requestUserImage(GameLogic.loadedIds[GameLogic.loadedExtra]);
					GameLogic.listDirty = true;
					return;
				}
				++GameLogic.loadedExtra;
				return;
			} else {
				if (service.getState() == 2) {
					// An empty response adds nothing, but the id is still passed over; a non-empty
					// one takes the next portrait slot even when parsing gives null.
					if (service.getResponseLength() != 0) {
						GameLogic.portraitSprites[GameLogic.portraitCount] = parseResponse(service.getResponseData(), service.getResponseLength(), GameLogic.portraitCount);
						GameLogic.portraitIds[GameLogic.portraitCount] = GameLogic.loadedIds[GameLogic.loadedExtra];
						++GameLogic.portraitCount;
						// The user's own image is also stored as the "facebook_image" record.
						if (GameLogic.loadedIds[GameLogic.loadedExtra] == GameSync.userId) {
							ResourceLoader.saveRecord("facebook_image", service.getResponseData(), service.getResponseLength());
						}
					}
					reset();
					GameLogic.listDirty = false;
					++GameLogic.loadedExtra;
					GameLogic.repaintFlag = 1;
					return;
				}
				return;
			}
		} else {
			++GameSync.transCounter;
			return;
		}
	}

	/**
	 * Starts a mode from its first step and drops any request in progress.
	 */
	public static void setMode(final int state) {
		reset();
		GameSync.transCounter = 0;
		GameSync.state = state;
		GameSync.command = 0;
	}

	/**
	 * Returns to mode 0, where update runs only the failure checks.
	 */
	private static void clearMode() {
		reset();
		GameSync.state = 0;
		GameSync.transCounter = 0;
		GameSync.command = 0;
	}

	/**
	 * -1 makes the next game state count as new.
	 */
	public static void resetShotId() {
		shotId = -1;
	}

	/**
	 * Unlike setMode and clearMode, this leaves command unchanged.
	 */
	public static void stop() {
		reset();
		GameSync.transCounter = 0;
		GameSync.state = 0;
	}

	/**
	 * Each call runs one step of the current mode. Sending steps move the counter at once; waiting
	 * steps test for service state 2 and stay put until it appears.
	 */
	public static void update() {
		switch (GameSync.state) {
		// Mode 1: badges, then mode 16 for friends.
		case 1: {
			switch (GameSync.transCounter) {
			case 0:
				requestBadges(GameSync.userId);
				GameSync.transCounter = 1;
				break;
			case 1:
				if (service.getState() == 2) {
					GameLogic.refreshBadges();
					reset();
					setMode(16);
				}
				break;
			}
		}
			break;
		// Mode 2: current games, then the friend list, screen 23, portraits and an online ping,
		// then idle.
		case 2: {
			switch (GameSync.transCounter) {
			case 0:
				requestCurrentGames();
				GameLogic.menuCursor = 0;
				GameSync.transCounter = 1;
				break;
			case 1:
				if (service.getState() == 2) {
					GameLogic.loadFriendList(true);
					GameSync.transCounter = 2;
				}
				break;
			case 2:
				GameLogic.changeScreen(23, true);
				GameSync.transCounter = 3;
				break;
			case 3:
				loadPortraits();
				break;
			case 4:
				sendOnline(GameSync.userId);
				++GameSync.transCounter;
				break;
			case 5:
				clearMode();
				break;
			}
		}
			break;
		// Mode 3: friends, then the challenge list on screen 24, portraits and an online ping,
		// then idle.
		case 3: {
			switch (GameSync.transCounter) {
			case 0:
				requestFriends(GameSync.userId);
				GameLogic.menuCursor = 0;
				GameSync.transCounter = 1;
				break;
			case 1:
				if (service.getState() == 2) {
					GameSync.transCounter = 2;
					GameLogic.loadChallengeList(true);
					GameLogic.changeScreen(24, true);
				}
				break;
			case 2:
				loadPortraits();
				break;
			case 3:
				sendOnline(GameSync.userId);
				++GameSync.transCounter;
				break;
			case 4:
				clearMode();
				break;
			}
		}
			break;
		// Mode 4 polls the quick ping until it names a game, then loads that game's state and
		// info.
		case 4: {
			switch (GameSync.transCounter) {
			case 0: {
				final int user = GameSync.userId;
				service.setUrl(GameSync.quickServerUrl);
				service.addParam("user_id", user);
				service.addParam("raw", 0);
				service.send();
				GameSync.transCounter = 1;
				break;
			}
			case 1:
				if (service.getState() == 2) {
					GameSync.gameId = readInt(0, 0);
					// A game id of 0 or less means nothing yet, so steps 10 and 11 wait 4 seconds
					// before trying again.
					if (GameSync.gameId > 0) {
						GameSync.values[11] = readInt(0, 1);
						reset();
						GameSync.transCounter = 2;
					} else {
						reset();
						GameSync.transCounter = 10;
					}
				}
				break;
			case 2:
				requestGameState(GameSync.gameId);
				GameSync.transCounter = 3;
				break;
			case 3:
				handleGameState();
				break;
			case 4:
				requestGameInfo(GameSync.gameId, GameSync.userId);
				GameSync.transCounter = 5;
				break;
			case 5:
				handleGameInfo();
				break;
			case 10:
				GameSync.deadline = GameCanvas.elapsedMillis() + 4000;
				GameSync.transCounter = 11;
				break;
			case 11:
				if (GameSync.deadline < GameCanvas.elapsedMillis()) {
					GameSync.transCounter = 0;
				}
				break;
			}
		}
			break;
		// Mode 5 starts the quick match once and then stays at step 1.
		case 5: {
			switch (GameSync.transCounter) {
			case 0:
				GameLogic.startQuickMatch();
				GameSync.transCounter = 1;
				break;
			}
		}
			break;
		// Mode 6 abandons the selected level's game with a key over user and game, then reloads
		// games in mode 2.
		case 6: {
			switch (GameSync.transCounter) {
			case 0:
				GameSync.transCounter = 1;
				final int user = GameSync.userId;
				final int game = GameLogic.levelIds[GameLogic.menuCursor];
				GameSync.saveData[0] = user;
				GameSync.saveData[1] = game;
				final int key = computeKey(GameSync.saveData, 2, GameSync.CRYPT_B, 16, true);
				service.setUrl(GameSync.mainServerUrl);
				service.addParam("action", "abandon_game");
				service.addParam("user_id", user);
				service.addParam("game_id", game);
				service.addParam("key", key);
				service.send();
				GameLogic.changeScreen(30, true);
				break;
			case 1:
				if (service.getState() == 2) {
					reset();
					clearMode();
					setMode(2);
				}
				break;
			}
		}
			break;
		// Mode 7 exchanges a nine-digit code for a user id and password, then fetches that user's
		// image.
		case 7: {
			switch (GameSync.transCounter) {
			case 0: {
				GameSync.transCounter = 1;
				final int[] digits = GameLogic.digits;
				service.setUrl(GameSync.mainServerUrl);
				service.addParam("action", "get_user_id_password");
				GameSync.urlBuffer.setLength(0);
				for (int i = 0; i < 9; ++i) {
					// Adding 48 turns each digit 0 to 9 into its character, so digits 1, 2, 3
					// start the key "123".
					GameSync.urlBuffer.append((char) (digits[i] + 48));
				}
				service.addParam("key", GameSync.urlBuffer.toString());
				service.send();
				break;
			}
			case 1:
				if (service.getState() == 2) {
					if (service.getResponseLength() == 0) {
						reset();
						GameLogic.changeScreen(39, false);
					} else {
						// The previous user's cached image and portrait ids are dropped so they
						// are not shown for the new user.
						if (GameSync.userId > 0) {
							ResourceLoader.deleteRecord("facebook_image");
							for (int j = 0; j < GameLogic.portraitCount; ++j) {
								if (GameLogic.portraitIds[j] == GameSync.userId) {
									GameLogic.portraitIds[j] = 0;
								}
							}
						}
						GameSync.userId = readInt(0, 0);
						System.arraycopy(readBytes(0, 1), 0, GameSync.password, 0, 20);
						reset();
						GameLogic.saveSettings();
						GameSync.transCounter = 2;
					}
				}
				break;
			case 2:
				requestUserImage(GameSync.userId);
				GameSync.transCounter = 3;
				break;
			case 3:
				if (service.getState() == 2) {
					if (service.getResponseLength() != 0) {
						int k;
						// Reuses the slot already holding this user's portrait, or appends one
						// when none matches.
						for (k = 0; k < GameLogic.portraitCount; ++k) {
							if (GameLogic.portraitIds[k] == GameSync.imageUserId) {
								break;
							}
						}
						if (k == GameLogic.portraitCount) {
							++GameLogic.portraitCount;
						}
						GameLogic.portraitSprites[k] = parseResponse(service.getResponseData(), service.getResponseLength(), k);
						GameLogic.portraitIds[k] = GameSync.imageUserId;
						if (GameSync.imageUserId == GameSync.userId) {
							ResourceLoader.saveRecord("facebook_image", service.getResponseData(), service.getResponseLength());
						}
					}
					clearMode();
					GameLogic.saveSettings();
					// authResult stays 0 until the next mode 18 login validates the new
					// credentials.
					GameSync.authResult = 0;
					GameLogic.changeScreen(31, false);
				}
				break;
			}
		}
			break;
		// Mode 8 claims badges from stageOrder, one request each, from repeatIndex up to
		// repeatCount, then clears both and returns to the stage in returnState.
		case 8: {
			switch (GameSync.transCounter) {
			case 0: {
				GameSync.transCounter = 1;
				final long shotId = GameSync.shotId;
				final int user = GameSync.userId;
				final int badgeId = GameLogic.stageOrder[GameLogic.repeatIndex];
				GameSync.saveData[0] = user;
				GameSync.saveData[1] = badgeId;
				final int key = computeKey(GameSync.saveData, 2, GameSync.CRYPT_B, 16, true);
				service.setUrl(GameSync.mainServerUrl);
				service.addParam("action", "claim_badge");
				service.addParam("shot_id", shotId);
				service.addParam("user_id", user);
				service.addParam("badge_id", badgeId);
				service.addParam("key", key);
				service.send();
				break;
			}
			case 1:
				if (service.getState() == 2) {
					reset();
					if (++GameLogic.repeatIndex < GameLogic.repeatCount) {
						GameSync.transCounter = 0;
					} else {
						++GameSync.transCounter;
						GameLogic.repeatIndex = 0;
						GameLogic.repeatCount = 0;
						GameCanvas.setScreenMode(6);
						GameLogic.changeScreen(0, true);
						Config.setStage(Config.returnState);
					}
				}
				break;
			}
		}
			break;
		// Mode 9 creates a match against opponentId, loads its state and info, then starts play.
		case 9: {
			switch (GameSync.transCounter) {
			case 0:
				// On screen 1 with a tiered level, the opponent must first appear in column 6 of
				// the current games list.
				if (GameLogic.levelTiers[GameLogic.menuCursor] != -1 && GameLogic.screenId == 1) {
					requestCurrentGames();
					GameSync.transCounter = 1;
					break;
				}
				GameSync.transCounter = 2;
				break;
			case 1:
				if (service.getState() == 2) {
					// The break leaves only the loop; if the counter is still 1, no row matched,
					// so the mode stops and screen 38 is shown.
					for (int rows = findFreeRow(40), row = 0; row < rows; ++row) {
						if (readInt(row, 6) == GameSync.opponentId) {
							reset();
							GameSync.transCounter = 2;
							break;
						}
					}
					if (GameSync.transCounter == 1) {
						setMode(0);
						GameLogic.changeScreen(38, true);
					}
				}
				break;
			case 2: {
				int style;
				// Maps difficulty 0 to style 1, 2 to style 2 and any other value to style 0.
				switch (GameLogic.difficulty) {
				case 0:
					style = 1;
					break;
				case 2:
					style = 2;
					break;
				default:
					style = 0;
					break;
				}
				// A new match has no shots yet, so -1 lets its first state load.
				GameSync.shotId = -1;
				GameSync.transCounter = 3;
				final int user = GameSync.userId;
				final int otherId = GameSync.opponentId;
				service.setUrl(GameSync.mainServerUrl);
				service.addParam("action", "create_match");
				service.addParam("user_id", user);
				service.addParam("other_id", otherId);
				service.addParam("style", style);
				service.send();
				GameLogic.applyGameSettings();
				if (GameLogic.screenId == 1) {
					GameLogic.changeScreen(30, true);
					break;
				}
				GameLogic.changeScreen(32, true);
				break;
			}
			case 3:
				if (service.getState() == 2) {
					GameSync.gameId = readInt(0, 0);
					reset();
					if (GameLogic.screenId == 1) {
						GameLogic.changeScreen(30, true);
					} else {
						GameLogic.changeScreen(32, true);
					}
					++GameSync.transCounter;
				}
				break;
			case 4:
				requestGameState(GameSync.gameId);
				GameSync.transCounter = 5;
				break;
			case 5:
				handleGameState();
				break;
			case 6:
				requestGameInfo(GameSync.gameId, GameSync.userId);
				GameSync.transCounter = 7;
				break;
			case 7:
				handleGameInfo();
				break;
			case 8:
				++GameSync.transCounter;
				GameLogic.startQuickMatch();
				break;
			}
		}
			break;
		// Mode 10 reopens gameId if it is still among the current games, then loads it.
		case 10: {
			switch (GameSync.transCounter) {
			case 0:
				requestCurrentGames();
				GameSync.transCounter = 1;
				break;
			case 1:
				if (service.getState() == 2) {
					for (int rows = findFreeRow(40), row = 0; row < rows; ++row) {
						if (readInt(row, 0) == GameSync.gameId) {
							reset();
							GameSync.transCounter = 2;
							break;
						}
					}
					if (GameSync.transCounter == 1) {
						setMode(0);
						GameLogic.changeScreen(38, true);
					}
				}
				break;
			case 2:
				requestGameState(GameSync.gameId);
				GameSync.transCounter = 3;
				break;
			case 3:
				handleGameState();
				break;
			case 4:
				requestGameInfo(GameSync.gameId, GameSync.userId);
				GameSync.transCounter = 5;
				break;
			case 5:
				handleGameInfo();
				break;
			case 6:
				++GameSync.transCounter;
				GameLogic.startQuickMatch();
				break;
			}
		}
			break;
		// Mode 11 polls gameId's state and waits 4 seconds between tries while the shot id is
		// unchanged.
		case 11: {
			switch (GameSync.transCounter) {
			case 0:
				requestGameState(GameSync.gameId);
				GameSync.transCounter = 1;
				break;
			case 1:
				handleGameState();
				break;
			case 2:
				requestGameInfo(GameSync.gameId, GameSync.userId);
				GameSync.transCounter = 3;
				break;
			case 3:
				handleGameInfo();
				break;
			case 10:
				GameSync.deadline = GameCanvas.elapsedMillis() + 4000;
				GameSync.transCounter = 11;
				break;
			case 11:
				if (GameSync.deadline < GameCanvas.elapsedMillis()) {
					GameSync.transCounter = 0;
				}
				break;
			}
		}
			break;
		// Mode 12 sends the shot once the service is idle, then keeps the returned shot id so
		// later polling treats that shot as already seen.
		case 12: {
			switch (GameSync.transCounter) {
			case 0:
				if (service.getState() == 0) {
					sendShot();
					// In start state 5 with no break shot in game mode 4, the stage moves to 40;
					// otherwise the game continues.
					if (Config.startGameState == 5 && Config.breakShot == -1 && Config.gameMode == 4) {
						Config.setStage(40);
					} else {
						Config.startGame(true);
					}
					GameSync.transCounter = 1;
				}
				break;
			case 1:
				if (service.getState() == 2) {
					GameSync.shotId = readLong();
					GameSync.transCounter = 2;
				}
				break;
			case 2:
				clearMode();
				break;
			}
		}
			break;
		// Mode 13 reports the next player and 12 stats, with a key over 14 ints: game, next user
		// and the stats.
		case 13: {
			switch (GameSync.transCounter) {
			case 0:
				if (service.getState() == 0) {
					GameSync.saveData[0] = GameSync.gameId;
					// Role 0 hands the turn to this user, and any other role hands it to the
					// opponent.
					if (Config.role == 0) {
						GameSync.saveData[1] = GameSync.userId;
					} else {
						GameSync.saveData[1] = GameSync.opponentId;
					}
					for (int i = 0; i < 12; ++i) {
						GameSync.saveData[i + 2] = Config.stats[i];
					}
					final int key = computeKey(GameSync.saveData, 14, GameSync.CRYPT_B, 16, true);
					service.setUrl(GameSync.mainServerUrl);
					service.addParam("action", "send_next_player");
					service.addParam("game_id", GameSync.gameId);
					service.addParam("next_user_id", GameSync.saveData[1]);
					service.addParam("user_id", GameSync.userId);
					GameSync.urlBuffer.setLength(0);
					for (int j = 0; j < 12; ++j) {
						GameSync.urlBuffer.append(Config.stats[j]);
						if (j < 11) {
							GameSync.urlBuffer.append(',');
						}
					}
					service.addParam("stats", GameSync.urlBuffer.toString());
					service.addParam("key", key);
					service.send();
					Config.setStage(Config.nextState);
					// With badges to claim, stage 43 replaces nextState.
					if (GameLogic.repeatCount > 0) {
						Config.setStage(43);
					}
					++GameSync.transCounter;
				}
				break;
			case 1:
				if (service.getState() == 2) {
					GameSync.transCounter = 2;
				}
				break;
			case 2:
				clearMode();
				break;
			}
		}
			break;
		// Mode 14 sends the result, with a key built from CRYPT_C.
		case 14: {
			switch (GameSync.transCounter) {
			case 0: {
				final int game = GameSync.gameId;
				final int user = GameSync.userId;
				final int result = Config.result;
				GameSync.saveData[0] = game;
				GameSync.saveData[1] = user;
				GameSync.saveData[2] = result;
				final int key = computeKey(GameSync.saveData, 3, GameSync.CRYPT_C, 16, true);
				service.setUrl(GameSync.mainServerUrl);
				service.addParam("action", "send_result");
				service.addParam("game_id", game);
				service.addParam("user_id", user);
				service.addParam("result", result);
				service.addParam("key", key);
				service.send();
				GameSync.transCounter = 1;
				break;
			}
			case 1:
				if (service.getState() == 2) {
					GameSync.transCounter = 2;
				}
				break;
			case 2:
				clearMode();
				break;
			}
		}
			break;
		// Mode 16 reads the friends list into friendIds, then runs mode 2.
		case 16: {
			switch (GameSync.transCounter) {
			case 0:
				requestFriends(GameSync.userId);
				GameSync.transCounter = 1;
				break;
			case 1:
				if (service.getState() == 2) {
					// friendIds has 40 slots and findFreeRow returns at most 40, so the copy fits.
					GameSync.friendCount = findFreeRow(40);
					for (int k = 0; k < GameSync.friendCount; ++k) {
						GameSync.friendIds[k] = readInt(k, 0);
					}
					reset();
					GameSync.transCounter = 2;
				}
				break;
			case 2:
				setMode(2);
				break;
			}
		}
			break;
		// Mode 17 sends the shot without waiting for an idle service and without changing the
		// stage.
		case 17: {
			switch (GameSync.transCounter) {
			case 0: {
				sendShot();
				GameSync.transCounter = 1;
				break;
			}
			case 1:
				if (service.getState() == 2) {
					GameSync.shotId = readLong();
					GameSync.transCounter = 2;
				}
				break;
			case 2:
				clearMode();
				break;
			}
		}
			break;
		// Mode 18 logs in with the stored id and password, loads badges and friends, then runs
		// mode 2.
		case 18: {
			switch (GameSync.transCounter) {
			case 0:
				// With no stored id, the login screens are shown.
				if (GameSync.userId > 0) {
					GameSync.loginAvailable = false;
					final int user = GameSync.userId;
					final byte[] passwordBytes = GameSync.password;
					service.setUrl(GameSync.mainServerUrl);
					service.addParam("action", "validate_user_password");
					service.addParam("user_id", user);
					service.addParam("password", passwordBytes);
					service.send();
					GameSync.transCounter = 1;
				} else {
					clearMode();
					GameLogic.changeScreen(36, true);
				}
				break;
			case 1:
				if (service.getState() == 2) {
					GameSync.authResult = readInt(0, 0);
					reset();
					// An auth result of 0 is a refusal; any other value is kept and later mixed
					// into computeKey.
					if (GameSync.authResult == 0) {
						clearMode();
						GameSync.loginAvailable = true;
						GameLogic.changeScreen(36, true);
					} else {
						GameSync.transCounter = 2;
					}
				}
				break;
			case 2:
				requestBadges(GameSync.userId);
				GameSync.transCounter = 3;
				break;
			case 3:
				if (service.getState() == 2) {
					GameLogic.refreshBadges();
					reset();
					GameSync.transCounter = 4;
				}
				break;
			case 4:
				requestFriends(GameSync.userId);
				GameSync.transCounter = 5;
				break;
			case 5:
				if (service.getState() == 2) {
					GameSync.friendCount = findFreeRow(40);
					for (int k = 0; k < GameSync.friendCount; ++k) {
						GameSync.friendIds[k] = readInt(k, 0);
					}
					reset();
					GameSync.transCounter = 6;
				}
				break;
			case 6:
				clearMode();
				setMode(2);
				break;
			}
		}
			break;
		}
		// a request pending for over a minute, or a failed one, stops the current mode
		boolean failed = false;
		if (GameSync.serviceEnabled) {
			// State 1 is a request in progress; after 60 s the service is replaced, dropping
			// whatever it held.
			if (service.getState() == 1 && System.currentTimeMillis() - service.getStartTime() > 60000L) {
				stop();
				service = null;
				service = new ServerRequest();
				failed = true;
			} else if (service.getState() == 3) {
				stop();
				failed = true;
			}
			if (failed) {
				// In screen mode 4, screen 34 is shown; in 6 or 7, the stage becomes 44, the
				// screen mode becomes 7 and screen 35 is shown. Other screen modes only stop.
				switch (GameCanvas.screenMode) {
				case 4:
					GameLogic.changeScreen(34, true);
					GameLogic.gameVars[0] = 0;
					break;
				case 6:
				case 7:
					Config.setStage(44);
					GameLogic.gameVars[0] = 0;
					GameCanvas.screenMode = 7;
					GameLogic.changeScreen(35, true);
					break;
				}
			}
		}
	}

	/**
	 * True for modes 12, 13 and 17, the ones that send this player's shot or turn.
	 */
	public static boolean isSendingTurn() {
		switch (GameSync.state) {
		case 12:
		case 13:
		case 17:
			return true;
		}
		return false;
	}

	/**
	 * Prefix that handleGameState checks to detect a response with no game.
	 */
	private static final byte[] noneBytes;

	static {
		// Assigned after the update code in source order, but still during class initialisation,
		// before any static method runs.
		noneBytes = new byte[] { 110, 111, 110, 101 };
	}

}
