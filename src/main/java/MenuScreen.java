/*
 * Runs the game's menu and text screens as a state machine keyed by the integer mode. setMode
 * builds up to six item labels and picks the soft-key images. update reads game.newKeys each frame
 * to move the selection and choose the next mode, and paint draws the current mode through the
 * shared graphics field. Most mode changes go through startTransition, so the items slide out over
 * seven frames before setMode runs; a few call setMode directly. Text screens share smoothScroll,
 * scrollTarget and maxScroll between updateScroll and the painters, while loadStrings fills
 * game.labels and loadData and saveData move four settings ints through a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state sits in public fields, so the mode, selection and scroll values can be read or changed
 * from outside between calls to update and paint.
 */
public class MenuScreen {

    /**
     * Selects the branch taken in setMode, update and paint. Modes without their own case in paint
     * fall to the default item-list drawing.
     */
    public int mode;

    /**
     * Highlighted row. Key handling keeps it between 0 and itemCount - 1, but setMode takes it
     * unchecked from its caller. For example, startTransition(1, 2) from mode 4 puts the cursor
     * back on main-menu row 2, the row that opened mode 4.
     */
    public int selectedIndex;

    /**
     * Six-slot array that clearItems replaces on every setMode. Only the first itemCount entries
     * are drawn or selectable.
     */
    public String[] menuItems;

    public int itemCount;

    /**
     * Row marked as the stored choice. paint resets it to -1 first and sets it from game.settings
     * only in modes 9 to 11, so only those lists show a green entry.
     */
    public int chosenIndex;

    /**
     * Index into game.images for the bottom-left soft-key image, or -1 for none. paint draws it
     * last, 15 px above the bottom edge.
     */
    public int leftImageIndex;

    /**
     * Index into game.images for the bottom-right soft-key image, or -1 for none, drawn
     * right-aligned at the same height as the left one.
     */
    public int rightImageIndex;

    /**
     * Slide counter. It runs from -8 up to -1 while items slide in, is 0 while the screen is idle
     * and reading keys, and runs from 1 to 8 while sliding out before the deferred setMode. The
     * drawing code squares it and multiplies by 4, so -8 shifts items 256 px and -1 only 4 px.
     */
    public int slideOffset;

    /**
     * Frame counter for mode 15. paint scales the closing bars by timer / 30, and update leaves
     * the mode when it reaches 30.
     */
    public int timer;

    /**
     * Advanced once per drawBackground call and wrapped to 0 on reaching screenWidth.
     */
    public int bgScroll = 0;

    /**
     * Displayed scroll offset in pixels, subtracted from the top y of scrolling text. The credit
     * modes 5 and 6 advance it by 2 on every paint instead of using updateScroll.
     */
    public int smoothScroll;

    /**
     * Offset the display eases towards. updateScroll moves it in steps of 8 from 0, so it never
     * goes below 0 and can pass maxScroll by less than 8.
     */
    public int scrollTarget;

    /**
     * Largest useful scroll target, recomputed on each paint of a scrolling text mode from its
     * wrapped line count. It is negative when the text fits, which stops any downward scrolling.
     */
    public int maxScroll;

    /**
     * Owner that supplies labels, images, settings, key bits, screen size and the renderer read
     * throughout this class.
     */
    public RedFaction game;

    /**
     * Drawing context for every draw method. This class never assigns it, so the owner must set it
     * before calling paint.
     */
    public Graphics graphics;

    /**
     * Mode that update hands to setMode once a slide-out reaches 8.
     */
    public int targetMode;

    /**
     * Selection passed along with targetMode to setMode at the end of a slide-out.
     */
    public int targetParam;

    /**
     * Heading drawn by drawMenuItems above the rows. Among the modes, only mode 12 fills it.
     */
    public String title;

    /**
     * Y of the first menu row. setMode resets it to 120 on every call.
     */
    public int itemBaseY;

    /**
     * Four system fonts are fetched once per instance, and the paint code switches between them
     * for each element.
     */
    public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Scrolled upwards by mode 5 at one medium-font line per entry. Empty entries leave blank
     * lines between the groups.
     */
    public String[] staffNames = {
        "General Manager",
        "Jordan Hale",
        "",
        "Development Director",
        "Morgan Reyes",
        "",
        "Production Manager",
        "Casey Doyle",
        "",
        "Producer",
        "Riley Quinn",
        "",
        "Creative Producer",
        "Taylor Brooks",
        "",
        "Associate Project",
        "Manager",
        "Jamie Lowe",
        "",
        "Assistant Producer",
        "Sam Porter",
        "",
        "Testers",
        "Robin Ashby",
        "Avery Stone",
        "Drew Fenwick",
        "Kelly Marsh",
        "Jesse Holt",
        "Cameron Price",
        "",
        "Marketing Manager",
        "Parker Lane",
        "",
        "Business Development",
        "Managers",
        "Rowan Ellis",
        "Blake Turner",
        "Sidney Ward",
        "",
        ""
    };

    /**
     * Scrolled by mode 6 in the same way as staffNames, with game.images[42] drawn 75 px below the
     * start of the first line.
     */
    public String[] creditLines = {
        "Designed and Developed",
        "by",
        "",
        "",
        "",
        "",
        "www.studio.example",
        "",
        "",
        "The Studio Team",
        "",
        "Lead Programmer",
        "Logan Pierce",
        "",
        "Lead Artist",
        "Harper Vance",
        "",
        "Support Artist",
        "Emery Walsh",
        "",
        "Production and Design",
        "Dana Fox",
        "",
        "QA",
        "Reese Kent",
        "",
        "Many thanks to",
        "everyone at Publisher Co",
        "",
        "info@studio.example",
        "",
        ""
    };

