/*
 * Sprite objects are the game's actors. A constructor copies the static spawnParams into params,
 * sets defaults for the actor's kind and registers it with GameCanvas.addActor. Each frame,
 * update() runs the kind's behaviour, moving actors with moveX and fall() against tile bits and
 * setting the on-screen status bit. lateUpdate() then settles bullet hits, pickups and harmful
 * touches, and draw() paints the current animation piece. Hero, soldier and boss logic read and
 * write GameCanvas statics such as currentHero, keys, ammo, stats and hudDrawn. Callers must fill
 * spawnParams, and set spawnOverride if needed, before each construction.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game's actor: heroes, soldiers, bosses, items, level triggers and bullets. Positions and
 * speeds are 8.8 fixed point world units, posX/posY is the foot point. The low byte of type is the
 * kind; 0x10000 enemy, 0x20000 touch, 0x40000 harmful and 0x100000 group are shared behaviour.
 */
class Sprite
{
    /**
     * Staging area that every constructor copies into params. It is never cleared, so values carry
     * over to the next spawn unless they are overwritten.
     */
    static int[] spawnParams = new int[13];
    /**
     * When true, the next constructor takes y as already 8.8 instead of shifting it. Every
     * construction resets it, so it applies to one spawn only.
     */
    static boolean spawnOverride = false;

    static final int FACE_LEFT = 0x1000000;
    static final int BULLET = 8;
    /**
     * Per-frame speed gain while airborne. A jump starting at -JUMP goes -2496, -2112, ... -192,
     * then +192, so it rises 9408/256 = 36.75 units over 7 frames.
     */
    static final int GRAVITY = 384;
    static final int JUMP = 2880;
    /**
     * 3 units a frame, used by the hero and by the boss's leap.
     */
    static final int WALK = 768;
    /**
     * Indexed by the weapon index 0..3. It becomes the bullet's health, which lateUpdate subtracts
     * from the enemy's health.
     */
    static final int[] DAMAGE = {5, 8, 10, 15};
    // Key bits of GameCanvas.keyToAction: arrows and SELECT, or digits (bit digit + 9)
    static final int K_UP = 0x802, K_DOWN = 0x20004, K_LEFT = 0x2008, K_RIGHT = 0x8010, K_FIRE = 0x4001;
    /**
     * In updateHero, 1 and 3 jump diagonally, 7 and 9 slide, and 0 steps to the next owned weapon;
     * each is bit digit + 9.
     */
    static final int K_1 = 0x400, K_3 = 0x1000, K_7 = 0x10000, K_9 = 0x40000, K_0 = 0x200;

    /**
     * state is each kind's state machine (5 climbing, 17 dying for the hero). Bit 1 of control
     * blocks input, and modeDirty makes the next update reset timers.
     */
    int type, posX, posY, speedX, speedY, flags, layer, mode, state, health, maxHealth, groupId, control, modeDirty;
    /**
     * Cleared by triggers once they fire. It parks an actor, skipping its update and touches, only
     * when type carries the group bit 0x100000.
     */
    boolean active = true;
    /**
     * Per-kind scratch. Boss: [0] frames in state, [1]/[4] patrol offsets, [2]/[3] home, [5] next
     * state, [7] charge shots. Soldier: [6] fire counter. Bullet: [0] side. Hero: [4] and [5] bit
     * 0x200 for following.
     */
    int[] vars = new int[8];
    /**
     * Position is relative to the parent. The on-screen test and draw add the parent's position,
     * and a null parent means screen pixels.
     */
    Sprite parent;
    SpriteSet spriteSet;

    // Status bits (0 on screen, 1 late update), the copied spawn parameters, animation and timers
    int status, palette, anim, piece, pieceTimer, timer, hurtTimer, tapFrame;
    int[] params = new int[13];

    // The root of the world: only its position (the camera) matters
    Sprite()
    {
    }

