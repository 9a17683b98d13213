/*
 * Runs one of six mini-games on a shared stage, driven by a host GameScreen through setup,
 * handleKey, update and paint. setup loads sprites and per-type state. handleKey sets input flags
 * or toggles the chase states, and the next update consumes them. update caps the step and handles
 * the INIT countdown, the first-run hint, STOP and TUTORIAL; in play states it calls one per-type
 * update, and below INIT it steps the ending sequence. World positions are integers with 100000
 * units across the screen width, and both axes convert to pixels by multiplying by screenWidth /
 * 100000 around the camera.
 */
import javax.microedition.lcdui.Graphics;

public final class MiniGame2 {
    /**
     * ENDING starts a timed sequence: update lowers the state by one after each wait, and paintHud
     * and paintChase read states 4 and 2 during it.
     */
    private static final int ENDING         = 5;
    /**
     * INIT is the 4000 ms opening countdown with camera shake. Besides STOP and TUTORIAL, which
     * update intercepts first, states above it are play states (7, 8 and, in the chase games, 9),
     * and states below it form the ending sequence.
     */
    private static final int INIT           = 6;

    /**
     * STOP pauses play until stopTimer reaches 0, then update resumes at 8 for the chase games and
     * at 7 for the others.
     */
    private static final int STOP         = 98;
    /**
     * While TUTORIAL is active only game.dialog advances. savedState holds the play state to
     * return to.
     */
    private static final int TUTORIAL     = 99;

    /**
     * Type codes index hintsShown, the msgIds hint table and barFrames, so they must stay the
     * dense range 0..5.
     */
    private static final int TYPE_CHASE    = 0;
    private static final int TYPE_CHASE2   = 1;
    private static final int TYPE_DISTANCE = 2;
    private static final int TYPE_METER    = 3;
    private static final int TYPE_TEMPO    = 4;
    private static final int TYPE_SLOTS    = 5;

    private GameScreen game;

    public int type;
    /**
     * Holds the constants above or the play codes 7 (active), 8 (aiming in the chase games) and 9
     * (hit reaction in the chase games).
     */
    public int state;
    public int savedState;
    /**
     * Score for the HUD bar, compared against totalItems. It counts items taken in the chase
     * games, stages in TYPE_DISTANCE, milliseconds in the band in TYPE_TEMPO, and points per
     * judged slot in the slot games.
     */
    public int collected;
    public int totalItems;
    /**
     * update adds every capped step to this. paintParallax draws only at 500 or below, and setup
     * starts it at exactly 500.
     */
    public int parallaxTime;
    /**
     * Play time in ms, counted only in play states. It ends the timed games (11000, 14000 and
     * 10000 ms) and drives the camera bob and wave phases.
     */
    private int elapsed;
    /**
     * INIT counts this down from 4000. In the ending states it counts up from 0 toward each step's
     * wait.
     */
    private int countdown;
    private int stopTimer;

    /**
     * Camera centre in world units. cameraRestY is the rest height that the INIT shake and the
     * slot-game bob swing around.
     */
    private int cameraX, cameraY, cameraRestY;

    private Sprite playerSprite, idleSprite, successSprite, failSprite, targetSprite;
    private Sprite effectSprite;

    /**
     * Item rows: [0] is hits left and also the targetSprite frame (-1 means empty); [1] and [2]
     * are the position in world units relative to originX/originY; [3] is a hit latch (-1 free, 1
     * already hit since the last clearItems(3)).
     */
    private int[][] items;
    /**
     * ms until TYPE_CHASE2 moves its single item elsewhere.
     */
    private int spawnTimer;
    /**
     * In the chase and slot games, the ms left before pose returns to 0. TYPE_DISTANCE uses it
     * instead to count ms spent outside the target range.
     */
    private int recoverTimer;
    private int frameTicks;
    /**
     * spinPhase is the position in the 1200 ms aiming cycle. spinTime is the ms spent in state 9
     * in TYPE_CHASE.
     */
    private int spinTime, spinPhase;
    private int spawnCount;
    /**
     * Heading in degrees (0..359), derived from spinPhase while aiming. A dash in state 7 moves
     * along it.
     */
    private int angle;
    private int playerX, playerY;
    /**
     * 0 idle, 1 success, 2 fail. It selects the unit sprite shown and falls back to 0 once
     * recoverTimer drops below 0.
     */
    private int pose;

    /**
     * Meter position from 0 to 100000 in TYPE_DISTANCE and TYPE_TEMPO.
     */
    private int meterPos;
    /**
     * Sprite-pixel rectangles from buildBoxes without conversion. Row 0 is the bar; paintTempo
     * also uses row 1 for its colour swatch.
     */
    private int[][] barRects;
    private boolean inTarget;
    private int timeInTarget;
    /**
     * ms spent pinned at the meter top in TYPE_DISTANCE. It is reset whenever the meter is held or
     * stays below the top.
     */
    private int overTime;

    /**
     * Index of the current stage in BalanceTables.distanceStageSizes.
     */
    private int stageIndex;

    /**
     * A ring of 15 rows: [0] kind (-1 empty), [1] x in world units (0 is the left edge, 100000 the
     * right), [2] result (0 unjudged, 1 miss, 2 good, 3 great). In TYPE_METER, 2 also marks a
     * non-target slot that passed without scoring.
     */
    private int[][] slots;

    /**
     * newestSlot is the ring index of the last spawn. spawnedCount counts spawns in TYPE_SLOTS but
     * judgements in TYPE_METER. judgedSlot is the row that resultSprite is drawn on.
     */
    private int newestSlot, spawnedCount, judgedSlot;
    /**
     * The newest slot must scroll left of this x before another can spawn.
     */
    private int nextSlotX;
    private Sprite resultSprite, hitEffectSprite, mainSprite;
    /**
     * Set by handleKey and cleared at the end of every updateSlots step, so each press is judged
     * at most once.
     */
    private boolean pressA, pressB;
    private int missStreak;
    /**
     * In TYPE_DISTANCE and TYPE_TEMPO this is true while the key is held. In TYPE_METER it is a
     * one-step press flag that updateMeter clears.
     */
    private boolean holding;
    private Sprite bodySprite;
    /**
     * Slot kind (0..2) that the player should take in TYPE_METER, drawn by paintMeter beside the
     * lane.
     */
    private int targetKind;
    /**
     * Number of consecutive times the random kind has equalled the newest slot's kind in
     * updateMeter.
     */
    private int repeatCount;

    /**
     * Tempo gauge from 0 to 100000. The target band is 38000..62000, and play starts at its
     * centre.
     */
    private int progressValue;
    /**
     * Random phase added to elapsed so each tempo round drifts differently.
     */
    private int seed;
    private boolean onTarget, lowWarn, highWarn;

    /**
     * Rows of {sway direction, sway speed in percent, divisor for the rise, frame phase in ms},
     * one per grass layer drawn by paintParallax.
     */
    private static final int [][]  parallaxLayers = {

            {1,100,128,0},
            {-1,66,160,120},
            {-1,80,110,240},
            {1,75,100,360}

    };



    public MiniGame2(GameScreen game) {
        this.game = game;
    }

