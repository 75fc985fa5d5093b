/*
 * Plays up to ten preloaded sound tracks and keeps a key-state value and a vibration switch for
 * the MIDlet. init stores the MIDlet and the key table and must run first; loadTracks then builds
 * one Player per slot, trying a WAV file before a MIDI one. playTrack checks the sound switch and
 * its flags, then startOrQueueTrack either starts the track, replacing a stopped one, or queues it
 * behind the one playing. The shared listener starts queued tracks when playback ends. All state
 * is static, so every caller shares one current track, one queue and one remembered replay track.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class SoundManager
{
    /**
     * Set by init; vibrate needs it to find the Display, and loadTracks uses its class to open
     * resources.
     */
    private static MIDlet motherMidlet;
    /**
     * Slot i holds the Player for tracks[i], or null when neither file could be opened.
     */
    private static Player[] nowPlayingArr = null;
    private static int nowPlayingCount = 0;
    private static String[] soundpath;
    private static int[] mediaType;
    /**
     * Index of the slot last started, or -1 when nothing is started; loadTracks and stopTrack
     * reset it to -1.
     */
    static int currentTrack;
    private static boolean isSoundOn;
    /**
     * Replaced, not combined, on every key event, so it holds only the bits of the most recently
     * pressed key.
     */
    public static int keyState = 0;
    private static short[] keyRemap;
    private static boolean vibrateEnabled;
    /**
     * FIFO of slot ids waiting for the current track to end; startOrQueueTrack admits at most
     * three entries, although four are allocated.
     */
    private static int[] nowPlayingQueue;
    private static int nowPlayingQueueCount;
    /**
     * Paired by index: extension j is opened with MIME type j, and j is recorded in mediaType.
     */
    private static final String[] fileExt = { ".wav", ".mid" },
            mediaTypes = { "audio/x-wav", "audio/midi" };

    public static void init ( MIDlet vMidlet )
    {
        motherMidlet = vMidlet;

        // key codes (masked to 9 bits) mapped to key state bits
        keyRemap = new short[ 512 ];
		// Codes without an entry stay 0, so pressing those keys clears keyState.
		keyRemap[ 50 ] = 4;
		keyRemap[ 56 ] = 8;
		keyRemap[ 52 ] = 1;
		keyRemap[ 54 ] = 2;
		keyRemap[ 53 ] = 16;
		keyRemap[ 55 ] = 2048;
		keyRemap[ 57 ] = 4096;
		// These slots catch negative key codes after masking; for example, -3 & 0x1FF gives 509.
		keyRemap[ 509 ] = 1;
		keyRemap[ 508 ] = 2;
		keyRemap[ 511 ] = 4;
		keyRemap[ 510 ] = 8;
		keyRemap[ 507 ] = 16;
		keyRemap[ 506 ] = 64;
		keyRemap[ 505 ] = 32;
    }

    /**
     * Masking with 0x1FF keeps any int code inside the 512-entry table; a release sets 0 whichever
     * key is released.
     */
    public static void updateKeyState(int vKeyCode, boolean pressed)
    {
        keyState = pressed ? keyRemap[vKeyCode & 0x1FF] : 0;
    }

    /**
     * Raised by stopIfZero and replayIfZero, then read and cleared once by consumeStopFlag.
     */
    private static boolean waitingNotPressedToResume;
    /**
     * Slot and flags of the last playTrack call with bit 4 set; -1 means there is nothing to
     * replay.
     */
    private static int resumeMediaIdAfterNotPressed;
    private static int resumeMediaFlagsAfterNotPressed;
    /**
     * On cause 0 this stops the track and raises the flag that consumeStopFlag reports
     * once.
     */
    public static boolean stopIfZero(int pCause)
    {
        if (pCause == 0)
        {
            keyState = 0;
            waitingNotPressedToResume = true;
            stopTrack();
            return true;
        }
        else return false;
    }

    /**
     * Replays the remembered track with its original flags; when the remembered id is -1,
     * playTrack rejects it and nothing sounds, but the flag is still raised and true is returned.
     */
    public static boolean replayIfZero(int pCause)
    {
        if (pCause == 0)
        {
            keyState = 0;
            waitingNotPressedToResume = true;
            SoundManager.playTrack(resumeMediaIdAfterNotPressed, resumeMediaFlagsAfterNotPressed);
            return true;
        }
        else return false;
    }

    /**
     * Reports whether a stop or replay happened since the last call and clears the flag, so each
     * event is seen once.
     */
    public static boolean consumeStopFlag()
    {
        boolean b = waitingNotPressedToResume;
        waitingNotPressedToResume = false;
        return b;
    }
    
    /**
     * Turning sound off stops the current track and empties the queue through stopTrack; turning
     * it on starts nothing.
     */
    public static void setSoundEnabled( boolean pIsSoundOn )
    {
        isSoundOn = pIsSoundOn;
        if ( ! pIsSoundOn ) 
            stopTrack();
    }

    public static void setVibrationEnabled(boolean pIsVibration)
    {
        vibrateEnabled = pIsVibration;
    }

    /**
     * Flag bits: 2 loops forever, 4 remembers the call for replayIfZero, and 8 allows queuing
     * behind a track still playing. For example, flags 10 loop and queue but reset the remembered
     * track to -1.
     */
    public static void playTrack(int trackId, int pFlags)
    {
        if (!isSoundOn) return;
        // Ids outside 0 to nowPlayingCount-1 are ignored, which also covers any call before
        // loadTracks while the count is 0.
        if ((trackId < 0) || (trackId >= nowPlayingCount)) return;
        if ((pFlags & 4) != 0)  // remember this track so it can be replayed later
        {
            resumeMediaIdAfterNotPressed = trackId;
            resumeMediaFlagsAfterNotPressed = pFlags;
        }
        else resumeMediaIdAfterNotPressed = -1;
        boolean addQueue = (pFlags & 8) != 0;
        boolean loop = (pFlags & 2) != 0;
        startOrQueueTrack(trackId, loop, addQueue);
    }

    private static void startOrQueueTrack(int trackId, boolean loop, boolean addQueue)
    {
        if (!isSoundOn)
            return;
        if (nowPlayingArr[trackId] == null) return;
		try
        {
			// A started Player blocks a new start; in any other state the new track replaces it.
			if ((currentTrack >= 0) && (nowPlayingArr[currentTrack].getState() == Player.STARTED))
            {
                // already playing, so we can only queue
				if ((!addQueue) || (nowPlayingQueueCount >= 3)) return;
				nowPlayingQueue[nowPlayingQueueCount++] = trackId;
			}
            else
            {
				// The previous Player is stopped first so two tracks never sound together.
				if (currentTrack >= 0)
    				nowPlayingArr[currentTrack].stop();

				// A loop count of -1 repeats until stopped; if start throws, currentTrack keeps
				// its old value.
				int loopCount = 1;
				if (loop) // loop forever
					loopCount = -1;
				nowPlayingArr[trackId].setLoopCount(loopCount);
				nowPlayingArr[trackId].start();
				currentTrack = trackId;
			}
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starts the first queued track once the playing one has reached its end.
     */
    private static final PlayerListener queueStarter = new PlayerListener() {
        // Takes the head of the queue and shifts the rest down one place, so queue [3, 5] becomes
        // [5] with 3 started; with the current Player no longer started, startOrQueueTrack starts
        // it directly.
        public void playerUpdate(Player player, String event, Object eventData) {
            if (PlayerListener.END_OF_MEDIA.equals(event) && nowPlayingQueueCount > 0) {
                int next = nowPlayingQueue[0];
                System.arraycopy(nowPlayingQueue, 1, nowPlayingQueue, 0, --nowPlayingQueueCount);
                startOrQueueTrack(next, false, false);
            }
        }
    };

    public static void vibrate()
    {
        vibrate(200);
    }

    /**
     * Does nothing unless setVibrationEnabled(true) was called, and needs init to have set the
     * MIDlet.
     */
    private static void vibrate(int pMillisec)
    {
        if (!vibrateEnabled) return;
        Display display = Display.getDisplay( motherMidlet );
		display.vibrate( pMillisec );
    }

    /**
     * Stops and closes the previous set, resets the current and remembered tracks, then fills
     * exactly ten slots from tracks[0] to tracks[9].
     */
    public static void loadTracks(String[] tracks, int pTrackCount)
    {
        stopTrack();
        closeAllPlayers();
        resumeMediaIdAfterNotPressed = -1;
        currentTrack = -1;

        nowPlayingArr = new Player[ 10 ];
        soundpath = new String[ 10 ];
        mediaType = new int[ 10 ];

        nowPlayingQueue = new int[4];
		nowPlayingQueueCount = 0;

        int i = 0;
        int j = 0;
        while (i < 10)
        {
            // The first extension whose Player is created wins; a failure falls through to the
            // next extension, and an index missing from tracks fails both, leaving the slot null.
            for (j = 0; j < 2; j++)
            {
                InputStream stream = null;
                try {
                    // For a name such as "theme", this tries "/theme.wav" and then "/theme.mid".
                    soundpath[i] = new String("/" + tracks[i] + fileExt[j]);
                    stream = motherMidlet.getClass().getResourceAsStream(soundpath[i]);
                    nowPlayingArr[i] = Manager.createPlayer(stream, mediaTypes[j]);
                    mediaType[i] = j;
                }
                catch (Exception e) {
                    // When the stream was never opened, close throws and the inner catch absorbs
                    // it.
                    soundpath[i] = null;
                    nowPlayingArr[i] = null;
                    try {
                        stream.close();
                    }
                    catch (Exception e2) {
                    }
                }
                if (nowPlayingArr[i] != null)
                {
                    // Every Player shares queueStarter, so the end of any track can start the next
                    // queued one.
                    nowPlayingArr[i].addPlayerListener(queueStarter);
                    try {
                        nowPlayingArr[i].prefetch();
                    }
                    catch (Exception e) {
                        // skip error
                    }
                    break;
                }
            }
            i++;
        }
        // All ten slots count as loaded; missing ones stay null and startOrQueueTrack skips them.
        nowPlayingCount = 10;
    }

    /**
     * Stops only the current Player, forgets the replay track and drops the queue; stopped Players
     * stay open for later starts.
     */
    public static void stopTrack()
    {
        resumeMediaIdAfterNotPressed = -1; // don't try resume it
        try
        {
            if (currentTrack >= 0) // >= 0 - started
                if (nowPlayingArr[currentTrack] != null)
                    nowPlayingArr[currentTrack].stop();
                                    
            currentTrack = -1; // not started
			nowPlayingQueueCount = 0;
        } catch (Exception e)
        {
        }
    }

    /**
     * Stops and closes every Player from the last load; the single try means an exception ends the
     * loop at that Player.
     */
    public static void closeAllPlayers()
    {
        resumeMediaIdAfterNotPressed = -1; // don't try resume it
        try
        {
            for ( int i=0; i < nowPlayingCount; i++ )
            {
                if ( nowPlayingArr[i] != null )
                {
                    nowPlayingArr[i].stop();
                    nowPlayingArr[i].close();
                }
            }
        }
        catch ( Exception ex )
        {
            // skip error codes
        }
    }
}
