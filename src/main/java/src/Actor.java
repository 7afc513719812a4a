package src;

/**
 * Game entity (player, enemies, items, traps) with movement, AI and rendering state.
 */
public final class Actor {
    public int animTimer;
    public int frame;
    public int spriteIndex;
    public SpriteSheet animSet;
    public int px; // fixed-point position (pixels << 10)
    public int py;
    public int x;
    public int y;
    public int col;
    public int row;
    public boolean onScreen;
    public boolean active;
    public boolean enabled;
    public byte kind;
    private byte dir;
    private byte nextDir = -1;
    private int stepSize;
    public int state;
    public int blockMask;
    private int moveRemain;
    private int radarX;
    private int radarY;
    public static int counter;
    public static int[][] radar;
    public static int speed = 81;
    public static boolean passThrough;
    public static int shield;
    private static int slowTimer;
    private static long delayTimer;
    public static int lastEvent;
    public static int trailX;
    public static int trailY;
    private static int dazedTimer;
    private static int freezeTimer;
    public static byte[] dist;
    public static byte[] prevNode;
    public static byte[] visited;
    private static byte endTile;
    private static byte startTile;
    private static byte lastTile;
    public static byte[][] nodes;
    public static Actor[] actors;
    public static Actor player;
    public static Actor companion;
    public static Actor target = null;
    public static int index1;
    public static int[][] grid;
    public static GameScreen stage;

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

    public static final void setStage(GameScreen s) {
        stage = s;
    }