    /**
     * x and y are world units. For soldiers (kind 2), params give health [2], max [3], facing [5],
     * palette variant [6] and the initial fire counter [8]. A boss (25) takes health from
     * params[1] and keeps its 8.8 home in vars[2]/[3].
     */
    Sprite(int type, int setIndex, Sprite parent, int x, int y, int status, int layer)
    {
        this.type = type;
        this.parent = parent;
        this.status = status;
        this.layer = layer;
        spriteSet = SpriteSet.getInstance(setIndex);
        posX = x << 8;
        posY = spawnOverride ? y : y << 8;
        spawnOverride = false;
        System.arraycopy(spawnParams, 0, params, 0, 13);
        // A default of 1 means any kind without its own case dies from one hero bullet, since the
        // smallest DAMAGE is 5.
        health = maxHealth = 1;
        switch (type & 0xFF)
        {
            case 1:
                health = maxHealth = 5;
                break;
            case 2:
                health = params[2];
                maxHealth = params[3];
                if (params[5] != 0)
                    flags |= FACE_LEFT;
                palette = slotPalette(params[6]);
                vars[6] = params[8];
                break;
            case 3:
                groupId = params[3];
                palette = GameCanvas.chapter == 3 ? 1 : 0;
                break;
            case 4:
                palette = slotPalette(0);
                anim = 3;
                break;
            case 5:
                groupId = params[1];
                // The item's mode doubles as its animation. update copies mode into anim whenever
                // modeDirty is set.
                mode = anim = 1;
                break;
            case 14:
            case 19:
            case 20:
            case 21:
            case 23:
                groupId = params[3];
                // These trigger kinds start parked when params[4] is nonzero.
                active = params[4] == 0;
                break;
            case 12:
            case 22:
                // Kind 22 removes itself once timer counts below 0, so it lives params[1] + 1
                // updates. Kind 12 is removed when touched.
                anim = params[0];
                timer = params[1];
                break;
            case 25:
                health = maxHealth = params[1];
                vars[2] = posX;
                vars[3] = posY;
                break;
        }
        GameCanvas.addActor(this);
    }

    // Palette of set 21 for a variant: the chapter's kept palettes, the row's first where -1
    static int slotPalette(int variant)
    {
        byte[] row = SpriteSet.slotIndices[GameCanvas.chapter - 1];
        // The column is variant % 3. For variant 4 that is column 1, and if that entry is -1,
        // column 0 is used.
        return row[variant % 3] == -1 ? row[0] : row[variant % 3];
    }

    boolean hasStatus(int bit)
    {
        // Bit 0 is set in update only when the actor lies on screen. The bit tested at shot time
        // therefore reflects the last finished update.
        return (status >> bit & 1) != 0;
    }

    void setMode(int mode)
    {
        this.mode = mode;
        // The flag makes the next update clear piece, pieceTimer and timer before the behaviour
        // runs.
        modeDirty = 1;
    }

    // Puts the hero at x, y (8.8), standing, still and with full health
    void place(int x, int y, boolean facingLeft)
    {
        // Unlike the constructor, x and y are already 8.8 here.
        posX = x;
        posY = y;
        speedX = speedY = 0;
        health = maxHealth = 5;
        state = timer = hurtTimer = 0;
        face(facingLeft);
        setAnim(0);
    }

    // ============ Map collision (world units) ============

    static boolean solidAt(int x, int y)
    {
        // Bit 8 also covers -1 (outside the map), 8 and 248 (a tile beyond the sheet)
        return (GameCanvas.getTileAtPixel(x, y) & 8) != 0;
    }

    static boolean ladderAt(int x, int y)
    {
        // Ladder tiles have bit 0 set and the solid bit 3 clear.
        return (GameCanvas.getTileAtPixel(x, y) & 9) == 1;
    }

    boolean ladderTopAt(int y)
    {
        // A ladder cell at y with none a cell (8 units) higher.
        return ladderAt(posX >> 8, y) && !ladderAt(posX >> 8, y - 8);
    }

    boolean bodyOnLadder()
    {
        // Samples at 4 and 12 units above the feet, so a ladder anywhere in the lower body counts.
        return ladderAt(posX >> 8, (posY >> 8) - 4) || ladderAt(posX >> 8, (posY >> 8) - 12);
    }

    // Solid ground (or a ladder's top, unless climbing) in the cell row starting at y
    boolean floorAt(int y)
    {
        // Samples both box edges inset by one unit; a 10-wide hero checks x - 4 and x + 4.
        int x = posX >> 8, half = boxW() / 2 - 1;
        // While climbing (state 5), ladder tops are not floor, so the climber can pass down
        // through them.
        return solidAt(x - half, y) || solidAt(x + half, y) || state != 5 && ladderTopAt(y);
    }

    boolean onFloor()
    {
        // 0x7FF covers the 8 fraction bits and 3 pixel bits, so the feet must sit exactly on a
        // cell boundary. 64 << 8 passes, while 65 << 8 fails without a tile look-up.
        return (posY & 0x7FF) == 0 && floorAt(posY >> 8);
    }

