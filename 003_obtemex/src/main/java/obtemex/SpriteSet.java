/*
 * Steps through up to five Sprite images, showing one at a time. reset arms the set, and each
 * advance call shows the next sprite, hides the previous one and returns true when the run ends.
 * Between calls, placeStage, shiftSprite and the nudge and show methods adjust the current step's
 * sprite, layout methods set positions and lengths, and the draw methods pass visible sprites to
 * Game.drawSprite.
 */
package obtemex;

class SpriteSet {
    /**
     * The constructor fills four slots, or five when extended; otherwise slot 4 stays null, so
     * setLayoutC, setLayoutD and the i + 1 lookups in drawLinesUp and drawLinesAlt need an
     * extended set.
     */
    Sprite[] sprites = new Sprite[5];
    /**
     * Added to each start x to give the second x passed to Game.drawSprite; zero until setLayoutB,
     * setLayoutC or setLayoutD runs.
     */
    byte[] lengths = { 0, 0, 0, 0, 0 };
    /**
     * After reset, true only between the first and second advance calls, while sprite 0 is held;
     * the step-0 checks in other methods act in that window.
     */
    boolean flip;
    int step;
    boolean active;

    int variant;

    /**
     * When true, advance still stops the set at the end but returns false.
     */
    boolean cycling;

    boolean extended = false;

    // layout coordinates: 8 bytes per variant (x0,y0, x1,y1, x2,y2, x3,y3)
    static byte[] positions = { 
        37,35,  31,34,  25,35,  -13,36,
        60,35,  60,34,  63,35,  60,36 
    };

    /**
     * Static, so a swap made on any instance reaches every instance's draws; each flag lasts until
     * one draw takes its else branch.
     */
    static boolean secondSwapped;
    static boolean firstSwapped;

    SpriteSet(boolean extendedMode) {
        extended = extendedMode;
        active = false;
        cycling = false;
        for (int i = 0; i < (extended ? 5 : 4); i++) {
            sprites[i] = new Sprite();
        }
    }

    public final void reset() {
        step = 0;
        cycling = false;
        active = true;
        flip = false;
    }

    public final void stop() {
        active = false;
        step = 0;
        for (int i = 0; i < (extended ? 5 : 4); i++) {
            sprites[i].visible = false;
        }
        System.gc();
    }

    /**
     * Trace from reset: call 1 shows s[0] and sets flip; call 2 keeps s[0] and moves step to 1;
     * calls 3 to 5 show s[1] to s[3], each hiding the one before; call 6 hides s[3]; call 7 clears
     * active and step and returns true unless cycling.
     */
    public final boolean advance(Sprite[] s) {
        if (!active)
            return false;

        if (step == 4) {
            s[(step - 1)].visible = false;
            step++;
        } else if (step > 4) {
            active = false;
            step = 0;
            if (!cycling) {
                return true;
            }
        } else {
            // step >= 1 cannot hold here, so this matches only step 0 with flip set.
            if ((step <= 0) && ((step >= 1) || flip)) {
                step++;
            } else {
                if (step < 4) {
                    s[step].visible = true;
                }
                if (step > 0) {
                    s[(step - 1)].visible = false;
                    step++;
                }
            }
            if ((flip || (step > 0))) {
                flip = false;
            } else {
                flip = true;
            }
        }

        return false;
    }

    /**
     * With adjust 1 and step above 0 it moves s[step - 1], the sprite advance last showed;
     * otherwise s[step]. Example: after advance shows s[2], step is 3, so adjust 1 moves s[2] by
     * direction in x and vertical in y.
     */
    final void shiftSprite(int vertical, int frameLimit, int adjust, int direction,
            Sprite[] s) {
        int mode = 0;
        if (!active || step >= frameLimit)
            return;

        if (adjust == 1) {
            if (step == 0) {
                mode = 0;
            } else {
                mode = 1;
            }
        }

        s[(step - mode)].x += direction;
        s[(step - mode)].y += vertical;
    }