    /**
     * Resets shared counters and the camera, then loads the sprites and tables for the given type.
     * It must run before update or paint, since their type branches index the arrays and sprites
     * built here.
     */
    public final void setup(int type) {


        this.type = type;
        this.elapsed = 0;
        this.collected = 0;
        this.parallaxTime = 500;

        cameraRestY = -game.screenHeight / 16;
        if (type == TYPE_METER)
        {
            this.cameraRestY = -game.screenHeight / 2;
        }

        cameraRestY = (cameraRestY * 100000) / game.screenWidth;

        cameraX = 0;
        cameraY = cameraRestY;
        recoverTimer = 0;
        pose = 0;
        // Non-meter games open with the 4000 ms INIT shake. TYPE_METER starts straight in play
        // state 7 with no countdown, so its first-run hint comes from the check in update instead.
        if(type!=TYPE_METER) {
            this.state = INIT;
            this.countdown = 4000;
        }
        else
            {
                this.state = (type == TYPE_CHASE || type == TYPE_CHASE2) ? 8 : 7;
                this.countdown = 0;
            }

        switch (type) {
            case TYPE_CHASE:
            case TYPE_CHASE2:
                if (type == TYPE_CHASE) {
                    // This originY is only a starting value; each paint through paintScene
                    // replaces it with the ground band position.
                    originX = 0;
                    originY = 16666;

                    // Offsets from the selected entity's baseSprite choose that unit's idle,
                    // success and fail animations, three entries apart in game.animations.
                    int animBase = game.entities[game.selected].baseSprite - 28;
                    targetSprite = game.animations[101 + animBase];
                    idleSprite = game.animations[90 + animBase];
                    successSprite = game.animations[93 + animBase];
                    failSprite = game.animations[96 + animBase];
                    // buildBoxes fills rows in frame order with every flag-0 rectangle, so the
                    // idle sprite may carry at most six of them. Rows 0..2 are spawn zones and
                    // rows 3..5 are obstacles.
                    unitBoxes = new int[6][4];
                    buildBoxes(idleSprite, unitBoxes, true);
                    playerSprite = game.animations[100];
                    // One row per targetSprite frame, because items[i][0] selects both the drawn
                    // frame and the hit box.
                    targetBoxes = new int[targetSprite.getFrameCount()][4];
                    buildBoxes(targetSprite, targetBoxes, true);

                    items = new int[50][4];
                    spawnItems();
                } else {
                    int animBase = game.entities[game.selected].baseSprite - 31;
                    idleSprite = game.animations[125 + animBase];
                    successSprite = game.animations[128 + animBase];
                    failSprite = game.animations[131 + animBase];
                    // In TYPE_CHASE2 all three unitBoxes rows serve as spawn zones for the single
                    // item.
                    unitBoxes = new int[3][4];
                    buildBoxes(idleSprite, unitBoxes, true);
                    playerSprite = game.animations[134];
                    targetSprite = game.animations[135];
                    targetBoxes = new int[1][4];
                    buildBoxes(targetSprite, targetBoxes, true);

                    items = new int[1][4];
                    spawnCount = 0;
                    lastSpawnIndex = 0;
                    // spawnSingleItem raises spawnCount, so play starts at 1. totalItems of 5
                    // lines up with the end condition spawnCount > 5.
                    spawnSingleItem();
                    totalItems = 5;
                }

                int frameCount = playerSprite.getFrameCount();
                // Example: 8 frames give 150 ms per frame across the 1200 ms aiming cycle of
                // updateChase.
                frameTicks = 1200 / frameCount;
                playerBoxes = new int[frameCount][4];
                buildBoxes(playerSprite, playerBoxes, true);
                // buildBoxes leaves the sprite on its last frame, so this rewinds it.
                playerSprite.setFrame(0);
                // The player starts 5/12 of the idle sprite's size right of and above the world
                // origin, in world units.
                playerX = (idleSprite.getWidth() * 5 / 12) * 100000 / game.screenWidth;
                playerY = -(idleSprite.getHeight() * 5 / 12) * 100000 / game.screenWidth;
                effectSprite = null;
                break;

            case TYPE_DISTANCE:

                timeInTarget = 0;
                holding = false;
                // One point per stage, so the collected bar fills as stages clear.
                totalItems = BalanceTables.distanceStageSizes.length;
                overTime = 0;
                meterPos = 0;
                effectSprite = null;
                stageIndex = 0;
                idleSprite = game.animations[147];
                successSprite = game.animations[148];
                failSprite = game.animations[149];
                barRects = new int[2][4];
                // Bar rectangles stay in pixels because paintDistance draws them directly.
                buildBoxes(game.animations[151], barRects, false);
                effectSprite = game.animations[153];
                break;

            case TYPE_TEMPO:

                timeInTarget = 0;
                holding = false;
                // 10000 matches the cap that updateTempo puts on collected, which counts
                // milliseconds in the band.
                totalItems = 10000;
                meterPos = 38000;
                progressValue = 50000;
                seed = GameScreen.random(60000);
                onTarget = true;
                lowWarn = false;
                highWarn = false;
                barRects = new int[2][4];
                buildBoxes(game.animations[145], barRects, false);
                effectSprite = game.animations[146];
                break;

            case TYPE_SLOTS:
            case TYPE_METER:
                newestSlot = 0;
                spawnedCount = 0;
                missStreak = 0;
                resultSprite = hitEffectSprite = mainSprite = null;
                // Shared by TYPE_SLOTS and TYPE_METER. Every row starts empty.
                slots = new int[15][3];
                for (int i = 0; i < slots.length; i++) {
                    slots[i][0] = -1;
                }

                if (type == TYPE_SLOTS) {
                    pressA = pressB = false;
                    totalItems = 150;
                    // Here unitBoxes holds pixel offsets from sprite 106, one per body frame, for
                    // placing moodSprite.
                    unitBoxes = new int[game.animations[106].getFrameCount()][4];
                    buildBoxes(game.animations[106], unitBoxes, false);

                    int animBase = game.entities[game.selected].baseSprite - 34;
                    bodySprite = game.animations[106 + animBase];
                    moodSprite = game.animations[108 + animBase];
                    pressSpriteA = game.animations[110 + animBase];
                    pressSpriteB = game.animations[112 + animBase];
                    pressSpriteC = game.animations[114 + animBase];
                } else {
                    holding = false;
                    totalItems = 10;
                    targetKind = GameScreen.random(3);
                    repeatCount = 0;
                    // Parked on its last frame. judgeSlot rewinds it to 0 to play it again.
                    int okEnd = game.animations[143].getFrameCount() - 1;
                    game.animations[143].setFrame(okEnd);
                    mainSprite = game.animations[137];
                }
                break;
        }
    }

    /**
     * Here eventType is the key event kind: 0 starts a hold and 1 ends it.
     * this.type is the game.
     */
    public final void handleKey(int key, int eventType) {


        // The key is mapped to a platform action code, and only the action is compared below.
        int action = Platform.getKeyAction(key);

        switch(this.type)
        {
            case TYPE_CHASE:
            case TYPE_CHASE2:
                // Only presses count, and not during the state 9 hit reaction.
                if(state > INIT && state != 9 && eventType == 0)
                {
                    if(action == 53)
                    {
                        // A press while dashing returns to aiming. In TYPE_CHASE it also frees
                        // every item latch, so items can be hit again on the next dash. A press
                        // while aiming launches a dash along the current angle.
                        if(state == 7)
                        {
                            state = 8;
                            if(this.type == TYPE_CHASE)
                                clearItems(3);
                        }
                        else
                        {
                            state = 7;
                        }

                    }
                }
                break;

            case  TYPE_METER:

                if(eventType == 0)
                {
                    // Only the press is recorded. updateMeter clears holding after one step, so a
                    // release needs no handling.
                    if (action == 53) {
                            holding = true;
                    }

                }

                break;
            case  TYPE_SLOTS:

                if(eventType == 0)
                {
                    if (action == 52) {
                        pressA = true;
                    } else if (action == 54) {
                        pressB = true;
                    }
                }

                break;
            case  TYPE_TEMPO:
            case  TYPE_DISTANCE:

                // Holding stays true from the press event until the release event.
                if(action == 53)
                {

                    if(eventType == 0)
                    {
                        holding = true;
                    }
                    else if(eventType == 1)
                    {
                        holding = false;
                    }

                }
                break;

        }
    }

    /**
     * Advances the game by delta ms. INIT, the first-run hint, STOP and TUTORIAL are each handled
     * first and return; play states dispatch to one per-type update, and states below INIT run the
     * ending timer.
     */
    public final void update(int delta) {

        // step is capped at 100 ms
        delta = Math.min(100, delta);
        parallaxTime += delta;

        // The chase pose sprites animate every step, so whichever pose paintChase picks stays in
        // motion.
        if (type == TYPE_CHASE || type == TYPE_CHASE2) {
            successSprite.advance(delta);
            failSprite.advance(delta);
            idleSprite.advance(delta);
        }
        if (effectSprite != null) {
            effectSprite.advance(delta);
            // Only the chase games drop the effect when it finishes. paintDistance and paintTempo
            // draw effectSprite again whenever the meter is on target, so it stays in place there.
            if (type == TYPE_CHASE || type == TYPE_CHASE2) {
                if (effectSprite.isFinished()) {
                    effectSprite = null;
                }
            }
        }

        if (state == INIT)
        {
            countdown-=delta;
            // Dropping below 0 ends INIT. countdown is pinned to 0, so the shake below is zero on
            // this step.
            if(countdown<0) {
            countdown = 0;

            // On the first run of this type, the hint opens, is marked seen, and the play state to
            // resume is stored in savedState. Otherwise play starts at once.
            if(game.hintsShown[type] == 0)
            {
                state = TUTORIAL;
                game.hintsShown[type] = 1;
                int[] msgIds = {309, 310, 311, 312, 313, 314};
                game.showDialog(null, msgIds[type], null, null, -1, null, null, game.screenWidth * 4 / 5, game.screenHeight * 4 / 5, 4);
                game.refreshButtons();

                if (type == TYPE_CHASE || type == TYPE_CHASE2) {
                    savedState = 8;
                } else {
                    savedState = 7;
                }

            }
            else {

                if (type == TYPE_CHASE || type == TYPE_CHASE2) {
                    state = 8;
                }  else
                    {
                        state = 7;
                    }
            }

            }
            cameraX = 0;
            cameraY = cameraRestY;

            // The shake amplitude falls linearly with countdown. Example: at countdown 4000 with
            // sin at its 10000 peak, the offset is 10000*4000/4000*33333/10000 = 33333 units, a
            // third of the screen width; at 0 the camera rests.
            cameraX += GameScreen.sin(countdown / 9) * countdown / 4000 * 33333 / 10000;
            cameraY += GameScreen.sin(countdown / 9 + 90) * countdown / 4000 * 12500 / 10000;

            return;
        }

        // Catches types that reach play without INIT, such as TYPE_METER. The first play step
        // opens the hint instead and saves the current state.
        if(game.hintsShown[type] == 0)
        {
            savedState = state;
            game.hintsShown[type] = 1;
            state = TUTORIAL;
            int[] msgIds = {309,310,311,312,313,314};
            game.showDialog(null, msgIds[type], null, null, -1, null, null, game.screenWidth * 4 / 5, game.screenHeight * 4 / 5, 4);
            game.refreshButtons();
            return;
        }


        if(state == STOP)
        {
            stopTimer-=delta;

            // TYPE_CHASE resets the player frame, spin and heading on every STOP step, so aiming
            // resumes from angle 0.
            if(type == TYPE_CHASE)
            {
                playerSprite.setFrame(0);
                spinPhase = 0;
                angle = 0;
            }


            if(stopTimer <= 0)
            {

                if (type == TYPE_CHASE || type == TYPE_CHASE2) {
                    state = 8;
                } else {
                    state = 7;
                }

                return;

            }
            return;
        }
        else if(state == TUTORIAL)
        {
            game.dialog.update(delta);
            return;
        }

        // Play states. STOP and TUTORIAL, also above INIT, have already returned.
        if (state > INIT) {
            elapsed += delta;
            switch (type) {
                case TYPE_CHASE:
                case TYPE_CHASE2:
                    updateChase(delta);
                    break;
                case TYPE_DISTANCE:
                    updateDistance(delta);
                    break;
                case TYPE_TEMPO:
                    updateTempo(delta);
                    break;
                case TYPE_METER:
                    updateMeter(delta);
                    break;
                case TYPE_SLOTS:
                    updateSlots(delta);
                    break;
            }
            return;
        } else {
            // Ending sequence: countdown counts up and the state steps down. Starting from ENDING
            // with countdown at 0: 800 ms to 4, 1000 ms to 3, 800 ms to 2, 2000 ms to 1, then 800
            // ms per further step.
            countdown += delta;
            if (state == 4) {
                if (countdown > 1000) {
                    countdown = 0;
                    state = 3;
                    return;
                }
            } else if (state == 2) {
                if (countdown > 2000) {
                    countdown = 0;
                    state = 1;
                    return;
                }
            } else if (countdown > 800) {
                countdown = 0;
                state--;
                return;
            }
        }
    }

