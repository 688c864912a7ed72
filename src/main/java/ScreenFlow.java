import javax.microedition.lcdui.Graphics;

public final class ScreenFlow {
    static void runIntroScreen() {
        if (GameState.eX == 0) {
            GameState.b(1);
            ScreenOps.E();
            ScreenOps.a(GameState.y, 4);
            GameState.r = 0;
            GameState.a(true);
            GameState.eX = 10;
        }
        int key = GameState.c();
        GameState.a(1, 2, (GameState.r == 0 && GameState.hR) ? 6 : 7);
        GameState.a(1, 3, (GameState.r == 1 && GameState.hR) ? 6 : 7);
        if (key > 0) {
            GameState.jE = key == 18;
            if (GameState.jE) {
                GameState.jF = true;
                GameState.jG = true;
            }
            ScreenOps.j(20);
        }
    }

    static void drawIntroScreen() {
        if (GameState.z) {
            GameState.jA.setColor(0);
            GameState.jA.fillRect(0, 0, GameState.jo, GameState.jp);
            GameState.b();
            GameState.c(6, 41, 1);
            ScreenOps.H();
            GameState.z = false;
        }
    }

    static void runLoadingScreen() {
        SceneOps.J();
    }

    /**
     * Keeps entries 1, 2, 3, 4, 7 and 12 and the character sheets in use. a() is called on every
     * other entry before its slot is nulled, so later loaders find the slot empty.
     */
    static void releaseUnusedSprites() {
        int playerSprite = 0;
        int rivalSprite = 0;
        int nextSprite = -1;
        if (GameState.jN == 0 || GameState.jN == 1) {
            // The character sheets are 13 + character number, as loaded by runAssetLoader.
            // nextSprite stays -1, which matches no index, unless the next stage's character is
            // kept too.
            playerSprite = 13 + GameState.jR;
            rivalSprite = 13 + GameState.jS;
        }
        else if (GameState.jN == 3) {
            playerSprite = 13 + GameState.jU;
            rivalSprite = 13 + ScreenOps.h(GameState.jV);
            // Under jN 3 the sheet for the next stage is also kept while jV is below 8, so it does
            // not need reloading.
            if (GameState.jV < 8) {
                nextSprite = 13 + ScreenOps.h(GameState.jV + 1);
            }
        }
        else {
            playerSprite = 13 + GameState.jU;
            rivalSprite = 13 + GameState.jV;
        }
        for (int i = 0; i < GameState.g_2.length; ++i) {
            if (i != 1 && i != 2 && i != 3 && i != 4 && i != 7 && i != playerSprite && i != rivalSprite && i != nextSprite && i != 12) {
                if (GameState.g_2[i] != null) {
                    GameState.g_2[i].a();
                    GameState.g_2[i] = null;
                }
            }
        }
        GameState.v();
    }

    static void runTimedScreen() {
        if (GameState.eX == 0) {
            GameState.b(2);
            ScreenOps.E();
            GameState.a(true);
            GameState.eX = 10;
            GameState.C = true;
            if (GameState.jF || GameState.jG) {
                SceneOps.e(9);
            }
        }
        ++GameState.D;
        if (GameState.D > 90) {
            ScreenOps.j(20);
        }
    }

    static void runMenuScreen() {
        SceneOps.L();
        GameState.b();
    }

    /**
     * Draws up to visibleRows entries of l starting at p. o < 0 means the whole list. Entries
     * flagged 0x1 in m are skipped and do not use up a row.
     */
    static void drawItemList() {
        SceneOps.L();
        GameState.b();
        ScreenOps.H();
        if (InputCheck.a()) {
            final int visibleRows = (GameState.o < 0) ? GameState.l.length : GameState.o;
            int row = GameState.n;
            if (InputCheck.c()) {
                GameState.c(14, 11, 1);
            }
            for (int i = 0; i < GameState.l.length - GameState.p && row < GameState.n + visibleRows; ++i) {
                final int index = GameState.p + i;
                if ((GameState.m[index] & 0x1) == 0x0) {
                    GameState.p(GameState.l[index]);
                    // Bit 0x2 appends a space and text id m >> 16. runOptionsMenu stores 48 or 49
                    // there; for example, 0x2 | 48 << 16 is 0x300002.
                    if ((GameState.m[index] & 0x2) != 0x0) {
                        SceneOps.a(" ");
                        GameState.q(GameState.m[index] >> 16);
                    }
                    if ((GameState.m[index] & 0x8) != 0x0) {
                        if (index == GameState.r) {
                            final short boxWidth = GameState.h_2[row][3];
                            final int markerWidth = GameState.g_2[4].b(8);
                            GameState.g_2[4].c(8);
                            final int font = GameState.c(row);
                            final int textWidth = ScreenOps.c(GameState.jB[font], GameState.l[index]);
                            if (GameState.jD[0] == 0) {
                                // Takes the other path when half the text plus the marker reaches
                                // half the box plus 10. For example, box 100, text 70 and marker 8
                                // gives 43 < 60, so the plain draw is used.
                                if ((textWidth >> 1) + markerWidth >= (boxWidth >> 1) + 10) {
                                    ScreenOps.a(row, GameState.jd, GameState.je, 1, 0);
                                }
                                else {
                                    GameState.a(row, GameState.jd, GameState.je, 1);
                                }
                            }
                            else {
                                GameState.a(row, GameState.jd, GameState.je, 1);
                            }
                        }
                        else {
                            int boxX = ScreenOps.b(row);
                            final int boxY = ScreenOps.c(row);
                            final short boxWidth = GameState.h_2[row][3];
                            final short boxHeight = GameState.h_2[row][4];
                            final int markerWidth = GameState.g_2[4].b(8);
                            final int markerHeight = GameState.g_2[4].c(8);
                            final int font = GameState.c(row);
                            final int textWidth = ScreenOps.c(GameState.jB[font], GameState.l[index]);
                            if (GameState.jD[0] == 0) {
                                if ((textWidth >> 1) + markerWidth >= (boxWidth >> 1) + 10) {
                                    ScreenOps.a(row, GameState.jd, GameState.je, 2, 0);
                                }
                                else {
                                    GameState.a(row, GameState.jd, GameState.je, 1);
                                }
                            }
                            else {
                                GameState.a(row, GameState.jd, GameState.je, 1);
                            }
                            // The marker blinks, drawn only while iq % 1000 is above 500. It is
                            // never drawn for text id 11.
                            if (GameState.iq % 1000L > 500L && GameState.jD[0] == 0 && GameState.l[index] != 11) {
                                ++boxX;
                                // The shift applies to the difference, so the marker is centred
                                // vertically. For example, box 30 and marker 10 give boxY + 10.
                                final int markerY = boxY + (boxHeight - markerHeight >> 1);
                                if ((textWidth >> 1) + markerWidth >= (boxWidth >> 1) + 10) {
                                    GameState.g_2[4].a(GameState.jA, 8, boxX + textWidth, markerY, 0);
                                }
                            }
                        }
                    }
                    ++row;
                }
            }
        }
        ScreenOps.d(39, 36);
        if (GameState.jv) {
            GameState.jA.drawString("cheats enabled", 0, 0, 0);
        }
    }

    static void runLayoutScreen() {
        if (GameState.eX == 0) {
            GameState.b(22);
            ScreenOps.E();
            if (GameState.jN == 0 || GameState.jN == 1) {
                GameState.h_2[2][3] = (short)(13 + GameState.jR);
                GameState.h_2[3][3] = (short)(13 + GameState.jS);
            }
            else if (GameState.jN == 3) {
                GameState.h_2[2][3] = (short)(13 + GameState.jU);
                GameState.h_2[3][3] = (short)(13 + ScreenOps.h(GameState.jV));
            }
            else if (GameState.jN == 2) {
                GameState.h_2[2][3] = (short)(13 + GameState.jU);
                GameState.h_2[3][3] = (short)(13 + GameState.jV);
            }
            GameState.a(true);
            GameState.eX = 10;
        }
        if ((GameState.b & 0x4020) != 0x0) {
            SceneOps.K();
        }
    }

    static void drawSlotLabels() {
        SceneOps.L();
        GameState.b();
        GameState.jB[0].e(0);
        String s = null;
        String s2 = null;
        if (GameState.jN == 0 || GameState.jN == 1) {
            s = ScreenOps.s(336 + GameState.jR);
            s2 = ScreenOps.s(336 + GameState.jS);
        }
        else if (GameState.jN == 3) {
            s = ScreenOps.s(336 + GameState.jU);
            s2 = ScreenOps.s(336 + ScreenOps.h(GameState.jV));
        }
        else if (GameState.jN == 2) {
            s = ScreenOps.s(336 + GameState.jU);
            s2 = ScreenOps.s(336 + GameState.jV);
        }
        SceneOps.a(GameState.jA, GameState.jB, null, s, 0, 75, 166, 33);
        SceneOps.a(GameState.jA, GameState.jB, null, s2, 0, 229, 166, 33);
        if (GameState.im % 1000L > 500L) {
            ScreenOps.c(12, 31);
        }
    }

    static void runOptionsMenu() {
        ScreenOps.A();
        if (GameState.eX == 0) {
            if (GameState.aL && GameState.eW == 70 && GameState.iK) {
                GameState.iK = false;
            }
            GameState.b(8);
            GameState.b(!GameState.aL);
            ScreenOps.F();
            GameState.b(GameState.H, 6, 5);
            ScreenOps.e(731, 1);
            // Bit 0x2 makes drawItemList add the on/off text stored in the upper 16 bits. 48 is
            // shown when the flag is set and 49 when it is clear.
            ScreenOps.e(7, 0x2 | (GameState.jJ ? 48 : 49) << 16);
            ScreenOps.e(8, 0x2 | (GameState.jK ? 48 : 49) << 16);
            if (GameState.aL) {
                ScreenOps.e(38, 1);
                ScreenOps.e(42, 1);
            }
            else {
                GameState.a(true);
            }
            if (!GameState.e()) {
                ScreenOps.e(42, 1);
            }
            if (GameState.jN == 5) {
                ScreenOps.e(7, 1);
            }
            GameState.eX = 10;
        }
        final int key = GameState.c();
        // Slot 1 + i is hidden when entry i carries 0x1. Otherwise it takes style 26 if entry p +
        // i is selected and hR holds, and 25 if not.
        for (int i = 0; i < 5; ++i) {
            if ((GameState.m[i] & 0x1) != 0x0) {
                GameState.b(8, 1 + i, false);
            }
            else {
                GameState.b(8, 1 + i, true);
                GameState.a(8, 1 + i, (GameState.p + i == GameState.r && GameState.hR) ? 26 : 25);
            }
        }
        if (key == 5) {
            ScreenOps.j(71);
        }
        else if (key == 7) {
            // The entry is re-flagged after each toggle so the next drawItemList shows the new
            // text.
            GameState.jJ = !GameState.jJ;
            ScreenOps.e(7, 0x2 | (GameState.jJ ? 48 : 49) << 16);
            SceneOps.B();
        }
        else if (key == 8) {
            GameState.jK = !GameState.jK;
            ScreenOps.e(8, 0x2 | (GameState.jK ? 48 : 49) << 16);
            SceneOps.B();
        }
        else if (key == 38) {
            ScreenOps.j(290);
        }
        else if (key == 42) {
            GameState.a(42, 1, GameState.eW, 1, 8, 19);
        }
        else if (key < 0) {
            if (GameState.aL) {
                GameState.h(300);
                ++GameState.il;
            }
            else {
                SceneOps.B();
                ScreenOps.j(50);
            }
        }
    }

    static void runStatsScreen() {
        SceneOps.L();
        GameState.d(36);
        GameState.b();
        ScreenOps.H();
        ScreenOps.d(14, -1);
    }

    private static void setSpriteState(final int messageId, final int style, final int returnScreen, final int action, final int layout) {
        GameState.a(messageId, style, returnScreen, action, layout, -1);
    }

    /**
     * Handles the two-choice prompt. N selects what confirm (key 18) and cancel (key 19) do, and M
     * holds the value passed on for several cases.
     */
    static void runGameplayRouter() {
        // Row colours are set before and again after c(), so the frame shows the selection c() may
        // have just moved.
        GameState.a(6, 5, (GameState.r == 0 && GameState.hR) ? 6 : 7);
        GameState.a(6, 6, (GameState.r == 1 && GameState.hR) ? 6 : 7);
        if (GameState.eX == 0) {
            if (GameState.eZ == 1) {
                GameState.b(55);
                GameState.a(GameState.cG, 0, true);
            }
            GameState.b(6);
            GameState.a(7, false);
            GameState.a(8, false);
            GameState.a(9, false);
            GameState.a(true);
            ScreenOps.F();
            ScreenOps.a(GameState.J, 3);
            // For N 0, 2, 3 and 5 the prompt opens on row 1. is forces row 1 again once, except
            // for N 11.
            if (GameState.N == 3 || GameState.N == 0 || GameState.N == 2 || GameState.N == 5) {
                GameState.r = 1;
            }
            GameState.eX = 10;
        }
        if (GameState.is) {
            if (GameState.N != 11) {
                GameState.r = 1;
            }
            GameState.is = false;
        }
        final int key = GameState.c();
        GameState.a(6, 3, (GameState.r == 0 && GameState.hR) ? 6 : 7);
        GameState.a(6, 4, (GameState.r == 1 && GameState.hR) ? 6 : 7);
        if (key == 18) {
            GameState.cu = false;
            if (GameState.eZ == 1 && !GameState.aL) {
                GameState.b(55);
                GameState.a(true);
            }
            if (GameState.N == 13) {
                // For N 13, ah is taken from kj. M of 230 then sets jX[1 + ad] instead of a kb
                // entry.
                GameState.kj -= GameState.ah;
                if (GameState.M == 230) {
                    GameState.jX[1 + GameState.ad] = true;
                }
                else {
                    GameState.kb[GameState.ka][GameState.at] = 1;
                }
                SceneOps.B();
                SceneOps.E();
                ScreenOps.j(GameState.M);
            }
            else if (GameState.N == 0) {
                if (GameState.jN == 5) {
                    GameState.hb = true;
                    SceneOps.B();
                }
                ScreenOps.j(-1);
            }
            else if (GameState.N == 1) {
                SceneOps.z();
                SceneOps.C();
                ScreenOps.j(70);
                GameState.ak = false;
            }
            else if (GameState.N == 4) {
                SceneOps.C();
            }
            else if (GameState.N == 2) {
                if (GameState.jN == 5) {
                    GameState.hb = true;
                    SceneOps.B();
                }
                GameState.dS = 0;
                GameState.aL = false;
                // Under jN 3 the stake aN set by runUpgradeScreen is taken from ki and cleared, so
                // another pass does not charge it again.
                if (GameState.jN == 3) {
                    GameState.ki -= GameState.aN;
                    GameState.aN = 0;
                    SceneOps.E();
                }
                ScreenOps.j(20);
            }
            else if (GameState.N == 3) {
                SceneOps.r();
                GameState.hj = false;
                GameState.cs = false;
                SceneOps.I();
                GameState.h(500);
                GameState.dS = 0;
                if (GameState.jN == 3) {
                    GameState.ki -= GameState.aN;
                    GameState.aN = 0;
                    GameState.ko = 0;
                    SceneOps.E();
                }
            }
            else if (GameState.N == 5) {
                applyPurchase();
                ScreenOps.j(330);
            }
            else if (GameState.N == 7) {
                markWeaponOwned();
                ScreenOps.j(GameState.M);
            }
            else if (GameState.N == 6) {
                SceneOps.a(0);
            }
            else if (GameState.N == 8) {
                SceneOps.l();
            }
            else if (GameState.N == 9) {
                GameState.dx = true;
                GameState.dw = false;
                popScreen();
            }
            else if (GameState.N == 10) {
                GameState.dy = false;
                popScreen();
            }
            else if (GameState.N == 11) {
                GameState.jK = true;
                SceneOps.B();
                GameState.h(560);
            }
            else if (GameState.N == 14) {
                ScreenOps.j(80);
            }
        }
        else if (key == 19) {
            if (GameState.eZ == 1 && !GameState.aL) {
                GameState.b(55);
                GameState.a(true);
            }
            if (GameState.N == 9) {
                GameState.dx = false;
                GameState.dw = false;
                popScreen();
            }
            else if (GameState.N == 10) {
                GameState.dy = false;
                GameState.r();
                popScreen();
            }
            else if (GameState.N == 8) {
                GameState.h(320);
            }
            else if (GameState.eZ == 1) {
                GameState.h(GameState.M);
            }
            else if (GameState.N == 14) {
                GameState.aK = true;
                ScreenOps.j(200);
            }
            else {
                ScreenOps.j(GameState.M);
            }
        }
    }

    /**
     * Items 7..9 are shown, and a hint chosen, from N, aN and jN. The order matters: aN > 0 with N
     * 0, 2 or 3 takes 729 before the jN-2 case below.
     */
    static void runMapScreen() {
        boolean showExtras = false;
        int hintTextId = -1;
        if (GameState.aN > 0 && (GameState.N == 3 || GameState.N == 2 || GameState.N == 0)) {
            showExtras = true;
            hintTextId = 729;
        }
        else if (GameState.N == 5) {
            showExtras = true;
        }
        else if (GameState.N == 1) {
            showExtras = true;
            hintTextId = 711;
        }
        else if (GameState.N == 11) {
            showExtras = true;
            hintTextId = 679;
        }
        else if (GameState.N == 14) {
            showExtras = true;
            hintTextId = 692;
        }
        else if ((GameState.N == 0 || GameState.N == 2) && GameState.jN == 2) {
            showExtras = true;
            hintTextId = 692;
        }
        GameState.a(7, showExtras);
        GameState.a(8, showExtras);
        GameState.a(9, showExtras);
        SceneOps.L();
        GameState.d(GameState.K);
        GameState.b();
        if (GameState.N == 5) {
            GameState.i(94);
            GameState.j(GameState.bk[GameState.bg][GameState.bi][4]);
            GameState.j(428);
            // Column 0 of 0 labels the price with 421, otherwise 650, the same test applyPurchase
            // uses to pick ki or kj.
            if (GameState.bk[GameState.bg][GameState.bi][0] == 0) {
                GameState.j(421);
            }
            else {
                GameState.j(650);
            }
            final byte[] text = ScreenOps.n();
            SceneOps.a(0, GameState.bk[GameState.bg][GameState.bi][1]);
            GameState.a(10, text);
        }
        ScreenOps.c(2, GameState.L);
        if (hintTextId != -1) {
            GameState.av = GameState.d(10, hintTextId, -1);
            // A hint longer than one page switches pages. bc runs 1..81 and wraps, showing page 0
            // for bc 1..40 and page 1 for 41..81.
            GameState.ay = (0 < GameState.av - 1);
            if (GameState.ay) {
                if (GameState.bc > 80) {
                    GameState.bc = 0;
                }
                ++GameState.bc;
                ScreenOps.b(10, hintTextId, (GameState.bc > 40) ? 1 : 0);
            }
            else {
                GameState.bc = 0;
                ScreenOps.c(10, hintTextId);
            }
        }
        ScreenOps.H();
    }