    /** checks collisions, AI decisions, animation, and radar positions */
    public static final void updateAll(int elapsed) {
        int nextIndex = 0;
        int first = index1;
        // sort actors by Y for render order
        for (int k = first + 1; k < actors.length; k++) {
            for (int j = first; j < actors.length - 1; j++) {
                // Bubble sort by fixed-point y, so actors lower on screen end up later and draw on
                // top. Entries before index1 are never moved. Each pass only swaps neighbours, so
                // no ordering holds beyond what a full set of passes gives.
                if (actors[j].py > actors[j + 1].py) {
                    Actor temp = actors[j];
                    actors[j] = actors[j + 1];
                    actors[j + 1] = temp;
                }
            }
        }

        if (freezeTimer > 0) {
            freezeTimer -= elapsed;
        }

        for (int n = 0; n < actors.length; n++) {
            Actor a = actors[n];
            // Kind 20 actors (effects) get no update here at all: no visibility, no animation, no
            // radar slot.
            if (a.kind == 20) continue;

            a.updateVisible();

            // Gate on the screen state: nothing updates in states 26, 11 or 13. In state 25 only
            // kind 1 runs, and in state 10 only the player runs. Once the state reaches 9, kinds 1
            // and 9 stop unless the state is 20 or 25.
            if (GameScreen.currentState != 26 && (GameScreen.currentState != 25 || a.kind == 1)
                    && GameScreen.currentState != 11 && (a.kind == 0 || GameScreen.currentState != 10)
                    && GameScreen.currentState != 13
                    && (GameScreen.currentState == 20 || a.kind == 0 || GameScreen.currentState < 9
                            || GameScreen.currentState == 25 || a.kind != 1 && a.kind != 9)) {
                // update animation timer
                if (a.kind <= 2 || a.kind == 9 || a.kind == 7 || a.kind == 10) {
                    a.animTimer += elapsed;
                }

                // With a boost active the player's animation runs at 1.5x. For example, elapsed 40
                // adds 40 + 20 = 60.
                if (GameScreen.boostTimer > 0 && a.kind == 0)
                    a.animTimer += elapsed >> 1;

                if (a.kind == 0) {
                    if (shield > 0) shield -= elapsed;
                    // The player speed returns to the normal 81 only on the tick that slowTimer
                    // crosses zero, so speed changes made elsewhere while slowed are overwritten
                    // then.
                    if (slowTimer > 0 && (slowTimer -= elapsed) <= 0)
                        speed = 81;

                    switch (a.state) {
                        case 0:
                            // Idle sprites are 16..19 by direction. With no direction (-1) the
                            // code falls back to direction 2, giving sprite 18.
                            a.spriteIndex = 16 + (a.dir != -1 ? a.dir : (byte) 2);
                            break;
                        case 2:
                        case 5:
                        case 6:
                        case 10:
                            if (a.canAct()) {
                                delayTimer = 0L;
                                a.setState(1);
                            }
                            break;
                        case 3:
                            // When turning up (nextDir 0) from a horizontal direction, the shared
                            // sprite 12 is used instead of a direction-specific one.
                            if (a.nextDir == 0 && a.dir == 1 || a.nextDir == 0 && a.dir == 3)
                                a.spriteIndex = 12;
                            else a.spriteIndex = 12 + a.dir;
                            break;
                        case 7:
                            if (a.canAct()) GameScreen.setState((byte) 26);
                            break;
                        case 8:
                            if (a.canAct())
                                a.setState(9);
                            break;
                        case 12:
                            if (dazedTimer >= 0) dazedTimer -= elapsed;
                            if (dazedTimer < 0)
                                a.setState(1);
                            break;
                        case 15:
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
                    if (a.state != 31) {
                        if (a.state != 33) {
                            if (a.state == 30) {
                                a.spriteIndex = 8 + a.dir + 14;
                            } else {
                                a.spriteIndex = 8 + a.dir;
                            }
                        }
                    } else if (a.canAct()) {
                        // State 32 swaps the sprite sheet back; state 33 then plays the recovery
                        // animation and sets freezeTimer. The order matters because 33 must run on
                        // the restored sheet.
                        a.setState(32);
                        a.setState(33);
                    }
                } else if (a.kind == 9) {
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
                            // A chaser that sees the player within 3 tiles ahead switches to its
                            // alert sprites (4 + dir).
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
                // The player keeps animating in states 15 and 16 even while inactive, so the catch
                // and end animations still play.
                if (a.active || (a.kind == 0 &&
                        (a.state == 16 || a.state == 15)))
                    a.frame = a.animSet.frameAt(a.spriteIndex, a.animTimer);
                if (a.active) {
                    // Player movement
                    if ((a.kind == 0) && (GameScreen.currentState != 20)) {
                        int dt = elapsed;
                        Actor p1 = a;

                        if (p1.state != 7 && p1.state != 8 && p1.state != 16 && p1.state != 15) {

                            // read player input
                            if (1 == GameScreen.inputKey) {
                                p1.nextDir = 0;
                            } else if (6 == GameScreen.inputKey) {
                                p1.nextDir = 2;
                            } else if (5 == GameScreen.inputKey) {
                                p1.nextDir = 1;
                            } else if (2 == GameScreen.inputKey) {
                                p1.nextDir = 3;
                            } else if (8 == GameScreen.inputKey && p1.state != 0 && p1.state != 2
                                    && delayTimer == 0L && p1.state != 12) {
                                if (p1.findNearby(p1.dir, 2) == null) {
                                    p1.setState(2);
                                } else {
                                    delayTimer = 750L;
                                }
                                GameScreen.inputKey = 0;
                            }

                            if (delayTimer > 0L) delayTimer -= (long) dt;
                            else delayTimer = 0L;

                            // update player position
                            p1.stepSize = dt * speed;
                            byte oldDir = p1.nextDir;
                            if (p1.nextDir != -1 && p1.state == 0) {
                                p1.moveRemain = 0;
                                // start moving if the way is free
                                if (!p1.canMove(-1, 0, p1.nextDir, 1, false)) {
                                    p1.state = 1;
                                    p1.dir = p1.nextDir;
                                    p1.nextDir = -1;
                                }
                            } else if (p1.state == 1 || p1.state == 2 || p1.state == 5 || p1.state == 10) {
                                // calculate perpendicular directions
                                byte dir3 = (byte) ((p1.dir + 1) & 3);
                                byte dir4 = (byte) ((p1.dir + 3) & 3);

                                if (p1.nextDir == p1.dir)
                                    p1.nextDir = -1;

                                if (p1.nextDir != -1 && !p1.canMove(p1.dir, 0, p1.nextDir, 1, false)) {
                                    // A reverse turn is taken at once. A perpendicular turn waits
                                    // until the player reaches the tile centre (resetMoveRemain),
                                    // then stops in state 3 and turns there.
                                    if (p1.nextDir != dir3 && p1.nextDir != dir4) {
                                        p1.dir = p1.nextDir;
                                        p1.nextDir = -1;
                                        p1.moveRemain = 0;
                                    } else {
                                        p1.resetMoveRemain();
                                        if (p1.moveRemain >= 0) {
                                            p1.setState(3);
                                        }
                                    }
                                } else if (p1.canMove(p1.dir, 1, -1, 0, false)) {
                                    p1.resetMoveRemain();
                                } else if (p1.canMove(p1.dir, 2, -1, 0, false)) {
                                    p1.resetMoveRemain();
                                    // When the wall is two tiles ahead, the player may run one
                                    // more full tile (36 << 10 = 36864) before stopping.
                                    p1.moveRemain += 36864;
                                }

                                // 27648 is 27 px in fixed point, three quarters of a tile. A
                                // remaining distance this short means braking: switch to the
                                // stopping state.
                                if (p1.moveRemain != 0 && p1.moveRemain < 27648) {
                                    p1.setState(3);
                                }
                            }

                            if ((p1.state == 3 || p1.state == 12) && p1.moveRemain <= 0) {
                                // A queued turn that is still blocked at the stop point is
                                // dropped, so the player goes idle instead of turning into a wall.
                                if (p1.moveRemain == 0 && p1.nextDir != -1 &&
                                        p1.canMove(p1.dir, 0, p1.nextDir, 1, false))
                                    p1.nextDir = -1;
                                if (p1.nextDir == -1) {
                                    p1.setState(0);
                                } else {
                                    p1.moveRemain = 0;
                                    p1.state = 1;
                                    p1.dir = p1.nextDir;
                                    p1.nextDir = -1;
                                }
                            }

                            int x2 = p1.px;
                            int y2 = p1.py;

                            if (p1.state != 0 && p1.dir != -1) {
                                if (p1.moveRemain > 0) {
                                    if (p1.moveRemain < p1.stepSize)
                                        p1.stepSize = p1.moveRemain;
                                    p1.moveRemain -= p1.stepSize;
                                }
                                // pull the player back onto the centre line of the tile
                                if ((p1.dir & 1) != 0) {
                                    // Offset from the tile centre line (tile 36 px, centre at
                                    // +18), clamped to one step. This nudges the player back onto
                                    // the centre line without overshooting.
                                    int pushAmount = (p1.y - (p1.row * 36 + 18)) << 10;
                                    y2 -= pushAmount >= p1.stepSize ? p1.stepSize :
                                            pushAmount + p1.stepSize < 0 ? -p1.stepSize : pushAmount;
                                } else {
                                    int pushAmount = (p1.x - (p1.col * 36 + 18)) << 10;
                                    x2 -= pushAmount >= p1.stepSize ? p1.stepSize :
                                            pushAmount + p1.stepSize < 0 ? -p1.stepSize : pushAmount;
                                }

                                if (p1.dir == 0) {
                                    y2 -= p1.stepSize;
                                } else if (p1.dir == 2) {
                                    y2 += p1.stepSize;
                                } else if (p1.dir == 3) {
                                    x2 -= p1.stepSize;
                                } else if (p1.dir == 1) {
                                    x2 += p1.stepSize;
                                }
                            }

                            // new player location
                            if (p1.state != 0) {
                                p1.px = x2;
                                p1.py = y2;
                                p1.x = p1.px >> 10;
                                p1.y = p1.py >> 10;
                                p1.col = p1.x / 36;
                                p1.row = p1.y / 36;

                                // keep player inside the map
                                if (p1.col < 0 || p1.col > GameScreen.mapWidth - 1) {
                                    p1.col = p1.col <= 0 ? 0 : GameScreen.mapWidth - 1;
                                    p1.snapToTile();
                                }
                                if (p1.row < 0 || p1.row > GameScreen.mapHeight - 1) {
                                    p1.row = p1.row <= 0 ? 0 : GameScreen.mapHeight - 1;
                                    p1.snapToTile();
                                }
                            }

                            // process collisions with other actors
                            if (delayTimer <= 0L && !passThrough && shield <= 1) {
                                Actor a2;
                                if (p1.state != 10 && p1.state != 5 && p1.state != 2
                                        && (a2 = p1.findNearby(p1.dir, 0)) != null) {
                                    // While GameScreen.stunTimer runs, touching kind 1 or 2
                                    // actors freezes them instead of triggering a contact event.
                                    if (GameScreen.stunTimer <= 0) {
                                        // Kind 1 actors hurt only in state 1. Kind 2 actors count
                                        // in their freeze states 30..33.
                                        if (a2.kind != 1 || a2.state == 1 || a2.kind == 2 && a2.state >= 30 && a2.state <= 33) {
                                            p1.handleEvent(a2.kind, a2);
                                        }
                                    } else if ((a2.kind == 1 || a2.kind == 2) && a2.state != 31) {
                                        a2.setState(33);
                                    }
                                }
                            } else if (p1.state != 0 && p1.state != 3 && p1.state != 10 && p1.state != 5
                                    && p1.state != 7 && p1.state != 8 && p1.state != 9) {
                                Actor a2 = p1.findNearby(p1.dir, 1);
                                if (a2 != null) {
                                    p1.setState(5);
                                    delayTimer = 0L;
                                    switch (a2.kind) {
                                        case 2:
                                        case 3:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 10:
                                            p1.setState(5);
                                            break;
                                        case 4:
                                            p1.setState(10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // player ran into a wall of type 11
                                if (p1.dir != -1 && p1.col > 0 && p1.col + 1 < GameScreen.mapWidth
                                        && (grid[p1.col + (p1.dir & 1) * (2 - p1.dir)][p1.row
                                                + (~p1.dir & 1) * (p1.dir - 1)] & 0xff) == 11) {
                                    p1.setState(5);
                                }
                            }
                            if (GameScreen.doorOpen && p1.nextDir == 0 && p1.row - 1 == GameScreen.homeRow
                                    && p1.col == GameScreen.homeCol) {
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
                                    GameScreen.boostTimer = 10000;
                                    speed = 115;
                                    break;
                                case 67:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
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
                                    GameScreen.startMove(player.x - stage.viewOffsetX << 10, player.y - stage.viewOffsetY << 10,
                                            GameResources.screenWidth - 20 - GameResources.stringWidth(" x 99 ") << 10,
                                            20480L, 1000L, false);
                                    GameScreen.pendingAction = 5;
                                    // This pickup counts as ten items. The exact == 0 test means
                                    // overshooting below zero never triggers the exit.
                                    if ((GameScreen.mapScore -= 10) == 0) {
                                        GameScreen.setScrollTarget(player.col, player.row);
                                        GameScreen.cheeseSeen = false;
                                    }
                                    break;
                                case 70:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
                                    GameScreen.setState((byte) 25);
                                    break;
                                case 71:
                                    GameScreen.tiles[tileCol][tileRow] &= ~0xff;
                                    GameScreen.stunTimer = 15000;
                                    GameScreen.scrollTargetRow = p1.row;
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
                                    // Pickups 72..75 map to pending actions 10..13.
                                    GameScreen.pendingAction = playerSurface - 72 + 10;
                                    p1.updateCursor();
                                    break;
                                default:
                                    break;
                            }
                            int tile;
                            switch (tile = grid[p1.col][p1.row] & 0xff) {
                                case 76:
                                case 77:
                                    // Tile 77 triggers while moving left (dir 3) and tile 76 while
                                    // moving right (dir 1).
                                    if (tile == 77 && p1.dir == 3 || tile == 76 && p1.dir == 1) {
                                        p1.setState(7);
                                    }
                                    break;
                                case 78:
                                    p1.updateCursor();
                                    break;
                                default:
                                    break;
                            }
                            // collide with switch
                            if (GameResources.gameMode != 0 && (grid[p1.col][p1.row] >> 14 & 1) > 0) {
                                GameScreen.tiles[p1.col][p1.row] &= ~0x4000;
                                GameScreen.hintTimer = 0;
                                GameScreen.markAllSeen();
                                GameScreen.switchSeen = false;
                                GameScreen.scrollTargetRow = p1.row;
                                Actor p2 = p1;
                                int oldTile = grid[p2.col][p2.row] & 0xff;
                                GameScreen.tiles[p2.col][p2.row] &= ~0xff;
                                if (oldTile >= 1 && oldTile <= 16) {
                                    int nextTile;
                                    // Reads row+2 and row-1 without bounds checks. Switches must
                                    // not sit next to the top or bottom edge of the map.
                                    if ((nextTile = GameScreen.tiles[p2.col][p2.row + 1] & 0xff) >= 1 && nextTile <= 3) {
                                        GameScreen.tiles[p2.col][p2.row + 1] &= ~0xff;
                                        GameScreen.tiles[p2.col][p2.row + 1] |= 0x1c;
                                        GameScreen.tiles[p2.col][p2.row + 2] &= ~0xff;
                                        GameScreen.tiles[p2.col][p2.row + 2] |= 8;
                                    }
                                    if ((nextTile = GameScreen.tiles[p2.col][p2.row - 1] & 0xff) >= 1 && nextTile <= 3) {
                                        GameScreen.tiles[p2.col][p2.row - 1] &= ~0xff;
                                        GameScreen.tiles[p2.col][p2.row - 1] |= 0x1c;
                                    }
                                } else {
                                    // Reads col±1 without bounds checks, so horizontal switch
                                    // pairs need a tile on each side.
                                    GameScreen.tiles[p2.col - 1][p2.row] &= ~0xff;
                                    GameScreen.tiles[p2.col + 1][p2.row] &= ~0xff;
                                    int newTile = 22;
                                    if (oldTile == 19 || oldTile == 24 || oldTile == 27) {
                                        newTile = 17;
                                    }
                                    GameScreen.tiles[p2.col - 1][p2.row] |= newTile;
                                    GameScreen.tiles[p2.col + 1][p2.row] |= newTile + 1;
                                }
                            }
                            if (p1.dir == 3) {
                                trailX = p1.x - 9;
                                trailY = p1.y;
                            } else if (p1.dir == 1) {
                                trailX = p1.x + 9;
                                trailY = p1.y;
                            }
                            // Bit 15 marks a tile the player has visited.
                            GameScreen.tiles[p1.col][p1.row] |= 0x8000;
                        }
                    } else if (a.kind != 1 && a.kind != 9 || GameScreen.currentState == 20) {
                        if (a.kind >= 3 && a.kind <= 10 && a.kind != 9 && a.onScreen) {
                            int dt = elapsed;
                            Actor a2 = a;

                            a.animTimer += dt;

                            for (int a1 = 0; a1 < actors.length; a1++) {
                                if (actors[a1].kind != 0 && actors[a1].kind != 2 &&
                                        actors[a1].kind != 20 && actors[a1].kind != 1) {
                                    if (a2.state == 0 || a2.canAct()) {
                                        // All kinds 3..10 switch to state 35 when the player is
                                        // within 3 columns on the same row.
                                        if (Math.abs(a2.col - player.col) < 4 &&
                                                a2.row == player.row) {
                                            a2.setState(35);
                                        } else if (a2.canAct()) {
                                            a2.setState(0);
                                        }
                                    }

                                    // Overlap test between two 18 px boxes (±9 around each centre)
                                    // to see whether the player touched this actor.
                                    if (player.x + 9 >= a2.x - 9 && player.x - 9 <= a2.x + 9 &&
                                            player.y + 9 >= a2.y - 9 && player.y - 9 <= a2.y + 9
                                            && (a2.state != 36 || a2.state == 36 && a2.canAct())) {
                                        a2.setState(36);
                                    }
                                }
                            }
                        } else if (a.kind == 2) {
                            int dt = elapsed;
                            Actor a2 = a;

                            // One-off hint on level 86 in game mode 0: scroll to the companion
                            // once it is on screen.
                            if (GameResources.gameMode == 0 && !GameResources.introSeen &&
                                    GameScreen.screenCode == 86 && companion.onScreen) {
                                GameScreen.itemTotal = 1;
                                GameScreen.itemCells[0] = companion.row * GameScreen.mapWidth + companion.col;
                                GameScreen.startIntroPhase((byte) 4);
                                GameScreen.startPathMove();
                            }

                            a2.computeStep();

                            if (a2.state != 31) {
                                if (a2.state == 33) {
                                    if (freezeTimer <= 0)
                                        a2.state = 0;
                                } else {
                                    if (a2.moveRemain == 0) {
                                        byte i = -1;
                                        Actor e = a2;
                                        planRoute:
                                        {
                                            if (GameScreen.currentState == 1 && e.onScreen ||
                                                    GameScreen.currentState == 7) {
                                                // A new route is searched only when the previous one
                                                // has been used up (lastTile back at startTile).
                                                // Otherwise the current path is followed.
                                                if (lastTile == startTile) {
                                                    if (player.state != 7 && player.state != 8 &&
                                                            player.state != 16 && player.state != 15) {
                                                        int companionCol = companion.col;
                                                        int companionRow = companion.row;
                                                        int playerCol = player.col;
                                                        int playerRow = player.row;
                                                        // The two spare nodes at the end of the table are
                                                        // reused as temporary graph nodes for the player and
                                                        // companion positions.
                                                        startTile = e.assignNode((byte) (nodes.length - 2), playerCol, playerRow);
                                                        endTile = e.assignNode((byte) (nodes.length - 1), companionCol, companionRow);
                                                        int found;
                                                        search:
                                                        {
                                                            if (startTile != endTile) {
                                                                // heuristic: distance to both ends
                                                                for (int a1 = 0; a1 < nodes.length; a1++) {
                                                                    // The estimate is the Manhattan distance to the
                                                                    // companion plus the distance to the player, stored
                                                                    // in byte slot 0, so large maps can overflow it.
                                                                    int delta = nodes[a1][1] - companion.col;
                                                                    nodes[a1][0] = (byte) (delta >= 0 ? delta : -delta);
                                                                    delta = nodes[a1][2] - companion.row;
                                                                    nodes[a1][0] += (byte) (delta >= 0 ? delta : -delta);
                                                                    delta = nodes[a1][1] - player.col;
                                                                    nodes[a1][0] += (byte) (delta >= 0 ? delta : -delta);
                                                                    delta = nodes[a1][2] - player.row;
                                                                    nodes[a1][0] += (byte) (delta >= 0 ? delta : -delta);
                                                                }

                                                                for (int a1 = 0; a1 < nodes.length; a1++) {
                                                                    dist[a1] = 0;
                                                                    // visited holds 0 for unseen, 1 for open and 2 for
                                                                    // closed. Only the start node is open at first.
                                                                    visited[a1] = (byte) (a1 == startTile ? 1 : 0);
                                                                }

                                                                int reached = 0;
                                                                do {
                                                                    // find open node with the lowest estimate
                                                                    int best = 255;
                                                                    byte current = -1;
                                                                    for (byte node = 0; node < nodes.length; node++) {
                                                                        // Picks the open node with the smallest estimate. A
                                                                        // node scoring 255 or more is never chosen.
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
                                                                            // start, so the chaser moves from the companion's
                                                                            // node towards the player's node.
                                                                            prevNode[child] = current;
                                                                            if (child == endTile) {
                                                                                reached = 1;
                                                                            }
                                                                        }
                                                                    }

                                                                    visited[current] = 2;
                                                                } while (reached == 0);
                                                                lastTile = endTile;
                                                                found = reached;
                                                            } else {
                                                                found = 0;
                                                            }
                                                        }
                                                        if (found != 0) {
                                                            e.state = 21;
                                                            break planRoute;
                                                        }
                                                    }

                                                    e.state = 20;
                                                    startTile = -1;
                                                    endTile = -1;
                                                    lastTile = -1;
                                                } else {
                                                    // keep following the found path
                                                    e.state = 21;
                                                }
                                            } else {
                                                e.state = 20;
                                                startTile = -1;
                                                endTile = -1;
                                                lastTile = -1;
                                            }
                                        }

                                        if (a2.state == 21 && lastTile >= 0) {
                                            // Steps one node back along the found path each time a
                                            // segment is finished.
                                            i = lastTile = prevNode[lastTile];
                                        } else if (a2.state == 20) {
                                            int b1 = 0;
                                            for (int d = 0; d < 4; d++) {
                                                if (!a2.canMove(d, 1, -1, 0, false))
                                                    b1++;
                                            }

                                            // choose random free direction
                                            int b2 = (byte) (System.currentTimeMillis() % b1);
                                            int b3;
                                            // Finds the b2-th free direction. b3 ends one past it,
                                            // hence the -1 below.
                                            for (b3 = 0; b3 <= 4 && b2 >= 0; b3++) {
                                                if (!a2.canMove(b3, 1, -1, 0, false))
                                                    b2--;
                                            }

                                            a2.dir = (byte) (b3 - 1);
                                            byte tileIndex = a2.assignNode((byte) (nodes.length - 2), a2.col, a2.row);
                                            if (a2.dir == 0) {
                                                i = scanDirection(tileIndex, 2, GameScreen.mapHeight, -1);
                                            } else if (a2.dir == 1) {
                                                i = scanDirection(tileIndex, 1, GameScreen.mapWidth, 1);
                                            } else if (a2.dir == 2) {
                                                i = scanDirection(tileIndex, 2, GameScreen.mapHeight, 1);
                                            } else {
                                                i = scanDirection(tileIndex, 1, GameScreen.mapWidth, -1);
                                            }
                                        }

                                        if (i >= 0) {
                                            byte index = i;
                                            Actor a3 = a2;
                                            if (a2.col == nodes[index][1]) {
                                                if (a3.row > nodes[index][2]) {
                                                    a3.dir = 0;
                                                    // Moves by whole tiles (36864 = 36 << 10), then
                                                    // corrects by the current offset from the tile
                                                    // centre (18432 = 18 << 10).
                                                    a3.moveRemain = (a3.row - nodes[index][2]) * 36864;
                                                } else {
                                                    a3.dir = 2;
                                                    a3.moveRemain = (nodes[index][2] - a3.row) * 36864;
                                                }
                                                a3.moveRemain += a3.row * 36864 + 18432 - a3.py;
                                            } else if (a3.row == nodes[index][2]) {
                                                if (a3.col < nodes[index][1]) {
                                                    a3.dir = 1;
                                                    a3.moveRemain = (nodes[index][1] - a3.col) * 36864;
                                                } else {
                                                    a3.dir = 3;
                                                    a3.moveRemain = (a3.col - nodes[index][1]) * 36864;
                                                }
                                                a3.moveRemain += a3.col * 36864 + 18432 - a3.px;
                                            }
                                        } else {
                                            a2.moveRemain = 0;
                                        }
                                    }
                                    if (a2.dir != -1) {
                                        // Fixed speed of 64 units per millisecond. For example, 20
                                        // ms gives 1280 units, 1.25 px.
                                        a2.stepSize = dt << 6;
                                        a2.applyStep();
                                        if (a2.moveRemain == 0)
                                            a2.state = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        int dt = elapsed;
                        Actor e = a;
                        a.computeStep();

                        // only chase while near the player
                        if (e.distanceTo(player) <= GameResources.screenHeight && e.state != 31) {
                            if (e.state == 33) {
                                if (freezeTimer <= 0)
                                    e.state = 0;
                            } else if (e.state == 0) {
                                // pick the next direction
                                byte a1 = (byte) ((e.dir + 1) & 3);
                                byte a2 = (byte) ((e.dir + 3) & 3);
                                // With useMask, canMove returns true when the tile matches none of
                                // the blockMask bits, so "free" here means a tile matching
                                // blockMask.
                                boolean leftFree = !e.canMove(a1, 1, 0, 0, true);
                                boolean rightFree = !e.canMove(a2, 1, 0, 0, true);
                                if (leftFree && rightFree)
                                    if (!e.canMove(e.dir, 1, 0, 0, true))
                                        e.nextDir = e.dir;
                                    else e.nextDir = a1;
                                else if (leftFree)
                                    e.nextDir = a1;
                                else if (rightFree)
                                    e.nextDir = a2;
                                else if (!e.canMove(e.dir, 1, 0, 0, true))
                                    e.nextDir = e.dir;
                                else
                                    e.nextDir = (byte) ((e.dir + 2) & 3);

                                if (e.dir == 1) {
                                    e.moveRemain = ((e.col + 1) * 36 + 18 << 10) - e.px;
                                } else if (e.dir == 2) {
                                    e.moveRemain = ((e.row + 1) * 36 + 18 << 10) - e.py;
                                } else {
                                    // For directions 0 and 3 the offsets along both axes are
                                    // summed. The axis not being travelled is normally 0 because
                                    // the enemy sits on the centre line.
                                    e.moveRemain = e.px - (e.col * 36 + 18 << 10) + (e.py - (e.row * 36 + 18 << 10));
                                }
                                // Already at the centre: walk one full tile instead.
                                if (e.moveRemain == 0)
                                    e.moveRemain = 36864;
                                e.state = 1;
                                e.dir = e.nextDir;
                            } else if (e.state == 1) {
                                e.stepSize = dt << 6;
                                e.applyStep();
                                if (e.moveRemain == 0)
                                    e.state = 0;
                            }
                        }
                    }
                }

                // set radar positions
                if ((a.kind == 1) || (a.kind == 2)) {
                    radar[nextIndex][0] = a.radarX;
                    radar[nextIndex][1] = a.radarY;
                    int distance;
                    // Radar shows kinds 1 and 2 within 288 px (8 tiles). The distance bands are
                    // under 180, under 252, then up to 288. radarX -100 hides the dot.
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
                    // The slot index advances even for hidden dots, so radar needs one row per
                    // kind 1 and kind 2 actor.
                    ++nextIndex;
                }
            }
        }
    }

    public final int distanceTo(Actor another) {
        return GameResources.distance(x, y, another.x, another.y);
    }

    /**
     * Walks from a path node along one axis and returns the first node met, or -1 at a wall or the map edge.
     */
    static byte scanDirection(int index, int dir, int max, int delta) {
        byte found = -1;
        // The fixed coordinate. When stepping along columns (dir 1), the row stays fixed, and the
        // other way round.
        byte dir2 = nodes[index][(dir == 1) ? 2 : 1];

        for (int pos = nodes[index][dir] + delta; (pos >= 0) && (pos < max); pos += delta) {
            int raw = (dir == 1) ? pos : (int) dir2;
            int raw2 = (dir == 1) ? (int) dir2 : pos;

            found = Actor.indexOfNode(raw, raw2);

            // node (or wall) reached
            if (GameScreen.isWalkable(grid[raw][raw2], false) ||
                    found >= 0)
                break;
        }
        return found;
    }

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
        // If a real node already sits on this tile, that node is reused and the spare stays
        // unlinked.
        if (result == -1) result = node;
        nodes[result][0] = -1;
        nodes[result][1] = (byte) x;
        nodes[result][2] = (byte) y;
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
        // All search buffers must match nodes.length. Call this after nodes is replaced.
        dist = new byte[nodes.length];
        prevNode = new byte[nodes.length];
        visited = new byte[nodes.length];
    }

    /**
     * Moves one step in the current direction and updates pixel and tile coordinates.
     */
    private void applyStep() {
        // Clamped so the actor stops exactly at the target and moveRemain ends at 0.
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
    private final void computeStep() {
        int dx = px - player.px;
        int dy = py - player.py;
        boolean move = false;

        // On-screen actors get no radar arrow. -100 marks it as hidden.
        if (onScreen) {
            radarX = -100;
            return;
        }
        long othery2;
        long otherx2;
        // Projects the offset onto the radar border along the larger axis. The ×1000 keeps
        // precision in the integer ratio. The divisor can't be 0 here because the larger axis is
        // nonzero whenever the two positions differ.
        if (Math.abs(dy) > Math.abs(dx)) {
            othery2 = GameResources.centerY - 5 << 10;
            otherx2 = dx * (1000L * othery2 / Math.abs(dy)) / 1000L;
        } else {
            move = true;
            otherx2 = GameResources.centerX - 1 << 10;
            othery2 = dy * (1000L * otherx2 / Math.abs(dx)) / 1000L;
        }
        if (GameResources.centerX - 1 << 10 > otherx2)
            radarX = (int) otherx2 >> 10;
        else
            radarX = dx >> 10;

        if (GameResources.centerY - 5 << 10 > othery2)
            radarY = (int) othery2 >> 10;
        else
            radarY = dy >> 10;

        // For a horizontal projection, y is scaled by the screen's aspect ratio.
        if (move && GameResources.screenHeight != GameResources.screenWidth) {
            radarY = radarY * GameResources.screenHeight / GameResources.screenWidth;
        }
    }

    /**
     * Handles the player touching another actor.
     */
    public final void handleEvent(int type, Actor other) {
        GameScreen.markerX = -100;
        GameScreen.markerY = -100;
        if (type == 7) {
            player.setState(12);
            resetMoveRemain();
            return;
        }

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
            GameCanvas.playTone(1000);
        if (GameScreen.isAlerted && type != -3)
            GameScreen.moveCountdown = GameScreen.moveBudget;

        // Every contact except types 7 and 10 ends in the caught state 15.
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

        colHit = x1 + x / 36;
        rowHit = y1 + y / 36;
        if (colHit >= 0 && colHit < grid.length) {
            // Row 0 counts as blocked (rowHit > 0), as does anything off the map.
            if (rowHit > 0 && rowHit < grid[colHit].length) {
                if (useMask) {
                    return (grid[colHit][rowHit] & blockMask) == 0;
                }
                // Note that isWalkable's result is returned as-is as the "blocked" flag.
                return GameScreen.isWalkable(grid[colHit][rowHit], kind == 0);
            }
            return true;
        }
        return true;
    }

    /**
     * Stores the current tile as the new checkpoint.
     */
    private void updateCursor() {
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
        if (dir == 1) {
            // Signed distance to the tile centre in the direction of travel, in fixed point. It is
            // negative once past the centre.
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
        int[][] ranges = {{0, 0, 0, 0}, {0, 0, 0, 0}};
        int count = 0;
        fillBounds(dir, range, ranges[0]);
        fillBounds(dir, range + 1, ranges[1]);

        for (int i = 0; i < actors.length; i++) {
            Actor a2 = actors[i];
            if (a2.kind == 20 || !a2.active || !a2.enabled || !a2.onScreen) continue;
            if (this == a2) continue;
            // Kinds 0..2 and 9 are checked against the range one larger, so they are caught
            // slightly earlier than the rest. Once set, count stays 1 for the remaining actors in
            // the loop.
            if (a2.kind <= 2 || a2.kind == 9) count = 1;
            // While slowed, kind 10 actors are ignored so the slow is not reapplied.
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

    public final boolean initKind() {
        snapToTile();
        dir = 1;

        if (kind == 2) {
            moveRemain = 0;
            startTile = -1;
            endTile = -1;
            lastTile = -1;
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
                if (animSet == null)
                    active = false;
                break;
            case 3:
                spriteIndex = 0;
                animSet = GameScreen.trapDecor;
                break;
            case 9:
                // Kind 9 falls through so it shares the sprite setup of kinds 4 and 8.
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
        // The visible area includes margins: 72 px left, 18 right, 36 above and 108 below, so
        // actors near the edge still update.
        onScreen = x > stage.viewOffsetX - 72
                && x < stage.viewOffsetX + GameResources.screenWidth + 18
                && y > stage.viewOffsetY - 36
                && y < stage.viewOffsetY + GameResources.screenHeight + 108;
    }

    /**
     * Snaps actor to its tile center (pixel and fixed-point coords).
     */
    public final void snapToTile() {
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
        switch (state) {
            case 0:
                nextDir = -1;
                if (this.kind == 0) {
                    lastEvent = 0;
                    spriteIndex = 16 + (dir != -1 ? dir : (byte) 2);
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
                // State 9 is a relay: it stores state 1 and clears moveRemain.
                state = 1;
                moveRemain = 0;
                break;
            case 10:
            case 12:
                dazedTimer = 2000;
                // State 10 uses 8 + dir. State 12 uses 21 when facing right and 20 otherwise.
                spriteIndex = (state == 10 ? 8 + dir :
                        20 + (dir == 1 ? (byte) 1 : (byte) 0));
                animTimer = 0;
                frame = 0;
                break;
            case 15:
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
                freezeTimer = 10000;
                break;
            case 35:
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
        // Looping animations never finish, so canAct is always false for them.
        return !(animSet.looping[spriteIndex] || animTimer <=
                animSet.durations[spriteIndex]);
    }

    /**
     * Moves the actor to the paired teleporter when standing on one.
     */
    public final void warpToTile() {
        for (int i = 0; i < GameScreen.teleporters.length; i++) {
            if (this.col != GameScreen.teleporters[i][0] || row != GameScreen.teleporters[i][1]) continue;
            byte n = GameScreen.teleporters[i][2];
            // Column 2 of a teleporter entry is the index of its partner. The actor lands on the
            // centre of the partner's tile.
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
        animTimer = 0;
        frame = 0;
        spriteIndex = anim;
    }
}