    // A wall at x across the actor's height
    boolean wallAt(int x)
    {
        int top = (posY >> 8) - boxH() + 1;
        // Steps of 7 units, smaller than the 8-unit cell, so no cell is skipped. For height 24
        // this samples feet - 1, -8, -15, -22, then the top at -23.
        for (int y = (posY >> 8) - 1; y > top; y -= 7)
            if (solidAt(x, y))
                return true;
        return solidAt(x, top);
    }

    boolean moveX(int dx)
    {
        if (dx == 0)
            return true;
        // Tests the leading edge at the new position. A blocked move leaves the actor where it
        // was, with no snapping to the wall.
        if (wallAt((posX + dx >> 8) + (dx > 0 ? boxW() / 2 : -boxW() / 2)))
            return false;
        posX += dx;
        return true;
    }

    // Gravity; floors stop a fall, ceilings a jump
    void fall()
    {
        // Standing actors with no upward speed skip gravity altogether.
        if (speedY >= 0 && onFloor())
        {
            speedY = 0;
            return;
        }
        speedY += GRAVITY;
        // The 7-unit cap keeps each fall below one 8-unit cell, so checking only the next boundary
        // never misses a floor.
        if (speedY > 1792)
            speedY = 1792;
        int y = posY + speedY;
        if (speedY > 0)
        {
            // The first boundary below the feet. Feet at 61 give 64, and feet exactly at 64 (not
            // on a floor) give 72.
            int next = ((posY >> 8 >> 3) + 1) << 3;
            if (next <= y >> 8 && floorAt(next))
            {
                posY = next << 8;
                speedY = 0;
                return;
            }
        }
        else
        {
            // head is the box top at the new y.
            int head = (y >> 8) - boxH(), half = boxW() / 2 - 1;
            if (solidAt((posX >> 8) - half, head) || solidAt((posX >> 8) + half, head))
            {
                // Snaps the head to the bottom of the blocking cell. A head at 37 moves to 40,
                // putting the feet at 64 for height 24.
                posY = (((head >> 3) + 1 << 3) + boxH()) << 8;
                speedY = 0;
                return;
            }
        }
        posY = y;
    }

    // ============ Boxes ============

    int frameBound(int i)
    {
        // i 0 is width and i 1 is height in the set's four bytes per frame, scaled by 16 /
        // TILE_SIZE. It is 16 when there is no piece.
        int p = pieceOffset();
        if (p < 0)
            return 16;
        int f = spriteSet.pieces[p] & 0xFF;
        return (spriteSet.frameBounds[(f << 2) + i] & 0xFF) * 16 / GameCanvas.TILE_SIZE;
    }

    int boxW()
    {
        switch (type & 0xFF)
        {
            case 1:
                // Hero box: a slide (state 4) is 16 wide and 8 high, a crouch (state 3) is 14
                // high.
                return state == 4 ? 16 : 10;
            case 2:
                return 10;
            case 25:
                return 20;
            case BULLET:
                return 2;
        }
        return frameBound(0);
    }

    int boxH()
    {
        switch (type & 0xFF)
        {
            case 1:
                return state == 3 ? 14 : state == 4 ? 8 : 24;
            case 2:
                return 24;
            case 25:
                return 36;
            case BULLET:
                return 2;
        }
        return frameBound(1);
    }

    boolean overlaps(Sprite o)
    {
        // Half the summed widths in 8.8. Hero (10) and bullet (2) overlap horizontally within 12
        // << 7 = 1536, or 6 units.
        int w = boxW() + o.boxW() << 7;
        return Math.abs(posX - o.posX) < w && posY - (boxH() << 8) < o.posY && o.posY - (o.boxH() << 8) < posY;
    }

    // The foot point of the current hero within x0..x1 and h above y (8.8)
    static boolean heroIn(int x0, int x1, int y, int h)
    {
        Sprite hero = GameCanvas.currentHero;
        // Bounds are inclusive; h reaches upward from y.
        return hero.posX >= x0 && hero.posX <= x1 && hero.posY <= y && hero.posY >= y - h;
    }

    // ============ Animation ============

    // Where the current piece of the current animation stands in the set's pieces, -1 for none
    int pieceOffset()
    {
        // sequences holds pairs (piece count, first piece), and pieces holds four bytes each
        // (frame, duration, x offset, y offset). An unknown or empty animation gives -1.
        if (spriteSet == null || spriteSet.sequences == null || (anim << 1) >= spriteSet.sequences.length || spriteSet.sequences[anim << 1] == 0)
            return -1;
        return spriteSet.sequences[(anim << 1) + 1] + piece << 2;
    }

