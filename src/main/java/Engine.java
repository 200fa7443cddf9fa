/*
 * Runs the game on a full-screen canvas and plays its sounds. Key callbacks record input in
 * pendingKey and GameEngine's key arrays. A dedicated thread started by launch advances GameEngine
 * in 40 ms frames, catching up at most 5 frames at a time, then paints through MenuView and draws
 * two sliding overlay images. Sounds come from AudioResourceStream through loadSounds. playEffect
 * either plays a tone at once or records a request that playMusic carries out, reusing players
 * cached in three slot pairs. The thread parks and wakes on the MenuView.menuImages monitor, so
 * that array must exist before any wait or wake.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Engine extends GameCanvas implements Runnable, PlayerListener {

    /** Maximum number of sound players */
    private static final int MAX_PLAYERS = 3;

    /**
     * Milliseconds per frame. Display frames per second = 1000 / FRAME_MS
     */
    private static final int FRAME_MS = 40;

    /**
     * Height of the overlay images. A value of -1 turns overlay drawing off.
     */
    static int overlayHeight = -1;

    /**
     * Holds the FLAG_REPEATING and FLAG_PLAYER_LISTENER bits.
     */
    private static int playFlags = 0;

    private static int currentSoundId = Integer.MIN_VALUE;

    /** Flag: the current sound loops */
    private static final int FLAG_REPEATING = 1;
    /**
     * Flag: instance is registered as listener on currentPlayer, so it must be removed before the
     * player changes.
     */
    private static final int FLAG_PLAYER_LISTENER = 2;

    static final int[] defaultChipValues = {
        10, 100, 500, 1000, 2500, 10000
    };

    /**
     * Media type of each sound entry. It is null for tone entries and for empty entries.
     */
    private static String[] soundNames = null;

    private static byte[][] soundData = null;

    private static Player[] soundPlayers = null;

    /**
     * Pairs of (sound index, player index into soundPlayers), newest first. A sound index of -1
     * marks a free pair.
     */
    private static int[] playerSlots = null;

    static boolean needsRedraw = false;

    /**
     * When false, the loop waits with no timeout until resume or destroy wakes it.
     */
    private static boolean running = true;

    static Engine instance = null;

    private static Display display = null;

    private static Player currentPlayer = null;

    /**
     * Pending request for playMusic. Integer.MIN_VALUE means none, an index n means play once, and
     * -1 - n means loop; looping index 2 is stored as -3.
     */
    private static int requestedSound = Integer.MIN_VALUE;

    static boolean digitKeyFlag = false;

    /**
     * One-key buffer that the loop moves into GameEngine.lastKeyCode. Values 0 to 3 are
     * directions, '\n' comes from key -8, and other values are printable character codes.
     */
    private static int pendingKey = Integer.MIN_VALUE;

    /**
     * Clearing this ends the main loop, and the MIDlet is then destroyed.
     */
    private static boolean gameLoopActive = true;

    static int playingSound = Integer.MIN_VALUE;

    static Image overlayLeft = null;

    static Image overlayRight = null;

    /**
     * Time by which the next batch of frames is due. It advances by 40 ms per frame.
     */
    public static long frameDeadline = System.currentTimeMillis();

    private Engine() {
        super(false);
    }

    /**
     * Start game scene
     */
    static final void launch(Display display) {
        Engine.display = display;

        // Reuse the existing canvas or create and show a new one
        if (instance != null) {
            // resume wakes a thread paused by hideNotify or pause.
            resume();
            Engine.display.setCurrent(instance);
        } else {
            MenuView.menuImages = GameMidlet.loadImages("/a", 0);
            instance = new Engine();
            instance.setFullScreenMode(true);
            Engine.display.setCurrent(instance);

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }

            // Acquire graphics object for drawing operations
            MenuView.graphics = instance.getGraphics();
            MenuView.graphics.setFont(MenuView.font);

            // The thread starts after the canvas is shown, the short sleep has passed and the
            // graphics are set. menuImages is already loaded here, which waitFor relies on as its
            // lock.
            Thread thread = new Thread(instance);
            thread.start();
        }
    }

    /**
     * Main loop (executed in dedicated game thread)
     */
    public final void run() {
        mainLoop:
        while (gameLoopActive) {
            if (!running) {
                waitFor(-1);
                continue;
            }

            if (!this.isShown()) {
                Thread.yield();
                waitFor(500);
                continue;
            }

            // Calculate number of frames to advance
            long timeNow = System.currentTimeMillis();
            int framesPending = 0;

            // With the deadline 30 ms ahead, the thread waits 25 ms and re-checks. Within 5 ms of
            // the deadline it goes on.
            if (timeNow < frameDeadline) {
                framesPending = (int) (frameDeadline - timeNow) - 5;
                if (framesPending > 0) {
                    waitFor(framesPending);
                    continue;
                }
            }

            // With the clock 85 ms past the deadline: 1 + 84 / 40 = 3 frames, and the deadline
            // moves 120 ms. Up to 5 ms early still gives 1 frame.
            framesPending = 1 + ((int) (timeNow - frameDeadline) - 1) / FRAME_MS;
            // After a long stall, only 5 frames are run and the schedule restarts from now, so
            // frames do not pile up.
            if (framesPending >= 5) {
                framesPending = 5;
                frameDeadline = timeNow;
            } else {
                frameDeadline += framesPending * FRAME_MS;
            }

            // Game scene advance routine
            do {
                Thread.yield();
                // keyPressed is synchronized on the same canvas, so the key is taken and cleared
                // as one step.
                synchronized (this) {
                    GameEngine.lastKeyCode = pendingKey;
                    pendingKey = Integer.MIN_VALUE;
                }
                ++GameEngine.idleTicks;

                // The shown balance moves half the gap per frame and snaps when the gap is under
                // 10. From 0 to 100 it shows 50, 75, 87, 93, then 100. Flag 0x2 jumps at once, and
                // flag 0x800 freezes the display.
                if ((GameEngine.flags & 0x800) == 0 && MenuView.shownBalance != GameEngine.balance) {
                    if ((GameEngine.flags & 0x2) != 0) {
                        MenuView.shownBalance = GameEngine.balance;
                    } else {
                        long delta = GameEngine.balance - MenuView.shownBalance;

                        if (delta > -10 && delta < 10) {
                            MenuView.shownBalance = GameEngine.balance;
                        } else {
                            MenuView.shownBalance += delta / 2;
                        }
                    }
                    needsRedraw = true;
                }

                GameEngine.updateState();

                // Presses count for one tick only. Held flags 4 to 6 are also cleared here,
                // because keyReleased clears only the directions.
                for (int i = 0; i < GameEngine.keyPressed.length; ++i) {
                    GameEngine.keyPressed[i] = false;
                }
                GameEngine.keyHeld[6] = (GameEngine.keyHeld[5] = GameEngine.keyHeld[4] = false);

                if (GameEngine.transitioning) {
                    GameEngine.advanceScreen();

                    // Screen 0x7f ends the loop, which leads to MIDlet shutdown.
                    if (GameEngine.screenId == 0x7f) {
                        break mainLoop;
                    }
                    needsRedraw = true;
                }
            } while (--framesPending > 0);

            // Render game scene
            if (needsRedraw) {
                MenuView.paint();
                if (overlayHeight > -1) {
                    Graphics graphics = MenuView.graphics;
                    // Overlays slide out in steps of transitionStep/8. With transitionStep 4 and
                    // an overlay height of 40, they move 20 px down and half their width sideways.
                    int baseY = MenuView.screenHeight + (GameEngine.transitioning ? overlayHeight * GameEngine.transitionStep >> 3 : 0);

                    if (overlayLeft != null) {
                        graphics.drawImage(overlayLeft, GameEngine.transitioning ? (-overlayLeft.getWidth()) * GameEngine.transitionStep >> 3 : 0, baseY, Graphics.LEFT | Graphics.BOTTOM);
                    }

                    if (overlayRight != null) {
                        graphics.drawImage(overlayRight, GameEngine.transitioning ? MenuView.screenWidth + (overlayRight.getWidth() * GameEngine.transitionStep >> 3) : MenuView.screenWidth, baseY, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                }
                flushGraphics();
            }
        }

        // Stop the engine
        try {
            // A failing destroyApp is ignored, so notifyDestroyed still runs.
            GameMidlet.instance.destroyApp(true);
        } catch (Exception e) {
        }
        GameMidlet.instance.notifyDestroyed();
    }

    /**
     * Waits on the menuImages monitor. A value below 1 waits until wakeUp.
     */
    private static final void waitFor(int milliseconds) {
        synchronized (MenuView.menuImages) {
            try {
                if (milliseconds < 1) {
                    MenuView.menuImages.wait();
                } else {
                    MenuView.menuImages.wait(milliseconds);
                }
            } catch (Exception e) {
            }
        }
    }

    private static final void wakeUp() {
        synchronized (MenuView.menuImages) {
            try {
                MenuView.menuImages.notifyAll();
            } catch (Exception e) {
            }
        }
    }

    public final void showNotify() {
        // wakeUp locks menuImages, so resume only runs once it exists.
        if (MenuView.menuImages != null) {
            resume();
        }
        needsRedraw = true;
    }

    public final void hideNotify() {
        // After destroy the loop has to keep running to exit, so it is not paused.
        if (gameLoopActive) {
            running = false;
        }
    }

    private static void resume() {
        gameLoopActive = true;
        running = true;
        wakeUp();
    }

    public static final void pause() {
        running = false;
    }

    /**
     * running is set to true so that a paused thread leaves waitFor, sees gameLoopActive false,
     * and ends.
     */
    public static final void destroy() {
        running = true;
        gameLoopActive = false;
        wakeUp();
    }

    protected final synchronized void keyPressed(int keyCode) {
        if (GameEngine.screenId == 0x7c || GameEngine.screenId == 0x7e || GameEngine.screenId == 0x7d) {
            // On screens 0x7c to 0x7e the random seed mixes the current time with the key code
            // shifted into the top bits.
            SyncThread.seed(System.currentTimeMillis() ^ (long) keyCode << 50);
        }

        digitKeyFlag = false;
        switch (keyCode) {
            // Soft keys -5, -7 and -6 become presses 6, 5 and 4 and are not held.
            case -5:
                GameEngine.keyPressed[6] = true;
                return;

            case -8:
                pendingKey = '\n';
                return;

            case -7:
                GameEngine.keyPressed[5] = true;
                return;

            case -6:
                GameEngine.keyPressed[4] = true;
                return;
        }

        // Printable ASCII goes to pendingKey unchanged. digitKeyFlag is set for digits 0 to 9 only
        // in state -65 with no transition, entry mode not 4, and the selected item of type 1 with
        // any of bits 4, 8 or 16 set in values[2].
        if (keyCode > 31 && keyCode < 128) {
            pendingKey = keyCode;

            if (GameEngine.stateCode == -65 && !GameEngine.transitioning && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
                    && Widget.entryMode != 4 && MenuView.items[GameEngine.selectedIndex].type == 1
                    && (MenuView.items[GameEngine.selectedIndex].values[2] & 28) != 0) {
                digitKeyFlag = true;
            }
        } else {
            // Game actions map to directions 0 to 3, each marked both pressed and held. FIRE acts
            // like soft key -6.
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP:
                    pendingKey = 0;
                    break;

                case Canvas.DOWN:
                    pendingKey = 1;
                    break;

                case Canvas.LEFT:
                    pendingKey = 2;
                    break;

                case Canvas.RIGHT:
                    pendingKey = 3;
                    break;

                case Canvas.FIRE:
                    GameEngine.keyPressed[4] = true;
                    return;

                default:
                    return;
            }
            GameEngine.keyPressed[pendingKey] = (GameEngine.keyHeld[pendingKey] = true);
        }
    }

    protected final void keyRepeated(int keyCode) {
        // In state -65, auto-repeated keys are dropped.
        if (GameEngine.stateCode == -65) {
            return;
        }
        keyPressed(keyCode);
    }

    protected final void keyReleased(int keycode) {
        digitKeyFlag = false;
        switch (this.getGameAction(keycode)) {
            case Canvas.UP:
                GameEngine.keyHeld[0] = false;
                return;

            case Canvas.DOWN:
                GameEngine.keyHeld[1] = false;
                return;

            case Canvas.LEFT:
                GameEngine.keyHeld[2] = false;
                return;

            case Canvas.RIGHT:
                GameEngine.keyHeld[3] = false;
                return;
        }
    }

    /**
     * An index of 0 or more picks skinImages[index + 38], -2 keeps the current image, and any
     * other negative value clears it. For example, setOverlays(1, -2) shows skinImages[39] on the
     * left and keeps the right image.
     */
    static final void setOverlays(int leftIndex, int rightIndex) {
        overlayHeight = -1;
        overlayLeft = leftIndex > -1 ? MenuView.skinImages[leftIndex + 38] : leftIndex == -2 ? overlayLeft : null;
        overlayRight = rightIndex > -1 ? MenuView.skinImages[rightIndex + 38] : rightIndex == -2 ? overlayRight : null;

        if (overlayLeft != null) {
            // The height comes from the left image if present, else the right one. -1 turns
            // overlay drawing off.
            overlayHeight = overlayLeft.getHeight();
        } else {
            if (overlayRight != null) {
                overlayHeight = overlayRight.getHeight();
            }
        }
        needsRedraw = true;
    }

    public static final void loadSounds(int end) {
        // Loading progress is reported through GameEngine.pendingScreen, moving from its current
        // value toward end.
        int start = GameEngine.pendingScreen;
        int range = end - start;
        AudioResourceStream audioStream = null;
        Object entry;

        try {
            audioStream = new AudioResourceStream();
            soundData = new byte[audioStream.entryCount][];
            soundNames = new String[audioStream.entryCount];

            for (int i = 0; i < soundData.length; ++i) {
                // Skip whatever is left of the previous entry
                while (audioStream.remaining > 0) {
                    // skip may return fewer bytes than asked, so it is repeated until the previous
                    // entry is passed.
                    audioStream.remaining = (int) (audioStream.remaining - audioStream.source.skip(audioStream.remaining));
                }
                audioStream.remaining = 0;
                audioStream.firstByte = audioStream.source.read();

                // A first byte of -1 (end of data) or 254 gives an empty entry. 255 gives a
                // four-byte tone. Any other value indexes names and is followed by a big-endian
                // 16-bit length, so bytes 0x01 0x20 give 288.
                if (audioStream.firstByte >= 0 && audioStream.firstByte != 254) {
                    if (audioStream.firstByte == 255) {
                        // Tone entry: four raw bytes
                        byte[] tone = new byte[4];
                        for (int j = 0; j < tone.length; j++) {
                            tone[j] = (byte) audioStream.source.read();
                        }
                        entry = tone;
                    } else {
                        // Media entry: 16-bit length, media type from the name table
                        audioStream.remaining = audioStream.source.read() << 8 | audioStream.source.read();
                        entry = audioStream.remaining < 1 ? null : audioStream.names[audioStream.firstByte];
                    }
                } else {
                    entry = null;
                }

                // Progress goes from the starting pendingScreen toward end. From 27 to 127 with 10
                // entries, entry 5 gives 27 + 100 * 5 / 10 = 77.
                GameEngine.pendingScreen = start + range * i / soundData.length;

                // Tone bytes are stored with no media type, which is what playEffect uses to tell
                // tones apart.
                if (entry instanceof byte[]) {
                    soundData[i] = (byte[]) entry;
                    entry = null;
                }

                if (entry != null) {
                    soundNames[i] = (String) entry;
                    byte[] data = new byte[audioStream.remaining];
                    int count = 0;
                    // read may return less than asked, so reading continues until the buffer is
                    // full.
                    while ((count += audioStream.source.read(data, count, data.length - count)) < data.length) {
                    }
                    audioStream.remaining = 0;
                    soundData[i] = data;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                audioStream.source.close();
            } catch (Exception e) {
            }

            // If the stream could not be opened, an empty array keeps playEffect's bounds check
            // working.
            if (soundData == null) {
                soundData = new byte[0][0];
            }
        }

        soundPlayers = new Player[MAX_PLAYERS];
        playerSlots = new int[MAX_PLAYERS << 1];

        // The pairs start as [-1,0, -1,1, -1,2]: no sound, players 0 to 2.
        for (int i = 0; i < MAX_PLAYERS; ++i) {
            playerSlots[i << 1] = -1;
            playerSlots[(i << 1) + 1] = i;
        }
    }

    static final void preparePlayer(int slotIndex) {
        Player newPlayer;

        try {
            // Types containing "mid" are not cached here; playMusic builds them when asked.
            if (soundNames[slotIndex].indexOf("mid") != -1) {
                return;
            }

            newPlayer = null;

            // Recycle existing player or create new one
            int searchIndex = -1;
            // A sound already in a pair keeps its player index. If that player is live nothing is
            // done; if it is missing or closed, it is rebuilt in place.
            for (int i = 0; i < playerSlots.length; i += 2) {
                if (playerSlots[i] == slotIndex) {
                    if ((newPlayer = soundPlayers[playerSlots[i + 1]]) == null || newPlayer.getState() == Player.CLOSED) {
                        searchIndex = playerSlots[i + 1];
                    } else {
                        return;
                    }
                    break;
                }
            }

            if (newPlayer != null && newPlayer.getState() != Player.CLOSED) {
                newPlayer.close();
            }

            newPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[slotIndex]), soundNames[slotIndex]);
            newPlayer.realize();
            newPlayer.prefetch();

            // An uncached sound evicts the oldest pair. [4,0, 7,1, 9,2] preparing sound 3 becomes
            // [3,2, 4,0, 7,1].
            if (searchIndex == -1) {
                // A new sound takes the player index of the last pair, whose player is closed,
                // and is moved to the front.
                searchIndex = playerSlots[5];
                if (soundPlayers[searchIndex] != null) {
                    soundPlayers[searchIndex].close();
                }

                // Shift slot pairs one place back, dropping the last one
                for (int i = (MAX_PLAYERS << 1) - 1; i >= 2; --i) {
                    playerSlots[i] = playerSlots[i - 2];
                }
                playerSlots[1] = searchIndex;
                playerSlots[0] = slotIndex;
            }
            soundPlayers[searchIndex] = newPlayer;

        } catch (Exception e) {
        }
    }

    public static final void playEffect(int soundIndex, boolean loop) {
        // Flag 0x4 must be set for any sound to play.
        if ((GameEngine.flags & 0x4) == 0) {
            return;
        }

        // A request still waiting for playMusic blocks new ones, as do out-of-range and empty
        // entries.
        if (requestedSound != Integer.MIN_VALUE || soundIndex < 0 || soundIndex >= soundData.length
                || soundData[soundIndex] == null) {
            return;
        }

        if (soundNames[soundIndex] == null) {
            // Entries without a media type hold a tone: note and duration
            try {
                // Byte 0 is the note and byte 1 the duration in milliseconds, so at most 255 ms,
                // played at volume 100.
                Manager.playTone(soundData[soundIndex][0] & 255,
                        soundData[soundIndex][1] & 255, 100);
            } catch (Exception e) {
            }
        } else {
            // Only the request is recorded here. playMusic starts the player once the request is
            // picked up.
            requestedSound = loop ? -1 - soundIndex : soundIndex;
            GameMidlet.wakeAll();
        }
    }

    public static void playMusic() {
        // The request is taken as playingSound and decoded; for example, -3 means index 2, looped.
        if ((playingSound = requestedSound) == Integer.MIN_VALUE) {
            return;
        }
        boolean loop;

        if (loop = playingSound < 0) {
            playingSound = -1 - playingSound;
        }

        try {
            int playerIndex = Integer.MIN_VALUE;
            // Finds the player index cached for the sound and rebuilds any cached player that has
            // been closed.
            for (int i = 0; i < playerSlots.length; i += 2) {
                if (playingSound == playerSlots[i]) {
                    playerIndex = playerSlots[i + 1];
                }

                // Cached players that have been closed are rebuilt while searching.
                if (soundPlayers[playerSlots[i + 1]] != null && soundPlayers[playerSlots[i + 1]].getState() == Player.CLOSED) {
                    preparePlayer(playerSlots[i]);
                }
            }

            // Detach the listener from the current player
            if (currentPlayer != null && currentPlayer.getState() != Player.CLOSED && (playFlags & FLAG_PLAYER_LISTENER) != 0) {
                currentPlayer.removePlayerListener(instance);
            }
            playFlags &= ~FLAG_PLAYER_LISTENER;

            // A cached player becomes current.
            if (playerIndex != Integer.MIN_VALUE) {
                // A player made on demand is in no slot: it is closed before a cached one takes
                // over.
                boolean cached = false;
                for (int i = 0; i < soundPlayers.length; i++) {
                    cached |= soundPlayers[i] == currentPlayer;
                }
                if (currentPlayer != null && !cached) {
                    currentPlayer.close();
                }
                currentPlayer = soundPlayers[playerIndex];
            }

            if (playerIndex == Integer.MIN_VALUE) {
                // Release the previous player
                Player oldPlayer = currentPlayer;
                currentPlayer = null;

                if (oldPlayer != null && oldPlayer.getState() != Player.CLOSED) {
                    if (oldPlayer != null && oldPlayer.getState() != Player.CLOSED && (playFlags & FLAG_PLAYER_LISTENER) != 0) {
                        oldPlayer.removePlayerListener(instance);
                    }

                    if (oldPlayer.getState() == Player.CLOSED) {
                        oldPlayer.stop();
                    }

                    if (oldPlayer.getState() == Player.CLOSED) {
                        oldPlayer.deallocate();
                    }

                    if (oldPlayer.getState() == Player.CLOSED) {
                        oldPlayer.deallocate();
                    }
                    oldPlayer.close();
                }

                // Create a player for the requested sound; MIDI ones are prefetched
                playFlags &= ~FLAG_PLAYER_LISTENER;

                // A sound with no cached player gets a fresh player.
                currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[playingSound]), soundNames[playingSound]);
                currentPlayer.realize();

                if (soundNames[playingSound].indexOf("mid") != -1) {
                    currentPlayer.prefetch();
                }
            }
            currentSoundId = playingSound;

            // Add player sound listener if not already added
            if ((playFlags & FLAG_PLAYER_LISTENER) == 0) {
                currentPlayer.addPlayerListener(instance);
                playFlags |= FLAG_PLAYER_LISTENER;
            }

            if (loop) {
                currentPlayer.setLoopCount(-1);
            }

            if (soundNames[playingSound].indexOf("mid") == -1 || currentPlayer.getState() != Player.CLOSED) {
                currentPlayer.start();
            }

            if (loop) {
                playFlags |= FLAG_REPEATING;
            } else {
                playFlags &= ~FLAG_REPEATING;
            }

        } catch (Exception e) {
            // On failure nothing counts as playing. requestedSound is cleared either way, so later
            // requests are accepted.
            playFlags &= ~FLAG_REPEATING;
            playingSound = Integer.MIN_VALUE;
        }
        requestedSound = Integer.MIN_VALUE;
    }

    public static final void stopMusic() {
        Player player;

        if ((player = currentPlayer) != null) {
            try {
                // Stop if not closed
                if (player.getState() != Player.CLOSED) {
                    player.stop();
                }

                // Close if was looping
                if ((playFlags & FLAG_REPEATING) != 0) {
                    // A looping player is closed, while a one-shot player is only stopped and
                    // stays available for reuse.
                    player.close();
                }
            } catch (Exception e) {
            }
        }

        playingSound = Integer.MIN_VALUE;
        playFlags &= ~FLAG_REPEATING;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only END_OF_MEDIA is handled. Closing a cached player this way makes playMusic rebuild
        // it on its next search.
        if (!PlayerListener.END_OF_MEDIA.equals(event)) {
            return;
        }
        // When a sound finishes, its player is closed and playingSound no longer refers to it.
        playingSound = Integer.MIN_VALUE;
        player.close();
    }
}