    static void runSelectScreen() {
        if (GameState.eX == 0) {
            // Q records entry from 120 or 240. It picks the back target and routes any choice to
            // j(240) with kf.
            if (GameState.eY == 120 || GameState.eY == 240) {
                GameState.Q = true;
            }
            else {
                GameState.Q = false;
            }
            if (GameState.aL) {
                GameState.b(55);
                GameState.a(GameState.cG, 0, true);
            }
            GameState.b(7);
            ScreenOps.E();
            if (GameState.jN == 3) {
                GameState.jV = ScreenOps.g(GameState.ad);
                GameState.b(GameState.P[GameState.ad], 4, 1);
            }
            else {
                GameState.b(GameState.O, 4, 1);
            }
            GameState.a(true);
            GameState.eX = 10;
        }
        GameState.S = -1;
        GameState.i(7, 11, 1);
        final int key = GameState.c();
        GameState.e(7, 11, 1);
        if (key < 0) {
            if (GameState.Q) {
                ScreenOps.j(120);
            }
            else if (GameState.jN == 3) {
                ScreenOps.j(230);
            }
            else if (GameState.jN == 2) {
                ScreenOps.j(110);
            }
            else {
                ScreenOps.j(50);
            }
        }
        else if (key > 0) {
            GameState.S = GameState.r;
            if (!GameState.Q) {
                GameState.R = key;
                // Keys 43 and 47 give jM 0, 44 gives 1, 45 gives 2 and 46 gives 5. Any other key
                // leaves jM unchanged.
                switch (key) {
                    case 43:
                    case 47: {
                        GameState.jM = 0;
                        break;
                    }
                    case 44: {
                        GameState.jM = 1;
                        break;
                    }
                    case 45: {
                        GameState.jM = 2;
                        break;
                    }
                    case 46: {
                        GameState.jM = 5;
                        break;
                    }
                }
                if (GameState.jN == 0) {
                    // Under jN 0 the player is jU when jT is set, otherwise g(-1). The rival is
                    // g(jR), and the match starts through SceneOps.K() without changing screen.
                    if (GameState.jT) {
                        GameState.jR = GameState.jU;
                    }
                    else {
                        GameState.jR = GameState.g(-1);
                    }
                    GameState.jS = GameState.g(GameState.jR);
                    GameState.jY = ScreenOps.f(GameState.jS);
                    SceneOps.K();
                    return;
                }
                // Keys below 47 (R 43..46) go to j(210) under jN 3, or to j(90) unless jN is 2.
                // Everything else resets kc and kd and goes to j(200), where kd -1 starts a new
                // bracket.
                if (GameState.jN == 3 && GameState.R < 47) {
                    ScreenOps.j(210);
                    return;
                }
                if (GameState.jN != 2 && GameState.R < 47) {
                    ScreenOps.j(90);
                    return;
                }
                GameState.kd = -1;
                GameState.kc = 0;
                ScreenOps.j(200);
            }
            else {
                GameState.kf = key;
                ScreenOps.j(240);
            }
        }
        else {
            // With no key, the preview follows the selected entry. (l[r] - 43) % 4 gives 0..3 for
            // ids 43..46 and 0 again for 47.
            GameState.c(12, (GameState.l[GameState.r] - 43) % 4);
        }
    }

    static void drawUnlockedIcons() {
        SceneOps.L();
        GameState.d(54);
        GameState.b();
        ScreenOps.H();
        if (GameState.jN == 3 && GameState.eY != 120 && GameState.eY != 240) {
            for (int i = 0; i < GameState.l.length - GameState.p && i < GameState.o; ++i) {
                // jZ holds three flags per stage, at ad * 3 + item. For example, ad 2 and item 1
                // read index 7.
                if (GameState.jZ[GameState.ad * 3 + GameState.p + i]) {
                    GameState.g_2[2].a(GameState.jA, 14, GameState.a(7, 4 + i) + 154, GameState.b(7, 4 + i) + 0, 0);
                }
            }
        }
        GameState.jB[0].e(0);
        ScreenOps.d(14, 15);
    }

    /**
     * eX 20 is the first pick (jR, slots 3 and 4) and eX 30 the second pick (jS, slots 5 and 6).
     * Confirm in phase 20 moves to 30, and 0x10000 in phase 30 moves back.
     */
    static void runCharacterSelect() {
        if (GameState.eX == 0) {
            GameState.b(20);
            GameState.eX = 20;
            setSlotFlags(true, true);
            setSlotFlags(false, false);
            if (!GameState.jT) {
                GameState.jR = 0;
            }
            else {
                GameState.jR = GameState.jU;
            }
            applyCharSlot();
            GameState.a(true);
        }
        if (GameState.eX == 20) {
            GameState.i(3, 4, 1);
            GameState.e(3, 4, 1);
            updateCharSelect();
        }
        if (GameState.eX == 30) {
            GameState.i(5, 6, 1);
            GameState.e(5, 6, 1);
            updateSlotPick();
        }
    }

    private static void setSlotFlags(final boolean firstPair, final boolean visible) {
        final int[] first = {3, 4};
        final int[] second = {5, 6};
        final int[] slots = firstPair ? first : second;
        for (int j = 0; j < slots.length; ++j) {
            GameState.h_2[slots[j]][6] = (short)(visible ? 1 : 0);
        }
    }

    private static void updateCharSelect() {
        if ((GameState.b & 0xc020) != 0x0) {
            GameState.eX = 30;
            // The second pick starts at f(jR), the entry after the first.
            GameState.jS = GameState.f(GameState.jR);
            applyOtherSlot();
            setSlotFlags(true, false);
            setSlotFlags(false, true);
            ScreenOps.D();
            SceneOps.e(5);
        }
        else if ((GameState.b & 0x2040) != 0x0) {
            GameState.jR = GameState.e(GameState.jR);
            applyCharSlot();
            ScreenOps.D();
        }
        else if ((GameState.b & 0x1010) != 0x0) {
            GameState.jR = GameState.f(GameState.jR);
            applyCharSlot();
            ScreenOps.D();
        }
        else if ((GameState.b & 0x10000) != 0x0) {
            ScreenOps.j(80);
        }
    }

    private static void updateSlotPick() {
        if ((GameState.b & 0xc020) != 0x0) {
            GameState.jY = Rng.c(0, 5);
            ScreenOps.j(210);
            SceneOps.e(5);
        }
        else if ((GameState.b & 0x10000) != 0x0) {
            GameState.eX = 20;
            setSlotFlags(true, true);
            setSlotFlags(false, false);
            applyCharSlot();
            ScreenOps.D();
        }
        else if ((GameState.b & 0x2040) != 0x0) {
            // Steps past jR so both picks never match. At least two characters must be reachable
            // through e and f, or this loop never ends.
            do {
                GameState.jS = GameState.e(GameState.jS);
            } while (GameState.jS == GameState.jR);
            applyOtherSlot();
            ScreenOps.D();
        }
        else if ((GameState.b & 0x1010) != 0x0) {
            do {
                GameState.jS = GameState.f(GameState.jS);
            } while (GameState.jS == GameState.jR);
            applyOtherSlot();
            ScreenOps.D();
        }
    }

    /**
     * Slot 0 shows sheet 13 + jR, and slot 1 is hidden until a second pick exists. applyOtherSlot
     * shows it again.
     */
    private static void applyCharSlot() {
        GameState.h_2[0][3] = (short)(13 + GameState.jR);
        GameState.h_2[1][6] = 0;
    }

    private static void applyOtherSlot() {
        GameState.h_2[1][3] = (short)(13 + GameState.jS);
        GameState.h_2[1][6] = 1;
    }

    static void drawCharacterView() {
        SceneOps.L();
        GameState.jA.setColor(0);
        SpriteSheet.d(GameState.jA, 0, 0, GameState.jo, GameState.jp);
        // Layout 4 when jN is 0; otherwise 2 during the first pick and 3 during the second.
        GameState.d((GameState.jN == 0) ? 4 : ((GameState.eX == 20) ? 2 : 3));
        GameState.b();
        ScreenOps.c(7, 336 + GameState.jR);
        if (GameState.eX != 20) {
            ScreenOps.c(8, 336 + GameState.jS);
        }
        ScreenOps.d(14, 15);
    }

    static void runWeaponSelect() {
        if (GameState.eX == 0) {
            GameState.b(21);
            GameState.V = 0;
            GameState.jU = GameState.U[GameState.V];
            resetWeaponIcon();
            GameState.a(true);
            GameState.eX = 10;
        }
        // Confirm is refused when V is above 2. drawWeaponView hides item 0 and the confirm label
        // in that case.
        if ((GameState.b & 0xc020) != 0x0 && GameState.V <= 2) {
            SceneOps.e(5);
            // Sets jW[0], jW[9] or both from jU. 9 sets jW[0], 0 sets jW[9], 5 sets both, and
            // other ids follow jQ.
            if (GameState.jU == 9) {
                GameState.jW[0] = true;
            }
            else if (GameState.jU != 0) {
                if (GameState.jU == 5) {
                    GameState.jW[0] = true;
                    GameState.jW[9] = true;
                }
                else if (GameState.jQ[GameState.jU]) {
                    GameState.jW[0] = true;
                }
                else {
                    GameState.jW[9] = true;
                }
            }
            else {
                GameState.jW[9] = true;
            }
            SceneOps.E();
            ScreenOps.j(114);
        }
        else if ((GameState.b & 0x2040) != 0x0) {
            ++GameState.V;
            // V wraps over U in both directions. For example, with 5 entries, 4 + 1 gives 0 and 0
            // - 1 gives 4.
            if (GameState.V >= GameState.U.length) {
                GameState.V = 0;
            }
            GameState.jU = GameState.U[GameState.V];
            resetWeaponIcon();
            ScreenOps.D();
        }
        else if ((GameState.b & 0x1010) != 0x0) {
            --GameState.V;
            if (GameState.V < 0) {
                GameState.V = GameState.U.length - 1;
            }
            GameState.jU = GameState.U[GameState.V];
            resetWeaponIcon();
            ScreenOps.D();
        }
        else if ((GameState.b & 0x10000) != 0x0) {
            ScreenOps.j(50);
        }
        if (GameState.V == 0) {
            GameState.a(2, true);
            GameState.a(3, false);
        }
        else {
            GameState.a(2, false);
            GameState.a(3, true);
        }
    }

    static void resetWeaponIcon() {
        GameState.h_2[0][3] = 18;
    }

    static void drawWeaponView() {
        if (GameState.V > 2) {
            GameState.a(0, false);
        }
        else {
            GameState.a(0, true);
        }
        SceneOps.L();
        GameState.jA.setColor(0);
        SpriteSheet.d(GameState.jA, 0, 0, GameState.jo, GameState.jp);
        GameState.d(4);
        GameState.b();
        ScreenOps.c(5, 341);
        ScreenOps.c(4, 336);
        ScreenOps.d(14, (GameState.V <= 2) ? 15 : -1);
    }

    /**
     * Same step scheme as runAssetLoader over 10 steps. Each call does one case and advances jh,
     * and steps 1, 4 and 6 only take up a frame.
     */
    static void runLoadPhase() {
        if (GameState.eX == 0) {
            GameState.jh = 0;
            GameState.ji = 10;
            ++GameState.jn;
            GameState.eX = 10;
        }
        switch (GameState.jh) {
            case 0: {
                ScreenOps.A();
                break;
            }
            case 2: {
                if (GameState.g_2[0] != null) {
                    GameState.g_2[0].a();
                    GameState.g_2[0] = null;
                }
                break;
            }
            case 3: {
                if (GameState.g_2[5] != null) {
                    GameState.g_2[5].a();
                    GameState.g_2[5] = null;
                }
                break;
            }
            case 5: {
                ScreenOps.b("/pub");
                for (int i = 25; i < 48; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet = GameState.g_2[i];
                    spriteSheet.a(GameState.iB, ScreenOps.o(i - 25));
                    for (int j = 0; j < spriteSheet.x; ++j) {
                        spriteSheet.a(j, 0, -1, -1);
                    }
                    spriteSheet.b();
                }
                SceneOps.x();
                break;
            }
            case 7: {
                // /pub_2 is opened in step 7 so step 8 can build sheet 34 from it. Step 9 then
                // runs a(0, 0, -1, -1) and b() on that sheet on the next call.
                ScreenOps.b("/pub_2");
                break;
            }
            case 8: {
                GameState.g_2[34] = new SpriteSheet();
                final SpriteSheet spriteSheet2 = GameState.g_2[34];
                spriteSheet2.a(GameState.iB, ScreenOps.o(0));
                SceneOps.x();
                break;
            }
            case 9: {
                GameState.g_2[34].a(0, 0, -1, -1);
                GameState.g_2[34].b();
                break;
            }
        }
        ++GameState.jh;
        // Ends with j(110) when jT is set and j(160) otherwise.
        if (GameState.jh >= GameState.ji) {
            ScreenOps.j(GameState.jT ? 110 : 160);
        }
    }

    static void runPauseScreen() {
        SceneOps.J();
    }

    static void tickBackground() {
        GameState.d();
    }

    /**
     * Spreads loading over ji (30) calls, one step per call, with jh counting steps. Numbers
     * without a case are idle frames that keep the count moving.
     */
    static void runAssetLoader() {
        if (GameState.eX == 0) {
            GameState.jh = 0;
            GameState.ji = 30;
            ++GameState.jn;
            GameState.eX = 10;
        }
        // steps 0 and 1 fall through into the following steps
        switch (GameState.jh) {
            case 0: {
                ScreenOps.A();
                releaseAllAssets();
                GameState.v();
            }
            case 1: {
                // ScreenOps.b(path) must run before the sheets that read GameState.iB in the same
                // or later steps.
                ScreenOps.b("/pub");
                // Sheets 25..47 take resource index i - 25 (0..22) from /pub.
                for (int i = 25; i < 48; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet = GameState.g_2[i];
                    spriteSheet.a(GameState.iB, ScreenOps.o(i - 25));
                    for (int j = 0; j < spriteSheet.x; ++j) {
                        spriteSheet.a(j, 0, -1, -1);
                    }
                    spriteSheet.b();
                }
                SceneOps.x();
            }
            case 2: {
                ScreenOps.b("/mlogo");
                for (int i = 51; i < 61; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet2 = GameState.g_2[i];
                    spriteSheet2.a(GameState.iB, ScreenOps.o(i - 51));
                }
                SceneOps.x();
                break;
            }
            case 4: {
                ScreenOps.b("/menu");
                break;
            }
            case 5: {
                break;
            }
            case 6: {
                for (int i = 4; i < 6; ++i) {
                    if (i != 5) {
                        GameState.g_2[4] = new SpriteSheet();
                        final SpriteSheet spriteSheet3 = GameState.g_2[4];
                        spriteSheet3.a(GameState.iB, ScreenOps.o(4));
                        for (int j = 0; j < spriteSheet3.x; ++j) {
                            spriteSheet3.a(j, 0, -1, -1);
                        }
                        spriteSheet3.b();
                    }
                }
                break;
            }
            case 7: {
                for (int i = 6; i < 8; ++i) {
                    if (i != 7) {
                        GameState.g_2[6] = new SpriteSheet();
                        final SpriteSheet spriteSheet4 = GameState.g_2[6];
                        spriteSheet4.a(GameState.iB, ScreenOps.o(6));
                        for (int j = 0; j < spriteSheet4.x; ++j) {
                            spriteSheet4.a(j, 0, -1, -1);
                        }
                        spriteSheet4.b();
                    }
                }
                break;
            }
            case 8: {
                for (int i = 8; i < 10; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet5 = GameState.g_2[i];
                    spriteSheet5.a(GameState.iB, ScreenOps.o(i));
                    if (i != 9) {
                        for (int j = 0; j < spriteSheet5.x; ++j) {
                            spriteSheet5.a(j, 0, -1, -1);
                        }
                        spriteSheet5.b();
                    }
                }
                break;
            }
            case 9: {
                for (int i = 10; i < 13; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet6 = GameState.g_2[i];
                    spriteSheet6.a(GameState.iB, ScreenOps.o(i));
                }
                SceneOps.x();
                break;
            }
            case 10: {
                ScreenOps.b("/chr1");
                // Sheets 13..24 hold the characters, so sheet 13 + n belongs to character n.
                // releaseUnusedSprites, runLayoutScreen and applyCharSlot rely on that offset.
                for (int i = 13; i < 15; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet7 = GameState.g_2[i];
                    spriteSheet7.a(GameState.iB, ScreenOps.o(i - 13));
                }
                break;
            }
            case 11: {
                // Sheets 15 and 16 come from /chr1 at indexes 2 and 3, continuing after 13 and 14.
                for (int i = 15; i < 17; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet8 = GameState.g_2[i];
                    spriteSheet8.a(GameState.iB, ScreenOps.o(i - 13));
                }
                SceneOps.x();
                break;
            }
            case 12: {
                ScreenOps.b("/chr2");
                for (int i = 17; i < 19; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet9 = GameState.g_2[i];
                    spriteSheet9.a(GameState.iB, ScreenOps.o(i - 17));
                }
                break;
            }
            case 13: {
                for (int i = 19; i < 21; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet10 = GameState.g_2[i];
                    spriteSheet10.a(GameState.iB, ScreenOps.o(i - 17));
                }
                SceneOps.x();
                break;
            }
            case 14: {
                ScreenOps.b("/chr3");
                for (int i = 21; i < 23; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet11 = GameState.g_2[i];
                    spriteSheet11.a(GameState.iB, ScreenOps.o(i - 21));
                }
                break;
            }
            case 15: {
                for (int i = 23; i < 25; ++i) {
                    // Only sheet 24 is built here, from /chr3 index 3. Sheet 23 is filled by
                    // runStageLoader step 6 when jN is 4.
                    if (i != 23) {
                        GameState.g_2[24] = new SpriteSheet();
                        final SpriteSheet spriteSheet12 = GameState.g_2[24];
                        spriteSheet12.a(GameState.iB, ScreenOps.o(3));
                    }
                }
                SceneOps.x();
                break;
            }
            case 21: {
                ScreenOps.b("/pub_2");
                GameState.g_2[34] = new SpriteSheet();
                final SpriteSheet spriteSheet13 = GameState.g_2[34];
                spriteSheet13.a(GameState.iB, ScreenOps.o(0));
                SceneOps.x();
            }
            case 22: {
                GameState.g_2[34].a(0, 0, -1, -1);
                GameState.g_2[34].b();
                break;
            }
            case 30: {
                GameState.f_2 = false;
                break;
            }
        }
        ++GameState.jh;
        // When the steps are done, z is set so drawIntroScreen repaints. A >= 0 is used once and
        // reset to -1. T leads to j(80) only when A is unset, so with both set T stays for a later
        // load.
        if (GameState.jh >= GameState.ji) {
            GameState.z = true;
            GameState.f_2 = false;
            if (GameState.A >= 0) {
                ScreenOps.j(GameState.A);
                GameState.A = -1;
            }
            else if (GameState.T) {
                ScreenOps.j(80);
                GameState.T = false;
            }
            else {
                ScreenOps.j(110);
            }
        }
    }

