/*
 * Draws and animates a train on a rail track, its HUD and a course preview, using MIDP Graphics.
 * World positions are fixed point with 12 fractional bits; each becomes a screen pixel by
 * subtracting the course origin, shifting right by 12 and adding the camera offset. loadResources
 * must build its sprite groups before any painting, and setCourse binds a Course and clears all
 * effect state. The update methods (updateAnimation, updateStreaks, advanceCamera, tickHud) change
 * shared arrays and timers that paint, paintHud and paintGhosts read. A separate path of
 * loadInfoTexts, advanceScroll and paintMap draws the minimap and the best-result lines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TrackScene {
    /**
     * Lead-car sprite with 32 rotation frames. Stage 1 of loadResources recreates it on every
     * call, and it supplies the attachment points cached in spriteOffsetX/Y. Its height sets the
     * exhaust and streak spread in updateAnimation and updateStreaks.
     */
    private Sprite carSprite;
    private Sprite wagonSprite;

    /** Per-frame offsets of the two attachment points of the car sprite. */
    private int[][] spriteOffsetX;
    private int[][] spriteOffsetY;

    /**
     * Spark sprite built once in stage 1. It draws the wheel sparks, the first 320 ms of each
     * effect particle and the preview sparks, so its sequence and frame are set again before every
     * use.
     */
    private Sprite sparkSprite;
    private Sprite emptySprite;
    /**
     * Screen size cached by resetCamera. paint uses it for the off-screen margin of track points,
     * so both values are valid only after the first camera reset.
     */
    private int screenWidth;
    private int screenHeight;

    /** Rail colours, 3 rows x 14 columns; zero entries are not drawn. */
    private static int[][] railColors = {
        {11246152, 16179577, 9274198, 0, 0, 0, 0, 0, 0, 0, 0,
         11246152, 16179577, 9274198},
        {8888994, 12312800, 7374464, 0, 0, 0, 0, 0, 0, 0, 0,
         8888994, 12312800, 7374464},
        {4623023, 6795738, 4942460, 0, 0, 0, 0, 0, 0, 0, 0,
         4623023, 6795738, 4942460}
    };

    /** Cross-tie colours; the first entry is the outline colour. */
    private static int[] tieColors = {
        9079177, 11579568, 13684944, 9079177
    };

    /** Number of rail columns. */
    private static int railColumns;

    /** Length of a cross-tie in rail columns. */
    private static int tieLength = railColumns = railColors[0].length;

    /** Number of lines a cross-tie is drawn with. */
    private static int tieLines = 5;

    /**
     * Camera position in fixed point. It is the pixel offset at which the course origin appears,
     * so a world point maps to this offset plus (point minus origin) shifted right by 12.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Point that advanceCamera approaches; resetCamera sets it.
     */
    private int targetCameraX;
    private int targetCameraY;
    /**
     * Camera steps per millisecond; they are zero after a snap, so advanceCamera then leaves the
     * camera still.
     */
    private int cameraVelX;
    private int cameraVelY;
    /**
     * Screen-sized image built by createBackdrop; paint and paintBackdrop draw it first, so
     * createBackdrop must run before either.
     */
    private Image backdrop;
    private Course course;
    /**
     * Milliseconds since setCourse; the waving flag in paint reads it.
     */
    private int elapsedTime;
    private Sprite midParticleSprite;
    private Sprite lateParticleSprite;
    /**
     * For each car, the two spark sequence numbers (0 or 1) picked at random in stage 0, indexed
     * [car][attachment point].
     */
    private int[][] sparkSequences;
    /**
     * Sixteen effect particles of six ints each: sequence, age in ms, x, y, x velocity and y
     * velocity. Only the first particleCount entries are live, and only setCourse resets that
     * count.
     */
    private int[][] particles;
    private int particleCount;
    /**
     * Backdrop layer tiles indexed [theme][0][layer], four layers for each of nine themes.
     */
    private Sprite[][][] layerSprites;
    /**
     * Number of live debris pieces in the eight dust arrays; spawnDust grows it and only setCourse
     * resets it.
     */
    private int dustCount;
    private int[] dustX = new int[8];
    private int[] dustY = new int[8];
    private int[] dustVelX = new int[8];
    private int[] dustVelY = new int[8];
    private int[] dustFrame = new int[8];
    private Sprite smokeSprite;
    private Sprite exhaustSprite;
    /**
     * Ring index of the newest smoke puff in the eight trail arrays. It is advanced before
     * writing, so the first puff lands in slot 1.
     */
    private int trailIndex = 0;
    private int[] trailX = new int[8];
    private int[] trailY = new int[8];
    /**
     * Age of each puff in ms, capped at 0xF0. A puff at exactly 240 counts as expired and is not
     * drawn, which is why setCourse fills the array with that value.
     */
    private int[] trailAge = new int[8];
    private int trailTimer;
    /**
     * Exhaust slots [car][slot][x, y, vx, vy, age]. Age Integer.MIN_VALUE marks a free slot, a
     * negative age a pending one that moves but is not drawn, and ages 0 to 249 a drawn one.
     */
    private int[][][] exhaust;

    /** Remaining screen-shake time in milliseconds. */
    private int shakeTimer = 0;
    /**
     * Shake displacement in fixed point; cameraScreenX/Y add it to the camera and resetShake
     * zeroes it.
     */
    private int shakeX = 0;
    private int shakeY = 0;
    /**
     * Set on a collision and cleared on recovery or by stopEffects; while it is set, paintHud
     * swaps in the alternate score digit and icon sprites.
     */
    private boolean collided = false;
    /**
     * True while the explosion sprite plays at effectX/effectY; updateAnimation clears it once the
     * sprite reports it has finished.
     */
    private boolean effectActive = false;
    private Sprite effectSprite;
    private int effectX;
    private int effectY;

    /** Phase timer of the speed streaks. */
    private int streakTimer = 0;

    /** Prime wave speeds, so that the streaks do not move in step. */
    private static final int[] primeWaveSpeeds = {
        23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67
    };

    /** Speed streaks behind the cars: [car][streak][segment][x1,y1,x2,y2]. */
    private int[][][][] streaks = new int[4][4][5][4];

    /** Whether the speed streaks are shown. */
    private boolean streaksActive = false;

    /** Clears the streak data on the next update. */
    private boolean streaksReset = false;

    /** Streak colour pairs per world; the last entry is used above level 1. */
    private static final int[][] streakColors = {
        {42186, 11401432},
        {42186, 11401432},
        {42186, 11401432},
        {14960128, 16297728},
        {14960128, 16297728},
        {14960128, 16297728},
        {16619549, 16645986},
        {16619549, 16645986},
        {16619549, 16645986},
        {3256576, 10612224}
    };

    /** Sky gradient colour pairs per theme. */
    public static final int[][] skyColors = {
        {5160695, 15268594},
        {5160695, 15268594},
        {5160695, 15268594},
        {16219736, 16449395},
        {16219736, 16449395},
        {16219736, 16449395},
        {2883956, 11161808},
        {2883956, 11161808},
        {2883956, 11161808}
    };
    private Sprite ghostSprite;
    private Sprite ghostShadowSprite;
    private Sprite signalSprite;
    private Sprite distanceMarker;
    private Sprite countdownSprite;
    private Sprite speedGauge;
    private Sprite gaugeDigits;
    private Sprite scoreDigits;
    private Sprite scoreDigitsAlt;
    private Sprite scoreIcon;
    private Sprite scoreIconAlt;
    private Sprite gearSpriteOn;
    private Sprite gearSpriteOff;
    private Sprite progressMarker;
    private Sprite progressStartSprite;
    private Sprite progressTrackSprite;
    private Sprite progressEndSprite;
    /**
     * Index into Road.markers of the last signal already recorded as passed; a signal is drawn
     * only while its index is greater than this.
     */
    public int passedSignal;
    /**
     * Set when passedSignal advances; paintHud consumes it to restart countdownSprite at frame 0.
     */
    public boolean signalChanged;
    /**
     * Type of the next signal: 2, 1 or 0 for marker types 31, 32 and 33, or -1 when none is
     * pending. It also picks signalSprite's frame.
     */
    public int lightState;
    /**
     * True when the signal was last drawn left of the screen's right edge.
     */
    public boolean lightVisible;
    /**
     * Positions recorded by paintGhosts in mode 1 and replayed as shadows in other modes. There
     * are four slots, so course.ghostSlots / 2 must not exceed 4.
     */
    private int[] ghostX = new int[4];
    private int[] ghostY = new int[4];
    private Sprite bannerSprite;
    private Sprite bannerOverlay;
    private Sprite altLeadSprite;
    private Sprite altWagonSprite;
    /**
     * Milliseconds left of the level-up banner; tickHud sets it to 2000 when course.level() rises.
     */
    private int bannerTimer = 0;
    /**
     * Level seen on the previous tickHud. Starting at 1 means that reaching level 2 triggers the
     * first banner.
     */
    private int previousLevel = 1;
    /**
     * Milliseconds left in the current hint pass; it counts down only while GameState.messageState
     * is positive.
     */
    public static int timeLeft;
    public static String displayMessage;
    private Sprite messageBackground;
    /**
     * Completed passes of the current hint; paintHud ends the hint after two passes when both skip
     * flags are set.
     */
    private static int messageCount;
    private static int messageWidth;
    /**
     * Top of the hint box before the timer offset is added, fixed at class load.
     */
    private static final int messageTopY;
    /**
     * Length of one hint pass in ms, 100 per character.
     */
    private static int messageTotalTime;
    /**
     * Milliseconds the preview has run; paintMap divides it into 15 ms steps, one per track point.
     */
    private int scrollOffset;
    /**
     * Last dt given to advanceScroll; paintMap scales the info-line scroll step by it.
     */
    private int scrollSpeed;
    private Sprite infoSprite;
    private Sprite infoSpriteBottom;
    private Sprite mapMarkerSprite;

    /** Vertical offset of each backdrop layer. */
    private static final int[] layerOffsets;

    /** Height of each backdrop layer. */
    private static final int[] layerHeights;
    /**
     * Best speed, best time, best score and top level lines for paintMap; the arrays below keep
     * each line's width, speed, direction and scroll offset.
     */
    private String[] infoTexts = new String[4];
    private int[] infoTextWidths = new int[4];
    private int[] infoTextSpeeds = new int[4];
    /**
     * True while a line scrolls left, false while it scrolls back to the start.
     */
    private boolean[] infoTextForward = new boolean[4];
    /**
     * Scroll offset of each info line, in fixed point.
     */
    private int[] infoTextScroll = new int[4];

    static {
        messageCount = 0;
        messageWidth = 0;
        // This reads the large font during class initialisation, so DCThrillNY.largeFont must
        // already exist when this class is first used, or initialisation throws.
        messageTopY = DCThrillNY.largeFont.height();
        messageTotalTime = 0;
        // paintLayer draws layer i at y = screen height minus (layerOffsets[i] + layerHeights[i] /
        // 2); for layer 0 that is 10 + 35 = 45 pixels above the bottom.
        layerOffsets = new int[]{10, 30, -40, -60};
        layerHeights = new int[]{70, 90, 100, 0};
    }

    /**
     * Maps an angle in degrees to one of the 32 sprite frames.
     */
    private static int frameFromAngle(int angle) {
        // Adding 355 makes each frame cover a 360 / 32 = 11.25 degree band, and the result is
        // scaled to 0..31 and reversed. Example: 0 gives 355 * 32 / 360 = 31, so frame 0; 5 gives
        // 0, so frame 31; 90 gives 85 * 32 / 360 = 7, so frame 24. Angles from -355 up stay within
        // 0..31.
        return 31 - ((angle + 355) % 360 << 5) / 360;
    }

    /** Moves the camera toward its target with the current velocity. */
    public final void advanceCamera(int dt) {
        // Each axis moves only while its velocity points toward the target, and it is clamped on
        // overshoot, so a target behind the velocity leaves that axis where it is. Example:
        // cameraX 0, target 40960, velocity 100 and dt 500 step to 50000, which is clamped to
        // 40960.
        if (cameraVelX > 0 && targetCameraX > cameraX) {
            cameraX += cameraVelX * dt;
            if (targetCameraX < cameraX) {
                cameraX = targetCameraX;
            }
        } else if (cameraVelX < 0 && targetCameraX < cameraX) {
            cameraX += cameraVelX * dt;
            if (targetCameraX > cameraX) {
                cameraX = targetCameraX;
            }
        }
        if (cameraVelY > 0 && targetCameraY > cameraY) {
            cameraY += cameraVelY * dt;
            if (targetCameraY < cameraY) {
                cameraY = targetCameraY;

                return;
            }
        } else if (cameraVelY < 0 && targetCameraY < cameraY) {
            cameraY += cameraVelY * dt;
            if (targetCameraY > cameraY) {
                cameraY = targetCameraY;
            }
        }
    }

    /** Returns the camera X position for screen rendering. */
    private int cameraScreenX() {
        // Addition binds tighter than the shift, so the shake offset is added before the
        // conversion to pixels.
        return cameraX + shakeX >> 12;
    }

    /** Returns the camera Y position for screen rendering. */
    private int cameraScreenY() {
        return cameraY + shakeY >> 12;
    }

    /** Updates debris, smoke, particles, the explosion and the screen shake. */
    public final void updateAnimation(int dt) {
        elapsedTime += dt;
        int dustIdx = 0;
        while (dustIdx != dustCount) {
            // Debris falls: each piece gains dt / 4 of downward speed before it moves, so a dt of
            // 40 adds 10.
            dustVelY[dustIdx] += dt >> 2;
            dustX[dustIdx] += dustVelX[dustIdx] * dt;
            dustY[dustIdx] += dustVelY[dustIdx] * dt;
            dustIdx++;
        }

        // Age the smoke puffs.
        for (int t = 0; t != trailAge.length; t++) {
            trailAge[t] += dt;
            if (trailAge[t] > 0xF0) {
                trailAge[t] = 0xF0;
            }
        }
        trailTimer += dt;

        // Emit a smoke puff per car at regular intervals.
        boolean emitted = false;
        // Puffs are emitted only when the course enables them and is not finished, and at most
        // once per 120 ms. One puff per car overwrites the next ring slot, with a random offset
        // under 0x4000 (four pixels) on each axis and age 0.
        if (course.trailEnabled) {
            if (!course.isFinished() && trailTimer >= 120) {
                for (int ci = 0; ci != course.carCount; ci++) {
                    if (++trailIndex == trailX.length) {
                        trailIndex = 0;
                    }
                    trailX[trailIndex] = course.carX(ci) + Angles.random() % 0x4000;
                    trailY[trailIndex] = course.carY(ci) + Angles.random() % 0x4000;
                    trailAge[trailIndex] = 0;
                }

                emitted = true;
            }
        }
        // The timer restarts only after an emission, so while trails are off it keeps growing and
        // the first enabled update emits at once.
        if (emitted) {
            trailTimer = 0;
        }

        // Spawn and move the particles behind each car.
        int backOffset = carSprite.getHeight() >> 2;
        // backOffset (a quarter of the car height) scales the spawn offset along the car angle
        // through Angles.cos/sin, and scatter (a third) bounds the random scatter; both are pixels
        // and are shifted into fixed point below.
        int scatter = carSprite.getHeight() / 3;
        // Only cars that have a row in exhaust are handled, because the loop is bounded by both
        // lengths.
        for (int oi = 0; oi < exhaust.length && oi < course.carCount; oi++) {
            int[][] parts = exhaust[oi];
            for (int pi = 0; pi < parts.length; pi++) {
                int[] part = parts[pi];
                if (part[4] == Integer.MIN_VALUE) {
                    // Inactive; the number of live particles grows with the level.
                    int level = course.level();
                    // Free slots respawn only above level 1, and only the first 5 + level * 5 / 9
                    // slots are used: level 2 allows 6, and level 9 allows 10, which is every
                    // slot.
                    if (course.level() > 1 && pi < 5 + level * 5 / 9) {
                        int carAngle = course.carAngles[oi];
                        int baseX = course.carX(oi);
                        int cos = Angles.cos(carAngle, backOffset) + Angles.random() % scatter;
                        int sin = Angles.sin(carAngle, backOffset) + Angles.random() % scatter;
                        // The offset is subtracted after it is shifted into fixed point, so the
                        // exhaust starts behind the car.
                        part[0] = baseX - (cos << 12);
                        part[1] = course.carY(oi) - (sin << 12);
                        // The velocity is a quarter of the course velocity plus a random part and
                        // a random fraction of half the course velocity, so the exhaust drifts
                        // along with the train.
                        int vx = FixedMath.div(Angles.random() % 10, 10)
                                 + FixedMath.mul(FixedMath.div(Angles.random() % 5, 10),
                                                course.velocityX >> 1);
                        part[2] = (course.velocityX >> 2) + vx;
                        int vy = FixedMath.div(Angles.random() % 10, 10)
                                 + FixedMath.mul(FixedMath.div(Angles.random() % 10, 10),
                                                course.velocityY >> 1);
                        part[3] = (course.velocityY >> 2) + vy;
                        // A negative start age, down to -61, staggers the particles: they move but
                        // stay hidden until their age reaches zero.
                        part[4] = -(Angles.random() % 62);
                    }
                } else {
                    // Active particle — age and advance.
                    part[4] += dt;
                    // After 250 ms the slot is freed and can respawn on a later update.
                    if (part[4] >= 250) {
                        part[4] = Integer.MIN_VALUE;
                    } else {
                        // The step is scaled by FixedMath.div(dt, 20), so the distance moved
                        // follows the frame time.
                        int drag = FixedMath.div(dt, 20);
                        part[0] += FixedMath.mul(part[2], drag);
                        part[1] += FixedMath.mul(part[3], drag);
                    }
                }
            }
        }

        // Advance effect particles.
        int pi = 0;
        // Effect particles have two phases split at an age of 620 ms. Before it they fall, gaining
        // dt / 4 of y velocity per update. On crossing it both velocities shrink to an eighth and
        // gravity stops, so they drift slowly.
        while (pi != particleCount) {
            int[] p = particles[pi];
            if (p[1] < 620) {
                p[1] += dt;
                if (p[1] >= 620) {
                    p[4] >>= 3;
                    p[5] >>= 3;
                }
            } else {
                p[1] += dt;
            }
            if (p[1] < 620) {
                p[5] += dt >> 2;
            }
            // Position advances in both phases, and no particle is removed here.
            p[2] += p[4] * dt;
            p[3] += p[5] * dt;
            pi++;
        }

        // Tick crash explosion effect.
        if (effectActive) {
            if (effectSprite.isFinished()) {
                effectActive = false;
            } else {
                effectSprite.update(dt);
            }
        }

        // Start the explosion and the screen shake on a collision.
        if (course.collisionCount() > 0) {
            // Every update that sees a collision restarts the explosion at the lead car and the
            // full 1000 ms shake, so repeated collisions keep the shake at full strength.
            collided = true;
            effectSprite.setFrame(0);
            effectX = course.carX(0);
            effectY = course.carY(0);
            effectActive = true;
            shakeTimer = 1000;
        } else if (course.recoveryCount() > 0) {
            collided = false;
        }

        // Fading screen shake.
        if (shakeTimer > 0) {
            // shakeTimer falls by dt; while it stays positive, the shake decays linearly.
            shakeTimer -= dt;
            if (shakeTimer > 0) {
                // frac is the elapsed part of the 1000 ms. It drives two different sine phases, so
                // X and Y shake at different rates.
                int frac = (1000 - shakeTimer);
                int shakeAngle = frac * 4680 / 1000;
                // The magnitude passed to FixedMath.mul starts at a sixty-fourth of the screen
                // size and shrinks linearly: a 240-pixel-wide screen starts at 15360 (3.75 pixels)
                // and reaches half that when 500 ms remain.
                int shakeMag = ((Screen.width() << 12) >> 6) * shakeTimer / 1000;
                shakeX = FixedMath.mul(Angles.sin(shakeAngle), shakeMag);
                shakeAngle = frac * 6120 / 1000;
                shakeMag = ((Screen.height() << 12) >> 6) * shakeTimer / 1000;
                shakeY = FixedMath.mul(Angles.sin(shakeAngle), shakeMag);
            } else {
                // Once the time runs out the offsets are zeroed, so the camera returns exactly to
                // rest.
                resetShake();
                return;
            }
        }
    }

    /**
     * Updates the speed streaks; they appear above one speed threshold and
     * vanish below another.
     */
    public final void updateStreaks(int dt) {
        int backOffset = carSprite.getHeight() >> 2;
        int scatter = carSprite.getHeight() / 3;
        // Streaks switch on at Thresholds.fastSpeed and off only below Thresholds.slowSpeed, so a
        // speed between the two keeps the current state. Switching on also requests a clear, and
        // it starts the phase timer at a random value strictly between 0 and 120000.
        if (course.speed >= Thresholds.fastSpeed && !streaksActive) {
            streaksActive = true;
            streaksReset = true;
            streakTimer = 60000 + Angles.random() % 60000;
        } else if (course.speed < Thresholds.slowSpeed) {
            streaksActive = false;
        }

        if (streaksActive) {
            // The phase advances a fixed 20 per call, whatever dt is.
            streakTimer += 20;
            for (int li = 0; li < streaks.length && li < course.carCount; li++) {
                int[][][] rows = streaks[li];
                for (int ri = 0; ri < rows.length; ri++) {
                    int[][] trail = rows[ri];
                    // On the first update after switching on, every coordinate is set to
                    // Integer.MIN_VALUE, which paintCars skips. No segment is shifted in that
                    // update.
                    if (streaksReset) {
                        for (int ti = 0; ti < trail.length; ti++) {
                            int[] entry = trail[ti];
                            for (int si = 0; si < entry.length; si++) {
                                entry[si] = Integer.MIN_VALUE;
                            }
                        }
                    } else {
                        // Shift existing segments back by one.
                        for (int ti = trail.length - 2; ti >= 0; ti--) {
                            int[] curr = trail[ti];
                            int[] next = trail[ti + 1];
                            // The loop walks from the tail toward the head and copies each segment
                            // one slot back before the head is replaced, so the five segments
                            // trail the car's recent streak points.
                            next[0] = curr[0];
                            next[1] = curr[1];
                            next[2] = curr[2];
                            next[3] = curr[3];

                            if (ti == 0) {
                                // New head segment: a waving point behind the car, rotated by its angle.
                                int phase = primeWaveSpeeds[(li + ri) % primeWaveSpeeds.length] * streakTimer / 1000;
                                int spread = scatter << 12;
                                // Each car-row pair gets a prime speed: car 1, row 2 uses
                                // primeWaveSpeeds[3] = 37, so at streakTimer 60000 its phase is 37
                                // * 60000 / 1000 = 2220. The sideways swing is at most half the
                                // spread.
                                int wave = FixedMath.mul(Angles.sin(phase), spread >> 1);
                                // The rows sit a quarter spread apart along the car axis: with
                                // scatter 12 they lie at backOffset - 6, -3, 0 and +3 pixels for
                                // rows 0 to 3.
                                int along = (backOffset << 12) + ri * spread / 4 - (spread >> 1);
                                int sin = Angles.sin(course.carAngles[li]);
                                int cos = Angles.cos(course.carAngles[li]);
                                // The (along, wave) offset is rotated by the car angle, and
                                // subtracting it from the car position puts the point behind the
                                // car.
                                int ox = FixedMath.mul(cos, along) - FixedMath.mul(sin, wave);
                                int oy = FixedMath.mul(sin, along) + FixedMath.mul(cos, wave);
                                int px = course.carX(li) - ox;
                                int py = course.carY(li) - oy;

                                // The head segment joins the previous head end to the new point,
                                // so the streak stays continuous; a zero end x starts it as a
                                // single point instead.
                                if (curr[2] == 0) {
                                    curr[0] = px;
                                    curr[1] = py;
                                } else {
                                    curr[0] = curr[2];
                                    curr[1] = curr[3];
                                }
                                curr[2] = px;
                                curr[3] = py;
                            }
                        }
                    }
                }
            }
            // The flag is cleared only while streaks are active, so a reset request waits until
            // they next update.
            streaksReset = false;
        }
    }

    /** Draws the backdrop, the visible track, the train and the effects. */
    public final void paint(Graphics g) {
        g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The shaken camera places the track, the train and the effects.
        int offX = cameraScreenX();
        int offY = cameraScreenY();
        g.setStrokeStyle(Graphics.SOLID);
        boolean inVisibleRun = false;
        int runStart = 0;
        int scanStart = 0;
        int tieX1 = 0;
        int tieY1 = 0;
        int tieX2 = 0;
        int tieY2 = 0;
        // Sections are scanned in order, and consecutive on-screen sections form a run. The run is
        // drawn when an off-screen section, or the last section, ends it. Drawing covers every
        // point from runStart up to that closing section's end, so the closing section is drawn
        // too.
        for (int s = 0; s != Road.sectionEnds.length; s++) {
            int sectionEnd = Road.sectionEnds[s];
            // A section counts as visible when the x range of its first and last points overlaps
            // the screen widened by 40 pixels on each side, for either direction of travel; y is
            // not tested.
            int firstX = offX + (Road.pointX(scanStart) - course.originX >> 12);
            int lastX = offX + (Road.pointX(sectionEnd - 1) - course.originX >> 12);
            if (s != Road.sectionEnds.length - 1
                    && (firstX <= lastX && firstX < Screen.width() + 40 && lastX >= -40
                        || firstX > lastX && lastX < Screen.width() + 40 && firstX >= -40)) {
                inVisibleRun = true;
                scanStart = sectionEnd;
            } else if (inVisibleRun) {
                // The visible run ends here: draw its track.
                inVisibleRun = false;
                // x and y hold a point relative to the course origin, still in fixed point, and
                // each step pairs it with the previous point to draw one segment.
                int point = runStart;
                int x = Road.pointX(runStart) - course.originX;
                int y = Road.pointY(point) - course.originY;
                point++;
                for (; point < sectionEnd; point++) {
                    int prevX = x;
                    int prevY = y;
                    x = Road.pointX(point) - course.originX;
                    y = Road.pointY(point) - course.originY;
                    int dirX = Angles.cos(Road.angles[point]);
                    int dirY = Angles.sin(Road.angles[point]);
                    // Gap points draw nothing, which leaves a break between their neighbours.
                    if (!Road.isGap(point)) {
                        boolean offscreen = false;
                        // Only the current point is tested against the screen widened by 40
                        // pixels. An off-screen point skips the rails, but its tie is still drawn.
                        int maxX = screenWidth + 40;
                        int maxY = screenHeight + 40;
                        int px = offX + (x >> 12);
                        int py = offY + (y >> 12);
                        if (px < -40 || px > maxX || py < -40 || py > maxY) {
                            offscreen = true;
                        }
                        // Only the first colour row is used. Each non-zero column k draws a line
                        // parallel to the segment, moved k steps along the point's direction
                        // vector; with zeros in columns 3 to 10, that gives two rails made of
                        // columns 0 to 2 and 11 to 13.
                        int[] rails = railColors[0];
                        int[] ties = tieColors;
                        for (int k = 0; k < railColumns && !offscreen; k++) {
                            int railDX = dirX * k;
                            int railDY = dirY * k;
                            if (rails[k] != 0) {
                                g.setColor(rails[k]);
                                int x1 = offX + (x + railDX >> 12);
                                int y1 = offY + (y + railDY >> 12);
                                int x2 = offX + (prevX + railDX >> 12);
                                int y2 = offY + (prevY + railDY >> 12);
                                g.drawLine(x1, y1, x2, y2);
                                // A line is doubled one pixel lower when the next column is also
                                // coloured, so the last column of each rail stays one pixel thick.
                                if (k + 1 < railColumns && rails[k + 1] != 0) {
                                    g.drawLine(x1, y1 + 1, x2, y2 + 1);
                                }
                            }
                        }
                        // A tie is tieLength (14) columns long, so it spans both rails from
                        // column 0 to 13.
                        int tieDX = dirX * tieLength;
                        int tieDY = dirY * tieLength;
                        if (Road.tieFlags[point]) {
                            int x1 = offX + (prevX >> 12);
                            int y1 = offY + (prevY >> 12);
                            int x2 = offX + (prevX + tieDX >> 12);
                            int y2 = offY + (prevY + tieDY >> 12);
                            // A tie is five lines stacked across the direction, each moved by (b *
                            // dirY, -b * dirX). Bands 1 to 3 use tieColors[1] and are drawn
                            // doubled. Bands 0 and 4 have the outline colour and only their
                            // coordinates are stored, so after the loop one outline line is drawn
                            // from the last stored band, one pixel shorter at its end x.
                            for (int b = 0; b < tieLines; b++) {
                                int color = ties[b != 0 && b != tieLines - 1 ? 1 : 0];
                                g.setColor(color);
                                int shiftX = b * dirY >> 12;
                                int shiftY = -(b * dirX) >> 12;
                                int lx1 = x1 + shiftX;
                                int ly1 = y1 + shiftY;
                                int lx2 = x2 + shiftX;
                                int ly2 = y2 + shiftY;
                                if (color == ties[0]) {
                                    tieX1 = lx1;
                                    tieY1 = ly1;
                                    tieX2 = lx2;
                                    tieY2 = ly2;
                                } else {
                                    g.drawLine(lx1, ly1, lx2, ly2);
                                    g.drawLine(lx1, ly1 - 1, lx2, ly2 - 1);
                                }
                            }
                            g.setColor(ties[0]);
                            g.drawLine(tieX1, tieY1, tieX2 - 1, tieY2);
                        }
                    }
                }
                // The next run starts after this section, because it was drawn as the end of the
                // run.
                runStart = sectionEnd;
            } else {
                // For an invisible section with no open run, both markers move past it.
                runStart = sectionEnd;
                scanStart = sectionEnd;
            }
        }
        // The train is painted once, after every visible run, so it sits on its track.
        paintTrain(g, offX, offY);
        // Flying debris; the last piece is the lead car after a crash.
        for (int k = 0; k != dustCount; k++) {
            Sprite sprite;
            if (course.isCrashed() && k == dustCount - 1) {
                sprite = carSprite;
            } else {
                sprite = wagonSprite;
            }
            sprite.setFrame(frameFromAngle(dustFrame[k]));
            // Debris is drawn at 5/4 of its fixed-point distance from the origin before the pixel
            // shift, unlike the other objects.
            sprite.paint(g, offX + ((dustX[k] - course.originX) * 5 / 4 >> 12),
                    offY + ((dustY[k] - course.originY) * 5 / 4 >> 12));
        }
        // Each particle shows one of three sprites by age: sparkSprite under 320 ms,
        // midParticleSprite until 620 ms and lateParticleSprite after that. Each is advanced by
        // the time spent in its own phase, after setSequence rewinds the shared sprite. Example:
        // age 450 uses midParticleSprite advanced by 130 ms.
        for (int k = 0; k != particleCount; k++) {
            int[] p = particles[k];
            int sequence = p[0];
            int age;
            Sprite sprite;
            if ((age = p[1]) < 320) {
                sprite = sparkSprite;
                sprite.setSequence(sequence, -1, false);
                sprite.update(age);
            } else if (age < 620) {
                sprite = midParticleSprite;
                sprite.setSequence(sequence, -1, false);
                sprite.update(age - 320);
            } else {
                sprite = lateParticleSprite;
                sprite.setSequence(sequence, -1, false);
                sprite.update(age - 620);
            }
            sprite.paint(g, offX + (p[2] - course.originX >> 12), offY + (p[3] - course.originY >> 12));
        }
        // Waving checkered flag.
        if (course.showFinishFlag() && !course.isCrashed()) {
            // The cell is a 25th of the smaller screen side, at least 5. On 240x320 it is 9, so
            // the 5-by-4 board is 45 pixels wide, starts at x 97 and sits below the speed gauge.
            int cell = Math.max(5, Math.min(Screen.width(), Screen.height()) / 25);
            int left = Screen.width() - cell * 5 >> 1;
            int top = (Screen.height() >> 4) + speedGauge.getHeight();
            for (int col = 0; col != 5; col++) {
                for (int row = 0; row != 4; row++) {
                    // (col + row) & 1 alternates the two colours, and Angles.cos of the elapsed
                    // time, offset by 36 per column, moves each column up or down so the flag
                    // waves.
                    g.setColor((col + row & 1) == 0 ? 0xFFFFFF : 0);
                    g.fillRect(left + col * cell, Angles.cos(elapsedTime + col * 36, 1) + top + row * cell, cell, cell);
                }
            }
        }
    }

    /** Draws the train with its streaks, smoke, particles and explosion. */
    private void paintTrain(Graphics g, int offX, int offY) {
        // Cars are drawn first so that smoke, exhaust and the explosion sit on top of them.
        paintCars(g, offX, offY);
        for (int k = 0; k != 8; k++) {
            // Age 240 marks an expired puff. Younger puffs are drawn with smokeSprite rewound to
            // frame 0 and advanced by their age.
            if (trailAge[k] != 240) {
                int px = offX + (trailX[k] - course.originX >> 12);
                int py = offY + (trailY[k] - course.originY >> 12);
                // While docked, a puff below the lead car's screen line is clamped onto that line.
                if (course.docked) {
                    int groundY = offY + (course.carY(0) - course.originY >> 12);
                    if (py > groundY) {
                        py = groundY;
                    }
                }
                Sprite puff = smokeSprite;
                puff.setFrame(0);
                puff.update(trailAge[k]);
                puff.paint(g, px, py);
            }
        }
        for (int oi = 0; oi < exhaust.length && oi < course.carCount; oi++) {
            int[][] parts = exhaust[oi];
            for (int pi = 0; pi < parts.length; pi++) {
                int[] part = parts[pi];
                // Pending slots have negative ages and free slots hold Integer.MIN_VALUE, so only
                // ages 0 to 249 are drawn.
                if (part[4] >= 0) {
                    int px = offX + (part[0] - course.originX >> 12);
                    int py = offY + (part[1] - course.originY >> 12);
                    if (course.docked) {
                        int groundY = offY + (course.carY(0) - course.originY >> 12);
                        if (py > groundY) {
                            // When docked, exhaust below the lead car's line is placed on it,
                            // raised by Angles.jitter().
                            py = groundY - Angles.jitter();
                        }
                    }
                    // The frame follows age linearly across the exhaust sprite: with 9 frames,
                    // age 125 picks (9 - 1) * 125 / 250 = 4.
                    int frame = (exhaustSprite.getFrameCount() - 1) * part[4] / 250;
                    exhaustSprite.setFrame(frame);
                    exhaustSprite.paint(g, px, py);
                }
            }
        }
        if (effectActive) {
            effectSprite.paint(g, offX + (effectX - course.originX >> 12), offY + (effectY - course.originY >> 12));
        }
    }

    /** Draws the lead car, the wagons, their sparks and the speed streaks. */
    private void paintCars(Graphics g, int offX, int offY) {
        Sprite leadSprite;
        Sprite wagon;
        // Above level 1 the alternate car and wagon pair is drawn.
        if (course.level() > 1) {
            leadSprite = altLeadSprite;
            wagon = altWagonSprite;
        } else {
            leadSprite = carSprite;
            wagon = wagonSprite;
        }
        int frame = frameFromAngle(course.carAngles[0]);
        int leadX = offX + (course.carX(0) - course.originX >> 12);
        int leadY = offY + (course.carY(0) - course.originY >> 12);
        // Sparks go on the lead car's two attachment points, using the cached offsets of its
        // current frame; a crash hides both the sparks and the car.
        if (course.sparkLevels[0] > 0 && !course.isCrashed()) {
            for (int k = 0; k != 2; k++) {
                sparkSprite.setSequence(sparkSequences[0][k], 0, true);
                sparkSprite.setFrame(frame);
                sparkSprite.paint(g, leadX + spriteOffsetX[frame][k], leadY + spriteOffsetY[frame][k]);
            }
        }
        if (!course.isCrashed()) {
            leadSprite.setFrame(frame);
            leadSprite.paint(g, leadX, leadY);
        }
        int groundY = leadY;
        // On level track no wagon is drawn above the lead car.
        boolean flat = false;
        // flat holds when the slope at the lead car and at the five positions before it are all
        // zero; wagons are then never drawn higher on screen than the lead car.
        int slope;
        if ((slope = course.slopeAt(0)) == 0 && course.slopeAt(-1) == slope && course.slopeAt(-2) == slope
                && course.slopeAt(-3) == slope && course.slopeAt(-4) == slope && course.slopeAt(-5) == slope) {
            flat = true;
        }
        for (int car = 1; car < course.carCount; car++) {
            int carFrame = frameFromAngle(course.carAngles[car]);
            int cx = offX + (course.carX(car) - course.originX >> 12);
            int cy = offY + (course.carY(car) - course.originY >> 12);
            if (flat && cy < groundY) {
                cy = groundY;
            }
            // Wagon sparks also clamp to the dock while docked, and their changes to cx, cy and
            // carFrame carry over to the wagon drawn below.
            if (course.sparkLevels[car] > 0) {
                for (int k = 0; k != 2; k++) {
                    sparkSprite.setSequence(sparkSequences[car][k], 0, true);
                    if (course.docked) {
                        int dockX = offX + (course.dockX(car) - course.originX >> 12);
                        int dockY = offY + (course.dockY() - course.originY >> 12);
                        if (cx > dockX) {
                            cx = dockX;
                        }
                        if (cy >= dockY - 5) {
                            cy = offY + (course.carY(0) - course.originY >> 12);
                            carFrame = frameFromAngle(0);
                        }
                    }
                    sparkSprite.setFrame(carFrame);
                    sparkSprite.paint(g, cx + spriteOffsetX[carFrame][k], cy + spriteOffsetY[carFrame][k]);
                }
            }
            // While docked, each wagon stops at its own dockX. A wagon at 5 pixels above dockY or
            // lower is drawn on the lead car's line, using the frame for angle 0.
            if (course.docked) {
                int dockX = offX + (course.dockX(car) - course.originX >> 12);
                int dockY = offY + (course.dockY() - course.originY >> 12);
                if (cx > dockX) {
                    cx = dockX;
                }
                if (cy >= dockY - 5) {
                    cy = offY + (course.carY(0) - course.originY >> 12);
                    wagon.setFrame(frameFromAngle(0));
                } else {
                    wagon.setFrame(carFrame);
                }
            } else {
                wagon.setFrame(carFrame);
            }
            wagon.paint(g, cx, cy);
        }
        if (streaksActive) {
            // Streak colours come from the current world, or from entry 9 above level 1, and blend
            // from the first colour at the head segment toward the second along the trail.
            int colorFrom = streakColors[course.level() > 1 ? 9 : GameState.world][0];
            int colorTo = streakColors[course.level() > 1 ? 9 : GameState.world][1];
            for (int li = 0; li < streaks.length && li < course.carCount; li++) {
                int[][][] rows = streaks[li];
                for (int ri = 0; ri < rows.length; ri++) {
                    int[][] trail = rows[ri];
                    for (int ti = 0; ti < trail.length; ti++) {
                        int[] entry = trail[ti];
                        // Entries that updateStreaks set to Integer.MIN_VALUE are skipped.
                        if (entry[0] != Integer.MIN_VALUE) {
                            g.setColor(Angles.blend(colorFrom, colorTo, ti, trail.length));
                            g.drawLine(offX + (entry[0] - course.originX >> 12), offY + (entry[1] - course.originY >> 12),
                                    offX + (entry[2] - course.originX >> 12), offY + (entry[3] - course.originY >> 12));
                        }
                    }
                }
            }
        }
    }

    /** Advances the elapsed time only. */
    public final void advanceTime(int dt) {
        elapsedTime += dt;
    }

    /** Draws the pre-rendered backdrop image. */
    public final void paintBackdrop(Graphics canvas) {
        canvas.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Tiles one backdrop layer across the bottom of the screen. */
    private void paintLayer(Graphics g, int layer) {
        // layerOffsets gives the layer's offset and layerHeights its height, and the row is drawn
        // at the offset plus half the height above the screen bottom: for layer 0, 10 + 70 / 2 =
        // 45 pixels up.
        int offset = layerOffsets[layer];
        int height = layerHeights[layer];
        // Tiles are placed side by side from x 0 until the screen width is covered, and the theme
        // picks the tile set.
        int tileW = layerSprites[GameState.theme][0][layer].getWidth();
        int y = Screen.height() - (offset + (height >> 1));
        for (int x = 0; x < Screen.width(); x += tileW) {
            layerSprites[GameState.theme][0][layer].paint(g, x, y);
        }
    }

    /** Places the camera target; moves there over time or snaps at once. */
    public final void resetCamera(boolean glide) {
        // The screen size is cached here, so screenWidth and screenHeight are valid only after the
        // first reset.
        screenWidth = Screen.width();
        screenHeight = Screen.height();
        Course rc = Race.train;
        // The course origin is shifted left and up in proportion to the train velocity, by at most
        // 13 percent of the screen, reached when the velocity hits its cap (0x7000 on x, 0x4000 on
        // y). Example: width 240 with velocityX at the cap gives tx 31, so the target x is 120 -
        // 31 = 89 pixels.
        int gx = Math.min(rc.velocityX, 0x7000);
        int gy = Math.min(rc.velocityY, 0x4000);
        int tx = Screen.width() * 13 / 100;
        int ty = Screen.height() * 13 / 100;
        // Subtraction binds tighter than the shift, so the whole pixel difference is converted to
        // fixed point.
        targetCameraX = (Screen.width() >> 1) - gx * tx / 0x7000 << 12;
        targetCameraY = (Screen.height() >> 1) - gy * ty / 0x4000 << 12;
        // A crashed train raises the target by an eighth of the screen height; otherwise a
        // landscape screen lowers it by an eighth.
        if (course.isCrashed()) {
            targetCameraY -= Screen.height() >> 3 << 12;
        } else if (Screen.width() > Screen.height()) {
            targetCameraY += Screen.height() >> 3 << 12;
        }
        // When glide is true the camera glides: the velocities let advanceCamera cover the gap
        // in 1000 ms on x and 700 ms on y, so a gap of 40960 gives a step of 40 per ms. When it is
        // false the camera snaps and stops, which is what setCourse uses.
        if (glide) {
            cameraVelX = (targetCameraX - cameraX) / 1000;
            cameraVelY = (targetCameraY - cameraY) / 700;
            return;
        }
        cameraVelY = 0;
        cameraVelX = 0;
        cameraX = targetCameraX;
        cameraY = targetCameraY;
    }

    /** Ends the screen shake and the collision state. */
    public final void stopEffects() {
        resetShake();
        collided = false;
    }

    /** Ends the screen shake. */
    private void resetShake() {
        shakeTimer = 0;
        shakeX = 0;
        shakeY = 0;
    }

    /** Spawns flying debris and particles at the given position. */
    public final void spawnDust(int x, int y, int count, boolean init, int car, boolean shadow) {
        // car picks the car whose angle orients the debris and particles and whose spark sequences
        // they reuse.
        int carAngle = course.carAngles[car];
        // With init set, one debris piece is added at (x, y), moving at a fortieth of the course
        // velocity plus a random x part. dustFrame keeps the car angle for frameFromAngle when
        // painting. dustCount must stay below 8, the array size.
        if (init) {
            int idx = dustCount++;
            dustX[idx] = x;
            dustY[idx] = y;
            dustVelX[idx] = course.velocityX / 20 >> 1;
            dustVelX[idx] += (Angles.random() >> 5) % 100;
            dustVelY[idx] = course.velocityY / 20 >> 1;
            dustFrame[idx] = carAngle;
        }
        int dustIdx;
        // count particles are placed on the car's attachment points, so count is at most 2 and
        // particleCount must stay below 16. Each starts at age 50 plus a random remainder under
        // 250, with a random x speed and a y speed from 300 to 499.
        for (int i = 0; i != count; i++) {
            dustIdx = particleCount++;
            int frame = frameFromAngle(carAngle);
            int px = x + spriteOffsetX[frame][i];
            int py = y + spriteOffsetY[frame][i];
            particles[dustIdx][0] = sparkSequences[car][i];
            particles[dustIdx][1] = 50 + (Angles.random() >> 5) % 250;
            particles[dustIdx][2] = px;
            particles[dustIdx][3] = py;
            particles[dustIdx][4] = (Angles.random() >> 5) % 200;
            particles[dustIdx][5] = 300 + Math.abs((Angles.random() >> 5) % 200);
        }
    }

    /** Sets the current course for this scene. */
    public final void setCourse(Course course) {
        // The back link lets the course reach this scene.
        this.course = course;
        this.course.scene = this;
        // Reset puff/particle state for new course.
        for (int t = 0; t != trailAge.length; t++) {
            // All puffs are marked expired (240), so none is drawn until new ones are emitted.
            trailAge[t] = 0xF0;
        }
        dustCount = 0;
        particleCount = 0;
        elapsedTime = 0;
        resetCamera(false);
        stopEffects();
        // The countdown sprite rests on its last frame until signalChanged restarts it; it stays
        // null until loading stage 4 has run.
        if (countdownSprite != null) {
            countdownSprite.setFrame(countdownSprite.getFrameCount() - 1);
        }
    }

    /** Updates HUD animations, the level-up banner and the message timer. */
    public final void tickHud(int dt) {
        // These sprites come from loading stage 4, so tickHud needs that stage to have run.
        distanceMarker.update(dt);
        countdownSprite.update(dt);
        ghostShadowSprite.update(dt);
        if (bannerTimer > 0) {
            bannerOverlay.update(dt);
            bannerTimer -= dt;
        }
        // A rise in course.level() starts the 2000 ms banner and rewinds its overlay; a drop only
        // updates previousLevel.
        int level = course.level();
        if (level > previousLevel) {
            bannerTimer = 2000;
            bannerOverlay.setFrame(0);
        }
        previousLevel = level;
        // The hint countdown waits while messageState is 0, the value that showMessage sets.
        if (timeLeft > 0 && GameState.messageState > 0) {
            timeLeft -= dt;
        }
    }

    /** Starts scrolling the hint text with the given index. */
    public static void showMessage(int index) {
        displayMessage = Screen.text(GameState.hintTextIds[index]);
        // One pass lasts 100 ms per character, so a 30-character hint scrolls for 3000 ms.
        timeLeft = messageTotalTime = displayMessage.length() * 100;
        messageWidth = DCThrillNY.largeFont.stringWidth(displayMessage);
        messageCount = 0;
        GameState.hintShown[index] = true;
        // The hint is marked shown, and messageState 0 holds it until something sets the state
        // positive.
        GameState.messageState = 0;
    }

    /** Draws the HUD: speed gauge, progress bar, markers, score and hint text. */
    public final void paintHud(Graphics g) {
        // Speed is shown as speed * 30 in whole units, and no cars means 0.
        int speed = course.speed * 30 >> 12;
        if (course.carCount == 0) {
            speed = 0;
        }
        // The gauge fills speed / 320 of its width by clipping a second, full frame; a value of
        // 240 fills three quarters.
        int fillW = speed * speedGauge.getWidth() / 320;
        speedGauge.setFrame(0);
        speedGauge.paint(g, 4, 4);
        g.setClip(4, 4, fillW, speedGauge.getHeight());
        speedGauge.setFrame(1);
        speedGauge.paint(g, 4, 4);
        g.setClip(0, 0, Screen.width(), Screen.height());
        speedGauge.setFrame(0);
        // The points of the gauge frame give the digit positions. Digit ti divides by 10 (2 - ti)
        // times, so 240 shows 2, 4 and 0, and values of 1000 or more show only their last three
        // digits.
        Frame[] letterFrames = speedGauge.getPoints();
        int ti = 0;
        while (ti != 3) {
            Frame letterFrame = letterFrames[ti];
            int letterX = letterFrame.x + 4;
            int letterY = letterFrame.y + 4;
            int val = speed;
            int gap = 0;
            while (gap != 3 - ti - 1) {
                val /= 10;
                gap++;
            }
            gaugeDigits.setFrame(val % 10);
            gaugeDigits.paint(g, letterX, letterY);
            ti++;
        }
        // The bar runs from just right of the gauge to just left of the score icon: a start cap,
        // as many whole track tiles as fit, then an end cap.
        int startW = progressStartSprite.getWidth();
        int trackW = progressTrackSprite.getWidth();
        int endW = progressEndSprite.getWidth();
        int startX = speedGauge.getWidth() + 12;
        int progEndX = Screen.width() - scoreIcon.getWidth() - 8;
        int ex = startX;
        int barY = scoreIcon.getHeight() + 8;
        int progX = ex + progressMarker.getWidth();
        int trackCount = (progEndX - startX - startW - endW) / trackW;
        progressStartSprite.paint(g, ex, barY);
        ex += startW;
        for (int k = 0; k != trackCount; k++) {
            progressTrackSprite.paint(g, ex, barY);
            ex += trackW;
        }
        progressEndSprite.paint(g, ex, barY);
        // Progress is measured in pixels from the x of point 8 to the x of the finish segment's
        // point. The marker moves linearly between progX and the bar's right end and stops at the
        // end. The finish point must lie right of point 8, because that distance is the divisor.
        int startDist = Road.pointXs[8] >> 12;
        int finishDist = (Road.pointXs[course.finishSegment] >> 12) - startDist;
        int leadDist = (course.progress[0] >> 12) - startDist;
        progressMarker.paint(g, progX + (ex + endW - progX) * Math.min(leadDist, finishDist) / finishDist, barY);
        int screenRight = Screen.width();
        int guidePoint = Integer.MAX_VALUE;
        // leadSegment is the lead car's segment index. nextMarker counts the markers whose point
        // index lies before it, which gives the next marker's index when the markers' point
        // indices ascend.
        int leadSegment = Race.train.segmentIndices[0];
        int markerCount = Road.markers[0].length;
        int nextMarker = 0;
        for (int m = 0; m < markerCount; m++) {
            if (Road.markers[1][m] < leadSegment) {
                nextMarker++;
            }
        }
        if (nextMarker < markerCount) {
            // Types 31 to 33 map to lightState 2, 1 and 0; any other type hides the signal.
            switch (Road.markers[0][nextMarker]) {
                case 31:
                    lightState = 2;
                    break;
                case 32:
                    lightState = 1;
                    break;
                case 33:
                    lightState = 0;
                    break;
                default:
                    lightState = -1;
                    break;
            }
            lightVisible = false;
            int signalDist;
            // The signal is drawn only while it is still ahead, has a known type and lies beyond
            // passedSignal.
            if ((signalDist = Road.pointXs[Road.markers[1][nextMarker]] - course.progress[0]) > 0
                    && lightState != -1 && nextMarker > passedSignal) {
                guidePoint = Road.markers[1][nextMarker];
                // The x is the screen centre plus distance * width / 1000, computed in long so the
                // product cannot overflow int: 100 pixels ahead (409600) on a 240-pixel screen
                // lands 24 pixels right of centre.
                int lx = (Screen.width() >> 1) + ((int) ((long) screenRight * signalDist / 1000L) >> 12);
                signalSprite.setFrame(lightState);
                signalSprite.paint(g, lx, Screen.height() - signalSprite.getHeight());
                if (lx < Screen.width()) {
                    lightVisible = true;
                }
            } else if (passedSignal < nextMarker) {
                // A signal that is passed or has an unknown type, at an index beyond
                // passedSignal, is recorded here, and signalChanged restarts the countdown sprite
                // below.
                passedSignal = nextMarker;
                signalChanged = true;
            }
        } else {
            lightState = -1;
        }
        int bestDist = Integer.MAX_VALUE;
        // The loop finds the nearest checkpoint whose point index comes after the lead car's
        // segment and that still lies ahead; the marker uses the same x mapping as the signal.
        for (int i = 0; i < Race.checkpoints.length; i++) {
            int checkpoint;
            int dist;
            if ((checkpoint = Race.checkpoints[i]) > leadSegment
                    && (dist = Road.pointXs[checkpoint] - course.progress[0]) > 0 && dist < bestDist) {
                bestDist = dist;
                guidePoint = Math.min(checkpoint, guidePoint);
            }
        }
        // 4096000 in fixed point is 1000 pixels, so more distant checkpoints draw no marker.
        if (bestDist < 4096000) {
            distanceMarker.paint(g, (Screen.width() >> 1) + (screenRight * bestDist / 1000 >> 12),
                             Screen.height() - (signalSprite.getHeight() << 1));
        }
        if (signalChanged) {
            signalChanged = false;
            countdownSprite.setFrame(0);
        }
        countdownSprite.paint(g, Screen.width() >> 1, Screen.height() - signalSprite.getHeight());
        int level = course.level();
        // The banner shows only above level 1 while bannerTimer runs; its frame is level - 2, so
        // level 2 uses frame 0.
        if (bannerTimer > 0 && level > 1) {
            Sprite sp = course.controlMode == 1 ? gearSpriteOn : gearSpriteOff;
            sp.paint(g, sp.getWidth(), Screen.height() - sp.getHeight());
            int cx = cameraX >> 12;
            int cy = cameraY >> 12;
            int sh = bannerSprite.getHeight();
            int bounceY = Screen.height() >> 1;
            // rise grows from 0 to half the screen height as the 2000 ms run out: on a 320-pixel
            // screen with 1000 ms left it is 80, lifting the banner above the lead car.
            int rise = bounceY - bounceY * bannerTimer / 2000;
            int bannerX = cx + (course.carX(0) - course.originX >> 12);
            int bannerY = cy + (course.carY(0) - course.originY >> 12) - sh;
            bannerSprite.setFrame(level - 2);
            bannerSprite.paint(g, bannerX, bannerY - rise);
            bannerOverlay.paint(g, sp.getWidth(), Screen.height() - sp.getHeight());
            bannerOverlay.paint(g, bannerX, bannerY);
        }
        Sprite digits;
        Sprite icon;
        // While collided is set, the alternate digit sprite and scoreIconAlt replace
        // the normal pair; otherwise the icon frame follows Race.skinIndex.
        if (collided) {
            digits = scoreDigitsAlt;
            icon = scoreIconAlt;
        } else {
            digits = scoreDigits;
            icon = scoreIcon;
            icon.setFrame(Race.skinIndex);
        }
        int score = course.score;
        icon.paint(g, Screen.width() - 4, 8);
        int sx = Screen.width() - 4;
        int sy = icon.getHeight() + 12;
        // Digits are drawn right to left from the right edge, least significant first, so a score
        // of 0 draws no digit.
        while (score != 0) {
            int rem = score % 10;
            digits.setFrame(rem);
            sx -= digits.getWidth();
            digits.paint(g, sx, sy);
            score /= 10;
        }
        if (displayMessage != null) {
            // After two full passes the hint is cut off when both GameState.skipRepeats and
            // GameState.autoHide are set.
            if (messageCount >= 2 && GameState.skipRepeats && GameState.autoHide) {
                timeLeft = 0;
            }
            if (timeLeft > 0 && GameState.messageState > 0) {
                int w = Screen.width();
                int h = Screen.height();
                int top = messageTopY;
                Frame anchor = speedGauge.getAnchor();
                int boxY = top + (anchor.y + gaugeDigits.getHeight());
                int th = messageBackground.getHeight();
                int bw = Math.min(messageBackground.getWidth(), w - 8);
                g.setClip((w >> 1) - (bw >> 1), boxY, bw, th);
                messageBackground.setPosition(w >> 1, boxY + messageBackground.getHeight());
                // textX moves left from the box's right edge by messageWidth + bw over one pass,
                // so the text enters from the right and has left the box by the end.
                int textX = (w >> 1) + (bw >> 1) - (messageWidth + bw) * (messageTotalTime - timeLeft) / messageTotalTime;
                DCThrillNY.largeFont.draw(g, displayMessage, textX, boxY + th, Graphics.BOTTOM | Graphics.LEFT);
                g.setClip(0, 0, w, h);
                // Once the text's right end is less than 8 pixels past the box's left edge, the
                // timer restarts for another pass and the pass is counted.
                if (textX < (w >> 1) - (bw >> 1) - (messageWidth - 8)) {
                    timeLeft = messageTotalTime;
                    messageCount++;
                }
            }
        }
    }

    /** Draws the ghost cars (mode 1, recording positions) or their shadows. */
    public final void paintGhosts(Graphics g, int mode) {
        int i;
        int offX = cameraX >> 12;
        int offY = cameraY >> 12;
        
        // Mode 0, or a finished course, draws nothing.
        if (mode == 0 || course.isFinished()) {
            return;
        }
        
        // Mode 1 records the current positions of the first ghostSlots / 2 cars and draws them
        // with the skin's ghost frame; any other mode draws the shadow sprite at the positions
        // recorded last.
        if (mode == 1) {
            ghostShadowSprite.setFrame(0);
            for (i = 0; i != course.ghostSlots / 2; i++) {
                if (mode == 1) {
                    ghostSprite.setFrame(Race.skinIndex);
                    ghostX[i] = course.carX(i);
                    ghostY[i] = course.carY(i);
                }
                ghostSprite.paint(g, offX + (ghostX[i] - course.originX >> 12), 
                             offY + (ghostY[i] - course.originY >> 12));
            }
        } else {
            for (i = 0; i != course.ghostSlots / 2; i++) {
                ghostShadowSprite.paint(g, offX + (ghostX[i] - course.originX >> 12), 
                                   offY + (ghostY[i] - course.originY >> 12));
            }
        }
    }

    /** Populates the four scrolling info line texts. */
    public final void loadInfoTexts() {
        scrollOffset = 0;
        // The stored value is divided by 100. tenths takes the last digit and secs the rest; the
        // text is "secs,tenths". Example: 12780 gives 127, so tenths 7 and secs 12, shown as 12,7.
        int rawBest = GameState.bestTimes[GameState.world][GameState.stage] / 100;
        int tenths = rawBest % 10;
        int secs = rawBest / 10;
        String[] timeArgs = new String[1];
        timeArgs[0] = new StringBuffer().append(Integer.toString(secs)).append(",").append(Integer.toString(tenths)).toString();
        // Best speed uses the same * 30 >> 12 scale as the HUD speed.
        infoTexts[0] = new StringBuffer().append(Screen.text(35)).append(" ").append(GameState.bestSpeeds[GameState.world][GameState.stage] * 30 >> 12).toString();
        infoTexts[1] = Screen.format(Screen.text(33), timeArgs);
        infoTexts[2] = new StringBuffer().append(Screen.text(34)).append(" ").append(GameState.bestScores[GameState.world][GameState.stage]).toString();
        infoTexts[3] = new StringBuffer().append(Screen.text(19)).append(" ").append(GameState.bestLevels[GameState.world][GameState.stage]).toString();
        int idx = 0;
        while (idx < 4) {
            infoTextForward[idx] = true;
            infoTextScroll[idx] = 0;
            infoTextWidths[idx] = DCThrillNY.smallFont.stringWidth(infoTexts[idx]);
            // A line's scroll speed is its average character width in pixels.
            infoTextSpeeds[idx] = infoTextWidths[idx] / infoTexts[idx].length();
            idx++;
        }
        GameState.onInfoLoaded();
    }

    /** Draws the course preview: spinning car, minimap and info lines. */
    public final void paintMap(Graphics g, int yStart) {
        GameState.paintBackground(g);
        int smallH = Screen.height() - Screen.footerHeight();
        int maxH = DCThrillNY.smallFont.height();
        // ch is where the info area ends and the minimap starts: at least four text lines plus 8
        // pixels below yStart, or halfway to the footer if that is lower.
        int ch = Math.max(yStart + (maxH << 2) + 8,
                          yStart + (Screen.height() - yStart - Screen.footerHeight() >> 1));
        Painter.gradient(g, 0, yStart, Screen.width(), ch, 8057849, 2642088, 2);
        int availW = carSprite.getWidth() + 8;
        int startX = availW >> 1;
        int bottomY = yStart + (ch - yStart >> 1);
        // The preview steps one track point per 15 ms and wraps: with 100 points and scrollOffset
        // 1530, the remainder 30 gives point 30 * 100 / 1500 = 2.
        int markerStride = Road.pointCount * 15;
        int markerIndex = scrollOffset % markerStride * Road.pointCount / markerStride % Road.pointCount;
        int heading;
        // Gap points have no direction, so the car shows frame 0 there.
        if (!Road.isGap(markerIndex)) {
            heading = frameFromAngle(Road.angles[markerIndex]);
        } else {
            heading = 0;
        }
        // The frame is turned back into an angle in 11.25-degree steps, and the car is placed 10
        // pixels from its centre point along the negated angle, so it circles as the heading
        // changes.
        int angle = heading * 360 / 32;
        int indX = startX + (Angles.cos(-angle) * 10 >> 12);
        int indY = bottomY + (Angles.sin(-angle) * 10 >> 12);
        int fi = 0;
        while (fi != 2) {
            sparkSprite.setSequence(fi, -1, false);
            sparkSprite.setFrame(heading);
            sparkSprite.paint(g, indX + spriteOffsetX[heading][fi], indY + spriteOffsetY[heading][fi]);
            fi++;
        }
        carSprite.setFrame(heading);
        carSprite.paint(g, indX, indY);
        g.setColor(0x333366);
        g.fillRect(0, ch, Screen.width(), smallH);
        for (int x = 0; x < Screen.width(); x += infoSprite.getWidth()) {
            infoSprite.paint(g, x, ch);
            infoSpriteBottom.paint(g, x, smallH - infoSpriteBottom.getHeight());
        }
        // Minimap frame.
        int mapTop = ch;
        int mapW = Screen.width();
        int mapH = smallH - ch;
        // The map frame is two outlines, each shrinking the area by one pixel per side; the inside
        // is then filled and becomes the clip for the map.
        g.setClip(0, mapTop, mapW + 1, mapH + 1);
        g.setColor(3777823);
        g.drawRect(0, mapTop, mapW, mapH);
        mapTop++;
        mapW -= 2;
        mapH -= 2;
        g.setColor(9303555);
        g.drawRect(1, mapTop, mapW, mapH);
        mapTop++;
        mapW--;
        mapH--;
        g.setColor(467458);
        g.fillRect(2, mapTop, mapW, mapH);
        g.setClip(2, mapTop, mapW, mapH);
        // Minimap centred on the current point.
        int curStride = Road.pointCount * 15;
        int curOff = scrollOffset % curStride * Road.pointCount / curStride % Road.pointCount;
        // The map converts fixed point to pixels, scales by 1/15 and centres on the current
        // preview point.
        int markerX = (Road.pointXs[curOff] >> 12) / 15;
        int markerY = (Road.pointYs[curOff] >> 12) / 15;
        int ox = 2 + mapW / 2 - markerX;
        int oy = mapTop + mapH / 2 - markerY;
        g.setColor(1338376);
        // Grid lines every 18 pixels follow the map offset modulo 18, so the grid scrolls with the
        // track.
        for (int gx = -9; gx < mapW + 18; gx += 18) {
            int lx = gx + 2 + ox % 18;
            g.drawLine(lx, mapTop, lx, mapTop + mapH);
        }
        for (int gy = -9; gy < mapH + 18; gy += 18) {
            int ly = mapTop + gy + oy % 18;
            g.drawLine(2, ly, 2 + mapW, ly);
        }
        int lastPoint = Road.pointCount - 1;
        g.setColor(0xFFFF00);
        // Bars 3 by 15 pixels mark the first and the last point.
        g.fillRect((Road.pointXs[0] >> 12) / 15 + ox, (Road.pointYs[0] >> 12) / 15 + oy - 7, 3, 15);
        g.fillRect((Road.pointXs[lastPoint] >> 12) / 15 + ox, (Road.pointYs[lastPoint] >> 12) / 15 + oy - 7, 3, 15);
        // Each non-gap segment is drawn three pixels thick, and the marker sprite is placed at its
        // start when it is the current point.
        for (int seg = 0; seg < lastPoint; seg++) {
            if (!Road.isGap(seg)) {
                int x1 = (Road.pointXs[seg] >> 12) / 15 + ox;
                int y1 = (Road.pointYs[seg] >> 12) / 15 + oy;
                int x2 = (Road.pointXs[seg + 1] >> 12) / 15 + ox;
                int y2 = (Road.pointYs[seg + 1] >> 12) / 15 + oy;
                g.drawLine(x1, y1, x2, y2);
                g.drawLine(x1, y1 + 2, x2, y2 + 2);
                g.drawLine(x1, y1 + 1, x2, y2 + 1);
                if (seg == curOff) {
                    mapMarkerSprite.paint(g, x1, y1);
                }
            }
        }
        g.setClip(0, 0, Screen.width(), Screen.height());
        // The info lines are clipped to the area right of the preview car.
        int textW = Screen.width() - availW;
        g.setClip(availW, 0, textW, Screen.height());
        int ti = 0;
        while (ti < 4) {
            // Texts wider than the space scroll left and back.
            if (infoTextWidths[ti] > textW && infoTextForward[ti]) {
                // A line wider than the area scrolls left at infoTextSpeeds pixels per 500 ms,
                // scaled by the last dt, until its end fits. Then infoTextForward turns false and
                // the line scrolls back at the same rate until the offset reaches 0.
                infoTextScroll[ti] += (infoTextSpeeds[ti] << 12) * scrollSpeed / 500;
                if (infoTextWidths[ti] - (infoTextScroll[ti] >> 12) <= textW) {
                    infoTextForward[ti] = false;
                }
            }
            if (infoTextScroll[ti] > 0 && !infoTextForward[ti]) {
                infoTextScroll[ti] -= (infoTextSpeeds[ti] << 12) * scrollSpeed / 500;
                if (infoTextScroll[ti] <= 0) {
                    infoTextForward[ti] = true;
                }
            }
            if (ti != 3) {
                DCThrillNY.smallFont.draw(g, infoTexts[ti], availW - (infoTextScroll[ti] >> 12), yStart + 4 + ti * maxH, Graphics.TOP | Graphics.LEFT);
            } else {
                DCThrillNY.smallFont.draw(g, infoTexts[ti], availW - (infoTextScroll[ti] >> 12), ch - 4 - maxH, Graphics.TOP | Graphics.LEFT);
            }
            ti++;
        }
        g.setClip(0, 0, Screen.width(), Screen.height());
        g.setColor(2642088);
        // The footer area below smallH is filled last.
        g.fillRect(0, smallH, Screen.width(), Screen.height());
    }

    /** Tick for map/info overlay scroll state. */
    public final void advanceScroll(int dt) {
        scrollOffset += dt;
        // paintMap's scroll step uses this last dt.
        scrollSpeed = dt;
        carSprite.update(dt);
        mapMarkerSprite.update(dt);
        GameState.update(dt);
    }

    /** Loads the sprites needed by the given loading stage. */
    public final void loadResources(int stage, boolean skip) {
        // Stages 0 and 1 always load, while stages 3 and 4 load nothing when skip is set. Most
        // sprite groups are created once, behind null checks.
        switch (stage) {
            case 0:
                {
                    if (midParticleSprite == null) {
                        int[] lateIds = {131110, 131127, -1};
                        int[] middleIds = {131115, 131111, -1};
                        midParticleSprite = new Sprite(Resources.load(middleIds, false), false);
                        lateParticleSprite = new Sprite(Resources.load(lateIds, false), false);
                    }
                    if (altLeadSprite == null) {
                        altLeadSprite = new Sprite(196673);
                        altWagonSprite = new Sprite(196675);
                        bannerSprite = new Sprite(Resources.load(131112, false), false);
                        bannerOverlay = new Sprite(Resources.load(131114, false), false);
                        bannerOverlay.setSequence(0, 1, true);
                    }
                    if (particles == null) {
                        // Sixteen six-int particles and the random spark sequences of each car (0
                        // or 1) are built once.
                        particles = new int[16][];
                        for (int i = 0; i != 16; i++) {
                            particles[i] = new int[6];
                        }
                        sparkSequences = new int[4][];
                        for (int i = 0; i != 4; i++) {
                            sparkSequences[i] = new int[2];
                            for (int k = 0; k != 2; k++) {
                                sparkSequences[i][k] = Math.abs((Angles.random() >> 5) % 2);
                            }
                        }
                    }
                    if (layerSprites == null) {
                        int[][][] layerIds = {{{196633, 196629, 196626, 196612}}, {{196633, 196630, 196613, 196610}},
                                {{196633, 196611, 196627, 196619}}, {{196632, 196629, 196626, 196612}},
                                {{196632, 196630, 196613, 196610}}, {{196632, 196611, 196627, 196619}},
                                {{196661, 196635, 196640, 196655}}, {{196661, 196645, 196653, 196649}},
                                {{196661, 196656, 196658, 196660}}};
                        // Nine themes, one row and four layers, matching the ids table above.
                        layerSprites = new Sprite[9][][];
                        for (int t = 0; t != 9; t++) {
                            layerSprites[t] = new Sprite[1][];
                            for (int r = 0; r != 1; r++) {
                                layerSprites[t][0] = new Sprite[4];
                                for (int l = 0; l != 4; l++) {
                                    layerSprites[t][0][l] = new Sprite(Resources.load(layerIds[t][0][l], false), false);
                                }
                            }
                        }
                    }
                    if (smokeSprite == null) {
                        smokeSprite = new Sprite(Resources.load(131126, false), true);
                    }
                    if (exhaust == null) {
                        exhaust = new int[4][10][5];
                        exhaustSprite = new Sprite(Resources.load(131108, false), false);
                    }
                    if (effectSprite == null) {
                        effectSprite = new Sprite(Resources.load(131109, false), false);
                    }
                    return;
                }
            case 1:
                {
                    // The car and wagon sprites are recreated on every stage 1 call, while the
                    // offsets and spark sprite below are built once.
                    carSprite = new Sprite(196667);
                    wagonSprite = new Sprite(196671);
                    if (spriteOffsetX == null) {
                        spriteOffsetX = new int[32][];
                        spriteOffsetY = new int[32][];
                        // For each of the 32 frames, the first two sprite points are stored at
                        // their own index, so spriteOffsetX[frame][0] and [1] are the two
                        // attachment points whatever order the points come in.
                        for (int frame = 0; frame != 32; frame++) {
                            spriteOffsetX[frame] = new int[2];
                            spriteOffsetY[frame] = new int[2];
                            carSprite.setFrame(frame);
                            Frame[] points = carSprite.getPoints();
                            for (int k = 0; k != 2; k++) {
                                Frame point = points[k];
                                int index = point.index;
                                int px = point.x;
                                int py = point.y;
                                spriteOffsetX[frame][index] = px;
                                spriteOffsetY[frame][index] = py;
                            }
                        }
                        int[] sparkIds = {131106, 131117, -1};
                        sparkSprite = new Sprite(Resources.load(sparkIds, false), false);
                    }
                    if (emptySprite == null) {
                        emptySprite = new Sprite(Resources.load(-1, false), false);
                    }
                    return;
                }
            case 2:
                return;
            case 3:
                if (!skip) {
                    if (infoSprite == null) {
                        infoSprite = new Sprite(Resources.load(131105, false), false);
                        infoSpriteBottom = new Sprite(Resources.load(131113, false), false);
                        new Sprite(Resources.load(131121, false), false);
                        new Sprite(Resources.load(131116, false), false);
                        mapMarkerSprite = new Sprite(Resources.load(131122, false), true);
                    }
                    return;
                }
                break;
            case 4:
                if (!skip) {
                    if (scoreIcon == null) {
                        scoreIcon = new Sprite(Resources.load(131104, false), false);
                        scoreIconAlt = new Sprite(Resources.load(131103, false), false);
                    }
                    if (gearSpriteOn == null) {
                        gearSpriteOn = new Sprite(Resources.load(131120, false), false);
                        gearSpriteOff = new Sprite(Resources.load(131119, false), false);
                        signalSprite = new Sprite(Resources.load(131107, false), false);
                        ghostSprite = new Sprite(Resources.load(131124, false), false);
                        ghostShadowSprite = new Sprite(Resources.load(131128, false), false);
                        scoreDigits = new Sprite(Resources.load(196634, false), false);
                        scoreDigitsAlt = new Sprite(Resources.load(196634, false), false);
                        distanceMarker = new Sprite(Resources.load(131118, false), true);
                        countdownSprite = new Sprite(Resources.load(131123, false), false);
                        // It starts on the last frame, as in setCourse, so the countdown stays
                        // idle until something restarts it.
                        countdownSprite.setFrame(countdownSprite.getFrameCount() - 1);
                        speedGauge = new Sprite(Resources.load(196614, false), false);
                        gaugeDigits = new Sprite(Resources.load(196634, false), false);
                        progressMarker = new Sprite(Resources.load(196623, false), false);
                        progressStartSprite = new Sprite(Resources.load(196621, false), false);
                        progressTrackSprite = new Sprite(Resources.load(196616, false), false);
                        progressEndSprite = new Sprite(Resources.load(131139, false), false);
                    }
                    if (gearSpriteOn == null && gearSpriteOff == null) {
                        gearSpriteOn = new Sprite(Resources.load(131120, false), false);
                        gearSpriteOff = new Sprite(Resources.load(131119, false), false);
                    }
                    // The message background is recreated on every stage 4 call that is not
                    // skipped.
                    messageBackground = new Sprite(196666);
                }
                break;
            default:
                break;
        }
    }

    /** Renders the sky gradient, the ground and the backdrop layers into an image. */
    public final void createBackdrop() {
        // The image matches the screen size at the time of the call.
        backdrop = Image.createImage(Screen.width(), Screen.height());
        Graphics g = backdrop.getGraphics();
        // The top three quarters get the theme's sky gradient. The bottom quarter is filled with
        // the current colour, and the four layers are tiled over it in order, later layers on top.
        Painter.gradient(g, 0, 0, Screen.width(), Screen.height() * 3 / 4,
                skyColors[GameState.theme][0], skyColors[GameState.theme][1], 4);
        g.fillRect(0, Screen.height() * 3 / 4, Screen.width(), Screen.height() / 4);
        paintLayer(g, 0);
        paintLayer(g, 1);
        paintLayer(g, 2);
        paintLayer(g, 3);
        // No signal shows until paintHud finds one.
        lightState = -1;
    }

}