    /**
     * Labels for language 1 are loaded before setMode(1, 0), because setMode copies entries of
     * game.labels into the main-menu rows.
     */
    public MenuScreen(RedFaction owner) {
        game = owner;
        init();
        loadLanguage(1);
        setMode(1, 0);
    }

    /**
     * Resets per-screen state and builds the rows for newMode. Every call zeroes the scroll and
     * timer and sets slideOffset to -8, so each mode change, direct or deferred, slides its items
     * in. Modes without a case here get no rows and no soft-key images. The row order must match
     * the selectedIndex cases in update; for example, main-menu row 3 quits.
     */
    public void setMode(int newMode, int selection) {
        clearItems();
        mode = newMode;
        selectedIndex = selection;
        itemBaseY = 120;
        title = "";
        leftImageIndex = -1;
        rightImageIndex = -1;
        // Starting at -8 holds off key handling for eight updates while drawMenuItems brings the
        // items in from the left.
        slideOffset = -8;
        timer = 0;
        resetScroll();
        switch (mode) {
            case 0:
                // The row indices here match loadLanguage's numbers, because update passes
                // selectedIndex straight to it.
                addItem("English");
                addItem("中文");
                leftImageIndex = 2;
                rightImageIndex = 4;
                break;
            case 1:
                addItem(game.labels[0]);
                addItem(game.labels[3]);
                addItem(game.labels[4]);
                addItem(game.labels[8]);
                leftImageIndex = 2;
                break;
            case 2:
                addItem(game.labels[10]);
                leftImageIndex = 2;
                rightImageIndex = 3;
                break;
            case 3:
                addItem(game.labels[80]);
                addItem(game.labels[81]);
                leftImageIndex = 2;
                rightImageIndex = 3;
                break;
            case 4:
                rightImageIndex = 3;
                break;
            case 5:
                leftImageIndex = 2;
                break;
            case 6:
                leftImageIndex = 2;
                rightImageIndex = 3;
                break;
            case 7:
                addItem(game.labels[5]);
                addItem(game.labels[78]);
                addItem(game.labels[15]);
                leftImageIndex = 2;
                rightImageIndex = 3;
                break;
            // The row picked here is stored in game.settings[1] and shown green the next time this
            // list appears.
            case 9:
                addItem(game.labels[18]);
                addItem(game.labels[19]);
                addItem(game.labels[20]);
                leftImageIndex = 2;
                rightImageIndex = 3;
                break;
            case 10:
                addItem(game.labels[21]);
                addItem(game.labels[22]);
                leftImageIndex = 8;
                rightImageIndex = 3;
                break;
            case 11:
                addItem(game.labels[23]);
                addItem(game.labels[24]);
                addItem(game.labels[25]);
                addItem(game.labels[26]);
                leftImageIndex = 8;
                rightImageIndex = 3;
                break;
            // The only mode with a title. Row 0 returns to the pause menu, and any other row
            // clears game.loaded and goes to the main menu.
            case 12:
                title = game.labels[39];
                addItem(game.labels[40]);
                addItem(game.labels[41]);
                leftImageIndex = 2;
                rightImageIndex = 3;
                break;
            case 13:
                leftImageIndex = 2;
                break;
            case 14:
                leftImageIndex = 2;
                break;
            case 16:
                leftImageIndex = 2;
                break;
            case 17:
                leftImageIndex = 2;
                break;
            // Modes 18 and 19 are scrolling text panels with no rows, so only the back key acts on
            // them.
            case 18:
            case 19:
                rightImageIndex = 3;
                break;
        }
    }

