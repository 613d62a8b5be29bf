/*
 * Full-screen canvas that routes key input and painting for the game. Presses and releases become
 * bits in shared masks, may be remapped from number keys to directions, and feed per-slot tap
 * timing in GameController. An exit-confirmation state and an info carousel take keys ahead of the
 * game. paint runs either the front end or one game step and frame, through an off-screen buffer
 * when the platform does not double-buffer, then draws the exit prompt or the carousel on top.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wwe09.AppTHQWWE09;
import wwe09.Renderer;

public final class GameScreen extends Canvas {
    private GameController app = null;

    /**
     * Bits from keyToBit for keys held, as pressed rather than remapped; static and shared.
     */
    public static int keyHeldMask;
    /**
     * Off-screen image used only without platform double-buffering; null means paint draws
     * straight to the screen.
     */
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    private Graphics screenGraphics = null;
    /**
     * Set by keyReleased; the next paint then copies releasedKeyMask into keyMask.
     */
    private boolean releasePending = false;

    /**
     * Carousel images: entries 0 to 3 are the pages, entry 4 the banner across the top. Loaded by
     * startIntro and dropped by the first paint after the carousel closes.
     */
    private Image[] introImages;
    private Image telstraLeft;
    private Image telstraRight;

    /**
     * While true the carousel owns keys and painting, and hide and show notifications skip pausing
     * and resuming.
     */
    private static boolean infoShown = false;
    /**
     * Carousel page, 0 to 3; pages 0 to 2 each have a description and an entry in urls, page 3
     * links through visitUrls.
     */
    private static int selectedIndex = 0;
    private String[] imagePaths = {"/indi.png", "/PQ.png", "/Worms08.png", "/thq_gmg.png", "/thq_logo.png"};

    private String[] urls = {"http://wap.games.example/redirect/operator/indy.wml", "http://wap.games.example/redirect/operator/puqu.wml", "http://wap.games.example/redirect/operator/worms.wml"};

    /**
     * Start of the current 2-second prompt blink; 0 means not started.
     */
    private long blinkStart = 0;
    private long timeNow = 0;
    /**
     * Byte arrays because Renderer.drawText takes bytes with an offset and length.
     */
    private byte[][] descriptions = {"Lash out on Indy's latest game".getBytes(), "Puzzle match-three meets RPG".getBytes(), "The worms are space bound!".getBytes()};
    private byte[] getItPrompt = "Press 5 to get it!".getBytes();
    private byte[] visitPrompt = "Press 5 to visit".getBytes();
    /**
     * Size last passed to sizeChanged, shared statically with the overlays and other code.
     */
    public static int canvasWidth;
    public static int canvasHeight;



    public GameScreen(GameController main) {
        app = main;
        setFullScreenMode(true);

        // This also sets canvasWidth and canvasHeight. app.game may still be null here.
        sizeChanged(getWidth(), getHeight());
    }

    /**
     * With the carousel up the game is only told to hide; otherwise the game pauses only if this
     * canvas is the one displayed.
     */
    public final void hideNotify() {
        if (infoShown) {
            app.game.onHide();
            return;
        }

        if (app.display.getCurrent() == this) {
            app.pauseGame();
        }
    }

    public final void showNotify() {
        if (infoShown) {
            return;
        }

        // display is checked for null before use; the game resumes only when the carousel is
        // closed and this canvas is current.
        if ((app.display != null) && (app.display.getCurrent() == this)) {
            app.resumeGame();
        }
    }

    public final void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
        app.sizeChanged(w, h);

        if (!isDoubleBuffered()) {
            // A new buffer is made when there is none or w or h differs from its size; it is sized
            // from GameController.screenWidth and screenHeight.
            if (((buffer == null) || (w != buffer.getWidth())) || (h != buffer.getHeight())) {
                buffer = Image.createImage(GameController.screenWidth, GameController.screenHeight);
                bufferGraphics = buffer.getGraphics();
            }
        }

        if (app.game != null) {
            app.game.sizeChanged(w, h);
        }
    }

    public final void keyPressed(int key) {
        // While the exit prompt shows, select, 5 or fire quits and back dismisses it; every other
        // key is ignored.
        if (AppTHQWWE09.exitConfirmShown) {
            if (key == GameController.keySelect || key == KEY_NUM5 || getGameAction(key) == FIRE) {
                AppTHQWWE09.exit(AppTHQWWE09.instance);
                return;
            }
            if (key == GameController.keyBack) {
                AppTHQWWE09.exitConfirmShown = false;
                repaint();
            }
            return;
        }

        if (!AppTHQWWE09.starKeyEnabled) {
            if (key == KEY_STAR) {
                return;
            }
        }


        // In the carousel, left or 4 and right or 6 cycle pages 0 to 3 with wrap-around, select, 5
        // or fire (not from key 0) opens the page's link, and back closes it; no key reaches the
        // game.
        if (infoShown) {
            if (getGameAction(key) == LEFT || key == KEY_NUM4) {
                selectedIndex--;
                if (selectedIndex < 0) { // Wrap around
                    selectedIndex = 3;
                }
            } else if (getGameAction(key) == RIGHT || key == KEY_NUM6) {
                selectedIndex++;
                if (selectedIndex > 3) { // Wrap around
                    selectedIndex = 0;
                }
            } else if (key == GameController.keySelect || key == KEY_NUM5 || (getGameAction(key) == FIRE && key != KEY_NUM0)) {
                if (selectedIndex < 3) {

                    AppTHQWWE09.openUrl(urls[selectedIndex]);
                    return;
                } else if (selectedIndex == 3) {

                    AppTHQWWE09.openUrl(AppTHQWWE09.visitUrls[0]);
                    return;
                }
            } else if (key == GameController.keyBack) {
                infoShown = false;
            }
            return;
        }


        // keyBit is the bit of the key as pressed. actualKey is the key after remapping, and it
        // decides the slot.
        int keyBit = keyToBit(key);
        int actualKey = key;

        // Remapping happens only in game when the game asks; for example 5 becomes fire in the
        // default layout but right in layout 1.
        if (app.inGame) {
            if (app.game.remapKeys) {
                if (GameController.keyLayout == 1) {
                    // Handle alternative key mapping
                    if (key == GameController.keyNum8) {
                        actualKey = GameController.keyDown;
                    } else if (key == GameController.keyNum7) {
                        actualKey = GameController.keyDown;
                    } else if (key == GameController.keyNum2) {
                        actualKey = GameController.keyUp;
                    } else if (key == GameController.keyNum1) {
                        actualKey = GameController.keyUp;
                    } else if (key == GameController.keyNum4) {
                        actualKey = GameController.keyLeft;
                    } else if (key == GameController.keyNum5) {
                        actualKey = GameController.keyRight;
                    } else if (key == GameController.keyNum9) {
                        actualKey = GameController.keySelect;
                    } else if (key == GameController.keyNum6) {
                        actualKey = GameController.keyFire;
                    }
                }
                else if (key == GameController.keyNum8) {
                    actualKey = GameController.keyDown;
                } else if (key == GameController.keyNum2) {
                    actualKey = GameController.keyUp;
                } else if (key == GameController.keyNum4) {
                    actualKey = GameController.keyLeft;
                } else if (key == GameController.keyNum6) {
                    actualKey = GameController.keyRight;
                } else if (key == GameController.keyNum5) {
                    actualKey = GameController.keyFire;
                } else if (key == GameController.keyNum1) {
                    actualKey = GameController.keySelect;
                }
            }
        }

        int actualMask = keyToBit(actualKey);
        int slotIdx = indexOfKey(actualKey);

        if (app.inGame) {
            // Slot 8 from indexOfKey means no slot. A slot gains the pressed key's bit only if the
            // remapped key's bit is not already held.
            if ((slotIdx < 7) && ((keyHeldMask & actualMask) <= 0)) {
                GameController.slotKeyBits[slotIdx] |= keyBit;
            }
        }

        // A press more than 250 ms after the slot's last release starts a new tap pattern; event
        // code 0 marks a press, keyReleased sends 2.
        if (app.inGame && GameController.tapTracking && (slotIdx < 7)) {
            GameController.pressTimes[slotIdx] = GameController.currentTime();
            GameController.tapsChanged = true;

            if ((GameController.pressTimes[slotIdx] - GameController.releaseTimes[slotIdx]) > 250) {
                GameController.tapPatterns[slotIdx] = 0;
            }

            GameController.onSlotKeyEvent(slotIdx, GameController.tapPatterns[slotIdx], 0);
        }

        // keyMask gains the bit at once; it is cleared only when a later paint copies
        // releasedKeyMask in.
        app.keyMask = setBit(keyBit, app.keyMask);
        keyHeldMask = setBit(keyBit, keyHeldMask);

        if (app.inGame) {
            app.game.keyPressed(key);
        }
    }

    /**
     * Linear search of the seven slot key codes; 8 means not found, which callers test as not
     * below 7.
     */
    private static int indexOfKey(int key) {
        for (int i = 0; i < 7; ++i) {
            if (GameController.slotKeyCodes[i] == key) {
                return i;
            }
        }


        return 8;
    }

    /**
     * Gives each known key code its own bit, from up as 1 to the alternate aux key as 1 << 20;
     * earlier tests win if two codes are equal, and unknown keys give 0, which leaves masks
     * unchanged when set or cleared.
     */
    public final int keyToBit(int key)
    {
        int bit = 0;

        if (key == GameController.keyUp) {
            bit = 1;
        } else if (key == GameController.keyDown) {
            bit = 2;
        } else if (key == GameController.keyLeft) {
            bit = 4;
        } else if (key == GameController.keyRight) {
            bit = 8;
        } else if (key == GameController.keyFire) {
            bit = 16;
        } else if (key == GameController.keySelect) {
            bit = 32;
        } else if (key == GameController.keyBack) {
            bit = 64;
        } else if (key == GameController.keyStar) {
            bit = 128;
        } else if (key == GameController.keyPound) {
            bit = 256;
        } else if (key == GameController.keyNum0) {
            bit = 512;
        } else if (key == GameController.keyNum1) {
            bit = 1024;
        } else if (key == GameController.keyNum2) {
            bit = 2048;
        } else if (key == GameController.keyNum3) {
            bit = 4096;
        } else if (key == GameController.keyNum4) {
            bit = 8192;
        } else if (key == GameController.keyNum5) {
            bit = 16384;
        } else if (key == GameController.keyNum6) {
            bit = 32768;
        } else if (key == GameController.keyNum7) {
            bit = 65536;
        } else if (key == GameController.keyNum8) {
            bit = 131072;
        } else if (key == GameController.keyNum9) {
            bit = 262144;
        } else if (key == GameController.keyAux) {
            bit = 524288;
        }
        else {
            if (key == GameController.keyAuxAlt) {
                bit = 1048576;
            }
        }

        return bit;
    }


    /**
     * Same result as value | bit.
     */
    private static int setBit(int bit, int value) {

        if ((value & bit) == 0) {
            value = value | bit;
        }


        return value;
    }

    public final void keyReleased(int key) {
        // Dropped in the same states keyPressed intercepts: exit prompt, disabled star key and
        // carousel.
        if (AppTHQWWE09.exitConfirmShown || (!AppTHQWWE09.starKeyEnabled && key == KEY_STAR) || infoShown) {
            return;
        }

        // bit comes from the key as pressed, matching what keyPressed put into the masks; only the
        // slot lookup uses the remapped key.
        int bit = keyToBit(key);

        if (app.inGame && app.game.remapKeys) {
            if (GameController.keyLayout == 1) {
                // Handle alternative key mapping
                if (key == GameController.keyNum8) {
                    key = GameController.keyDown;
                } else if (key == GameController.keyNum7) {
                    key = GameController.keyDown;
                } else if (key == GameController.keyNum2) {
                    key = GameController.keyUp;
                } else if (key == GameController.keyNum1) {
                    key = GameController.keyUp;
                } else if (key == GameController.keyNum4) {
                    key = GameController.keyLeft;
                } else if (key == GameController.keyNum5) {
                    key = GameController.keyRight;
                } else if (key == GameController.keyNum9) {
                    key = GameController.keySelect;
                } else if (key == GameController.keyNum6) {
                    key = GameController.keyFire;
                }
            }
            else if (key == GameController.keyNum8) {
                key = GameController.keyDown;
            } else if (key == GameController.keyNum2) {
                key = GameController.keyUp;
            } else if (key == GameController.keyNum4) {
                key = GameController.keyLeft;
            } else if (key == GameController.keyNum6) {
                key = GameController.keyRight;
            } else if (key == GameController.keyNum5) {
                key = GameController.keyFire;
            } else if (key == GameController.keyNum1) {
                key = GameController.keySelect;
            }
        }

        int slotIdx = indexOfKey(key);

        // The slot is freed only if this key's bit is held and is the slot's only bit; otherwise
        // slotIdx becomes 8 and no tap is timed.
        if ((slotIdx < 7)) {
            if (((keyHeldMask & bit) != 0) && (GameController.slotKeyBits[slotIdx] == bit)) {
                GameController.slotKeyBits[slotIdx] = 0;
            }
            else {
                slotIdx = 8;
            }
        }

        if (app.inGame && GameController.tapTracking && (slotIdx < 7)) {
            GameController.releaseTimes[slotIdx] = GameController.currentTime();
            GameController.tapsChanged = true;

            // A hold shorter than 200 ms counts as a tap.
            if ((GameController.releaseTimes[slotIdx] - GameController.pressTimes[slotIdx]) < 200) {
                addTap(slotIdx, GameController.tapPatterns[slotIdx]);

            }

            GameController.onSlotKeyEvent(slotIdx, GameController.tapPatterns[slotIdx], 2);
        }

        releasePending = true;

        // releasedKeyMask loses the bit now; keyMask follows at the next paint.
        app.releasedKeyMask = clearBit(bit, app.releasedKeyMask);

        // Releasing a key that is not held drops every held bit.
        if ((keyHeldMask & bit) == 0) {
            keyHeldMask = 0;
        }
        else {
            keyHeldMask = clearBit(bit, keyHeldMask);
        }
    }


    /**
     * flags is a single bit or 0 from keyToBit; a set bit is cleared and 0 leaves mask unchanged.
     */
    private static int clearBit(int flags, int mask) {

        if ((mask & flags) > 0) {
            mask ^= flags;
        }


        return mask;
    }


    // Records one more tap: the top three bits hold the tap count, the low five bits the pattern
    public static void addTap(int slot, int pattern) {
        int shift = (((GameController.tapPatterns[slot] & 0xe0) >>> 5));
        int value = GameController.tapPatterns[slot] & 0x1f;
        // Once the count reaches 5 it stays there and the pattern shifts right, dropping its
        // oldest bit, so the newest tap lands in bit 4. First tap on an empty slot stores 0x21, a
        // second stores 0x43.
        if (shift > 4) {
            --shift;
            value >>>= 1;
        }

        value |= 1 << shift;
        ++shift;
        GameController.tapPatterns[slot] = (byte) ((shift << 5) | value);
    }

    public final void paint(Graphics g) {
        if (g != null && app.initialized && app.started) {

            // With a buffer, the frame is drawn off-screen while screenGraphics keeps the real
            // target.
            if (buffer != null) {
                screenGraphics = g;
                g = bufferGraphics;
            }


            if (!app.inGame) {
                app.paintFrontEnd(g);
            }
            else if ((app != null) && (app.game != null)) {

                // Each in-game paint is one game step: tick, update unless paused, then draw, so
                // game speed follows the repaint rate.
                GameController.tick();

                if (!app.paused) {
                    app.game.update();
                }

                GameController.lastFrameTime = GameController.frameTime;

                if ((app != null) && !app.paused && (app.game != null)) {
                    app.game.paint(g);
                }

            }

            // The overlays below then draw on the screen, over the copied frame.
            if (buffer != null) {
                screenGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                g = screenGraphics;
            }

            // The deferred release lands after this frame's update, so a key pressed and released
            // between two paints is still seen by one update.
            if (releasePending) {
                releasePending = false;
                app.keyMask = app.releasedKeyMask;
            }
        }

    // The exit prompt covers the whole screen and returns before the carousel; the corner images
    // load on first need.
    if (AppTHQWWE09.exitConfirmShown) {
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        try {
            if (telstraLeft == null) {
                telstraLeft = Image.createImage("/telstra/0.png");
                telstraRight = Image.createImage("/telstra/1.png");
            }

            // app.game.language must index one of exitMessages' five entries.
            app.game.drawTextBox(g, app.game.font, exitMessages[app.game.language], canvasWidth/2, (canvasHeight/2)-20, canvasWidth-60, canvasHeight/2, 0, Graphics.TOP | Graphics.HCENTER);

            g.drawImage(telstraLeft, 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(telstraRight, canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);

        } catch (Exception e) {
        }
        return;
    }
        if (infoShown) {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            
            g.drawImage(introImages[selectedIndex], canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, canvasWidth, introImages[4].getHeight());
            g.drawImage(introImages[4], canvasWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
           

            // Arrow and prompt positions use picture 0's width for every page.
            int imgWidth = introImages[0].getWidth();
            int xPos = (canvasWidth - imgWidth) / 2;

            // Arrow triangles on both sides of the picture
            for (int i = 0; i < 25; i++) {
                // Column i is 2 * (25 - i) - 1 pixels tall and vertically centred, so 25 columns
                // taper from 49 pixels beside the picture to 1 pixel at the outer tip.
                g.fillRect(xPos - 5 - i, (canvasHeight / 2) - (25 - i), 1, (25 - i) * 2 - 1);
                g.fillRect(xPos + imgWidth + 5 + 1+i, (canvasHeight / 2) - (25 - i), 1, (25 - i) * 2 - 1);
            }

            Renderer.drawText(g, app.game.font, "4".getBytes(), 0, 1,  xPos -5 - 4, (canvasHeight / 2) - 3, Graphics.RIGHT | Graphics.TOP);
            Renderer.drawText(g, app.game.font, "6".getBytes(), 0, 1,  xPos + imgWidth + 5 + 6, (canvasHeight / 2) - 3, Graphics.LEFT | Graphics.TOP);


            g.drawImage(telstraLeft, 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(telstraRight, canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);


            // The prompt blinks on a 2-second cycle: hidden for the first second, shown for the
            // second, then the cycle restarts.
            timeNow = System.currentTimeMillis();

            if (blinkStart == 0) {
                blinkStart = timeNow;
            }
            if (timeNow - blinkStart > 2000) {
                blinkStart = timeNow;

            } else if (timeNow - blinkStart > 1000) {
                g.setColor(0xFFFFFF);

                int startY = canvasHeight - (canvasHeight - introImages[0].getHeight()) / 2 + 10;
                int promptY = (canvasHeight / 2);
                // Page 3 has no description, so its prompt sits where descriptions go, below the
                // picture; other pages centre it.
                if (selectedIndex == 3) {
                    promptY = startY;
                }
                g.fillRect(xPos + 1, promptY - 25, imgWidth, 50);
                
                Renderer.drawText(g, app.game.font, (selectedIndex == 3) ? visitPrompt : getItPrompt, 0, (selectedIndex == 3) ? visitPrompt.length : getItPrompt.length, canvasWidth / 2, promptY, Graphics.VCENTER | Graphics.HCENTER);
       
            }

            if (selectedIndex < 3) {
                Renderer.drawText(g, app.game.font, descriptions[selectedIndex], 0, descriptions[selectedIndex].length, canvasWidth / 2, canvasHeight - (canvasHeight - introImages[0].getHeight()) / 2 + 10, Graphics.TOP | Graphics.HCENTER);
            }
            

            return;
        }

        // After the carousel closes, the next paint releases its images and resets the page.
        if (!infoShown && introImages != null) {
            introImages = null;
            selectedIndex = 0;
        }
    }
    private static byte[][] exitMessages = {
        "This command will close the application. Do you really want to exit?".getBytes(),
        "Cette commande ferme l'application. Vous voulez vraiment quitter ?".getBytes(),
        "Questo comando chiuderà l'applicazione. Sei sicuro di voler uscire?".getBytes(),
        "Dieser Befehl schließt die Anwendung. Wirklich beenden?".getBytes(),
        "Así cerrarás la aplicación. ¿De verdad quieres salir?".getBytes()
    };

    /**
     * Loads the corner images once and all five carousel images on every call, then shows the
     * carousel. If any image fails, infoShown stays false and the carousel does not open.
     */
    public final void startIntro() {
        try {
            if (telstraLeft == null) {
                telstraLeft = Image.createImage("/telstra/0.png");
                telstraRight = Image.createImage("/telstra/1.png");
            }

            selectedIndex = 0;
            introImages = new Image[imagePaths.length];
            for (int i = 0; i < introImages.length; i++) {
                introImages[i] = Image.createImage("/telstra" + imagePaths[i]);
            }


            infoShown = true;
            repaint();
        } catch (Exception e) {
        }
    }
}
