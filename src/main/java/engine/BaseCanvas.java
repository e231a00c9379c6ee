/*
 * Drives a fixed 240x320 MIDP game screen as a state machine covering a timed logo, a loading bar,
 * the main menu, help and about pages, the game itself, an in-game menu, a pause screen, a sound
 * toggle screen and an exit prompt. The integer state is read by three switches: runLoop advances
 * it every 40 ms, paint draws it, and keyPressed reacts to it. Every full transition goes through
 * setState, which drops the old state's images and key remapping and then loads what the new state
 * needs. Raw key codes become single-bit values through translateKey and an optional per-state
 * remap table, and held keys are kept as bits in the shared keyState mask. A subclass supplies the
 * game through the abstract hooks, and one static MIDI player provides looping background music
 * whose volume follows the muted flag.
 */
package engine;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.LoaderThread;
import unnamed.Resources;
import unnamed.ScrollingText;
import unnamed.TileMap;

/**
 * BaseCanvas class - defines basic game functionality as Canvas and provides
 * game loop, main menu, game HUD, paint and key input.
 */

public abstract class BaseCanvas extends Canvas implements CommandListener,
        PlayerListener {

    /**
     * Current screen: -4 logo, -2 loading, 0 main menu, 1 playing, 2 sound toggle, 3 help, 4
     * about, 5 in-game menu, 6 pause, 7 exit prompt; -3 is only the value before the first
     * setState.
     */
    private int state;
    /**
     * True while setState is swapping resources; runLoop, paint and keyPressed skip their state
     * work while it is set, so they never see a half-built state.
     */
    private boolean switching;

    static {
        new Timer();
    }
    /**
     * Main menu row, 0 to 4, wrapping at both ends; row 1 is the sound toggle.
     */
    private int menuSelection;
    /**
     * Starts true, so music stays off until the player turns sound on.
     */
    public boolean muted;
    /**
     * In-game menu row, 0 to 4; setState(5) does not reset it, so the menu reopens on the last row
     * chosen.
     */
    private int gameMenuSelection;
    private Image gameMenuImage;
    /**
     * Screen that right soft key returns to from the in-game menu; only the values 1 (game) and 6
     * (pause) are acted on.
     */
    private int returnState;
    /**
     * One player shared by every instance; null when creation failed or after releaseMusic, and
     * each music method checks for that.
     */
    private static Player bgmPlayer = null;
    /**
     * Last level passed to setVolume; startMusic refuses to start while it is 0.
     */
    private static int volume = 0;
    /**
     * Width in pixels of the loading bar fill, 0 to 100, advanced by paint rather than by the
     * loader.
     */
    private int loadProgress;
    private Image loadingImage;
    private boolean loadDone;
    private Image logoImage;
    /**
     * Ticks left on the logo screen; counted down once per 40 ms tick.
     */
    private int splashTimer;
    private Image mainBackground;
    public TileMap softKeys;
    private TileMap menuList;
    private Image cursorImage;
    public Image background;
    /**
     * 1 once a game has been started from the main menu and 0 again on return to it; the sound
     * screen uses it to choose between going back to the game and going to the main menu.
     */
    private int inGame;
    private Image pauseImage;
    private ScrollingText helpPanel;
    private ScrollingText aboutPanel;
    /**
     * Graphics of the paint call in progress, published so drawing helpers and subclass drawGame
     * code can reach it.
     */
    public static Graphics graphics;
    private boolean running;
    /**
     * Bitmask of keys held down, one bit per translated key, set on press and repeat and cleared
     * on release; runLoop and subclasses poll it for continuous input.
     */
    public static int keyState = 0;
    /**
     * Per-state remap from a translated key bit to another bit; null means no remapping, and
     * setState resets it to null on every transition.
     */
    private Hashtable keyMap;
    /**
     * The five soft-key commands that clearCommands removes; the shown code never adds them.
     */
    private Command[] commands;
    private String exitMessage;

    /**
     * Registers with the MIDlet, sets every field to its idle value, builds the looping background
     * player from the first sound resource, and then enters the logo state.
     */
    public BaseCanvas() {
        MainMIDlet.setGameScreen(this);
        this.state = -3;
        this.switching = false;
        this.menuSelection = 0;
        this.muted = true;
        this.gameMenuSelection = 0;
        this.gameMenuImage = null;
        this.returnState = 0;
        this.loadProgress = 0;
        this.loadDone = false;
        this.logoImage = null;
        this.splashTimer = 0;
        this.mainBackground = null;
        this.softKeys = null;
        this.menuList = null;
        this.cursorImage = null;
        this.background = null;
        this.inGame = 0;
        this.pauseImage = null;
        this.running = false;
        this.commands = new Command[]{new Command(" ", Command.SCREEN, 1), new Command("确定", Command.SCREEN, 1), new Command("状态", Command.SCREEN, 1), new Command("退出", Command.BACK, 1), new Command("返回", Command.BACK, 1)};
        this.exitMessage = "";
        this.setCommandListener(this);
        try {
            ByteArrayInputStream stream = Resources.openResource("sound", 0);
            bgmPlayer = Manager.createPlayer(stream, "audio/midi");
            bgmPlayer.realize();
            // A loop count of -1 makes the MIDI track repeat until the player is stopped.
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.addPlayerListener(this);
            stream.close();
        } catch (Exception exception) {
            // With no player every music call below becomes a no-op, so the game still runs
            // silently.
            bgmPlayer = null;
        }
        // The old state is -3 here, so setState has nothing to release before it loads the logo.
        this.setState(-4);
    }

    /**
     * Clears the remap table, frees the images held by the outgoing state (logo, loading, help or
     * about), asks for garbage collection, and then loads images, text panels, key remaps and
     * music for the incoming state. Callers that change state must use this method unless they
     * want to keep the current resources and remap, as some resume paths in keyPressed do.
     */
    public final void setState(int newState) {
        this.switching = true;
        // Each state starts with no remapping, so any mapKeys call for a state must come after
        // this line.
        this.keyMap = null;
        switch (this.state) {
            case -4: {
                this.logoImage = null;
                break;
            }
            case -2: {
                this.loadingImage = null;
                break;
            }
            case 3: {
                this.helpPanel = null;
                break;
            }
            case 4: {
                this.aboutPanel = null;
                break;
            }
        }
        // Runs after the old references are dropped and before the new images load, so both sets
        // are not held at once.
        System.gc();
        this.state = newState;
        switch (newState) {
            case -2: {
                this.loadingImage = Resources.loadImageAt("logo", Resources.logoOffsets[1]);
                new LoaderThread(this).start();
                break;
            }
            case -4: {
                // 37 ticks of 40 ms keep the logo up for about 1.5 seconds unless a key is pressed
                // first.
                this.splashTimer = 37;
                this.logoImage = Resources.loadImageAt("logo", Resources.logoOffsets[0]);
                break;
            }
            case 0: {
                this.inGame = 0;
                this.menuSelection = 0;
                this.setMenuKeys();
                // Entering the menu brings music in line with the muted flag: level 80 and play
                // when sound is on, level 0 and stop when it is off.
                if (!this.muted) {
                    BaseCanvas.setVolume(80);
                    BaseCanvas.startMusic();
                } else {
                    BaseCanvas.setVolume(0);
                    BaseCanvas.stopMusic();
                }
                break;
            }
            case 1: {
                this.returnState = 1;
                this.inGame = 1;
                // Entering play calls onGameStart and then onGameEnter, in that order.
                this.onGameStart();
                this.onGameEnter();
                break;
            }
            case 2: {
                this.clearCommands();
                // On the sound screen, key 5 acts as fire (which toggles sound) and keys 4 and 6
                // act as left and right.
                this.mapKeys(new int[]{8388608}, 256);
                this.mapKeys(new int[]{4194304}, 4);
                this.mapKeys(new int[]{16777216}, 32);
                break;
            }
            case 3: {
                this.helpPanel = new ScrollingText("Help\n \nKey 2/Up key:\n     Upwards\nKey 8/Down key:\n     Downwards\nKey 4/Right key:\n     Shoot Leftwards\nKey 6/ Right key:\n     Shoot Rightwards\nKey 5/Key Ok:\n     Confirm/ Shoot\nLeft soft key:\n     Confirm/Menu\nRight soft key:\n     Back\n", null, 240, 300);
                this.helpPanel.setPosition(120, 160);
                this.helpPanel.setAlignment(3);
                this.clearCommands();
                break;
            }
            case 4: {
                this.aboutPanel = new ScrollingText("Name：Funny Bubbles\n" + "Version：V1.0.1\n" + "Pocketfun is a professional " + "company which deals in mobile " + "games and other mobile products, " + "you can find the best and cheapest " + "games here which can make your " + "game experience much more wonderful, " + "each game is selected carefully " + "by our professional staffs in order " + "to make you satisfied. If you have " + "any questions or suggestions, please " + "login our website www.pocketfun.example " + "to find the answers or email us at " + "support@pocketfun.example, we will be " + "always there and waiting for you!", null, 240, 300);
                this.aboutPanel.setPosition(120, 160);
                this.aboutPanel.setAlignment(3);
                this.clearCommands();
                break;
            }
            case 7: {
                this.exitMessage = "Exit Game?";
                break;
            }
            case 6: {
                this.returnState = 6;
                this.pauseImage = Resources.loadImageAt("gamemenu", Resources.gameMenuOffsets[1]);
                this.clearCommands();
                this.mapKeys(new int[]{8388608}, 256);
                break;
            }
            case 5: {
                BaseCanvas.graphics.setFont(MainMIDlet.mediumFont);
                this.gameMenuImage = Resources.loadImageAt("gamemenu", Resources.gameMenuOffsets[5]);
                if (!this.muted) {
                    BaseCanvas.setVolume(80);
                    BaseCanvas.startMusic();
                } else {
                    BaseCanvas.setVolume(0);
                    BaseCanvas.stopMusic();
                }
                this.clearCommands();
                // In the in-game menu, keys 2, 8, 4 and 6 act as up, down, left and right, and key
                // 5 acts as fire, which keyPressed treats like the left soft key.
                this.mapKeys(new int[]{1048576}, 2);
                this.mapKeys(new int[]{67108864}, 64);
                this.mapKeys(new int[]{4194304}, 4);
                this.mapKeys(new int[]{16777216}, 32);
                this.mapKeys(new int[]{8388608}, 256);
                break;
            }
        }
        // Only here does input and drawing for the new state begin.
        this.switching = false;
    }

    /**
     * The main menu remaps the number pad onto the arrows, and remaps both key 5 and fire onto the
     * left soft key bit 8192, so any of the three confirms a row.
     */
    private void setMenuKeys() {
        this.clearCommands();
        this.mapKeys(new int[]{1048576}, 2);
        this.mapKeys(new int[]{67108864}, 64);
        this.mapKeys(new int[]{4194304}, 4);
        this.mapKeys(new int[]{16777216}, 32);
        this.mapKeys(new int[]{8388608, 256}, 8192);
    }

    /**
     * Starts only when a player exists, is not already playing and the stored volume is nonzero; a
     * failing start is ignored and the music simply stays off.
     */
    private static void startMusic() {
        if ((bgmPlayer != null && bgmPlayer.getState() != Player.STARTED) && volume != 0) {
            try {
                bgmPlayer.start();
            } catch (MediaException exception) {
            }
        }
    }

    private static void stopMusic() {
        // Skips the call when the player is already PREFETCHED, which is the state a stopped
        // player returns to.
        if (bgmPlayer != null && bgmPlayer.getState() != Player.PREFETCHED) {
            try {
                bgmPlayer.stop();
            } catch (MediaException exception) {
            }
        }
    }

    /**
     * Detaches and closes the shared player and nulls it, so later start and stop calls do
     * nothing.
     */
    public final void releaseMusic() {
        if (bgmPlayer != null && bgmPlayer.getState() != Player.CLOSED) {
            bgmPlayer.removePlayerListener(this);
            bgmPlayer.close();
            bgmPlayer = null;
            System.gc();
            Thread.yield();
        }
    }

    /**
     * Stores the level before starting playback because startMusic refuses to play at volume 0.
     * The stored level is kept: a VolumeControl may report 0 whatever it set (MicroEmulator's
     * does), which would keep startMusic from ever resuming the music.
     */
    private static void setVolume(int level) {
        // Each call in the shown code passes either 0 (sound off) or 80 (sound on).
        volume = level;
        if (level == 0) {
            BaseCanvas.stopMusic();
        } else if (bgmPlayer != null) {
            BaseCanvas.startMusic();
            ((VolumeControl) ((Controllable) bgmPlayer).getControl("VolumeControl")).setLevel(level);
        }
    }

    public abstract void initGame();

    public abstract void onGameStart();

    public abstract void updateGame();

    public abstract void drawGame();

    public abstract void onExitConfirmed();

    public abstract void onGameKey(int key);

    public abstract void onGameEnter();

    public abstract void onMenuChanged();

    public abstract void onPauseEnd();

    /**
     * Public entry points for code outside this class to restart or halt the background track
     * under the same checks.
     */
    public static void resumeMusic() {
        BaseCanvas.startMusic();
    }

    public static void pauseMusic() {
        BaseCanvas.stopMusic();
    }

    /**
     * The system calls this when the canvas becomes visible; music resumes only when the stored
     * volume is nonzero.
     */
    public void showNotify() {
        BaseCanvas.startMusic();
    }

    public void hideNotify() {
        BaseCanvas.stopMusic();
    }

    /**
     * Blocks the calling thread until running is false, doing one tick of state work plus one
     * repaint every 40 ms, which is about 25 frames per second.
     */
    public final void runLoop() {
        long lastTick = 0L;
        this.running = true;
        while (this.running) {
            long currentTime = System.currentTimeMillis();
            if (currentTime >= lastTick + 40L) { // time to refresh the screen
                lastTick = currentTime;
                if (!this.switching) {
                    switch (this.state) {
                        case -4: {
                            // Counts down the logo; the extra state check stops a transition if a
                            // key press has already left the logo screen.
                            if (--this.splashTimer <= 0 && this.state == -4) {
                                this.setState(-2);
                            }
                            break;
                        }
                        case -2: {
                            // Loading ends only when the loader has reported completion and paint
                            // has filled the bar, so the screen lasts at least 25 frames (0 to 100
                            // in steps of 4), whichever comes later.
                            if (this.loadDone && this.loadProgress >= 100) {
                                this.setState(0);
                            }
                            break;
                        }
                        case 1: {
                            this.updateGame();
                            break;
                        }
                        case 3: {
                            // Holding the up arrow or key 2 scrolls up by 2 each tick, and holding
                            // down or key 8 scrolls down; both bits come from keyState, so
                            // scrolling continues until release.
                            if ((BaseCanvas.keyState & 2) != 0 || (BaseCanvas.keyState & 0x100000) != 0) {
                                this.helpPanel.scrollBy(-2);
                            }
                            if ((BaseCanvas.keyState & 0x40) != 0 || (BaseCanvas.keyState & 0x4000000) != 0) {
                                this.helpPanel.scrollBy(2);
                            }
                            break;
                        }
                        case 4: {
                            if ((BaseCanvas.keyState & 2) != 0 || (BaseCanvas.keyState & 0x100000) != 0) {
                                this.aboutPanel.scrollBy(-2);
                            }
                            if ((BaseCanvas.keyState & 0x40) != 0 || (BaseCanvas.keyState & 0x4000000) != 0) {
                                this.aboutPanel.scrollBy(2);
                            }
                            break;
                        }
                    }
                }
                // serviceRepaints waits for paint to finish, so each tick draws exactly one frame
                // before the next timing check.
                this.repaint();
                this.serviceRepaints();
            } else {
                try {
                    // Sleeps only for the rest of the frame, for example 25 ms when the last tick
                    // was at 1000 and the time is now 1015.
                    Thread.sleep(lastTick + 40L - currentTime);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        // Keeps the Graphics of this paint in the static field, and the draws below go through it.
        BaseCanvas.graphics = g;
        // Nothing is drawn while setState is swapping resources, since images for the new state
        // may still be null.
        if (this.switching) {
            return;
        }
        // Shifts the origin by the MIDlet's offsets so every draw below uses fixed 240x320
        // coordinates.
        BaseCanvas.graphics.translate(MainMIDlet.offsetX, MainMIDlet.offsetY);
        if (this.switching) {
            return;
        }
        switch (this.state) {
            case -4: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the middle of the 240x320
                // area.
                graphics.drawImage(this.logoImage, 120, 160, 3);
                break;
            }
            case -2: {
                graphics.drawImage(this.loadingImage, 0, 0, 20);
                graphics.setFont(MainMIDlet.largeFont);
                BaseCanvas.drawOutlinedText(graphics, "Funny Bubbles", 120, 50, 17, 2624256, 65278);
                graphics.setColor(10857130);
                graphics.fillRect(20, 271, 102, 10);
                graphics.setColor(7272945);
                graphics.drawRect(20, 271, 102, 10);
                graphics.setColor(0xAF00);
                // Adds 4 per paint until 100 and then holds at 100, so the fill grows 4, 8, … 100
                // inside the 102-pixel frame.
                this.loadProgress = this.loadProgress >= 100 ? 100 : (this.loadProgress += 4);
                graphics.fillRect(20, 272, this.loadProgress, 8);
                break;
            }
            case 0: {
                graphics.drawImage(this.mainBackground, 0, 0, 20);
                this.softKeys.drawCell(graphics, 0, 8, 302);
                // Selection 1 shows cell 1 or 2 depending on muted. The other entries use the
                // cell numbered one higher than the selection.
                switch (this.menuSelection) {
                    case 0: {
                        this.menuList.drawCell(graphics, 0, 120, 248);
                        break;
                    }
                    case 1: {
                        this.menuList.drawCell(graphics, this.muted ? 1 : 2, 120, 248);
                        break;
                    }
                    case 2: {
                        this.menuList.drawCell(graphics, 3, 120, 248);
                        break;
                    }
                    case 3: {
                        this.menuList.drawCell(graphics, 4, 120, 248);
                        break;
                    }
                    case 4: {
                        this.menuList.drawCell(graphics, 5, 120, 248);
                        break;
                    }
                }
                break;
            }

            case 1: {
                this.drawGame();
                break;
            }
            case 3: {
                graphics.setColor(0x99FF);
                graphics.fillRect(0, 0, 240, 320);
                this.helpPanel.color = 15264236;
                this.helpPanel.render(graphics);
                this.softKeys.drawCell(graphics, 1, 230, 310);
                break;
            }
            case 4: {
                graphics.setColor(0x99FF);
                graphics.fillRect(0, 0, 240, 320);
                this.aboutPanel.color = 15264236;
                this.aboutPanel.render(graphics);
                this.softKeys.drawCell(graphics, 1, 230, 310);
                break;
            }
            case 5: {
                // Draws the game background, the menu panel and the cursor; the cursor y is 122
                // plus 20 per row, so row 3 sits at y 182.
                graphics.drawImage(this.background, 120, 160, 3);
                graphics.drawImage(this.gameMenuImage, 120, 160, 3);
                graphics.drawImage(this.cursorImage, 112, 122 + this.gameMenuSelection * 20, 3);
                this.softKeys.drawCell(graphics, 0, 10, 300);
                this.softKeys.drawCell(graphics, 1, 220, 300);
                break;
            }
            case 6: {
                graphics.drawImage(this.background, 120, 160, 3);
                graphics.drawImage(this.pauseImage, 120, 160, 3);
                this.softKeys.drawCell(graphics, 0, 10, 300);
                break;
            }
            case 2: {
                // The background and the sound-state cell are drawn only after a game has started;
                // before that only the right soft key is drawn.
                if (this.inGame == 1) {
                    graphics.drawImage(this.background, 120, 160, 3);
                    this.menuList.drawCell(graphics, this.muted ? 1 : 2, 120, 160);
                }
                this.softKeys.drawCell(graphics, 1, 220, 300);
                break;
            }
            case 7: {
                // The exit prompt is a filled box with a one-pixel border and the message centred
                // at y 180, with both soft keys shown.
                graphics.setColor(7054545);
                graphics.fillRect(2, 161, 237, 79);
                graphics.setColor(255);
                graphics.drawRect(1, 160, 238, 80);
                BaseCanvas.drawOutlinedText(graphics, this.exitMessage, 120, 180, 17, 16768563, 48553);
                this.softKeys.drawCell(graphics, 0, 8, 302);
                this.softKeys.drawCell(graphics, 1, 220, 300);
            }
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        // The key bit is recorded before the switching check, so keys pressed during a transition
        // still show up in keyState.
        BaseCanvas.setKeyBit(this.translateKey(keyCode), true);
        int key = this.translateKey(keyCode);
        if (this.switching) {
            return;
        }
        switch (this.state) {
            // Any key skips the rest of the logo and goes straight to loading.
            case -4: {
                this.setState(-2);
                break;
            }
            case -2: {
                break;
            }
            case 0: {
                switch (key) {
                    // Bit 8192 is the left soft key, or key 5 or fire through the menu remap; on
                    // the sound row it toggles sound in place, and on the other rows it opens that
                    // row's screen.
                    case 8192: {
                        if (this.menuSelection == 1) {
                            this.muted = !this.muted;
                            if (!this.muted) {
                                BaseCanvas.setVolume(80);
                                BaseCanvas.startMusic();
                            } else {
                                BaseCanvas.setVolume(0);
                                BaseCanvas.stopMusic();
                            }
                            this.onMenuChanged();
                            break;
                        }
                        switch (this.menuSelection) {
                            case 0: {
                                // A new game from the menu always starts at level 0 before
                                // setState(1) runs the start hooks.
                                BubbleGame.level = 0;
                                this.setState(1);
                                break;
                            }
                            case 1: {
                                break;
                            }
                            case 2: {
                                this.setState(3);
                                break;
                            }
                            case 3: {
                                this.setState(4);
                                break;
                            }
                            case 4: {
                                this.setState(7);
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Up from row 0 wraps to row 4, and down from row 4 wraps to row 0.
                        if (this.menuSelection > 0) {
                            --this.menuSelection;
                            break;
                        }
                        this.menuSelection = 4;
                        break;
                    }
                    case 64: {
                        if (this.menuSelection < 4) {
                            ++this.menuSelection;
                            break;
                        }
                        this.menuSelection = 0;
                    }
                }
                break;
            }

            case 1: {
                this.onGameKey(key);
                break;
            }
            case 3: {
                switch (key) {
                    case 0x4000: {
                        this.setState(0);
                    }
                }
                break;
            }
            case 4: {
                switch (key) {
                    case 0x4000: {
                        this.setState(0);
                    }
                }
                break;
            }
            case 5: {
                switch (key) {
                    case 256:
                    case 8192: {
                        switch (this.gameMenuSelection) {
                            case 0: {
                                // Assigns the state directly instead of calling setState, so play
                                // resumes without onGameStart or onGameEnter, and the in-game
                                // menu's key remap stays in force.
                                this.state = 1;
                                this.onMenuChanged();
                                break;
                            }
                            case 1: {
                                // Calls onPauseEnd and clears the idle counter, then setState(1)
                                // runs onGameStart and onGameEnter again; row 2 does the same
                                // without onPauseEnd.
                                this.onPauseEnd();
                                BubbleGame.idleTicks = 0;
                                this.setState(1);
                                break;
                            }
                            case 2: {
                                BubbleGame.idleTicks = 0;
                                this.setState(1);
                                break;
                            }
                            case 3: {
                                this.setState(2);
                                break;
                            }
                            case 4: {
                                this.setState(0);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.gameMenuSelection > 0) {
                            --this.gameMenuSelection;
                            break;
                        }
                        this.gameMenuSelection = 4;
                        break;
                    }
                    case 64: {
                        if (this.gameMenuSelection < 4) {
                            ++this.gameMenuSelection;
                            break;
                        }
                        this.gameMenuSelection = 0;
                        break;
                    }
                    // Right soft key goes back to the game or to the pause screen, depending on
                    // returnState, without reloading anything; any other returnState leaves the
                    // menu open.
                    case 0x4000: {
                        if (this.returnState == 1) {
                            this.state = 1;
                            break;
                        }
                        if (this.returnState != 6) {
                            break;
                        }
                        this.state = 6;
                    }
                }
                break;
            }
            case 6: {
                switch (key) {
                    // Fire (key 5 through the remap) resumes the game through setState(1), and the
                    // left soft key opens the in-game menu.
                    case 256: {
                        this.setState(1);
                        BaseCanvas.startMusic();
                        break;
                    }
                    case 8192: {
                        this.setState(5);
                        BaseCanvas.startMusic();
                    }
                }
                // Runs after any key on the pause screen, so music always ends up matching the
                // muted flag, including after the two transitions above.
                if (!this.muted) {
                    BaseCanvas.setVolume(80);
                    BaseCanvas.startMusic();
                    break;
                }
                BaseCanvas.setVolume(0);
                BaseCanvas.stopMusic();
                break;
            }

            case 2: {
                switch (key) {
                    case 256: {
                        // Toggles sound, applies level 80 or 0 at once, and lets the subclass
                        // react through onMenuChanged.
                        this.muted = !this.muted;
                        if (!this.muted) {
                            BaseCanvas.setVolume(80);
                            BaseCanvas.startMusic();
                        } else {
                            BaseCanvas.setVolume(0);
                            BaseCanvas.stopMusic();
                        }
                        this.onMenuChanged();
                        break;
                    }
                    case 0x4000: {
                        // After a game has started, right soft key returns straight to play with
                        // the idle counter cleared; otherwise it goes to the main menu.
                        if (this.inGame == 1) {
                            this.state = 1;
                            BubbleGame.idleTicks = 0;
                            break;
                        }
                        this.setState(0);
                    }
                }
                break;
            }
            case 7: {
                switch (key) {
                    case 8192: {
                        // Left soft key runs the subclass's exit hook and then shuts the MIDlet
                        // down; an exception from either call is swallowed and the prompt stays
                        // up.
                        try {
                            this.onExitConfirmed();
                            MainMIDlet.shutdown();
                        } catch (Exception exception) {
                        }
                        break;
                    }
                    case 0x4000: {
                        this.setState(0);
                    }
                }
            }
        }
    }

    @Override
    public void keyRepeated(int keyCode) {
        // Repeats only keep the bit set; they never run the per-state actions in keyPressed.
        BaseCanvas.setKeyBit(this.translateKey(keyCode), true);
    }

    @Override
    public void keyReleased(int keyCode) {
        BaseCanvas.setKeyBit(this.translateKey(keyCode), false);
    }

    /**
     * Turns a key code into a single bit: soft keys -7 and -6 become 16384 and 8192, the digits
     * and star and pound get fixed bits, and codes equal to MIDP game-action constants map
     * directly. The result then passes through the current remap table, if one is set.
     */
    private int translateKey(int keyCode) {
        int key = 0;
        switch (keyCode) {
            case -7: {
                key = 16384;
                break;
            }
            case -6: {
                key = 8192;
                break;
            }
            case 0: {
                key = 0;
                break;
            }
            case Canvas.UP: {
                key = 2;
                break;
            }
            case Canvas.GAME_B: {
                key = 1024;
                break;
            }
            case Canvas.DOWN: {
                key = 64;
                break;
            }
            case Canvas.FIRE: {
                key = 256;
                break;
            }
            case Canvas.LEFT: {
                key = 4;
                break;
            }
            case Canvas.RIGHT: {
                key = 32;
                break;
            }
            case Canvas.KEY_NUM0: {
                key = 262144;
                break;
            }
            case Canvas.KEY_NUM1: {
                key = 524288;
                break;
            }
            case Canvas.KEY_NUM2: {
                key = 1048576;
                break;
            }
            case Canvas.KEY_NUM3: {
                key = 2097152;
                break;
            }
            case Canvas.KEY_NUM4: {
                key = 4194304;
                break;
            }
            case Canvas.KEY_NUM5: {
                key = 8388608;
                break;
            }
            case Canvas.KEY_NUM6: {
                key = 16777216;
                break;
            }
            case Canvas.KEY_NUM7: {
                key = 33554432;
                break;
            }
            case Canvas.KEY_NUM8: {
                key = 67108864;
                break;
            }
            case Canvas.KEY_NUM9: {
                key = 134217728;
                break;
            }
            case Canvas.GAME_C: {
                key = 2048;
                break;
            }
            case Canvas.GAME_D: {
                key = 4096;
                break;
            }
            case Canvas.GAME_A: {
                key = 512;
                break;
            }
            case Canvas.KEY_POUND: {
                key = 65536;
                break;
            }
            case Canvas.KEY_STAR: {
                key = 131072;
                break;
            }
            default: {
                // Any other code is turned into its game action and translated again; for example,
                // a device-specific up key becomes UP and then bit 2.
                key = this.translateKey(this.getGameAction(keyCode));
            }
        }
        // A remap entry replaces the bit; without an entry, or with no table, the bit passes
        // through unchanged.
        if (this.keyMap != null) {
            Object obj;
            key = (obj = this.keyMap.get(new Integer(key))) != null ? (Integer) obj : key;
        }
        return key;
    }

    private static void setKeyBit(int bit, boolean pressed) {
        // Release clears only that key's bit.
        keyState = pressed ? keyState | bit : keyState & ~bit;
    }

    /**
     * Adds one entry per listed key, each pointing at the same target; putting a key that is
     * already mapped replaces its earlier target. The table lives only until the next setState.
     */
    public final void mapKeys(int[] keys, int target) {
        if (this.keyMap == null) {
            this.keyMap = new Hashtable();
        }
        int i = keys.length;
        while (--i >= 0) {
            this.keyMap.put(new Integer(keys[i]), new Integer(target));
        }
    }

    /**
     * Drops all remapping, so translateKey returns the plain bits.
     */
    public final void clearKeyMap() {
        this.keyMap = null;
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // BACK and OK commands are replayed as right and left soft-key presses, with a release
        // right after so the bit does not stay set in keyState.
        switch (command.getCommandType()) {
            case Command.BACK: {
                this.keyPressed(-7);
                this.keyReleased(-7);
                break;
            }
            case Command.OK: {
                this.keyPressed(-6);
                this.keyReleased(-6);
            }
        }
    }

    /**
     * Removes each of the five stored commands; by the MIDP contract, removing a command that is
     * not present has no effect.
     */
    public final void clearCommands() {
        int i = this.commands.length;
        while (--i >= 0) {
            this.removeCommand(this.commands[i]);
        }
    }

    /**
     * Draws the text four times in the outline colour, offset one pixel up, right, down and left
     * around x 120, then once in the text colour on top, always in the large font.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int textColor) {
        graphics.setFont(MainMIDlet.largeFont);
        graphics.setColor(outlineColor);
        graphics.drawString(text, 120, y - 1, 17);
        graphics.drawString(text, 121, y, 17);
        graphics.drawString(text, 120, y + 1, 17);
        graphics.drawString(text, 119, y, 17);
        graphics.setColor(textColor);
        graphics.drawString(text, 120, y, 17);
    }

    /**
     * Fills the images shared by the menus and the game: the game background, the soft-key strip
     * whose cells 0 and 1 are drawn as left and right keys, the cursor, the main menu background
     * and the menu strip whose cells 0 to 5 hold the menu rows.
     */
    public static void loadResources(BaseCanvas baseCanvas) {
        baseCanvas.background = Resources.loadImageAt("gamemenu", Resources.gameMenuOffsets[4]);
        baseCanvas.softKeys = new TileMap(Resources.loadImageAt("gamemenu", Resources.gameMenuOffsets[2]), 2, 1);
        baseCanvas.cursorImage = Resources.loadImageAt("gamemenu", Resources.gameMenuOffsets[6]);
        baseCanvas.mainBackground = Resources.loadImageAt("mainmenu", Resources.mainMenuOffsets[0]);
        baseCanvas.menuList = new TileMap(Resources.loadImageAt("mainmenu", Resources.mainMenuOffsets[1]), 1, 6);
        baseCanvas.menuList.setAnchor(17);
    }

    /**
     * Resets the loading flag and the bar so the loading screen waits for a fresh completion
     * signal.
     */
    public static void beginLoading(BaseCanvas baseCanvas) {
        baseCanvas.loadDone = false;
        baseCanvas.loadProgress = 0;
    }

    /**
     * Marks loading as finished; runLoop leaves the loading screen once the bar has also reached
     * 100.
     */
    public static boolean setLoadDone(BaseCanvas baseCanvas, boolean done) {
        baseCanvas.loadDone = true;
        return true;
    }

    /**
     * Listener for the shared background player, registered in the constructor and removed in
     * releaseMusic; the subclass decides how to handle its events.
     */
    @Override
    public abstract void playerUpdate(Player player, String event, Object eventData);
}