    /**
     * Draws the background scene, then, except during TUTORIAL, the unit name, the per-type scene
     * and the HUD. TYPE_METER draws the name last so it sits over its sprites.
     */
    public final void paint(Graphics g) {

        paintScene(g,type,cameraX,cameraY);

        if (state==TUTORIAL) {
            return;
        }

        if (type != TYPE_METER) {
            game.font.drawString(g, game.entities[game.selected].name, game.screenWidth >> 1, game.screenHeight - Platform.getMenuHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }

        switch (type) {
            case TYPE_CHASE:
            case TYPE_CHASE2:
                paintChase(g);
                break;
            case TYPE_DISTANCE:
                paintDistance(g);
                break;
            case TYPE_TEMPO:
                paintTempo(g);
                break;
            case TYPE_METER:
                paintMeter(g);
                break;
            case TYPE_SLOTS:
                paintSlots(g);
                break;
        }

        // The HUD stays hidden during the INIT countdown.
        if (state!=INIT) {
         paintHud(g);
        }

        if (type == TYPE_METER) {
            game.font.drawString(g, game.entities[game.selected].name, game.screenWidth >> 1, game.screenHeight - Platform.getMenuHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }

    }

    /**
     * Border frame for the collected bar, indexed by type.
     */
    private static final int[] barFrames    = {2,4,6,3,5,3};

    /**
     * World position of the stage base. Items, unitBoxes and the painted unit are all offset from
     * it.
     */
    private int originX, originY;
    private int[][] playerBoxes;
    private int[][] targetBoxes;
    private int[][] unitBoxes;
    /**
     * Zone picked by the previous spawnSingleItem, so the next pick can avoid it.
     */
    private int lastSpawnIndex;

    /**
     * Sets one field of every item row to -1. Field 0 empties every item and field 3 frees every
     * hit latch.
     */
    private void clearItems(int field) {
        for (int i = 0; i < items.length; i++) {
            items[i][field] = -1;
        }
    }

    /**
     * Fills items from the spawn zones with random frames 0..2, so each item needs one to three
     * hits. Rows not filled stay empty.
     */
    private void spawnItems() {
        clearItems(0);
        int itemW = targetBoxes[0][2];
        int itemH = targetBoxes[0][3];
        int itemCount = 0;

        // The first three rows of unitBoxes are spawn zones and rows 3 and up are obstacles,
        // matching the loop in updateChase.
        for (int zone = 0; zone < unitBoxes.length - 3; zone++) {

            int zx = unitBoxes[zone][0];
            int zy = unitBoxes[zone][1];
            int zw = unitBoxes[zone][2];
            int zh = unitBoxes[zone][3];
            // Roughly 30% of the zone's area in item boxes. Example: a 30000 x 20000 zone with
            // 5000 x 5000 items gives 30000/5000 = 6, *20000/5000 = 24, *30/100 = 7. The zones
            // together must yield at most 50, the number of rows in items.
            int toSpawn = zw / itemW * zh / itemH * 30 / 100;

            for (int i = 0; i < toSpawn; i++) {
                items[itemCount][0] = GameScreen.random(3);
                items[itemCount][1] = zx + GameScreen.random(zw);
                items[itemCount][2] = zy + GameScreen.random(zh);
                items[itemCount][3] = -1;
                itemCount++;
            }
        }
        // totalItems is the number actually placed, which the collected bar and the
        // full-collection success check use.
        this.totalItems = itemCount;
    }

    private void spawnSingleItem() {
        // With n zones, the pick is a zone other than the last one, provided
        // GameScreen.random(k) returns 0..k-1. Example: n = 3, last = 1 gives 2 or 0. Every call
        // also resets the 4000 ms timer and counts towards the end condition spawnCount > 5.
        int zone = (lastSpawnIndex + 1 + GameScreen.random(unitBoxes.length - 1)) % unitBoxes.length;
        lastSpawnIndex = zone;
        int zx = unitBoxes[zone][0];
        int zy = unitBoxes[zone][1];
        int zw = unitBoxes[zone][2];
        int zh = unitBoxes[zone][3];
        // Frame 0 means one hit left, so a single touch collects it, and it matches the single
        // targetBoxes row of TYPE_CHASE2.
        items[0][0] = 0;
        items[0][1] = zx + GameScreen.random(zw);
        items[0][2] = zy + GameScreen.random(zh);
        items[0][3] = -1;
        spawnTimer = 4000; 
        spawnCount++;
    }

    /**
     * Axis-aligned overlap test in world units between the player's box for its current frame and
     * either item index or unitBoxes row index. Item and unit boxes are origin-relative, so
     * originX and originY are added. The comparisons are strict, so boxes that only touch at an
     * edge do not count as a hit.
     */
    private boolean hitsPlayer(boolean isItem, int index) {
        int ox, oy, ow, oh;
        if (isItem) {
            int itemFrame = items[index][0];
            ox = items[index][1] + targetBoxes[itemFrame][0];
            oy = items[index][2] + targetBoxes[itemFrame][1];
            ow = targetBoxes[itemFrame][2];
            oh = targetBoxes[itemFrame][3];
        } else {
            ox = unitBoxes[index][0];
            oy = unitBoxes[index][1];
            ow = unitBoxes[index][2];
            oh = unitBoxes[index][3];
        }
        int frame = playerSprite.frame;
        int px = playerX + playerBoxes[frame][0];
        int py = playerY + playerBoxes[frame][1];
        int pw = playerBoxes[frame][2];
        int ph = playerBoxes[frame][3];

        int wx = ox + originX;
        int wy = oy + originY;
        return px + pw > wx && px < wx + ow && py + ph > wy && py < wy + oh;
    }

    /**
     * Reads each frame's entry list from the sprite data: a count, then five shorts per entry
     * (flag, x, y, w, h). Each flag-0 entry becomes one row of out, across all frames in order;
     * other flags are skipped. With convert set, pixels become world units (24 px on a 240 px
     * screen is 10000). out needs a row for every flag-0 entry. The sprite is left on its last
     * frame.
     */
    private void buildBoxes(Sprite sprite, int[][] out, boolean convert) {
        int n = 0;
        for (int fi = 0; fi < sprite.getFrameCount(); fi++) {
            sprite.setFrame(fi);
            short[] data = sprite.getFrameData();
            int i = sprite.frameOffset;
            short numRects = data[i++];
            for (int r = 0; r < numRects; r++) {
                short flag = data[i++];
                if (flag == 0) {
                    out[n][0] = data[i++];
                    out[n][1] = data[i++];
                    out[n][2] = data[i++];
                    out[n][3] = data[i++];
                    if (convert) {
                        out[n][0] = out[n][0] * 100000 / game.screenWidth;
                        out[n][1] = out[n][1] * 100000 / game.screenWidth;
                        out[n][2] = out[n][2] * 100000 / game.screenWidth;
                        out[n][3] = out[n][3] * 100000 / game.screenWidth;
                    }
                    n++;
                } else {
                    i += 4;
                }
            }
        }
    }

    /**
     * Chase play: it times the pose, checks end conditions and runs the TYPE_CHASE2 respawn timer,
     * then runs the aiming spin (8), the dash with clamping and hits (7) or the hit reaction (9).
     */
    private void updateChase(int dt) {
        recoverTimer -= dt;
        if (recoverTimer < 0) {
            pose = 0;
        }
        if (type == TYPE_CHASE) {
            // TYPE_CHASE ends on time, at 11000 ms, whatever items remain. paintHud uses the same
            // limit for its timer bar.
            if (elapsed >= 11000) {
                state = ENDING;
            }
        } else {
            if (spawnCount > 5) {
                state = ENDING;
            }
            targetSprite.advance(dt);
            // The respawn timer pauses during the hit reaction. Running out shows the fail pose
            // for 2000 ms and moves the item.
            if (state != 9) {
                spawnTimer -= dt;
                if (spawnTimer < 0) {
                    recoverTimer = 2000;
                    pose = 2;
                    spawnSingleItem();
                }
            }
        }

        if (state == 8) {
            spinPhase = (spinPhase + dt) % 1200;
            if (type == TYPE_CHASE) {
                // The half-tick term rounds to the nearest frame. Example: with 8 frames and
                // frameTicks 150, spinPhase 1150 gives (1150+75)/150 = 8, which wraps to frame 0.
                int f = (spinPhase + (frameTicks >> 1)) / frameTicks;
                if (f >= playerSprite.getFrameCount()) {
                    f = 0;
                }
                playerSprite.setFrame(f);
            }
            angle = 360 * spinPhase / 1200;
            return;
        }

        if (state == 7) {
            // Clearing every item ends the game, but the rest of this step still runs.
            boolean allClear = true;
            for (int i = 0; i < items.length; i++) {
                if (items[i][0] >= 0) { allClear = false; break; }
            }
            if (allClear) {
                state = ENDING;
            }

            // Speed is 50 units per ms along the heading, with sin(angle + 90) serving as the
            // cosine. Example: dt 100 at heading 0 moves 10000*5000/10000 = 5000 units right.
            playerX += GameScreen.sin(angle + 90) * (50 * dt) / 10000;
            playerY += GameScreen.sin(angle) * (50 * dt) / 10000;

            boolean blocked = false;
            // First clamp: keep half a player width inside the visible view, which is 100000 units
            // wide and 100000*h/w tall around the camera. The half width is used on both axes.
            int playerW = (playerSprite.getWidth() * 100000 / game.screenWidth) >> 1;
            int viewW = 100000;
            int viewH = 100000 * game.screenHeight / game.screenWidth;
            int minX = cameraX - (viewW >> 1) + playerW;
            int maxX = cameraX + (viewW >> 1) - playerW;
            int minY = cameraY - (viewH >> 1) + playerW;
            int maxY = cameraY + (viewH >> 1) - playerW;
            if (playerX < minX) { playerX = minX; blocked = true; }
            else if (playerX > maxX) { playerX = maxX; blocked = true; }
            if (playerY < minY) { playerY = minY; blocked = true; }
            else if (playerY > maxY) { playerY = maxY; blocked = true; }

            int unitW = idleSprite.getWidth() * 100000 / game.screenWidth;
            int unitH = idleSprite.getHeight() * 100000 / game.screenWidth;
            // Second clamp: a box around the stage base, one idle-sprite width either side and two
            // idle heights tall. It starts from originY less the sprite's Y offset and half its
            // height.
            int areaTop = originY - (idleSprite.getOffsetY() * 100000 / game.screenWidth) - (unitH >> 1);

            int areaMinX = originX - unitW;
            int areaMaxX = originX + unitW;
            int areaMinY = areaTop;
            int areaMaxY = areaTop + (unitH << 1);

            if (playerX < areaMinX) { playerX = areaMinX; blocked = true; }
            else if (playerX > areaMaxX) { playerX = areaMaxX; blocked = true; }

            if (playerY < areaMinY) {
                playerY = areaMinY;
                blocked = true;
            } else if (playerY > areaMaxY) {
                playerY = areaMaxY;
                blocked = true;
            }

            // Touching either clamp ends the dash. The player goes back to aiming with every latch
            // freed.
            if (blocked) {
                state = 8;
                clearItems(3);
            }

            for (int i = 0; i < items.length; i++) {
                // The latch keeps an item from losing several hits during one contact. Each hit
                // puts the player into the state 9 reaction.
                if (items[i][0] >= 0 && items[i][3] < 0 && hitsPlayer(true, i)) {
                    items[i][0]--;
                    items[i][3] = 1;
                    state = 9;
                    spinTime = 0;
                    // Below 0 the item is gone and counts as collected. The effect position is
                    // stored in pixels relative to the stage base, which paintChase adds back.
                    if (items[i][0] < 0) {
                        game.vibrate(500);
                        recoverTimer = 2000;
                        pose = 1;
                        collected++;
                        effectX = items[i][1] * game.screenWidth / 100000;
                        effectY = items[i][2] * game.screenWidth / 100000;
                        if(type == TYPE_CHASE)
                        {
                            effectSprite = game.animations[105];

                        }
                        else
                        {
                            effectSprite = game.animations[136];
                        }
                        effectSprite.setFrame(0);
                        if(type == TYPE_CHASE2)
                        {
                            spawnSingleItem();
                        }
                    }
                }
            }
            if (type == TYPE_CHASE) {
                // Obstacle rows only show the fail pose for 2000 ms. The dash carries on.
                for (int i = 3; i < unitBoxes.length; i++) {
                    if (hitsPlayer(false, i)) {
                        recoverTimer = 2000;
                        pose = 2;
                    }
                }
            }
            return;
        }

        if (state == 9) {
            if (type == TYPE_CHASE) {
                spinTime += dt;
                // spinTime runs 0..360 and is used as degrees, so the orbit in paintChase goes out
                // to 1500 units on one side and back, then on the other side and back.
                if (spinTime >= 360) {
                    state = 7;
                    return;
                }
            } else {
                // TYPE_CHASE2 plays playerSprite once, then returns to the dash on frame 0.
                playerSprite.advance(dt);
                if (playerSprite.isFinished()) {
                    state = 7;
                    playerSprite.setFrame(0);
                }
            }
            return;
        }
    }

    /**
     * Draws the stage, the unit in its pose, the items, the player with its heading marker, and
     * the collect effect, all placed from originX/originY and the camera.
     */
    private void paintChase(Graphics g) {
        int w = game.screenWidth;
        int h = game.screenHeight;
        // World to screen: both axes are scaled by the screen width so that world units stay
        // square.
        int bx = (w >> 1) + (originX - cameraX) * w / 100000;
        int by = (h >> 1) + (originY - cameraY) * w / 100000;
        game.animations[99].paint(g, bx, by);

        Sprite mon = idleSprite;
        if (state > INIT) {
            if (pose == 1) {
                mon = successSprite;
            } else if (pose == 2) {
                mon = failSprite;
            }
        }
        else if (state == 2) {
            if (collected == totalItems) {
                mon = successSprite;
            }
        }
        mon.paint(g, bx, by);
        drawAttachments(g, mon, bx, by, true, true); 

        // TYPE_CHASE2 hides its item during INIT and once spawnCount has passed 5.
        if (type == TYPE_CHASE || (!(spawnCount > 5 || state == INIT))) {
            for (int i = 0; i < items.length; i++) {
                if (items[i][0] >= 0) {
                    int ix = bx + items[i][1] * game.screenWidth / 100000;
                    int iy = by + items[i][2] * game.screenWidth / 100000;
                    if(type == TYPE_CHASE) {
                        // In TYPE_CHASE the frame shows the hits left. TYPE_CHASE2 leaves
                        // targetSprite on the animation that updateChase advances.
                        targetSprite.setFrame(items[i][0]);
                    }
                    targetSprite.paint(g, ix, iy);
                }
            }
        }

        if (state > INIT) {
            int visX = playerX, visY = playerY;
            if (type == TYPE_CHASE && state == 9) {
                int orbit = 1500 * GameScreen.sin(spinTime) / 10000;
                visX += -GameScreen.sin(angle) * orbit / 10000;
                visY += GameScreen.sin(angle + 90) * orbit / 10000;
            }
            int px = (w >> 1) + (visX - cameraX) * w / 100000 - 0;
            int py = (h >> 1) + (visY - cameraY) * w / 100000;
            playerSprite.paint(g, px, py);
            // The heading marker is drawn 3/4 of a player width ahead along angle.
            int sx = px + GameScreen.sin(angle + 90) * (playerSprite.getWidth() * 3 / 4) / 10000;
            int sy = py + GameScreen.sin(angle) * (playerSprite.getWidth() * 3 / 4) / 10000;
            game.animations[104].paint(g, sx, sy);
        }

        if (effectSprite != null) {
            effectSprite.paint(g, bx + effectX, by + effectY);
        }
    }

    /**
     * Rhythm lane: spawns slots at the right, judges the one nearest zoneMid when a button is
     * pressed, marks passed slots as misses, scrolls every slot left, and ends once the newest
     * slot leaves. It also sets bodySprite and moodSprite from missStreak and plays the one-shot
     * sprites chosen by judgeSlot.
     */
    private void updateSlots(int dt) {
        recoverTimer -= dt;
        if (recoverTimer < 0) {
            pose = 0;
        }
        int slotW = game.animations[116].getWidth() * 100000 / game.screenWidth;
        // A new slot spawns once the newest one has scrolled left of nextSlotX, up to 15 in total.
        // It appears half a slot width beyond the right edge. The next gap is random, between 10%
        // and 90% of a slot width.
        if (spawnedCount < 15 && (slots[newestSlot][0] == -1 || slots[newestSlot][1] < nextSlotX)) {
            newestSlot++;
            newestSlot = newestSlot % slots.length;
            slots[newestSlot][0] = GameScreen.random(2);
            slots[newestSlot][1] = 100000 + (slotW >> 1);
            slots[newestSlot][2] = 0;
            nextSlotX = (100000 - slotW * 10 / 100) - GameScreen.random(slotW * 80 / 100);
            spawnedCount++;
        }
        // The judge point sits at a fifth of the screen width, the same place as lineX in
        // paintSlots.
        int zoneMid = 20000;
        int nearest = 0;
        int nearestDist = 100000;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] > -1) {
                int dist = zoneMid - slots[i][1];
                // A slot more than a quarter width past the judge point with no judgement counts
                // as a miss.
                if (slots[i][2] == 0 && dist > (slotW >> 2)) {
                    judgeSlot(i, 1);
                }
                int x = Math.abs(dist);
                if (x < nearestDist) {
                    nearestDist = x;
                    nearest = i;
                }
            }
        }