    /**
     * Advances one frame. A nonzero slideOffset is stepped and nothing else happens, so keys are
     * read only when the frame starts with slideOffset at 0. On the frame a slide-in reaches 0,
     * presses are still ignored.
     */
    public void update() {
        // Negative offset: menu sliding in; positive: sliding out before switching mode
        if (slideOffset < 0) {
            ++slideOffset;
        } else {
            if (slideOffset > 0) {
                // Counting from 1 reaches 8 after seven frames. setMode then restarts the offset
                // at -8, so the new screen slides in.
                ++slideOffset;
                if (slideOffset == 8) {
                    setMode(targetMode, targetParam);
                }
                return;
            }
            // Up or 2 (mask 0x4004) moves the selection up and down or 8 (mask 0x100008) moves
            // it down. Both stop at the ends and never wrap. With itemCount 0 the selection stays
            // where setMode put it.
            if ((game.newKeys & 0x4004) != 0 && selectedIndex > 0) {
                --selectedIndex;
            }
            if ((game.newKeys & 0x100008) != 0 && selectedIndex < itemCount - 1) {
                ++selectedIndex;
            }
            // Here 0x20A00 (select, the left soft key or 5) is the confirm mask and 0x400 (the
            // right soft key) the back mask. A mode reached by startTransition is not entered in
            // the same update, so its keys are read on a later frame.
            switch (mode) {
                // The language loads at once, while the main-menu rows are built seven frames
                // later by the deferred setMode, so those rows already use the new labels.
                case 0:
                    if ((game.newKeys & 0x20A00) != 0) {
                        loadLanguage(selectedIndex);
                        loadData();
                        startTransition(1, 0);
                    }
                    if ((game.newKeys & 0x400) != 0) {
                        game.quit();
                    }
                    break;
                case 1:
                    // Rows 0, 1 and 2 open modes 9, 3 and 4 with a slide. Row 3 quits at once
                    // without a transition.
                    if ((game.newKeys & 0x20A00) != 0) {
                        switch (selectedIndex) {
                            case 0:
                                startTransition(9, 0);
                                break;
                            case 1:
                                startTransition(3, 0);
                                break;
                            case 2:
                                startTransition(4, 0);
                                break;
                            case 3:
                                game.quit();
                        }
                    }
                    break;
                case 2:
                    if ((game.newKeys & 0x20A00) != 0) {
                        switch (selectedIndex) {
                            case 0:
                                // Each sub-menu opens with its cursor on the stored setting, read
                                // from game.settings[2] or game.settings[3].
                                startTransition(10, game.settings[2]);
                                break;
                            case 1:
                                startTransition(11, game.settings[3]);
                        }
                    }
                    if ((game.newKeys & 0x400) != 0) {
                        // game.loaded is set when mode 14 starts a level, so backing out of
                        // options during play returns to the pause menu rather than the main menu.
                        if (game.loaded) {
                            startTransition(7, 1);
                        } else {
                            startTransition(1, 1);
                        }
                    }
                    break;
                case 3:
                    if ((game.newKeys & 0x20A00) != 0) {
                        // 18 + selectedIndex maps row 0 to text mode 18 and row 1 to mode 19.
                        // Their back key returns here with mode - 18, which puts the cursor back
                        // on the same row.
                        startTransition(18 + selectedIndex, 0);
                    }
                    if ((game.newKeys & 0x400) != 0) {
                        startTransition(1, 1);
                    }
                    break;
                case 4:
                    // Scrolling is updated before the back-key check, so the held keys still move
                    // the text on the frame the screen is left.
                    updateScroll();
                    if ((game.newKeys & 0x400) != 0) {
                        startTransition(1, 2);
                    }
                    break;
                case 5:
                    if ((game.newKeys & 0x20A00) != 0) {
                        // Modes 5 and 6 switch directly with setMode, skipping the slide-out and
                        // the handleCode call that startTransition makes.
                        setMode(6, 0);
                    }
                    break;
                case 6:
                    if ((game.newKeys & 0x20A00) != 0) {
                        setMode(5, 0);
                    }
                    if ((game.newKeys & 0x400) != 0) {
                        startTransition(1, 4);
                    }
                    break;
                case 7:
                    if ((game.newKeys & 0x20A00) != 0) {
                        switch (selectedIndex) {
                            // Row 0 resumes play. The time spent in this menu, now minus
                            // renderer.pauseStart, is added to renderer.pausedTime, and the canvas
                            // keys are cleared before the level takes input again.
                            case 0:
                                game.state = RedFaction.STATE_LEVEL;
                                game.renderer.resumed = true;
                                game.renderer.pausedTime += System.currentTimeMillis() - game.renderer.pauseStart;
                                game.gameCanvas.clearKeys();
                                break;
                            case 1:
                                // Row 1 restarts the level through renderer flags and adds the
                                // paused time the same way, but unlike resume it does not clear
                                // the canvas keys.
                                resetScroll();
                                game.renderer.restartLevel = true;
                                game.renderer.restartStep = 0;
                                game.state = RedFaction.STATE_LEVEL;
                                game.renderer.resumed = true;
                                game.renderer.pausedTime += System.currentTimeMillis() - game.renderer.pauseStart;
                                break;
                            case 2:
                                // Row 2 opens the quit confirmation in mode 12, and row 3 opens
                                // the debug screen in mode 8.
                                startTransition(12, 0);
                                break;
                            case 3:
                                startTransition(8, 0);
                        }
                    }
                    if ((game.newKeys & 0x400) != 0) {
                        game.state = RedFaction.STATE_LEVEL;
                        game.renderer.resumed = true;
                        game.renderer.pausedTime += System.currentTimeMillis() - game.renderer.pauseStart;
                        game.gameCanvas.clearKeys();
                    }
                    break;
                case 8:
                    // Digit keys jump straight to a level
                    for (int bit = 0; bit < 8; ++bit) {
                        if ((game.newKeys & 0x1000 << bit) != 0) {
                            game.renderer.level = bit;
                            game.renderer.startLevel();
                            game.state = RedFaction.STATE_LEVEL;
                            game.renderer.resumed = true;
                        }
                    }

                    // 0x20E00 is the confirm mask 0x20A00 plus the back mask 0x400.
                    if ((game.newKeys & 0x20E00) != 0) {
                        // Confirm or back leaves the debug screen for the level without calling
                        // startLevel.
                        game.state = RedFaction.STATE_LEVEL;
                        game.renderer.resumed = true;
                    }
                    break;
                case 9:
                    if ((game.newKeys & 0x20A00) != 0) {
                        // The chosen entry is stored in settings[1]. paint shows it as
                        // chosenIndex the next time mode 9 is drawn.
                        game.settings[1] = selectedIndex;
                        // A new game always starts from level 0 and goes straight to the intro
                        // text in mode 14, with the state switched to STATE_INTRO.
                        game.renderer.level = 0;
                        game.renderer.newGame();
                        setMode(14, 0);
                        game.state = RedFaction.STATE_INTRO;
                    }
                    if ((game.newKeys & 0x400) != 0) {
                        startTransition(1, 0);
                    }
                    break;
                case 10:
                case 11:
                    // Modes 10 and 11 share one handler. The inner switch on mode picks the
                    // setting to store, and both exits return to options.
                    if ((game.newKeys & 0x20A00) != 0) {
                        switch (mode) {
                            case 10:
                                game.settings[2] = selectedIndex;
                                // A stored 0 enables game.events and any other row disables it,
                                // the same rule loadData applies after reading saved settings.
                                if (game.settings[2] == 0) {
                                    game.events.enabled = true;
                                } else {
                                    game.events.enabled = false;
                                }
                                break;
                            case 11:
                                game.settings[3] = selectedIndex;
                                // Only the low bit of the row picks the key map, so rows 0 and 2
                                // give the normal map and rows 1 and 3 the alternate one.
                                if ((game.settings[3] & 1) == 0) {
                                    game.gameCanvas.setAltKeyMap(false);
                                } else {
                                    game.gameCanvas.setAltKeyMap(true);
                                }
                        }

                        // Returns to the options row that opened this sub-menu, 0 for mode 10
                        // and 1 for mode 11. The choice only updates settings. It is not
                        // written to the record store here.
                        startTransition(2, mode - 10);
                    }
                    if ((game.newKeys & 0x400) != 0) {
                        startTransition(2, mode - 10);
                    }
                    break;
                case 12:
                    if ((game.newKeys & 0x20A00) != 0) {
                        // Row 0 and the back key both return to the pause menu with the cursor on
                        // row 2, the row that opened mode 12.
                        if (selectedIndex == 0) {
                            startTransition(7, 2);
                        } else {
                            game.loaded = false;
                            startTransition(1, 0);
                        }
                    }
                    if ((game.newKeys & 0x400) != 0) {
                        startTransition(7, 2);
                    }
                    break;
                case 13:
                    // Leaves for the main menu directly, without a slide-out.
                    updateScroll();
                    if ((game.newKeys & 0x20A00) != 0) {
                        setMode(1, 0);
                    }
                    break;
                case 14:
                    updateScroll();
                    if ((game.newKeys & 0x20A00) != 0) {
                        // Starts the current level and marks a game as loaded, which changes where
                        // the options back key leads.
                        game.renderer.startLevel();
                        game.loaded = true;
                        game.state = RedFaction.STATE_LEVEL;
                    }
                    break;
                case 15:
                    // The timer counts update frames. The check is for exactly 30, and setMode
                    // resets timer to 0 on entry.
                    ++timer;
                    if (timer == 30) {
                        setMode(1, 0);
                    }
                    break;
                case 16:
                    if ((game.newKeys & 0x20A00) != 0) {
                        // A completionState of 2 leads through the totals screen (mode 17) to the
                        // end text (mode 13). Any other value shows the intro text for
                        // renderer.level again.
                        if (game.renderer.completionState == 2) {
                            setMode(17, 0);
                        } else {
                            setMode(14, 0);
                        }
                    }
                    break;
                case 17:
                    if ((game.newKeys & 0x20A00) != 0) {
                        setMode(13, 0);
                    }
                    break;
                case 18:
                case 19:
                    updateScroll();
                    if ((game.newKeys & 0x400) != 0) {
                        // mode - 18 is 0 or 1, the row in mode 3 that opened this panel.
                        startTransition(3, mode - 18);
                    }
            }
        }
    }

