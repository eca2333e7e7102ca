/*
 * Draws full-screen overlay effects and animated window frames for the whole screen (176×208), using only
 * static state that a per-frame caller drives. `drawEffects` picks which effects to draw from
 * flags in `effectCounts`: a stripe wipe, drifting snow, letterbox curtains, a fade, and a
 * progress bar. Starting an effect sets its state and writes an entry in `slotValues` through
 * `setSlotValue`; an effect that finishes writes 0 back. Windows live in a fixed table of six
 * rows: `addWindow` claims a free row, and `drawWindows` steps every row's open, close or pulse
 * animation each frame. Camera shake, line overlays and blinking are separate per-frame helpers
 * that read or change `Camera` and their own counters.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class ScreenEffects{

    //银装素裹
    public static int particleCount = 120;
    /**
     * Snow particle positions are kept in world coordinates inside the camera window and turned
     * into screen coordinates only when drawn.
     */
    private static int[] particleX = new int[particleCount];
    private static int[] particleY = new int[particleCount];
    private static int[] particleSpeed = new int[particleCount];
    private static int[] particleDriftX = new int[particleCount];
    /**
     * Nonzero draws the particle as a one-pixel line, and zero draws it as a 2×2 rectangle
     * outline. `nextInt() % 2` gives -1, 0 or 1, so about two thirds of particles end up nonzero.
     */
    private static byte[] particleIsLine = new byte[particleCount];

    /**
     * Shared wind direction, always -1 or +1 once it has been chosen. Particles copy it when the
     * wind countdown runs out.
     */
    private static int windDir = 0;
    /**
     * Frames left until the wind changes. It starts at 0, so the first animated frame chooses a
     * wind at once.
     */
    private static int windTimer = 0;

    /**
     * The first `drawSnow` call only scatters the particles and draws nothing. Drawing starts from
     * the second call.
     */
    private static boolean particlesInitialized = false;
    private static boolean running = false;
    /**
     * When false, snow stays frozen in place but is still drawn each frame.
     */
    public static boolean animating = true;

    public static int effectLevel = 1;
    public static int effectPhase = 0;
    public static int effectInterval = 10;
    public static int effectRepeat = 3;
    public static int windInterval = 20;
    public static int windIntervalMax = 30;

    /**
     * Moves and draws every snow particle once per call. `x`, `y`, `width` and `height` give the
     * camera rectangle, so particles wrap inside it and are drawn relative to its top-left corner.
     */
    private static void drawSnow(Graphics graphics, int x, int y, int width, int height) {
        Random rand = new Random();
        int i;

        if (!particlesInitialized) {
            for (i = 0; i < particleCount; i++) {
                // `nextInt() % 100` lies in -99..99, so particles start up to one screen span on
                // either side of the origin. The wrap below pulls them into range once they move.
                particleX[i] = (rand.nextInt() % 100 * width) / 100 + x;
                particleY[i] = (rand.nextInt() % 100 * height) / 100 + y;
                // The starting horizontal drift is -1, 0 or 1 pixel per frame. Particles with 0
                // fall straight until the first wind change.
                particleDriftX[i] = rand.nextInt() % 2;
                particleIsLine[i] = (byte) (rand.nextInt() % 2);
            }
            particlesInitialized = true;
            return;
        }

        graphics.setColor(255, 255, 255);

        if (animating) {
            if (windTimer > 1) {
                windTimer--;
            } else {
                // The new countdown is `windInterval` plus -7..7. With the default 20 this gives
                // 13..27 frames between wind changes.
                windTimer = windInterval + rand.nextInt() % 8;
                windDir = rand.nextInt() % 2;
                // Retrying rejects 0, so the wind always pushes one pixel left or right.
                while (windDir == 0) {
                    windDir = rand.nextInt() % 2;
                }
            }
        }

        for (i = 0; i < particleCount; i++) {
            if (animating) {
                particleX[i] += particleDriftX[i];
                // Every particle falls exactly one pixel per frame, whatever its drift.
                particleY[i]++;

                // The modulo wraps positions that leave the camera rectangle back in from the
                // other side. Adding `width` first keeps a small negative offset from staying
                // negative.
                particleX[i] = ((particleX[i] - x) + width) % width + x;
                particleY[i] = ((particleY[i] - y) + height) % height + y;

                // True only on the frame the countdown drops to 1, one frame before a new wind is
                // chosen. So particles take the direction that was current until then.
                if (windTimer <= 1) {
                    // `nextInt() % 10` is below -6 only for -9..-7, which is 3 of 19 possible
                    // values. About one particle in six picks its own random ±1 drift; the rest
                    // follow the wind.
                    if (rand.nextInt() % 10 < -6) {
                        particleDriftX[i] = rand.nextInt() % 2;
                        while (particleDriftX[i] == 0) {
                            particleDriftX[i] = rand.nextInt() % 2;
                        }
                    } else {
                        particleDriftX[i] = windDir;
                    }
                }
            }

            if (particleIsLine[i] != 0) {
                // A line from a point to the same point lights a single pixel.
                graphics.drawLine(particleX[i] - x, particleY[i] - y,
                        particleX[i] - x, particleY[i] - y);
            } else {
                graphics.drawRect(particleX[i] - x, particleY[i] - y, 1, 1);
            }
        }
    }

    //幕布效果
    public static int transitionStep = 0;

    /**
     * Selects the curtain behaviour. 1 and 5 count `transitionStep` down, 2 and 4 count it up, 0
     * holds the bands still, and 3 and 6 are end states that `drawTransition` no longer animates.
     */
    public static int transitionMode = 0;
    /**
     * Base heights of the top and bottom black bands used by modes 0, 1 and 2. With 29 and 14 they
     * form a letterbox. With 0 and 0 the bands start from the screen edges.
     */
    public static int curtainTopStart = 0;
    public static int curtainBottomStart = 0;

    /**
     * Puts the curtain into a starting state. Every mode except 3 and 6 writes 1 to slot 8, and
     * mode 3 writes 0 to it. Modes 1 and 2 keep whatever band bases an earlier mode left.
     */
    public static void setTransitionMode(int mode){
        if (mode == 1) {
            transitionMode = 1;
            transitionStep = 18;
            setSlotValue(1, 8);
            return;
        }
        if (mode == 2) {
            transitionMode = 2;
            transitionStep = 0;
            setSlotValue(1, 8);
        }else if (mode == 4) {
            curtainTopStart = 0;
            curtainBottomStart = 0;
            transitionMode = 4;
            transitionStep = 0;
            setSlotValue(1, 8);
        }else if (mode == 5) {
            curtainTopStart = 29;
            curtainBottomStart = 14;
            transitionMode = 5;
            transitionStep = 18;
            setSlotValue(1, 8);
        }
        else if (mode == 0) {
            transitionStep = 0;
            curtainTopStart = 29;
            curtainBottomStart = 14;
            transitionMode = 0;
            setSlotValue(1, 8);
        }
        else {
            if (mode == 3) {
                transitionMode = 3;
                curtainTopStart = 0;
                curtainBottomStart = 0;
                transitionStep = 0;
                setSlotValue(0, 8);
                return;
            }
            if (mode == 6) {
                // Mode 6 is where mode 2 ends once the screen is fully covered. It draws
                // `GameCanvas.screenImage` once, at the moment the mode is entered.
                Util.drawImage(GameCanvas.screenImage, 0, 0, 20);
                transitionMode = 6;
            }
        }
    }

    /**
     * Moves `transitionStep` one frame toward its target, then paints the black bands. When a mode
     * reaches its limit it switches to the next mode.
     */
    public static void drawTransition(Graphics graphics)
    {
        int step;
        int bottomBand;
        int topBand;

        // 更新过渡步骤
        if (transitionMode == 1) {
            // Counting down from 18 to 0 opens the curtain. When it passes 0 it clamps and
            // switches to mode 3, which writes 0 to slot 8.
            transitionStep--;
            if (transitionStep < 0) {
                transitionStep = 0;
                setTransitionMode(3);
            }
        } else if (transitionMode == 2) {
            // Counting up closes the bands over the whole screen. At 18 it switches to mode 6.
            transitionStep++;
            if (transitionStep > 18) {
                transitionStep = 18;
                setTransitionMode(6);
            }
        } else if (transitionMode == 4) {
            // Mode 4 slides the letterbox in from the edges. When it is fully in it switches to
            // mode 0, which keeps bases 29 and 14 with step 0, so the same bands stay on screen.
            transitionStep++;
            if (transitionStep > 18) {
                transitionStep = 18;
                setTransitionMode(0);
            }
        } else if (transitionMode == 5) {
            transitionStep--;
            if (transitionStep < 0) {
                transitionStep = 0;
                setTransitionMode(3);
            }
        } else if (transitionMode == 0) {
            transitionStep = 0;
        }

        step = 0;
        bottomBand = 0;
        topBand = 0;

        // 计算过渡窗口的位置
        if (transitionMode == 2 || transitionMode == 1 || transitionMode == 0) {
            step = transitionStep > 18 ? 18 : transitionStep;
            // The band grows linearly from its base to 104 as step goes 0..18. With base 29 and
            // step 9: 29 + 9*75/18 = 66. At step 18 both bands reach 104 and meet in the middle of
            // the 208-pixel screen.
            topBand = curtainTopStart + (step * ((Screen.height + 1) / 2 - curtainTopStart)) / 18;
            bottomBand = curtainBottomStart + (step * ((Screen.height + 1) / 2 - curtainBottomStart)) / 18;
        } else if (transitionMode == 4 || transitionMode == 5) {
            step = transitionStep;
            // Letterbox slide: at step 18 the bands are 29 and 14, the same heights mode 0 holds.
            // At step 0 there are no bands.
            topBand = (step * 29) / 18;
            bottomBand = (step * 14) / 18;
        }

        // 设置剪切区域
        graphics.setClip(0, 0, Screen.width, Screen.height);

        // 绘制上下的色块
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.width, topBand);
        graphics.fillRect(0, Screen.height - bottomBand, Screen.width, bottomBand);

        // While the bands are still moving, a darker line and a lighter line are drawn along each
        // band's inner edge.
        if (step != 18) {
            // 绘制条纹
            graphics.setColor(4276545);
            graphics.drawLine(0, topBand, Screen.width, topBand);
            graphics.drawLine(0, Screen.height - bottomBand - 1, Screen.width, Screen.height - bottomBand - 1);
            graphics.setColor(6974058);
            graphics.drawLine(0, topBand + 1, Screen.width, topBand + 1);
            graphics.drawLine(0, Screen.height - bottomBand - 2, Screen.width, Screen.height - bottomBand - 2);
        }
    }

    //震屏
    public static int shakeAmplitude;
    /**
     * Frames of shaking left. `updateShake` counts it down by one per call.
     */
    public static int shakeRemaining;

    /**
     * A zero argument keeps that part of the current shake. `t` is divided by 70, so for example
     * `setShake(3, 350)` gives 5 shake frames of ±3.
     */
    public static void setShake(int v, int t) {
        if (v != 0) {
            shakeAmplitude = v;
        }
        if (t != 0) {
            shakeRemaining = t / 70;
        }
    }

    public static void updateShake() {
        if (shakeRemaining > 0) {
            // Even counts push the camera by +`shakeAmplitude` on both axes and odd counts by
            // -`shakeAmplitude`. The shift flips sign every frame, so each pair of frames cancels
            // out.
            if ((shakeRemaining & 1) == 0) {
                Camera.x += shakeAmplitude;
                Camera.y += shakeAmplitude;
            } else {
                Camera.x -= shakeAmplitude;
                Camera.y -= shakeAmplitude;
            }
            shakeRemaining--;
        }
    }

    //擦除
    private static int wipeProgress = -1;
    private static byte wipeDirection;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int stripeSize;
    private static int stripeCount;
    private static boolean wipeHorizontal;

    /**
     * Sets the sweep direction and writes 1 to slot 2. Direction 0 takes the shrinking branch in
     * `drawWipe`; any other value takes the growing one.
     */
    public static void startWipe(byte direction) {
        wipeDirection = direction;
        setSlotValue(1, 2);
    }

    /**
     * `stripe` must be nonzero because the stripe count divides by it. With width 176 and stripe
     * 8, horizontal gives 176/8 + 1 = 23 stripes.
     */
    public static void setWipeRegion(int x, int y, int width, int height, int stripe, boolean horizontal) {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
        stripeSize = stripe;
        if (horizontal) {
            stripeCount = clipW / stripeSize + 1;
        } else {
            stripeCount = clipH / stripeSize + 1;
        }
        wipeHorizontal = horizontal;
    }

    /**
     * Draws one frame of black stripes that grow or shrink together, each one pixel behind the one
     * before it. Returns false on the frame the wipe ends.
     */
    private static boolean drawWipe(Graphics graphics) {
        wipeProgress += 1;
        // The wipe ends once progress reaches twice the stripe count, 46 for 23 stripes. It then
        // writes 0 to slot 2 and marks the direction -1. Progress restarts at 0, not -1.
        if (wipeProgress < -stripeCount || wipeProgress >= 2 * stripeCount) {
            setSlotValue(0, 2);
            wipeDirection = (byte) -1;
            wipeProgress = 0;
            return false;
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(0);
        // Growing sweep: offset equals progress. Direction 0 instead starts at `stripeSize` and
        // shrinks.
        int offset = wipeDirection == (byte) 0 ? stripeSize - wipeProgress : wipeProgress;
        int i;
        if (wipeHorizontal) {
            for (i = 0; i < stripeCount; i++) {
                // Stripe `i` is `offset - i` wide. A width of zero or less draws nothing, so
                // stripe 5 appears only when offset passes 5. Rectangles start at x = 0, and the
                // clip limits them to the region.
                graphics.fillRect(i * stripeSize, 0, offset - i, clipH);
            }
        } else {
            for (i = 0; i < stripeCount; i++) {
                graphics.fillRect(0, i * stripeSize, clipW, offset - i);
            }
        }
        return true;
    }

    //光效
    public static byte effectMode;
    public static int fadeSpeed;
    /**
     * Current fade opacity, clamped to 0..255 and changed by `fadeSpeed` on each `drawFade` call.
     */
    private static int fadeAlpha;
    private static int fadeColor;

    /**
     * Corners of the highlight rectangle, clockwise from the top-left. By default they cover the
     * whole 176×208 screen.
     */
    private static int[] clipXs = new int[]{0, Screen.width, Screen.width, 0};
    private static int[] clipYs = new int[]{0, 0, Screen.height, Screen.height};
    public static int highlightX;
    public static int highlightY;
    public static int highlightWidth = Screen.width;
    public static int highlightHeight = Screen.height;

    /**
     * Stores the rectangle `drawEffects` passes to `drawFade`, and rebuilds the corner arrays as
     * new arrays from it.
     */
    public static void setHighlight(int x, int y, int width, int height) {
        highlightX = x;
        highlightY = y;
        highlightWidth = width;
        highlightHeight = height;

        clipXs = new int[]{x, x + width, x + width, x};
        clipYs = new int[]{y, y, y + height, y + height};
    }

    /**
     * Steps `fadeAlpha` once per call. When fading out reaches 0, it resets the highlight to the
     * full screen and writes 0 to slot 10.
     */
    public static void drawFade(Graphics graphics, int x, int y, int width, int height) {
        if (effectMode == (byte) 1) {
            fadeAlpha += fadeSpeed;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
            }
        } else {
            fadeAlpha -= fadeSpeed;
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                setHighlight(0, 0, Screen.width, Screen.height);
                setSlotValue(0, 10);
            }
        }
        int fadeArgb = fadeAlpha << 24 | fadeColor;
        graphics.setClip(x, y, width, height);
        Util.fillAlphaRect(graphics, x, y, width, height, fadeArgb);
    }

    // 辅助线
    public static int[] lineBuffer = new int[50];
    public static int lineCount = 0;

    /**
     * Lines added after the tenth are silently dropped until `drawLines` empties the buffer.
     */
    public static void addLine(int color, int x1, int y1, int x2, int y2) {
        if (lineCount < 10) {
            lineBuffer[lineCount * 5] = color;
            lineBuffer[lineCount * 5 + 1] = x1;
            lineBuffer[lineCount * 5 + 2] = y1;
            lineBuffer[lineCount * 5 + 3] = x2;
            lineBuffer[lineCount * 5 + 4] = y2;
            lineCount++;
        }
    }

    /**
     * Draws the queued lines newest first and empties the queue. Callers must queue their lines
     * again each frame to keep them visible. Subtracting the camera position turns world
     * coordinates into screen coordinates.
     */
    public static void drawLines(Graphics graphics) {
        while (lineCount > 0) {
            lineCount--;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            graphics.setColor(lineBuffer[lineCount * 5]);  // 传入的颜色
            graphics.drawLine(lineBuffer[lineCount * 5 + 1] - Camera.x, lineBuffer[lineCount * 5 + 2] - Camera.y,
                    lineBuffer[lineCount * 5 + 3] - Camera.x, lineBuffer[lineCount * 5 + 4] - Camera.y);
        }
    }

    //特效开关
    public static int[] effectCounts;

    /**
     * One value for each effect number 0..18, written by the effect starters above.
     */
    private static int[] slotValues = new int[19];

    /**
     * Indices outside 0..18 are ignored without error.
     */
    public static void setSlotValue(int value, int i) {
        if (i < 0 || i >= 19) {
            return;
        }
        slotValues[i] = value;
        if (value <= 0) {
            return;
        }
    }

    /**
     * Returns the live array itself, so changes made by the caller change the stored values.
     */
    public static final int[] getSlotValues() {
        return slotValues;
    }

    public static void clearSlotValues(){
        for (int i = 0; i < slotValues.length; i++) {
            slotValues[i] = 0;
        }
    }

    /**
     * Order matters: later effects draw over earlier ones. Snow falls above the wipe, the curtains
     * above the snow, and the progress bar on top.
     */
    public static void drawEffects(Graphics graphics){
        if (effectCounts[2] > 0) {
            drawWipe(graphics);
        }
        if (effectCounts[5] > 0) {
            // Snow is positioned with the camera rectangle, so it stays within the current view as
            // the camera moves.
            drawSnow(graphics, Camera.x, Camera.y, Screen.width, Screen.height);
        }
        if (effectCounts[6] > 0) {
        }
        if (effectCounts[8] > 0) {
            drawTransition(graphics);
        }
        if (effectCounts[10] > 0) {
            drawFade(graphics, highlightX, highlightY, highlightWidth, highlightHeight);
        }
        if (effectCounts[14] > 0) {
            drawBar(graphics);
        }
    }

    /**
     * Set by the game to slow cut-scene steps to one in three frames.
     */
    public static boolean slowMotion;

    /**
     * True while the curtain fully covers the screen (mode 6), so the map need not be drawn.
     */
    public static boolean hidesMap() {
        return transitionMode == 6;
    }

    public static boolean locked;
    public static int lastEffect;


    /**
     * Sets the `locked` flag; calling it with the current value does nothing.
     */
    public static void setLocked(boolean b){
        if (locked == b) {
            return;
        }
        locked = b;
    }

    public static int colorPrimary = 1064807167;
    public static int colorSecondary = 1064763647;
    public static int colorTertiary = 1064807167;
    public static int selectedIndex = -1;

    //窗口效果
    public static int repeatCount = 1;

    public static int stepCount = 2;
    public static int pulseCount = 2;
    public static int lastIndex = -1;
    public static int activeIndex = -1;
    public static int hoverIndex = -1;
    public static int focusIndex = -1;
    public static int pressedIndex = -1;
    public static boolean windowsDone = false;
    /**
     * Six window rows: [0] state (0 = free), [1..4] left, top, width, height, [5] passed to the
     * frame drawer, [6]/[7] horizontal and vertical inset counters, [8] params or pulse direction,
     * [9] the opening state saved when an opening finishes.
     */
    public static int[][] windows = new int[6][10];
    /**
     * Shared across all windows: calls to `drawWindow` on a fully open window since the last
     * animating one.
     */
    private static int pendingFrames;

    /**
     * Claims the first free row and returns its index, or -1 when all six are used. `state` must
     * be nonzero, or the row still looks free. Inset counters are preset to their largest value so
     * the window opens from its centre. Example: state 2 with width 100 gives (50/6) - 1 = 7 steps
     * of 6 pixels.
     */
    public static int addWindow(int left, int top, int width, int height, int state, int color, int params){
        int result = 0;
        int index = -1;
        for (int i = 0; i < 6; i++) {
            if (windows[i][0] == 0) {
                windows[i][0] = state;
                windows[i][1] = left;
                windows[i][2] = top;
                windows[i][3] = width;
                windows[i][4] = height;
                windows[i][5] = color;
                if (windows[i][0] == 4) {
                    windows[i][6] = width / 4 - 1;
                    windows[i][7] = height / 4 - 1;
                } else if (windows[i][0] == 2) {
                    windows[i][6] = (width / 2) / 6 - 1;
                    windows[i][7] = (height / 2) / 6 - 1;
                } else if (windows[i][0] == 6){
                    windows[i][6] = 0;
                    windows[i][7] = (height / 2) / 4 - 1;
                } else if (windows[i][0] == 5){
                    windows[i][6] = (width / 2) / 4 - 1;
                    windows[i][7] = 0;
                }
                windows[i][8] = params;
                index = i;
                // Setting `i` to 6 ends the loop, so only one row is claimed.
                i = 6;
            }
        }
        return index;
    }

    /**
     * Frees every row at once. The other row values are left in place and are overwritten when a
     * row is claimed again.
     */
    public static void clearWindows(){
        if (windows == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            windows[i][0] = 0;
        }
        windowsDone = false;
    }

    /**
     * Frees the row at once, with no closing animation. Negative IDs are ignored, but IDs above 5
     * are not checked.
     */
    public static void removeWindow(int windowID){
        if (windows == null || windowID < 0) {
            return;
        }
        windows[windowID][0] = 0;
    }

    /**
     * Starts the closing animation that matches the saved state: 2 becomes 3, 5 becomes 7, and 6
     * becomes 8. Any other saved state leaves the row unchanged.
     */
    public static void resumeWindow(int windowID){
        if (windows == null) {
            return;
        }
        if (windows[windowID][9] == 2) {
            windows[windowID][0] = 3;
        }else if (windows[windowID][9] == 5) {
            windows[windowID][0] = 7;
        }else if (windows[windowID][9] == 6) {
            windows[windowID][0] = 8;
        }
    }

    /**
     * The clip is set before the null check, so it applies even when there is nothing to draw.
     */
    public static void drawWindows(Graphics graphics){
        graphics.setClip(0, 0, Screen.width, Screen.height);
        if (windows == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            drawWindow(graphics, i);
        }

    }

    /**
     * Draws one row and steps its animation by `repeatCount` steps. A free row (state 0) matches
     * no case and draws nothing.
     */
    public static void drawWindow(Graphics graphics, int windowID){
        int inOffset;
        int outOffset;
        int outersWidth;
        int outersHeight;
        if (windowID < 0) {
            Debug.check(false, "windowID 不正确");
            return;
        }

        switch (windows[windowID][0]){
            case 1:
                drawWindowFrame(graphics, windows[windowID][1], windows[windowID][2], windows[windowID][3], windows[windowID][4], windows[windowID][5], 0);

                //判断是否绘制完
                pendingFrames++;
                if (pendingFrames > 3) {
                    windowsDone = true;
                }
                break;
            case 2:
            case 5:
            case 6:
                //从内向外展开
                pendingFrames = 0;
                windowsDone = false;
                for (int i = 0; i < repeatCount; i++) {
                    //获取内边框屏幕位置
                    if (windows[windowID][0] == 2) {
                        // The counters count steps, not pixels: 6 pixels per step for state 2 and
                        // 4 pixels per step for states 5 and 6.
                        inOffset = windows[windowID][6] * 6;
                        outOffset = windows[windowID][7] * 6;
                    }else{
                        inOffset = windows[windowID][6] * 4;
                        outOffset = windows[windowID][7] * 4;
                    }

                    if (i == repeatCount - 1) {
                        drawWindowFrame(graphics, windows[windowID][1] + inOffset, windows[windowID][2] + outOffset,
                                windows[windowID][3] - 2 * inOffset, windows[windowID][4] - 2 * outOffset, windows[windowID][5], 0);
                    }

                    //准备下一帧
                    if (windows[windowID][0] == 2) {
                        if (windows[windowID][6] > 0) {
                            windows[windowID][6]--;
                        }
                        if (windows[windowID][7] > 0) {
                            windows[windowID][7]--;
                        }
                    }else if (windows[windowID][0] == 5){
                        if (windows[windowID][6] > 0) {
                            windows[windowID][6]--;
                        }
                    }else if (windows[windowID][0] == 6){
                        if (windows[windowID][7] > 0) {
                            windows[windowID][7]--;
                        }
                    }
                    //判断是否结束
                    if (windows[windowID][6] == 0 && windows[windowID][7] == 0) {
                        windows[windowID][9] = windows[windowID][0];
                        windows[windowID][0] = 1;
                    }
                }
                break;
            case 3:
            case 7:
            case 8:
                // 从外向内收缩
                pendingFrames = 0;
                windowsDone = false;
                for (int i = 0; i < repeatCount; i++) {
                    // 判断offset参数
                    if (windows[windowID][9] == 2) {
                        inOffset = windows[windowID][6] * 6;
                        outOffset = windows[windowID][7] * 6;
                        // The closing target is the same step count `addWindow` uses at the start,
                        // so the window shrinks back to the centre it opened from.
                        outersWidth = ((windows[windowID][3] / 2) / 6 - 1);
                        outersHeight = ((windows[windowID][4] / 2) / 6 - 1);
                    } else {
                        inOffset = windows[windowID][6] * 4;
                        outOffset = windows[windowID][7] * 4;
                        outersWidth = ((windows[windowID][3] / 2) / 4 - 1);
                        outersHeight = ((windows[windowID][4] / 2) / 4 - 1);
                    }

                    // 如果是最后一遍绘制窗口
                    if (i == repeatCount - 1) {
                        drawWindowFrame(graphics, windows[windowID][1] + inOffset, windows[windowID][2] + outOffset,
                                windows[windowID][3] - 2 * inOffset, windows[windowID][4] - 2 * outOffset, windows[windowID][5], 0);
                    }

                    // 根据窗口效果更新 offset
                    if (windows[windowID][0] == 3) {
                        if (windows[windowID][6] < outersWidth) {
                            windows[windowID][6]++;
                        }
                        if (windows[windowID][7] < outersHeight) {
                            windows[windowID][7]++;
                        }
                    } else if (windows[windowID][0] == 7) {
                        if (windows[windowID][6] < outersWidth) {
                            windows[windowID][6]++;
                        }
                    } else if (windows[windowID][0] == 8) {
                        if (windows[windowID][7] < outersHeight) {
                            windows[windowID][7]++;
                        }
                    }

                    // 判断是否结束
                    if (windows[windowID][0] == 3) {
                        // At the target the row is freed, and the window disappears on the next
                        // frame.
                        if (windows[windowID][6] == outersWidth && windows[windowID][7] == outersHeight) {
                            windows[windowID][0] = 0;
                        }
                    } else if (windows[windowID][0] == 7) {
                        if (windows[windowID][6] == outersWidth) {
                            windows[windowID][0] = 0;
                        }
                    } else if (windows[windowID][0] == 8) {
                        if (windows[windowID][7] == outersHeight) {
                            windows[windowID][0] = 0;
                        }
                    }
                }
                break;
            case 4:
                // 循环伸缩
                pendingFrames = 0;
                // Pulsing windows step three times per frame. The inset counters here are raw
                // pixels, not multiplied.
                int pulseSteps = 3;

                // [8] selects the direction: 0 shrinks toward width/4 - 1 and height/4 - 1, 1
                // grows back to full size. Each end flips it, so the window pulses without end.
                // Example: width 100 shrinks by up to 24 pixels per side, reached in 8 frames.
                if (windows[windowID][8] == 0) { // 收缩
                    for (int i = 0; i < pulseSteps; i++) {
                        inOffset = windows[windowID][6];
                        outOffset = windows[windowID][7];

                        if (i == pulseSteps - 1) {
                            drawWindowFrame(graphics, windows[windowID][1] + inOffset, windows[windowID][2] + outOffset,
                                    windows[windowID][3] - 2 * inOffset, windows[windowID][4] - 2 * outOffset, windows[windowID][5], windows[windowID][0]);
                        }

                        if (windows[windowID][6] < windows[windowID][3] / 4 - 1) {
                            windows[windowID][6]++;
                        }
                        if (windows[windowID][7] < windows[windowID][4] / 4 - 1) {
                            windows[windowID][7]++;
                        }

                        if (windows[windowID][6] == windows[windowID][3] / 4 - 1 && windows[windowID][7] == windows[windowID][4] / 4 - 1) {
                            windows[windowID][8] = 1;
                        }
                    }
                } else { // 展开
                    for (int i = 0; i < pulseSteps; i++) {
                        inOffset = windows[windowID][6];
                        outOffset = windows[windowID][7];

                        if (i == pulseSteps - 1) {
                            drawWindowFrame(graphics, windows[windowID][1] + inOffset, windows[windowID][2] + outOffset,
                                    windows[windowID][3] - 2 * inOffset, windows[windowID][4] - 2 * outOffset, windows[windowID][5], windows[windowID][0]);
                        }

                        if (windows[windowID][6] > 0) {
                            windows[windowID][6]--;
                        }
                        if (windows[windowID][7] > 0) {
                            windows[windowID][7]--;
                        }

                        if (windows[windowID][6] == 0 && windows[windowID][7] == 0) {
                            windows[windowID][8] = 0;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Passing `state` 4, as pulsing windows do, skips the translucent fill so only the corner
     * pieces are drawn.
     */
    public static void drawWindowFrame(Graphics graphics, int x, int y, int width, int height, int color, int state){
        if (state != 4) {
            Util.fillAlphaRect(graphics, x, y, width, height, 1612352626);
        }


        // Edge sizes and counts are measured from the frame images, but the loops do no drawing.
        if (GameCanvas.leftEdgeImages[1] != null) {
            int hAlphaFrame = GameCanvas.leftEdgeImages[1].getHeight();
            int wAlphaFrame = GameCanvas.leftEdgeImages[1].getWidth() >> 1;
            int numAlphaFrames = height / hAlphaFrame;
            for (int j = 0; j < numAlphaFrames; j++) {
            }
        }
        if (GameCanvas.topEdgeImages[0] != null) {
            int wHorizontalFrame = GameCanvas.topEdgeImages[0].getWidth();
            int hHorizontalFrame = GameCanvas.topEdgeImages[0].getHeight() >> 1;
            int numHorizontalFrames = width / wHorizontalFrame;
            for (int j = 0; j < numHorizontalFrames; j++) {
            }
        }

        // 绘制四个角
        // idx=0,左上角
        // idx=1,左下角
        // idx=2,右上角
        // idx=3,右下角
        if (GameCanvas.borderImages[0] != null) {
            int halfWidth = GameCanvas.borderImages[0].getWidth() >> 1;
            int halfHeight = GameCanvas.borderImages[0].getHeight() >> 1;

            // 绘制左上角
            graphics.drawImage(GameCanvas.borderImages[0], x - halfWidth + 2, y - halfHeight + 2, 20);
            // 绘制左下角
            graphics.drawImage(GameCanvas.borderImages[1], x - halfWidth + 2, y + height - halfHeight - 2, 20);
            // 绘制右上角
            graphics.drawImage(GameCanvas.borderImages[2], x + width - halfWidth - 2, y - halfHeight + 2, 20);
            // 绘制右下角
            graphics.drawImage(GameCanvas.borderImages[3], x + width - halfWidth - 2, y + height - halfHeight - 2, 20);
        }
    }

    //进度条
    public static boolean progressBarVisible;
    public static int barHeight;
    public static int barFillWidth;
    public static int barWidth;

    /**
     * Draws a white outline `barWidth + 1` wide and fills it with red from one pixel inside. The
     * fill stays inside the outline while `barFillWidth` is at most `barWidth`.
     */
    public static void drawBar(Graphics graphics) {
        if (progressBarVisible) {
            graphics.setColor(16777215);
            graphics.drawRoundRect(40, 133, barWidth + 1, barHeight, 2, 2);
            graphics.setColor(16711680);
            graphics.fillRect(41, 134, barFillWidth, barHeight - 1);
        }
    }

    //闪烁
    public static int blinkTimer;

    /**
     * Counts down once per call and reports whether the new count is odd. Starting from 4, calls
     * return true, false, true, false, and then false from then on.
     */
    public static boolean isBlinkOn() {
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        if (blinkTimer % 2 == 1) {
            return true;
        }
        return false;
    }
}