    void setAnim(int a)
    {
        // Calls repeated every frame keep playing; only a change restarts at piece 0.
        if (anim != a)
        {
            anim = a;
            piece = pieceTimer = 0;
        }
    }

    void animate()
    {
        int p = pieceOffset();
        // A piece with duration 0 holds and never advances.
        if (p >= 0 && spriteSet.pieces[p + 1] > 0 && ++pieceTimer >= spriteSet.pieces[p + 1])
        {
            pieceTimer = 0;
            piece = (piece + 1) % spriteSet.sequences[anim << 1];
        }
    }

    // ============ Shots ============

    // A bullet from x, y (world units) at vx, vy; side 0 the hero's, 1 the enemies'
    static void shoot(int x, int y, int vx, int vy, int side, int damage)
    {
        // The bullet hangs on the world root, with status bit 1 for late update. anim = side picks
        // the hero's or the enemies' look.
        Sprite b = new Sprite(BULLET, 0, GameCanvas.world, x, y, 2, 1);
        b.speedX = vx;
        b.speedY = vy;
        b.vars[0] = side;
        b.health = damage;
        b.anim = side;
        b.flags |= 0x20000000 | (vx < 0 ? FACE_LEFT : 0);
    }

    // An enemy bullet from x, y toward the current hero's chest, at 5 units a frame
    static void shootAtHero(int x, int y)
    {
        Sprite hero = GameCanvas.currentHero;
        // The target is 16 units above the hero's feet.
        int dx = (hero.posX >> 8) - x, dy = (hero.posY >> 8) - 16 - y;
        int ax = Math.abs(dx), ay = Math.abs(dy);
        // This keeps the divisions below from dividing by zero when the shooter is on the target.
        if (ax == 0 && ay == 0)
            ax = 1;
        // The longer axis gets 1280 and the other scales by it. dx 100, dy -50 gives vx 1280, vy
        // -640.
        if (ax >= ay)
            shoot(x, y, dx < 0 ? -1280 : 1280, dy * 1280 / ax, 1, 1);
        else
            shoot(x, y, dx * 1280 / ay, dy < 0 ? -1280 : 1280, 1, 1);
    }

    void faceHero()
    {
        face(GameCanvas.currentHero.posX < posX);
    }

    boolean facingLeft()
    {
        return (flags & FACE_LEFT) != 0;
    }

    // ============ Damage ============

    // The current hero loses a heart, unless invulnerable
    void hurt()
    {
        // hurtTimer 10 gives brief invulnerability. draw skips odd values to flicker, and anim 6
        // shows while it is above 6.
        if (hurtTimer > 0 || state == 17 || health <= 0)
            return;
        health--;
        hurtTimer = 10;
        GameCanvas.hudDrawn = 0;
        if (health <= 0)
        {
            // Dying: a hop of -1440, then updateHero only falls. On the eighth frame it sets
            // killTimerActive for the current hero.
            state = 17;
            mode = timer = 0;
            speedX = 0;
            speedY = -JUMP / 2;
        }
    }

    // An enemy shot to 0: a kill, its death event, and it goes (a soldier after falling)
    void kill()
    {
        health = 0;
        GameCanvas.stats[1]++;
        int kind = type & 0xFF;
        // A boss's death event is params[2]; other kinds use params[0].
        int event = kind == 25 ? params[2] : params[0];
        if (kind == 2)
        {
            // A soldier stays for its fall animation and is removed after 7 more updates.
            state = 2;
            timer = 6;
        }
        else
            GameCanvas.removeActor(this);
        GameCanvas.handleEvent(event);
    }

    // ============ Per frame ============