    /**
     * GameState.b(23) runs on every call, before and inside the setup block.
     */
    static void runStageSelect() {
        GameState.b(23);
        if (GameState.eX == 0) {
            GameState.Z = 0;
            // ab holds aa in 8.8 fixed point. For example, aa 120 gives 30720, and ab >> 8 is
            // compared with aa.
            GameState.aa = GameState.h_2[GameState.Y + 2][1];
            GameState.ab = GameState.aa << 8;
            GameState.W = 0;
            GameState.a(true);
            GameState.b(23);
            GameState.eX = 10;
        }
        // Confirm only acts once Z > 0. updateStagePan adds to Z only after ab >> 8 equals aa, and
        // a move resets Z, so confirm waits for the pan to settle.
        if ((GameState.b & 0xc020) != 0x0 && GameState.Z > 0) {
            SceneOps.e(5);
            switch (GameState.X[GameState.Y]) {
                case 67: {
                    GameState.jN = 2;
                    ScreenOps.j(80);
                    break;
                }
                case 68: {
                    GameState.jN = 3;
                    ScreenOps.j(230);
                    break;
                }
                case 69: {
                    GameState.jN = 4;
                    ScreenOps.j(170);
                    break;
                }
                case 70: {
                    ScreenOps.j(270);
                    break;
                }
                case 40: {
                    ScreenOps.j(260);
                    break;
                }
            }
            return;
        }
        if ((GameState.b & 0x10000) != 0x0) {
            ScreenOps.j(116);
            return;
        }
        // Y stays within 0..4. The bounds are checked in the same test as the key mask, so a move
        // past the end does nothing.
        if ((GameState.b & 0x2040) != 0x0 && GameState.Y < 4) {
            ++GameState.Y;
            GameState.Z = 0;
            ScreenOps.D();
        }
        else if ((GameState.b & 0x1010) != 0x0 && GameState.Y > 0) {
            --GameState.Y;
            GameState.Z = 0;
            ScreenOps.D();
        }
        GameState.aa = GameState.h_2[GameState.Y + 2][1];
        updateStagePan();
        GameState.b(25);
        GameState.a(4, false);
        GameState.a(5, false);
        final boolean blink = Rng.a(GameState.ac) < 500;
        GameState.a(0, blink);
        GameState.a(1, blink);
        GameState.a(2, blink);
    }

    private static void updateStagePan() {
        GameState.ac = 0;
        if (GameState.ab >> 8 != GameState.aa) {
            GameState.ab += GameState.ac;
            GameState.W += GameState.ac;
            // Wraps W into 0..(jo << 8) - 1. With jo 240 that is 0..61439.
            while (GameState.W < 0) {
                GameState.W += GameState.jo << 8;
            }
            while (GameState.W >= GameState.jo << 8) {
                GameState.W -= GameState.jo << 8;
            }
        }
        else {
            GameState.Z += GameState.ip;
        }
    }

    private static void setWindowState(final int scrollX, final int start, final int end, final boolean flag) {
        GameState.a(scrollX, start, end, flag, null);
    }

    private static void drawStageScroll() {
        GameState.b(24);
        for (int i = 0; i < 5; ++i) {
            if (i == 0 + GameState.Y) {
                // /2*2 clears the low bit and +1 sets it, so only the row at Y is odd. For
                // example, 7 gives 6 on other rows and 7 on the selected one.
                GameState.h_2[i][4] = (short)(GameState.h_2[i][4] / 2 * 2 + 1);
            }
            else {
                GameState.h_2[i][4] = (short)(GameState.h_2[i][4] / 2 * 2);
            }
        }
        SpriteSheet.b(GameState.jA, 0, 0, GameState.jo, 210);
        setWindowState(GameState.ab >> 8, GameState.ab >> 8, (GameState.ab >> 8) + GameState.jo, false);
        SpriteSheet.b(GameState.jA, 0, 0, GameState.jo, GameState.jp);
    }

    static void drawStageSelect() {
        SceneOps.L();
        drawStageScroll();
        GameState.d(GameState.X[GameState.Y]);
        GameState.b(25);
        GameState.b();
        if (Rng.a(GameState.ac) < 500) {
            ScreenOps.c(3, 72 + GameState.Y);
        }
        ScreenOps.d(14, -1);
    }

    /**
     * When slot 0 is empty and slot 29 is present nothing is drawn. Otherwise the whole jw image
     * is filled with colour 0, which is black.
     */
    static void drawBackdrop() {
        if (GameState.g_2[0] != null) {
            GameState.g_2[0].a(GameState.jx, 0, 0, 0, 0);
        }
        else {
            if (GameState.g_2[29] != null) {
                return;
            }
            GameState.jx.setClip(0, 0, GameState.jw.getWidth(), GameState.jw.getHeight());
            GameState.jx.setColor(0);
            GameState.jx.fillRect(0, 0, GameState.jw.getWidth(), GameState.jw.getHeight());
        }
    }

    static void runInventory() {
        if (GameState.eX == 0) {
            GameState.jx.setColor(0);
            GameState.jx.fillRect(0, 0, GameState.jw.getWidth(), GameState.jw.getHeight());
            GameState.b(27);
            GameState.f_2 = false;
            GameState.a(true);
            // Only when jN is 3 and eY is not 80 is ad reset from ScreenOps.d(). eY 220 keeps the
            // old ad, though the clamp to 6 still applies.
            if (GameState.eY != 80 && GameState.jN == 3) {
                if (GameState.eY != 220) {
                    // d() - 3 is the last unlocked entry. For example, d() of 5 gives ad 2,
                    // because entries below d() - 2 (0..2) are unlocked.
                    GameState.ad = ScreenOps.d() - 2 - 1;
                }
                if (GameState.ad >= 7) {
                    GameState.ad = 6;
                }
            }
            refreshInventoryItem();
            GameState.ae = false;
            GameState.eX = 10;
        }
        GameState.a(27, 5, 6, 1);
        ScreenOps.a(27, 5, 6, 1);
        if ((GameState.b & 0x2040) != 0x0 && !GameState.ae) {
            // ad wraps over the seven entries 0..6 in both directions.
            GameState.ad = (GameState.ad + 1) % 7;
            refreshInventoryItem();
            ScreenOps.D();
        }
        else if ((GameState.b & 0x1010) != 0x0 && !GameState.ae) {
            if (GameState.ad == 0) {
                GameState.ad = 6;
            }
            else {
                --GameState.ad;
            }
            refreshInventoryItem();
            ScreenOps.D();
        }
        else if ((GameState.b & 0xc020) != 0x0) {
            if (!GameState.ae) {
                // Entries from d() - 2 upward are locked, so confirm leaves only for unlocked
                // ones. With d() 5 that means ad 0, 1 or 2.
                if (GameState.ad < ScreenOps.d() - 2) {
                    ScreenOps.j(80);
                }
            }
            else {
                GameState.ae = false;
            }
            SceneOps.e(5);
            ScreenOps.D();
        }
        else if ((GameState.b & 0x10000) != 0x0) {
            ScreenOps.j(110);
        }
    }

    private static void refreshInventoryItem() {
        GameState.jV = ScreenOps.g(GameState.ad);
        GameState.jY = GameState.ad;
        GameState.b(27);
        // Locked entries hide row 1. Unlocked ones point it at sheet 51 + jY, one of the sheets
        // 51..60 that runAssetLoader loads from /mlogo.
        if (GameState.ad - (ScreenOps.d() - 2) >= 0) {
            GameState.h_2[1][6] = 0;
        }
        else {
            GameState.h_2[1][6] = 1;
            GameState.h_2[1][3] = (short)(51 + GameState.jY);
        }
        GameState.b(28);
        // Row 3 shows the character sprite 13 + h(jV) only once that jX flag is set.
        if (GameState.jX[ScreenOps.g(GameState.ad)]) {
            GameState.h_2[3][6] = 1;
            GameState.h_2[3][3] = (short)(13 + ScreenOps.h(GameState.jV));
        }
        else {
            GameState.h_2[3][6] = 0;
        }
    }

    static void drawInventory() {
        SceneOps.L();
        GameState.b(27);
        GameState.b();
        SpriteSheet.b(GameState.jA, 0, 0, GameState.jo, GameState.jp);
        GameState.d(68);
        GameState.b(28);
        GameState.b();
        // lockedOffset < 0 means unlocked, 0 is the first locked entry (its price shows when bj
        // holds), and > 0 is further out. With d() 5: ad 2 gives -1, ad 3 gives 0, ad 5 gives 2.
        final int lockedOffset = GameState.ad - (ScreenOps.d() - 2);
        if (lockedOffset < 0) {
            ScreenOps.c(6, 348 + GameState.ad);
        }
        else if (GameState.bj && lockedOffset == 0) {
            SceneOps.a(0, GameState.ag[GameState.ad]);
            ScreenOps.c(6, 407);
        }
        else {
            ScreenOps.c(6, 137);
        }
        if (lockedOffset >= 0) {
            GameState.i(724);
            // Locked entries quote text 348 + ad - 1, the name of the entry just before them.
            GameState.j(348 + GameState.ad - 1);
            GameState.a(7, ScreenOps.n());
        }
        if (GameState.ae) {
            GameState.b(29);
            GameState.b();
            ScreenOps.c(4, 138);
        }
        ScreenOps.d(14, (lockedOffset < 0) ? 15 : ((GameState.bj && lockedOffset == 0) ? 725 : -1));
    }

    static void runShopScreen() {
        if (!ScreenOps.B() && GameState.jF && GameState.fc) {
            SceneOps.e(9);
        }
        if (GameState.eX == 0) {
            if (GameState.aL) {
                GameState.b(55);
                GameState.a(GameState.cG, 0, true);
                GameState.b(GameState.jx);
            }
            GameState.b(!GameState.aL);
            GameState.b(GameState.ai, 7, 4);
            ScreenOps.F();
            if (GameState.aL) {
                ScreenOps.e(60, 1);
            }
            GameState.b(10);
            GameState.a(true);
            GameState.eX = 10;
        }
        final int key = GameState.c();
        for (int i = 0; i < 4; ++i) {
            if ((GameState.m[i] & 0x1) != 0x0) {
                GameState.b(10, 3 + i, false);
            }
            else {
                GameState.b(10, 3 + i, true);
                GameState.a(10, 3 + i, (GameState.p + i == GameState.r && GameState.hR) ? 26 : 25);
            }
        }
        if (key < 0) {
            if (GameState.aL) {
                GameState.h(300);
                ++GameState.il;
            }
            else {
                ScreenOps.A();
                ScreenOps.j(50);
                GameState.fc = true;
            }
        }
        else if (key > 0) {
            if (GameState.jF) {
                SceneOps.e(9);
            }
            switch (key) {
                case 60: {
                    ScreenOps.j(130);
                    break;
                }
                case 55: {
                    GameState.kf = 55;
                    ScreenOps.j(240);
                    break;
                }
                case 56: {
                    ScreenOps.j(80);
                    break;
                }
                case 57: {
                    GameState.kf = 162;
                    ScreenOps.j(240);
                    break;
                }
            }
        }
    }

    static void drawHudFrame() {
        SceneOps.L();
        GameState.d(58);
        GameState.b();
        ScreenOps.H();
        GameState.jB[0].e(0);
        ScreenOps.d(14, -1);
    }

    static void runDifficultySelect() {
        if (GameState.eX == 0) {
            GameState.b(11);
            ScreenOps.a(GameState.aj, 4);
            GameState.r = 0;
            GameState.o = 4;
            ScreenOps.E();
            refreshCheatSlots();
            GameState.a(true);
            GameState.eX = 10;
        }
        // firstRow is read before and after c(). If the list scrolled, the flags of the visible
        // rows are rebuilt for the new first row.
        final int firstRow = ScreenOps.c();
        GameState.i(12, 13, 0);
        final int key = GameState.c();
        if (ScreenOps.c() != firstRow) {
            ScreenOps.E();
            refreshCheatSlots();
        }
        GameState.e(12, 13, 0);
        if (key < 0) {
            ScreenOps.j(120);
        }
        else if (key > 0) {
            switch (key) {
                case 61: {
                    GameState.fT = 0;
                    break;
                }
                case 62: {
                    GameState.fT = 1;
                    break;
                }
                case 63: {
                    GameState.fT = 2;
                    break;
                }
                case 64: {
                    GameState.fT = 3;
                    break;
                }
            }
            GameState.hi = false;
            GameState.jN = 5;
            GameState.hi = false;
            // jU keeps its value when jT is set, otherwise it takes jR. jV then becomes 0 when
            // jQ[jU] holds and 9 when it does not.
            GameState.jU = (GameState.jT ? GameState.jU : GameState.jR);
            GameState.jV = (GameState.jQ[GameState.jU] ? 0 : 9);
            ScreenOps.j(370);
        }
    }

    private static void refreshCheatSlots() {
        final int firstRow = ScreenOps.c();
        for (int i = 0; i < ScreenOps.b(); ++i) {
            // << binds looser than +, so the bit is firstRow + i. For example, first row 2 and
            // slot 1 test bit 3 of kB.
            if ((GameState.kB & 1 << firstRow + i) != 0x0) {
                GameState.d(8 + i, 1);
            }
            else {
                GameState.d(8 + i, 0);
            }
        }
    }

    static void drawSaveScreen() {
        SceneOps.L();
        GameState.d(60);
        GameState.b();
        ScreenOps.H();
        ScreenOps.d(14, 15);
    }

    static void runLevelMenu() {
        if (GameState.eX == 0) {
            GameState.al = 0;
            GameState.b(23);
            GameState.a(true);
            GameState.eX = 10;
        }
        GameState.b(19);
        GameState.am = ScreenOps.b(5, 96);
        // The next-page marker (row 7) shows only while al < am - 1. 0x900 only moves on to a page
        // that exists.
        final boolean hasMorePages = GameState.al < GameState.am - 1;
        GameState.h_2[7][6] = (short)(hasMorePages ? 1 : 0);
        if ((GameState.b & 0xc020) != 0x0 || (GameState.b & 0x900) != 0x0) {
            if ((GameState.b & 0xc020) != 0x0) {
                GameState.jT = true;
                SceneOps.E();
                ScreenOps.j(110);
                SceneOps.e(5);
            }
            else if (hasMorePages) {
                ++GameState.al;
                ScreenOps.D();
            }
        }
        else if ((GameState.b & 0x10000) != 0x0) {
            // A 150 is read by runAssetLoader, which takes A >= 0 as its next target and resets it
            // to -1.
            GameState.A = 150;
            ScreenOps.j(116);
            SceneOps.e(5);
        }
        else if ((GameState.b & 0x8000) != 0x0) {
            GameState.jT = true;
            SceneOps.E();
            ScreenOps.j(110);
            SceneOps.e(5);
        }
    }

    static void drawLevelMenu() {
        SceneOps.L();
        GameState.d(34);
        GameState.b();
        ScreenOps.b(5, 96, GameState.al);
        if (GameState.al <= GameState.am - 1) {
            ScreenOps.d(14, 16);
        }
        else {
            ScreenOps.d(14, 15);
        }
    }

    static void runEquipMenu() {
        if (GameState.eX == 0) {
            GameState.b(31);
            ScreenOps.a(GameState.an, 6);
            ScreenOps.F();
            refreshEquipFlags();
            GameState.a(true);
            GameState.eX = 10;
        }
        GameState.i(15, 14, 0);
        GameState.e(15, 14, 0);
        final int key = GameState.c();
        GameState.e(15, 14, 0);
        if (key < 0) {
            ScreenOps.j(110);
        }
        else if (key > 0) {
            switch (key) {
                case 97: {
                    GameState.ka = 0;
                    break;
                }
                case 98: {
                    GameState.ka = 1;
                    break;
                }
                case 99: {
                    GameState.ka = 2;
                    break;
                }
                case 100: {
                    GameState.ka = 3;
                    break;
                }
            }
            ScreenOps.j(180);
        }
    }

    private static void refreshEquipFlags() {
        for (int i = 0; i < 4; ++i) {
            int cleared = 0;
            // Slot 10 + i gets 1 only when all 8 entries of group i have state 2 in their low two
            // bits. The write waits for j == 7 so all eight are counted.
            for (int j = 0; j < 8; ++j) {
                if ((GameState.kb[i][j] & 0x3) == 0x2) {
                    ++cleared;
                }
                if (j == 7) {
                    GameState.d(10 + i, (short)((cleared == 8) ? 1 : 0));
                }
            }
        }
    }

    static void drawEquipMenu() {
        SceneOps.L();
        GameState.d(101);
        GameState.b();
        ScreenOps.H();
        ScreenOps.d(14, 15);
    }

    static void runPartySelect() {
        if (GameState.eX == 0) {
            GameState.jN = 4;
            GameState.hj = false;
            GameState.b(32);
            // ka 0..3 selects ao, ap, aq or ar. Any other ka falls to ar.
            final int[] entries = (GameState.ka == 0) ? GameState.ao : ((GameState.ka == 1) ? GameState.ap : ((GameState.ka == 2) ? GameState.aq : GameState.ar));
            GameState.b(entries, 6, 4);
            GameState.r = 0;
            ScreenOps.F();
            for (int i = 0; i < 8; ++i) {
                if ((GameState.kb[GameState.ka][i] & 0x3) == 0x0) {
                    ScreenOps.e(entries[i], 4);
                }
            }
            refreshPartySlots();
            GameState.a(true);
            GameState.eX = 10;
        }
        GameState.i(19, 20, 0);
        GameState.e(19, 20, 0);
        final int firstRow = ScreenOps.c();
        final int key = GameState.c();
        if (ScreenOps.c() != firstRow) {
            refreshPartySlots();
        }
        if (key < 0) {
            ScreenOps.j(170);
        }
        else if (key > 0) {
            // fP packs group and row as ka * 8 + r. For example, group 2 row 5 gives 21.
            // setChoiceData reverses this.
            GameState.fP = GameState.ka * 8 + GameState.r;
            GameState.jU = (GameState.jT ? GameState.jU : GameState.jR);
            GameState.jV = (GameState.jQ[GameState.jU] ? 0 : 9);
            ScreenOps.j(370);
        }
    }

    private static void refreshPartySlots() {
        final int firstRow = ScreenOps.c();
        for (int i = 0; i < ScreenOps.b(); ++i) {
            // Only the low two bits are read. State 2 and 1 show slot 10 + i with 1 or 0, and
            // state 0 shows slot 14 + i instead. firstRow + i must stay below 8.
            final int state = GameState.kb[GameState.ka][firstRow + i] & 0x3;
            if (state == 2) {
                GameState.a(14 + i, false);
                GameState.a(10 + i, true);
                GameState.d(10 + i, 1);
            }
            else if (state == 1) {
                GameState.a(14 + i, false);
                GameState.a(10 + i, true);
                GameState.d(10 + i, 0);
            }
            else if (state == 0) {
                GameState.a(10 + i, false);
                GameState.a(14 + i, true);
            }
        }
    }

    static void runItemUse() {
        final boolean priced = (GameState.m[GameState.r] & 0x4) != 0x0;
        SceneOps.L();
        GameState.d(97 + GameState.ka);
        GameState.b();
        ScreenOps.H();
        if (priced) {
            if (GameState.bj) {
                // Entries 0..5 are priced from as[0], later ones from as[1].
                SceneOps.a(0, GameState.r < 6 ? (int)GameState.as[0] : (int)GameState.as[1]);
                ScreenOps.c(24, 407);
            }
            else {
                ScreenOps.c(24, 135);
            }
        }
        if (!priced || GameState.bj) {
            ScreenOps.d(14, 15);
        }
        else {
            ScreenOps.d(14, -1);
        }
    }