        if (slots[nearest][2] == 0 && (pressA || pressB)) { 
            int btnType = slots[nearest][0];

            boolean match = ((pressA && btnType == 0) || (pressB && btnType == 1));
            // Example windows with slotW 20000: a matching press under 6000 is great, under 12000
            // is good, and any press under 40000 is a miss. Presses farther away are ignored.
            if (match && nearestDist < slotW * 30 / 100) { 
                judgeSlot(nearest, 3);
            }
            else if (match && nearestDist < slotW * 60 / 100) {
                judgeSlot(nearest, 2);
            }
            else if (nearestDist < slotW * 200 / 100) {
                judgeSlot(nearest, 1);
            }
        }
        pressA = pressB = false;

        // missStreak counts consecutive misses: judgeSlot adds one per miss and resets it on any
        // hit.
        if (missStreak > 2) {
            // More than two misses in a row freeze the body on frame 0.
            bodySprite.setFrame(0);
        } else {
            bodySprite.advance(dt);
        }

        if (missStreak > 1) {
            moodSprite.setFrame(0);
        } else if (missStreak > 0) {
            moodSprite.setFrame(1);
        } else {
            moodSprite.setFrame(2);
        }

        cameraX = 0;
        cameraY = cameraRestY;
        // Slow bob around cameraRestY while playing.
        cameraX += GameScreen.sin(elapsed / 12) * 12500 / 10000;
        cameraY += GameScreen.sin(elapsed / 6) * 4000 / 10000;

