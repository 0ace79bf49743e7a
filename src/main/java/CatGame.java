/*
 * Runs a lane-based cat game on a 240×320 layout, with one cat sprite per lane and a shared pool
 * of hidden enemy sprites that rise from the bottom. startGame builds the sprites and picks a
 * random background order. A timer task, started by onConfirm, only advances tick counters. update
 * reads those counters to pace the animation, scores strikes, spawns and moves enemies, ends the
 * run on a fatal collision and stores the best scores. handleKey and onPointer map input to lanes
 * and trigger the strike animation. drawScreen paints the current state and any overlay dialog.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

public final class CatGame extends MainCanvas {

    /**
     * onQuit uses this to destroy the midlet and report the destruction.
     */
    private EMidlet midlet;

    /**
     * Sizes the player array for the largest lane count; chosenOption decides how many of these
     * slots startGame fills.
     */
    private int playerCount = 3;
    private Sprite[] players = new Sprite[playerCount];
    private int enemyRows = 5;
    /**
     * Enemy pool holds enemyRows slots per lane, so 5 × 3 = 15 slots; in two-lane mode only the
     * first 10 are created.
     */
    private Sprite[] enemies = new Sprite[enemyRows * playerCount];
    /**
     * A and B are drawn in both modes, while C is drawn only when three lanes are in play.
     */
    private Image backgroundA, backgroundB, backgroundC;
    private int score;
    /**
     * Timer ticks to wait between spawns. It starts at 0, so the first update in which a slot is
     * free spawns at once.
     */
    private int spawnInterval;
    /**
     * Incremented by the timer task and reset to 0 at the end of each playing update. Enemy
     * movement and fatal collisions are gated on it, so enemies step once per tick however often
     * update runs.
     */
    int hitWindow;
    /**
     * Per-lane tick counter from the timer task; it paces the idle animation and the later strike
     * frames to one step per tick.
     */
    int[] pressTimer;
    /**
     * Ticks since the last spawn; compared with spawnInterval and reset whenever an enemy is
     * spawned.
     */
    int frameCounter;
    private boolean playing;
    /**
     * Set when an enemy touches a cat during the early phase. While set, enemies stop moving and
     * the timer task stops counting. A key press or a scored hit clears it.
     */
    boolean caught;
    /**
     * Lane index of the caught cat; drawScreen uses it to place the prompt text over that lane.
     */
    private int caughtLane;
    /**
     * Set by a lane key press and cleared when that cat's strike animation wraps from frame 9 back
     * to 0.
     */
    private boolean[] keyHeld;
    /**
     * Pixels an enemy climbs per tick; set from the score each time an enemy spawns.
     */
    private int enemySpeed = 0;
    /**
     * Round-robin index into the enemy pool for the next spawn.
     */
    private int nextEnemyIndex;
    /**
     * Fixed logical layout size used for lane and background geometry instead of the canvas size.
     */
    private int screenHeight2 = 320;
    private int screenWidth2 = 240;
    private Image catDieImage;
    private Sprite spareSprite = null;
    private Random random;

    public CatGame(EMidlet midlet) {
        this.hitWindow = 0;
        this.pressTimer = new int[playerCount];
        this.playing = true;
        this.caught = false;
        this.caughtLane = 0;
        this.keyHeld = new boolean[playerCount];
        this.random = new Random();
        this.midlet = midlet;
        this.selectedOption = 2;
    }

    /**
     * Builds two MIDI players from /sound. Any failure is only printed, which is why later code
     * checks sfx for null before using it.
     */
    public final void onInit() {
        String menuFile = "menu.mid";
        InputStream menuStream = getClass().getResourceAsStream("/sound/" + menuFile);
        try {
            this.music = Manager.createPlayer(menuStream, "audio/midi");
            this.music.realize();
            // A loop count of -1 makes the menu music repeat until stopped.
            this.music.setLoopCount(-1);
            this.musicVolume = (VolumeControl) this.music.getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100, so a volumeLevel of 5 gives 50 here and 100
            // for the sound effect below.
            this.musicVolume.setLevel(this.volumeLevel * 10);
        } catch (MediaException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String dieFile = "die.mid";
        InputStream dieStream = getClass().getResourceAsStream("/sound/" + dieFile);
        try {
            this.sfx = Manager.createPlayer(dieStream, "audio/midi");
            this.sfx.realize();
            this.sfxVolume = (VolumeControl) this.sfx.getControl("VolumeControl");
            this.sfxVolume.setLevel(this.volumeLevel * 20);
        } catch (MediaException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds a round from scratch: resets the score, drops the old sprites and backgrounds,
     * reloads the images and recreates one cat per lane plus that lane count's share of the enemy
     * pool.
     */
    public final void startGame() {
        this.score = 0;
        this.nextEnemyIndex = 0;
        // chosenOption is used throughout as the number of lanes, 2 or 3.
        int life = this.chosenOption;
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                this.players[i] = null;
            }
        }
        for (int i2 = 0; i2 < this.enemies.length; i2++) {
            if (this.enemies[i2] != null) {
                this.enemies[i2] = null;
            }
        }
        if (this.backgroundA != null) {
            this.backgroundA = null;
        }
        if (this.backgroundB != null) {
            this.backgroundB = null;
        }
        Image image = null;
        Image image2 = null;
        int i3 = 0;
        try {
            // The remainder of a negative nextInt is in -5..0, so abs gives 0..5. That picks one
            // of six orderings: the six ordered pairs of three images for two lanes, or the six
            // permutations for three.
            i3 = Math.abs(this.random.nextInt() % 6);
            if (life == 2) {
                if (i3 == 0) {
                    this.backgroundA = Image.createImage("/bg1.png");
                    this.backgroundB = Image.createImage("/bg2.png");
                } else if (i3 == 1) {
                    this.backgroundA = Image.createImage("/bg2.png");
                    this.backgroundB = Image.createImage("/bg3.png");
                } else if (i3 == 2) {
                    this.backgroundA = Image.createImage("/bg3.png");
                    this.backgroundB = Image.createImage("/bg1.png");
                } else if (i3 == 3) {
                    this.backgroundA = Image.createImage("/bg2.png");
                    this.backgroundB = Image.createImage("/bg1.png");
                } else if (i3 == 4) {
                    this.backgroundA = Image.createImage("/bg3.png");
                    this.backgroundB = Image.createImage("/bg2.png");
                } else {
                    this.backgroundA = Image.createImage("/bg1.png");
                    this.backgroundB = Image.createImage("/bg3.png");
                }
            } else if (i3 == 0) {
                this.backgroundA = Image.createImage("/bg1.png");
                this.backgroundB = Image.createImage("/bg2.png");
                this.backgroundC = Image.createImage("/bg3.png");
            } else if (i3 == 1) {
                this.backgroundA = Image.createImage("/bg2.png");
                this.backgroundB = Image.createImage("/bg3.png");
                this.backgroundC = Image.createImage("/bg1.png");
            } else if (i3 == 2) {
                this.backgroundA = Image.createImage("/bg3.png");
                this.backgroundB = Image.createImage("/bg1.png");
                this.backgroundC = Image.createImage("/bg2.png");
            } else if (i3 == 3) {
                this.backgroundA = Image.createImage("/bg1.png");
                this.backgroundB = Image.createImage("/bg3.png");
                this.backgroundC = Image.createImage("/bg2.png");
            } else if (i3 == 4) {
                this.backgroundA = Image.createImage("/bg2.png");
                this.backgroundB = Image.createImage("/bg1.png");
                this.backgroundC = Image.createImage("/bg3.png");
            } else {
                this.backgroundA = Image.createImage("/bg3.png");
                this.backgroundB = Image.createImage("/bg2.png");
                this.backgroundC = Image.createImage("/bg1.png");
            }
            // In two-lane mode A and B are scaled to 120×320 each so they tile the screen side by
            // side; three-lane backgrounds are drawn at their own size.
            if (life == 2) {
                if (this.backgroundA != null) {
                    this.backgroundA = scaleImage(this.backgroundA, this.screenWidth2 / 2, this.screenHeight2);
                }
                if (this.backgroundB != null) {
                    this.backgroundB = scaleImage(this.backgroundB, this.screenWidth2 / 2, this.screenHeight2);
                }
            }
            this.catDieImage = Image.createImage("/catdie.png");
            image = Image.createImage("/player.png");
            image2 = Image.createImage("/enemy.png");
        } catch (Exception ignored) {
        }
        for (int i4 = 0; i4 < life; i4++) {
            // The player sheet is cut into 3 columns by 4 rows, giving frames 0 to 11; the
            // animation code uses frames 0 to 9.
            this.players[i4] = new Sprite(image, image.getWidth() / 3, image.getHeight() / 4);
            // TRANS_ROT90 swaps the sprite's width and height on screen; this is why widths are used
            // as vertical offsets elsewhere.
            this.players[i4].setTransform(Sprite.TRANS_ROT90);
            // Lane x is i × 240 / lanes, giving 0 and 120 for two lanes, or 0, 80 and 160 for
            // three.
            this.players[i4].setPosition(0 + (i4 * this.screenWidth2 / life), 0);
        }
        for (int i5 = 0; i5 < this.enemyRows * life; i5++) {
            // The enemy sheet is cut into 4 columns by 3 rows; update cycles the enemies through
            // frames 0 to 8.
            this.enemies[i5] = new Sprite(image2, image2.getWidth() / 4, image2.getHeight() / 3);
            this.enemies[i5].setPosition(0, this.screenHeight2 - this.enemies[i5].getWidth());
            this.enemies[i5].setTransform(Sprite.TRANS_ROT90);
            // Enemies start hidden at the bottom; the spawn step in update places and reveals them
            // one at a time.
            this.enemies[i5].setVisible(false);
        }
        for (int i6 = 0; i6 < this.keyHeld.length; i6++) {
            this.keyHeld[i6] = false;
        }
        // Clearing locked lets update run again, and playing re-enables input and the playing
        // branch.
        this.playing = true;
        this.caught = false;
        this.locked = false;
    }

    /**
     * Nearest-neighbour resize: each target pixel copies source pixel (x × w / targetW, y × h /
     * targetH). Halving a 240-wide image, for example, takes source columns 0, 2, 4 and so on.
     * Only one source row is fetched per target row, and because y < targetH the source row index
     * always stays below h. The result keeps alpha.
     */
    private static Image scaleImage(Image src, int targetW, int targetH) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] srcRow = new int[w];
        int[] dstBuf = new int[targetW * targetH];
        for (int y = 0; y < targetH; y++) {
            int srcY = y * h / targetH;
            src.getRGB(srcRow, 0, w, 0, srcY, w, 1);
            for (int x = 0; x < targetW; x++) {
                int srcX = x * w / targetW;
                dstBuf[targetW * y + x] = srcRow[srcX];
            }
        }
        return Image.createRGBImage(dstBuf, targetW, targetH, true);
    }

    /**
     * Paints the backgrounds, the score at the top right, cats, enemies and the caught prompt,
     * then the pause and back controls or the paused box, and finally any dialog.
     */
    public final void drawScreen(Graphics gc) {
        try {
            if (this.backgroundA != null) {
                gc.drawImage(this.backgroundA, 0, 0, 0);
            }
            if (this.backgroundB != null) {
                // B starts where A ends, at x = 120 in two-lane mode.
                gc.drawImage(this.backgroundB, this.backgroundA.getWidth(), 0, 0);
            }
            if (this.backgroundC != null && this.chosenOption == 3) {
                // C is right-aligned to the 240-pixel layout width.
                gc.drawImage(this.backgroundC, this.screenWidth2 - this.backgroundC.getWidth(), 0, 0);
            }
            String scoreStr = MainCanvas.strings[14] + this.score;
            this.bigFont.drawString(gc, scoreStr, getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
            for (int i = 0; i < this.players.length; i++) {
                if (this.players[i] != null) {
                    this.players[i].paint(gc);
                }
            }
            for (int i2 = 0; i2 < this.enemies.length; i2++) {
                if (this.enemies[i2] != null) {
                    this.enemies[i2].paint(gc);
                }
            }
            if (this.caught) {
                // Centres the prompt on the caught lane; for lane 1 of 3 this is 80 plus half the
                // first cat's height.
                int catX = (this.caughtLane * (this.screenWidth2 / this.chosenOption)) + (this.players[0].getHeight() / 2);
                this.smallFont.drawString(gc, MainCanvas.strings[9], catX, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (this.playing && !this.dialogShown && !this.dialogActive) {
                // idleCounter guards the music start so playMusic runs once instead of on every
                // repaint.
                if (this.idleCounter == 0) {
                    playMusic();
                    this.idleCounter = 1;
                }
            }
            if (!this.locked) {
                if (!this.dialogActive && this.pauseSprite != null) {
                    this.pauseSprite.setPosition(getWidth() - this.pauseSprite.getWidth(), getHeight() - this.pauseSprite.getWidth());
                    this.pauseSprite.paint(gc);
                }
                if (!this.dialogShown) {
                    // TRANS_ROT90 turns the back icon to match the rotated layout.
                    Image bkBtn = Image.createImage(this.backIcon, 0, 0, this.backIcon.getWidth(), this.backIcon.getHeight(), Sprite.TRANS_ROT90);
                    gc.drawImage(bkBtn, 0, getHeight() - this.backIcon.getWidth(), Graphics.TOP | Graphics.LEFT);
                }
            }
            if (this.locked && !this.dialogShown && !this.dialogActive) {
                drawPausedBox(gc);
            }
        } catch (Exception ignored) {
        }
        // Dialogs are drawn outside the try, so they still appear even if painting above threw.
        if (this.dialogOpen && this.dialogShown && !this.dialogActive) {
            drawAboutBox(gc);
        } else if (this.dialogActive) {
            drawHelpBox(gc);
        }
    }

    /**
     * Advances one game step and does nothing while locked. While playing, it animates the cats,
     * scores hits, spawns enemies and moves them on a timer tick; after a loss, it plays the death
     * frames and then saves the best scores.
     */
    public final void update() {
        if (!this.locked) {
            // Best scores are tracked live for each mode: score1 for two lanes and score2 for
            // three.
            if (this.chosenOption == 2 && this.score > this.score1) {
                this.score1 = this.score;
            }
            if (this.chosenOption == 3 && this.score > this.score2) {
                this.score2 = this.score;
            }
            if (this.playing) {
                for (int i2 = 0; i2 < this.players.length; i2++) {
                    if (this.players[i2] != null) {
                        // Idle animation advances once per tick. hitFrame is 2, or 3 with 1-in-10
                        // odds, and reaching it wraps the cat to frame 0. The cat therefore shows
                        // 0,1 or, occasionally, 0,1,2.
                        if (this.players[i2].getFrame() < 9) {
                            int hitFrame;
                            int no = Math.abs(this.random.nextInt() % 10);
                            hitFrame = no == 0 ? 3 : 2;
                            if (this.players[i2].getFrame() < hitFrame
                                    && this.pressTimer[i2] > 0) {
                                this.players[i2].nextFrame();
                                if (this.players[i2].getFrame() == hitFrame) {
                                    this.players[i2].setFrame(0);
                                }
                                this.pressTimer[i2] = 0;
                            }
                            // Strike animation after a key press sets frame 3. Frames 3 to 6
                            // advance on every update, 6 to 9 only on ticks, and at 9 the cat
                            // returns to 0 and keyHeld clears.
                            if (this.keyHeld[i2]) {
                                if (this.players[i2].getFrame() < 6) {
                                    this.players[i2].nextFrame();
                                } else if (this.pressTimer[i2] > 0) {
                                    this.players[i2].nextFrame();
                                    this.pressTimer[i2] = 0;
                                }
                                if (this.players[i2].getFrame() == 9) {
                                    this.players[i2].setFrame(0);
                                    this.keyHeld[i2] = false;
                                }
                            }
                        }
                        // Consumes the tick so the next frame step waits for another timer tick.
                        if (this.pressTimer[i2] > 0) {
                            this.pressTimer[i2] = 0;
                        }
                        // Scans only the pool slots created for the current lane count.
                        for (int j = 0; j < this.enemyRows * this.chosenOption; j++) {
                            if (this.enemies[j] != null
                                    && this.enemies[j].isVisible()) {
                                // While the best score is below 4, a touching enemy halts play until the cat strikes
                                if ((this.chosenOption == 2 && this.score1 < 4)
                                        || (this.chosenOption == 3 && this.score2 < 4)) {
                                    // Early phase: any overlap freezes play and shows the prompt;
                                    // a cat in strike frames 4 to 9 then scores the hit and hides
                                    // the enemy.
                                    if (this.players[i2].collidesWith(this.enemies[j], false)) {
                                        if (((this.chosenOption == 2 && this.score1 < 4) || (this.chosenOption == 3 && this.score2 < 4))
                                                && !this.caught) {
                                            this.caught = true;
                                            this.caughtLane = i2;
                                        }
                                        if (this.players[i2].getFrame() >= 4
                                                && this.players[i2].getFrame() <= 9) {
                                            this.score++;
                                            this.enemies[j].setVisible(false);
                                            this.caught = false;
                                        }
                                    }
                                } else if (this.players[i2].collidesWith(this.enemies[j], false)
                                        && this.enemies[j].getY() < this.players[i2].getY() + 65
                                        && this.players[i2].getFrame() >= 6
                                        && this.players[i2].getFrame() < 9) {
                                    // Later phase, once the mode's best score is 4 or more: a hit
                                    // needs the enemy's top within 65 px below the cat's top and
                                    // the cat in strike frames 6 to 8.
                                    this.score++;
                                    this.enemies[j].setVisible(false);
                                    this.caught = false;
                                }
                            }
                        }
                    }
                }
                // Spawns only when enough ticks have passed and the next slot is free. Otherwise
                // it waits while frameCounter keeps growing.
                if (this.frameCounter >= this.spawnInterval && !this.enemies[this.nextEnemyIndex].isVisible()) {
                    int lane = Math.abs(this.random.nextInt() % this.chosenOption);
                    // x = 5 + lane × lane width, so lane 2 of 3 gives 165, which keeps spawned
                    // enemies at x > 0 for the movement check below.
                    this.enemies[this.nextEnemyIndex].setPosition(5 + (lane * (this.screenWidth2 / this.chosenOption)), this.screenHeight2 - this.enemies[this.nextEnemyIndex].getWidth());
                    this.enemies[this.nextEnemyIndex].setVisible(true);
                    this.nextEnemyIndex++;
                    if (this.nextEnemyIndex >= this.enemyRows * this.chosenOption) {
                        this.nextEnemyIndex = 0;
                    }
                    // Difficulty rises with score. Up to 5, the interval is 25 ticks at speed 4.
                    // From 6 to 9, it is 10 to 19 ticks at speed 5, because the check below lifts
                    // the speed. At 12, for example, it is 8 to 14 ticks at speed 5. From 50 up,
                    // it is 3 to 4 ticks at speed 8.
                    if (this.score <= 3) {
                        this.spawnInterval = 25;
                        this.enemySpeed = 4;
                    } else if (this.score <= 5) {
                        this.spawnInterval = 25;
                        this.enemySpeed = 4;
                    } else if (this.score < 10) {
                        this.spawnInterval = Math.abs(this.random.nextInt() % 10) + 10;
                        this.enemySpeed = 4;
                        if (this.enemySpeed < 5 && this.score > 5) {
                            this.enemySpeed = 5;
                        }
                    } else if (this.score < 20) {
                        this.spawnInterval = Math.abs(this.random.nextInt() % 7) + 8;
                        this.enemySpeed = 5;
                    } else if (this.score < 30) {
                        this.spawnInterval = Math.abs(this.random.nextInt() % 5) + 5;
                        this.enemySpeed = 6;
                    } else if (this.score < 50) {
                        this.spawnInterval = Math.abs(this.random.nextInt() % 3) + 5;
                        this.enemySpeed = 7;
                    } else {
                        this.spawnInterval = Math.abs(this.random.nextInt() % 2) + 3;
                        this.enemySpeed = 8;
                    }
                    this.frameCounter = 0;
                }
                // Enemy steps happen only while hitWindow is positive, which means at most once
                // per timer tick.
                for (int i3 = 0; i3 < this.enemies.length; i3++) {
                    if (this.enemies[i3] != null
                            && this.hitWindow > 0
                            && this.enemies[i3].isVisible()
                            && this.enemies[i3].getX() > 0) {
                        // A pixel-level overlap with the enemy's top within 35 px of the cat's top
                        // ends the run. The music stops, the die sound plays if sound is on, and
                        // the cat switches to the death sheet.
                        for (int j2 = 0; j2 < this.chosenOption; j2++) {
                            if (this.players[j2] != null
                                    && this.players[j2].collidesWith(this.enemies[i3], true)
                                    && this.enemies[i3].getY() <= this.players[j2].getY() + 35) {
                                stopMusic();
                                try {
                                    if (this.soundOn) {
                                        if (this.sfx != null) {
                                            this.sfx.start();
                                        }
                                    } else if (this.sfx != null) {
                                        this.sfx.stop();
                                    }
                                } catch (MediaException ex) {
                                    ex.printStackTrace();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // The death image is split into two side-by-side frames; the
                                // game-over branch below relies on this sequence length of 2.
                                this.players[j2].setImage(this.catDieImage, this.catDieImage.getWidth() / 2, this.catDieImage.getHeight());
                                this.playing = false;
                            }
                        }
                        // While a cat is caught, enemies neither animate nor move.
                        if (!this.caught) {
                            if (this.enemies[i3].getFrame() < 8) {
                                this.enemies[i3].nextFrame();
                            } else {
                                this.enemies[i3].setFrame(0);
                            }
                            // Enemies climb towards the top of the screen
                            if (this.enemies[i3].getY() > 0) {
                                // An enemy is hidden once its y reaches 0 or less, which frees its
                                // pool slot for reuse.
                                this.enemies[i3].setPosition(this.enemies[i3].getX(), this.enemies[i3].getY() - this.enemySpeed);
                            } else {
                                this.enemies[i3].setVisible(false);
                            }
                        }
                    }
                }
                // Consumes the tick so enemies wait for the next timer tick.
                if (this.hitWindow > 0) {
                    this.hitWindow = 0;
                }
                // Returning here skips the game-over branch while play continues.
                return;
            }
            // After a loss, the death sheet advances once per tick. On reaching frame 1, the game
            // locks and merges the stored best scores into score1 and score2, taking the higher
            // value for each.
            for (int i = 0; i < this.players.length; i++) {
                if (this.players[i] != null
                        && this.players[i].getFrameSequenceLength() == 2
                        && this.hitWindow > 0) {
                    this.players[i].nextFrame();
                    if (this.players[i].getFrame() == 1) {
                        this.locked = true;
                        this.data.open("BestScore");
                        this.items = this.data.readAll();
                        this.data.close();
                        int oldScore1 = 0, oldScore2 = 0;
                        if (this.items.size() > 0) {
                            // The store is read as two entries in the order they are appended
                            // below: two-lane best, then three-lane best.
                            oldScore1 = Integer.parseInt(this.items.elementAt(0).toString());
                            oldScore2 = Integer.parseInt(this.items.elementAt(1).toString());
                        }
                        if (this.items.size() > 0) {
                            // Deleting before re-appending keeps the store at exactly the two
                            // entries written next.
                            this.data.deleteRecord("BestScore");
                            this.items.removeAllElements();
                        }
                        if (this.score1 < oldScore1) {
                            this.score1 = oldScore1;
                        }
                        if (this.score2 < oldScore2) {
                            this.score2 = oldScore2;
                        }
                        this.data.open("BestScore");
                        this.data.append(String.valueOf(this.score1));
                        this.data.append(String.valueOf(this.score2));
                        this.data.close();
                    }
                    this.hitWindow = 0;
                }
            }
        }
    }

    /**
     * Starts the 100 ms game tick with no delay, and only when no timer is running, so repeated
     * confirms do not stack tasks.
     */
    public final void onConfirm() {
        if (this.timer == null) {
            this.timer = new Timer();
            this.timerTask = new GameTimerTask(this);
            this.timer.schedule(this.timerTask, 0L, 100L);
        }
    }

    public final void onPause() {
        if (this.timer != null) {
            // A cancelled java.util.Timer cannot schedule again, so the field is cleared to let
            // onConfirm create a fresh one.
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Maps keys to lanes. With three lanes, keys 1, 2 and 3 drive lanes 0, 1 and 2. With two
     * lanes, keys 1 and 3 drive lanes 0 and 1, and key 2 is ignored. A press sets strike frame 3
     * and clears the caught freeze.
     */
    public final void handleKey(int keyCode) {
        int action = getGameAction(keyCode);
        getGraphics();
        if (!this.dialogShown && this.playing) {
            if (keyCode == KEY_NUM1) {
                this.keyHeld[0] = true;
                this.caught = false;
                if (this.players[0] != null) {
                    this.players[0].setFrame(3);
                }
            } else if (keyCode == KEY_NUM2) {
                if (this.chosenOption == 3) {
                    this.keyHeld[1] = true;
                    this.caught = false;
                    if (this.players[1] != null) {
                        this.players[1].setFrame(3);
                    }
                }
            } else if (keyCode == KEY_NUM3) {
                if (this.chosenOption == 3) {
                    this.caught = false;
                    this.keyHeld[2] = true;
                    if (this.players[2] != null) {
                        this.players[2].setFrame(3);
                    }
                } else if (this.chosenOption == 2) {
                    this.caught = false;
                    this.keyHeld[1] = true;
                    if (this.players[1] != null) {
                        this.players[1].setFrame(3);
                    }
                }
            }
        }
        // After a loss, FIRE or key 5 restarts.
        if (this.locked && !this.playing
                && (action == FIRE || keyCode == KEY_NUM5)) {
            startGame();
        }
    }

    public final void onKeyRepeat(int keyCode) {
        getGameAction(keyCode);
        getGraphics();
    }

    public final void onKeyRelease(int keyCode) {
        getGameAction(keyCode);
        getGraphics();
    }

    /**
     * Splits the touch x into lane widths. With two lanes, x below 120 acts as key 1 and 120 to
     * 240 as key 3. With three lanes, x = 100 falls in 80..159 and acts as key 2. After a loss,
     * any touch restarts.
     */
    public final void onPointer(int x) {
        if (!this.dialogShown && this.playing) {
            if (x >= 0 && x < this.screenWidth2 / this.chosenOption) {
                handleKey(KEY_NUM1);
            }
            if (this.chosenOption == 2) {
                if (x >= this.screenWidth2 / this.chosenOption && x <= this.screenWidth2) {
                    handleKey(KEY_NUM3);
                }
            } else if (x >= this.screenWidth2 / this.chosenOption
                    && x < 2 * this.screenWidth2 / this.chosenOption) {
                handleKey(KEY_NUM2);
            } else if (x >= 2 * this.screenWidth2 / this.chosenOption && x <= this.screenWidth2) {
                handleKey(KEY_NUM3);
            }
        }
        if (this.locked && !this.playing) {
            startGame();
        }
    }

    /**
     * Reloads score1 and score2 from the first two stored entries, if any exist; items must
     * already be non-null when this runs.
     */
    public final void onReset() {
        if (this.items.size() > 0) {
            this.items.removeAllElements();
        }
        this.data.open("BestScore");
        this.items = this.data.readAll();
        this.data.close();
        if (this.items.size() > 0) {
            this.score1 = Integer.parseInt(this.items.elementAt(0).toString());
            this.score2 = Integer.parseInt(this.items.elementAt(1).toString());
        }
    }

    public final void onQuit() {
        try {
            // A failure here is only printed, so notifyDestroyed still runs.
            this.midlet.destroyApp(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.midlet.notifyDestroyed();
    }
}