    static void runSkillMenu() {
        if (GameState.eX == 0) {
            if (GameState.aL) {
                GameState.b(55);
                GameState.a(GameState.cG, 0, true);
                GameState.b(GameState.jx);
            }
            GameState.au = 0;
            GameState.az = 0;
            if (GameState.kf == 55) {
                GameState.b(34);
            }
            else {
                GameState.b(33);
            }
            GameState.a(true);
            switch (GameState.kf) {
                default: {
                    GameState.aw = GameState.kf;
                    // kf 43..46 map to aw 154 + 2 * (kf - 43) and ax aw + 1. For example, kf 45
                    // gives 158 and 159. Other kf keep aw = kf and leave ax as it was.
                    if (GameState.kf == 43) {
                        GameState.aw = 154;
                    }
                    else if (GameState.kf == 44) {
                        GameState.aw = 156;
                    }
                    else if (GameState.kf == 45) {
                        GameState.aw = 158;
                    }
                    else if (GameState.kf == 46) {
                        GameState.aw = 160;
                    }
                    if (GameState.kf == 43) {
                        GameState.ax = 155;
                        break;
                    }
                    if (GameState.kf == 44) {
                        GameState.ax = 157;
                        break;
                    }
                    if (GameState.kf == 45) {
                        GameState.ax = 159;
                        break;
                    }
                    if (GameState.kf == 46) {
                        GameState.ax = 161;
                        break;
                    }
                    break;
                }
                case 162: {
                    GameState.aw = GameState.kf;
                    GameState.ax = 163;
                    // For kf 162 the text is built from 163 plus four 427 parts, with 100, 200,
                    // 100 and 500 put in slots 0..3. av then counts pages of this built text
                    // instead of text ax.
                    GameState.i(163);
                    GameState.j(427);
                    GameState.j(427);
                    GameState.j(427);
                    GameState.j(427);
                    SceneOps.a(0, 100);
                    SceneOps.a(1, 200);
                    SceneOps.a(2, 100);
                    SceneOps.a(3, 500);
                    break;
                }
                case 55: {
                    GameState.aw = GameState.kf;
                    break;
                }
            }
            if (GameState.ax == 163) {
                GameState.av = GameState.b(1, ScreenOps.n(), -1);
            }
            else {
                GameState.av = ScreenOps.b(1, GameState.ax);
            }
            GameState.eX = 10;
        }
        if (GameState.kf == 55) {
            GameState.h_2[4][6] = 1;
            GameState.h_2[5][6] = 1;
            // For kf 55 az steps by 2 over 0..16 and wraps, giving nine positions. Row 7 shows for
            // az below 6 or az 14, and row 8 for az above 4 except 14.
            GameState.h_2[7][6] = (short)((GameState.az < 6 || GameState.az == 14) ? 1 : 0);
            GameState.h_2[8][6] = (short)((GameState.az > 4 && GameState.az != 14) ? 1 : 0);
            if (GameState.az == 14) {
                GameState.b(10, (short)70);
            }
            else {
                GameState.b(10, (short)50);
            }
        }
        else {
            // Other menus page through au 0..2 with wrap, and ay records that more than one page
            // exists.
            GameState.ay = (GameState.au < GameState.av - 1);
            GameState.h_2[5][6] = 1;
            GameState.h_2[6][6] = 1;
        }
        if (GameState.kf == 55) {
            GameState.a(34, 4, 5, 0);
            GameState.e(4, 5, 0);
        }
        else {
            GameState.a(33, 5, 6, 0);
            GameState.e(5, 6, 0);
        }
        if ((GameState.b & 0x900) != 0x0) {
            if (GameState.kf == 55) {
                GameState.az += 2;
                if (GameState.az > 16) {
                    GameState.az = 0;
                }
            }
            else {
                ++GameState.au;
                if (GameState.au > 2) {
                    GameState.au = 0;
                    ScreenOps.D();
                }
            }
            ScreenOps.D();
        }
        else if ((GameState.b & 0x404) != 0x0) {
            if (GameState.kf == 55) {
                GameState.az -= 2;
                if (GameState.az < 0) {
                    GameState.az = 16;
                }
            }
            else {
                --GameState.au;
                if (GameState.au < 0) {
                    GameState.au = 2;
                }
            }
            ScreenOps.D();
        }
        else if ((GameState.b & 0x10000) != 0x0) {
            if (GameState.aL) {
                GameState.b(55);
                GameState.a(GameState.cG, 0, true);
                GameState.b(GameState.jx);
            }
            ScreenOps.j(GameState.eY);
        }
    }

    static void drawSkillMenu() {
        SceneOps.L();
        GameState.d(GameState.aw);
        GameState.b();
        GameState.h_2[1][9] = (short)GameState.ja[GameState.au];
        if (GameState.kf == 162) {
            GameState.a(1, ScreenOps.n(), GameState.au);
        }
        else if (GameState.kf == 55) {
            // Each aA row holds [0], [1] as arguments, [2], [3] as slot and text id, and [4]
            // choosing d or c. Row az + 1 is read too, so aA needs at least 18 rows, and [0] of -1
            // hides rows 11 and 12.
            ScreenOps.c(GameState.aA[GameState.az][2], GameState.aA[GameState.az][3]);
            if (GameState.aA[GameState.az][4] == 1) {
                GameState.d(GameState.aA[GameState.az][0], GameState.aA[GameState.az][1]);
            }
            else {
                GameState.c(GameState.aA[GameState.az][0], GameState.aA[GameState.az][1]);
            }
            if (GameState.aA[GameState.az + 1][0] != -1) {
                ScreenOps.c(GameState.aA[GameState.az + 1][2], GameState.aA[GameState.az + 1][3]);
                GameState.c(GameState.aA[GameState.az + 1][0], GameState.aA[GameState.az + 1][1]);
                GameState.a(GameState.aA[GameState.az + 1][0], 0, 0, false);
            }
            else {
                GameState.h_2[11][6] = 0;
                GameState.h_2[12][6] = 0;
            }
        }
        else {
            ScreenOps.b(1, GameState.ax, GameState.au);
        }
        // The font index z is saved and restored around the soft keys so they draw with font 0
        // without changing what follows.
        final int savedFont = GameState.jB[0].z;
        GameState.jB[0].e(0);
        ScreenOps.d(14, -1);
        GameState.jB[0].e(savedFont);
    }

    static void runBattleChoice() {
        if (GameState.eX == 0) {
            GameState.jN = 2;
            GameState.b(45);
            GameState.a(true);
            // kd of -1 is set by runSelectScreen before entering, and it starts a new bracket. Any
            // later entry settles the previous round as a player win, unless aK was set by
            // runGameplayRouter, in which case the round is left as is and aK is cleared.
            if (GameState.kd == -1) {
                resetBattleSlots(false);
                computeBattleCost();
                GameState.kd = 0;
                GameState.ke = 0;
            }
            else if (!GameState.aK) {
                resolveBattleRound(true);
            }
            else {
                GameState.aK = false;
            }
            layoutBattleSlots();
            // When kc + kd is 3 or more the last bracket is reached. From then on confirm pays out
            // aE instead of starting another match.
            if (GameState.kc + GameState.kd >= 3) {
                SceneOps.b(23);
            }
            if (GameState.kd == 1) {
                SceneOps.b(8);
            }
            if (GameState.kd == 2) {
                SceneOps.b(17);
            }
            GameState.aC = 0;
            GameState.aB = 0;
            GameState.eX = 10;
        }
        // The first layout slot depends on which array aJ holds for this round: aF 7, aG 15, aH
        // 19, any other 21. layoutBattleSlots and resolveBattleRound must keep the same mapping.
        final int[] bracket = GameState.aJ[GameState.kc + GameState.kd];
        int firstSlot;
        if (bracket == GameState.aF) {
            firstSlot = 7;
        }
        else if (bracket == GameState.aG) {
            firstSlot = 15;
        }
        else if (bracket == GameState.aH) {
            firstSlot = 19;
        }
        else {
            firstSlot = 21;
        }
        // Reveals one bracket entry each time aB passes 300, then clears aB. aB only grows in the
        // final else, so it also stops while a key mask is held.
        if (GameState.aC < bracket.length) {
            if (GameState.aB > 300) {
                GameState.h_2[firstSlot + GameState.aC][4] = (short)(14 + bracket[GameState.aC]);
                ++GameState.aC;
                GameState.aB = 0;
            }
        }
        else if (GameState.kc + GameState.kd < 3) {
            int highlight;
            if (bracket == GameState.aF) {
                highlight = 22;
            }
            else if (bracket == GameState.aG) {
                highlight = 30;
            }
            else {
                highlight = 34;
            }
            // The player's pair pulses with aB % 500. The second call picks the partner row: +1
            // for an even aD, -1 for an odd one.
            GameState.c(highlight + GameState.aD, (GameState.aB % 500 > 250) ? 0 : 1);
            GameState.c(highlight + GameState.aD + ((GameState.aD % 2 == 0) ? 1 : -1), (GameState.aB % 500 > 250) ? 0 : 1);
        }
        if ((GameState.b & 0x10000) != 0x0) {
            if (GameState.kc + GameState.kd < 3) {
                if (GameState.R >= 47) {
                    GameState.jN = 3;
                }
                if (GameState.kd > 0) {
                    GameState.a(693, 1, GameState.eW, 14, 45, 19);
                }
                else {
                    ScreenOps.j(80);
                }
            }
        }
        else if ((GameState.b & 0xc020) != 0x0 && GameState.aC >= bracket.length) {
            SceneOps.e(5);
            if (GameState.kc + GameState.kd < 3) {
                // aD / 2 * 2 equals aD only when aD is even. An even aD takes its opponent from aD
                // + 1 and an odd aD from aD - 1. For example, aD 3 faces bracket[2] and aD 4 faces
                // bracket[5].
                if (GameState.aD == GameState.aD / 2 * 2) {
                    GameState.jV = bracket[GameState.aD + 1];
                }
                else {
                    GameState.jV = bracket[GameState.aD / 2 * 2];
                }
                GameState.jY = ScreenOps.f(GameState.jV);
                ScreenOps.j(210);
            }
            else {
                GameState.ki += GameState.aE;
                SceneOps.E();
                ScreenOps.j(390);
            }
        }
        else {
            GameState.aB += GameState.ip;
        }
    }

    private static void layoutBattleSlots() {
        final int[] bracket = GameState.aJ[GameState.kc + GameState.kd];
        int firstSlot;
        if (bracket == GameState.aF) {
            firstSlot = 7;
        }
        else if (bracket == GameState.aG) {
            firstSlot = 15;
        }
        else if (bracket == GameState.aH) {
            firstSlot = 19;
        }
        else {
            firstSlot = 21;
        }
        for (int i = firstSlot; i < 21; ++i) {
            GameState.a(i, true);
            GameState.h_2[i][4] = 26;
        }
        GameState.h_2[21][4] = 27;
        for (int i = 22; i <= 35; ++i) {
            GameState.a(i, true);
            GameState.h_2[i][4] = 0;
        }
        for (int i = 38; i < 54; ++i) {
            GameState.a(i, true);
        }
        for (int i = 55; i < 63; ++i) {
            GameState.a(i, true);
        }
    }

    private static void resetBattleSlots(final boolean unused) {
        fillRandomTeam(8, GameState.aF);
    }

    /**
     * Places GameState.jU in the slot given by Rng.c(0, count), fills every other slot with a
     * fighter id that is not already present, and stores that slot in aD. The first loop writes -1
     * into every slot, so stale ids from an earlier bracket cannot block the duplicate check.
     */
    private static void fillRandomTeam(final int count, final int[] team) {
        for (int i = 0; i < count; ++i) {
            team[i] = -1;
        }
        GameState.aD = Rng.c(0, count);
        team[GameState.aD] = GameState.jU;
        // The fill walks slots 0..count-1 and skips aD. For example, with aD 0 the walk starts at
        // 1, and with aD 3 it goes 0, 1, 2, 4, ...
        int slot = 0;
        if (GameState.aD == 0) {
            ++slot;
        }
        // Fighter ids run 0..9 and repeats are probed past, so count must not exceed 10 or the
        // probe never ends. Here count is 8.
        do {
            int fighter = Rng.c(0, 9);
            // skip fighters already placed, wrapping around
            while (ScreenOps.a(team, count, fighter)) {
                if (++fighter >= 10) {
                    fighter = 0;
                }
            }
            team[slot] = fighter;
            ++slot;
            if (GameState.aD == slot) {
                ++slot;
            }
        } while (slot < count);
    }

    static void drawBattleChoice() {
        SceneOps.L();
        GameState.a(0, 0, false);
        final int[] bracket = GameState.aJ[GameState.kc + GameState.kd];
        ScreenOps.c(6, (bracket == GameState.aF) ? 164 : ((bracket == GameState.aG) ? 165 : ((bracket == GameState.aH) ? 166 : 167)));
        ScreenOps.c(83, 649);
        ScreenOps.c(85, 421);
        SceneOps.a(0, GameState.aE);
        ScreenOps.c(84, 429);
        SceneOps.a(0, GameState.ki);
        ScreenOps.c(86, 429);
        ScreenOps.d((GameState.kc + GameState.kd < 3) ? 14 : -1, (GameState.aC < bracket.length) ? -1 : 16);
    }

    /**
     * Settles one round of the bracket at aJ[kc + kd]. Entries are taken in pairs (i, i + 1), and
     * the loser gets bit 0x100. The survivors are then packed into the next bracket.
     */
    private static void resolveBattleRound(final boolean playerWins) {
        final int[] bracket = GameState.aJ[GameState.kc + GameState.kd];
        for (int i = 0; i < bracket.length; i += 2) {
            if (i != GameState.aD && i + 1 != GameState.aD) {
                final int left = bracket[i];
                final int right = bracket[i + 1];
                // The chance is 50 plus the rating difference taken through jO[jP[...]]. For
                // example, ratings 60 and 45 give 65, so a roll below 65 knocks out the right
                // entry.
                final int chance = 50 + GameState.jO[GameState.jP[left]] - GameState.jO[GameState.jP[right]];
                final int roll = Rng.c(0, 100);
                if (roll < chance) {
                    bracket[i + 1] |= 0x100;
                }
                else {
                    bracket[i] |= 0x100;
                }
            }
            else if (playerWins) {
                if (i == GameState.aD) {
                    bracket[i + 1] |= 0x100;
                }
                else {
                    bracket[i] |= 0x100;
                }
            }
            else if (i == GameState.aD) {
                bracket[i] |= 0x100;
            }
            else {
                bracket[i + 1] |= 0x100;
            }
        }
        GameState.b(45);
        // Redraws every round played so far. Losers show sprite 28 and the others show 14 + id.
        // The mask test has to come first because an entry holding 0x100 is no longer a plain id.
        for (int round = GameState.kc; round <= GameState.kc + GameState.kd; ++round) {
            final int[] roundTeams = GameState.aJ[round];
            int firstSlot;
            if (roundTeams == GameState.aF) {
                firstSlot = 7;
            }
            else if (roundTeams == GameState.aG) {
                firstSlot = 15;
            }
            else {
                firstSlot = 19;
            }
            for (int j = 0; j < roundTeams.length; ++j) {
                GameState.h_2[firstSlot + j][4] = (short)(((roundTeams[j] & 0x100) == 0x0) ? (14 + roundTeams[j]) : 28);
            }
        }
        // kd goes up before the survivors are copied, so next is the bracket of the following
        // round.
        ++GameState.kd;
        if (GameState.kc + GameState.kd <= 3) {
            final int[] next = GameState.aJ[GameState.kc + GameState.kd];
            int count = 0;
            // Survivors keep their order. For example, survivors at 1, 2, 5 and 6 become
            // next[0..3], and a player at 5 moves to aD 2. Comparing with jU only matches an entry
            // without 0x100, so only a surviving player updates aD.
            for (int j = 0; j < bracket.length; ++j) {
                if ((bracket[j] & 0x100) == 0x0) {
                    if (bracket[j] == GameState.jU) {
                        GameState.aD = count;
                    }
                    next[count] = bracket[j];
                    ++count;
                }
            }
        }
        else {
            GameState.aD = 0;
        }
    }

    /**
     * Sums the value of every opponent in the first bracket, skipping the player's slot aD.
     * Fighters 0 and 9 count 85 each.
     */
    private static void computeBattleCost() {
        final int[] bracket = GameState.aJ[GameState.kc];
        GameState.aE = 0;
        for (int i = 0; i < bracket.length; ++i) {
            if (i != GameState.aD) {
                final int fighter = bracket[i];
                if (fighter == 0 || fighter == 9) {
                    GameState.aE += 85;
                }
                else {
                    // Other fighters count the mean of kg and kh at index fighter - 1. For
                    // example, 100 and 300 give 200, so kg and kh hold eight entries for fighters
                    // 1..8.
                    GameState.aE += (GameState.kg[fighter - 1] + GameState.kh[fighter - 1]) / 2;
                }
            }
        }
    }

    static void runBossPrompt() {
        if (GameState.eX == 0) {
            GameState.b(46);
            GameState.a(true);
            GameState.h_2[4][3] = (short)(13 + GameState.jU);
            GameState.eX = 10;
        }
        else if ((GameState.b & 0xc020) != 0x0) {
            SceneOps.e(5);
            if (GameState.R >= 47) {
                GameState.h();
                int cleared = 0;
                for (int i = 0; i < 3; ++i) {
                    // Counts the three jZ flags of stage ad. Only a count of exactly 2 with jL
                    // clear unlocks the jX entry and sets jL, so this happens once.
                    if (GameState.jZ[GameState.ad * 3 + i]) {
                        ++cleared;
                    }
                }
                if (cleared == 2 && !GameState.jL) {
                    GameState.jX[ScreenOps.g(GameState.ad)] = true;
                    GameState.jL = true;
                    SceneOps.B();
                    ScreenOps.j(440);
                }
                else {
                    if (GameState.R >= 47) {
                        GameState.jN = 3;
                    }
                    ScreenOps.j(80);
                }
            }
            else {
                ScreenOps.j(110);
            }
            ScreenOps.D();
        }
    }

    static void drawBossResult() {
        SceneOps.L();
        GameState.d(67);
        GameState.b();
        // The text at slot 5 blinks on io % 10: shown for 5..9 and hidden for 0..4.
        if (GameState.io % 10 >= 5) {
            ScreenOps.c(5, 656);
        }
        ScreenOps.c(6, 649);
        ScreenOps.c(7, 421);
        SceneOps.a(0, GameState.aE);
        ScreenOps.c(8, 429);
        SceneOps.a(0, GameState.ki);
        ScreenOps.c(9, 429);
        ScreenOps.d(-1, 16);
    }