    void update()
    {
        int kind = type & 0xFF;
        if (modeDirty != 0)
        {
            modeDirty = 0;
            piece = pieceTimer = timer = 0;
            if (kind == 5)
                anim = mode;
        }
        // Parked group actors lose the on-screen bit, so hero bullets ignore them, and they do not
        // animate.
        if ((type & 0x100000) != 0 && !active)
        {
            status &= ~1;
            return;
        }
        switch (kind)
        {
            case 1:
                updateHero();
                break;
            case 2:
                updateSoldier();
                break;
            case 3:
                Sprite hero = GameCanvas.currentHero;
                // Mode 1 rises 2 units a frame and is removed, firing params[2], once above the
                // screen's top.
                if (mode == 1)
                {
                    posY -= 512;
                    if ((posY + parent.posY >> 8) < 0)
                    {
                        GameCanvas.removeActor(this);
                        GameCanvas.handleEvent(params[2]);
                        return;
                    }
                }
                else
                {
                    // It follows the hero 1 unit a frame only when more than a unit away, so it
                    // never jitters in place.
                    posX += hero.posX > posX + 256 ? 256 : hero.posX < posX - 256 ? -256 : 0;
                    // It fires every 30 frames while on screen.
                    if (hasStatus(0) && ++timer >= 30)
                    {
                        timer = 0;
                        shootAtHero(posX >> 8, (posY >> 8) - 10);
                    }
                }
                break;
            case 4:
                // Once in state 4, it is removed on the sixth update.
                if (state == 4 && ++timer >= 6)
                {
                    GameCanvas.removeActor(this);
                    return;
                }
                break;
            case BULLET:
                posX += speedX;
                posY += speedY;
                if (solidAt(posX >> 8, posY >> 8))
                {
                    GameCanvas.removeActor(this);
                    return;
                }
                break;
            case 14:
                // The region is params[0] units wide from the actor's x and params[1] units high
                // above its feet. It may show dialog params[5] before firing event params[2].
                if (heroIn(posX, posX + (params[0] << 8), posY, params[1] << 8))
                {
                    active = false;
                    if (params[5] != 0)
                        GameCanvas.showTextDialog(params[5]);
                    GameCanvas.handleEvent(params[2]);
                }
                break;
            case 20:
            case 21:
                // The hero must be within 8 units either side and 32 above. Kind 21 locks the
                // camera on this point, and kind 20 sets the spawn point and fires params[2].
                if (heroIn(posX - 2048, posX + 2048, posY, 32 << 8))
                {
                    active = false;
                    if (kind == 21)
                    {
                        GameCanvas.cameraLocked = true;
                        GameCanvas.cameraTarget[0] = posX;
                        GameCanvas.cameraTarget[1] = posY;
                    }
                    else
                    {
                        GameCanvas.setSpawnPoint(posX >> 8, posY >> 8, params[0] != 0, params[1] != 0);
                        GameCanvas.handleEvent(params[2]);
                    }
                }
                break;
            case 22:
                if (--timer < 0)
                {
                    GameCanvas.removeActor(this);
                    return;
                }
                break;
            case 25:
                updateBoss();
                break;
        }
        animate();
        // Bit 0: on screen (an actor without parent always is)
        status |= 1;
        if (parent != null)
        {
            int x = posX + parent.posX >> 8, y = posY + parent.posY >> 8, half = boxW() / 2;
            // The screen test allows half the box width as margin on each side.
            if (x + half < 0 || x - half > 108 || y < 0 || y - boxH() > 106)
                status &= ~1;
        }
        // Bullets that leave the screen are removed.
        if (kind == BULLET && !hasStatus(0))
            GameCanvas.removeActor(this);
    }