        int slotScroll = 176 * game.animations[116].getWidth() / 24;
        // slotScroll * dt * 32 / w, multiplied before the division so that short frames move the
        // slots too. With w = 240 and dt = 16 it is about 2*slotScroll.
        int slotShift = slotScroll * (dt << 5) / game.screenWidth;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] > -1) {
                slots[i][1] -= slotShift;
                // A slot leaves once it has fully passed the left edge. All slots move at the same
                // speed from the same start, so after the fifteenth spawn the newest slot leaves
                // last and ends the game.
                if (slots[i][1] < -slotW) {
                    slots[i][0] = -1;
                    if (i == newestSlot) {
                        state = ENDING;
                    }
                }
            }
        }

        // One-shot sprites are dropped when finished. A null mainSprite lets paintSlots fall back
        // to the body and mood sprites.
        if (mainSprite != null) {
            mainSprite.advance(dt);
            if (mainSprite.isFinished()) {
                mainSprite = null;
            }
        }
        if (hitEffectSprite != null) {
            hitEffectSprite.advance(dt);
            if (hitEffectSprite.isFinished()) {
                hitEffectSprite = null;
            }
        }
        if (resultSprite != null) {
            resultSprite.advance(dt);
            if (resultSprite.isFinished()) {
                resultSprite = null;
            }
        }
    }

    /**
     * Draws the stage and the unit (a press animation, or body plus mood), then in play a wavy
     * lane of six lines, the judge marker at w/5, each slot on the wave, and the result and hit
     * effects.
     */
    private void paintSlots(Graphics g) {

        int w = game.screenWidth;
        int h = game.screenHeight;
        int bx = (w >> 1) + (originX - cameraX) * w / 100000;
        int by = (h >> 1) + (originY - cameraY) * w / 100000;
        game.animations[99].paint(g, bx, by);
        int slotY = h / 6;

        if (mainSprite != null) {
            mainSprite.paint(g, bx, by);
            drawAttachments(g, mainSprite, bx, by, true, true);
        } else {
            bodySprite.paint(g, bx, by);
            int f = bodySprite.frame;
            // One moodSprite offset row is needed per frame of bodySprite. These are pixel boxes
            // from sprite 106, since setup builds them without conversion.
            int mx = unitBoxes[f][0];
            int my = unitBoxes[f][1];
            moodSprite.paint(g, bx + mx, by + my); 
            drawAttachments(g, bodySprite, bx, by, true, false); 
            drawAttachments(g, moodSprite, bx + mx, by + my, false, true); 
        }

        if (state > INIT) {
            int slotW = game.animations[116].getWidth();

            // The lane's height wobbles with elapsed, and the wave amplitude is a quarter slot
            // width.
            int lineY = slotY + GameScreen.sin(elapsed / 20) * (slotW >> 1) / 10000;

            int lineX = w / 5;
            int amp = slotW >> 2;
            int phase = elapsed / 5; 

            g.setColor(0xdbdfd1);
            int lastX = 0, lastY = 0;
            // Scans every pixel column and draws a run only where the wave height changes or at
            // the right edge. Each flat run costs six drawLine calls, one per line, spaced 6 px
            // apart.
            for (int px = 0; px <= w; px++) {
                int off = GameScreen.sin((px * 3 / 2) + phase) * amp / 10000;
                int py = lineY + off;
                if (py != lastY || px == w) {
                    if (px > 0) {
                        for (int r = 0; r < 6; r++) {
                            g.drawLine(lastX, lastY + (r * 6), px - 1, lastY + (r * 6));
                        }
                    }
                    lastX = px;
                    lastY = py;
                }
            }

            int phase2 = elapsed / 6;
            // The judge marker sits 15 px below the wave at lineX plus a second, faster wave.
            // Slots use the same formula, so they pass through it.
            int plyOff = GameScreen.sin((lineX * 3 / 2) + phase)*amp / 10000;
            int psy = lineY + plyOff;
            psy += 15;
            int py = psy + GameScreen.sin(lineX * 3 + phase2) * amp / 10000;
            drawSlot(g, lineX, py, -1, false, false);

            for (int i = 0; i < slots.length; i++) {
                if (slots[i][0] > -1) {
                    int sx = slots[i][1] * w / 100000;
                    int soff = GameScreen.sin((sx * 3 / 2) + phase)* amp / 10000;
                    int ssy = lineY + soff;
                    ssy +=15;
                    int slotYPos = ssy + GameScreen.sin(sx * 3 + phase2) * amp / 10000;
                    // Only the last judged slot shows resultSprite, and only while it is still
                    // playing.
                    boolean selected = resultSprite != null && judgedSlot == i;
                    drawSlot(g, sx, slotYPos, slots[i][0], slots[i][2] == 1, selected);
                    if (selected) {
                        resultSprite.paint(g, sx, slotYPos);
                    }
                }
            }

            if (hitEffectSprite != null) {
                hitEffectSprite.paint(g, lineX, py);
            }
        }
    }

    /**
     * Applies result 1 (miss), 2 (good) or 3 (great) to a slot: it picks the feedback sprites,
     * updates score and pose or streak, marks the slot judged and remembers it for drawing.
     * TYPE_SLOTS and TYPE_METER score differently.
     */
    private void judgeSlot(int slot, int result) {

        if (type == TYPE_SLOTS) {
            // A miss in TYPE_SLOTS adds to missStreak and shows the fail pose for 1000 ms.
            if (result == 1) { 
                resultSprite = game.animations[117]; 
                missStreak++;
                pose = 2;
                recoverTimer = 1000;
            } else {
                // Great adds 10 with the success pose for 1000 ms; good adds 7 and leaves the pose
                // alone. Either hit resets missStreak and plays one of the three press animations
                // at random.
                if (result == 3) { 
                    hitEffectSprite = game.animations[121]; 
                    resultSprite = game.animations[119]; 
                    collected += 10;
                    pose = 1;
                    recoverTimer = 1000;
                } else { 
                    hitEffectSprite = game.animations[120]; 
                    resultSprite = game.animations[118];
                    collected += 7;
                } missStreak = 0;
                hitEffectSprite.setFrame(0);
                int i = GameScreen.random(3);
                if (i == 0) {
                    mainSprite = pressSpriteA;
                } else if (i == 1) {
                    mainSprite = pressSpriteB;
                } else {
                    mainSprite = pressSpriteC;
                }
                mainSprite.setFrame(0);
            }
        } else { 
            // TYPE_METER: good adds 1. Every judgement rewinds animation 143, picks a new
            // targetKind and counts toward the ten judgements that stop spawning.
            if (result == 2) { 
                collected++;
                mainSprite = game.animations[138]; 
                mainSprite.setFrame(0);
                resultSprite = game.animations[119]; 
                hitEffectSprite = game.animations[121]; 
                hitEffectSprite.setFrame(0);
            } else { 
                mainSprite = game.animations[139]; 
                mainSprite.setFrame(0);
                resultSprite = game.animations[117]; 
            } game.animations[143].setFrame(0);
            targetKind = GameScreen.random(3);
            spawnedCount++;
        } resultSprite.setFrame(0);
        slots[slot][2] = result;
        judgedSlot = slot;
    }

    /**
     * Match game: slots of kinds 0..2 scroll toward the centre. A press near the centre on a
     * targetKind slot is good; other presses and target slots that pass unjudged are misses.
     * Spawning and judging stop after ten judgements, and the game ends when the newest slot
     * leaves.
     */
    private void updateMeter(int dt) {
        recoverTimer -= dt;
        if (recoverTimer < 0) {
            pose = 0;
        }
        int slotW = game.animations[116].getWidth() * 100000 / game.screenWidth;

        if (spawnedCount < 10) {
            game.animations[142].advance(dt);
            game.animations[141].advance(dt);
            // Animation 143 plays once after each judgement, then stays on its last frame.
            if (!game.animations[143].isFinished()) {
                game.animations[143].advance(dt);
            }
            if (slots[newestSlot][0] == -1 || slots[newestSlot][1] < nextSlotX) {
                int kind;
                // Rerolls while repeatCount reaches 3, so at most three slots in a row share a
                // kind. Example: after k, k, k, a fourth k makes repeatCount 3 and is rolled again
                // until the kind differs.
                while (true) {
                    kind = GameScreen.random(3);
                    if (kind == slots[newestSlot][0]) {
                        repeatCount++;
                    } else {
                        repeatCount = 0;
                    }
                    if (repeatCount < 3) {
                        break;
                    }
                }
                newestSlot++;
                newestSlot = newestSlot % slots.length;
                slots[newestSlot][0] = kind;
                slots[newestSlot][1] = 100000 + (slotW >> 1);
                slots[newestSlot][2] = 0;
                // The gap is fixed here: the newest slot must move 60% of a slot width in from the
                // right edge before another spawns.
                nextSlotX = (100000 - slotW * 60 / 100);
            }
            int zoneMid = 50000;
            int targetSlot = 0;
            int targetDist = 100000;
            for (int i = 0; i < slots.length; i++) {
                if (slots[i][0] > -1) {
                    int dist = zoneMid - slots[i][1];
                    if (slots[i][2] == 0 && dist > (slotW >> 2)) {
                        // Non-target slots that pass are set to 2 without scoring, so they are not
                        // checked again.
                        if (slots[i][0] == targetKind) {
                            judgeSlot(i, 1);
                        } else {
                            slots[i][2] = 2;
                        }
                    }
                    int x = Math.abs(dist);
                    if (x < targetDist) {
                        targetDist = x;
                        targetSlot = i;
                    }
                }
            }
            if (slots[targetSlot][2] == 0 && holding) {
                int slotKind = slots[targetSlot][0];
                // A press counts only within two slot widths of the centre. Good also needs the
                // target kind and a distance under 70% of a slot width.
                if (targetDist < slotW * 200 / 100) {
                    if (slotKind == targetKind && targetDist < slotW * 70 / 100) {
                        judgeSlot(targetSlot, 2);
                    } else {
                        judgeSlot(targetSlot, 1);
                    }
                }
            }
        } holding = false;

        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] > -1) {
                // Speed is 26 units per ms plus one more per judgement made. Example: dt 50 after
                // 4 judgements gives 1300 + 200 = 1500 units.
                int speed = dt * 26;
                speed += dt * 10 * spawnedCount / 10;
                slots[i][1] -= speed;
                if (slots[i][1] < -slotW) {
                    slots[i][0] = -1;
                    if (i == newestSlot) {
                        state = ENDING;
                    }
                }
            }
        }

        if (hitEffectSprite != null) {
            hitEffectSprite.advance(dt);
            if (hitEffectSprite.isFinished()) {
                hitEffectSprite = null;
            }
        }
        // After each reaction animation, mainSprite returns to the idle sprite 137, so it is never
        // null in this game.
        mainSprite.advance(dt);
        if (mainSprite.isFinished()) {
            mainSprite = game.animations[137];
        }
        if (resultSprite != null) {
            resultSprite.advance(dt);
            if (resultSprite.isFinished()) {
                resultSprite = null;
            }
        }
    }

    /**
     * Hold-to-lower meter: meterPos rises 65 units per ms unless held and falls 45 per ms while
     * held. Staying in the current stage's range for over 2000 ms clears the stage. Ranges come
     * from BalanceTables.distanceStageSizes on a scale of 150, and the last stage stretches to the
     * top.
     */
    private void updateDistance(int dt) {
        int zoneStart = 0;
        for (int i = 0; i < stageIndex; i++) {
            zoneStart += BalanceTables.distanceStageSizes[i];
        }
        int totalStages = BalanceTables.distanceStageSizes.length;
        // Example: if the earlier stages sum to 30 and this one is 20, the range starts at 20000
        // and is 13333 long.
        int rangeStart = 100000 * zoneStart / 150;
        int rangeSize = 100000 * BalanceTables.distanceStageSizes[stageIndex] / 150;
        if (stageIndex == totalStages - 1) {
            rangeSize = 100000 - rangeStart;
        }
        // The range test uses the meterPos left by the previous step, because movement comes at
        // the end.
        inTarget = false;
        if (meterPos >= rangeStart && meterPos <= rangeStart + rangeSize) {
            timeInTarget += dt;
            // More than 2000 ms inside the range clears a stage. timeInTarget keeps its value when the
            // meter leaves the range and resets only when a stage is cleared.
            if (timeInTarget > 2000) {
                game.vibrate(1000);
                stageIndex++;
                collected++;
                // Clearing the last stage ends the game. stageIndex is pulled back so
                // paintDistance can still index it.
                if (stageIndex >= totalStages) {
                    stageIndex = totalStages - 1;
                    state = ENDING;
                }
                timeInTarget = 0;
            } else {
                inTarget = true;
            }
        }
        game.animations[154].advance(dt);
        game.animations[150].advance(dt);
        idleSprite.advance(dt);
        successSprite.advance(dt);
        failSprite.advance(dt);
        // The animation speeds up as the meter rises: the delay is 1000 ms at 0 and 100 ms at
        // 100000. Example: meterPos 50000 gives 550.
        int f = 1000 - (meterPos * 900 / 100000);
        game.animations[150].setFrameDelay(f);
        idleSprite.setFrameDelay(f);
        successSprite.setFrameDelay(f);
        failSprite.setFrameDelay(f);

        if (inTarget) {
            // recoverTimer here measures ms spent outside the range, which picks the pose in
            // paintDistance.
            recoverTimer = 0;
        } else {
            recoverTimer += dt;
        }
        if (elapsed >= 14000) {
            state = ENDING;
        }

        if (holding) {
            meterPos -= dt * 45;
            if (meterPos < 0) {
                meterPos = 0;
            }
            overTime = 0;
            return;
        }
        meterPos += dt * 65;
        if (meterPos > 100000) {
            overTime += dt;
            meterPos = 100000;
            return;
        }
        overTime = 0;
    }

    /**
     * Draws the stage and animation 150, the unit in a pose, and then the bar from sprite 151 with
     * the current stage range and a tick at meterPos.
     */
    private void paintDistance(Graphics g) {

        int w = game.screenWidth;
        int h = game.screenHeight;

        int bx = (w >> 1) + (originX - cameraX) * w / 100000;
        int by = (h >> 1) + (originY - cameraY) * w / 100000;

        game.animations[99].paint(g, bx, by);
        game.animations[150].paint(g, bx, by);

        Sprite mon = successSprite;

        // More than 2000 ms pinned at the top shows 154. Otherwise more than 2000 ms outside the
        // range shows the fail sprite, more than 500 shows idle, and anything less shows success.
        if (overTime > 2000) {
            mon = game.animations[154];
        }
        else {
            if (recoverTimer > 2000) {
                mon = failSprite;
            } else if (recoverTimer > 500) {
                mon = idleSprite;
            }

        }
        mon.paint(g,bx,by);
        drawAttachments(g,mon,bx, by, true, true);

        int barX = w >> 1;
        int barY = h * 3 / 4;

        if (state != INIT) {
            game.animations[151].paint(g, barX, barY);
        }

        int bx0  = barX + barRects[0][0];
        int bby0 = barY + barRects[0][1];
        int bw   = barRects[0][2];
        int bh   = barRects[0][3];

        int tx, tw;

        if (state > INIT) {


            int offset = 0;
            for (int i = 0; i < stageIndex; i++) {
                offset += BalanceTables.distanceStageSizes[i];
            }
            // Stage sizes scale from 150 to the bar's pixel width. Example: on a 150 px bar each
            // size unit is one pixel.
            tx = bw * offset / 150;
            tw = bw * BalanceTables.distanceStageSizes[stageIndex] / 150;
            if (stageIndex == BalanceTables.distanceStageSizes.length - 1) {
                tw = bw - tx;
            }

            g.setColor(0x000000);
            g.fillRect(bx0 + tx, bby0, tw, bh);
            if (inTarget) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0xbcea76);
            }

            // Leaves a 1 px black edge at each side of the highlighted range.
            g.fillRect(bx0 + tx + 1, bby0, tw - 2, bh);

            Sprite tick = game.animations[152];
            int tickX = bx0 + bw * meterPos / 100000;
            if(inTarget)
            {
                tick.setFrame(1);
            }
            else
            {
                tick.setFrame(0);
            }
            tick.paint(g, tickX, barY);

            if (inTarget) {
                effectSprite.paint(g, bx0 + bw * meterPos / 100000, bby0);
            }
        }
    }

    /**
     * Balance gauge: holding lowers meterPos at 45 units per ms and releasing raises it.
     * progressValue drifts each step by two sine waves plus a push set by meterPos's distance from
     * 50000. Time inside the 38000..62000 band adds ms to collected.
     */
    private void updateTempo(int dt) {
        if (holding) {
            meterPos -= dt * 45;
            if (meterPos < 0) {
                meterPos = 0;
            }
        } else {
            meterPos += dt * 45;
            if (meterPos > 100000) {
                meterPos = 100000;
            }
        }

        // Each wave adds at most 150 either way, so the wobble stays within 300 per step.
        int f1 = GameScreen.sin((seed + elapsed) / 60) * 150 / 10000;
        int f2 = GameScreen.sin((seed + elapsed) / 40) * 150 / 10000;
        int drift = f1 + f2; 

        // The push per step is -1000 at meterPos 0, 0 at 50000 and +1000 at 100000. Example:
        // meterPos 75000 adds 500. It is applied per step, not scaled by dt.
        drift = drift - (1000 * (50000 - meterPos) / 50000);
        progressValue += drift;
        if (progressValue < 0) {
            progressValue = 0;
        }
        if (progressValue > 100000) {
            progressValue = 100000;
        }
        // Below the band the on-target streak resets. lowWarn is set under 14000 and cleared
        // between 14000 and 38000.
        if (progressValue < 38000) { 
            timeInTarget = 0;
            onTarget = false;
            if (progressValue < 14000) {
                lowWarn = true;
            } else {
                lowWarn = false;
            }
        } else if (progressValue > 62000) { 
            timeInTarget = 0;
            onTarget = false;
            if (progressValue > 86000) {
                highWarn = true;
            } else {
                highWarn = false;
            }
        } else { 
            collected += dt;
            timeInTarget += dt;
            onTarget = true;

        }
        if (collected > 10000) {
            collected = 10000;
        } if (elapsed >= 10000) {
            state = ENDING;
        }
    }

    /**
     * Draws the unit with a warning or normal sprite, then the vertical gauge at w*11/13, h/5:
     * background, band, gradient swatch, fill, band edges and the meterPos marker.
     */
    private void paintTempo(Graphics g) {
        int w = game.screenWidth;
        int h = game.screenHeight;
        int bx = (w >> 1) + (originX - cameraX) * w / 100000;
        int by = (h >> 1) + (originY - cameraY) * w / 100000;
        game.animations[99].paint(g, bx, by);

        Sprite mon = game.animations[144];
        if (lowWarn) {
            mon = game.animations[155]; 
        } else if (highWarn) {
            mon = game.animations[156]; 
        }

        if (onTarget) {

            // Frame 1 after 2000 ms on target, frame 0 before that, and frame 2 when off target.
            if (timeInTarget > 2000) {
                mon.setFrame(1);

            } else {
                mon.setFrame(0);
            }

        } else {
            mon.setFrame(2);
        }

        mon.paint(g, bx, by);
        drawAttachments(g, mon, bx, by, true, true);

        Sprite marker = game.animations[145];
        int tx = w * 11 / 13; int ty = h / 5;
        int bx0 = tx + barRects[0][0]; int by0 = ty + barRects[0][1];
        int bw = barRects[0][2]; int bh = barRects[0][3];
        if (state != INIT) {
            g.setColor(0x828985);
            g.fillRect(bx0, by0, bw, bh);

            int cy = by0 + (bh >> 1);

            // The band spans 12% of the bar height either side of centre, the same 24% as the
            // 38000..62000 target band.
            int gap = 12000;
            int bandTop = cy - (bh * gap / 100000);
            int bandH = (bh * gap / 100000) << 1;
            g.setColor(0xf0f0f0);
            g.fillRect(bx0, bandTop, bw, bandH);

            int scales = gradientColors.length - 1;
            int zone = 100;
            int span = scales * zone;
            // gradientColors gives seven intervals of 100 steps each. Example: progressValue 50000
            // gives idx 350, which blends entries 3 and 4 halfway (sub 50).
            int idx = span * (100000 - progressValue) / 100000;
            idx = Math.min(idx, span - 1);
            int c0 = gradientColors[idx / zone];
            int c1 = gradientColors[(idx / zone) + 1];
            int sub = idx % zone;
            int r = (c0 & 0xff0000);
            int gr = (c0 & 0x00ff00);
            int bl = (c0 & 0x0000ff);
            r += (((c1 & 0xff0000) - r) * sub / zone);
            gr += (((c1 & 0x00ff00) - gr) * sub / zone);
            bl += (((c1 & 0x0000ff) - bl) * sub / zone);
            g.setColor(r & 0xff0000 | gr & 0x00ff00 | bl & 0x0000ff);
            g.fillRect(tx + barRects[1][0], ty + barRects[1][1],
                    barRects[1][2], barRects[1][3]);

            // The fill's top edge sits bh*progressValue/100000 below the bar top, so it lies
            // inside the band exactly while progress is in the target range.
            int filled = bh * (100000 - progressValue) / 100000;
            g.fillRect(bx0, by0 + (bh - filled), bw, filled);

            g.setColor(0x000000);
            g.fillRect(bx0, bandTop, bw, 1);
            g.fillRect(bx0, bandTop + bandH, bw, 1);

            marker.setFrame(0);
            marker.paint(g, tx, ty);
        }

        if (state > INIT) {

            // The marker's height follows meterPos, with 0 at the bar top.
            int markerY = by0 + (bh * meterPos / 100000);
            marker.setFrame(1);
            marker.paint(g, bx0, markerY);

            if (onTarget) {
                effectSprite.paint(g, bx0 + (bw >> 1), by0 + (bh >> 1));
            }
        }
    }

    /**
     * Sprites used only by TYPE_SLOTS: the mood face and the three press animations that judgeSlot
     * picks from on a hit.
     */
    private Sprite moodSprite, pressSpriteA, pressSpriteB, pressSpriteC;

    /**
     * The stage base is fixed at world y -33333, because paintScene skips the ground for
     * TYPE_METER and so does not set originY.
     */
    private void paintMeter(Graphics g) {
        int w = game.screenWidth;
        int h = game.screenHeight;
        int bx = (w >> 1) + (0 - cameraX) * w / 100000;
        int by = (h >> 1) + (-33333 - cameraY) * w / 100000;
        game.animations[157].paint(g, bx, by);

        mainSprite.paint(g, bx, by);
        drawAttachments(g, mainSprite, bx, by, true, true);

        if (state > INIT) {
            int sy = h / 4;

            // While slots still spawn, the judge marker is drawn at screen centre.
            if (spawnedCount < 10) {
                drawSlot(g, w >> 1, sy, -1, false, false);
            }

            for (int i = 0; i < slots.length; i++) {
                if (slots[i][0] > -1) {
                    int px = slots[i][1] * w / 100000;
                    boolean isSelected = resultSprite != null && judgedSlot == i;
                    drawSlot(g, px, sy, slots[i][0], slots[i][2] == 1, isSelected);
                    if (isSelected) {
                        resultSprite.paint(g, px, sy);
                    }
                }
            }

            if (hitEffectSprite != null) {
                hitEffectSprite.paint(g, w >> 1, sy);
            }

            if (spawnedCount < 10) {
                int ty = sy + game.animations[116].getHeight() * 4 / 3;
                Sprite right = game.animations[142];
                int offset = right.getWidth() * 7 / 4;
                // The target hint switches sides with each judgement. Odd counts put 141 on the
                // left and 143 on the right; even counts put 142 on the right and 143 on the left.
                if (spawnedCount % 2 != 0) {
                    offset = -offset;
                    right = game.animations[141];
                }
                if (!game.animations[143].isFinished()) {
                    game.animations[143].paint(g, (w >> 1) - offset, ty);
                }
                right.paint(g, (w >> 1) + offset, ty);
                drawSlot(g, (w >> 1) + offset, ty, targetKind, false, false);
            }
        }
    }

    /**
     * kind -1 draws the judge-marker frame 6. pressed, which callers set for result 1, draws frame
     * 4. Otherwise the frame is frameMap[kind*2 + selected]; example: kind 2 selected gives index
     * 5, frame 8. An icon follows for real kinds.
     */
    private void drawSlot(Graphics g, int x, int y, int kind, boolean pressed, boolean selected) {
        Sprite back = game.animations[116];
        if (kind < 0) {  
            back.setFrame(6);
        } else if (pressed) {  
            back.setFrame(4);
        } else {  
            int f = kind << 1;
            if (selected) {  
                f++;
            }
            back.setFrame(frameMap[f]);
        }
        back.paint(g, x, y);

        if (kind < 0) {
            return;
        }
        Sprite icon = null;
        if (type == TYPE_METER) {
            icon = game.animations[140];
            icon.setFrame(kind);
        } else {
            icon = game.animations[122];
            if (kind == 0) {
                icon.setFrame(0); // Button 1

            } else {
                icon.setFrame(1); // Button 2
            }
        }
        icon.paint(g, x, y);
    }

    /**
     * Two slot frames per kind, unselected then selected.
     */
    private static final int[] frameMap = {0,1, 2,3, 7,8};

    /**
     * Pixel offset of the collect effect from the stage base.
     */
    private int effectX, effectY;

    /**
     * Draws the collected bar, the timer bar for timed games and the power bar, shifting score
     * into power during the ending.
     */
    private void paintHud(Graphics g) {
        int centerX = game.screenWidth >> 1;
        int y = game.screenHeight * 1 / 20;
        int uiEase = 0;

        // uiEase is 0 in play. It follows countdown (0..2000) in ending state 2 and stays at 2000
        // after that.
        if (state == 2) {
            uiEase = countdown;
        } else if (state < 2) {
            uiEase = 2000;
        }
        // Moving uiEase from 0 to 2000 drains the collected bar to empty as the power bar fills.
        drawBar(g, barFrames[type], collected * 10 * (2000 - uiEase) / 2000, totalItems * 10, centerX, y);

        int timerY = y + game.animations[124].getHeight();
        int offsetX = 0;

        // The timer bar shows for the timed games in play and in ending states 5 and 4. In state 4
        // it slides off to the right over 1000 ms.
        if ((type == TYPE_CHASE || type == TYPE_DISTANCE || type == TYPE_TEMPO) && state > 3) {

            if (state == 4) {
                offsetX = game.screenWidth * countdown / 1000;
            }
            int maxT = 11000;
            if (type == TYPE_DISTANCE) {
                maxT = 14000;
            } else if (type == TYPE_TEMPO) {
                maxT = 10000;
            }
            drawBar(g, 1, maxT - elapsed, maxT, centerX + offsetX, timerY);
        }

        if (state < ENDING) {
            if (state == 4) {
                // In state 4 the power bar slides in from one screen width to the left, reaching
                // its place at 1000 ms.
                offsetX = -game.screenWidth * (1000 - countdown) / 1000;
            }
            int skillBonus = game.entities[game.selected].stats[4];
            if (game.bonusGame) {
                skillBonus = 0;
            } 
            // Power is skillBonus plus up to 70000 scaled by the collected share and uiEase. long
            // arithmetic keeps the product in range. Example: 3 of 5 at uiEase 1000 adds 70000*3/5
            // = 42000, *1000/2000 = 21000.
            int power = (int) (skillBonus + (70000L * collected / totalItems * uiEase / 2000L));
            drawBar(g, 0, power, 100000, centerX + offsetX, timerY);
        }
    }

    /**
     * Draws a border frame, an empty background, then a fill frame clipped to value/max of the
     * width. The fill frame is 3 below a third, 2 below two thirds, else 1. Example: 50 of 100
     * gives 3*50/100 = 1, frame 2.
     */
    private void drawBar(Graphics g, int color, int value, int max, int x, int y) {
        Sprite border = game.animations[124];
        int fill = 3 - Math.min(3 * value / max, 2); 

        border.setFrame(color);
        border.paint(g, x, y);
        Sprite bg = game.animations[123];
        bg.setFrame(0);
        bg.paint(g, x, y);
        g.setClip(x - bg.getOffsetX(), y - bg.getOffsetY(),
                bg.getWidth() * value / max, bg.getHeight());
        bg.setFrame(fill);
        bg.paint(g, x, y);
        // Restores the full-screen clip for the drawing that follows.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    /**
     * Draws the selected unit's firstItem and secondItem frames of sprite 87 at anchors stored in
     * spr's current frame data. Nothing is drawn in bonus games. The two flags choose which
     * anchors this sprite may carry, so paintSlots can split them between body and mood.
     */
    private void drawAttachments(Graphics g, Sprite spr, int wx, int wy, boolean firstItemAnchor, boolean secondItemAnchor) {
        if (game.bonusGame) {
            return;
        }
        Sprite gear = game.animations[87];
        short[] d = spr.getFrameData();
        // Uses the same five-short layout as buildBoxes. k*5+1 is an entry's flag and +2/+3 are
        // its pixel offsets. Flag 7 anchors the unit's firstItem frame and flag 8 its secondItem
        // frame; -1 means draw nothing.
        int i = spr.frameOffset; short n = d[i];
        for (int k = 0; k < n; k++) {
            if (firstItemAnchor) {
                int a = game.entities[game.selected].firstItem;
                if (a != -1 && d[i + k * 5 + 1] == 7) {
                    short x = d[i + k * 5 + 2];
                    short y = d[i + k * 5 + 3];
                    gear.setFrame(a);
                    gear.paint(g, wx + x, wy + y);
                }
            }
            if (secondItemAnchor) {
                int t = game.entities[game.selected].secondItem;
                if (t != -1 && d[i + k * 5 + 1] == 8) {
                    short x = d[i + k * 5 + 2];
                    short y = d[i + k * 5 + 3];
                    gear.setFrame(t);
                    gear.paint(g, wx + x, wy + y);
                }
            }
        }
    }
    /**
     * Draws the sky gradient, the tiled backdrop and the banded ground around camera cx, cy; world
     * y 0 is the horizon at pixel y. For every type but TYPE_METER (checked on this.type), it also
     * moves originY to the top of ground band 5 so the stage rests on the ground.
     */
    public final void paintScene(Graphics g, int type, int cx, int cy) {

        int w = game.screenWidth;
        int h = game.screenHeight;

        int bx = (0 - cx) * w / 100000 + (w >> 1);
        // The backdrop scrolls sideways at 3/4 of the camera's speed.
        int ruinX = bx * 3 / 4;
        int y = (0 - cy) * w / 100000 + (h >> 1);

        int colorStart=0, colorEnd=0;

        switch (type) {
            case TYPE_CHASE:
                colorStart = 15376262;
                colorEnd = 15708828;
                break;
            case TYPE_CHASE2:
                colorStart = 10008511;
                colorEnd = 10342353;

                break;
            case TYPE_DISTANCE:
                colorStart = 14671275;
                colorEnd = 15394472;

                break;
            case TYPE_METER:
                colorStart = 12753589;
                colorEnd = 14921436;

                break;
            case TYPE_TEMPO:
                colorStart = 11518096;
                colorEnd = 12570022;
                break;
            case TYPE_SLOTS:
                colorStart = 11386776;
                colorEnd = 12505767;
                break;
        }
        int coverage = h;
        int renderY = h;

        if (y > h) {
            renderY -= y - h;
        }
        // The gradient is anchored to the horizon: colorEnd at the horizon and colorStart h px
        // above it. renderY shifts the range when the horizon sits below the screen, so each row
        // keeps the colour for its height.
        int skyH = Math.min(h, y);

        int skyStartTop = lerpColor(colorStart, colorEnd, Math.max(0, renderY - skyH), coverage);
        int sky2End = lerpColor(colorStart, colorEnd, renderY, coverage);
        Dialog.drawGradient(g, 0, 0, w, skyH, skyStartTop, sky2End, 10);

        Sprite ruinsSpr = game.animations[89];
        int ruinW = ruinsSpr.getWidth();
        int ruinH = ruinsSpr.getHeight();
       switch (type)
       {
           case TYPE_CHASE:
               ruinsSpr.setFrame(0);
               break;
           case TYPE_CHASE2:
               ruinsSpr.setFrame(2);
               break;
           case TYPE_DISTANCE:
               ruinsSpr.setFrame(4);
               break;
           case TYPE_METER:
               ruinsSpr.setFrame(3);
               break;
           case TYPE_TEMPO:
               ruinsSpr.setFrame(5);
               break;
           case TYPE_SLOTS:
               ruinsSpr.setFrame(1);
               break;
       }

        // Rows of tiles go up from the horizon, each spreading left and right from ruinX.
        for (int ry = y; ry > 0; ry -= ruinH) {
            for (int rx = ruinX; rx > 0; rx -= ruinW) {
                ruinsSpr.paint(g, rx - ruinW, ry - ruinH);
            }
            for (int rx = ruinX; rx < w; rx += ruinW) {
                ruinsSpr.paint(g, rx, ry - ruinH);
            }
        }
        int steps = 10;
        // steps of -1 keeps the ground loop from running.
        if(this.type == TYPE_METER)
            steps = -1;

        int gy = y;
        // Ground heights use 8 fractional bits (256 per pixel) so band sizes can grow smoothly.
        int gyy = y << 8;
        int hyy = (h << 8);
        // The first band height grows with how far the horizon sits below a third of the screen,
        // at least 1 px. Example: h 320, y 200 gives (51200 - 27306)/8 = 2986, about 11.7 px, and
        // end adds 2730.
        int start = Math.max(256, (gyy - hyy / 3) / 8);
        int end = Math.max(256, hyy / 30);
        end += start;
        for (int i = 0; i <= steps && gyy < hyy; i++) {
            g.setColor(lerpColor(0xfa9c40, 0x692700, i, steps));
            if (i == 5) {
                originY = cameraY + (((gyy >> 8) - (h >> 1)) * 100000 / w);

            }
            if (i < steps) {
                // Band heights grow linearly from start toward end across the ten bands, so the
                // bands thicken downward.
                int endstep = gyy + start + ((end - start) * i / steps);
                int endy = (endstep >> 8);
                int h2 = (endy - gy);
                g.fillRect(0, gy, w, h2);
                gy = endy;
                gyy = endstep;
            } else {

                // The last iteration fills from the last band to the bottom of the screen.
                g.fillRect(0, gyy >> 8, w, h - (gyy >> 8));
            }
        }

    }

    /**
     * Eight colour stops, giving paintTempo seven blend intervals.
     */
    private static final int [] gradientColors  = {3845615, 3460061, 2418477, 10412824, 14145808, 15774978, 15761952, 15218201};

    /**
     * Draws four grass layers of sprite 62 that sway and rise as parallaxTime grows, each set by
     * one parallaxLayers row, around cx, cy.
     */
    public final void paintParallax(Graphics g, int cx, int cy)
    {

        // GameScreen sets parallaxTime from the unit's cooldown just before each call, so this
        // draws only while that cooldown is 500 ms or less.
        if(parallaxTime > 500)
            return;

        Sprite grassSpr = game.animations[62];
        int pw = grassSpr.getWidth();
        for (int i = 0; i < parallaxLayers.length; i++)
        {
            int gx = parallaxLayers[i][0] * GameScreen.sin(parallaxTime*parallaxLayers[i][1]/100)*pw/10000;
            // Each layer rises by its divisor. Example: layer 0 with a 20 px sprite at
            // parallaxTime 500 sits 20*500/128 = 78 px up.
            int gy = -pw*parallaxTime/parallaxLayers[i][2];

            grassSpr.setFrame(((parallaxTime+parallaxLayers[i][3])/100)%grassSpr.getFrameCount());
            grassSpr.paint(g,cx+gx,cy+gy);
        }
    }

    /**
     * Blends each RGB channel in place by quantity/divisor, keeping the channels shifted. long
     * keeps the difference times quantity from overflowing. Example: blue 0x20 to 0x40 at 1 of 2
     * gives 0x30.
     */
    private static int lerpColor(int color1, int color2, int quantity, int divisor) {
        long r = (color1 & 0x00ff0000);
        long gr = (color1 & 0x0000ff00);
        long b = (color1 & 0x000000ff);
        r += (((color2 & 0x00ff0000) - r) * quantity / divisor);
        gr += (((color2 & 0x0000ff00) - gr) * quantity / divisor);
        b += (((color2 & 0x000000ff) - b) * quantity / divisor);
        return ((int) (r & 0x00ff0000) | (int) (gr & 0x0000ff00) | (int) (b & 0x000000ff));
    }

}