    /**
     * Draws the current mode over the whole screen, then the soft-key images on top. Modes 0, 2, 3
     * and 12 use the default list drawing.
     */
    public void paint() {
        chosenIndex = -1;
        switch (mode) {
            case 1:
                drawBackground();
                drawMenuItems();
                drawTitle(15);
                drawNavArrows();
                break;
            case 4:
                drawTextPanel(14);
                break;
            case 5:
                drawBackground();
                graphics.setFont(mediumFont);
                graphics.setColor(255, 255, 255);
                // Lines start at the bottom edge and rise 2 px per paint. Because the advance
                // happens here rather than in update, the scroll speed follows the paint rate.
                int lineY = game.screenHeight - smoothScroll;

                for (int line = 0; line < staffNames.length; ++line) {
                    graphics.drawString(staffNames[line], game.centerX, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += mediumFont.getHeight();
                }

                smoothScroll += 2;
                // The credits end once the last line has left the top, at the total text height
                // plus the screen height. For example, 40 entries of a 16 px font on a 320 px
                // screen end at 960, after 480 paints.
                if (smoothScroll >= staffNames.length * mediumFont.getHeight() + game.screenHeight) {
                    setMode(6, 0);
                }

                drawNavArrows();
                break;
            case 6:
                drawBackground();
                graphics.setFont(mediumFont);
                graphics.setColor(255, 255, 255);
                lineY = game.screenHeight - smoothScroll;

                for (int line = 0; line < creditLines.length; ++line) {
                    graphics.drawString(creditLines[line], game.centerX, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += mediumFont.getHeight();
                }

                // The image is anchored at its bottom edge, 75 px below where the first credit
                // line starts, so it scrolls with the text.
                graphics.drawImage(game.images[42], game.centerX, game.screenHeight + 75 - smoothScroll, Graphics.BOTTOM | Graphics.HCENTER);
                smoothScroll += 2;
                if (smoothScroll >= creditLines.length * mediumFont.getHeight() + game.screenHeight) {
                    setMode(1, 4);
                }

                drawNavArrows();
                break;
            case 7:
                drawBackground();
                // The level number is shown counting from 1, so renderer.level 0 appears as 1.
                // Black text drawn 1 px down and right gives the white text a shadow.
                String levelTitle = game.labels[27] + " " + (game.renderer.level + 1);
                graphics.setFont(mediumBoldFont);
                graphics.setColor(0, 0, 0);
                graphics.drawString(levelTitle, game.centerX + 1, 11, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(255, 255, 255);
                graphics.drawString(levelTitle, game.centerX, 10, Graphics.HCENTER | Graphics.TOP);
                drawMenuItems();
                drawNavArrows();
                break;
            case 8:
                drawDebugInfo();
                break;
            case 9:
                // The stored value is marked green, while the cursor may sit on another row.
                chosenIndex = game.settings[1];
                drawBackground();
                drawMenuItems();
                drawNavArrows();
                break;
            case 10:
                chosenIndex = game.settings[2];
                drawBackground();
                drawMenuItems();
                drawNavArrows();
                break;
            case 11:
                chosenIndex = game.settings[3];
                drawBackground();
                drawMenuItems();
                drawNavArrows();
                break;
            case 13:
                drawBackground();
                graphics.setColor(0xffffff);
                // The line count is turned into pixels with smallBoldFont's height, and the screen
                // height less a 20 px margin is subtracted. For example, 30 lines of 15 px on a
                // 320 px screen give 450 - 320 + 20 = 150.
                maxScroll = drawWrappedText(game.labels[29], game.font, 10, 10 - smoothScroll, game.screenWidth - 20, 999, 0, game.font.getHeight(), 0) * smallBoldFont.getHeight() - game.screenHeight + 20;
                break;
            case 14:
                drawBackground();
                drawFrame(5, 5, game.screenWidth - 10, game.screenHeight - 20 - 10);
                graphics.setColor(0xffffff);
                // The clip keeps scrolled text inside the frame. It is reset before the hint image
                // so that image can sit below the frame.
                graphics.setClip(5, 5, game.screenWidth - 10, game.screenHeight - 20 - 10);
                // Uses a 60 px margin for the frame and the bottom row. The hint image appears
                // only when the text is taller than the space left for it.
                maxScroll = drawWrappedText(game.labels[31 + game.renderer.level], game.font, 10, 10 - smoothScroll, game.screenWidth - 20, 999, 0, game.font.getHeight(), 0) * smallBoldFont.getHeight() - game.screenHeight + 60;
                if (maxScroll > 0) {
                    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                    graphics.drawImage(game.images[41], game.centerX, game.screenHeight - 15, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 15:
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                // Bars grow from the top and bottom edges towards the middle and each covers
                // centerY at timer 30. At timer 15, each covers half of centerY.
                graphics.fillRect(0, 0, game.screenWidth, game.centerY * timer / 30);
                graphics.fillRect(0, game.screenHeight - game.centerY * timer / 30, game.screenWidth, game.centerY);
                graphics.setFont(mediumBoldFont);
                graphics.setColor(0);
                graphics.drawString(game.labels[28], game.centerX + 1, game.centerY + 1, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xffffff);
                graphics.drawString(game.labels[28], game.centerX, game.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 16:
                drawProgressStats();
                break;
            case 17:
                drawTimeStats();
                break;
            case 18:
                drawTextPanel(13);
                break;
            case 19:
                drawTextPanel(82);
                break;
            default:
                drawBackground();
                drawMenuItems();
                drawNavArrows();
        }

        // The clip is reset because several modes leave a smaller one, and the soft-key images
        // must not be cut by it.
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        if (leftImageIndex != -1) {
            graphics.drawImage(game.images[leftImageIndex], 0, game.screenHeight - 15, Graphics.TOP | Graphics.LEFT);
        }

        if (rightImageIndex != -1) {
            graphics.drawImage(game.images[rightImageIndex], game.screenWidth, game.screenHeight - 15, Graphics.TOP | Graphics.RIGHT);
        }

    }

    /**
     * Draws the per-level summary from renderer fields: completion percent, items collected and
     * elapsed time in minutes and seconds. Labels are right-aligned and values left-aligned at
     * columnX, so they meet 10 px right of centre.
     */
    public void drawProgressStats() {
        int titleY = 10;
        int rowY = 40;
        int columnX = game.centerX + 10;
        long seconds = game.renderer.levelTime / 1000L;
        drawBackground();
        drawFrame(5, 5, game.screenWidth - 10, 20);
        drawFrame(5, 30, game.screenWidth - 10, 90);
        graphics.setFont(mediumBoldFont);
        graphics.setColor(0xffffff);
        graphics.drawString(game.labels[58], game.centerX, titleY, Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(mediumFont);
        graphics.drawString(game.labels[60], columnX, rowY, Graphics.TOP | Graphics.RIGHT);
        int percent;
        // The guard avoids division by zero when nothing in the level can be completed. The
        // integer division rounds down, so 7 of 9 shows as 77.
        if (game.renderer.levelCompletable > 0) {
            percent = game.renderer.levelCompleted * 100 / game.renderer.levelCompletable;
        } else {
            percent = 0;
        }

        String text = " - " + percent + " %";
        graphics.drawString(text, columnX, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 20;
        graphics.drawString(game.labels[61], columnX, rowY, Graphics.TOP | Graphics.RIGHT);
        text = " - " + game.renderer.levelCollected + " / " + game.renderer.levelCollectable;
        graphics.drawString(text, columnX, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 20;
        graphics.drawString(game.labels[62], columnX, rowY, Graphics.TOP | Graphics.RIGHT);
        // Integer division gives whole minutes, and the row below shows the remainder in seconds.
        text = " - " + seconds / 60L + " " + game.labels[63];
        graphics.drawString(text, columnX, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 20;
        // For example, 135 s shows as 2 minutes and 15 seconds.
        long remainingSeconds = seconds % 60;
        text = "   " + remainingSeconds + " " + game.labels[64];
        graphics.drawString(text, columnX, rowY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same layout as drawProgressStats but over the game-wide totals, with a third frame holding
     * the score row.
     */
    public void drawTimeStats() {
        int titleY = 10;
        int rowY = 40;
        int columnX = game.centerX + 10;
        long seconds = game.renderer.totalTime / 1000L;
        drawBackground();
        drawFrame(5, 5, game.screenWidth - 10, 20);
        drawFrame(5, 30, game.screenWidth - 10, 90);
        drawFrame(5, 125, game.screenWidth - 10, 25);
        graphics.setFont(mediumBoldFont);
        graphics.setColor(0xffffff);
        graphics.drawString(game.labels[59], game.centerX, titleY, Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(mediumFont);
        graphics.drawString(game.labels[60], columnX, rowY, Graphics.TOP | Graphics.RIGHT);
        int percent;
        if (game.renderer.totalCompletable > 0) {
            percent = game.renderer.totalCompleted * 100 / game.renderer.totalCompletable;
        } else {
            percent = 0;
        }

        String text = " - " + percent + " %";
        graphics.drawString(text, columnX, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 20;
        graphics.drawString(game.labels[61], columnX, rowY, Graphics.TOP | Graphics.RIGHT);
        text = " - " + game.renderer.totalCollected + " / " + game.renderer.totalCollectable;
        graphics.drawString(text, columnX, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 20;
        graphics.drawString(game.labels[62], columnX, rowY, Graphics.TOP | Graphics.RIGHT);
        text = " - " + seconds / 60L + " " + game.labels[63];
        graphics.drawString(text, columnX, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 20;
        long remainingSeconds = seconds % 60;
        text = "   " + remainingSeconds + " " + game.labels[64];
        graphics.drawString(text, columnX, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 30;
        // The multiplication runs before the division so integer division does not drop the
        // fraction. Every elapsed second costs one point, and the score is floored at 0. For
        // example, 80 % with 30 of 40 collected in 600 s gives 18000 - 600 = 17400.
        // With nothing to collect the score is 0, as the floor below would make it anyway.
        int score = 0;
        if (game.renderer.totalCollectable > 0) {
            score = 300 * percent * game.renderer.totalCollected / game.renderer.totalCollectable - (int) (game.renderer.totalTime / 1000L);
        }
        if (score < 0) {
            score = 0;
        }

        graphics.drawString(game.labels[65], columnX, rowY, Graphics.TOP | Graphics.RIGHT);
        text = " - " + score;
        graphics.drawString(text, columnX, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 20;
    }

    /**
     * Draws a white outline over a black copy shifted 1 px down and right as a shadow. The clip is
     * reset first so an earlier clip cannot cut the frame. As with drawRect, the outline spans
     * width + 1 by height + 1 pixels.
     */
    public void drawFrame(int x, int y, int width, int height) {
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, width, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Starts a slide-out and records where it leads; update calls setMode seven frames later. It
     * also passes code 1 to game.events.handleCode, which direct setMode calls skip.
     */
    public void startTransition(int newMode, int selection) {
        slideOffset = 1;
        targetMode = newMode;
        targetParam = selection;
        game.events.handleCode(1);
    }

    /**
     * Each call replaces the array, so rows from the previous mode cannot show through when the
     * new mode adds fewer.
     */
    public void clearItems() {
        if (menuItems != null) {
            menuItems = null;
        }

        menuItems = new String[6];
        itemCount = 0;
    }

    /**
     * Items past the sixth are dropped with a console message, so itemCount never exceeds the
     * array length of 6.
     */
    public void addItem(String item) {
        if (itemCount == 6) {
            System.out.println("Too many menu items");
        } else {
            menuItems[itemCount] = item;
            ++itemCount;
        }
    }

    public void resetScroll() {
        smoothScroll = 0;
        scrollTarget = 0;
        maxScroll = 0;
    }

    /**
     * Uses the held key bits rather than newKeys, so holding up (4) or down (8) scrolls by 8 px on
     * every update.
     */
    public void updateScroll() {
        if ((game.keyBits & 4) != 0 && scrollTarget > 0) {
            scrollTarget -= 8;
        }

        if ((game.keyBits & 8) != 0 && scrollTarget < maxScroll) {
            scrollTarget += 8;
        }
        // Ease the displayed offset towards the target
        smoothScroll = (smoothScroll >> 1) + (smoothScroll >> 2) + (scrollTarget >> 2);
    }

    /**
     * Resets the clip and covers the screen from its top-left corner with game.images[37].
     */
    public void drawBackground() {
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        graphics.drawImage(game.images[37], 0, 0, Graphics.TOP | Graphics.LEFT);
        ++bgScroll;
        if (bgScroll >= game.screenWidth) {
            bgScroll = 0;
        }
    }

    /**
     * Draws a centred label 10 px from the top, black 1 px down and right under white.
     */
    public void drawTitle(int labelIndex) {
        graphics.setFont(mediumBoldFont);
        graphics.setColor(0, 0, 0);
        graphics.drawString(game.labels[labelIndex], game.centerX + 1, 11, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(255, 255, 255);
        graphics.drawString(game.labels[labelIndex], game.centerX, 10, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws game.images[6] and game.images[7] in the bottom-left and bottom-right corners.
     */
    public void drawNavArrows() {
        graphics.drawImage(game.images[6], 0, game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(game.images[7], game.screenWidth, game.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawMenuItems() {
        int itemY = itemBaseY;
        // Both slide directions shift the rows left by slideOffset squared times 4. An offset of
        // -4 puts them 64 px left of centre.
        int itemX = game.centerX - (slideOffset * slideOffset << 2);
        graphics.setFont(smallFont);
        if (title != "") {
            graphics.setColor(0, 0, 0);
            graphics.drawString(title, game.centerX + 1, 11, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(255, 255, 255);
            graphics.drawString(title, game.centerX, 10, Graphics.HCENTER | Graphics.TOP);
        }

        for (int item = 0; item < itemCount; ++item) {
            // game.images[5] is drawn 4 px above each row as its backing.
            graphics.drawImage(game.images[5], itemX, itemY - 4, Graphics.TOP | Graphics.HCENTER);
            graphics.setFont(smallFont);
            graphics.setColor(0, 0, 0);
            // The selected item is drawn white over a 2 px black shadow, and the chosen item green
            // over a 1 px shadow. All others are plain black. Rows are 23 px apart from itemBaseY,
            // so a sixth item sits at 120 + 5 * 23 = 235.
            if (item == selectedIndex) {
                graphics.drawString(menuItems[item], itemX + 2, itemY + 2, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
            } else if (item == chosenIndex) {
                graphics.drawString(menuItems[item], itemX + 1, itemY + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0, 255, 0);
            } else {
                graphics.setColor(0, 0, 0);
            }

            graphics.setFont(smallFont);
            graphics.drawString(menuItems[item], itemX, itemY, Graphics.TOP | Graphics.HCENTER);
            itemY += 23;
        }

    }

    public int drawPanelBox() {
        // Centres a 190 px panel, shifted right by slideOffset squared times 4, and returns its
        // left x so callers can place text inside it. The fill runs from y 42 to 288 and the
        // border boxes are 182 by 242.
        int panelX = (slideOffset * slideOffset << 2) + (game.screenWidth - 190 >> 1);
        graphics.drawImage(game.images[5], panelX, 40, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(game.images[5], panelX, 272, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(178, 178, 178);
        graphics.fillRect(panelX, 42, 190, 246);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(panelX, 42, panelX, 282);
        graphics.drawRect(panelX + 4, 44, 182, 242);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(panelX + 3, 43, 182, 242);
        return panelX;
    }

    /**
     * Wraps a label inside the panel, clipped to 178 by 234 px from y 48 and moved up by
     * smoothScroll. maxScroll is the text height minus 230; for example, 20 lines of 14 px give
     * 280 - 230 = 50.
     */
    public void drawTextPanel(int labelIndex) {
        drawBackground();
        int panelX = drawPanelBox();
        graphics.setColor(0, 0, 0);
        graphics.setClip(panelX + 6, 48, 178, 234);
        maxScroll = drawWrappedText(game.labels[labelIndex], smallFont, panelX + 10, 48 - smoothScroll, 170, 999, 0, smallFont.getHeight(), 0) * smallFont.getHeight() - 250 + 20;
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        drawNavArrows();
        // The up hint shows when scrollTarget can still decrease, and the down hint when it can
        // still grow.
        if (scrollTarget > 0) {
            graphics.drawImage(game.images[26], game.screenWidth - 12, 62, Graphics.TOP | Graphics.LEFT);
        }

        if (scrollTarget < maxScroll) {
            graphics.drawImage(game.images[27], game.screenWidth - 12, 168, Graphics.TOP | Graphics.LEFT);
        }

    }

    // Word-wraps the text ('\\' forces a break) and returns the number of lines processed
    public int drawWrappedText(String text, Font font, int x, int y, int width, int maxLines, int skipLines, int lineHeight, int align) {
        System.out.println("str = " + text);
        // middleX is used for align 1. Align 0 draws at x, align 2 right-aligns at x + maxWidth,
        // and any other value draws nothing but still counts lines.
        int middleX = x + (width >> 1);
        int lineY = y;
        int lines = 0;
        graphics.setFont(font);

        int maxWidth;
        int pos;
        // Each pass measures the text against a limit one 'A' narrower than width and then drops
        // the consumed part plus the break character. The loop ends when the text is used up or
        // maxLines lines past those skipped are done.
        for (maxWidth = width - font.charWidth('A'); text.length() > 0 && lines - skipLines < maxLines; text = text.substring(pos + 1)) {
            int length = text.length();
            int lineWidth = 0;

            // The scan stops at the width limit, at the end of the text or at a backslash.
            for (pos = 0; lineWidth < maxWidth && pos < length && text.charAt(pos) != '\\'; ++pos) {
                lineWidth += font.charWidth(text.charAt(pos));
            }

            // The rest of the text fits, so it is drawn whole, counted once, and the loop ends
            // without slicing.
            if (pos == length) {
                if (skipLines == 0) {
                    switch (align) {
                        case 0:
                            graphics.drawString(text, x, lineY, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawString(text, middleX, lineY, Graphics.HCENTER | Graphics.TOP);
                            break;
                        case 2:
                            graphics.drawString(text, x + maxWidth, lineY, Graphics.TOP | Graphics.RIGHT);
                    }
                }

                ++lines;
                break;
            }

            // Step back to the last space or forced break
            while (pos > 0) {
                char ch = text.charAt(pos);
                if (ch == ' ' || ch == '\\') {
                    break;
                }
                --pos;
            }

            // Skipped lines are counted but neither drawn nor given vertical space.
            if (skipLines > 0) {
                --skipLines;
            } else {
                if (pos != 0) {
                    switch (align) {
                        case 0:
                            graphics.drawString(text.substring(0, pos), x, lineY, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawString(text.substring(0, pos), middleX, lineY, Graphics.HCENTER | Graphics.TOP);
                            break;
                        case 2:
                            graphics.drawString(text.substring(0, pos), x + maxWidth, lineY, Graphics.TOP | Graphics.RIGHT);
                    }
                }

                lineY += lineHeight;
            }

            ++lines;
        }

        // The count includes skipped and empty lines. Callers multiply it by a font height to size
        // maxScroll.
        return lines;
    }

    /**
     * Shows on a black screen the free and total memory in units of 1000 bytes, the level number,
     * raw game fields, and at most three wrapped lines of game.errorString.
     */
    public void drawDebugInfo() {
        int rowY = 10;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.setFont(smallFont);
        Runtime runtime = Runtime.getRuntime();
        String text = "Mem Free = " + runtime.freeMemory() / 1000L + "k / " + runtime.totalMemory() / 1000L + "k";
        graphics.drawString(text, game.centerX, rowY, Graphics.HCENTER | Graphics.TOP);
        rowY += 25;
        text = "Level #" + game.renderer.level;
        graphics.drawString(text, game.centerX, rowY, Graphics.HCENTER | Graphics.TOP);
        rowY += 25;
        text = "X = " + game.lastTick;
        graphics.drawString(text, 5, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 15;
        text = "Y = " + game.pauseTime;
        graphics.drawString(text, 5, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 15;
        text = "#1 = " + game.mode;
        graphics.drawString(text, 5, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 15;
        text = "#2 = " + game.index;
        graphics.drawString(text, 5, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 15;
        text = "#3 = " + game.counter;
        graphics.drawString(text, 5, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 15;
        text = "#4 = " + game.flag;
        graphics.drawString(text, 5, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 15;
        text = "#5 = " + game.delay;
        graphics.drawString(text, 5, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 15;
        text = "#6 = " + game.retries;
        graphics.drawString(text, 5, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 15;
        drawWrappedText(game.errorString, smallFont, 5, rowY, game.screenWidth - 10, 3, 0, smallFont.getHeight(), 0);
    }

    /**
     * Maps a language number to a resource name. Numbers outside 0 to 4 load nothing and leave
     * game.labels as it was, and mode 0 only offers 0 and 1.
     */
    public void loadLanguage(int language) {
        switch (language) {
            case 0:
                loadStrings("en.txt");
                break;
            case 1:
                loadStrings("ch.txt");
                break;
            case 2:
                loadStrings("de.txt");
                break;
            case 3:
                loadStrings("it.txt");
                break;
            case 4:
                loadStrings("es.txt");
        }
    }

    /**
     * Reads exactly 83 strings in modified UTF-8 order into game.labels[0..82], covering every
     * index this class uses up to the mode 19 text at 82. A missing resource or a short file ends
     * the read in the empty catch, so labels read so far are replaced and the rest keep their old
     * values.
     */
    public void loadStrings(String fileName) {
        DataInputStream input = null;
        try {
            input = new DataInputStream(getClass().getResourceAsStream(fileName));

            for (int index = 0; index < 83; ++index) {
                game.labels[index] = input.readUTF();
                System.out.println("p.s[" + index + "] = " + game.labels[index]);
            }

            System.gc();
        } catch (Exception ex) {
        } finally {
            try {
                input.close();
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Called by the constructor before any labels are loaded. It has no body.
     */
    public void init() {
    }

    /**
     * Reads four big-endian ints from record 1 into settings[0..3]. If the store cannot be
     * opened or is empty, it returns without touching any settings. After a read error, the
     * settings are still applied from whatever the array holds.
     */
    public void loadData() {
        RecordStore store;
        try {
            // The true flag creates the store if it does not exist, so a first run reaches the
            // empty-store check below instead of this catch.
            store = RecordStore.openRecordStore("rfdata", true);
        } catch (Exception ex) {
            System.out.println("Can't load saved data");
            return;
        }

        try {
            if (store.getNumRecords() == 0) {
                System.out.println("No Save Data");
                // Returning inside the try still runs the finally, so the store is closed on this
                // path too.
                return;
            }

            // Record id 1 is the first record of a store, the one saveData adds when the store is
            // empty.
            byte[] array = store.getRecord(1);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));

            for (int index = 0; index < 4; ++index) {
                game.settings[index] = dataInputStream.readInt();
            }

        } catch (Exception ex) {
            System.out.println("Load Error");
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }

        // Applies the saved event and key-map settings with the same rules as the mode 10 and 11
        // handlers.
        if (game.settings[2] == 0) {
            game.events.enabled = true;
        } else {
            game.events.enabled = false;
        }

        if ((game.settings[3] & 1) == 0) {
            game.gameCanvas.setAltKeyMap(false);
        } else {
            game.gameCanvas.setAltKeyMap(true);
        }

    }

    /**
     * Writes settings[0..3] as four big-endian ints, 16 bytes, in the order loadData reads them.
     * Changing the order or count makes earlier saved records unreadable.
     */
    public void saveData() {
        RecordStore store;
        try {
            // Opened with create set, like loadData, so both methods work on the same single
            // record.
            store = RecordStore.openRecordStore("rfdata", true);
        } catch (Exception ex) {
            System.out.println("Record Error");
            return;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            // Four writeInt calls give 16 bytes in settings order.
            for (int index = 0; index < 4; ++index) {
                dataOutputStream.writeInt(game.settings[index]);
            }
        } catch (IOException ex) {
            System.out.println("Save Error #1");
            try {
                store.closeRecordStore();
            } catch (Exception closeEx) {
            }
            return;
        }

        byte[] array = byteArrayOutputStream.toByteArray();

        try {
            // Any existing record means record 1 is overwritten; an empty store gets its first
            // record added instead.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, array, 0, array.length);
            } else {
                store.addRecord(array, 0, array.length);
            }
        } catch (RecordStoreException ex) {
            System.out.println("Save Error #2");
            // This return still runs the finally that closes the store, but it skips the
            // completion message.
            return;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        System.out.println("Save complete");
    }
}