    void updateHero()
    {
        if (hurtTimer > 0)
            hurtTimer--;
        boolean current = this == GameCanvas.currentHero;
        // A play frame: the game loop adds its time to the report's stats[5]
        GameCanvas.timerRunning |= current;
        if (state == 17)
        {
            fall();
            if (++timer == 8 && current)
                GameCanvas.killTimerActive = true;
            setAnim(7);
            return;
        }
        if (mode == 16)
        {
            // Scripted: state 30 walks forward, state 11 stands while vars[4] counts to 8
            speedX = state == 30 ? (facingLeft() ? -WALK : WALK) : 0;
            // Scripted mode ends once state 11's vars[4] reaches 8, or once state 30 is blocked or
            // has walked 20 frames.
            if (state == 11 && ++vars[4] >= 8 || state == 30 && (!moveX(speedX) || ++timer >= 20))
                mode = state = speedX = 0;
            fall();
            setAnim(speedX != 0 ? 1 : 0);
            return;
        }
        int k = 0, p = 0;
        // With mode nonzero or control bit 1 set, k and p stay 0, so the hero just stops and
        // falls.
        if (mode == 0 && (control & 1) == 0)
        {
            if (current)
            {
                k = GameCanvas.keys;
                p = GameCanvas.pressedKeys;
            }
            else if ((vars[5] & 0x200) != 0)
            {
                // The companion follows the current hero, jumping where a wall is in the way
                int dx = GameCanvas.currentHero.posX - posX;
                // The companion acts only beyond 40 units, taking jump keys 1/3 when a wall is 8
                // units ahead.
                if (Math.abs(dx) > 40 << 8)
                    k = wallAt((posX >> 8) + (dx < 0 ? -8 : 8)) ? (dx < 0 ? K_1 : K_3) : (dx < 0 ? K_LEFT : K_RIGHT);
            }
        }
        // Sampled once, before this frame's movement.
        boolean ground = onFloor();
        int x = posX >> 8;
        if (state == 5)
        {
            // Climbing: up to the ladder's top, down to the floor
            if ((k & K_UP) != 0)
            {
                // Climbing moves 4 units a frame.
                posY -= 1024;
                if (!ladderAt(x, (posY >> 8) - 1))
                {
                    // On leaving the top, the feet round up to a cell boundary so onFloor holds:
                    // 61 becomes 64.
                    posY = ((posY >> 8) + 7 & ~7) << 8;
                    state = 0;
                }
            }
            else if ((k & K_DOWN) != 0)
            {
                posY += 1024;
                // Climbing down ends on a floor, or where there is no ladder at the feet or one
                // unit above.
                if (onFloor() || !ladderAt(x, (posY >> 8) - 1) && !ladderAt(x, posY >> 8))
                    state = 0;
            }
            else if ((k & (K_LEFT | K_RIGHT)) != 0)
                state = 0;
        }
        else if (state == 4)
        {
            // A slide at 6 units a frame lasts up to 6 frames (36 units) or until blocked.
            if (!moveX(speedX) || --timer <= 0)
                state = 0;
            fall();
        }
        else
        {
            if (ground)
            {
                // Speed and state reset every grounded frame, so walking and crouching last only
                // while the key is held.
                speedX = 0;
                state = 0;
                if ((k & K_UP) != 0)
                {
                    if (bodyOnLadder())
                        climb();
                    else
                        speedY = -JUMP;
                }
                else if ((k & (K_1 | K_3)) != 0)
                {
                    face((k & K_1) != 0);
                    speedX = (k & K_1) != 0 ? -WALK : WALK;
                    speedY = -JUMP;
                }
                else if ((k & (K_7 | K_9)) != 0)
                    slide((k & K_7) != 0);
                else if ((k & (K_LEFT | K_RIGHT)) != 0)
                {
                    face((k & K_LEFT) != 0);
                    speedX = (k & K_LEFT) != 0 ? -WALK : WALK;
                }
                else if ((k & K_DOWN) != 0)
                {
                    // On a ladder top, DOWN climbs 4 units past it. A fresh DOWN press within 4
                    // frames of the last one slides; otherwise the hero crouches.
                    if (ladderTopAt(posY >> 8))
                    {
                        climb();
                        posY += 1024;
                    }
                    else if ((p & K_DOWN) != 0 && GameCanvas.frameCounter - tapFrame <= 4)
                        slide(facingLeft());
                    else
                        state = 3;
                    if ((p & K_DOWN) != 0)
                        tapFrame = GameCanvas.frameCounter;
                }
            }
            else if ((k & K_UP) != 0 && bodyOnLadder())
                climb();
            else if ((k & (K_LEFT | K_RIGHT)) != 0)
            {
                // In the air, a released key keeps the last speedX.
                face((k & K_LEFT) != 0);
                speedX = (k & K_LEFT) != 0 ? -WALK : WALK;
            }
            // Climbing bypasses both horizontal movement and gravity.
            if (state != 5)
            {
                moveX(speedX);
                fall();
            }
        }
        if (current && mode == 0 && (control & 1) == 0 && state != 5)
            useWeapon(p);
        // The hurt pose wins, then climb, slide and crouch, then air, walk and stand.
        setAnim(hurtTimer > 6 ? 6 : state == 5 ? 5 : state == 4 ? 4 : state == 3 ? 3 : !onFloor() ? 2 : speedX != 0 ? 1 : 0);
    }

    void face(boolean left)
    {
        flags = left ? flags | FACE_LEFT : flags & ~FACE_LEFT;
    }

    void climb()
    {
        state = 5;
        speedX = speedY = 0;
        // Centres the hero on the 16-unit column: x 37 becomes 40. Clearing 0x3FF aligns the feet
        // to 4 units, matching the climb step.
        posX = ((posX >> 8 & ~15) + 8) << 8;
        posY &= ~0x3FF;
    }