    static void runDialogScreen() {
        if (GameState.eX == 0) {
            ScreenOps.A();
            GameState.b(55);
            GameState.a(GameState.cG, 0, true);
            GameState.b(GameState.jx);
            GameState.b(12);
            GameState.a(true);
            GameState.b(GameState.aM, 7, 6);
            ScreenOps.F();
            if (!GameState.jv) {
                ScreenOps.e(174, 1);
            }
            if (GameState.ei > 0) {
                // eh[ei - 1] is the value pushed last by pushScreen, and it changes which rows are
                // hidden and how the highlight is offset.
                final int previous = GameState.eh[GameState.ei - 1];
                if (previous == 580 || previous == 506 || previous == 579) {
                    ScreenOps.e(169, 1);
                    int hidden = 0;
                    for (int i = 0; i < 6; ++i) {
                        if ((GameState.m[i] & 0x1) != 0x0) {
                            ++hidden;
                        }
                    }
                    if (!GameState.jv) {
                        ++hidden;
                    }
                    // Hides slots from 7 downward: one per entry flagged 0x1, plus one when jv is
                    // clear. For example, two flagged entries and jv clear hide slots 7, 6 and 5.
                    for (int i = 0; i < hidden; ++i) {
                        GameState.b(12, 7 - i, false);
                    }
                }
            }
            // Feeds two masks through c() with the real keys put aside, then restores them so this
            // frame's input is still seen. 1028 is 0x404 and 2304 is 0x900, the two masks
            // runSkillMenu pages with.
            final int savedKeys = GameState.b;
            GameState.b = 1028;
            GameState.c();
            GameState.b = 2304;
            GameState.c();
            GameState.b = savedKeys;
            GameState.f_2 = true;
            GameState.aL = true;
            GameState.z = true;
            GameState.f();
            GameState.eX = 10;
        }
        else if (GameState.eX != 20) {
            if (GameState.eX == 30) {
                final int key = GameState.c();
                for (int j = 0; j < 6; ++j) {
                    GameState.b(12, 1 + j, true);
                    if (GameState.ei > 0) {
                        final int previous = GameState.eh[GameState.ei - 1];
                        if (previous != 580 && previous != 506) {
                            GameState.a(12, 1 + j, (GameState.p + j == GameState.r && GameState.hR) ? 26 : 25);
                        }
                        else {
                            // After 580 or 506 an extra entry sits above the list, so the
                            // highlight compares against r - 1.
                            GameState.a(12, 1 + j, (GameState.p + j == GameState.r - 1 && GameState.hR) ? 26 : 25);
                        }
                    }
                }
                if (GameState.ei > 0) {
                    final int previous = GameState.eh[GameState.ei - 1];
                    int hidden = 0;
                    if (previous == 580 || previous == 506) {
                        for (int k = 0; k < 6; ++k) {
                            if ((GameState.m[k] & 0x1) != 0x0) {
                                ++hidden;
                            }
                        }
                        if (!GameState.jv) {
                            ++hidden;
                        }
                        for (int l = 0; l < hidden; ++l) {
                            GameState.b(12, 7 - l, false);
                        }
                    }
                    else {
                        if (!GameState.jv) {
                            ++hidden;
                        }
                        for (int l = 0; l < hidden; ++l) {
                            GameState.b(12, 6, false);
                        }
                    }
                }
                if (key < 0) {
                    ScreenOps.A();
                    SceneOps.e(5);
                    resumeAfterDialog();
                }
                else if (key > 0) {
                    switch (key) {
                        case 39: {
                            setSpriteState(39, 1, GameState.eW, 0, 12);
                            break;
                        }
                        case 169: {
                            setSpriteState(168, 1, GameState.eW, 3, 12);
                            break;
                        }
                        case 170: {
                            ScreenOps.j(70);
                            break;
                        }
                        case 171: {
                            ScreenOps.j(120);
                            break;
                        }
                        case 172: {
                            setSpriteState(71, 1, GameState.eW, 2, 12);
                            break;
                        }
                        case 174: {
                            GameState.a(310, true, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only when eW is not 440: h_2 is saved in ee before pushScreen(300), so resumeAfterDialog can
     * put the layout back.
     */
    static void runTransitionA() {
        if (GameState.eW != 440) {
            GameState.ee = GameState.h_2;
            pushScreen(300);
            ++GameState.il;
            GameState.b(12);
            SceneOps.e(5);
        }
    }

    private static void resumeAfterDialog() {
        GameState.f_2 = false;
        GameState.aL = false;
        GameState.jn = 2;
        // ee is the h_2 saved by runTransitionA before the push, so the earlier layout returns
        // together with the earlier screen.
        GameState.h_2 = GameState.ee;
        SceneOps.I();
        // Requires ei > 0, because the last entry of eh is read. When that entry is 710 or 720,
        // GameState.a(true, true) is called instead of popping.
        if (GameState.eh[GameState.ei - 1] == 710 || GameState.eh[GameState.ei - 1] == 720) {
            GameState.a(true, true);
        }
        else {
            popScreen();
        }
        ++GameState.il;
        GameState.b(55);
        // The clip is reset to a fixed 240 by 360 area, not the jw size.
        GameState.jx.setClip(0, 0, 240, 360);
        GameState.a(true);
    }

    private static void runDelayedWait() {
        if (GameState.eX == 30) {
            SceneOps.L();
            GameState.b(173, false);
            GameState.b();
            ScreenOps.H();
            ScreenOps.d(14, -1);
        }
    }

    static void runUpgradeScreen() {
        GameState.a(14, 17, 16, 1);
        ScreenOps.a(14, 17, 16, 1);
        if (GameState.eX == 0) {
            GameState.b(14);
            GameState.ko = GameState.kg[GameState.jV - 1];
            GameState.er = 0;
            GameState.a(17, false);
            GameState.a(16, GameState.ki > GameState.ko);
            GameState.a(true);
            GameState.eX = 10;
            GameState.jm = true;
        }
        else if (GameState.eX == 30) {
            GameState.cy = -1;
            // The upper limit is the smaller of ki and the kh entry, and the lower limit is the kg
            // entry, both at jV - 1. jV must therefore be at least 1 here.
            final int maxBet = (GameState.ki < GameState.kh[GameState.jV - 1]) ? GameState.ki : GameState.kh[GameState.jV - 1];
            final int minBet = GameState.kg[GameState.jV - 1];
            int step;
            // The step is a tenth of the range, but never below 1. For example, 100..600 gives 50,
            // while 100..105 gives 0 and so 1.
            if ((step = 10 * (maxBet - minBet) / 100) <= 1) {
                step = 1;
            }
            GameState.a(14, 17, 16, 1);
            GameState.e(17, 16, 1);
            if ((GameState.b & 0x2040) != 0x0) {
                GameState.ko += step;
                // ko is clamped to maxBet. From there up to the limit, er becomes 2 and item 16 is
                // hidden.
                GameState.ko = ((GameState.ko < maxBet) ? GameState.ko : maxBet);
                GameState.b(14);
                if (GameState.ko != maxBet && GameState.ki > GameState.ko) {
                    GameState.er = 1;
                    GameState.a(17, true);
                }
                else {
                    GameState.er = 2;
                    GameState.a(16, false);
                }
                ScreenOps.D();
            }
            else if ((GameState.b & 0x1010) != 0x0) {
                GameState.ko -= step;
                GameState.ko = ((GameState.ko > minBet) ? GameState.ko : minBet);
                GameState.b(14);
                if (GameState.ko == minBet) {
                    GameState.er = 0;
                    GameState.a(17, false);
                }
                else {
                    GameState.er = 1;
                    GameState.a(16, true);
                }
                ScreenOps.D();
            }
            else if ((GameState.b & 0xc020) != 0x0) {
                SceneOps.e(5);
                GameState.jm = true;
                GameState.h(505);
                // The chosen stake is kept in aN. runGameplayRouter later takes it from ki and
                // clears aN, so it is charged only once.
                GameState.aN = GameState.ko;
            }
        }
    }

    private static void drawUpgradeScreen() {
        GameState.b(14);
        GameState.b();
        ScreenOps.c(10, 183);
        SceneOps.a(0, GameState.ko);
        ScreenOps.c(11, 429);
        ScreenOps.c(4, 184);
        SceneOps.a(0, GameState.kg[GameState.jV - 1]);
        ScreenOps.c(5, 429);
        ScreenOps.c(6, 185);
        SceneOps.a(0, GameState.kh[GameState.jV - 1]);
        ScreenOps.c(7, 429);
        GameState.c(8, 735, 1);
        SceneOps.a(0, GameState.ki);
        // bl keeps ki as shown here, and drawRewardBreakdown prints bl beside the ki updated by
        // runRewardScreen.
        GameState.bl = GameState.ki;
        GameState.c(9, 429, 1);
        ScreenOps.d(-1, 15);
        GameState.b(56);
    }

    static void updateStatTotals() {
        for (int i = 0; i < 1; ++i) {
            int unlocked = 0;
            for (int j = 0; j < 30; ++j) {
                if ((GameState.ks & 1 << j) != 0x0) {
                    ++unlocked;
                }
            }
            // Integer percentage of the 30 bits of ks. For example, 15 bits give 50 and 29 give
            // 96. unlockAllStages sets all 30, which gives 100.
            GameState.aO[0] = unlocked * 100 / 30;
        }
    }

    static void drawScrollingCredits() {
        if (GameState.z) {
            SceneOps.L();
            GameState.b();
            ScreenOps.c(8, 38);
            // The shift applies to the difference, so the window of height aR is centred in the
            // height of item 11 and offset by aT.
            final int top = GameState.aT + (ScreenOps.e(11) - GameState.aR >> 1);
            SpriteSheet.b(GameState.jA, 0, top, GameState.jo, GameState.aR);
            final int savedFont = GameState.jB[0].z;
            GameState.aV = 0;
            for (int i = 188; i < 265; ++i) {
                // aW[aY] is the first text id of page aY, and the loop records where page aY + 1
                // starts in aW[aY + 1]. Ids run 188..264.
                if (i >= GameState.aW[GameState.aY]) {
                    int lineY = top + GameState.aV;
                    GameState.aZ = ScreenOps.a(GameState.jB, (SpriteSheet)null, i, 0, GameState.aQ, 30000, 0);
                    GameState.aZ += GameState.aS;
                    GameState.aV += GameState.aZ;
                    if (GameState.aV >= GameState.aR || i == 265) {
                        System.out.println("4444444444444444444");
                        GameState.aW[GameState.aY + 1] = i + 1;
                        if (GameState.aV != GameState.aR && GameState.aZ < GameState.aR) {
                            System.out.println("111111111111111111111");
                            GameState.aW[GameState.aY + 1]--;
                            break;
                        }
                        if (GameState.aZ > GameState.aR) {
                            if (GameState.aX[GameState.aY + 1] == 0) {
                                System.out.println("333333333333333333");
                                GameState.aX[GameState.aY + 1] = GameState.aZ - GameState.aV + GameState.aR;
                            }
                            System.out.println("222222222222222222222");
                            GameState.aW[GameState.aY + 1]--;
                        }
                    }
                    if (lineY >= top && lineY < top + GameState.aR) {
                        if (i == 188) {
                            ScreenOps.s(i);
                            // If text 188 is "N", aU is drawn centred in font 1 instead, and the
                            // font goes back to 0 afterwards.
                            if (ScreenOps.s(i).compareTo("N") == 0) {
                                GameState.jB[0].e(1);
                                SceneOps.a(GameState.jA, GameState.jB, null, GameState.aU, 0, GameState.jo >> 1, lineY, 17);
                                GameState.jB[0].e(0);
                            }
                            else {
                                ScreenOps.a(GameState.jA, GameState.jB, null, i, 0, 25, lineY, GameState.aQ, 30000, 0, 17);
                            }
                        }
                        else if (i == 189) {
                            GameState.a(GameState.jA, GameState.jB, null, GameState.jd, 0, GameState.je, 0, GameState.jo >> 1, lineY, 17);
                        }
                        else {
                            if (GameState.aZ > GameState.aR) {
                                lineY -= GameState.aX[GameState.aY];
                            }
                            ScreenOps.a(GameState.jA, GameState.jB, null, i, 0, 25, lineY, GameState.aQ, 30000, 0, 17);
                        }
                    }
                    if (GameState.aV == GameState.aR || GameState.aV - GameState.aX[GameState.aY] > GameState.aR) {
                        break;
                    }
                }
            }
            SpriteSheet.b(GameState.jA, 0, 0, GameState.jo, GameState.jp);
            GameState.jB[0].e(savedFont);
            GameState.z = false;
        }
        if (GameState.aY != 0) {
            final int arrowX = ScreenOps.b(9) - 20;
            final int arrowY = ScreenOps.c(9) - 20;
            SpriteSheet.b(GameState.jA, arrowX, arrowY, 40, 40);
            SceneOps.L();
            GameState.b();
        }
        if (GameState.aW[GameState.aY + 1] < 266) {
            final int arrowX = ScreenOps.b(10) - 20;
            final int arrowY = ScreenOps.c(10);
            SpriteSheet.b(GameState.jA, arrowX, arrowY, 40, 40);
            SceneOps.L();
            GameState.b();
        }
        if (GameState.eY == 440) {
            ScreenOps.d(-1, 20);
        }
        else {
            ScreenOps.d(14, -1);
        }
        SpriteSheet.b(GameState.jA, 0, 0, GameState.jo, GameState.jp);
    }

    static void runRecordsScreen() {
        if (GameState.eX == 0) {
            GameState.b(48);
            GameState.b(GameState.ba, 10, 4);
            GameState.r = 0;
            ScreenOps.E();
            refreshRecordRows();
            loadRecordPage();
            GameState.a(true);
            GameState.eX = 10;
        }
        GameState.i(14, 20, 0);
        GameState.e(14, 20, 0);
        final int firstRow = ScreenOps.c();
        GameState.c();
        if (ScreenOps.c() != firstRow) {
            ScreenOps.E();
            refreshRecordRows();
        }
        if ((GameState.b & 0x10000) != 0x0) {
            ScreenOps.j(110);
        }
    }

    private static void refreshRecordRows() {
        // Bit index is aP * 30 + first row + slot. For example, page 0, first row 3 and slot 2
        // test bit 5. Java uses only the low five bits of an int shift count.
        final int firstBit = GameState.aP * 30 + ScreenOps.c();
        for (int i = 0; i < ScreenOps.b(); ++i) {
            if (GameState.eW == 260) {
                if ((GameState.ks & 1 << firstBit + i) != 0x0) {
                    GameState.d(15 + i, 4);
                }
                else {
                    GameState.d(15 + i, 0);
                }
            }
            else if ((GameState.ks & 1 << firstBit + i) != 0x0) {
                GameState.d(15 + i, 1);
            }
            else {
                GameState.d(15 + i, 0);
            }
        }
    }

    private static void loadRecordPage() {
        // Page aP lists text ids 275 + aP * 30 .. +29, and bb is the id right after them. For
        // example, page 1 gives 305..334 with bb 335.
        for (int i = 0; i < 30; ++i) {
            GameState.ba[i] = 275 + GameState.aP * 30 + i;
        }
        GameState.bb = 305 + GameState.aP * 30;
    }

    static void drawRecordsScreen() {
        SceneOps.L();
        GameState.d(40);
        GameState.b();
        // The selected row's text is bb plus ScreenOps.a(), using the same two-page swap on bc as
        // runMapScreen.
        GameState.av = GameState.d(9, GameState.bb + ScreenOps.a(), -1);
        GameState.ay = (0 < GameState.av - 1);
        if (GameState.ay) {
            if (GameState.bc > 80) {
                GameState.bc = 0;
            }
            ++GameState.bc;
            ScreenOps.b(9, GameState.bb + ScreenOps.a(), (GameState.bc > 40) ? 1 : 0);
        }
        else {
            GameState.bc = 0;
            ScreenOps.c(9, GameState.bb + ScreenOps.a());
        }
        ScreenOps.H();
        ScreenOps.d(14, -1);
    }

    /**
     * dT[1] is -1 only for mode 1. routeAfterPurchase tests dT[cP] == -1 to choose between its two
     * routes.
     */
    private static void setChoiceData(final int mode, final int first, final int second) {
        GameState.dU[0] = first;
        GameState.dU[1] = second;
        int secondChoice = 0;
        if (mode == 1) {
            secondChoice = -1;
        }
        GameState.dT[0] = -1;
        GameState.dT[1] = secondChoice;
        GameState.h(500);
        if (GameState.jN == 4) {
            // fP is ka * 8 + row (see runPartySelect), so fP - ka * 8 recovers the row. Only the
            // low two state bits of that kb entry are kept.
            GameState.kb[GameState.ka][GameState.fP - GameState.ka * 8] &= 0x3;
        }
        if (GameState.bj) {
            GameState.fI = DataTables.kU[GameState.kz];
        }
        else {
            GameState.fI = DataTables.kT[GameState.kz];
        }
        // fH scales kT at kz against kT[0] onto 12. For example, 150 against 100 gives 18, and kz
        // 0 always gives 12.
        GameState.fH = 12 * DataTables.kT[GameState.kz] / DataTables.kT[0];
    }

    static void runCatalogScreen() {
        for (int i = 0; i < GameState.bd; ++i) {
            int offset = 0;
            if (i == GameState.hE) {
                offset = 5;
            }
            GameState.a(35, 20 + i, i + offset);
        }
        if (GameState.eX == 0) {
            GameState.hF = 0;
            GameState.bi = 0;
            GameState.b(35);
            // Coming back from 60 or 330 keeps bg and bh. bi and hF are reset on every entry.
            if (GameState.eY != 60 && GameState.eY != 330) {
                GameState.bg = 0;
                GameState.bh = 0;
                GameState.bi = 0;
                GameState.hE = 0;
            }
            GameState.eX = 12;
            refreshCatalogCursor();
        }
        else if (GameState.eX == 11) {
            GameState.a(40, false);
            GameState.a(38, false);
            if ((GameState.b & 0xc020) != 0x0) {
                refreshCatalogCursor();
                SceneOps.e(5);
            }
            else if ((GameState.b & 0x10000) != 0x0) {
                ScreenOps.j(110);
                ScreenOps.D();
            }
            else if ((GameState.b & 0x1010) != 0x0) {
                if (GameState.bg > 0) {
                    --GameState.bg;
                    GameState.bi = 0;
                    refreshCatalogCursor();
                }
            }
            else if ((GameState.b & 0x2040) != 0x0 && GameState.bg < GameState.bd - 1) {
                ++GameState.bg;
                GameState.bi = 0;
                refreshCatalogCursor();
            }
        }
        else if (GameState.eX == 12) {
            GameState.a(41, GameState.bi > 0);
            if (GameState.bg < 4) {
                GameState.a(39, GameState.bi < GameState.bk[GameState.bg].length - 1);
            }
            else {
                GameState.a(39, false);
            }
            GameState.a(40, false);
            GameState.a(38, false);
            GameState.i(41, 39, 1);
            GameState.e(41, 39, 1);
            if (GameState.hD) {
                GameState.hD = false;
            }
            if ((GameState.b & 0xc020) != 0x0 && GameState.hz) {
                // Buying needs kl + 1 at least the item's column 2. An item already owned (its kv
                // bit set, categories 0..2 only) is re-equipped instead of bought again.
                if (GameState.kl + 1 >= GameState.bk[GameState.bg][GameState.bi][2]) {
                    // The kv bit is bi + bg * 5, five bits per category, because << binds looser
                    // than +. For example, bg 2 and bi 3 give bit 13.
                    if (GameState.bg < 3 && (GameState.kv & 1 << GameState.bi + GameState.bg * 5) != 0x0) {
                        markWeaponOwned();
                        SceneOps.E();
                    }
                    else if (GameState.bk[GameState.bg][GameState.bi][0] == 0 && GameState.bk[GameState.bg][GameState.bi][1] <= GameState.ki && GameState.hA) {
                        setSpriteState(70, 1, GameState.eW, 5, 35);
                        SceneOps.e(5);
                    }
                    else if (GameState.hA) {
                        SceneOps.e(5);
                        GameState.eX = 13;
                        GameState.b(43);
                        GameState.h_2[9][3] = GameState.i_2[35][35 + GameState.bi - GameState.bh][3];
                        GameState.h_2[9][4] = GameState.i_2[35][35 + GameState.bi - GameState.bh][4];
                        GameState.a(true);
                    }
                }
                ScreenOps.D();
            }
            else if ((GameState.b & 0x10000) != 0x0) {
                ScreenOps.j(110);
                ScreenOps.D();
            }
            else if ((GameState.b & 0x1010) != 0x0) {
                if (GameState.bi > 0) {
                    --GameState.bi;
                    if (GameState.bi < 2 && GameState.bi >= 0) {
                        --GameState.hF;
                    }
                    refreshCatalogCursor();
                }
            }
            else if ((GameState.b & 0x2040) != 0x0 && GameState.bi < GameState.bk[GameState.bg].length - 1) {
                ++GameState.bi;
                if (GameState.bi > 2) {
                    ++GameState.hF;
                }
                refreshCatalogCursor();
            }
        }
        else if (GameState.eX == 13 && (GameState.b & 0x10000) != 0x0) {
            GameState.eX = 12;
            GameState.b(35);
            ScreenOps.D();
        }
    }

    static void refreshCatalogCursor() {
        ScreenOps.D();
        for (int i = 0; i < GameState.bd; ++i) {
            int offset = 0;
            if (i == GameState.bg) {
                offset = 5;
            }
            GameState.a(35, 20 + i, i + offset);
        }
        // Category 4 has no item rows, so all three rows and their cursors are hidden.
        if (GameState.bg == 4) {
            for (int i = 0; i < 3; ++i) {
                GameState.a(35 + i, false);
                GameState.a(12 + i, false);
            }
        }
        else {
            // Keeps the three-row window bh..bh+2 around bi. For example, bi 5 with bh 2 moves bh
            // to 3, and bi 1 with bh 3 moves bh to 1.
            if (GameState.bh > GameState.bi) {
                GameState.bh = GameState.bi;
            }
            else if (GameState.bh + 2 < GameState.bi) {
                GameState.bh = GameState.bi - 2;
            }
            for (int i = 0; i < 3; ++i) {
                GameState.a(35 + i, true);
                GameState.b(35, 35 + i, 43 + GameState.bg);
                GameState.c(35 + i, GameState.bh + i);
                GameState.a(12 + i, i + GameState.bh == GameState.bi && GameState.eX == 12);
            }
        }
    }

    private static void applyPurchase() {
        // Column 0 chooses the balance charged (0 takes ki, otherwise kj), matching the label
        // chosen in runMapScreen.
        if (GameState.bk[GameState.bg][GameState.bi][0] == 0) {
            GameState.ki -= GameState.bk[GameState.bg][GameState.bi][1];
        }
        else {
            GameState.kj -= GameState.bk[GameState.bg][GameState.bi][1];
        }
        // Categories 0..2 hold single items that are owned and equipped. Later categories hold
        // counted stock in kx.
        if (GameState.bg < 3) {
            markWeaponOwned();
            GameState.kv |= 1 << GameState.bi + GameState.bg * 5;
        }
        else {
            GameState.kx[GameState.bi]++;
        }
        SceneOps.e(4);
        SceneOps.E();
    }

    private static void markWeaponOwned() {
        // Stores bi + 1 so that 0 in kw means nothing chosen. kz, kA and ky mirror categories 0, 1
        // and 2 for readers such as runRewardScreen and setChoiceData.
        GameState.kw[GameState.bg] = (byte)(GameState.bi + 1);
        GameState.kz = GameState.kw[0];
        GameState.kA = GameState.kw[1];
        GameState.ky = GameState.kw[2];
    }

    static void drawCatalogScreen() {
        if (GameState.eX == 13) {
            SceneOps.L();
            GameState.b();
            ScreenOps.c(7, 92);
            GameState.c(4, GameState.bk[GameState.bg][GameState.bi][4], 1);
            ScreenOps.d(14, -1);
        }
        else {
            GameState.b();
            SceneOps.a(0, GameState.ki);
            GameState.c(18, 429, 1);
            if (GameState.bj) {
                SceneOps.a(0, GameState.kj);
                GameState.c(19, 429, 1);
            }
            GameState.c(25, 84 + GameState.bg, 1);
            ScreenOps.c(42, 90);
            for (int i = 0; i < 3; ++i) {
                // A row is locked while kl + 1 is below its column 2. Locked rows show the sheet-8
                // frame centred in the row's box from h_2 rows 28..30.
                final boolean locked = GameState.kl + 1 < GameState.bk[GameState.bg][i + GameState.bh][2];
                if (i + GameState.bh == GameState.bi && GameState.eX == 12) {
                    GameState.c(34, GameState.bk[GameState.bg][GameState.bi][4], 1);
                    if (locked) {
                        SceneOps.a(0, GameState.bk[GameState.bg][GameState.bi][2]);
                        ScreenOps.c(26, 382);
                    }
                    else if (GameState.bg == 3) {
                        ScreenOps.c(26, 379 + GameState.bi);
                    }
                    else {
                        SceneOps.a(0, GameState.bk[GameState.bg][GameState.bi][3]);
                        ScreenOps.c(26, 376 + GameState.bg);
                    }
                }
                if (locked) {
                    GameState.g_2[8].a(GameState.jA, 3, GameState.h_2[28 + i][1] + GameState.h_2[28 + i][3] / 2, GameState.h_2[28 + i][2] + GameState.h_2[28 + i][4] / 2, 0);
                }
                else if (GameState.bg < 3 && (GameState.kv & 1 << GameState.bh + i + GameState.bg * 5) != 0x0) {
                    // kw holds index + 1, so the equipped row is where kw - 1 equals the row's
                    // item index.
                    if (GameState.kw[GameState.bg] - 1 == i + GameState.bh) {
                        ScreenOps.c(28 + i, 384);
                    }
                    else {
                        ScreenOps.c(28 + i, 383);
                    }
                }
                else {
                    SceneOps.a(0, GameState.bk[GameState.bg][i + GameState.bh][1]);
                    ScreenOps.c(28 + i, 429);
                    // The price icon is centred horizontally by half of the row width less iR[0],
                    // and vertically at half the row's column 4.
                    final int iconX = GameState.h_2[28 + i][1] + (GameState.h_2[28 + i][3] - GameState.iR[0]) / 2;
                    final int iconY = GameState.h_2[28 + i][2] + GameState.h_2[28 + i][4] / 2;
                    GameState.g_2[1].a(GameState.jA, 4 + GameState.bk[GameState.bg][i + GameState.bh][0], iconX, iconY, 0);
                    if (GameState.bg == 3) {
                        SceneOps.a(0, GameState.kx[i + GameState.bh]);
                        ScreenOps.c(31 + i, 429);
                    }
                }
            }
            ScreenOps.d(14, -1);
        }
    }

    static void runRewardScreen() {
        if (GameState.eX == 0) {
            GameState.kt = 0;
            GameState.b(55);
            GameState.a(9, false);
            GameState.a(10, false);
            GameState.a(GameState.cG, 0, true);
            GameState.a(9, true);
            GameState.a(10, true);
            GameState.b(44);
            GameState.a(true);
            // The stake row applies only when jN is 3 and a stake ko was placed. cB 0 adds the
            // stake to ki and any other value takes it away.
            GameState.bB = (GameState.jN == 3);
            if (GameState.ko == 0) {
                GameState.bB = false;
            }
            GameState.bm = GameState.eb[0] * 50;
            GameState.bn = GameState.eb[1] * 100;
            GameState.bo = GameState.eb[3] * 100;
            GameState.bp = GameState.eb[4] * 200;
            GameState.bq = GameState.eb[2] * 100;
            GameState.br = (GameState.cB == 0) ? GameState.kq[GameState.ad] : 0;
            GameState.bs = GameState.bm + GameState.bn + GameState.bo + GameState.bp + GameState.bq + GameState.br;
            // The bonus percentage adds column 3 of the bk[1] item equipped in kA, which
            // markWeaponOwned stores as index + 1, so 0 means none. Multiplying before dividing
            // keeps precision: eb[0] 3 with bonus 120 gives 3 * 10 * 120 / 100 = 36.
            final int bonusPercent = 100 + ((GameState.kA > 0) ? GameState.bk[1][GameState.kA - 1][3] : 0);
            GameState.bv = GameState.eb[0] * 10 * bonusPercent / 100;
            GameState.bw = GameState.eb[1] * 20 * bonusPercent / 100;
            GameState.bx = GameState.eb[2] * 50 * bonusPercent / 100;
            GameState.by = GameState.eb[3] * 50 * bonusPercent / 100;
            GameState.bz = GameState.eb[4] * 50 * bonusPercent / 100;
            GameState.bA = ((GameState.cB == 0) ? GameState.kp[GameState.ad] : 0) * bonusPercent / 100;
            GameState.bt = GameState.bv + GameState.bw + GameState.bx + GameState.by + GameState.bz + GameState.bA;
            if (GameState.bB) {
                GameState.bu = ((GameState.cB == 0) ? GameState.ko : (-GameState.ko));
            }
            else {
                GameState.bu = 0;
            }
            // When bC is set the totals are only computed and shown, so ki and kk are not raised
            // twice. confirmPurchase clears bC after the route is chosen.
            if (!GameState.bC) {
                GameState.ki += GameState.bs + GameState.bu;
                GameState.kk += GameState.bt;
                GameState.i();
                SceneOps.E();
                if (GameState.jN == 3 && GameState.cB == 0) {
                    GameState.h();
                }
            }
            GameState.eX = 10;
        }
        else if (GameState.eX == 30 && (GameState.b & 0xc020) != 0x0) {
            confirmPurchase();
        }
    }

    private static void addStatRow(final int value, final int labelSlot, final int textId) {
        SceneOps.a(0, value);
        GameState.c(labelSlot, textId, 1);
    }

    private static void drawRewardBreakdown() {
        SceneOps.L();
        GameState.b();
        ScreenOps.c(40, 412);
        ScreenOps.c(41, 420);
        ScreenOps.c(42, 421);
        ScreenOps.c(4, 418);
        ScreenOps.c(5, 419);
        ScreenOps.c(6, 416);
        ScreenOps.c(7, 414);
        ScreenOps.c(8, 415);
        ScreenOps.c(9, 417);
        addStatRow(GameState.bv, 20, 429);
        addStatRow(GameState.bw, 21, 429);
        addStatRow(GameState.bx, 22, 429);
        addStatRow(GameState.by, 23, 429);
        addStatRow(GameState.bz, 24, 429);
        addStatRow(GameState.bA, 25, 429);
        addStatRow(GameState.bm, 14, 429);
        addStatRow(GameState.bn, 15, 429);
        addStatRow(GameState.bq, 16, 429);
        addStatRow(GameState.bo, 17, 429);
        addStatRow(GameState.bp, 18, 429);
        addStatRow(GameState.br, 19, 429);
        ScreenOps.c(10, 422);
        ScreenOps.c(11, 424);
        if (GameState.bB) {
            ScreenOps.c(12, 423);
            ScreenOps.c(13, 425);
        }
        SceneOps.a(0, GameState.bl);
        GameState.c(26, 429, 1);
        SceneOps.a(0, GameState.bs);
        GameState.c(27, 429, 1);
        if (GameState.bB) {
            SceneOps.a(0, GameState.ko);
            GameState.c(28, 429, 1);
            SceneOps.a(0, GameState.bu);
            GameState.c(29, 429, 1);
        }
        SceneOps.a(0, GameState.kl);
        GameState.c(30, 139, 1);
        GameState.c(31, 426, 1);
        SceneOps.a(0, GameState.ki);
        GameState.c(32, 429, 1);
        SceneOps.a(0, GameState.kk);
        GameState.c(33, 429, 1);
        ScreenOps.d(-1, 16);
    }

    /**
     * Picks the next target from jN and cB. Values put in A and T are read by runAssetLoader once
     * its steps finish. bC is cleared at the end on every path.
     */
    static void confirmPurchase() {
        if (GameState.jN == 3) {
            if (GameState.cB == 0) {
                int cleared = 0;
                for (int i = 0; i < 3; ++i) {
                    if (GameState.jZ[GameState.ad * 3 + i]) {
                        ++cleared;
                    }
                }
                // Exactly two cleared flags for stage ad move on. nextStage below 8 unlocks the
                // next stage, and 8 runs the jL path once.
                if (cleared == 2) {
                    final int nextStage = GameState.dU[1] + 1;
                    if (!GameState.bC) {
                        GameState.jW[ScreenOps.h(GameState.dU[1])] = true;
                        SceneOps.E();
                    }
                    if (nextStage < 8 && !GameState.jX[nextStage]) {
                        GameState.jX[ScreenOps.d() - 1] = true;
                        GameState.bJ = ScreenOps.h(GameState.jV + 1);
                        SceneOps.B();
                        SceneOps.E();
                        GameState.A = 230;
                        GameState.T = true;
                        ScreenOps.j(118);
                    }
                    else if (nextStage == 8 && !GameState.jL) {
                        if (!GameState.bC) {
                            GameState.jX[nextStage] = true;
                            GameState.jL = true;
                            SceneOps.B();
                        }
                        GameState.jL = true;
                        GameState.A = 440;
                        ScreenOps.j(20);
                    }
                    else {
                        GameState.A = 230;
                        GameState.T = true;
                        ScreenOps.j(118);
                    }
                }
                else {
                    GameState.T = true;
                    ScreenOps.j(118);
                }
            }
            else if (GameState.ki < GameState.kg[GameState.jV - 1]) {
                GameState.A = 230;
                ScreenOps.j(118);
            }
            else {
                GameState.bM = false;
                GameState.h(320);
            }
        }
        else if (GameState.jN == 0) {
            if (GameState.cB == 0) {
                GameState.A = 50;
                ScreenOps.j(20);
            }
            else {
                GameState.bM = false;
                GameState.h(320);
            }
        }
        else if (GameState.jN == 2) {
            if (GameState.cB == 0) {
                GameState.A = 200;
                ScreenOps.j(118);
            }
            else {
                SceneOps.E();
                // Under jN 2, a cB other than 0 or -1 goes back through A 110.
                if (GameState.cB == -1) {
                    GameState.h(320);
                }
                else {
                    GameState.A = 110;
                    ScreenOps.j(118);
                }
            }
        }
        else {
            GameState.bM = false;
            GameState.h(320);
        }
        GameState.bC = false;
    }

    static void runAchievementScreen() {
        if (GameState.eX == 0) {
            GameState.b(13);
            ScreenOps.a(GameState.bD, 7);
            if (!GameState.aL) {
                GameState.a(true);
            }
            GameState.eX = 10;
        }
        else if (GameState.eX == 30) {
            final int key = GameState.c();
            GameState.e(15, 16, 0);
            if (key < 0) {
                GameState.h(300);
            }
            else if (key > 0) {
                switch (key) {
                    case 177: {
                        grantGoldReward();
                        resumeAfterDialog();
                        GameState.h(580);
                        break;
                    }
                    case 178: {
                        grantSilverReward();
                        resumeAfterDialog();
                        GameState.h(580);
                        break;
                    }
                    case 179: {
                        unlockAllCharacters();
                        GameState.a(300, true, false);
                        break;
                    }
                    case 180: {
                        clearAllBoxes();
                        GameState.a(300, true, false);
                        break;
                    }
                    case 181: {
                        unlockAllStages();
                        GameState.h(300);
                        break;
                    }
                    case 420: {
                        GameState.kk = 5000;
                        GameState.h(300);
                        break;
                    }
                    case 421: {
                        GameState.ki = 5000;
                        GameState.h(300);
                        break;
                    }
                    case 650: {
                        GameState.kj = 1000;
                        GameState.h(300);
                        break;
                    }
                }
            }
        }
    }

    private static void drawAchievement() {
        SceneOps.L();
        GameState.d(176);
        GameState.b();
        ScreenOps.H();
        ScreenOps.d(14, 15);
    }

    private static void grantGoldReward() {
        // Bits 0x8 and 0x10 of fX exclude each other: gold sets 0x8 and clears 0x10, and silver
        // does the reverse. Both set bF and bG 3000.
        GameState.fX |= 0x8;
        GameState.fX &= ~0x10;
        GameState.cB = 0;
        GameState.cP = 0;
        if (GameState.jN == 4) {
            GameState.h(560);
        }
        else {
            GameState.h(580);
        }
        GameState.bF = 0;
        GameState.bG = 3000;
    }

    private static void grantSilverReward() {
        // Silver does nothing when jN is 4.
        if (GameState.jN == 4) {
            return;
        }
        GameState.fX |= 0x10;
        GameState.fX &= ~0x8;
        GameState.cB = 1;
        GameState.cP = 1;
        GameState.h(580);
        GameState.bF = 1;
        GameState.bG = 3000;
    }

    private static void unlockAllCharacters() {
        for (int i = 0; i < 10; ++i) {
            GameState.jX[i] = true;
            // Every jX flag is set, but jW is skipped for the character jU.
            if (i != GameState.jU) {
                GameState.jW[i] = true;
            }
        }
        SceneOps.B();
        SceneOps.E();
        GameState.bF = 2;
        GameState.bG = 3000;
    }

    private static void clearAllBoxes() {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 8; ++j) {
                GameState.kb[i][j] = 1;
            }
        }
        SceneOps.B();
        SceneOps.E();
        GameState.bF = 3;
        GameState.bG = 3000;
    }

    private static void unlockAllStages() {
        // Sets bits 0..29 of ks, which is 0x3FFFFFFF.
        GameState.ks = 0;
        for (int i = 0; i <= 29; ++i) {
            GameState.ks |= 1 << i;
        }
        for (int i = 0; i < 1; ++i) {
            SceneOps.c(0);
        }
        SceneOps.B();
        SceneOps.E();
        GameState.bF = 4;
        GameState.bG = 3000;
    }

    static void runSaveScreen() {
        if (GameState.eX == 0) {
            GameState.b(26);
            ScreenOps.E();
            GameState.a(true);
            SceneOps.e(16);
            // From 290 the layout-15 screen opens directly. Any other entry shows layout 26 with
            // sprite 13 + jU and clears bH.
            if (GameState.eY == 290) {
                GameState.b(15);
                ScreenOps.E();
            }
            else {
                GameState.b(26, 5, (short)(13 + GameState.jU));
                GameState.bH = false;
            }
            GameState.eX = 10;
        }
        if (GameState.bH) {
            GameState.b(15);
            if ((GameState.b & 0xc020) != 0x0) {
                SceneOps.e(5);
                GameState.a();
            }
        }
        else {
            GameState.b(26);
            if ((GameState.b & 0xc020) != 0x0) {
                SceneOps.e(5);
                // bH is set only when InputCheck.a() holds. j(290) follows in either case.
                if (InputCheck.a()) {
                    GameState.bH = true;
                    ScreenOps.D();
                }
                ScreenOps.j(290);
            }
        }
    }

    static void drawSaveSlot() {
        if (GameState.bH) {
            GameState.b(15);
            SceneOps.L();
            GameState.b();
            if (InputCheck.a()) {
                ScreenOps.c(4, 12);
            }
            else {
                ScreenOps.c(4, 656);
            }
        }
        else {
            GameState.b(26);
            SceneOps.L();
            GameState.d(656);
            GameState.b();
            GameState.i(691);
            final byte[] text = GameState.j(429);
            SceneOps.a(0, GameState.ki);
            GameState.a(9, text);
        }
        final int savedFont = GameState.jB[0].z;
        GameState.jB[0].e(0);
        ScreenOps.d(-1, 20);
        GameState.jB[0].e(savedFont);
        GameState.b(56);
    }

    static void runTutorialScreen() {
        GameState.a(6, 5, (GameState.r == 0 && GameState.hR) ? 6 : 7);
        GameState.a(6, 6, (GameState.r == 1 && GameState.hR) ? 6 : 7);
        if (GameState.eX == 0) {
            GameState.b(55);
            GameState.a(GameState.cG, 0, true);
            GameState.b(6);
            ScreenOps.a(GameState.J, 3);
            final boolean versusMode = GameState.jN == 2;
            GameState.a(7, versusMode);
            GameState.a(8, versusMode);
            GameState.a(9, versusMode);
            GameState.f_2 = false;
            GameState.a(true);
            GameState.eX = 10;
        }
        else if (GameState.eX == 30) {
            final int key = GameState.c();
            if (key > 0) {
                switch (key) {
                    case 18: {
                        GameState.h(500);
                        break;
                    }
                    case 19: {
                        if (GameState.jN == 5) {
                            if (!GameState.hi) {
                                GameState.bI = true;
                                ScreenOps.j(20);
                            }
                            else {
                                SceneOps.i();
                            }
                            break;
                        }
                        if (GameState.jN == 4) {
                            GameState.A = 180;
                            ScreenOps.j(118);
                            break;
                        }
                        ScreenOps.j(20);
                        break;
                    }
                }
            }
        }
    }

    private static void drawItemInfoBox() {
        SceneOps.L();
        GameState.d((GameState.jN == 5) ? 707 : 470);
        GameState.b();
        ScreenOps.H();
        if ((GameState.fX & 0x20) != 0x0) {
            GameState.a(2, null, 0, 734, 0, 0, 0);
        }
        else {
            GameState.a(2, null, 0, 469, 0, 0, 0);
        }
        ScreenOps.d(-1, -1);
    }

    static void runItemInfo() {
        if (GameState.eX == 0) {
            GameState.b(43);
            GameState.h_2[9][3] = GameState.i_2[35][35 + GameState.bi - GameState.bh][3];
            GameState.h_2[9][4] = GameState.i_2[35][35 + GameState.bi - GameState.bh][4];
            GameState.a(true);
            GameState.eX = 10;
        }
        if ((GameState.b & 0xc020) != 0x0) {
            ScreenOps.j(270);
            SceneOps.e(5);
        }
    }

    static void drawItemInfo() {
        SceneOps.L();
        GameState.b();
        ScreenOps.c(7, 498);
        GameState.c(4, GameState.bk[GameState.bg][GameState.bi][4], 1);
        ScreenOps.d(-1, 16);
    }

    static void runQuestScreen() {
        if (GameState.eX == 0) {
            GameState.b(55, 9, false);
            GameState.b(55, 10, false);
            GameState.b(53);
            GameState.jX[ScreenOps.d() - 1] = true;
            GameState.bJ = ScreenOps.h(GameState.jV + 1);
            GameState.h_2[7][3] = (short)(13 + GameState.bJ);
            GameState.a(true);
            GameState.h_2[7][3] = (short)(13 + GameState.bJ);
            SceneOps.B();
            SceneOps.E();
            GameState.bL = ScreenOps.b(8, 472 + GameState.bJ);
            GameState.bK = 0;
            GameState.eX = 10;
        }
        // Row 14 shows the next-page marker while bK < bL - 1.
        final boolean hasMorePages = GameState.bK < GameState.bL - 1;
        GameState.h_2[14][6] = (short)(hasMorePages ? 1 : 0);
        if (GameState.eX != 30) {
            return;
        }
        // 0xc020 shares 0x4020 with this test, so the confirm branch is reached only through the
        // remaining bit 0x8000. On the last page a 0x4020 press does nothing.
        if ((GameState.b & 0x4020) != 0x0 || (GameState.b & 0x900) != 0x0) {
            if (hasMorePages) {
                ++GameState.bK;
                ScreenOps.D();
            }
        }
        else if ((GameState.b & 0xc020) != 0x0) {
            GameState.b(55, 9, true);
            GameState.b(55, 10, true);
            confirmPurchase();
            SceneOps.e(5);
        }
    }

    private static void drawQuestScreen() {
        SceneOps.L();
        GameState.b();
        ScreenOps.b(8, 472 + GameState.bJ, GameState.bK);
        ScreenOps.c(9, 348 + GameState.ad);
        GameState.c(13, 482, 1);
        ScreenOps.d(-1, 15);
    }

    static void runHintScreen() {
        if (GameState.eX == 0) {
            // bM is set once the prompt has been set up in phase 30. Entering again with bM set
            // restores the saved screen first.
            if (GameState.bM) {
                restoreSavedScreen();
                GameState.bM = false;
            }
            GameState.b(12);
            GameState.f_2 = true;
            GameState.eX = 10;
        }
        else if (GameState.eX == 30) {
            setSpriteState(GameState.bN, GameState.bO, GameState.bQ, GameState.bP, 12);
            GameState.bM = true;
        }
    }

    static void showHint(final int messageId, final int style, final int returnScreen, final int action) {
        GameState.a(messageId, style, returnScreen, action, false);
    }

    /**
     * Puts back eW, eX and h_2 from ec, ed and ee. eX is restored too, so the screen resumes its
     * phase instead of running its setup again.
     */
    private static void restoreSavedScreen() {
        GameState.f_2 = false;
        GameState.jn = 2;
        GameState.eW = GameState.ec;
        GameState.eX = GameState.ed;
        GameState.h_2 = GameState.ee;
        GameState.h(500);
        ++GameState.il;
    }

    private static void runEmptyScreen() {
        SceneOps.L();
    }

    static void runConfirmScreen() {
        if (GameState.eX == 0) {
            GameState.b(55);
            GameState.a(true);
            GameState.b(57);
            GameState.a(true);
            GameState.eX = 10;
        }
        else if (GameState.eX == 30) {
            if ((GameState.b & 0xc020) != 0x0) {
                SceneOps.e(5);
                // hb is set by runGameplayRouter for jN 5. Confirm uses it once and clears it
                // before GameState.h(650).
                if (GameState.hb) {
                    GameState.hb = false;
                    SceneOps.B();
                    GameState.h(650);
                }
                else {
                    SceneOps.i();
                }
            }
        }
        else if (GameState.eX == 20) {
            GameState.b(55);
            GameState.a(true);
        }
    }

    private static void drawEmptyScreen() {
        SceneOps.L();
        GameState.b();
        if (GameState.bM) {}
        ScreenOps.c(7, 66);
        ScreenOps.d(-1, 16);
    }

    static void runDifficultyPick() {
        GameState.a(16, 12, (GameState.r == 0 && GameState.hR) ? 6 : 7);
        GameState.a(16, 13, (GameState.r == 1 && GameState.hR) ? 6 : 7);
        if (GameState.eX == 0) {
            GameState.b(16);
            GameState.b(GameState.bR, 14, 2);
            GameState.r = 0;
            GameState.bT = 0;
            refreshDifficultyButtons();
            GameState.a(true);
            GameState.eX = 10;
            GameState.jm = true;
        }
        else if (GameState.eX == 30) {
            // Phase 0 waits for key 29 (bU 0) or 28 (bU 1), then shows an entry of bS at index
            // Rng.c(0, bS.length) and stores io in bV. Phase 1 waits 30 ticks of io.
            switch (GameState.bT) {
                case 0: {
                    final int key;
                    if ((key = GameState.c()) != 29 && key != 28) {
                        break;
                    }
                    if (key == 29) {
                        GameState.bU = 0;
                    }
                    else if (key == 28) {
                        GameState.bU = 1;
                    }
                    GameState.bT = 1;
                    GameState.bV = GameState.io;
                    GameState.b(16);
                    final int pick = Rng.c(0, GameState.bS.length);
                    GameState.d(11, (short)GameState.bS[pick]);
                    GameState.a(16);
                    refreshDifficultyButtons();
                    ScreenOps.D();
                    break;
                }
                case 1: {
                    if (GameState.io - GameState.bV >= 30) {
                        GameState.df = false;
                        // cP becomes 0 when ScreenOps.a(16, 11) equals bU and 1 otherwise.
                        // routeAfterPurchase then reads dT[cP].
                        GameState.cP = ((ScreenOps.a(16, 11) == GameState.bU) ? 0 : 1);
                        GameState.b(56);
                        GameState.h(2, 652, -1);
                        GameState.jm = false;
                        GameState.jm = true;
                        routeAfterPurchase();
                    }
                    break;
                }
            }
        }
    }

    private static void refreshDifficultyButtons() {
        GameState.b(16, 10, GameState.bT == 0);
        GameState.b(16, 9, GameState.bT == 0);
        GameState.b(16, 11, GameState.bT == 1);
    }

    private static void drawDifficultyPick() {
        GameState.b(16);
        GameState.b();
        if (GameState.bT == 0) {
            ScreenOps.c(8, 651);
        }
        else {
            ScreenOps.c(8, 653);
        }
        ScreenOps.H();
        if (GameState.io - GameState.bV <= 30) {}
        ScreenOps.d(-1, -1);
    }

    static void runSettingsScreen() {
        GameState.a(17, 10, (GameState.r == 0 && GameState.hR) ? 6 : 7);
        GameState.a(17, 11, (GameState.r == 1 && GameState.hR) ? 6 : 7);
        GameState.a(17, 12, (GameState.r == 2 && GameState.hR) ? 6 : 7);
        if (GameState.eX == 0) {
            GameState.b(17);
            if (GameState.dw || GameState.dy) {
                GameState.b(GameState.bX, 13, 3);
            }
            else {
                GameState.b(GameState.bW, 13, 3);
            }
            GameState.r = 0;
            GameState.bY = 0;
            refreshSettingsRows();
            GameState.a(true);
            GameState.eX = 10;
            GameState.jm = true;
        }
        else if (GameState.eX == 30) {
            switch (GameState.bY) {
                case 0: {
                    int key = -1;
                    // While 0x8000 is held c() is not called and key stays -1. hR with a confirm
                    // bit reads the key straight from bW or bX at r.
                    if ((GameState.b & 0x8000) == 0x0) {
                        key = GameState.c();
                    }
                    if (GameState.hR && (GameState.b & 0xc020) != 0x0) {
                        if (GameState.dw || GameState.dy) {
                            key = GameState.bX[GameState.r];
                        }
                        else {
                            key = GameState.bW[GameState.r];
                        }
                    }
                    if (key == 18) {
                        if (GameState.dy) {
                            GameState.dy = false;
                        }
                        else {
                            GameState.dx = true;
                            GameState.dw = false;
                        }
                        popScreen();
                        break;
                    }
                    if (key == 19) {
                        if (GameState.dy) {
                            GameState.dy = false;
                            GameState.r();
                        }
                        else {
                            GameState.dx = false;
                            GameState.dw = false;
                        }
                        popScreen();
                        break;
                    }
                    // Keys 27 and 26 pass opposite arguments to GameState.h for the same cP. Both
                    // then replace cP with kF before routing.
                    if (key == 27) {
                        GameState.b(56);
                        if (GameState.cP == 0) {
                            GameState.h(1, 0);
                        }
                        else {
                            GameState.h(0, 1);
                        }
                        GameState.cP = GameState.kF;
                        GameState.jm = true;
                        routeAfterPurchase();
                        ScreenOps.D();
                        break;
                    }
                    if (key == 26) {
                        GameState.b(56);
                        if (GameState.cP != 0) {
                            GameState.h(1, 0);
                        }
                        else {
                            GameState.h(0, 1);
                        }
                        GameState.cP = GameState.kF;
                        GameState.jm = true;
                        routeAfterPurchase();
                        ScreenOps.D();
                        break;
                    }
                    if (key == 654) {
                        GameState.jm = false;
                        GameState.bY = 1;
                        refreshSettingsRows();
                        ScreenOps.D();
                        break;
                    }
                    break;
                }
                case 1: {
                    if ((GameState.b & 0x10000) != 0x0) {
                        SceneOps.e(5);
                        GameState.jm = true;
                        GameState.bY = 0;
                        refreshSettingsRows();
                        ScreenOps.D();
                    }
                    break;
                }
            }
        }
    }

    private static void refreshSettingsRows() {
        for (int i = 0; i < GameState.i_2[17].length; ++i) {
            // Phase 0 shows every row of layout 17, and phase 1 only rows 5 and 6.
            if (GameState.bY == 0) {
                GameState.b(17, i, true);
            }
            else if (i == 5 || i == 6) {
                GameState.b(17, i, true);
            }
            else {
                GameState.b(17, i, false);
            }
        }
    }

    private static void drawSettingsScreen() {
        GameState.b(17);
        GameState.b();
        if (GameState.bY == 0) {
            if (GameState.dw) {
                ScreenOps.c(9, 674);
            }
            else if (GameState.dy) {
                ScreenOps.c(9, 675);
            }
            else {
                ScreenOps.c(9, 655);
            }
            ScreenOps.H();
        }
        final int savedFont = GameState.jB[0].z;
        GameState.jB[0].e(0);
        if (GameState.bY == 1) {
            ScreenOps.d(14, -1);
        }
        else {
            ScreenOps.d(-1, -1);
        }
        GameState.jB[0].e(savedFont);
    }

    /**
     * Stage-load sequence of 30 steps. It frees what the stage does not need, then builds sheets
     * 100..107 and 109..111 plus the bZ, ca, cb, cc, cd, eR, cf and ch sheets, one group per call.
     */
    static void runStageLoader() {
        if (GameState.eX == 0) {
            GameState.ef = -1;
            GameState.eX = 10;
            SceneOps.r();
            GameState.jh = 0;
            GameState.ji = 30;
        }
        switch (GameState.jh) {
            case 0: {
                ScreenOps.A();
                releaseUnusedSprites();
                break;
            }
            case 1: {
                ScreenOps.b("/s");
                // jH depends on jN 2 or the stage ad: 1-2 give 11, 3-4 give 10, 5 gives 13, 6
                // gives 14, and anything else gives 12.
                if (GameState.jN == 2) {
                    GameState.jH = 14;
                }
                else if (GameState.ad == 1 || GameState.ad == 2) {
                    GameState.jH = 11;
                }
                else if (GameState.ad == 4 || GameState.ad == 3) {
                    GameState.jH = 10;
                }
                else if (GameState.ad == 5) {
                    GameState.jH = 13;
                }
                else if (GameState.ad == 6) {
                    GameState.jH = 14;
                }
                else {
                    GameState.jH = 12;
                }
                SceneOps.G();
                SceneOps.x();
                break;
            }
            case 2: {
                ScreenOps.b("/ig1");
                GameState.g_2[100] = new SpriteSheet();
                final SpriteSheet spriteSheet = GameState.g_2[100];
                spriteSheet.a(GameState.iB, ScreenOps.o(0));
                spriteSheet.a(0, 0, -1, -1);
                spriteSheet.b();
                break;
            }
            case 3: {
                GameState.g_2[101] = new SpriteSheet();
                final SpriteSheet spriteSheet2 = GameState.g_2[101];
                spriteSheet2.a(GameState.iB, ScreenOps.o(1));
                spriteSheet2.a(0, 0, -1, -1);
                spriteSheet2.b();
                break;
            }
            case 4: {
                GameState.g_2[102] = new SpriteSheet();
                final SpriteSheet spriteSheet3 = GameState.g_2[102];
                spriteSheet3.a(GameState.iB, ScreenOps.o(2));
                // e(jY % 3) is called before a(spriteSheet3.z, ...), so the sheet's z after e(...)
                // is what the following a(...) call uses.
                spriteSheet3.e(GameState.jY % 3);
                spriteSheet3.a(spriteSheet3.z, 0, -1, -1);
                spriteSheet3.b();
                // Slots 104 and 105 are given the same objects as 8 and 9, not new sheets.
                GameState.g_2[104] = GameState.g_2[8];
                GameState.g_2[105] = GameState.g_2[9];
                break;
            }
            case 5: {
                GameState.g_2[106] = new SpriteSheet();
                final SpriteSheet spriteSheet4 = GameState.g_2[106];
                spriteSheet4.a(GameState.iB, ScreenOps.o(5 + GameState.jY % 5));
                spriteSheet4.a(0, 0, -1, -1);
                spriteSheet4.b();
                SceneOps.x();
                break;
            }
            case 6: {
                if (GameState.jN == 4) {
                    ScreenOps.b("/chr3");
                    // For jN 4, the sheet at 13 + jV is cleared and sheet 23 is loaded from /chr3.
                    // jV is then set to 10, so 13 + jV points at that new sheet 23.
                    if (GameState.g_2[13 + GameState.jV] != null) {
                        GameState.g_2[13 + GameState.jV].a();
                        GameState.g_2[13 + GameState.jV] = null;
                    }
                    GameState.g_2[23] = new SpriteSheet();
                    final SpriteSheet spriteSheet5 = GameState.g_2[23];
                    spriteSheet5.a(GameState.iB, ScreenOps.o(2));
                    SceneOps.x();
                    GameState.jV = 10;
                }
                break;
            }
            case 8: {
                ScreenOps.b("/ig2");
                GameState.g_2[107] = new SpriteSheet();
                final SpriteSheet spriteSheet6 = GameState.g_2[107];
                spriteSheet6.a(GameState.iB, ScreenOps.o(0));
                spriteSheet6.a(0, 0, -1, -1);
                spriteSheet6.b();
                break;
            }
            case 9: {
                // cj is cleared here so steps 13..15 pass null to a(...) unless something sets cj
                // in between. Steps 15 and 16 call a() on cj and clear it when they are done with
                // it.
                GameState.cj = null;
                break;
            }
            case 13: {
                GameState.bZ = new SpriteSheet();
                GameState.bZ.a(GameState.iB, ScreenOps.o(5));
                for (int i = 0; i < GameState.bZ.x; ++i) {
                    GameState.bZ.a(i, 0, -1, -1, GameState.cj);
                }
                GameState.bZ.b();
                break;
            }
            case 14: {
                GameState.ca = new SpriteSheet();
                GameState.ca.a(GameState.iB, ScreenOps.o(3));
                for (int i = 0; i < GameState.ca.x; ++i) {
                    GameState.ca.a(i, 0, -1, -1, GameState.cj);
                }
                GameState.ca.b();
                // ca and cb are also placed at slots 120 and 121 so code indexing g_2 reaches
                // them.
                GameState.g_2[120] = GameState.ca;
                break;
            }
            case 15: {
                GameState.cb = new SpriteSheet();
                GameState.cb.a(GameState.iB, ScreenOps.o(4));
                for (int i = 0; i < GameState.cb.x; ++i) {
                    GameState.cb.a(i, 0, -1, -1, GameState.cj);
                }
                GameState.cb.b();
                GameState.g_2[121] = GameState.cb;
                if (GameState.cj != null) {
                    GameState.cj.a();
                    GameState.cj = null;
                }
                break;
            }
            case 16: {
                GameState.cj = new SpriteSheet();
                GameState.cj.a(GameState.iB, ScreenOps.o(6));
                GameState.cd = new SpriteSheet();
                GameState.cd.a(GameState.iB, ScreenOps.o(7));
                GameState.cd.a(0, 0, -1, -1, GameState.cj);
                GameState.cd.b();
                if (GameState.cj != null) {
                    GameState.cj.a();
                    GameState.cj = null;
                }
                GameState.cc = new SpriteSheet();
                GameState.cc.a(GameState.iB, ScreenOps.o(8));
                GameState.cc.a(0, 0, -1, -1);
                GameState.cc.b();
                break;
            }
            case 17: {
                if (GameState.cj != null) {
                    GameState.cj.a();
                    GameState.cj = null;
                }
                GameState.eR = new SpriteSheet();
                GameState.eR.a(GameState.iB, ScreenOps.o(11));
                GameState.eR.a(0, 0, -1, -1);
                GameState.eR.b();
                break;
            }
            case 18: {
                GameState.cf = new SpriteSheet();
                GameState.cf.a(GameState.iB, ScreenOps.o(12));
                GameState.cf.a(0, 0, -1, -1);
                GameState.cf.b();
                GameState.cg = new SpriteView(GameState.cf, GameState.jo >> 1, 0);
                GameState.ch = new SpriteSheet();
                GameState.ch.a(GameState.iB, ScreenOps.o(13));
                GameState.ch.a(0, 0, -1, -1);
                GameState.ch.b();
                GameState.ci = new SpriteView(GameState.ch, 0, 0);
                GameState.ci.p = 0;
                SceneOps.x();
                break;
            }
            case 20: {
                GameState.j();
                break;
            }
            case 22: {
                ScreenOps.b("/misc");
                SceneOps.a();
                SceneOps.x();
                break;
            }
            case 24: {
                ScreenOps.b("/extend");
                for (int i = 109; i < 112; ++i) {
                    GameState.g_2[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet8 = GameState.g_2[i];
                    spriteSheet8.a(GameState.iB, ScreenOps.o(i - 109));
                    if (i != 110) {
                        spriteSheet8.a(0, 0, -1, -1);
                        spriteSheet8.b();
                    }
                }
                SceneOps.x();
                break;
            }
        }
        ++GameState.jh;
        // Modes 0 and 1 hand jR and jS to setChoiceData, other modes jU and jV. This repeats on
        // every call once jh has reached ji.
        if (GameState.jh >= GameState.ji) {
            if (GameState.jN == 0 || GameState.jN == 1) {
                setChoiceData(GameState.jN, GameState.jR, GameState.jS);
            }
            else {
                setChoiceData(GameState.jN, GameState.jU, GameState.jV);
            }
        }
    }

    static void runHelpScreen() {
        SceneOps.J();
    }

    /**
     * Calls a() on and clears every g_2 slot except 1, 2, 3, 7 and 109, then the named sheets,
     * then drops the other references so they are no longer held.
     */
    static void releaseAllAssets() {
        SceneOps.r();
        for (int i = 0; i < GameState.g_2.length; ++i) {
            if (i != 1 && i != 2 && i != 3) {
                if (i != 7 && i != 109) {
                    if (GameState.g_2[i] != null) {
                        GameState.g_2[i].a();
                        GameState.g_2[i] = null;
                    }
                }
            }
        }
        if (GameState.bZ != null) {
            GameState.bZ.a();
            GameState.bZ = null;
        }
        if (GameState.ca != null) {
            GameState.ca.a();
            GameState.ca = null;
        }
        if (GameState.cb != null) {
            GameState.cb.a();
            GameState.cb = null;
        }
        if (GameState.cd != null) {
            GameState.cd.a();
            GameState.cd = null;
        }
        if (GameState.cc != null) {
            GameState.cc.a();
            GameState.cc = null;
        }
        if (GameState.ce != null) {
            GameState.ce.a();
            GameState.ce = null;
        }
        if (GameState.eR != null) {
            GameState.eR.a();
            GameState.eR = null;
        }
        if (GameState.cf != null) {
            GameState.cf.a();
            GameState.cf = null;
        }
        if (GameState.ch != null) {
            GameState.ch.a();
            GameState.ch = null;
        }
        GameState.cg = null;
        GameState.ci = null;
        GameState.fg = null;
        GameState.fh = null;
        GameState.cS = null;
        GameState.fl = null;
        GameState.fi = null;
        GameState.fk = null;
        GameState.cT = null;
        GameState.gh = null;
        GameState.fj = null;
        GameState.fn = null;
        GameState.gU = null;
        GameState.ex[0] = null;
        GameState.eC = null;
        GameState.eD = null;
        GameState.k();
        SceneOps.b();
        GameState.fm = null;
        EffectNode.I = null;
        EffectNode.J = null;
        EffectNode.N = null;
        EffectNode.O = null;
        EffectNode.M = null;
        EffectNode.K = null;
        EffectNode.L = null;
        EffectNode.R = null;
        EffectNode.S = null;
        EffectNode.T = null;
        EffectNode.U = null;
    }

    /**
     * eh holds at most 9 values. A push when full is dropped without calling GameState.a.
     */
    static void pushScreen(final int screen) {
        if (GameState.ei >= 9) {
            return;
        }
        GameState.eh[GameState.ei] = GameState.eW;
        ++GameState.ei;
        GameState.a(screen, true, false);
    }

    /**
     * A pop with nothing pushed does nothing, so an unmatched pop leaves eW alone.
     */
    static void popScreen() {
        if (GameState.ei <= 0) {
            return;
        }
        --GameState.ei;
        GameState.a(GameState.eh[GameState.ei], false, true);
    }

    static void routeAfterPurchase() {
        // df takes priority. Otherwise dh or db choose between 590 and 600, and the rest choose
        // between 520 and 610, in each case on whether dT[cP] is -1.
        if (GameState.df) {
            GameState.h(710);
        }
        else if (GameState.dh || GameState.db) {
            if (GameState.dT[GameState.cP] == -1) {
                GameState.h(590);
            }
            else {
                GameState.h(600);
            }
        }
        else if (GameState.dT[GameState.cP] == -1) {
            GameState.h(520);
        }
        else {
            GameState.h(610);
        }
    }

    static void updateScrollPositions() {
        if (!GameState.aL) {
            GameState.cE = Rng.b(GameState.cE, DataTables.kX[GameState.cP], 25);
            final int previousScroll = GameState.cG;
            GameState.cG = Rng.b(GameState.cG, DataTables.kY[GameState.cP], 25);
            // jn is set to 1 only when cG actually changed.
            if (previousScroll != GameState.cG) {
                GameState.jn = 1;
            }
        }
    }

    /**
     * eW picks the draw path. Values without a case draw gameplay only, and 500 draws nothing.
     * GameState.a(jA) runs after every case.
     */
    static void dispatchScreen() {
        switch (GameState.eW) {
            case 60: {
                runMapScreen();
                break;
            }
            case 70: {
                runStatsScreen();
                break;
            }
            case 120: {
                drawHudFrame();
                break;
            }
            case 130: {
                drawSaveScreen();
                break;
            }
            case 240: {
                drawSkillMenu();
                break;
            }
            case 280: {
                drawRewardBreakdown();
                break;
            }
            case 300: {
                runDelayedWait();
                break;
            }
            case 310: {
                drawAchievement();
                break;
            }
            case 320: {
                drawItemInfoBox();
                break;
            }
            case 350: {
                drawQuestScreen();
                break;
            }
            case 380: {
                runEmptyScreen();
                break;
            }
            case 400: {
                drawEmptyScreen();
                break;
            }
            case 500: {
                break;
            }
            case 579: {
                drawGameplay(GameState.jA);
                GameState.g();
                break;
            }
            case 700: {
                drawGameplay(GameState.jA);
                drawUpgradeScreen();
                break;
            }
            case 710: {
                drawGameplay(GameState.jA);
                drawDifficultyPick();
                break;
            }
            case 720: {
                drawGameplay(GameState.jA);
                drawSettingsScreen();
                break;
            }
            default: {
                drawGameplay(GameState.jA);
                break;
            }
        }
        GameState.a(GameState.jA);
    }

    private static void drawGameplay(final Graphics graphics) {
        if (GameState.eu) {
            if (GameState.ev && !GameState.cv) {
                GameState.fk.a();
                GameState.fk.j.a();
            }
            else {
                GameState.e(GameState.jx);
                GameState.ev = true;
            }
        }
        GameState.b(56);
        GameState.h(graphics);
        if (GameState.jM == 5 && !GameState.cr && !ScreenOps.r()) {
            GameState.c(GameState.cP == 0);
        }
        GameState.b(graphics);
        if (GameState.eW != 506) {
            GameState.a(GameState.cG, 0, false);
        }
        if (GameState.co) {
            GameState.f(graphics);
        }
        if (GameState.ci.p != 0 && GameState.co) {
            GameState.ci.a();
            GameState.b(graphics);
            GameState.ci.a(graphics);
        }
        if (!GameState.eu) {
            GameState.e(graphics);
        }
        if (GameState.cv) {
            // Walks the chain from fk while node a is 15 or less, labelling each node whose c is
            // clear and whose a is nonzero.
            for (EffectNode effectNode = GameState.fk; effectNode != null && effectNode.a <= 15; effectNode = effectNode.b_2) {
                if (!effectNode.c) {
                    if (effectNode.a != 0) {
                        final int x = effectNode.j.a;
                        final int y = effectNode.j.b;
                        final StringBuffer sb = new StringBuffer();
                        sb.append("").append(effectNode.a);
                        final byte[] bytes = sb.toString().getBytes();
                        GameState.a(graphics, GameState.jB, null, bytes, 0, bytes.length, GameState.iM, x, y, 3);
                    }
                }
            }
        }
        if (GameState.co) {
            if (!GameState.aL) {
                GameState.fj.a();
                GameState.fj.j.a(GameState.fj.o, GameState.fj.p);
                GameState.fj.j.a();
            }
            GameState.fj.j.a(graphics);
        }
        if (GameState.cm) {
            GameState.fi.a();
            // The angle from Rng.a on dP is shifted down by 1024 before it is passed on.
            final int angle = Rng.a(GameState.dP[0], GameState.dP[1]) - 1024;
            GameState.a(angle, GameState.fi.o - 1, GameState.fi.p, graphics);
        }
        if (GameState.cn) {
            GameState.d(graphics);
        }
        if (GameState.cl && (GameState.jJ || GameState.jN == 5)) {
            EffectNode.c();
            if (GameState.hj) {
                // cK becomes 2 when fP is listed in gq. fP 28 or 29 then sets it to 1, since that
                // check runs second.
                for (int i = 0; i < GameState.gq.length; ++i) {
                    if (GameState.gq[i] == GameState.fP) {
                        GameState.cK = 2;
                        break;
                    }
                }
                if (29 == GameState.fP || 28 == GameState.fP) {
                    GameState.cK = 1;
                }
            }
            GameState.a(GameState.fk.h, true, GameState.cK);
            GameState.c(graphics);
        }
        if (GameState.cp) {
            GameState.b(graphics);
            GameState.cg.a();
            GameState.cg.a(graphics);
        }
        if (GameState.ct && !ScreenOps.r()) {
            GameState.i(graphics);
        }
        GameState.b(graphics);
        if (GameState.cY) {
            if (GameState.cu) {
                GameState.jm = true;
                GameState.p();
            }
            else if (GameState.eW == 520 && (GameState.jN == 3 || GameState.jN == 0 || GameState.jN == 2) && GameState.eB <= 0) {
                GameState.q();
            }
        }
        if (GameState.cr && !ScreenOps.r()) {
            GameState.b(graphics);
            GameState.a(71, GameState.cG, 0, false);
            GameState.a(72, -1, null, 0, GameState.cz, GameState.cG, 0, -1, GameState.ej);
            if (GameState.ek) {
                GameState.a(73, GameState.cG, 0, false);
            }
        }
        if (GameState.cs) {
            GameState.b(graphics);
            GameState.a(69, GameState.cG, 0, false);
            GameState.a(70, -1, null, 0, GameState.cz, GameState.cG, 0, -1, GameState.ej);
            if (GameState.ek) {
                GameState.a(73, GameState.cG, 20, false);
            }
        }
        drawMessageBox(graphics);
        // On screen 506 this draw happens after the message box instead of at the earlier point.
        if (GameState.eW == 506) {
            GameState.a(GameState.cG, 0, false);
        }
        GameState.b(graphics);
        GameState.g(graphics);
        if (!ScreenOps.u() && GameState.jm && !GameState.js) {
            GameState.a(4, 0, 0, false);
        }
        if (GameState.jN == 4 && GameState.gs[GameState.fP][3] > 1 && !GameState.ct) {
            GameState.a(11, (short)(GameState.cE + 3 + 25));
            SceneOps.a(0, GameState.fR);
            ScreenOps.c(11, 722);
        }
        if (GameState.eW == 620) {
            GameState.b(11, (short)(GameState.cF + 175));
            GameState.a(11, (short)(GameState.cE + 3 + ((GameState.cP == 0) ? 50 : 70)));
            if (GameState.cK == 2) {
                ScreenOps.c(11, 63);
            }
            else if (GameState.cK == 1) {
                ScreenOps.c(11, 64);
            }
            else if (GameState.cK == 0) {
                ScreenOps.c(11, 62);
            }
        }
        GameState.jB[0].e(0);
        // The soft keys are drawn only when hj is clear, no message is queued, eV is not positive
        // and eW is not 520.
        if (!GameState.hj && GameState.eB <= 0 && GameState.eV <= 0L && GameState.eW != 520) {
            ScreenOps.d(GameState.cy, -1);
        }
    }

    static void clearMessages() {
        GameState.eB = 0;
    }

    static void showMessage(final int type, final byte[] text, final int value) {
        GameState.b(type, text, value, -1);
    }

    static void dismissMessage(final int index) {
        if (GameState.eB <= 0) {
            return;
        }
        // ey, ex, ew, ez and eA are parallel arrays and must shift together. The last ex slot is
        // nulled so it no longer holds the text.
        for (int i = index + 1; i < GameState.eB; ++i) {
            GameState.ey[i - 1] = GameState.ey[i];
            GameState.ex[i - 1] = GameState.ex[i];
            GameState.ew[i - 1] = GameState.ew[i];
            GameState.ez[i - 1] = GameState.ez[i];
            GameState.eA[i - 1] = GameState.eA[i];
        }
        GameState.ex[GameState.eB - 1] = null;
        --GameState.eB;
    }

    private static void drawMessageBox(final Graphics graphics) {
        Object o = null;
        if (GameState.eB > 0) {
            int firstPart = 27;
            int lastPart = 31;
            int textBox = 32;
            SceneOps.a(0, GameState.eA[0]);
            final byte[] text = GameState.ex[0];
            // Types 0 and 1 use frame parts 22..25 with box 26. Other types use 27..31 with box
            // 32. Only the first message is drawn.
            switch (GameState.ez[0]) {
                case 0:
                case 1: {
                    firstPart = 22;
                    lastPart = 25;
                    textBox = 26;
                    break;
                }
            }
            for (int i = firstPart; i <= lastPart; ++i) {
                GameState.a(i, 0, 0, false);
            }
            final int boxX = ScreenOps.b(textBox);
            final int boxY = ScreenOps.c(textBox);
            final int boxWidth = ScreenOps.d(textBox);
            final int boxHeight = ScreenOps.e(textBox);
            GameState.iM = 0;
            GameState.a(graphics, GameState.jB, 0, null, text, 0, text.length, boxX, boxY, boxWidth, boxHeight, 0, 1);
            GameState.f(31, 0, 133);
            return;
        }
        if (GameState.eV > 0L) {
            drawTextPanel(graphics);
        }
    }

    static void showTwoLineMessage(final int lines, final byte[] eC, final byte[] eD) {
        switch (lines) {
            case 1: {
                GameState.eU = 1;
                GameState.eM = 0;
                GameState.eN = 2;
                GameState.eO = 1;
                GameState.eC = eC;
                GameState.eQ = GameState.a(GameState.jB[0], GameState.eC);
                GameState.eS = GameState.eR.b(GameState.eO);
                final int partHeight = GameState.eR.c(GameState.eO);
                GameState.eT = GameState.eR.b(GameState.eM);
                // eP is the number of whole middle tiles in the text width, and eG adds a cap on
                // each side. For example, text 100, tile 16 and cap 8 give eP 6 and eG 112, and
                // with jo 240 that gives eE 64.
                GameState.eP = GameState.eQ / GameState.eS;
                GameState.eG = GameState.eP * GameState.eS + (GameState.eT << 1);
                GameState.eH = partHeight;
                GameState.eE = (GameState.jo >> 1) - (GameState.eG >> 1);
                GameState.eF = (GameState.jp >> 1) - (GameState.eH >> 1);
                GameState.eI = (GameState.jo >> 1) - (GameState.eQ >> 1);
                GameState.eK = GameState.eF + (GameState.eH >> 1) - (ScreenOps.b(GameState.jB[0]) >> 1) - 12;
                break;
            }
            case 2: {
                GameState.eU = 2;
                GameState.eM = 0;
                GameState.eN = 2;
                GameState.eO = 1;
                GameState.eS = GameState.eR.b(GameState.eO);
                final int partHeight = GameState.eR.c(GameState.eO);
                GameState.eT = GameState.eR.b(GameState.eM);
                GameState.eC = eC;
                GameState.eQ = GameState.a(GameState.jB[0], GameState.eC);
                GameState.eD = eD;
                final int secondWidth = GameState.a(GameState.jB[0], GameState.eD);
                // The box is sized to the wider line.
                if (secondWidth > GameState.eQ) {
                    GameState.eQ = secondWidth;
                }
                GameState.eP = GameState.eQ / GameState.eS;
                GameState.eG = GameState.eP * GameState.eS + (GameState.eT << 1);
                GameState.eH = partHeight;
                GameState.eE = (GameState.jo >> 1) - (GameState.eG >> 1);
                GameState.eF = (GameState.jp >> 1) - (GameState.eH >> 1);
                // eQ is then set back to the first line's width so eI centres that line on its
                // own.
                GameState.eQ = GameState.a(GameState.jB[0], GameState.eC);
                GameState.eI = (GameState.jo >> 1) - (GameState.eQ >> 1);
                GameState.eJ = (GameState.jo >> 1) - (secondWidth >> 1);
                final int textHeight = ScreenOps.b(GameState.jB[0]) + GameState.jB[0].e + ScreenOps.b(GameState.jB[0]);
                GameState.eK = GameState.eF + (GameState.eH >> 1) - (textHeight >> 1);
                GameState.eL = GameState.eK + ScreenOps.b(GameState.jB[0]) + GameState.jB[0].e;
                break;
            }
        }
        // eV is set to 3400 for both layouts. drawTextPanel returns at once when eV is negative.
        GameState.eV = 3400L;
    }

    private static void drawTextPanel(final Graphics graphics) {
        if (GameState.eV < 0L) {
            return;
        }
        if (GameState.eR != null) {
            GameState.eR.a(graphics, GameState.eM, GameState.eE, GameState.eF, 0);
            // Draws eP + 1 middle tiles, and the right cap lands on the x of the last one. With
            // the example above both sit at 168.
            for (int i = 0; i <= GameState.eP; ++i) {
                GameState.eR.a(graphics, GameState.eO, GameState.eE + GameState.eT + i * GameState.eS, GameState.eF, 0);
            }
            GameState.eR.a(graphics, GameState.eN, GameState.eE + (GameState.eG - GameState.eT), GameState.eF, 0);
        }
        GameState.jB[0].e(0);
        // iM and iP are saved, set for font 0 for the first line, and restored before the second
        // line is drawn.
        final byte savedFont = GameState.iM;
        final int savedLineHeight = GameState.iP;
        GameState.iM = 0;
        GameState.iP = GameState.jB[GameState.iM].e;
        GameState.iO = 0;
        if (GameState.eU == 2) {
            GameState.a(graphics, GameState.jB, null, GameState.eC, 0, GameState.eC.length, 0, GameState.eI, GameState.eK, 20);
        }
        else {
            GameState.a(graphics, GameState.jB, -1, null, GameState.eC, 0, GameState.eC.length, GameState.eI, GameState.eK, GameState.eQ, GameState.eQ, 0, 17);
        }
        GameState.iM = savedFont;
        GameState.iP = savedLineHeight;
        if (GameState.eU == 2) {
            GameState.a(graphics, GameState.jB, null, GameState.eD, 0, GameState.eD.length, 0, GameState.eJ, GameState.eL, 20);
        }
    }
}
