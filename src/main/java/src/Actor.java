/*
 * Keeps every actor of the map (the player, enemies that route or wander, traps and effects) in
 * one static array and advances all of them each frame through updateAll. Positions are held in
 * fixed point, pixels shifted left by 10, on a grid of 36-pixel tiles, and x, y, col and row are
 * derived from px and py. Behaviour is a numeric state machine: setState changes state and sprite,
 * and canAct reports when an animation has finished. Player contact with other actors goes through
 * handleEvent. Kind 2 actors follow a best-first route over a static node graph whose links come
 * from scanDirection and assignNode, while kind 1 actors wander using tile masks. Much state is
 * static and shared (speed, the timers, the node tables, radar rows and GameScreen fields), so
 * setStage, grid, nodes with allocBuffers, player and actors must be set before updateAll runs.
 */
package src;

/**
 * Game entity (player, enemies, items, traps) with movement, AI and rendering state.
 */
public final class Actor {
    /**
     * Milliseconds played of the current animation; frameAt turns it into frame, canAct compares
     * it with the sprite's duration, and setAnim and most setState cases reset it to 0.
     */
    public int animTimer;
    public int frame;
    /**
     * Row of animSet being played; player values are formed as 16 + dir, 4 + dir, 12 + dir and the
     * like, so dir must be 0..3 whenever one of those is built.
     */
    public int spriteIndex;
    public SpriteSheet animSet;
    public int px; // fixed-point position (pixels << 10)
    public int py;
    /**
     * Pixel position, px and py shifted right by 10; refreshed by syncFromPixels, applyStep,
     * snapToTile and the player movement code.
     */
    public int x;
    public int y;
    /**
     * Tile column and row, x / 36 and y / 36; for example x = 100 gives col 2.
     */
    public int col;
    public int row;
    /**
     * Set by updateVisible; findNearby skips actors with this false, and kinds 3..10 other than 9
     * only update while it is true.
     */
    public boolean onScreen;
    public boolean active;
    public boolean enabled;
    /**
     * Selects behaviour throughout updateAll: 0 is the player, 1 and 2 move and take radar rows,
     * 3..10 other than 9 animate in place, and 20 is skipped by updateAll and findNearby.
     */
    public byte kind;
    /**
     * Direction as canMove's offsets and the movement code use it: 0 up, 1 right, 2 down, 3 left;
     * -1 means no direction.
     */
    private byte dir;
    /**
     * Queued direction from input or the kind 1 wander logic, -1 when nothing is queued; it is
     * copied into dir once the turn can be made.
     */
    private byte nextDir = -1;
    /**
     * Fixed-point distance for this frame: elapsed * speed for the player and elapsed << 6 for
     * kinds 1 and 2, so 40 ms gives 2560 units, 2.5 px, for the latter.
     */
    private int stepSize;
    public int state;
    /**
     * Bits of a grid value that canMove tests when useMask is set; only the kind 1 wander logic
     * passes that flag.
     */
    public int blockMask;
    /**
     * Fixed-point distance left before the next stop; 36864 is one tile (36 << 10) and 18432 half
     * a tile. For the player it can be negative when already past the tile centre.
     */
    private int moveRemain;
    /**
     * Radar marker offset in pixels from the player, written by updateRadar; radarX = -100 means
     * the actor is on screen and gets no marker.
     */
    private int radarX;
    private int radarY;
    public static int radarCount;
    /**
     * One row per kind 1 or kind 2 actor, written in current array order by updateAll: [0] x, [1]
     * y, [2] distance band 0..2; an x of -100 hides the row.
     */
    public static int[][] radar;
    /**
     * Player speed in fixed-point units per millisecond: 81 is about 79 px per second (81 * 1000 /
     * 1024), 115 after a boost pickup and 13 while slowed.
     */
    public static int speed = 81;
    public static boolean passThrough;
    /**
     * Counted down in milliseconds by updateAll; while it is above 1, or passThrough is set,
     * contacts take the bump branch instead of handleEvent.
     */
    public static int shield;
    /**
     * Milliseconds left of the slow set by a kind 10 contact; when it reaches 0 speed goes back to
     * 81, and while positive findNearby ignores kind 10 actors.
     */
    private static int slowTimer;
    /**
     * Player cooldown in milliseconds, 750 after a refused action key and counted down each frame;
     * while positive, contacts take the bump branch and key 8 is ignored.
     */
    private static long delayTimer;
    /**
     * Event type of the last handleEvent call; cleared by the constructor and by the player's
     * setState(0).
     */
    public static int lastEvent;
    /**
     * Point 9 px beside the player on the side it faces horizontally; vertical movement leaves it
     * unchanged.
     */
    public static int trailX;
    public static int trailY;
    /**
     * Countdown for states 10 and 12, set to 2000 ms by setState; only the player's state 12
     * decrements it.
     */
    private static int dazedTimer;
    /**
     * One timer for every frozen actor: each setState(33) restarts it at 10000 ms, and updateAll
     * lowers it once per frame, so all frozen kind 1 and 2 actors thaw together.
     */
    private static int freezeTimer;
    /**
     * Per-node scratch for the route search, sized by allocBuffers: dist sums tile steps, prevNode
     * points each opened node back to the node that opened it, and visited is 0 unseen, 1 open, 2
     * closed.
     */
    public static byte[] dist;
    public static byte[] prevNode;
    public static byte[] visited;
    /**
     * Route state shared by all kind 2 actors: startNode is the player's node, endNode the
     * chaser's, and lastNode the node being walked to; all -1 when no route is held.
     */
    private static byte endNode;
    private static byte startNode;
    private static byte lastNode;
    /**
     * Path graph, one row per node: [estimate, col, row, up, right, down, left], links being node
     * indices or -1. Indices live in bytes, so the table must have no more than 127 rows; the last
     * two rows are spare slots that assignNode moves around.
     */
    public static byte[][] nodes;
    /**
     * All actors; updateAll reorders it by py from sortStart on, so the index of an actor changes
     * between frames.
     */
    public static Actor[] actors;
    public static Actor player;
    /**
     * Its tile is the route's end node and its visibility drives the level 86 hint.
     */
    public static Actor chaser;
    /**
     * Actor caught by a kind 1 or 2 contact; it stays hidden until the player's state 15 effect
     * reaches frame 4, then is re-enabled and the field cleared.
     */
    public static Actor target = null;
    public static int sortStart;
    /**
     * Tile values by [col][row]: the low byte is the tile type, bit 14 (0x4000) marks a switch and
     * bit 15 (0x8000) marks tiles the player has stood on.
     */
    public static int[][] grid;
    public static GameScreen stage;

    /**
     * setState(0) runs while kind and dir still hold their default 0, so it takes the player
     * branch and sets spriteIndex to 16. The static player fields below are reset by every
     * construction, whatever the kind.
     */
    public Actor() {
        setState(0);
        active = true;
        enabled = true;
        dir = 1;
        animTimer = 0;
        frame = 0;
        lastEvent = 0;
        trailX = 0;
        trailY = 0;
        passThrough = false;
        shield = 0;
    }

    /**
     * updateVisible and the pickup flights read the stage's view offsets, so this must run before
     * updateAll.
     */
    public static final void setStage(GameScreen s) {
        stage = s;
    }