    void slide(boolean left)
    {
        face(left);
        state = 4;
        timer = 6;
        speedX = left ? -1536 : 1536;
    }

    // 5 fires the current weapon, 0 takes the next owned one
    void useWeapon(int p)
    {
        int w = GameCanvas.weaponIndex;
        // Switching wins over firing in the same frame. The loop steps at least once and wraps 3
        // to 0.
        if ((p & K_0) != 0)
        {
            do
                w = (w + 1) % 4;
            while (!GameCanvas.weaponOwned[w]);
            GameCanvas.weaponIndex = w;
            GameCanvas.hudDrawn = 0;
        }
        else if ((p & K_FIRE) != 0 && GameCanvas.ammo[w] != 0)
        {
            // The muzzle is 6 units ahead; its height is 16 standing, 8 crouching and 4 sliding.
            // The shot flies at 8 units a frame.
            shoot((posX >> 8) + (facingLeft() ? -6 : 6), (posY >> 8) - (state == 3 ? 8 : state == 4 ? 4 : 16), facingLeft() ? -2048 : 2048, 0, 0, DAMAGE[w]);
            GameCanvas.stats[0]++;
            // ammo -1 means unlimited. The HUD is redrawn when a count reaches 0.
            if (GameCanvas.ammo[w] != -1 && --GameCanvas.ammo[w] == 0)
                GameCanvas.hudDrawn = 0;
        }
    }

    void updateSoldier()
    {
        Sprite hero = GameCanvas.currentHero;
        if (state == 2)
        {
            // Falling down dead
            setAnim(2);
            if (--timer < 0)
                GameCanvas.removeActor(this);
            return;
        }
        // A soldier wakes within params[1] units and never goes back to state 0.
        if (state == 0 && Math.abs(hero.posX - posX) <= params[1] << 8)
            state = 1;
        boolean ground = onFloor();
        if (state == 1 && (control & 1) == 0)
        {
            faceHero();
            if (ground)
                speedX = params[4] != 0 && Math.abs(hero.posX - posX) > 48 << 8 ? (facingLeft() ? -384 : 384) : 0;
            // A shot every 20 frames; params[8] preloads vars[6] to offset the first one.
            if (params[7] != 0 && hasStatus(0) && hero.state != 17 && ++vars[6] >= 20)
            {
                vars[6] = 0;
                shootAtHero((posX >> 8) + (facingLeft() ? -6 : 6), (posY >> 8) - 16);
            }
        }
        else if (ground)
            speedX = 0;
        if (!moveX(speedX))
            speedX = 0;
        fall();
        setAnim(speedX != 0 && ground ? 1 : 0);
    }

    void updateBoss()
    {
        // t is the count before increment, so the first frame after nextState sees 0.
        int t = vars[0]++;
        boolean ground = onFloor();
        boolean fire = false;
        switch (state)
        {
            case 0:
                if (t == 0)
                {
                    posX = vars[2];
                    posY = vars[3];
                    speedX = speedY = 0;
                }
                faceHero();
                // Fires on t 19, 39 and so on.
                fire = t % 20 == 19;
                break;
            case 2:
                // Patrol between home x + vars[1] and home x + vars[4]
                if (speedX == 0)
                    speedX = -512;
                // vars[1] and vars[4] are offsets from the home x in vars[2]; a wall also reverses
                // the patrol.
                if (posX <= vars[2] + vars[1])
                    speedX = 512;
                else if (posX >= vars[2] + vars[4])
                    speedX = -512;
                face(speedX < 0);
                if (!moveX(speedX))
                    speedX = -speedX;
                fire = t % 20 == 19;
                // It leaves on the 61st frame.
                if (t >= 60)
                    nextState();
                break;
            case 4:
            case 31:
                // A charge at speedX until a wall or 20 frames, then vars[7] shots (state 4)
                if (!moveX(speedX) || t >= 20)
                {
                    if (state == 4)
                        for (int i = 0; i < vars[7]; i++)
                            shootAtHero((posX >> 8) + (facingLeft() ? -10 : 10), (posY >> 8) - 24 - i * 8);
                    nextState();
                }
                break;
            case 32:
                faceHero();
                fire = t == 5 || t == 10 || t == 15;
                if (t >= 20)
                    nextState();
                break;
            case 33:
                // The leap starts on the first grounded frame toward the hero and ends at the
                // first later grounded frame.
                if (t == 0 && ground)
                {
                    faceHero();
                    speedX = facingLeft() ? -768 : 768;
                    speedY = -JUMP;
                }
                else if (t > 0 && ground)
                    nextState();
                else if (!moveX(speedX))
                    speedX = 0;
                break;
            case 35:
                faceHero();
                if (t >= 20)
                {
                    nextState();
                    // Whatever vars[5] held, this state moves on to patrol.
                    state = 2;
                }
                break;
        }
        if (fire)
            shootAtHero((posX >> 8) + (facingLeft() ? -10 : 10), (posY >> 8) - 24);
        fall();
        setAnim(!onFloor() ? 2 : speedX != 0 ? 1 : 0);
    }