    /**
     * Only slots 0 to 3 are drawn, shifted right 11 and up by Game.screenOffsetY, with the second
     * point lengths[i] to the right.
     */
    final void drawSprites() {
        for (int i = 0; i < 4; i++) {
            if (!sprites[i].visible || (sprites[i].imageBytes == null))
                continue;
            Game.drawSprite(sprites[i], (sprites[i].x + 11),
                    (sprites[i].y - Game.screenOffsetY), (sprites[i].x + 11)
                            + lengths[i], (sprites[i].y - Game.screenOffsetY),
                    (lengths[i] == 0) ? 1 : 17);
        }
    }

    /**
     * Positions only the current step's sprite; while sprite 0 is held (flip true) it sits one
     * pixel right and one down. Variant 1 steps x leftward, variant 2 rightward, and other values
     * do nothing.
     */
    final void placeStage() {
        if (!active)
            return;

        if (variant == 1) {
            switch (step) {
                case 0:
                    sprites[0].x = flip ? 38 : 37;
                    sprites[0].y = flip ? 31 : 30;
                    break;
                case 1:
                    sprites[1].x = 29;
                    sprites[1].y = 31;
                    break;
                case 2:
                    sprites[2].x = 17;
                    sprites[2].y = 30;
                    break;
                case 3:
                    sprites[3].x = 3;
                    sprites[3].y = 30;
                    break;
                default:
                    break;
            }
            return;
        }

        if (variant == 2) {
            switch (step) {
                case 0:
                    sprites[0].x = flip ? 57 : 56;
                    sprites[0].y = flip ? 31 : 30;
                    break;
                case 1:
                    sprites[1].x = 61;
                    sprites[1].y = 31;
                    break;
                case 2:
                    sprites[2].x = 66;
                    sprites[2].y = 30;
                    break;
                case 3:
                    sprites[3].x = 74;
                    sprites[3].y = 30;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Leaves lengths as an earlier layout set them.
     */
    public final void setStartPositions() {
        sprites[0].x = 43;       sprites[0].y = 37;
        sprites[1].x = 40;       sprites[1].y = 38;
        sprites[2].x = 34;       sprites[2].y = 38;
        sprites[3].x = 29;       sprites[3].y = 38;
    }

    /**
     * While sprite 0 is held, lowers it one pixel.
     */
    final void nudgeFirst() {
        if (!active)
            return;
        if ((step == 0) && flip) {
            sprites[0].x = 43;
            sprites[0].y = 38;
        }
    }

    public final void setLayoutB() {
        sprites[0].x = 50;
        sprites[0].y = 36;

        sprites[1].x = 50;
        sprites[1].y = 36;

        sprites[2].x = 50;
        sprites[2].y = 37;

        sprites[3].x = 49;
        sprites[3].y = 39;

        lengths[0] = 2;
        lengths[1] = 5;
        lengths[2] = 7;
        lengths[3] = 11;
    }

    final void nudgeFirstAlt() {
        if (!active)
            return;
        if ((step == 0) && flip) {
            sprites[0].x = 50;
            sprites[0].y = 37;
        }
    }

    /**
     * While sprite 0 is held, shows sprite 1 in its place and raises firstSwapped for drawLinesUp;
     * showSecondAlt does the same for drawLinesAlt.
     */
    final void showSecond() {
        if (!active)
            return;
        if ((step == 0) && flip) {
            sprites[1].visible = true;
            sprites[0].visible = false;
            firstSwapped = true;
        }
    }

    final void showSecondAlt() {
        if (!active)
            return;
        if ((step == 0) && flip) {
            sprites[1].visible = true;
            sprites[0].visible = false;
            secondSwapped = true;
        }
    }

    final void setLayoutC() {
        sprites[0].x = 48;      sprites[0].y = 33;
        sprites[1].x = 46;      sprites[1].y = 30;
        sprites[2].x = 43;      sprites[2].y = 27;
        sprites[3].x = 40;      sprites[3].y = 25;
        sprites[4].x = 37;      sprites[4].y = 20;

        lengths[0] = 4;
        lengths[1] = 7;
        lengths[2] = 12;
        lengths[3] = 15;
        lengths[4] = 20;
    }

    /**
     * Draws each entry twice, raised by its image height and at y + 17, without screenOffsetY. For
     * i above 0 it uses sprite i + 1 unless firstSwapped is set, which makes it draw sprite i and
     * clear the flag. After showSecond, the next call draws sprite 1 at i 1; while sprite 1 stays
     * visible, later calls draw sprite 2 there.
     */
    final void drawLinesUp() {
        for (int i = 0; i < 4; i++) {
            if (!sprites[i].visible || (sprites[i].imageBytes == null))
                continue;

            if ((i > 0) && !firstSwapped) {
                Game.drawSprite(sprites[(i + 1)],
                        (sprites[(i + 1)].x + 11), (sprites[(i + 1)].y + 17)
                                - sprites[(i + 1)].h, (sprites[(i + 1)].x + 11)
                                + lengths[(i + 1)], (sprites[(i + 1)].y + 17)
                                - sprites[(i + 1)].h, 17);
                Game.drawSprite(sprites[(i + 1)],
                        (sprites[(i + 1)].x + 11), (sprites[(i + 1)].y + 17),
                        (sprites[(i + 1)].x + 11) + lengths[(i + 1)],
                        (sprites[(i + 1)].y + 17), 17 | (16 << 4));
            } else {
                Game.drawSprite(sprites[i], (sprites[i].x + 11),
                        (sprites[i].y + 17) - sprites[i].h,
                        (sprites[i].x + 11) + lengths[i],
                        (sprites[i].y + 17) - sprites[i].h, 17);
                Game.drawSprite(sprites[i], (sprites[i].x + 11),
                        (sprites[i].y + 17),
                        (sprites[i].x + 11) + lengths[i], sprites[i].y + 17,
                        17 | (16 << 4));
                firstSwapped = false;
            }
        }
    }

    /**
     * Reads eight bytes from index * 8 as x,y pairs for sprites 0 to 3; positions holds two
     * layouts, so index must be 0 or 1, and index 1 puts sprite 0 at (60, 35).
     */
    final void setLayout(byte index) {
        sprites[0].x = positions[(index << 3)];
        sprites[0].y = positions[((index << 3) + 1)];
        sprites[1].x = positions[((index << 3) + 2)];
        sprites[1].y = positions[((index << 3) + 3)];
        sprites[2].x = positions[((index << 3) + 4)];
        sprites[2].y = positions[((index << 3) + 5)];
        sprites[3].x = positions[((index << 3) + 6)];
        sprites[3].y = positions[((index << 3) + 7)];
    }

    /**
     * Like drawSprites but at y + 17 with no screenOffsetY shift.
     */
    final void drawLinesDown() {
        for (int i = 0; i < 4; i++) {
            if (!sprites[i].visible || (sprites[i].imageBytes == null))
                continue;

            Game.drawSprite(sprites[i], (sprites[i].x + 11),
                    (sprites[i].y + 17),
                    (sprites[i].x + 11) + lengths[i],
                    (sprites[i].y + 17),
                    (lengths[i] == 0) ? 1 : 17);
        }
    }

    public final void setLayoutD() {
        sprites[0].x = 41;      sprites[0].y = 29;
        sprites[1].x = 38;      sprites[1].y = 26;
        sprites[2].x = 34;      sprites[2].y = 22;
        sprites[3].x = 24;      sprites[3].y = 17;
        sprites[4].x = 11;      sprites[4].y = 11;

        lengths[0] = 12;
        lengths[1] = 16;
        lengths[2] = 19;
        lengths[3] = 27;
        lengths[4] = 41;
    }

    /**
     * Single-draw form of drawLinesUp, switched by secondSwapped instead of firstSwapped.
     */
    final void drawLinesAlt() {
        for (int i = 0; i < 4; i++) {
            if (!sprites[i].visible || (sprites[i].imageBytes == null))
                continue;

            if ((i > 0) && !secondSwapped) {
                Game.drawSprite(sprites[(i + 1)],
                        (sprites[(i + 1)].x + 11), (sprites[(i + 1)].y + 17),
                        (sprites[(i + 1)].x + 11) + lengths[(i + 1)],
                        (sprites[(i + 1)].y + 17),
                        (lengths[(i + 1)] == 0) ? 1 : 17);
            } else {
                Game.drawSprite(sprites[i], (sprites[i].x + 11),
                        (sprites[i].y + 17),
                        (sprites[i].x + 11) + lengths[i],
                        (sprites[i].y + 17),
                        (lengths[i] == 0) ? 1 : 17);
                secondSwapped = false;
            }
        }
    }
}