    /** checks collisions, AI decisions, animation, and radar positions */
    public static final void updateAll(int elapsed) {
        // Counts radar rows written this frame; only kind 1 and 2 actors that pass the state gate
        // below take a row.
        int nextIndex = 0;
        // sort actors by Y for render order
        for (int k = sortStart + 1; k < actors.length; k++) {
            for (int j = sortStart; j < actors.length - 1; j++) {
                // Bubble sort by fixed-point y, so actors lower on screen end up later and draw on
                // top. Entries before sortStart are never moved. Each pass only swaps neighbours,
                // so no ordering holds beyond what a full set of passes gives.
                if (actors[j].py > actors[j + 1].py) {
                    Actor temp = actors[j];
                    actors[j] = actors[j + 1];
                    actors[j + 1] = temp;
                }
            }
        }

        // Lowered once per frame rather than per actor, since all frozen actors share it.
        if (freezeTimer > 0) {
            freezeTimer -= elapsed;
        }

        for (int n = 0; n < actors.length; n++) {
            Actor a = actors[n];
            if (a.kind == 20) continue;

            // Visibility is refreshed before the gate so onScreen is current even for actors whose
            // update is skipped.
            a.updateVisible();

            // Gate on the screen state: everything is skipped in states 26, 11 and 13; state 25
            // lets only kind 1 through; state 10 lets only the player through; and kinds 1 and 9
            // are skipped in any state of 9 or more other than 20 and 25.
            if (GameScreen.currentState != 26 && (GameScreen.currentState != 25 || a.kind == 1)
                    && GameScreen.currentState != 11 && (a.kind == 0 || GameScreen.currentState != 10)
                    && GameScreen.currentState != 13
                    && (GameScreen.currentState == 20 || a.kind == 0 || GameScreen.currentState < 9
                            || GameScreen.currentState == 25 || a.kind != 1 && a.kind != 9)) {
                // update animation timer
                if (a.kind <= 2 || a.kind == 9 || a.kind == 7 || a.kind == 10) {
                    // Kinds 0, 1, 2, 7, 9 and 10 advance their animation here; other trap kinds
                    // advance it in their own branch while on screen.
                    a.animTimer += elapsed;
                }

                // While a boost runs the player animates half again as fast: 40 ms adds 40 here
                // and another 20 below.
                if (GameScreen.boostTimer > 0 && a.kind == 0)
                    a.animTimer += elapsed >> 1;

                if (a.kind == 0) {
                    // Both timers count milliseconds; the slow ends by putting speed back to 81 on
                    // the frame it crosses zero.
                    if (shield > 0) shield -= elapsed;
                    if (slowTimer > 0 && (slowTimer -= elapsed) <= 0)
                        speed = 81;

                    switch (a.state) {
                        case 0:
                            // Idle sprite 16 + dir, or 18 when no direction is held.
                            a.spriteIndex = 16 + (a.dir != -1 ? a.dir : 2);
                            break;
                        case 2:
                        case 5:
                        case 6:
                        case 10:
                            // States 2, 5, 6 and 10 last until their animation finishes; then the
                            // cooldown is cleared and the player moves again in state 1.
                            if (a.canAct()) {
                                delayTimer = 0L;
                                a.setState(1);
                            }
                            break;
                        case 3:
                            // While stopping, a queued upward turn during horizontal movement
                            // shows sprite 12; otherwise 12 + dir.
                            if (a.nextDir == 0 && a.dir == 1 || a.nextDir == 0 && a.dir == 3)
                                a.spriteIndex = 12;
                            else a.spriteIndex = 12 + a.dir;
                            break;
                        case 7:
                            // Once the state 7 animation has played, the screen moves to state 26.
                            if (a.canAct()) GameScreen.setState((byte) 26);
                            break;
                        case 8:
                            // setState(9) stores state 1 with moveRemain 0, so after the state 8
                            // animation the player walks again.
                            if (a.canAct())
                                a.setState(9);
                            break;
                        case 12:
                            // dazedTimer was set to 2000 ms by setState(12); the player walks
                            // again once it drops below 0.
                            if (dazedTimer >= 0) dazedTimer -= elapsed;
                            if (dazedTimer < 0)
                                a.setState(1);
                            break;
                        case 15:
                            // With no caught actor, the hit animation plays out before sprite 26
                            // and state 16; the cursor is hidden at that point.
                            if (target == null) {
                                if (a.canAct()) {
                                    player.setAnim(26);
                                    a.setState(16);
                                    GameScreen.showCursor = false;
                                }
                            } else {
                                // keep the caught actor hidden until the effect reaches frame 4
                                if (GameScreen.sequenceDone(GameScreen.fxSprites, 4, player.animTimer)) {
                                    target.active = true;
                                    target.enabled = true;
                                    target = null;
                                    player.setAnim(26);
                                    a.setState(16);
                                }
                            }
                            break;
                        case 16:
                            // Requests screen state 10 every frame until the screen is in 10 or
                            // 20.
                            if (GameScreen.currentState != 20 && GameScreen.currentState != 10)
                                GameScreen.setState((byte) 10);
                            break;
                        default:
                            if (a.dir == -1) {
                                a.spriteIndex = 16;
                            } else {
                                a.spriteIndex = a.dir;
                            }
                            break;
                    }
                } else if (a.kind == 1) {
                    // Kind 1 facing sprites are 8 + dir, or 22 + dir in state 30; in state 33 the
                    // sprite from setState is kept. State 31 waits for its effect animation, then
                    // setState(32) restores the sprite set and setState(33) freezes the actor.
                    if (a.state != 31) {
                        if (a.state != 33) {
                            if (a.state == 30) {
                                a.spriteIndex = 8 + a.dir + 14;
                            } else {
                                a.spriteIndex = 8 + a.dir;
                            }
                        }
                    } else if (a.canAct()) {
                        a.setState(32);
                        a.setState(33);
                    }
                } else if (a.kind == 9) {
                    // Sprite 1 when facing left, 2 for any other direction.
                    if (a.dir == 3)
                        a.spriteIndex = 1;
                    else
                        a.spriteIndex = 2;
                } else if (a.kind == 2) {
                    if (a.state == 31) {
                        if (a.canAct()) {
                            a.setState(32);
                            a.setState(33);
                        }
                    } else {
                        if (a.dir != -1) {
                            // a2 is any actor within three tiles ahead; only when it is the player
                            // does the 4 + dir sprite show.
                            Actor a2 = a.findNearby(a.dir, 3);
                            if (a.state != 33) {
                                if (a.state == 30)
                                    a.spriteIndex = 0 + a.dir + 12;
                                else if (a2 != null && a2.kind == 0)
                                    a.spriteIndex = 4 + a.dir;
                                else
                                    a.spriteIndex = 0 + a.dir;
                            }
                        } else a.spriteIndex = 12;
                    }
                }
                a.updateVisible();
                // The player keeps animating in states 15 and 16 even while inactive.
                if (a.active || (a.kind == 0 &&
                        (a.state == 16 || a.state == 15)))
                    a.frame = a.animSet.frameAt(a.spriteIndex, a.animTimer);
                if (a.active) {
                    // Player movement
                    if ((a.kind == 0) && (GameScreen.currentState != 20)) {

                        // Input and movement are skipped in states 7, 8, 15 and 16.
                        if (a.state != 7 && a.state != 8 && a.state != 16 && a.state != 15) {

                            // read player input
                            if (1 == GameScreen.inputKey) {
                                a.nextDir = 0;
                            } else if (6 == GameScreen.inputKey) {
                                a.nextDir = 2;
                            } else if (5 == GameScreen.inputKey) {
                                a.nextDir = 1;
                            } else if (2 == GameScreen.inputKey) {
                                a.nextDir = 3;
                            } else if (8 == GameScreen.inputKey && a.state != 0 && a.state != 2
                                    && delayTimer == 0L && a.state != 12) {
                                if (a.findNearby(a.dir, 2) == null) {
                                    a.setState(2);
                                } else {
                                    delayTimer = 750L;
                                }
                                GameScreen.inputKey = 0;
                            }

                            if (delayTimer > 0L) delayTimer -= elapsed;
                            else delayTimer = 0L;

                            // update player position
                            a.stepSize = elapsed * speed;
                            // From idle, the queued direction is taken only when canMove reports
                            // the neighbouring tile open (false).
                            if (a.nextDir != -1 && a.state == 0) {
                                a.moveRemain = 0;
                                // start moving if the way is free
                                if (!a.canMove(-1, 0, a.nextDir, 1, false)) {
                                    a.state = 1;
                                    a.dir = a.nextDir;
                                    a.nextDir = -1;
                                }
                            } else if (a.state == 1 || a.state == 2 || a.state == 5 || a.state == 10) {
                                // calculate perpendicular directions
                                byte dir3 = (byte) ((a.dir + 1) & 3);
                                byte dir4 = (byte) ((a.dir + 3) & 3);

                                if (a.nextDir == a.dir)
                                    a.nextDir = -1;

                                // If the queued tile is open: a reversal (not a quarter turn)
                                // happens at once, while a quarter turn first finishes the way to
                                // the current tile centre in state 3 and turns there. Otherwise a
                                // blocked tile ahead stops the player at this centre, and a
                                // blocked tile two ahead lets it run one tile further (36864
                                // units).
                                if (a.nextDir != -1 && !a.canMove(a.dir, 0, a.nextDir, 1, false)) {
                                    if (a.nextDir != dir3 && a.nextDir != dir4) {
                                        a.dir = a.nextDir;
                                        a.nextDir = -1;
                                        a.moveRemain = 0;
                                    } else {
                                        a.resetMoveRemain();
                                        if (a.moveRemain >= 0) {
                                            a.setState(3);
                                        }
                                    }
                                } else if (a.canMove(a.dir, 1, -1, 0, false)) {
                                    a.resetMoveRemain();
                                } else if (a.canMove(a.dir, 2, -1, 0, false)) {
                                    a.resetMoveRemain();
                                    a.moveRemain += 36864;
                                }

                                // Within 27 px (27648 units) of the stop, state 3 starts so the
                                // stopping sprite plays; for example 10 px before the centre
                                // leaves 10240.
                                if (a.moveRemain != 0 && a.moveRemain < 27648) {
                                    a.setState(3);
                                }
                            }

                            // Arrived at the stop: a queued turn that is still blocked is dropped,
                            // then the player idles or sets off in the queued direction.
                            if ((a.state == 3 || a.state == 12) && a.moveRemain <= 0) {
                                if (a.moveRemain == 0 && a.nextDir != -1 &&
                                        a.canMove(a.dir, 0, a.nextDir, 1, false))
                                    a.nextDir = -1;
                                if (a.nextDir == -1) {
                                    a.setState(0);
                                } else {
                                    a.moveRemain = 0;
                                    a.state = 1;
                                    a.dir = a.nextDir;
                                    a.nextDir = -1;
                                }
                            }

                            // The new position is built in x2 and y2 so the centre-line pull and
                            // the step both apply before px and py change.
                            int x2 = a.px;
                            int y2 = a.py;

                            if (a.state != 0 && a.dir != -1) {
                                // moveRemain caps the step so the player halts exactly on the
                                // target point.
                                if (a.moveRemain > 0) {
                                    if (a.moveRemain < a.stepSize)
                                        a.stepSize = a.moveRemain;
                                    a.moveRemain -= a.stepSize;
                                }
                                // pull the player back onto the centre line of the tile
                                if ((a.dir & 1) != 0) {
                                    // The pull is the offset from the centre line, clamped to one
                                    // step: moving right 3 px below centre gives pushAmount 3072,
                                    // under a 3240 step, so y2 drops by 3072 and the player is
                                    // centred; at 5 px (5120) only 3240 is removed.
                                    int pushAmount = (a.y - (a.row * 36 + 18)) << 10;
                                    y2 -= pushAmount >= a.stepSize ? a.stepSize :
                                            pushAmount + a.stepSize < 0 ? -a.stepSize : pushAmount;
                                } else {
                                    int pushAmount = (a.x - (a.col * 36 + 18)) << 10;
                                    x2 -= pushAmount >= a.stepSize ? a.stepSize :
                                            pushAmount + a.stepSize < 0 ? -a.stepSize : pushAmount;
                                }

                                if (a.dir == 0) {
                                    y2 -= a.stepSize;
                                } else if (a.dir == 2) {
                                    y2 += a.stepSize;
                                } else if (a.dir == 3) {
                                    x2 -= a.stepSize;
                                } else if (a.dir == 1) {
                                    x2 += a.stepSize;
                                }
                            }

                            // new player location
                            if (a.state != 0) {
                                // Pixel and tile coordinates are derived from the fixed-point
                                // result in the same way syncFromPixels does.
                                a.px = x2;
                                a.py = y2;
                                a.x = a.px >> 10;
                                a.y = a.py >> 10;
                                a.col = a.x / 36;
                                a.row = a.y / 36;

                                // keep player inside the map
                                if (a.col < 0 || a.col > GameScreen.mapWidth - 1) {
                                    // snapToTile recentres both axes, so the other coordinate also
                                    // jumps to its tile centre.
                                    a.col = a.col <= 0 ? 0 : GameScreen.mapWidth - 1;
                                    a.snapToTile();
                                }
                                if (a.row < 0 || a.row > GameScreen.mapHeight - 1) {
                                    a.row = a.row <= 0 ? 0 : GameScreen.mapHeight - 1;
                                    a.snapToTile();
                                }
                            }

                            // process collisions with other actors
                            if (delayTimer <= 0L && !passThrough && shield <= 1) {
                                Actor a2;
                                // Contacts use a point test (range 0) and are skipped while the
                                // player is in state 2, 5 or 10.
                                if (a.state != 10 && a.state != 5 && a.state != 2
                                        && (a2 = a.findNearby(a.dir, 0)) != null) {
                                    // While GameScreen.stunTimer runs, touching kind 1 or 2
                                    // actors freezes them instead of triggering a contact event.
                                    if (GameScreen.stunTimer <= 0) {
                                        // Kind 1 actors count only in their state 1; any other
                                        // kind reaches handleEvent with its kind as the event
                                        // type.
                                        if (a2.kind != 1 || a2.state == 1 || a2.kind == 2 && a2.state >= 30 && a2.state <= 33) {
                                            a.handleEvent(a2.kind, a2);
                                        }
                                    } else if ((a2.kind == 1 || a2.kind == 2) && a2.state != 31) {
                                        a2.setState(33);
                                    }
                                }
                            } else if (a.state != 0 && a.state != 3 && a.state != 10 && a.state != 5
                                    && a.state != 7 && a.state != 8 && a.state != 9) {
                                Actor a2 = a.findNearby(a.dir, 1);
                                if (a2 != null) {
                                    a.setState(5);
                                    delayTimer = 0L;
                                    switch (a2.kind) {
                                        case 2:
                                        case 3:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 10:
                                            a.setState(5);
                                            break;
                                        case 4:
                                            a.setState(10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // player ran into a wall of type 11
                                if (a.dir != -1 && a.col > 0 && a.col + 1 < GameScreen.mapWidth
                                        && (grid[a.col + (a.dir & 1) * (2 - a.dir)][a.row
                                                + (~a.dir & 1) * (a.dir - 1)] & 0xff) == 11) {
                                    // The grid index uses canMove's offsets, so the tested tile is
                                    // the neighbour in the facing direction; the col checks keep
                                    // that index inside the map.
                                    a.setState(5);
                                }
                            }
                            // An upward request from the tile directly below the home tile, while
                            // the door is open, switches the screen to state 12.
                            if (GameScreen.doorOpen && a.nextDir == 0 && a.row - 1 == GameScreen.homeRow
                                    && a.col == GameScreen.homeCol) {
                                GameScreen.setState((byte) 12);
                            }

                            // pick up the item under the player
                            int tileCol = player.x / 36;
                            int tileRow = player.y / 36;
                            int playerSurface = grid[tileCol][tileRow] & 0xff;
                            switch (playerSurface) {
                                case 65:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
                                    GameScreen.bonusPoints++;
                                    // Taking the last cheese scrolls the view to the player and
                                    // clears cheeseSeen, which shows its hint.
                                    if (--GameScreen.mapScore == 0) {
                                        GameScreen.setScrollTarget(player.col, player.row);
                                        GameScreen.cheeseSeen = false;
                                    }
                                    break;
                                case 66:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
                                    // A 10000 ms boost at speed 115, about 112 px per second.
                                    GameScreen.boostTimer = 10000;
                                    speed = 115;
                                    break;
                                case 67:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
                                    // The pickup flies from the player's view-relative position to
                                    // (20, 20) px, 20480 being 20 << 10, over 1000 ms; the pending
                                    // action (3 here, 4 for tile 68) is kept until it is applied,
                                    // and handleEvent applies it at once if the player is hit.
                                    GameScreen.startMove(player.x - stage.viewOffsetX << 10, player.y - stage.viewOffsetY << 10,
                                            20480L, 20480L, 1000L, false);
                                    GameScreen.pendingAction = 3;
                                    break;
                                case 68:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
                                    GameScreen.startMove(player.x - stage.viewOffsetX << 10, player.y - stage.viewOffsetY << 10,
                                            20480L, 20480L, 1000L, false);
                                    GameScreen.pendingAction = 4;
                                    break;
                                case 69:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
                                    // This pickup flies to the top right, left of the width of the
                                    // " x 99 " text, and takes 10 off mapScore, reaching the same
                                    // all-collected path as the cheese at 0.
                                    GameScreen.startMove(player.x - stage.viewOffsetX << 10, player.y - stage.viewOffsetY << 10,
                                            GameResources.screenWidth - 20 - GameResources.stringWidth(" x 99 ") << 10,
                                            20480L, 1000L, false);
                                    GameScreen.pendingAction = 5;
                                    if ((GameScreen.mapScore -= 10) == 0) {
                                        GameScreen.setScrollTarget(player.col, player.row);
                                        GameScreen.cheeseSeen = false;
                                    }
                                    break;
                                case 70:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
                                    // Collected by clearing the tile and switching the screen to
                                    // state 25.
                                    GameScreen.setState((byte) 25);
                                    break;
                                case 71:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
                                    // For 15000 ms contacts with kind 1 and 2 actors freeze them
                                    // instead of calling handleEvent; the view scrolls to the
                                    // player's row and the hint flags are reset.
                                    GameScreen.stunTimer = 15000;
                                    GameScreen.scrollTargetRow = a.row;
                                    GameScreen.hintTimer = 0;
                                    GameScreen.markAllSeen();
                                    GameScreen.freezeSeen = false;
                                    break;
                                case 72:
                                case 73:
                                case 74:
                                case 75:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
                                    GameScreen.startMove(player.x - stage.viewOffsetX << 10, player.y - stage.viewOffsetY << 10,
                                            GameResources.screenWidth - (GameScreen.chestSprites[4].widths[0] << 1) << 10,
                                            GameResources.screenHeight - GameCanvas.barHeight << 10,
                                            1000L, false);
                                    // Tiles 72..75 give pending actions 10..13 (for example 74
                                    // gives 12) and also make this tile the checkpoint.
                                    GameScreen.pendingAction = playerSurface - 72 + 10;
                                    a.setCheckpoint();
                                    break;
                                default:
                                    break;
                            }
                            int tile;
                            // Tile under the player after moving: 76 starts state 7 only when
                            // moving right and 77 only when moving left; 78 stores a checkpoint.
                            switch (tile = grid[a.col][a.row] & 0xff) {
                                case 76:
                                case 77:
                                    if (tile == 77 && a.dir == 3 || tile == 76 && a.dir == 1) {
                                        a.setState(7);
                                    }
                                    break;
                                case 78:
                                    a.setCheckpoint();
                                    break;
                                default:
                                    break;
                            }
                            // collide with switch
                            if (GameResources.gameMode != 0 && (grid[a.col][a.row] >> 14 & 1) > 0) {
                                // Clearing bit 14 first makes each switch fire once.
                                GameScreen.tiles[a.col][a.row] &= ~0x4000;
                                GameScreen.hintTimer = 0;
                                GameScreen.markAllSeen();
                                GameScreen.switchSeen = false;
                                GameScreen.scrollTargetRow = a.row;
                                int oldTile = grid[a.col][a.row] & 0xff;
                                GameScreen.tiles[a.col][a.row] &= ~0xff;
                                // Tile types 1..16 change the tiles above and below: a neighbour
                                // of type 1..3 becomes 28 (0x1c), and when the lower one changes
                                // the tile two below becomes 8. Other types rewrite the left and
                                // right neighbours as 17 and 18 (after 19, 24 or 27) or as 22 and
                                // 23.
                                if (oldTile >= 1 && oldTile <= 16) {
                                    int nextTile;
                                    if ((nextTile = GameScreen.tiles[a.col][a.row + 1] & 0xff) >= 1 && nextTile <= 3) {
                                        GameScreen.tiles[a.col][a.row + 1] &= ~0xff;
                                        GameScreen.tiles[a.col][a.row + 1] |= 0x1c;
                                        GameScreen.tiles[a.col][a.row + 2] &= ~0xff;
                                        GameScreen.tiles[a.col][a.row + 2] |= 8;
                                    }
                                    if ((nextTile = GameScreen.tiles[a.col][a.row - 1] & 0xff) >= 1 && nextTile <= 3) {
                                        GameScreen.tiles[a.col][a.row - 1] &= ~0xff;
                                        GameScreen.tiles[a.col][a.row - 1] |= 0x1c;
                                    }
                                } else {
                                    GameScreen.tiles[a.col - 1][a.row] &= ~0xff;
                                    GameScreen.tiles[a.col + 1][a.row] &= ~0xff;
                                    int newTile = 22;
                                    if (oldTile == 19 || oldTile == 24 || oldTile == 27) {
                                        newTile = 17;
                                    }
                                    GameScreen.tiles[a.col - 1][a.row] |= newTile;
                                    GameScreen.tiles[a.col + 1][a.row] |= newTile + 1;
                                }
                            }
                            if (a.dir == 3) {
                                trailX = a.x - 9;
                                trailY = a.y;
                            } else if (a.dir == 1) {
                                trailX = a.x + 9;
                                trailY = a.y;
                            }
                            // Marks each tile the player has stood on with bit 15.
                            GameScreen.tiles[a.col][a.row] |= 0x8000;
                        }
                    } else if (a.kind != 1 && a.kind != 9 || GameScreen.currentState == 20) {
                        // Kinds 3..10 other than 9 only update while on screen.
                        if (a.kind >= 3 && a.kind <= 10 && a.kind != 9 && a.onScreen) {

                            a.animTimer += elapsed;

                            if (a.state == 0 || a.canAct()) {
                                // All kinds 3..10 switch to state 35 when the player is
                                // within 3 columns on the same row.
                                if (Math.abs(a.col - player.col) < 4 &&
                                        a.row == player.row) {
                                    a.setState(35);
                                } else if (a.canAct()) {
                                    a.setState(0);
                                }
                            }

                            // Overlap of two 18-pixel boxes around player and actor; state 36
                            // restarts only once its own animation has finished, so standing on
                            // the actor does not restart it every frame.
                            if (player.x + 9 >= a.x - 9 && player.x - 9 <= a.x + 9 &&
                                    player.y + 9 >= a.y - 9 && player.y - 9 <= a.y + 9
                                    && (a.state != 36 || a.state == 36 && a.canAct())) {
                                a.setState(36);
                            }
                        } else if (a.kind == 2) {

                            // One-off hint on level 86 in game mode 0: scroll to the chaser
                            // once it is on screen.
                            if (GameResources.gameMode == 0 && !GameResources.introSeen &&
                                    GameScreen.screenCode == 86 && chaser.onScreen) {
                                GameScreen.itemTotal = 1;
                                GameScreen.itemCells[0] = chaser.row * GameScreen.mapWidth + chaser.col;
                                GameScreen.startIntroPhase((byte) 4);
                                GameScreen.startPathMove();
                            }

                            // Radar offset is computed before the move, from this frame's starting
                            // position.
                            a.updateRadar();

                            // A frozen actor waits in state 33 for the shared freezeTimer;
                            // otherwise a new leg is planned only after the previous one is
                            // finished (moveRemain 0).
                            if (a.state != 31) {
                                if (a.state == 33) {
                                    if (freezeTimer <= 0)
                                        a.state = 0;
                                } else {
                                    if (a.moveRemain == 0) {
                                        byte nextNode = -1;
                                        planRoute:
                                        {
                                            // Routing runs while the screen is in state 1 with
                                            // this actor on screen, or in state 7; in any other
                                            // state the route is dropped and the actor wanders.
                                            if (GameScreen.currentState == 1 && a.onScreen ||
                                                    GameScreen.currentState == 7) {
                                                // A new route is searched only when the previous one
                                                // has been used up (lastNode back at startNode).
                                                // Otherwise the current path is followed.
                                                if (lastNode == startNode) {
                                                    // Player states 7, 8, 15 and 16 suspend the search,
                                                    // and the actor wanders instead.
                                                    if (player.state != 7 && player.state != 8 &&
                                                            player.state != 16 && player.state != 15) {
                                                        // The two spare nodes at the end of the table are
                                                        // reused as temporary graph nodes for the player and
                                                        // chaser positions.
                                                        startNode = a.assignNode((byte) (nodes.length - 2), player.col, player.row);
                                                        endNode = a.assignNode((byte) (nodes.length - 1), chaser.col, chaser.row);
                                                        int found;
                                                        search:
                                                        {
                                                            // When player and chaser share a node there is
                                                            // nothing to search and the actor wanders.
                                                            if (startNode != endNode) {
                                                                // heuristic: distance to both ends
                                                                for (int a1 = 0; a1 < nodes.length; a1++) {
                                                                    // The estimate is the Manhattan distance to the
                                                                    // chaser plus the distance to the player, stored
                                                                    // in byte slot 0, so large maps can overflow it.
                                                                    int delta = nodes[a1][1] - chaser.col;
                                                                    // For example a node at (5, 2) with the chaser at
                                                                    // (1, 2) and the player at (5, 6) scores 4 + 0 + 0 +
                                                                    // 4 = 8.
                                                                    nodes[a1][0] = (byte) (delta >= 0 ? delta : -delta);
                                                                    delta = nodes[a1][2] - chaser.row;
                                                                    nodes[a1][0] += (byte) (delta >= 0 ? delta : -delta);
                                                                    delta = nodes[a1][1] - player.col;
                                                                    nodes[a1][0] += (byte) (delta >= 0 ? delta : -delta);
                                                                    delta = nodes[a1][2] - player.row;
                                                                    nodes[a1][0] += (byte) (delta >= 0 ? delta : -delta);
                                                                }

                                                                for (int a1 = 0; a1 < nodes.length; a1++) {
                                                                    dist[a1] = 0;
                                                                    // Only the player's node starts open; every other
                                                                    // node starts unseen.
                                                                    visited[a1] = (byte) (a1 == startNode ? 1 : 0);
                                                                }

                                                                // Best-first search: each pass closes the open node
                                                                // with the smallest estimate and opens its unseen
                                                                // neighbours, until the chaser's node has been
                                                                // opened or no open node remains.
                                                                int reached = 0;
                                                                do {
                                                                    // find open node with the lowest estimate
                                                                    int best = 255;
                                                                    byte current = -1;
                                                                    for (byte node = 0; node < nodes.length; node++) {
                                                                        if (visited[node] == 1 && nodes[node][0] < best) {
                                                                            best = nodes[node][0];
                                                                            current = node;
                                                                        }
                                                                    }
                                                                    // no moves found
                                                                    if (current < 0 || visited[current] != 1) {
                                                                        found = 0;
                                                                        break search;
                                                                    }

                                                                    // open the linked nodes
                                                                    for (int link = 3; link < 7; link++) {
                                                                        byte child;
                                                                        if ((child = nodes[current][link]) != -1 && visited[child] == 0) {
                                                                            dist[child] = dist[current];
                                                                            int delta = nodes[child][1] - nodes[current][1];
                                                                            dist[child] += (byte) (delta > 0 ? delta : -delta);
                                                                            delta = nodes[child][2] - nodes[current][2];
                                                                            dist[child] += (byte) (delta > 0 ? delta : -delta);
                                                                            visited[child] = 1;
                                                                            // prevNode is followed back from the end to the
                                                                            // start, so the chaser moves from its own
                                                                            // node towards the player's node.
                                                                            prevNode[child] = current;
                                                                            if (child == endNode) {
                                                                                reached = 1;
                                                                            }
                                                                        }
                                                                    }

                                                                    visited[current] = 2;
                                                                } while (reached == 0);
                                                                // Walking starts at the chaser's node; each leg
                                                                // takes one prevNode step toward the player.
                                                                lastNode = endNode;
                                                                found = reached;
                                                            } else {
                                                                found = 0;
                                                            }
                                                        }
                                                        if (found != 0) {
                                                            a.state = 21;
                                                            break planRoute;
                                                        }
                                                    }

                                                    // No route: the shared route is dropped so the next
                                                    // leg searches again, and this leg wanders.
                                                    a.state = 20;
                                                    startNode = -1;
                                                    endNode = -1;
                                                    lastNode = -1;
                                                } else {
                                                    // keep following the found path
                                                    a.state = 21;
                                                }
                                            } else {
                                                a.state = 20;
                                                startNode = -1;
                                                endNode = -1;
                                                lastNode = -1;
                                            }
                                        }

                                        // Each leg advances lastNode one link toward startNode;
                                        // once it equals startNode, the next leg runs a new
                                        // search.
                                        if (a.state == 21 && lastNode >= 0) {
                                            nextNode = lastNode = prevNode[lastNode];
                                        } else if (a.state == 20) {
                                            // Counts open directions around the actor (canMove
                                            // false) to pick among them.
                                            int freeCount = 0;
                                            for (int d = 0; d < 4; d++) {
                                                if (!a.canMove(d, 1, -1, 0, false))
                                                    freeCount++;
                                            }

                                            // choose random free direction
                                            int pick = (byte) (System.currentTimeMillis() % freeCount);
                                            int turn;
                                            // Finds the pick-th free direction. turn ends one past it,
                                            // hence the -1 below.
                                            for (turn = 0; turn <= 4 && pick >= 0; turn++) {
                                                if (!a.canMove(turn, 1, -1, 0, false))
                                                    pick--;
                                            }

                                            a.dir = (byte) (turn - 1);
                                            // The player's spare slot is reused for the actor's
                                            // own tile, then the chosen direction is scanned for
                                            // the next node; -1 means the scan met a stopping tile
                                            // or the edge first.
                                            byte node = a.assignNode((byte) (nodes.length - 2), a.col, a.row);
                                            if (a.dir == 0) {
                                                nextNode = scanDirection(node, 2, GameScreen.mapHeight, -1);
                                            } else if (a.dir == 1) {
                                                nextNode = scanDirection(node, 1, GameScreen.mapWidth, 1);
                                            } else if (a.dir == 2) {
                                                nextNode = scanDirection(node, 2, GameScreen.mapHeight, 1);
                                            } else {
                                                nextNode = scanDirection(node, 1, GameScreen.mapWidth, -1);
                                            }
                                        }

                                        // A leg is straight along a row or column to the next
                                        // node: for example moving down from row 3 to a node at
                                        // row 5 gives 2 * 36864 = 73728, adjusted by the offset of
                                        // py from this tile's centre. A node on neither line
                                        // leaves moveRemain unchanged.
                                        if (nextNode >= 0) {
                                            if (a.col == nodes[nextNode][1]) {
                                                if (a.row > nodes[nextNode][2]) {
                                                    a.dir = 0;
                                                    a.moveRemain = (a.row - nodes[nextNode][2]) * 36864;
                                                } else {
                                                    a.dir = 2;
                                                    a.moveRemain = (nodes[nextNode][2] - a.row) * 36864;
                                                }
                                                a.moveRemain += a.row * 36864 + 18432 - a.py;
                                            } else if (a.row == nodes[nextNode][2]) {
                                                if (a.col < nodes[nextNode][1]) {
                                                    a.dir = 1;
                                                    a.moveRemain = (nodes[nextNode][1] - a.col) * 36864;
                                                } else {
                                                    a.dir = 3;
                                                    a.moveRemain = (a.col - nodes[nextNode][1]) * 36864;
                                                }
                                                a.moveRemain += a.col * 36864 + 18432 - a.px;
                                            }
                                        } else {
                                            a.moveRemain = 0;
                                        }
                                    }
                                    if (a.dir != -1) {
                                        // 64 units per millisecond is 62.5 px per second;
                                        // applyStep clamps to moveRemain, and reaching 0 returns
                                        // to state 0 to plan the next leg.
                                        a.stepSize = elapsed << 6;
                                        a.applyStep();
                                        if (a.moveRemain == 0)
                                            a.state = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        // Kind 1 actors, and kind 9 only while the screen is in state 20, take
                        // this branch.
                        a.updateRadar();

                        // only chase while near the player
                        if (a.distanceTo(player) <= GameResources.screenHeight && a.state != 31) {
                            // Frozen actors wait for the shared freezeTimer before walking again.
                            if (a.state == 33) {
                                if (freezeTimer <= 0)
                                    a.state = 0;
                            } else if (a.state == 0) {
                                // pick the next direction
                                byte left = (byte) ((a.dir + 1) & 3);
                                byte right = (byte) ((a.dir + 3) & 3);
                                boolean leftFree = !a.canMove(left, 1, 0, 0, true);
                                boolean rightFree = !a.canMove(right, 1, 0, 0, true);
                                // With useMask a side counts as open when canMove returns false.
                                // Preference: if both sides are open go straight when possible,
                                // else left; otherwise the one open side; otherwise straight;
                                // otherwise reverse.
                                if (leftFree && rightFree)
                                    if (!a.canMove(a.dir, 1, 0, 0, true))
                                        a.nextDir = a.dir;
                                    else a.nextDir = left;
                                else if (leftFree)
                                    a.nextDir = left;
                                else if (rightFree)
                                    a.nextDir = right;
                                else if (!a.canMove(a.dir, 1, 0, 0, true))
                                    a.nextDir = a.dir;
                                else
                                    a.nextDir = (byte) ((a.dir + 2) & 3);

                                // Distance is taken for the direction held before the turn: right
                                // or down to the next tile's centre, otherwise the offset from
                                // this tile's centre on both axes. A zero result, already centred,
                                // becomes one full tile.
                                if (a.dir == 1) {
                                    a.moveRemain = ((a.col + 1) * 36 + 18 << 10) - a.px;
                                } else if (a.dir == 2) {
                                    a.moveRemain = ((a.row + 1) * 36 + 18 << 10) - a.py;
                                } else {
                                    a.moveRemain = a.px - (a.col * 36 + 18 << 10) + (a.py - (a.row * 36 + 18 << 10));
                                }
                                if (a.moveRemain == 0)
                                    a.moveRemain = 36864;
                                a.state = 1;
                                a.dir = a.nextDir;
                            } else if (a.state == 1) {
                                a.stepSize = elapsed << 6;
                                a.applyStep();
                                if (a.moveRemain == 0)
                                    a.state = 0;
                            }
                        }
                    }
                }

                // set radar positions
                if ((a.kind == 1) || (a.kind == 2)) {
                    radar[nextIndex][0] = a.radarX;
                    radar[nextIndex][1] = a.radarY;
                    int distance;
                    // Bands by pixel distance: under 180 (5 tiles) is 0, under 252 (7 tiles) is 1,
                    // up to 288 (8 tiles) is 2; beyond that or inactive the row is hidden with x =
                    // -100.
                    if ((distance = player.distanceTo(a)) <= 288 && a.active) {
                        if (distance < 180) {
                            radar[nextIndex][2] = 0;
                        } else if (distance < 252) {
                            radar[nextIndex][2] = 1;
                        } else {
                            radar[nextIndex][2] = 2;
                        }
                    } else {
                        radar[nextIndex][0] = -100;
                    }
                    ++nextIndex;
                }
            }
        }
    }

    public final int distanceTo(Actor another) {
        // Pixel distance between the two actors' x and y, as GameResources.distance computes it.
        return GameResources.distance(x, y, another.x, another.y);
    }

    /**
     * Walks from a path node along one axis and returns the first node met, or -1 at a wall or the map edge.
     */
    static byte scanDirection(int index, int dir, int max, int delta) {
        byte found = -1;
        // dir is the node slot that changes: 1 walks columns at the node's fixed row, 2 walks rows
        // at its fixed column; delta gives the sign and max the map size on that axis.
        byte fixed = nodes[index][(dir == 1) ? 2 : 1];

        for (int pos = nodes[index][dir] + delta; (pos >= 0) && (pos < max); pos += delta) {
            int tileCol = (dir == 1) ? pos : fixed;
            int tileRow = (dir == 1) ? fixed : pos;

            // found holds the node index at the current tile, so a stop at a tile with no node
            // returns -1.
            found = Actor.indexOfNode(tileCol, tileRow);

            // node (or wall) reached
            if (GameScreen.isWalkable(grid[tileCol][tileRow], false) ||
                    found >= 0)
                break;
        }
        return found;
    }

    /**
     * Linear search by tile; the first matching row is returned, -1 when none matches.
     */
    private static byte indexOfNode(int col, int row) {
        byte i = 0;
        while (i < nodes.length)
            if (nodes[i][1] == col && nodes[i][2] == row)
                break;
            else ++i;
        if (i >= nodes.length)
            return -1;
        return i;
    }

    /**
     * Places a node at (x, y) for the route code. The spare slot is first unlinked from its old
     * neighbours; if a permanent node already lies at (x, y) that node is reused and its links
     * refreshed, otherwise the spare slot takes the tile and its neighbours are pointed at it.
     * Returns the index used.
     */
    private byte assignNode(byte node, int x, int y) {
        byte result = node;
        // unlink node
        if (nodes[result][3] != -1) nodes[nodes[result][3]][5] = nodes[result][5];
        if (nodes[result][4] != -1) nodes[nodes[result][4]][6] = nodes[result][6];
        if (nodes[result][5] != -1) nodes[nodes[result][5]][3] = nodes[result][3];
        if (nodes[result][6] != -1) nodes[nodes[result][6]][4] = nodes[result][4];

        // prepare
        for (int i = 0; i < 7; i++) nodes[result][i] = -1;
        result = Actor.indexOfNode(x, y);
        if (result == -1) result = node;
        // Estimate stays -1 until the next search writes it.
        nodes[result][0] = -1;
        nodes[result][1] = (byte) x;
        nodes[result][2] = (byte) y;
        // Link slots 3..6 are found by scanning up, right, down and left from the node's own tile.
        nodes[result][3] = scanDirection(result, 2, GameScreen.mapHeight, -1);
        nodes[result][4] = scanDirection(result, 1, GameScreen.mapWidth, 1);
        nodes[result][5] = scanDirection(result, 2, GameScreen.mapHeight, 1);
        nodes[result][6] = scanDirection(result, 1, GameScreen.mapWidth, -1);
        // link branches
        if (result == node) {
            if (nodes[node][3] != -1) nodes[nodes[node][3]][5] = node;
            if (nodes[node][4] != -1) nodes[nodes[node][4]][6] = node;
            if (nodes[node][5] != -1) nodes[nodes[node][5]][3] = node;
            if (nodes[node][6] != -1) nodes[nodes[node][6]][4] = node;
        }
        return result;
    }

    public static final void allocBuffers() {
        // Must run after nodes is set and again if its length changes, since the search indexes
        // these by node.
        dist = new byte[nodes.length];
        prevNode = new byte[nodes.length];
        visited = new byte[nodes.length];
    }

    /**
     * Moves one step in the current direction and updates pixel and tile coordinates.
     */
    private void applyStep() {
        // Stepping is capped by moveRemain, so a leg ends exactly on its target and leaves
        // moveRemain at 0.
        if (moveRemain < stepSize)
            stepSize = moveRemain;
        moveRemain -= stepSize;
        if (dir == 0) {
            py -= stepSize;
        } else if (dir == 2) {
            py += stepSize;
        } else if (dir == 3) {
            px -= stepSize;
        } else if (dir == 1) {
            px += stepSize;
        }
        x = px >> 10;
        y = py >> 10;
        col = x / 36;
        row = y / 36;
    }

    /**
     * Computes this actor's radar position relative to the player.
     */
    private final void updateRadar() {
        // Offsets from the player in fixed point; positive dx means the actor is to the right.
        int dx = px - player.px;
        int dy = py - player.py;
        boolean horizontal = false;

        if (onScreen) {
            radarX = -100;
            return;
        }
        long projY;
        long projX;
        // The offset is scaled so the longer axis lands on the radar limit (centerY - 5 or centerX
        // - 1). For example dx 100 px and dy 400 px with centerY 160: projY is 155 << 10, the
        // ratio 1000 * 158720 / 409600 is 387, and projX is 102400 * 387 / 1000 = 39628, 38 px.
        if (Math.abs(dy) > Math.abs(dx)) {
            projY = GameResources.centerY - 5 << 10;
            projX = dx * (1000L * projY / Math.abs(dy)) / 1000L;
        } else {
            horizontal = true;
            projX = GameResources.centerX - 1 << 10;
            projY = dy * (1000L * projX / Math.abs(dx)) / 1000L;
        }
        // On the longer axis the projection equals the limit, so the test fails and the raw offset
        // dx or dy is kept there; the other axis takes the scaled value when it is below the
        // limit.
        if (GameResources.centerX - 1 << 10 > projX)
            radarX = (int) projX >> 10;
        else
            radarX = dx >> 10;

        if (GameResources.centerY - 5 << 10 > projY)
            radarY = (int) projY >> 10;
        else
            radarY = dy >> 10;

        // On non-square screens the vertical marker offset of a horizontal projection is scaled by
        // height over width, for example by 240 / 320.
        if (horizontal && GameResources.screenHeight != GameResources.screenWidth) {
            radarY = radarY * GameResources.screenHeight / GameResources.screenWidth;
        }
    }

    /**
     * Handles the player touching another actor.
     */
    public final void handleEvent(int type, Actor other) {
        // Markers start hidden at -100 and are placed at the player only by the cases below that
        // set them.
        GameScreen.markerX = -100;
        GameScreen.markerY = -100;
        // Type 7 stuns the player into state 12 and slides it on via resetMoveRemain; no life is
        // lost and no hit state follows.
        if (type == 7) {
            player.setState(12);
            resetMoveRemain();
            return;
        }

        // Type 10 slows the player to speed 13, about 12.7 px per second, for 2000 ms; no life is
        // lost.
        if (type == 10) {
            slowTimer = 2000;
            speed = 13;
            return;
        }

        // In the game modes with lives (not 0), any hit except -3 costs a life. With none left,
        // the event becomes -2, the plain damage response.
        if (GameResources.gameMode != 0 && type != -3) {
            if (GameScreen.lives > 0)
                GameScreen.lives--;
            else type = -2;
        }
        // -3, -2, -1, 3, 5 and 9 play sprite 28 and mark the player's spot; 1 and 2 catch the
        // other actor into target; 4 and 8 pick sprite 29 or 30 by facing and show the cursor; 6
        // picks 31 or 32 and recentres the player.
        switch (type) {
            case -3:
            case -2:
            case -1:
            case 3:
            case 5:
            case 9:
                player.setAnim(28);
                GameScreen.markerX = player.x;
                GameScreen.markerY = player.y;
                break;
            case 1:
            case 2:
                frame = 0;
                animTimer = 0;
                GameScreen.markerX = player.x;
                GameScreen.markerY = player.y;
                other.enabled = false;
                other.active = false;
                target = other;
                break;
            case 4:
            case 8:
                if (player.dir == 1)
                    player.setAnim(29);
                else
                    player.setAnim(30);
                GameScreen.showCursor = true;
                break;
            case 6:
                if (player.dir == 1)
                    player.setAnim(31);
                else
                    player.setAnim(32);
                snapToTile();
                break;
            default:
                break;
        }

        if (GameResources.vibrationEnabled)
            GameCanvas.vibrate(1000);
        // While alerted, any hit other than -3 refills the move countdown to its budget.
        if (GameScreen.isAlerted && type != -3)
            GameScreen.moveCountdown = GameScreen.moveBudget;

        // State 15 is stored on the player and resets speed to 81, so a hit also ends a slow.
        player.setState(15);
        if (GameScreen.pendingAction != -1)
            GameScreen.applyPendingAction(0, true);
        lastEvent = type;
    }

    /**
     * Tests the tile reached by the given steps; true when it blocks or lies outside the map.
     */
    private final boolean canMove(int axis1, int count1, int axis2, int count2, boolean useMask) {
        int ax, bx, colHit, rowHit;

        // x
        if (axis1 != -1) {
            // Offsets per direction: x is (axis & 1) * (2 - axis), 1 for right and -1 for left; y
            // is (~axis & 1) * (axis - 1), -1 for up and 1 for down. For example axis1 1 with
            // count1 1 plus axis2 0 with count2 1 tests the tile up and to the right.
            ax = ((axis1 & 1) * (2 - axis1)) * count1;
        } else ax = 0;
        if (axis2 != -1) {
            bx = ((axis2 & 1) * (2 - axis2)) * count2;
        } else bx = 0;
        int x1 = ax + bx;

        // y
        if (axis1 != -1) {
            ax = ((~axis1 & 1) * (axis1 - 1)) * count1;
        } else ax = 0;
        if (axis2 != -1) {
            bx = ((~axis2 & 1) * (axis2 - 1)) * count2;
        } else bx = 0;
        int y1 = ax + bx;

        // The tile is taken from x and y, so the offsets are relative to the actor's current tile.
        colHit = x1 + x / 36;
        rowHit = y1 + y / 36;
        if (colHit >= 0 && colHit < grid.length) {
            if (rowHit > 0 && rowHit < grid[colHit].length) {
                if (useMask) {
                    // With the mask the result is true when the tile has none of blockMask's bits.
                    return (grid[colHit][rowHit] & blockMask) == 0;
                }
                return GameScreen.isWalkable(grid[colHit][rowHit], kind == 0);
            }
            return true;
        }
        return true;
    }

    /**
     * Stores the current tile as the new checkpoint.
     */
    private void setCheckpoint() {
        // Only a tile different from the stored spawn point updates it, scrolls the view there and
        // resets towerSeen.
        if (GameScreen.spawnCol != col ||
                GameScreen.spawnRow != row) {
            GameScreen.spawnCol = col;
            GameScreen.spawnRow = row;
            GameScreen.setScrollTarget(col, row);
            GameScreen.towerSeen = false;
        }
    }

    /**
     * Sets remaining move distance to the tile centre based on direction.
     */
    private void resetMoveRemain() {
        // Distance to the current tile centre along dir, in fixed point; negative when already
        // past it. For example moving right at col 2 (centre 90) with x 80 gives 10 << 10 = 10240.
        if (dir == 1) {
            moveRemain = 18 - x + this.col * 36 << 10;
        } else if (dir == 2) {
            moveRemain = 18 - y + row * 36 << 10;
        } else if (dir == 0) {
            moveRemain = 18 - (row + 1) * 36 + y << 10;
        } else if (dir == 3) {
            moveRemain = 18 - (this.col + 1) * 36 + x << 10;
        }

        // a stunned player slides on until the next wall
        if (kind == 0 && state == 12) {
            // Each further tile for which isWalkable returns false adds one tile, 36864; two such
            // tiles add 73728.
            if (dir == 1) {
                for (int i = player.col + 1;
                     i < grid.length - 1 && !GameScreen.isWalkable(grid[i][player.row], false); i++)
                    moveRemain += 36864;
                return;
            }
            if (dir == 3) {
                for (int i = player.col - 1;
                     i > 0 && !GameScreen.isWalkable(grid[i][player.row], false);
                     i--)
                    moveRemain += 36864;
            }
        }
    }

    /**
     * Searches for a visible actor in the given direction within the given range.
     */
    private Actor findNearby(byte dir, int range) {
        // Builds two boxes, one for range and one for range + 1, and returns the first active,
        // enabled, on-screen actor other than this whose 18-pixel box overlaps the chosen one, or
        // null.
        int[][] ranges = {{0, 0, 0, 0}, {0, 0, 0, 0}};
        int count = 0;
        fillBounds(dir, range, ranges[0]);
        fillBounds(dir, range + 1, ranges[1]);

        for (int i = 0; i < actors.length; i++) {
            Actor a2 = actors[i];
            if (a2.kind == 20 || !a2.active || !a2.enabled || !a2.onScreen) continue;
            if (this == a2) continue;
            // count picks the box; it becomes 1 on reaching an actor of kind 2 or lower, or kind
            // 9.
            if (a2.kind <= 2 || a2.kind == 9) count = 1;
            if (slowTimer > 0 && a2.kind == 10) continue;

            // check the x and y bounds
            if (a2.x + 9 >= x + ranges[count][0] && a2.x - 9 <= x + ranges[count][1]
                    && a2.y + 9 >= y + ranges[count][2] && a2.y - 9 <= y + ranges[count][3])
                return a2;
        }
        return null;
    }

    /**
     * Calculates bounding box for collision detection in a given direction.
     */
    private static void fillBounds(byte dir, int max, int[] bounds) {
        // inner bounds
        bounds[0] = (max > 0 ? -9 : 0);
        bounds[1] = (max > 0 ? 9 : 0);
        bounds[2] = (max > 0 ? -9 : 0);
        bounds[3] = (max > 0 ? 9 : 0);
        // Beyond range 1 the box stretches (max - 1) tiles ahead only; for example dir 1 and max 3
        // gives {-9, 81, -9, 9}. Range 0 gives a single point, range 1 the ±9 box.
        if (max > 1) {
            // outer bounds
            if (dir == 0) {
                bounds[2] -= (max - 1) * 36;
            } else if (dir == 2) {
                bounds[3] += (max - 1) * 36;
            } else if (dir == 3) {
                bounds[0] -= (max - 1) * 36;
            } else if (dir == 1) {
                bounds[1] += (max - 1) * 36;
            }
        }
    }

    /**
     * Expects kind, col and row to be set: centres the actor on its tile, faces it right and
     * chooses its sprite set; kind 2 also resets the shared route state.
     */
    public final boolean initKind() {
        snapToTile();
        dir = 1;

        // Clears the route shared by all kind 2 actors, so the next leg searches afresh.
        if (kind == 2) {
            moveRemain = 0;
            startNode = -1;
            endNode = -1;
            lastNode = -1;
            dir = -1;
            nextDir = -1;
            setState(20);
            enabled = true;
            spriteIndex = 0;
        }

        switch (kind) {
            case 0:
                speed = 81;
                animSet = GameScreen.heroSprite;
                dir = -1;
                break;
            case 1:
                spriteIndex = 0;
                state = 0;
                animSet = GameScreen.tomIdleSprite;
                break;
            case 2:
                spriteIndex = 0;
                animSet = GameScreen.tomSprite;
                // Without its sprite set, a kind 2 actor is left inactive.
                if (animSet == null)
                    active = false;
                break;
            case 3:
                spriteIndex = 0;
                animSet = GameScreen.trapDecor;
                break;
            // Kind 9 sets state 0 and then falls through to share sprite 3 of trapDecor with kinds
            // 4 and 8.
            case 9:
                state = 0;
            case 4:
            case 8:
                spriteIndex = 3;
                animSet = GameScreen.trapDecor;
                break;
            case 5:
                spriteIndex = 3;
                animSet = GameScreen.trapSprite;
                break;
            case 6:
                spriteIndex = 0;
                animSet = GameScreen.trapSprite;
                break;
            case 7:
                spriteIndex = 0;
                state = 0;
                animSet = GameScreen.trapDecor;
                break;
            case 10:
                spriteIndex = 3;
                state = 0;
                animSet = GameScreen.trapDecor;
                break;
            case 20:
                spriteIndex = 2;
                frame = 0;
                animSet = GameScreen.fxSprites;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Updates actor visibility based on screen bounds.
     */
    private void updateVisible() {
        // Margins around the view in pixels: 72 left, 18 right, 36 above and 108 below; for
        // example with viewOffsetX 100, x must lie between 28 and 118 + screenWidth.
        onScreen = x > stage.viewOffsetX - 72
                && x < stage.viewOffsetX + GameResources.screenWidth + 18
                && y > stage.viewOffsetY - 36
                && y < stage.viewOffsetY + GameResources.screenHeight + 108;
    }

    /**
     * Snaps actor to its tile center (pixel and fixed-point coords).
     */
    public final void snapToTile() {
        // For example col 2 and row 1 give x 90, y 54 and px 92160.
        x = col * 36 + 18;
        y = row * 36 + 18;
        px = x << 10;
        py = y << 10;
    }

    /**
     * Syncs pixel and grid coords from the fixed-point position.
     */
    public final void syncFromPixels() {
        x = px >> 10;
        y = py >> 10;
        col = x / 36;
        row = y / 36;
    }

    /**
     * Updates actor state with proper animation and timer setup.
     */
    public final void setState(int state) {
        // The chosen sprite relies on dir; cases such as 2, 5, 6 and 10 form spriteIndex from it,
        // so dir must be 0..3 there.
        switch (state) {
            case 0:
                nextDir = -1;
                if (this.kind == 0) {
                    lastEvent = 0;
                    spriteIndex = 16 + (dir != -1 ? dir : 2);
                    frame = 0;
                    animTimer = 0;
                }
                break;
            case 2:
            case 5:
                spriteIndex = 4 + dir;
                animTimer = 0;
                frame = 0;
                break;
            case 6:
                spriteIndex = 21 + dir;
                animTimer = 0;
                frame = 0;
                break;
            case 7:
                if (dir == 1)
                    spriteIndex = 22;
                else
                    spriteIndex = 23;
                snapToTile();
                animTimer = 0;
                frame = 0;
                break;
            case 8:
                // Facing after a warp comes from the destination tile: 76 faces left with sprite
                // 25, anything else faces right with sprite 24.
                if ((GameScreen.tiles[this.col][row] & 0xff) == 76) {
                    dir = 3;
                    spriteIndex = 25;
                } else {
                    dir = 1;
                    spriteIndex = 24;
                }
                nextDir = -1;
                animTimer = 0;
                frame = 0;
                break;
            case 9:
                // Reassigns the parameter, so state 9 is stored as state 1 with an empty move.
                state = 1;
                moveRemain = 0;
                break;
            case 10:
            case 12:
                // States 10 and 12 both start the 2000 ms dazedTimer; 10 shows 8 + dir, 12 shows
                // 21 when facing right and 20 otherwise.
                dazedTimer = 2000;
                spriteIndex = (state == 10 ? 8 + dir :
                        20 + (dir == 1 ? 1 : 0));
                animTimer = 0;
                frame = 0;
                break;
            case 15:
                // Outside screen state 20 a hit resets chargeLevel and moves the screen to state
                // 9.
                if (GameScreen.currentState != 20) {
                    GameScreen.chargeLevel = 0;
                    GameScreen.setState((byte) 9);
                }
                animTimer = 0;
                player.nextDir = -1;
                speed = 81;
                if (GameScreen.boostTimer > 0) {
                    GameScreen.initWaves();
                }
                break;
            case 16:
                // Clears the player's direction, so the idle sprite later uses 18.
                player.dir = -1;
                break;
            case 31:
                animSet = GameScreen.fxSprites;
                setAnim(4);
                break;
            case 32:
                if (this.kind == 2) {
                    animSet = GameScreen.tomSprite;
                } else {
                    animSet = GameScreen.tomIdleSprite;
                }
                break;
            case 33:
                if (this.kind == 2) {
                    setAnim(13);
                } else {
                    setAnim(15);
                }
                // Every freeze restarts the shared timer for all frozen actors.
                freezeTimer = 10000;
                break;
            case 35:
                // Kinds 3, 6 and 7 use sprites 1 and 2 for states 35 and 36; other kinds use 4 and
                // 5.
                if (this.kind != 6 && this.kind != 3 && this.kind != 7)
                    setAnim(4);
                else
                    setAnim(1);
                break;
            case 36:
                if (this.kind != 6 && this.kind != 3 && this.kind != 7)
                    setAnim(5);
                else
                    setAnim(2);
                break;
            default:
                break;
        }
        // state 15 always belongs to the player
        if (state == 15)
            player.state = state;
        else this.state = state;
    }

    /**
     * Returns true if current animation is done (for commands to proceed).
     */
    public final boolean canAct() {
        // True only for a non-looping animation whose animTimer has passed its duration, so a
        // looping animation never reports done.
        return !(animSet.looping[spriteIndex] || animTimer <=
                animSet.durations[spriteIndex]);
    }

    /**
     * Moves the actor to the paired teleporter when standing on one.
     */
    public final void warpToTile() {
        // Teleporter rows are [col, row, partner row index]; only the first row matching the
        // actor's tile is used, and the actor lands at the partner's tile centre in state 8.
        for (int i = 0; i < GameScreen.teleporters.length; i++) {
            if (this.col != GameScreen.teleporters[i][0] || row != GameScreen.teleporters[i][1]) continue;
            byte n = GameScreen.teleporters[i][2];
            px = GameScreen.teleporters[n][0] * 36 + 18 << 10;
            py = GameScreen.teleporters[n][1] * 36 + 18 << 10;
            syncFromPixels();
            setState(8);
            return;
        }
    }

    /**
     * Drops the sprites of all kind 1 actors.
     */
    public static void clearTargets() {
        // Drops the sprite sets of kind 1 actors, a caught kind 1 target and the shared sprite, so
        // those actors hold no sprite set until one is assigned again.
        int i = 0;
        for (i = 0; i < actors.length; i++) {
            if (actors[i].kind == 1) {
                actors[i].animSet = null;
            }
        }
        if (target != null) {
            if (target.kind == 1)
                target = null;
        }
        GameScreen.tomIdleSprite = null;
    }

    /**
     * Sets actor to use given sprite index and resets animation.
     */
    private final void setAnim(int anim) {
        // Restarts the animation at frame 0 on the given sprite row.
        animTimer = 0;
        frame = 0;
        spriteIndex = anim;
    }
}