    void nextState()
    {
        // vars[5] names the following state; t restarts at 0 and motion stops.
        state = vars[5];
        vars[0] = 0;
        speedX = 0;
    }

    // Work that must see every actor already moved: shots and touches
    void lateUpdate()
    {
        Sprite hero = GameCanvas.currentHero;
        if ((type & 0xFF) == BULLET)
        {
            // A hero bullet hits only the first live, on-screen enemy (type bit 0x10000) it
            // overlaps, and is used up there.
            if (vars[0] == 0)
            {
                for (int i = 0; i < GameCanvas.actorCount; i++)
                {
                    Sprite a = GameCanvas.actors[i];
                    if (a != null && (a.type & 0x10000) != 0 && a.health > 0 && a.hasStatus(0) && a.overlaps(this))
                    {
                        GameCanvas.removeActor(this);
                        a.health -= health;
                        if (a.health <= 0)
                            a.kill();
                        return;
                    }
                }
            }
            else if (hero.hurtTimer == 0 && hero.state != 17 && hero.overlaps(this))
            {
                GameCanvas.removeActor(this);
                hero.hurt();
            }
            return;
        }
        // Touches need the touch bit 0x20000, an unparked, living actor, a living hero and
        // overlap.
        if ((type & 0x20000) == 0 || (type & 0x100000) != 0 && !active || health <= 0 || hero.state == 17 || !overlaps(hero))
            return;
        if ((type & 0x40000) != 0)
            hero.hurt();
        int kind = type & 0xFF;
        if (kind == 5 || kind == 12)
        {
            // params[0] is the item given.
            give(params[0]);
            if (kind == 12)
                GameCanvas.removeActor(this);
            else
            {
                setMode(0);
                // The item loses the touch bit, so it can't be taken again, while mode 0 resets
                // its animation.
                type = 0x100005;
            }
        }
    }

    // Item 0 a heart, 1-3 that weapon with 20 rounds
    static void give(int item)
    {
        Sprite hero = GameCanvas.currentHero;
        if (item == 0)
        {
            // Hearts cap at 5.
            if (hero.health < 5)
                hero.health++;
        }
        else if (item < 4)
        {
            GameCanvas.weaponOwned[item] = true;
            // The weapon becomes owned; its ammo grows by 20 unless it is unlimited (-1). Items 4
            // and up only redraw the HUD.
            if (GameCanvas.ammo[item] != -1)
                GameCanvas.ammo[item] += 20;
        }
        GameCanvas.hudDrawn = 0;
    }

    void draw(Graphics g)
    {
        SpriteSet set = spriteSet;
        int p = pieceOffset();
        // Skipping odd hurtTimer values makes the actor flicker every other frame.
        if (p < 0 || (hurtTimer & 1) != 0)
            return;
        // Index of the frame's four bytes in frameBounds and in the set's draw.
        int f = (set.pieces[p] & 0xFF) << 2;
        set.currentPalette = palette;
        // Parentless actors use unscaled piece offsets. Children add the parent's position and
        // scale the offsets by 16 / TILE_SIZE.
        if (parent == null)
        {
            // Screen pixels; mark the map under it for redrawing
            int x = (posX >> 8) + set.pieces[p + 2], y = (posY >> 8) + set.pieces[p + 3];
            set.draw(g, f, x, y, flags | 0x4000);
            SpriteSet.markTiles(x - set.frameBounds[f + 2], y - set.frameBounds[f + 3], set.frameBounds[f] & 0xFF, set.frameBounds[f + 1] & 0xFF);
        }
        else
            set.draw(g, f, (posX + parent.posX >> 8) + set.pieces[p + 2] * 16 / GameCanvas.TILE_SIZE, (posY + parent.posY >> 8) + set.pieces[p + 3] * 16 / GameCanvas.TILE_SIZE, flags);
    }
}
