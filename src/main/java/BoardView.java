/*
 * Draws the game's screens on a 176×205 canvas and keeps the scroll, selection and animation state
 * those screens share. Most screens paint into backBuffer only while the static repaintBoard flag
 * is set and then copy it out, while the 22-pixel strip at y 183 holds the choice menu and
 * prompts, often rendered through messageBuffer. Key handlers such as processKey, handleCellKey,
 * handleNavKey and handleTradeKey change offsets and flags that the next render call reads, so one
 * key call followed by one render call makes one animation step. layoutState is a shared scratch
 * array split into slices per group, per page and per trade side, and redrawFlags with dirtyFlags
 * tell paintFrame which buttonSheet arrow frames to overlay.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BoardView
{

    /**
     * Returns the value paired with the highlighted choice, or -1 while a slide between choices is
     * running, so nothing can be picked mid-slide.
     */
    public final int getSelectedId()
    {
        if(messageSliding)
            return -1;
        return messageValues[messageIndex];
    }

    public final void selectChoice(int i)
    {
        messageIndex = 0;
        // Linear search for the first choice whose value equals i; with no match the index stops
        // at messageCount and the modulo turns it into 0, e.g. 3 choices and no match give 3 % 3 =
        // 0.
        for(; messageIndex < messageCount && messageValues[messageIndex] != i; messageIndex++);
        messageIndex %= messageCount;
        messageSliding = false;
    }

    /**
     * Creates the generator on first use, seeded from the clock, and flips the sign of negative
     * draws.
     */
    public final int nextPositiveRandom()
    {
        if(random == null)
            random = new Random(System.currentTimeMillis());
        int i;
        return (i = random.nextInt()) < 0 ? -i : i;
    }

    /**
     * Returns the image for imageNames[i], loading "/<name>.png" through CcMain.loadImage on first
     * use and keeping it in imageCache.
     */
    public static Image loadImage(int i)
    {
        if(imageCache[i] != null)
            return imageCache[i];
        Image image = null;
        try
        {
            image = CcMain.loadImage("/" + imageNames[i] + ".png");
        }
        catch(Exception exception)
        {
        }
        // A failed load stores null, which the check above treats as not cached, so the next call
        // for this index tries to load again.
        imageCache[i] = image;
        return image;
    }

    /**
     * Empties all 12 choice slots, resets the highlight and any slide, and raises repaintBoard.
     */
    public final void clearChoices()
    {
        for(int i = 0; i < 12; i++)
        {
            messageLabels[i] = null;
            messageValues[i] = 0;
        }

        messageCount = 0;
        messageIndex = 0;
        slideOffset = 0;
        messageSliding = false;
        repaintBoard = true;
    }

    /**
     * Only type 9 (low byte of getType) gets a marker: an outline filled 1 pixel inside with the
     * square's colour. The colour is reset to black for the caller's next drawing.
     */
    private static void drawCellMarker(Square cell, Graphics graphics, int x, int y, int width, int height)
    {
        switch(cell.getType() & 0xFF)
        {
        case 9: // '\t'
            graphics.drawRect(x, y, width, height);
            graphics.setColor(cell.getColor());
            graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
            break;
        }
        graphics.setColor(0);
    }

    /**
     * Draws the overview map: a border of 40 square markers around an inner board, a scrollable
     * list of players inside that board, and each player's position as a 5×5 marker. With the
     * geometry from the static block (cells of 16) the frame is 176×176 and is translated by
     * (originX, originY) = (0, 3).
     */
    private void drawBoard(Graphics graphics, Player2 player)
    {
        // Assigning 24 replaces all earlier bits with 8 and 0x10, so paintFrame overlays only the
        // top and bottom arrow frames for this view.
        redrawFlags = 24;
        markDirty(128);

        bgColor = 0xB06000;
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, 176, 205);

        graphics.translate(originX, originY);
        graphics.setClip(0, 0, frameWidth, frameHeight);
        graphics.setColor(0xB0F0B0);

        graphics.fillRect(0, 0, frameWidth, frameHeight);

        graphics.setColor(0);
        graphics.drawRect(boardX, boardY, boardWidth, boardHeight);
        for(int i = 0; i < 10; i++)
        {
            // Each pass draws one horizontal and one vertical grid line at 17 + 16 * i and one
            // marker per edge: top squares 21..30, bottom 9 down to 0, left 19 down to 10, right
            // 31..39 and then 0 through the modulo.
            graphics.drawLine(0, cellHeight + i * cellWidth + 1, 176, cellHeight + i * cellWidth + 1);
            graphics.drawLine(cellHeight + i * cellWidth + 1, 0, cellHeight + i * cellWidth + 1, 205);
            drawCellMarker(GameCanvas.squares[21 + i], graphics, 0 + cellWidth + i * cellWidth + 1, boardY - quarterCell, cellWidth, quarterCell);
            drawCellMarker(GameCanvas.squares[9 - i], graphics, 0 + cellWidth + i * cellWidth + 1, boardHeight + boardY, cellWidth, quarterCell);
            drawCellMarker(GameCanvas.squares[19 - i], graphics, 0 + cellHeight - quarterCell + 1, i * cellWidth + boardY, quarterCell, cellWidth);
            drawCellMarker(GameCanvas.squares[(31 + i) % 40], graphics, boardWidth + boardX, i * cellWidth + boardY, quarterCell, cellWidth);
        }

        int i = 0;
        Player2 player1 = player;
        // Finds player's slot among GameCanvas's 8 slots so the loops below can walk onward from
        // it.
        for(; GameCanvas.playerAt(i) != player; i++);
        graphics.setClip(boardX, boardY, boardWidth, boardHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(boardX + 1, boardY, boardWidth - 1, boardHeight);
        graphics.setColor(0);
        graphics.drawRect(boardX + 1, boardY, boardWidth - 1, 32);
        // Rows are 32 pixels tall and shifted up by listScroll, the same unit setOffset uses for
        // list modes 1 and 3.
        int rowY = boardY - 0 - listScroll;

        int nameX = (boardX + 41) + 2;
        // Rows start with player and advance through slots modulo 8, skipping empty slots and
        // bankrupt players, until the walk wraps back to player.
        do
        {
            graphics.drawImage(loadImage(player1.level), boardX + 1, rowY + 16, 6);
            // Shift binds looser than minus, so this is (32 - font height) / 2, e.g. 8 for a
            // 16-pixel font, centring the name in its row.
            int textY = Math.max(0, 32 - plainFont.getHeight() >> 1);
            graphics.drawString(player1.describe(), nameX, rowY + textY, 20);
            rowY += 32;
            while((player1 = GameCanvas.playerAt(i = (i + 1) % 8)) == null || player1.bankrupt);
        } while(player1 != player);
        Player2 player2 = player;

        graphics.setClip(0, 0, 176, 205);

        // x stays -1 until the player returned by getViewedPlayer for mode 1 is met; from then on
        // every iteration refills its solid 5×5 marker, so it is painted again over markers drawn
        // after it.
        int x = -1;
        int y = 0;
        do
        {
            if(!player2.bankrupt)
            {
                int cell = player2.getPosition();

                int j = 0;
                int k = 0;
                // Corner squares (multiples of 10) and position 41 use fixed corner spots chosen
                // by cell / 10; 41 / 10 = 4 shares the spot of case 1.
                if(cell % 10 == 0 || cell == 41)
                {
                    switch(cell / 10)
                    {
                    default:
                        break;

                    case 0: // '\0'
                        // cellWidth - 5 >> 1 means (cellWidth - 5) / 2, which centres the 5-pixel
                        // marker in a cell; with cells of 16 it is 5.
                        j = boardX + boardWidth + (cellWidth - 5 >> 1) + 1;
                        k = boardY + boardHeight + (cellHeight - 5 >> 1) + 1;
                        break;

                    case 1: // '\001'
                    case 4: // '\004'
                        j = cellWidth - 5 >> 1;
                        k = boardY + boardHeight + (cellHeight - 5 >> 1) + 1;
                        break;

                    case 2: // '\002'
                        j = cellWidth - 5 >> 1;
                        k = cellHeight - 5 >> 1;
                        break;

                    case 3: // '\003'
                        j = boardX + boardWidth + (cellWidth - 5 >> 1);
                        k = cellWidth - 5 >> 1;
                        break;
                    }
                } else
                if(cell < 10)
                {
                    // Side squares count from the corner; e.g. cell 3 gives j = 16 + 6 * 16 + 5 +
                    // 1 = 118 and k = 144 + 17 + 5 + 1 = 167 on the bottom edge.
                    j = cellHeight + (9 - cell) * cellWidth + (cellWidth - 5 >> 1) + 1;
                    k = boardHeight + boardY + (cellHeight - 5 >> 1) + 1;
                } else
                if(cell < 20)
                {
                    j = cellHeight - 5 >> 1;
                    k = cellHeight + (19 - cell) * cellWidth + (cellWidth - 5 >> 1) + 2;
                } else
                if(cell < 30)
                {
                    j = cellHeight + (cell - 21) * cellWidth + (cellWidth - 5 >> 1) + 1;
                    k = cellHeight - 5 >> 1;
                } else
                {
                    j = boardX + boardWidth + (cellHeight - 5 >> 1) + 1;
                    k = cellHeight + (cell - 31) * cellWidth + (cellWidth - 5 >> 1) + 2;
                }
                if(player2 == getViewedPlayer(player, 1))
                {
                    x = j;
                    y = k;
                } else
                {
                    // Other players get a board-coloured 5×5 square with a 3×3 black dot in its
                    // lower right, set apart from the viewed player's solid marker.
                    graphics.setColor(0xB0F0B0);
                    graphics.fillRect(j, k, 5, 5);
                    graphics.setColor(0);
                    graphics.fillRect(j + 2, k + 2, 3, 3);
                }
            }
            if(x != -1)
                graphics.fillRect(x, y, 5, 5);
            while((player2 = GameCanvas.playerAt(i = (i + 1) % 8)) == null || player2.bankrupt);
        } while(player2 != player);

        // Undoes the translation so later drawing on graphics uses screen coordinates again.
        graphics.translate(-originX, -originY);
    }

    /**
     * Appends a choice labelled with message i and valued i1; a negative i first clears the list
     * and then uses -i, so addChoice(-7, v) starts a new list with message 7. There are 12 slots.
     */
    public final void addChoice(int i, int i1)
    {
        if(i < 0)
        {
            i = -i;
            clearChoices();
        }
        messageLabels[messageCount] = LanguageLoader.messages[i];
        messageValues[messageCount++] = i1;
        repaintMessage = true;
    }

    /**
     * Draws the bottom strip. For a local player it draws the choice menu, preceded by prompt 192
     * or 193 in bannerFont when the current player exists and is not local; for a remote player it
     * alternates messages 180 and 179 on the parity of the current second.
     */
    public final void drawStatusBar(Graphics graphics, Player2 player)
    {
        if(player.isLocal())
        {
            if(GameCanvas.currentPlayer != null && !GameCanvas.currentPlayer.isLocal())
            {
                graphics.setFont(bannerFont);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 183, 176, 22);
                drawMessageText(graphics, choicesHidden ? 192 : 193, 4, true, true);
                graphics.setFont(plainFont);
            }
            drawChoices(graphics);
        } else
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 183, 176, 22);
            drawMessageText(graphics, (System.currentTimeMillis() / 1000L & 1L) != 0L ? 180 : 179, 1, true, true);
        }
    }

    /**
     * Draws the choice area in order of precedence: a showToast text replaces everything,
     * choicesHidden shows only prompt 192, and otherwise, while repaintMessage is set, a centred
     * popup listing the choices is drawn above the strip. The popup path ends by clearing
     * messageBuffer and raising arrow flags for paintFrame.
     */
    public final void drawChoices(Graphics graphics)
    {
        if(flashText != null)
        {
            drawPromptString(graphics, flashText, 1, true, false);
            return;
        }
        if(choicesHidden)
        {
            if(messageLabels[messageIndex] != null && GameCanvas.currentState != 3)
            {
                graphics.setClip(0, 0, 176, 205);
                graphics.setFont(bannerFont);
                drawMessageText(graphics, 192, 4, GameCanvas.currentPlayer == null || GameCanvas.currentPlayer.isLocal(), false);
                graphics.setFont(plainFont);
            }
            return;
        }
        graphics.setClip(0, 0, 176, 205);
        if(repaintMessage && messageLabels[messageIndex] != null)
        {
            int i = 0;
            int i2 = 0;
            if(GameCanvas.currentState != 3)
            {
                graphics.setFont(bannerFont);
                drawMessageText(graphics, 193, 4, GameCanvas.currentPlayer == null || GameCanvas.currentPlayer.isLocal(), false);
                graphics.setFont(plainFont);
            }
            for(int j = 0; j < messageCount; j++)
            {
                String string;
                // Width is measured on a copy in which a label equal to message 187 is replaced by
                // message 188, so the popup is sized for 188's text in that slot.
                if((string = (new String(messageLabels[j]))).equals(LanguageLoader.messages[187]))
                    string = LanguageLoader.messages[188];
                i2 = Math.max(i2, boldFont.stringWidth(string.trim()));
            }

            // Rows that fit above the strip: with layout[1][1] = 170 and layout[43][0] = 16 this
            // is (170 + 16 - 10) / 22 - 1 = 7.
            i = (layout[1][1] + layout[43][0] - 10) / 22 - 1;
            int k = 0;
            // With more choices than rows, the first shown row k keeps the highlight near the
            // middle and is clamped so the window ends on the last choice; e.g. 10 choices, 7 rows
            // and index 9 give k = 6, clamped to 3.
            if(messageCount > i)
            {
                if(messageIndex > i / 2)
                    k = messageIndex - i / 2;
                if(k + i > messageCount)
                    k = messageCount - i;
            } else
            {
                i = messageCount;
            }
            // Box height is 22 per row plus 10 padding; with 7 rows that is 164, placed at y = 186
            // - 164 - 4 = 18.
            int i1 = 22 * i + 10;

            // Adds 5 pixels padding per side to the widest label; x centres the box on the
            // 176-pixel screen.
            i2 += 10;
            int x = 176 - i2 >> 1;
            int y = layout[1][1] + layout[43][0] - i1 - 4;
            graphics.setColor(0);
            // A black copy 4 pixels down and right acts as a shadow, then the white box and a
            // 1-pixel black frame go on top.
            graphics.fillRect(x + 4, y + 4, i2, i1);
            graphics.setColor(0xffffff);
            graphics.fillRect(x, y, i2, i1);
            graphics.setColor(0);
            graphics.drawRect(x - 1, y - 1, i2 + 1, i1 + 1);
            graphics.setClip(x, y + 5, i2, i1 - 5);
            // Every choice is drawn at its row offset from k; rows outside the window fall outside
            // the clip. The highlighted one is bold and blue (0x0000FF), or red when the current
            // player exists and is not local.
            for(int l = 0; l < messageCount; l++)
            {
                graphics.setFont(l != messageIndex ? plainFont : boldFont);
                graphics.setColor(l != messageIndex ? 0 : null == GameCanvas.currentPlayer ? 255 : GameCanvas.currentPlayer.isLocal() ? 255 : 0xff0000);
                graphics.drawString(messageLabels[l].trim(), x + (i2 >> 1) + 1, y + 5 + (l - k) * 22, 17);
            }

            graphics.setClip(0, 0, 176, 205);
            // Corner images 65 to 68 are anchored with TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
            // BOTTOM|RIGHT (20, 24, 36, 40) at the four box corners.
            graphics.drawImage(loadImage(65), x + 1, y + 1, 20);
            graphics.drawImage(loadImage(66), (x + i2) - 2, y + 1, 24);
            graphics.drawImage(loadImage(67), x + 1, (y + i1) - 2, 36);
            graphics.drawImage(loadImage(68), (x + i2) - 2, (y + i1) - 2, 40);
            graphics.setColor(0);
            graphics.setFont(plainFont);
        }
        // Bit 1 makes paintFrame draw buttonSheet frame 2 in the strip; bit 2, added below, draws
        // frames 1 and 3 at both ends.
        redrawFlags |= 1;
        markDirty(8);
        graphics.setClip(0, 0, 176, 205);
        Graphics graphics1 = messageBuffer.getGraphics();
        graphics1.setColor(bgColor);
        graphics1.fillRect(0, 0, 176, 22);

        // The end arrows are only flagged when no slide is running and there is more than one
        // choice to move between.
        if(!messageSliding)
            if(messageCount > 1)
            {
                redrawFlags |= 2;
                markDirty(4);
            }
    }

    /**
     * Steps the choice strip and returns the key for the caller, rewritten where it was acted on:
     * -2 and -1 start a slide and come back as 0, and -20 comes back as 50. While a list scroll, a
     * flash text or a slide is active, the key is returned unchanged and not acted on.
     */
    public final int processKey(int i)
    {
        if(listScrolling)
            return i;
        if(flashText != null)
        {
            // The flash text is cleared only by a call made after flashUntil has passed, so it
            // disappears on the next key or tick after its time.
            if(flashUntil < System.currentTimeMillis())
            {
                flashText = null;
                repaintMessage = true;
            }
            return i;
        }
        // A slide moves 88 pixels per call. slideSteps starts at 2, so on the third call after the
        // key the offset resets, the slide ends and the index moves: up one wrapping to 0 when
        // slideLeft, down one wrapping to the last choice otherwise.
        if(messageSliding)
        {
            if(slideLeft)
                slideOffset -= 88;
            else
                slideOffset += 88;
            if(slideSteps <= 0)
            {
                slideOffset = 0;
                messageSliding = false;
                if(slideLeft)
                    messageIndex = messageIndex == messageCount - 1 ? 0 : messageIndex + 1;
                else
                    messageIndex = (messageIndex != 0 ? messageIndex : messageCount) - 1;
            }
            slideSteps--;
            repaintMessage = true;
            return i;
        }
        // Slides need at least two choices; with fewer, -2 and -1 are returned unchanged.
        if(messageCount > 1)
        {
            if(i == -2)
            {
                slideLeft = true;
                messageSliding = true;
                i = 0;
            }
            if(i == -1)
            {
                slideLeft = false;
                messageSliding = true;
                i = 0;
            }
            slideSteps = 2;
        }
        // Both 50 and -20 are treated as the select key, and Square.clearCache runs before the
        // caller handles it.
        if(i == 50 || i == -20)
        {
            i = 50;
            Square.clearCache();
        }
        return i;
    }

    /**
     * Converts a pixel position along the board strip into a square index: each side is 760 pixels
     * (ten squares of 76) and a negative position is first moved up by 3040 (0xbe8), one full lap.
     */
    private static int toCellIndex(int i)
    {
        if(i < 0)
            i += 0xbe8;
        int i1;
        // Each whole side passed adds 10 to the index; e.g. 900 leaves 140 with index 10.
        for(i1 = 0; i > 760; i1 += 10)
            i -= 760;

        // The first 76 pixels of a side map to its corner; after that each 76 adds one, so 140
        // gives 10 + 1 + 64 / 76 = 11.
        if(i > 76)
            i1 += 1 + (i - 76) / 76;
        return i1;
    }

    /**
     * Sets a scroll in whole units: list modes 1 and 3 use 32-pixel rows, mode 2 uses 188-pixel
     * pages; other modes change nothing.
     */
    public final void setOffset(int i, int i1)
    {
        switch(i1)
        {
        case 1: // '\001'
        case 3: // '\003'
            listScroll = 32 * i;
            break;

        case 2: // '\002'
            boardOffset = 188 * i;
            break;
        }
    }

    /**
     * Resets the board view: the per-page vertical scrolls in layoutState[40..49] and the trade
     * scroll and size values in layoutState[0..7] are zeroed.
     */
    public final void resetBoard(int i)
    {
        if(i == 0)
            refreshState = 0;
        // -1 counts as offset 0; only an exact 0 also clears refreshState above.
        boardOffset = i != -1 ? i : 0;
        repaintBoard = true;
        for(int j = 0; j < 10; j++)
            layoutState[j + 40] = 0;

        layoutState[6] = layoutState[7] = 0;
        layoutState[4] = layoutState[5] = 0;
        layoutState[3] = 0;
        layoutState[1] = layoutState[2] = 0;
        layoutState[0] = 0;
    }

    /**
     * Draws frame j of buttonSheet, a horizontal strip of i-pixel-wide frames, with its left edge
     * at (k, l): the clip shows one frame and the sheet is shifted left by j * i, e.g. frame 2 of
     * width 8 is drawn from k - 16.
     */
    private void drawClippedImage(Graphics graphics, int i, int j, int k, int l)
    {
        graphics.setClip(k, l, i, buttonSheet.getHeight());
        graphics.drawImage(buttonSheet, k - j * i, l, 20);
    }

    /**
     * Draws scrollText upper-cased at y = i + i1. Text under 164 pixels is centred; wider text
     * moves one pixel per call, forward until scrollOffset reaches j - 164 + 8 and then back until
     * it drops below -8.
     */
    private void drawScrollingText(Graphics graphics, int i, int i1)
    {
        int j = bannerFont.stringWidth(scrollText.toUpperCase());
        if(164 > j)
        {
            graphics.drawString(scrollText.toUpperCase(), 176 - j >> 1, i + i1, 20);
            return;
        }
        // -255 marks a scroll not yet started: the time is recorded and the text starts at offset
        // -6.
        if(scrollOffset == -255)
        {
            scrollStartTime = System.currentTimeMillis();
            scrollOffset = -6;
            scrollForward = true;
        }
        // Wide text is drawn only after a 500 ms hold from the start time.
        if(scrollStartTime + 500L < System.currentTimeMillis())
        {
            graphics.setClip(5, i1 + 20 + 1, 162, 23);
            graphics.drawString(scrollText.toUpperCase(), 4 - scrollOffset, i + i1, 20);
            graphics.setClip(0, 0, 176, 205);
            if(scrollForward)
            {
                scrollOffset++;
                scrollForward = scrollOffset < j - 164 + 8;
                return;
            }
            scrollOffset--;
            scrollForward = scrollOffset < -8;
        }
    }

    /**
     * Draws the main board screen. When repaintBoard is set, the squares around the viewed
     * position and the tokens on them are built in backBuffer and copied out; on every call the
     * header, the bottom panel and ownership markers for all 40 squares are drawn on top. Any
     * Throwable is caught, which skips the rest of that frame.
     */
    public final void renderBoard(Graphics graphics, Player2 player)
    {
        try
        {
            bgColor = 0xB06000;
            if(repaintBoard)
            {
                // 0x65 raises bits 1, 4, 0x20 and 0x40, so paintFrame adds the strip frame, frame
                // 5 at y 91 and frames 6 and 7 at the left and right.
                redrawFlags |= 0x65;
                markDirty(16);
                Graphics bg = backBuffer.getGraphics();
                loadFonts(bg);
                bg.setColor(bgColor);
                bg.fillRect(0, 0, 176, 205);
                bg.setColor(0);
                turnBase = player.getHeading();

                // Adding 88, half the screen width, puts the player's heading plus boardOffset at
                // the screen centre; positions wrap every 3040 pixels, 40 squares of 76.
                int i = (turnBase + 88 + boardOffset) % 3040;
                int j = toCellIndex(i);
                // side of the board the viewed square lies on
                int side = toCellIndex((turnBase + boardOffset - 38) % 3040) / 10;
                // i1 starts at i - (j + 1) * 76 (the second term is always zero); each pass moves
                // right by the square's width, 76 or 75 for types up to 3, and steps j down,
                // wrapping 0 to 39, until 176 pixels are covered.
                for(int i1 = i - ((j + 1) * 76 + (j / 10 + 1) * 0); i1 < 176;)
                {
                    Square property = GameCanvas.getCell(j);
                    int k = property.getType() & 0xff;
                    // A square is drawn only when it lies on the viewed side, or is a corner whose
                    // (j + 30) % 40 / 10 equals that side, so corner 10 also shows with side 0 and
                    // corner 0 with side 3.
                    if(j / 10 == side || j % 10 == 0 && (j + 30) % 40 / 10 == side)
                    {
                        int k1 = property.getType() >> 8;
                        int i2 = -1;
                        bg.setColor(0xB0F0B0);
                        bg.fillRect(i1, 0, 76, 159);
                        bg.setColor(0);
                        bg.drawRect(i1, 45, k > 3 ? 76 : 75, 114);
                        // Chooses an icon index i2 by type; types 4, 6 and 8 add k1, the high byte
                        // of getType, to pick a variant. Type 9 paints its colour band and
                        // buildings here instead.
                        switch(k)
                        {
                        default:
                            break;

                        case 0: // '\0'
                            i2 = 43;
                            break;

                        case 1: // '\001'
                            i2 = 45;
                            break;

                        case 2: // '\002'
                            i2 = 41;
                            break;

                        case 3: // '\003'
                            i2 = 47;
                            break;

                        case 4: // '\004'
                            i2 = 22 + k1;
                            break;

                        case 5: // '\005'
                            i2 = 21;
                            break;

                        case 6: // '\006'
                            i2 = 27 + k1;
                            break;

                        case 7: // '\007'
                            i2 = 13;
                            break;

                        case 8: // '\b'
                            i2 = 14 + k1;
                            break;

                        case 9: // '\t'
                            bg.setColor(property.getColor());
                            bg.fillRect(i1, 45, 76, 22);
                            bg.setColor(0);
                            bg.drawRect(i1, 45, 76, 22);
                            int houses;
                            // Five buildings draw one image 12 centred; fewer draw image 16 once
                            // and then that many copies of image 11 side by side, each overlapping
                            // the last by one pixel.
                            if((houses = property.buildings) == 5)
                            {
                                bg.drawImage(loadImage(12), i1 + 38, 67, 36);
                                break;
                            }
                            if(houses > 0)
                                bg.drawImage(loadImage(16), i1 + 1, 66, 36);
                            for(int h = 0; h < houses; h++)
                                bg.drawImage(loadImage(11), i1 + (loadImage(11).getWidth() - 1) * h + 2, 66, 36);

                            break;
                        }
                        // Types above 3 get their icon and then a name graphic: image 70 holds
                        // rows for property.index 0..19 and image 71 for 20 and up.
                        if(k > 3)
                        {
                            if(i2 != -1)
                            {
                                // Type 6 with variant 1 centres its icon at y 145
                                // (VCENTER|HCENTER); others are bottom-centred at y 155.
                                if(k == 6 && k1 == 1)
                                    bg.drawImage(loadImage(i2), i1 + 38, 145, 3);
                                else
                                    bg.drawImage(loadImage(i2), i1 + 38, 155, 33);
                            }
                            int l1 = property.index;
                            System.gc();
                            Image image;
                            if(property.index < 20)
                                image = loadImage(70);
                            else
                            {
                                image = loadImage(71);
                                l1 -= 20;
                            }
                            // Each name row is 1/20 of the image height; clipping to one row and
                            // shifting the image up by l1 rows shows row l1 alone.
                            int height = image.getHeight() / 20;

                            bg.setClip(i1 + 38 - (image.getWidth() >> 1), 45 + (k != 9 ? 3 : 25), image.getWidth(), height);
                            bg.drawImage(image, i1 + 38 - (image.getWidth() >> 1), 45 + (k != 9 ? 3 : 25) - l1 * height, 20);
                            bg.setClip(0, 0, 176, 183);
                        } else
                        if(i2 != -1)
                        {
                            // Types 0..3 fill the background beyond the square: to its left when
                            // it belongs to the other side, where the next image index is used, or
                            // to its right otherwise.
                            bg.setColor(bgColor);
                            if(j / 10 != side)
                            {
                                i2++;
                                if(i1 > 0)
                                    bg.fillRect(0, 45, i1, 137);
                            } else
                            if(i1 + 76 < 176)
                                bg.fillRect(i1 + 76, 45, 176 - (i1 + 76), 137);
                            bg.setColor(0);
                            // Indexes 45 and 46 are swapped before drawing.
                            int imageIndex = i2;
                            if(i2 == 46)
                                imageIndex = 45;
                            else
                            if(i2 == 45)
                                imageIndex = 46;
                            bg.drawImage(loadImage(imageIndex), i1 + 38, 102, 3);
                        }
                    }
                    // The next square starts where this one ends, matching the widths used by the
                    // border rectangle above.
                    i1 += k > 3 ? 76 : 75;
                    if(--j < 0)
                        j = 39;
                }

                // The title uses the square at the screen centre, 88 pixels back from i.
                Square property = GameCanvas.getCell(toCellIndex(i - 88));
                bg.setColor(0xB0F0B0);
                bg.fillRect(0, 0, 176, 22);

                drawTitle(bg, property, player);

                // Walks the other players backwards starting from the one before player until the
                // loop reaches player again; player's own token is drawn last.
                Player2 player1 = GameCanvas.getPreviousPlayer(player);
                do
                {
                    if(!player1.bankrupt)
                        if(player1.getHeading() == GameCanvas.cellPixelOffset(10))
                        {
                            int j1 = 0;
                            Player2 player2 = player;
                            for(; player2 != player1; player2 = GameCanvas.getPreviousPlayer(player2))
                                if(player2.inJail == player1.inJail && player2.getHeading() == player1.getHeading())
                                    j1++;

                            // offset places the other token relative to the screen, 70 on from
                            // player's position at 88; values below -760 move forward one lap of
                            // 3040 and wrapPosition folds the rest.
                            int offset = (player.getHeading() - player1.getHeading() + boardOffset) + j1 * 10 + 70;
                            if(offset < -760)
                                offset += 0xbe8;
                            bg.drawImage(loadImage(player1.level), wrapPosition(offset + (player1.inJail ? 1 : 0)), player1.inJail ? 126 : 158, 33);
                        } else
                        if(player1.getPosition() % 10 == 0 || player1.getPosition() / 10 == side || player1.getPosition() == 41)
                        {
                            // Other players on the visible side or a corner are laid out in pairs:
                            // k1 counts earlier players with the same heading, k1 % 2 shifts 13
                            // pixels right and each pair rises 8, e.g. k1 = 3 gives +13 and y 118.
                            int k1 = 0;
                            Player2 player3 = player;
                            Player2 player4;
                            for(; (player4 = GameCanvas.getPreviousPlayer(player3)) != player1; player3 = player4)
                                if(player4.getHeading() == player1.getHeading())
                                    k1++;

                            int offset = (player.getHeading() - player1.getHeading() + boardOffset) + (k1 % 2) * 13 + 88;
                            if(offset < -760)
                                offset += 0xbe8;
                            bg.drawImage(loadImage(player1.level), wrapPosition(offset), 126 - (k1 / 2) * 8, 3);
                        }
                } while((player1 = GameCanvas.getPreviousPlayer(player1)) != player);
                // Player's own token is drawn only when the square under the screen centre lies on
                // the visible side or is a corner.
                int cell = toCellIndex((turnBase + boardOffset) % 3040);
                if(cell % 10 == 0 || cell / 10 == side)
                    bg.drawImage(loadImage(player.level), wrapPosition(boardOffset + 88 + (player.inJail ? 1 : 0)), player.inJail ? 126 : 158, 33);
                // loadFonts restores plainFont on backBuffer before it is copied out.
                repaintBoard = false;
                loadFonts(bg);
                graphics.drawImage(backBuffer, 0, 0, 20);
            }
            // Every call then overlays the header: a 170×21 band in the centre square's colour
            // under image 53, then the scrolling square name.
            Image image = loadImage(53);
            image.getHeight();
            graphics.setColor(GameCanvas.getCell(toCellIndex((turnBase + boardOffset) % 3040)).getColor());
            graphics.fillRect(3, 20, 170, 21);
            graphics.drawImage(image, 0, 0, 20);
            graphics.setColor(0);
            graphics.setFont(bannerFont);
            drawScrollingText(graphics, 22, 0);

            // scrollOffset is shared with drawScrollingText and is clamped at 0 here; the player's
            // name goes in a 62-pixel marquee and the budget is right-aligned at x 169.
            graphics.setClip(8, 6, 64, 22);
            if(scrollOffset < 0)
                scrollOffset = 0;
            drawMarquee(graphics, player.describe().toUpperCase(), 8, 6, 62, true);
            graphics.setClip(105, 6, 64, 22);
            graphics.drawString(Square.formatAmount(player.budget, true), 169, 6, 24);
            graphics.setClip(0, 0, 176, 205);
            // level indexes the token images 0..9 in imageNames, and level + 55 the matching
            // entries starting at 55.
            graphics.drawImage(loadImage(player.level + 55), 89, 13, 3);

            graphics.drawImage(loadImage(54), 0, 204, 36);
            // Prompt 192 or 193, depending on choicesHidden, appears at layout[42] only when the
            // current player is local and the highlighted slot holds a choice.
            if(GameCanvas.currentPlayer.isLocal() && messageLabels[messageIndex] != null)
                graphics.drawString(LanguageLoader.messages[choicesHidden ? 192 : 193], layout[42][0], layout[42][1] + 2 - 1, 36);
            // Each held deck card shows a piece of image 69, picked by shifting it left by
            // layout[43][2] or layout[44][2] inside the clip from layout rows 40 and 41.
            if(GameCanvas.holdsLeftDeckCard(player))
            {
                graphics.setClip(layout[40][0], layout[40][1], layout[43][0], layout[43][1]);
                graphics.drawImage(loadImage(69), layout[40][0] - layout[43][2], layout[40][1], 20);
            }
            if(GameCanvas.holdsRightDeckCard(player))
            {
                graphics.setClip(layout[41][0], layout[41][1], layout[44][0], layout[44][1]);
                graphics.drawImage(loadImage(69), layout[41][0] - layout[44][2], layout[41][1], 20);
            }
            // For each square owned by player, its layout row positions a piece of image 69:
            // squares 5, 15, 25 and 35 shift by one panel width layout[45][0], square 12 by two
            // and 28 by three; the others use the unshifted piece filled with cellColors, whose
            // entries are read as blue, green, red.
            for(int j2 = 39; j2 >= 0; j2--)
            {
                Square property1 = GameCanvas.getCell(j2);
                graphics.setClip(layout[j2][0], layout[j2][1], layout[45][0], layout[45][1]);
                if(property1.owner == player)
                {
                    switch(j2)
                    {
                    case 5: // '\005'
                    case 15: // '\017'
                    case 25: // '\031'
                    case 35: // '#'
                        graphics.drawImage(loadImage(69), layout[j2][0] - layout[45][0], layout[j2][1], 20);
                        break;

                    case 12: // '\f'
                        graphics.drawImage(loadImage(69), layout[j2][0] - layout[45][0] * 2, layout[j2][1], 20);
                        break;

                    case 28: // '\034'
                        graphics.drawImage(loadImage(69), layout[j2][0] - layout[45][0] * 3, layout[j2][1], 20);
                        break;

                    default:
                        graphics.drawImage(loadImage(69), layout[j2][0], layout[j2][1], 20);
                        graphics.setColor(Square.cellColors[j2][2], Square.cellColors[j2][1], Square.cellColors[j2][0]);
                        graphics.fillRect(layout[j2][0] + 1, layout[j2][1] + 1, layout[45][0] - 2, layout[45][2]);
                        int j3;
                        if((j3 = property1.buildings) > 0)
                        {
                            graphics.setClip(layout[j2][0] + layout[45][0], layout[j2][2], 3, 6);
                            // The building piece is a 3×6 clip at the panel's right edge, taken 87
                            // + 3 * buildings pixels into image 69; e.g. 2 buildings shift by 93.
                            graphics.drawImage(loadImage(69), (layout[j2][0] + layout[45][0]) - (87 + j3 * 3), layout[j2][2], 20);
                        }
                        break;
                    }
                    // Mortgaged owned squares also get a 10×10 piece taken 80 pixels into image
                    // 69.
                    if(property1.mortgaged)
                    {
                        graphics.setClip(layout[j2][0] + 1, layout[j2][1] + 5, 10, 10);
                        graphics.drawImage(loadImage(69), layout[j2][0] + 1 - 80, (layout[j2][1] + layout[45][2]) - 1 + 3, 20);
                    }
                }
            }

            graphics.setFont(plainFont);
            graphics.setClip(0, 0, 176, 205);
        }
        catch(Throwable throwable)
        {
        }
    }

    /**
     * While boardMoving, steps boardOffset one pixel at a time, at most 94 per call, keeping it in
     * 0..3039. Keys 55 and 57 start a move forward or backward and 56 sets boardOffset to 0.
     */
    public final int handleBoardKey(int i)
    {
        if(boardMoving)
        {
            for(int j = 0; j < 94; j++)
            {
                if(boardReverse)
                {
                    if(--boardOffset < 0)
                        boardOffset += 0xbe8;
                } else
                if(++boardOffset >= 0xbe8)
                    boardOffset -= 0xbe8;
                int position = (turnBase + boardOffset) % 3040;
                int cell = toCellIndex(position);
                // The move stops on a square's centre, (cell + 1) * 76 - 38, e.g. 38 for square 0
                // and 114 for square 1, clearing boardMoving and requesting a repaint.
                if(position != (cell + 1) * 76 + (cell / 10 + 1) * 0 - 38)
                    continue;
                boardMoving = false;
                repaintBoard = true;
                return i;
            }

            return i;
        }
        switch(i)
        {
        case 55: // '7'
            boardReverse = false;
            boardMoving = true;
            break;

        case 56: // '8'
            boardOffset = 0;
            break;

        case 57: // '9'
            boardMoving = true;
            boardReverse = true;
            break;

        }
        return i;
    }

    /**
     * Folds a pixel position into one lap: values above 3040 are reduced modulo 3040 and anything
     * above 1520, half a lap, becomes negative, e.g. 2000 becomes -1040.
     */
    private static int wrapPosition(int i)
    {
        if(i > 0xbe8)
            i %= 0xbe8;
        if(i > 0x5f0)
            i -= 0xbe8;
        return i;
    }

    /**
     * Draws two dice faces, images 33 + value, in a white 85×40 box. showPrompt adds message 61
     * near the bottom; otherwise checkDouble with equal values adds message 68.
     */
    public static void drawDice(Graphics graphics, int first, int second, boolean showPrompt, boolean checkDouble)
    {
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(45, 53, 85, 40);
            graphics.drawImage(loadImage(33 + first), 45, 53, 20);
            graphics.drawImage(loadImage(33 + second), 90, 53, 20);
            graphics.setColor(0);
            graphics.setFont(plainFont);
            if(showPrompt)
                graphics.drawString(LanguageLoader.messages[61], 88, 197, 33);
            else
            if(checkDouble)
            {
                if(first == second)
                    graphics.drawString(LanguageLoader.messages[68], 88, 176, 17);
                return;
            }
        }
    }

    /**
     * Sets the three shared fonts and makes plainFont current. Renderers call it on backBuffer
     * before drawing and again before copying it out, which leaves plainFont selected.
     */
    public static void loadFonts(Graphics graphics)
    {
        plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        bannerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(plainFont);
    }

    /**
     * Returns the boardOffset of the last card page: it counts distinct groups among squares
     * passing evaluateCondition for mode, one bit per group, starting at -1, so n groups give (n -
     * 1) * 188, e.g. 376 for 3. With no match it returns -188.
     */
    public static int lastPageOffset(Player2 player, int mode)
    {
        int count = -1;
        int seen = 0;
        for (int i = 0; i < 40; i++)
        {
            Square prop = GameCanvas.getCell(i);
            if (Square.evaluateCondition(player, prop, mode))
            {
                int bit = 1 << prop.getGroup();
                if ((seen & bit) == 0)
                {
                    seen |= bit;
                    count++;
                }
            }
        }
        return count * 188;
    }

    /**
     * Key handler for the card pages. notify, which decides whether page changes rebuild the
     * choice list, is off for modes 3, 4 and 5, and for mode 1 when GameCanvas.currentState is 34.
     */
    public final int handleCellKey(int i, Player2 player, int j)
    {
        boolean notify = true;
        switch(j)
        {
        default:
            break;

        case 1:
            if (GameCanvas.currentState == 34)
                notify = false;
            break;

        case 3: // '\003'
        case 4:
        case 5:
            notify = false;
            break;
        }
        // repaintBoard is overwritten with changed only on paths that reach the end; keys returned
        // early leave it as it was.
        boolean changed = false;
        if(boardMoving)
        {
            if(boardReverse)
                boardOffset -= 47;
            else
                boardOffset += 47;
            // A move advances 47 pixels per call and stops on a multiple of 188, i.e. after 4
            // calls.
            if(boardOffset % 188 == 0)
            {
                boardMoving = false;
                if(notify)
                    Square.addSquareChoices();
            }
            changed = true;
        } else
        {
            // k is the current page, whose scroll and height live at layoutState[k + 40] and [k +
            // 50].
            int k = boardOffset / 188;
            switch(i)
            {
            default:
                return i;

            case -20:
            case 50: // '2'
                changed = true;
                break;

            case 48: // '0'
                // Key 48 scrolls the card text down 11 pixels, stopping one short of the content
                // height drawPropertyCard stored; at the limit the key is returned without a
                // repaint.
                if(layoutState[k + 40] < layoutState[k + 50])
                {
                    layoutState[k + 40] += 11;
                    if(layoutState[k + 40] >= layoutState[k + 50])
                        layoutState[k + 40] = layoutState[k + 50] - 1;
                    changed = true;
                } else
                {
                    return i;
                }
                break;

            // Key 53 scrolls up 11 pixels, never below 0.
            case 53: // '5'
                if(layoutState[k + 40] != 0)
                {
                    layoutState[k + 40] -= 11;
                    if(layoutState[k + 40] < 0)
                        layoutState[k + 40] = 0;
                    changed = true;
                } else
                    return i;
                break;

            // Key 56 moves to the next card of the page's group (renderCards takes this counter
            // modulo the group size), resets its scroll and clears refreshState.
            case 56: // '8'
                layoutState[30 + k]++;
                layoutState[k + 40] = 0;
                player.playClick();
                if(notify)
                    Square.addSquareChoices();
                refreshState = 0;
                changed = true;
                break;

            // Key 55 starts a move back one page and clears the choices when notify is set; on the
            // first page it is returned untouched.
            case 55: // '7'
                if(boardOffset > 0)
                {
                    boardMoving = true;
                    boardReverse = true;
                    if(notify)
                        clearChoices();
                    refreshState = 0;
                    changed = true;
                } else
                    return i;
                break;

            // Key 57 moves forward only while boardOffset is below the last page's offset.
            case 57: // '9'
                if(boardOffset < lastPageOffset(player, j))
                {
                    boardReverse = false;
                    boardMoving = true;
                    if(notify)
                        clearChoices();
                    refreshState = 0;
                    changed = true;
                } else
                    return i;
                break;
            }
        }
        repaintBoard = changed;
        return i;
    }

    /**
     * Draws four rent rows from y i and returns the y below them. Type 9 (low byte) shows 1..4
     * copies of image 11 with getCostFor(1..4) right-aligned at j + 164, advancing after each row;
     * other types show image 30 with "x1".."x4" and the cost bottom-aligned, advancing before each
     * row.
     */
    private static int drawRentRows(Graphics graphics, Square property, int i, int j, int k)
    {
        if((property.getType() & 0xff) == 9)
        {
            Image image = loadImage(11);
            int l = image.getWidth();
            int lineHeight = Math.max(k, image.getHeight() + 2);
            for(int i1 = 1; i1 < 5; i1++)
            {
                for(int j1 = 0; j1 < i1; j1++)
                    graphics.drawImage(image, j + l * j1, i, 20);

                graphics.drawString(Square.formatAmount(property.getCostFor(i1), false), j + 164, i, 24);
                i += lineHeight;
            }

        } else
        {
            Image image1 = loadImage(30);
            int i1 = image1.getWidth() + 2;
            int lineHeight = Math.max(image1.getHeight() + 2, plainFont.getHeight() + 2);
            for(int j1 = 1; j1 < 5; j1++)
            {
                i += lineHeight;
                graphics.drawImage(loadImage(30), j, i, 36);
                graphics.drawString("x" + j1, j + i1, i, 36);
                graphics.drawString(Square.formatAmount(property.getCostFor(j1), false), j + 164, i, 40);
            }

        }
        return i;
    }

    /**
     * Draws the detail text of one card into the clip set by renderCards, shifted up by the page's
     * vertical scroll layoutState[page + 40]. It ends by storing the scrollable content height in
     * layoutState[page + 50], which handleCellKey clamps against.
     */
    private void drawPropertyCard(Square property, int page, Graphics graphics, int top, int left)
    {
        int y = top - layoutState[page + 40];
        graphics.setColor(0xffffff);
        graphics.fillRect(left, top, 168, 183 - top - 2);
        graphics.setColor(0);
        // Rows are 25 pixels apart, the larger of the two values.
        int lineHeight = Math.max(22, 25);
        int lastLine;
        // Mortgaged cards show only messages 70 and 4 and getCostFor(9).
        if(property.mortgaged)
        {
            graphics.drawString(LanguageLoader.messages[70], left + 82, y, 17);
            y += lineHeight;
            graphics.drawString(LanguageLoader.messages[4], left + 82, y, 17);
            lastLine = y + lineHeight;
            graphics.drawString(Square.formatMoney(property.getCostFor(9)), left + 82, lastLine, 17);
        } else
        {
            switch(property.getType() & 0xff)
            {
            case 7: // '\007'
                if(property.owner != null)
                    graphics.drawString(property.owner.describe(), left + 165 - 1, y + 2, 24);
                y += lineHeight + 1;
                graphics.drawImage(loadImage(13), left + 82, y, 17);
                y += loadImage(13).getHeight();
                graphics.drawString(LanguageLoader.messages[0], left, y, 20);
                graphics.drawString(LanguageLoader.messages[6], left + 165 - 1, y, 24);
                y = drawRentRows(graphics, property, y + lineHeight, left, lineHeight);
                break;

            case 8: // '\b'
            {
                if(property.owner != null)
                    graphics.drawString(property.owner.describe(), left + 165 - 1, y + 2, 24);
                // Type 8 uses the variant in getType's high byte for its icon, 14 + variant.
                int iconIndex = 14 + (property.getType() >> 8);
                y += lineHeight + 1;
                graphics.drawImage(loadImage(iconIndex), left + 82, y, 17);
                y += loadImage(iconIndex).getHeight();
                // The two images 31 + variant and 32 - variant are shown first alone and then as a
                // pair, with getCostFor(0) and getCostFor(1) followed by "x".
                int first = 31 + (property.getType() >> 8);
                int second = 32 - (property.getType() >> 8);
                int iconHeight = Math.max(loadImage(first).getHeight(), loadImage(second).getHeight()) + 2;
                int iconWidth = loadImage(first).getWidth() + 1;
                graphics.drawString(LanguageLoader.messages[0], left, y, 20);
                y += lineHeight;
                y += Math.max(iconHeight, 22);
                graphics.drawImage(loadImage(first), left, y, 36);
                graphics.drawString(property.getCostFor(0) + "x", left + 165 - 1, y, 40);
                y += Math.max(iconHeight, 22);
                graphics.drawImage(loadImage(first), left, y, 36);
                graphics.drawImage(loadImage(second), left + iconWidth, y, 36);
                graphics.drawString(property.getCostFor(1) + "x", left + 165 - 1, y, 40);
                break;
            }

            // Type 9 lists getCostFor(0), the four rent rows, getCostFor(5), then under message 2
            // getCostFor(6) and getCostFor(7).
            case 9: // '\t'
                graphics.drawString(LanguageLoader.messages[0], left, y, 20);
                graphics.drawString(LanguageLoader.messages[6], left + 165 - 1, y, 24);
                y += lineHeight;
                graphics.drawString(LanguageLoader.messages[1], left, y, 20);
                graphics.drawString(Square.formatAmount(property.getCostFor(0), false), left + 165 - 1, y, 24);
                y = drawRentRows(graphics, property, y + lineHeight, left, lineHeight);
                graphics.drawImage(loadImage(12), left, y, 20);
                graphics.drawString(Square.formatAmount(property.getCostFor(5), false), left + 165 - 1, y, 24);
                y += lineHeight;
                graphics.drawString(LanguageLoader.messages[2], left, y, 20);
                y += lineHeight;
                graphics.drawImage(loadImage(11), left, y, 20);
                graphics.drawString(Square.formatAmount(property.getCostFor(6), false), left + 165 - 1, y, 24);
                y += lineHeight;
                graphics.drawImage(loadImage(12), left, y, 20);
                graphics.drawString(Square.formatAmount(property.getCostFor(7), false), left + 165 - 1, y, 24);
                y += lineHeight;
                break;

            default:
                break;
            }
            // Every unmortgaged card ends with message 5 and a row with message 3 and
            // getCostFor(8).
            graphics.drawString(LanguageLoader.messages[5], left, y, 20);
            lastLine = y + lineHeight;
            graphics.drawString(LanguageLoader.messages[3], left, lastLine, 20);
            graphics.drawString(Square.formatAmount(property.getCostFor(8), false), left + 165 - 1, lastLine, 24);
        }
        // Stored height is the last row's bottom minus the card top, with the current scroll added
        // back so the value does not depend on it, minus 38, plus 22 when getType() is exactly 9.
        layoutState[page + 50] = lastLine + lineHeight - top + layoutState[page + 40] - 38 + (property.getType() != 9 ? 0 : 22);
    }

    /**
     * Rebuilds the card-page layout for squares passing evaluateCondition(player, square, i):
     * counts squares per group below 10 into layoutState[10..19] and gives each non-empty group a
     * page whose x is layoutState[20 + group].
     */
    private void computeLayout(Player2 player, int i)
    {
        Square.clearCache();
        for(int j = 0; j < 10; j++)
        {
            layoutState[j + 10] = 0;
            layoutState[j] = 0;
        }

        for(int j = 0; j < 40; j++)
        {
            Square property = GameCanvas.getCell(j);
            if(Square.evaluateCondition(player, property, i))
            {
                int k;
                if((k = property.getGroup()) < 10)
                {
                    layoutState[k]++;
                    layoutState[k + 10]++;
                }
            }
        }

        // Pages start at x 4 - boardOffset and sit 188 apart, so boardOffset 188 puts the second
        // group at x 4.
        int l = 4 - boardOffset;
        for(int k = 0; k < 10; k++)
        {
            if(layoutState[k] != 0)
            {
                layoutState[k + 20] = l;
                l += 188;
            }
            // layoutState[0..9] ends at zero so callers can reuse it as a running index within
            // each group.
            layoutState[k] = 0;
        }
    }

    /**
     * Draws a 3-pixel-wide vertical scrollbar at x i from y j, height k, for position l out of
     * total i1, and packs arrow positions for paintFrame.
     */
    private void drawVerticalScroll(Graphics graphics, int i, int j, int k, int l, int i1)
    {
        redrawFlags |= 0x80;
        markDirty(1);
        if(i >= 0 && i < 176)
            verticalArrows = i + 1 - 1 + ((j + 3) << 8) + ((j + k - 3) << 16);
        int j1 = graphics.getColor();
        graphics.setColor(0xffffff);
        graphics.fillRect(i, j, 2, k - 1);
        graphics.setColor(j1);
        graphics.drawRect(i, j, 2, k - 1);
        k -= 2;
        // The thumb spans k * l / i1 to (l + k) * k / i1, capped at the track, which is 2 pixels
        // shorter; e.g. k 139, l 0 and i1 274 give 0 to 68.
        int k1 = k * l / i1;
        int l1;
        if((l1 = ((l + k) * k) / i1) > k)
            l1 = k;
        graphics.drawRect(i + 1, j + k1 + 1, 0, l1 - k1 - 1);
    }

    /**
     * Horizontal counterpart with no inset on the track; the thumb end is rounded by adding half
     * of i1 before dividing.
     */
    private void drawHorizontalScroll(Graphics graphics, int i, int j, int k, int l, int i1, boolean flag)
    {
        if(flag)
        {
            redrawFlags |= 0x100;
            markDirty(2);
            // Packed only when flag marks the active side: low byte y less half the sheet height,
            // then x + 1 and x + k - 7.
            horizontalArrows = j + 1 - 1 - (buttonSheet.getHeight() >> 1) + ((i + 1) << 8) + ((i + k + 1 - 8) << 16);
        }
        int j1 = graphics.getColor();
        graphics.setColor(bgColor);
        graphics.fillRect(i, j, k - 1, 2);
        graphics.setColor(j1);
        graphics.drawRect(i, j, k - 1, 2);
        int k1 = k * l / i1;
        int l1;
        if((l1 = ((l + k) * k + (i1 >> 1)) / i1) > k)
            l1 = k;
        graphics.drawRect(i + k1, j + 1, l1 - k1 - 1, 0);
    }

    /**
     * Draws text left-aligned in a k1-wide, 22-high clip at (i1, j1), optionally over a white
     * background 15 pixels high. Position and direction reset whenever a different string is
     * passed.
     */
    public final void drawMarquee(Graphics graphics, String text, int i1, int j1, int k1, boolean flag)
    {
        graphics.setClip(i1, j1, k1, 22);
        if(cachedText == null || !cachedText.equals(text))
        {
            cachedText = text;
            marqueeWidth = graphics.getFont().stringWidth(text);
            marqueePos = 0;
            marqueeDir = 1;
        }
        if(marqueeWidth < k1)
        {
            if(flag)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(i1, j1, k1, 15);
                graphics.setColor(0);
            }
            graphics.drawString(text, i1, j1, 20);
        } else
        {
            if(flag)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(i1, j1, k1, 15);
                graphics.setColor(0);
            }
            // Text wider than the box bounces: marqueePos runs from -2 to slightly past the
            // overflow and back, and the drawn shift is clamped to 0..overflow, so the text pauses
            // briefly at each end.
            if(marqueePos - 2 > marqueeWidth - k1)
                marqueeDir = -1;
            else
            if(marqueePos == -2)
                marqueeDir = 1;
            marqueePos += marqueeDir;
            graphics.drawString(text, i1 - (marqueePos >= 0 ? marqueePos <= marqueeWidth - k1 ? marqueePos : marqueeWidth - k1 : 0), j1, 20);
        }
        graphics.setClip(0, 0, 176, 205);
    }

    /**
     * Sets the header title from getDisplayName(player) measured in plainFont: centred when it
     * fits 176 pixels, left-aligned otherwise. With null graphics nothing is drawn and only the
     * title state is updated, which is how renderCards picks the title for drawTextBox.
     */
    private void drawTitle(Graphics graphics, Square prop, Player2 player)
    {
        String name = prop.getDisplayName(player);
        int l;
        int i = l = plainFont.stringWidth(name);
        if(graphics != null)
            if(i > 176)
            {
                graphics.drawString(name, 0, 1, 20);
                textWidth = i;
                scrollText = name;
            } else
            {
                graphics.drawString(name, 176 - l >> 1, 1, 20);
            }
        // A new name restarts the drawTextBox animation from offset 0.
        if(!name.equals(scrollText))
        {
            scrollText = name;
            scrollOffset = 0;
            textWidth = l;
        }
    }

    /**
     * Draws scrollText in a box at (j, k), l wide and 25 high, filled with colour i, drawing the
     * text in the colour that was current on entry. Text up to l wide is centred.
     */
    private void drawTextBox(Graphics graphics, int i, int j, int k, int l)
    {
        int i1 = graphics.getColor();
        if(textWidth <= l)
        {
            graphics.setColor(i);
            graphics.fillRect(j, k, l, 25);
            graphics.setColor(i1);
            graphics.drawString(scrollText, j + (l - textWidth >> 1), k, 20);
        } else
        {
            int j1 = 0;
            graphics.setColor(i);
            graphics.fillRect(j, k, l, 25);
            graphics.setColor(i1);
            // Longer text holds, scrolls one pixel per call, holds at the end and restarts: e.g.
            // 200-pixel text in a 165 box stays at 0 through offset 31, reaches -35 at offset 66,
            // and restarts once the offset passes 95.
            if(scrollOffset > 30)
            {
                j1 = 30 - scrollOffset + 1;
                if(scrollOffset > 30 + textWidth - l)
                    j1 = l - textWidth;
            }
            graphics.setClip(j, k, l, 25);
            graphics.drawString(scrollText, j + j1, k, 20);
            graphics.setClip(0, 0, 176, 205);
            if(++scrollOffset > textWidth - l + 60)
                scrollOffset = 0;
        }
    }

    /**
     * Draws the card pages for squares passing evaluateCondition(player, square, mode) and returns
     * the match count from the last rebuild. Each group is a stack of cards on its own 188-pixel
     * page; the selected card is drawn in full once its page rests at x 4, the rest show as
     * stepped edges. The title box is redrawn on every call.
     */
    public final int renderCards(Graphics graphics, Player2 player, int mode)
    {
        redrawFlags |= 0x64;
        markDirty(32);
        bgColor = 0xffffff;
        if(repaintBoard)
        {
            Graphics graphics1 = backBuffer.getGraphics();
            loadFonts(graphics1);
            graphics1.setColor(0xffffff);
            graphics1.fillRect(0, 0, 176, 205);
            graphics1.setColor(0);
            computeLayout(player, mode);
            propertyCount = 0;
            int lineHeight = Math.max(22, 21);
            for(int cell = 0; cell < 40; cell++)
            {
                Square property = GameCanvas.getCell(cell);
                if(!Square.evaluateCondition(player, property, mode))
                    continue;
                propertyCount++;
                int group = property.getGroup();
                // Page index from the group's x, e.g. x 4 with boardOffset 188 gives (4 + 188 - 4)
                // / 188 = 1.
                int page = (layoutState[group + 20] + boardOffset - 4) / 188;
                // Pages wholly off-screen are skipped after being counted, without advancing the
                // group's running index.
                if(layoutState[group + 20] < -168 || layoutState[group + 20] > 176)
                    continue;
                // A negative selection is brought back by adding the group size so the modulo
                // below stays non-negative.
                if(layoutState[page + 30] < 0)
                    layoutState[page + 30] += layoutState[group + 10];
                // The card that is shown in full sets the header title through drawTitle with null
                // graphics.
                if(layoutState[group + 20] == 4 && layoutState[group] == layoutState[page + 30] % layoutState[group + 10])
                    drawTitle(null, property, player);
                // Groups 10 and up are only counted; no card or edge is drawn for them.
                if(group >= 10)
                    continue;
                if(layoutState[group] == layoutState[page + 30] % layoutState[group + 10])
                {
                    int x = layoutState[group + 20] + 2;
                    int y;
                    switch(property.getType() & 0xff)
                    {
                    case 9: // '\t'
                        y = 23 + lineHeight + 1;
                        break;

                    default:
                        y = 23 + lineHeight + 2;
                        break;
                    }
                    int height = 183 - y - 2;
                    graphics1.setClip(x, y, 165, height);
                    // The full card is drawn only while no page move runs; its x and colour feed
                    // the title box.
                    if(!boardMoving && layoutState[group + 20] == 4 && layoutState[group] == layoutState[page + 30] % layoutState[group + 10])
                    {
                        highlightX = x;
                        drawPropertyCard(property, page, graphics1, y, x);
                        highlightColor = property.getColor();
                    }
                    graphics1.setClip(0, 0, 176, 183);
                    // An exact getType() of 9 gets a coloured header with owner name and
                    // buildings: image 12 for five, otherwise a row of image 11.
                    if(property.getType() == 9)
                    {
                        graphics1.drawLine(layoutState[group + 20], 23 + lineHeight, (layoutState[group + 20] + 168) - 1, 23 + lineHeight);
                        graphics1.setColor(property.getColor());
                        graphics1.fillRect(layoutState[group + 20] + 1, 1, 167, 23 + lineHeight);
                        graphics1.setColor(0);
                        if(property.owner != null)
                            graphics1.drawString(property.owner.describe(), (layoutState[group + 20] + 168) - 2, 23, 24);
                        int houses;
                        if((houses = property.buildings) == 5)
                        {
                            graphics1.drawImage(loadImage(12), layoutState[group + 20] + 2, 24, 20);
                        } else
                        {
                            for(int h = 0; h < houses; h++)
                                graphics1.drawImage(loadImage(11), layoutState[group + 20] + 2 + loadImage(11).getWidth() * h, 25, 20);

                        }
                    }
                    // A vertical scrollbar is added when the stored content height is positive.
                    if(layoutState[page + 50] > 0)
                        drawVerticalScroll(graphics1, x + 165 + 1, y - 2, height + 4, layoutState[page + 40] - 22, layoutState[page + 50] - 1);
                }
                // layoutState[group] counts cards drawn so far: the first draws the full outline,
                // later ones only an edge 2n - 4 right of the card and 4n - 4 down, n being the
                // count after this card, with a colour stripe for groups below 8.
                if(layoutState[group]++ == 0)
                {
                    graphics1.drawRect(layoutState[group + 20], 0, 168, 182);
                    continue;
                }
                graphics1.drawRect(layoutState[group + 20] + 168 + (layoutState[group] * 2 - 4), layoutState[group] * 4 - 4, 2, 182 - (layoutState[group] * 4 - 4));
                if(property.getGroup() < 8)
                {
                    graphics1.setColor(property.getColor());
                    graphics1.fillRect(((layoutState[group + 20] + 168) - 4) + layoutState[group] * 2 + 1, layoutState[group] * 4 - 4 + 1, 1, 44);
                    graphics1.setColor(0);
                    graphics1.drawLine(((layoutState[group + 20] + 168) - 4) + layoutState[group] * 2, 23 + layoutState[group] * 4 - 4 + 22, ((layoutState[group + 20] + 168) - 2) + layoutState[group] * 2, 23 + layoutState[group] * 4 - 4 + 22);
                }
            }

            loadFonts(graphics1);
            repaintBoard = false;
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        // The title box is drawn only when something matched and no page move runs.
        if(propertyCount != 0 && !boardMoving)
            drawTextBox(graphics, highlightColor, highlightX, 1, 165);
        return propertyCount;
    }

    /**
     * Recomputes the layout, zeroes every page's vertical scroll and clears refreshState.
     */
    public final void refreshLayout(Square property, Player2 player, int i)
    {
        computeLayout(player, i);
        for(int j = 0; j < 10; j++)
            layoutState[j + 40] = 0;

        refreshState = 0;
    }

    /**
     * Returns the square whose card is shown in full, using renderCards' counting: the matching
     * square in a group at x 4 whose running index equals the page selection. Returns 40 while a
     * move runs or when none qualifies.
     */
    public final int getSelectedCell(Player2 player, int i)
    {
        int result = 40;
        if(!boardMoving)
        {
            computeLayout(player, i);
            for(int i1 = 0; i1 < 40; i1++)
            {
                Square property = GameCanvas.getCell(i1);
                if(Square.evaluateCondition(player, property, i))
                {
                    int group = property.getGroup();
                    int page = (layoutState[group + 20] + boardOffset - 4) / 188;
                    if(layoutState[group + 20] == 4 && layoutState[group] == layoutState[page + 30] % layoutState[group + 10])
                        return i1;
                    layoutState[group]++;
                }
            }

        }
        return result;
    }

    /**
     * Draws a text dialog into backBuffer: textLines 22 pixels apart, centred at x 87 inside a
     * 166×139 box.
     */
    public final void drawDialog(Graphics graphics)
    {
        // Bit 0x400 marks a dialog on screen; paintFrame keeps it across frames and
        // getScrollPosition reads it.
        redrawFlags |= 0x400;
        if(repaintBoard)
        {
            Graphics graphics1 = backBuffer.getGraphics();
            loadFonts(graphics1);
            graphics1.setColor(0xffffff);
            graphics1.setClip(5, 22, 167, 140);
            graphics1.fillRect(5, 22, 166, 139);
            graphics1.setColor(0);
            graphics1.drawRect(5, 22, 165, 138);
            graphics1.setClip(7, 24, 159, 135);
            // listHeight 0 or more means scrolling by listScroll; a negative listHeight shifts the
            // text down by half its magnitude.
            int i = 24 - (listHeight >= 0 ? listScroll : listHeight >> 1);
            for(int j = 0; j < lineCount; j++)
            {
                if(textLines[j] != null)
                    graphics1.drawString(textLines[j], 87, i, 17);
                i += 22;
            }

            graphics1.setClip(0, 0, 176, 205);
            // Scrollbar total is listHeight + 135, the visible height added to the scroll range.
            if(listHeight > 0)
                drawVerticalScroll(graphics1, 168, 22, 139, listScroll, listHeight + 135);
            repaintBoard = false;
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Reports the dialog's scroll state: 0 when no dialog is shown or in states 36, 38 and 45,
     * else 1 at the top, 2 in between and 3 at or past the bottom.
     */
    public final int getScrollPosition()
    {
        int i = GameCanvas.currentState;
        int j = 0;
        if((redrawFlags & 0x400) != 0 && i != 36 && i != 38 && i != 45)
            j = listScroll >= listHeight ? 3 : listScroll != 0 ? 2 : 1;
        return j;
    }

    /**
     * Runs one idle step of the strip and dialog handlers with key 0 and requests a full redraw.
     */
    public final void handleCommand(int i)
    {
        processKey(0);
        handleScrollKey(0);
        requestRedraw();
    }

    public final void resetScrollPos()
    {
        listScroll = 0;
    }

    /**
     * Takes the key from player.chooseAction, plays a click for 48 and 53, and passes it on to
     * handleScrollKey.
     */
    public final int handleAction(Player2 player)
    {
        int key;
        switch(key = player.chooseAction())
        {
        case 48: // '0'
            player.playClick();
            break;

        case 53: // '5'
            player.playClick();
            break;
        }
        return handleScrollKey(key);
    }

    /**
     * Dialog scrolling: 48 and 53 move listScroll 11 pixels within 0..listHeight and return 0 when
     * it moved; -202 repaints and returns 0.
     */
    public final int handleScrollKey(int key)
    {
        switch(key)
        {
        case 48: // '0'
            if(listScroll < listHeight)
            {
                listScroll += 11;
                if(listScroll > listHeight)
                    listScroll = listHeight;
                repaintBoard = true;
                return 0;
            }
            // Pressing 48 at the bottom clears the dialog bit 0x400 and returns the key for the
            // caller.
            if(listScroll == listHeight)
                redrawFlags &= ~0x400;
            break;

        case 53: // '5'
            if(listScroll != 0)
            {
                listScroll -= 11;
                if(listScroll < 0)
                    listScroll = 0;
                repaintBoard = true;
                return 0;
            }
            break;

        case -202:
            repaintBoard = true;
            return 0;
        }
        return key;
    }

    public final void drawMessageText(Graphics graphics, int i, int j, boolean visible, boolean direct)
    {
        drawPromptString(graphics, LanguageLoader.messages[i], j, visible, direct);
    }

    /**
     * Draws s in the bottom strip at y 183. j picks the alignment: 1 centred at x 88, 4 left at x
     * 1, anything else right at x 175. In direct mode it draws onto graphics and does nothing when
     * not visible.
     */
    private void drawPromptString(Graphics graphics, String s, int j, boolean visible, boolean direct)
    {
        if(direct)
        {
            graphics.setColor(0);
            if(visible)
            {
                // Direct mode sits 2 pixels lower than the buffered mode below.
                int i1 = Math.max(0, (22 - plainFont.getHeight() >> 1) + 2);
                if(j == 1)
                {
                    graphics.drawString(s, 88, 183 + i1, 17);
                    return;
                }
                if(j == 4)
                {
                    graphics.drawString(s, 1, 183 + i1, 20);
                    return;
                }
                graphics.drawString(s, 175, 183 + i1, 24);
            }
            return;
        }
        // Buffered mode clears messageBuffer to bgColor in the caller's font, draws alignments 1
        // and 4 into it and copies it to the strip; with visible false only the cleared strip
        // shows.
        Graphics graphics1;
        (graphics1 = messageBuffer.getGraphics()).setFont(graphics.getFont());
        graphics1.setColor(bgColor);
        graphics1.fillRect(0, 0, 176, 22);
        graphics1.setColor(0);
        if(visible)
        {
            int j1 = Math.max(0, 22 - plainFont.getHeight() >> 1);
            if(j == 1)
                graphics1.drawString(s, 88, j1, 17);
            else
            if(j == 4)
                graphics1.drawString(s, 1, j1, 20);
            else
                graphics.drawString(s, 175, 183 + j1, 24);
        }
        graphics.drawImage(messageBuffer, 0, 183, 20);
    }

    /**
     * Shows s for 2 seconds in place of the choices; calling again with the same text while it
     * shows hides it at once.
     */
    public final void showToast(String s)
    {
        if(flashText != null && flashText.equals(s))
        {
            flashText = null;
            flashUntil = System.currentTimeMillis();
        } else
        {
            flashText = s;
            flashUntil = System.currentTimeMillis() + 2000L;
        }
        repaintMessage = true;
    }

    /**
     * Key handler for the player-info views, chosen by mode j: modes 0 and 2 page over player
     * pages and scroll their text, modes 1, 3, 4 and 6 scroll the player list, and modes 5 and 7
     * pass to handleCellKey as card modes 3 and 1. Returns the key.
     */
    public final int handleNavKey(int i, int j, Player2 player)
    {
        switch(j)
        {
        default:
            break;

        case 0:
        case 2:
            // Page moves run 47 pixels per call over 188-pixel pages; layoutState[70], counted by
            // drawViewTab, bounds forward paging.
            if(boardMoving)
            {
                if(boardReverse)
                    boardOffset -= 47;
                else
                    boardOffset += 47;
                if(boardOffset % 188 == 0)
                    boardMoving = false;
                repaintBoard = true;
                refreshState = 0;
                break;
            }
            int page = boardOffset / 188;
            switch(i)
            {
            case 57: //'9'
                if(page < layoutState[70] - 1)
                {
                    boardReverse = false;
                    boardMoving = true;
                    refreshState = 0;
                }
                break;

            case 55: //'7'
                if(boardOffset > 0)
                {
                    boardMoving = true;
                    boardReverse = true;
                    refreshState = 0;
                }
                break;

            case 53: //'5'
                if(layoutState[page + 40] != 0)
                {
                    layoutState[page + 40] -= 11;
                    if(layoutState[page + 40] < 0)
                        layoutState[page + 40] = 0;
                    repaintBoard = true;
                }
                break;

            case 48: //'0'
                // Down scroll is capped at the content height minus the 152-pixel view (less
                // layoutState[page + 60]) plus 7; e.g. height 200 lets it reach 0, 11, 22, 33, 44
                // and then 54.
                if(layoutState[page + 40] < layoutState[page + 50] - layoutState[page + 60] - 152)
                {
                    layoutState[page + 40] += 11;
                    if(layoutState[page + 40] >= layoutState[page + 50] - layoutState[page + 60] - 152 + 7)
                        layoutState[page + 40] = layoutState[page + 50] - layoutState[page + 60] - 1 - 152 + 7;
                    repaintBoard = true;
                }
                break;
            }
            break;

        case 1:
        case 3:
        case 4:
        case 6:
            // listScroll moves 32 per call and a multiple of 32 ends the scroll, so from a row
            // boundary each call moves one row.
            if(listScrolling)
            {
                if(listScrollUp)
                    listScroll -= 32;
                else
                    listScroll += 32;
                if(listScroll % 32 == 0)
                    listScrolling = false;
                repaintBoard = true;
                break;
            }
            switch(i)
            {
            case 48: // '0'
                // Down is allowed only while another row is below: listScroll < (listHeight - 1) *
                // 32.
                if(listScroll < (listHeight - 1) * 32)
                {
                    repaintBoard = true;
                    listScrolling = true;
                    listScrollUp = false;
                    slideSteps = 2;
                }
                break;

            case 53: // '5'
                if(listScroll > 0)
                {
                    repaintBoard = true;
                    listScrollUp = true;
                    listScrolling = true;
                    slideSteps = 2;
                }
                break;
            }
            break;

        case 5:
            i = handleCellKey(i, player, 3);
            break;

        case 7:
            i = handleCellKey(i, GameCanvas.selectedPlayer, 1);
            break;
        }
        return i;
    }

    /**
     * Returns the player shown at the current scroll position of view mode i, or null while a move
     * runs or for other modes.
     */
    public final Player2 getViewedPlayer(Player2 player, int i)
    {
        Player2 result = null;
        switch(i)
        {
        default:
            break;

        case 0: // '\0'
        case 2: // '\002'
            if (!boardMoving)
            {
                // Walks slots from player, adding 188 per non-bankrupt player until reaching
                // boardOffset; mode 0 starts one page back, so offset 0 gives the next occupied
                // slot after player.
                int j = i != 0 ? 0 : -188;
                int k = 0;
                for (; (result = GameCanvas.playerAt(k)) != player; k++);
                while (j != boardOffset)
                {
                    if(!result.bankrupt)
                        j += 188;

                    while ((result = GameCanvas.playerAt(k = (k + 1) % 8)) == null);
                }
                return result;
            }
            break;

        case 1: // '\001'
        case 3: // '\003'
        case 4: // '\004'
            if (!listScrolling)
            {
                // In state argument 12 a creditor takes precedence, then a remote player's ally;
                // only a local player walks the list.
                if (GameCanvas.stateArg == 12 && player.creditor != null)
                    result = player.creditor;
                else
                if (!player.isLocal())
                    result = player.ally;
                else
                {
                    // Rows are 32 pixels; mode 4 starts one row back, matching the list drawn
                    // starting after player.
                    int j = i != 4 ? 0 : -32;
                    int k = 0;
                    for (; (result = GameCanvas.playerAt(k)) != player; k++);
                    while (j != listScroll || result.bankrupt)
                    {
                        if(!result.bankrupt)
                            j += 32;

                        while ((result = GameCanvas.playerAt(k = (k + 1) % 8)) == null);

                        // Clamping j to listScroll ends the walk on the first non-bankrupt player
                        // reached once the rows pass listScroll.
                        if (j > listScroll)
                            j = listScroll;
                        else if (j < 0)
                            j = 0;
                    }

                    return result;
                }
            }
            break;

        case 6:
            if(!listScrolling)
            {
                // Mode 6 counts every occupied slot, bankrupt or not.
                int j = 0;
                int k = 0;
                for (; GameCanvas.playerAt(k) != player; k++);
                while (j != listScroll)
                {
                    j += 32;
                    while (GameCanvas.playerAt(k = (k + 1) % 8) == null);
                }

                result = GameCanvas.playerAt(k);
            }
            break;
        }
        return result;
    }

    /**
     * Draws one player-info view, chosen by i: 0 and 2 a stat page per player (0 starting after
     * player), 1 the overview map, 3, 4 and 6 the player list (4 starting after player, 6 showing
     * "?" for remote tokens), 5 and 7 the card pages drawn straight onto graphics, 7 for
     * GameCanvas.selectedPlayer.
     */
    public final void drawViewTab(Graphics graphics, int i, Player2 player)
    {
        bgColor = 0xffffff;
        repaintBoard = true;
        if(repaintBoard || i == 5 || i == 7)
        {
            Graphics graphics1 = null;
            if(i != 5 && i != 7)
            {
                graphics1 = backBuffer.getGraphics();
                graphics1.setColor(0xffffff);
                graphics1.fillRect(0, 0, 176, 205);
                graphics1.setColor(0);
                loadFonts(graphics1);
            }
            switch(i)
            {
            case 0: // '\0'
            case 2: // '\002'
            {
                // Stat figures are computed only when refreshState is 0 and no move runs; the pass
                // counts pages into layoutState[70] and fills messageArgs for the player on the
                // current page, then sets refreshState to 1 until a key clears it.
                if(!boardMoving && refreshState == 0)
                {
                    layoutState[70] = 0;
                    int k = 0;
                    Player2 current;
                    for(; GameCanvas.playerAt(k) != player; k++);
                    current = player;
                    // Mode 0 begins with the next non-bankrupt player after player.
                    if(i == 0)
                        while ((current = GameCanvas.playerAt(k = (k + 1) % 8)) == null || current.bankrupt);
                    do
                    {
                        if(!boardMoving && layoutState[70] == boardOffset / 188 && !current.bankrupt)
                        {
                            // Worth is the budget plus getCostFor(8) of each unmortgaged owned
                            // square plus half the building costs; e.g. budget 1000, one square
                            // worth 100 with 2 buildings at 50 gives 1000 + 100 + 2 * 25 = 1150.
                            int worth = current.budget;
                            int owned = 0;
                            int mortgagedCount = 0;
                            int houseCount = 0;
                            int hotelCount = 0;
                            for(int j2 = 0; j2 < 40; j2++)
                            {
                                Square property;
                                if((property = GameCanvas.getCell(j2)).owner != current)
                                    continue;
                                owned++;
                                if(property.mortgaged)
                                    mortgagedCount++;
                                else
                                    worth += property.getCostFor(8);
                                if(property.getType() != 9)
                                    continue;
                                // Five buildings count half of getCostFor(7) plus four times half
                                // of getCostFor(6), and add to the hotel count rather than the
                                // house count.
                                if(property.buildings == 5)
                                {
                                    worth += property.getCostFor(7) / 2;
                                    worth = worth + 4 * (property.getCostFor(6) / 2);
                                    hotelCount++;
                                } else
                                {
                                    worth += property.buildings * (property.getCostFor(6) / 2);
                                    houseCount += property.buildings;
                                }
                            }

                            GameCanvas.messageArgs[0] = Square.formatMoney(current.budget);
                            GameCanvas.messageArgs[1] = Square.formatMoney(worth);
                            GameCanvas.messageArgs[2] = String.valueOf(owned);
                            GameCanvas.messageArgs[3] = String.valueOf(mortgagedCount);
                            GameCanvas.messageArgs[4] = String.valueOf(houseCount);
                            GameCanvas.messageArgs[5] = String.valueOf(hotelCount);
                            int textHeight = CcMain.wrapText(165, LanguageLoader.messages[111]);
                            // The value from CcMain.wrapText plus 7 becomes that page's content
                            // height, which handleNavKey uses to bound vertical scrolling.
                            layoutState[layoutState[70] + 50] = textHeight + 7;
                        }
                        layoutState[70]++;
                        while ((current = GameCanvas.playerAt(k = (k + 1) % 8)) == null || current.bankrupt);
                    } while (current != player);
                    refreshState = 1;
                }
                // With more than one page the side arrows (0x20 and 0x40) are enabled.
                if(layoutState[70] > 1)
                {
                    redrawFlags |= 0x60;
                    markDirty(1024);
                }
                // l is the page number, so layoutState[40 + l], [50 + l] and [60 + l] hold that
                // page's scroll, height and extra offset.
                int l = 0;
                int i1 = 4 - boardOffset;
                int j1;
                for(j1 = 0; GameCanvas.playerAt(j1) != player; j1++);
                Player2 player1 = player;
                if(i == 0)
                    do
                        player1 = GameCanvas.playerAt(j1 = (j1 + 1) % 8);
                    while(player1 == null || player1.bankrupt);
                do
                {
                    if(i1 >= -168 && i1 <= 176 || !player1.bankrupt)
                    {
                        graphics1.drawRect(i1, 0, 168, 182);
                        graphics1.drawLine(i1, 33, i1 + 168, 33);
                        graphics1.drawString(player1.describe(), i1 + 4, 32, 36);
                        graphics1.drawImage(loadImage(player1.level), (i1 + 168) - 2 - 41, 32, 36);
                        if(!boardMoving)
                        {
                            graphics1.setClip(i1 + 2, 36, 165, 145);
                            // The text lines are drawn only while no move runs, shifted up by the
                            // page's scroll.
                            int j2 = 36 - layoutState[l + 40] - layoutState[l + 60];
                            int i3 = (i1 + 82) + 1;
                            for(int j3 = 0; j3 < lineCount; j3++)
                            {
                                if(textLines[j3] != null)
                                    graphics1.drawString(textLines[j3], i3, j2, 17);
                                j2 += 22;
                            }

                            graphics1.setClip(0, 0, 176, 183);
                        }
                        drawVerticalScroll(graphics1, (i1 + 168) - 2, 33, 152, layoutState[l + 40], layoutState[l + 50] - layoutState[l + 60] + 1);
                    }
                    i1 += 188;
                    l++;
                    while((player1 = GameCanvas.playerAt(j1 = (j1 + 1) % 8)) == null || player1.bankrupt);
                } while(player1 != player);
                break;
            }

            case 1: // '\001'
                drawBoard(graphics1, player);
                break;

            // Mode 4 sets bit 4 and falls through to the list drawing of modes 3 and 6.
            case 4: // '\004'
                redrawFlags |= 4;

            case 3: // '\003'
            case 6: // '\006'
            {
                redrawFlags |= 0x18;
                markDirty(64);
                int i1;
                for(i1 = 0; GameCanvas.playerAt(i1) != player; i1++);
                // listHeight is recounted as the number of non-bankrupt players drawn, the limit
                // handleNavKey scrolls against.
                listHeight = 0;
                Player2 player1 = player;
                int k1 = 0;
                if(i == 4)
                    do
                        player1 = GameCanvas.playerAt(i1 = (i1 + 1) % 8);
                    while(player1 == null || player1.bankrupt);
                do
                {
                    if(!player1.bankrupt)
                    {
                        listHeight++;
                        // Each row sits 32 pixels below the last, shifted up by listScroll.
                        listRowY = k1 * 32 - listScroll;
                        int j2 = Math.max(0, 32 - plainFont.getHeight() >> 1);
                        graphics1.setClip(0, 0, 176, 182);
                        if(!player1.isLocal() && i == 6)
                            graphics1.drawString("?", 2, listRowY + j2, 20);
                        else
                            graphics1.drawImage(loadImage(player1.level), 2, listRowY + 16, 6);
                        graphics1.drawString(player1.describe(), 45, listRowY + j2, 20);
                        graphics1.setClip(0, 0, 176, 205);
                    }
                    k1++;
                    while((player1 = GameCanvas.playerAt(i1 = (i1 + 1) % 8)) == null || player1.bankrupt);
                } while(player1 != player);
                graphics1.drawRect(0, 0, 175, 32);
                break;
            }

            case 5: // '\005'
            {
                renderCards(graphics, player, 3);
                break;
            }

            case 7: // '\007'
                if(renderCards(graphics, GameCanvas.selectedPlayer, 1) == 0)
                {
                    graphics1 = backBuffer.getGraphics();
                    graphics1.setColor(0xffffff);
                    graphics1.fillRect(0, 0, 176, 205);
                    graphics1.setColor(0);
                    loadFonts(graphics1);
                    // Text block is centred vertically: shift binds looser than minus, giving (183
                    // - height) / 2.
                    int k2 = 183 - CcMain.layoutTextById(182) >> 1;
                    for(int i3 = 0; i3 < lineCount; i3++)
                    {
                        if(textLines[i3] != null)
                            graphics.drawString(textLines[i3], 89, k2, 17);
                        k2 += 22;
                    }

                    repaintBoard = false;
                    scrollText = "";
                }
                break;
            }
            // Modes 5 and 7 drew onto graphics themselves; the rest copy backBuffer after
            // restoring plainFont.
            if(i != 5 && i != 7)
            {
                repaintBoard = false;
                loadFonts(graphics1);
                graphics.drawImage(backBuffer, 0, 0, 20);
            }
        }
    }

    /**
     * Lists one side of a trade: items holds (kind, value) pairs from index start until a kind of
     * 0, each non-null line drawn through drawTextBox 22 pixels below the last and shifted by the
     * side's scroll.
     */
    private void drawTradeColumn(Graphics graphics, int x, int items[], int start)
    {
        redrawFlags |= 0x200;
        markDirty(512);
        Font font = graphics.getFont();
        // side is 0 for start 0 and 1 otherwise; drawTradeScreen passes 0 and 64.
        int side = start == 0 ? 0 : 1;
        if(items[start] == 0)
        {
            scrollText = LanguageLoader.messages[127];
            textWidth = font.stringWidth(scrollText);
            drawTextBox(graphics, 0xffffff, x, 102, 88);
            layoutState[side * 2 + 5] = 0;
            layoutState[side * 2 + 4] = 0;
            layoutState[side * 2 + 1] = 0;
            layoutState[side * 2] = 0;
        } else
        {
            int height = 0;
            int width = 0;
            int textX = x - layoutState[side * 2];
            int textY = 25 - layoutState[side * 2 + 1];

            // Kinds: 1 a square name, prefixed with message 137 when mortgaged; 2 message 138; 3
            // message 136 with money; 4 message 128 with money. Other kinds add no line.
            for(int n = start; items[n] != 0; n += 2)
            {
                String s = null;
                switch(items[n])
                {
                case 1: // '\001'
                {
                    Square property = GameCanvas.getCell(items[n + 1]);
                    // Display names are taken relative to GameCanvas.tradeInitiator for side 0 and
                    // tradePartner for side 1.
                    s = (property.mortgaged ? LanguageLoader.messages[137] + " " : "") + property.getDisplayName(start == 0 ? GameCanvas.tradeInitiator : GameCanvas.tradePartner);
                    break;
                }

                case 2: // '\002'
                    s = LanguageLoader.messages[138];
                    break;

                case 3: // '\003'
                    s = LanguageLoader.messages[136] + " " + Square.formatMoney(items[n + 1]);
                    break;

                case 4: // '\004'
                    s = LanguageLoader.messages[128] + " " + Square.formatMoney(items[n + 1]);
                    break;
                }
                if(s != null)
                {
                    int lineWidth = font.stringWidth(s) + 2;
                    if(lineWidth > width)
                        width = lineWidth;
                    scrollText = s;
                    textWidth = font.stringWidth(scrollText);
                    drawTextBox(graphics, 0xffffff, textX, textY, 86);
                    textY += 22;
                    height += 22;
                }
            }

            // The widest line and total height are saved for the scrollbars and for
            // handleTradeKey's limits.
            layoutState[side * 2 + 4] = width;
            layoutState[side * 2 + 5] = height;
        }
    }

    /**
     * Builds the two-column trade screen in backBuffer: left items from items[0] in x 0..87, right
     * items from items[64] in x 89..175, budgets under the line at y 160.
     */
    public final void drawTradeScreen(Graphics graphics, Player2 left, Player2 right, int items[])
    {
        // The side not selected by layoutState[70] is drawn in grey 0x888888, and only the active
        // side's horizontal arrows are packed for paintFrame.
        boolean leftActive = layoutState[70] == 0;
        if(repaintBoard)
        {
            Graphics graphics1 = backBuffer.getGraphics();
            graphics1.setColor(0xffffff);
            graphics1.fillRect(0, 0, 176, 205);
            graphics1.setColor(0);
            loadFonts(graphics1);
            graphics1.drawLine(0, 22, 176, 22);
            graphics1.drawLine(88, 0, 88, 160);
            graphics1.drawLine(0, 160, 176, 160);
            graphics1.setClip(0, 0, 87, 25);
            graphics1.drawString(left.describe(), 1, 22, 36);
            graphics1.setClip(0, 22, 85, 139);
            if(!leftActive)
                graphics1.setColor(0x888888);
            drawTradeColumn(graphics1, 1, items, 0);
            graphics1.setClip(0, 0, 176, 205);
            graphics1.drawString(Square.formatAmount(left.budget, true), 1, 161, 20);
            graphics1.setColor(0);
            // Scrollbars appear when a column's content exceeds 139 pixels high or 86 wide.
            if(layoutState[5] > 139)
                drawVerticalScroll(graphics1, 86, 22, 139, layoutState[1], layoutState[5] + 1);
            if(layoutState[4] > 86)
                drawHorizontalScroll(graphics1, -1, 158, 86, layoutState[0], layoutState[4] + 1, leftActive);
            graphics1.setClip(89, 0, 87, 25);
            graphics1.drawString(right.describe(), 90, 22, 36);
            graphics1.setClip(89, 22, 83, 139);
            if(leftActive)
                graphics1.setColor(0x888888);
            drawTradeColumn(graphics1, 90, items, 64);
            graphics1.setClip(0, 0, 176, 205);
            graphics1.drawString(Square.formatAmount(right.budget, true), 175, 161, 24);
            graphics1.setColor(0);
            if(layoutState[7] > 139)
                drawVerticalScroll(graphics1, 173, 22, 139, layoutState[3], layoutState[7] + 1);
            if(layoutState[6] > 86)
                drawHorizontalScroll(graphics1, 88, 158, 86, layoutState[2], layoutState[6] + 1, !leftActive);
            graphics1.setClip(0, 0, 176, 183);
            loadFonts(graphics1);
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Selects which trade side gets scroll keys, optionally zeroing that side's scroll and sizes.
     */
    public final void setTradeSide(boolean firstPage, boolean clearScroll)
    {
        if(clearScroll)
        {
            int side = firstPage ? 0 : 1;
            layoutState[side * 2 + 5] = 0;
            layoutState[side * 2 + 4] = 0;
            layoutState[side * 2 + 1] = 0;
            layoutState[side * 2] = 0;
        }
        layoutState[70] = firstPage ? 0 : 1;
        repaintBoard = true;
    }

    public final boolean isLeftSide()
    {
        return layoutState[70] == 0;
    }

    /**
     * Scroll keys for the active trade side: 55 and 57 move its horizontal offset and 53 and 48
     * its vertical offset by one pixel, within the sizes drawTradeColumn stored. Any scroll that
     * moves also hides the choices.
     */
    public final void handleTradeKey(int i, Player2 player)
    {
        switch(i)
        {
        case 55: // '7'
            if(layoutState[layoutState[70] * 2] > 0)
            {
                layoutState[layoutState[70] * 2]--;
            } else
            {
                return;
            }
            break;

        case 53: // '5'
            if(layoutState[layoutState[70] * 2 + 1] > 0)
            {
                layoutState[layoutState[70] * 2 + 1]--;
            } else
            {
                return;
            }
            break;

        case 57: // '9'
            // Right scrolling continues while the offset is at most the width minus 86, so it can
            // reach one past.
            if(layoutState[layoutState[70] * 2] <= layoutState[layoutState[70] * 2 + 4] - 86)
            {
                layoutState[layoutState[70] * 2]++;
            } else
            {
                return;
            }
            break;

        case 48: // '0'
            // Down scrolling may run 7 pixels past the height minus the 139-pixel column.
            if(layoutState[layoutState[70] * 2 + 1] > layoutState[layoutState[70] * 2 + 5] - 139 + 3 + 3 + 1)
            {
                return;
            }
            layoutState[layoutState[70] * 2 + 1]++;
            break;

        // Key 56 switches sides, plays a click and rebuilds the trade choices for the new side.
        case 56: // '8'
            layoutState[70] = 1 - layoutState[70];
            player.playClick();
            Square.addTradeChoices(layoutState[70] == 0);
            repaintBoard = true;
            return;

        default:
            return;
        }
        repaintBoard = true;
        choicesHidden = true;
    }

    /**
     * Draws image 26 centred on a white backBuffer with "v" plus CcMain.appVersion anchored
     * BOTTOM|RIGHT near the image's top-right. graphics may be null to prepare backBuffer only.
     */
    public final void drawSplash(Graphics graphics, boolean clearPrompt)
    {
        Image image = loadImage(26);
        bgColor = 0xffffff;
        if(imageCache != null && image != null)
        {
            Graphics graphics1 = backBuffer.getGraphics();
            graphics1.setColor(0xffffff);
            graphics1.fillRect(0, 0, 176, 205);
            graphics1.drawImage(image, 88, 102, 3);
            graphics1.setColor(0);
            graphics1.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics1.drawString("v" + CcMain.appVersion, 88 + (image.getWidth() >> 1) - 4, (102 - (image.getHeight() >> 1) + 8), 40);
            if(graphics != null)
            {
                graphics.drawImage(backBuffer, 0, 0, 20);
            }
            if(clearPrompt)
            {
                Graphics graphics2 = messageBuffer.getGraphics();
                graphics2.setColor(0xffffff);
                graphics2.fillRect(0, 0, 176, 22);
                graphics.drawImage(messageBuffer, 0, 183, 20);
            }
        }
    }

    /**
     * Dirty bits are collected only while the current player is absent or local.
     */
    private void markDirty(int j)
    {
        Player2 player;
        if((player = GameCanvas.getCurrentPlayer()) == null || player.isLocal())
            dirtyFlags |= j;
    }

    /**
     * Overlays 8-pixel buttonSheet frames for the bits in redrawFlags. Does nothing while a choice
     * slide runs.
     */
    public final void paintFrame(Graphics graphics, boolean force)
    {
        if(messageSliding)
            return;
        // A change in dirtyFlags restarts a 20-call timer; frames are drawn while it runs and the
        // current player is absent or local, or when force is set.
        if(dirtyFlags != lastDirtyFlags)
        {
            dirtyTimer = 20;
            lastDirtyFlags = dirtyFlags;
        }
        Player2 player = GameCanvas.getCurrentPlayer();

        if(force || dirtyTimer > 0 && (player == null || player.isLocal()))
        {
            if(dirtyTimer > 0)
                dirtyTimer--;

            // Bit 1 draws frame 2 centred above the strip and bit 2 frames 1 and 3 at both ends.
            if((redrawFlags & 1) != 0 && !messageSliding)
                drawClippedImage(graphics, 8, 2, 88, 194 - buttonSheet.getHeight() / 2);
            if((redrawFlags & 2) != 0)
            {
                drawClippedImage(graphics, 8, 1, 2, 194 - buttonSheet.getHeight() / 2);
                drawClippedImage(graphics, 8, 3, 168, 194 - buttonSheet.getHeight() / 2);
            }

            // Only when no move runs: 4 or 0x200 frame 5 at y 91 or 11, 0x20 frame 6 left, 0x40
            // frame 7 right, 8 frame 4 at the top, 0x10 frame 0 above the strip, 0x80 and 0x100
            // arrows from the packed positions.
            if(!boardMoving)
            {
                if((redrawFlags & 0x204) != 0)
                    drawClippedImage(graphics, 8, 5, 88, (redrawFlags & 4) != 0 ? 91 : 11);
                if((redrawFlags & 0x20) != 0)
                    drawClippedImage(graphics, 8, 6, 1, 91);
                if((redrawFlags & 0x40) != 0)
                    drawClippedImage(graphics, 8, 7, 176 - buttonSheet.getHeight(), 91);
                if((redrawFlags & 8) != 0)
                    drawClippedImage(graphics, 8, 4, 88, 0);
                if((redrawFlags & 0x10) != 0)
                    drawClippedImage(graphics, 8, 0, 88, 183 - buttonSheet.getHeight());
                if((redrawFlags & 0x80) != 0)
                {
                    drawClippedImage(graphics, 8, 4, (verticalArrows & 0xff) - 4, verticalArrows >> 8 & 0xff);
                    drawClippedImage(graphics, 8, 0, (verticalArrows & 0xff) - 4, (verticalArrows >> 16 & 0xff) - buttonSheet.getHeight());
                }
                if((redrawFlags & 0x100) != 0)
                {
                    drawClippedImage(graphics, 8, 6, horizontalArrows >> 8 & 0xff, horizontalArrows & 0xff);
                    drawClippedImage(graphics, 8, 7, horizontalArrows >> 16 & 0xff, horizontalArrows & 0xff);
                }
            }

            // Any bit besides the force marker requests a rebuild of backBuffer on the next
            // render.
            if((redrawFlags ^ (force ? 0x80000000 : 0)) != 0)
                repaintBoard = true;
        }

        // Clears every bit except the dialog bit 0x400 and stores force in the sign bit.
        redrawFlags = (force ? 0x80000000 : 0) | redrawFlags & 0x400;
    }

    public static void requestRedraw()
    {
        repaintMessage = true;
        repaintBoard = true;
    }

    /**
     * Payment screen: mode 0 shows the player with budget and token, the creditor the same way or
     * message 163 when there is none, and message 128 with player.debt at the bottom; other modes
     * leave a white screen.
     */
    public final void drawPaymentScreen(Graphics graphics, int j, Player2 player)
    {
        graphics.setClip(0, 0, 176, 205);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 205);
        Graphics graphics1 = backBuffer.getGraphics();
        bgColor = 0xffffff;
        graphics1.setColor(0xffffff);
        graphics1.fillRect(0, 0, 176, 205);
        graphics1.setColor(0);
        switch(j)
        {
        case 0: // '\0'
            graphics1.drawString(player.describe(), 46, 0, 20);
            graphics1.drawString(Square.formatMoney(player.budget), 88, 22, 17);
            graphics1.drawImage(loadImage(player.level), 1, 1, 20);
            if(player.creditor == null)
            {
                graphics1.drawString(LanguageLoader.messages[163], 88, 50, 17);
            } else
            {
                graphics1.drawString(player.creditor.describe(), 46, 50, 20);
                graphics1.drawString(Square.formatMoney(player.creditor.budget), 88, 75, 17);
                graphics1.drawImage(loadImage(player.creditor.level), 1, 50, 20);
            }
            graphics1.drawString(LanguageLoader.messages[128] + " " + Square.formatMoney(player.debt), 88, 183, 33);
            break;
        }
        loadFonts(graphics1);
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Starts MIDI track i when CcMain.soundEnabled is set; any earlier player is closed first. Any
     * exception is caught, leaving the track silent.
     */
    public static void playMidi(int i)
    {
        if(!CcMain.soundEnabled)
            return;
        try
        {
            if(midiPlayer != null)
                midiPlayer.close();
            // The leading "/" of the path is dropped before CcMain.openResource.
            midiPlayer = Manager.createPlayer(CcMain.openResource(midiPaths[i].substring(1)), "audio/midi");
            midiPlayer.realize();
            VolumeControl volumecontrol;
            if((volumecontrol = (VolumeControl)midiPlayer.getControl("VolumeControl")) != null)
                volumecontrol.setLevel(100);
            midiPlayer.prefetch();
            // Volume is set to 100 when a VolumeControl exists, and the track starts only once
            // prefetch reached PREFETCHED.
            if(midiPlayer != null && midiPlayer.getState() == Player.PREFETCHED)
                midiPlayer.start();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Closes the current MIDI player, ignoring errors.
     */
    public static void stopMusic()
    {
        try
        {
            if(midiPlayer != null)
                midiPlayer.close();
            return;
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Allocates the 176×205 screen buffer, the 176×22 strip buffer, the image cache sized to
     * imageNames, 12 choice slots, 50 text lines and the 71-entry layoutState, and loads the
     * button sheet (image 52) once.
     */
    public BoardView()
    {
        try
        {
            backBuffer = Image.createImage(176, 205);
            messageBuffer = Image.createImage(176, 22);
            imageCache = new Image[imageNames.length];
            repaintBoard = true;
            refreshState = 0;
            flashText = null;
            scrollText = "";
            messageLabels = new String[12];
            messageValues = new int[12];
            textLines = new String[50];
            layoutState = new int[71];
            if(buttonSheet == null)
                buttonSheet = loadImage(52);
        }
        catch(Exception exception)
        {
            // If any step above throws, every layout row's second value is lowered by 2.
            for(int i = 0; i < layout.length; i++)
                layout[i][1] -= 2;

        }
    }

    /**
     * Resource names indexed by the numbers passed to loadImage; two entries are null.
     */
    public static final String imageNames[] = {
        "_car", "_iron", "_dog", "_wheelbarrow", "_thimble", "_cannon", "_boot", "_ship",
        "_horse", "_tophat", null, "_house", "_hotel", "_station", "_electric", "_water", "_house_lhs",
        "mini_station", "mini_electric_company", "mini_water_works", "temp", "com_chest", "chance_1", "chance_2",
        "chance_3", null, "monopoly", "super_tax", "income_tax", "dice_dot", "mini_station",
        "mini_electric_company", "mini_water_works", "die_landed", "dice_1", "dice_2", "dice_3", "dice_4", "dice_5",
        "dice_6", "money_100", "col_free_parking_1", "col_free_parking_2", "col_go_1", "col_go_2",
        "col_go_to_jail_1", "col_go_to_jail_2", "col_in_jail_1", "col_in_jail_2", "col_text_a", "col_text_b",
        "col_text_c", "prompts", "top_name_frame", "card_frame", "_car_small", "_iron_small", "_dog_small",
        "_wheelbarrow_small", "_thimble_small", "_cannon_small", "_boot_small", "_ship_small", "_horse_small",
        "_tophat_small", "menu_corner_topleft", "menu_corner_topright", "menu_corner_bottomleft",
        "menu_corner_bottomright", "parts", "place_names", "place_names1", "die_top_1", "die_top_2", "die_top_3",
        "die_top_4", "die_top_5", "die_top_6", "die_roll", "_car_tiny", "_iron_tiny", "_dog_tiny",
        "_wheelbarrow_tiny", "_thimble_tiny", "_cannon_tiny", "_boot_tiny", "_ship_tiny", "_horse_tiny",
        "_tophat_tiny", "cash_bag", "cash_bank", "cash", "text_box", "win", "lose", "quid", "euro"
    };
    /**
     * Shared MIDI player; playMidi replaces it and stopMusic closes it.
     */
    public static Player midiPlayer = null;
    /**
     * Track paths indexed by playMidi.
     */
    public static final String midiPaths[] = {
        "/a.mid", "/b.mid", "/c.mid", "/d.mid", "/e.mid", "/f.mid", "/g.mid", "/h.mid", "/i.mid", "/j.mid",
        "/k.mid", "/l.mid", "/m.mid", "/n.mid", "/o.mid"
    };
    /**
     * Screen positions: rows 0..39 belong to the 40 squares (x, y, and y of the building piece),
     * rows 40 and 41 place the held-card pieces, row 42 the prompt text, rows 43 and 44 give clip
     * width, height and sprite shift for those pieces, and row 45 the panel piece's width, height
     * and fill height.
     */
    public static int layout[][] = {
        {
            0, 0, 0
        }, {
            7, 170, 176
        }, {
            0, 0, 0
        }, {
            7, 166, 169
        }, {
            0, 0, 0
        }, {
            140, 170, 0
        }, {
            22, 170, 176
        }, {
            0, 0, 0
        }, {
            22, 166, 169
        }, {
            22, 162, 162
        }, {
            0, 0, 0
        }, {
            37, 170, 176
        }, {
            127, 170, 0
        }, {
            37, 166, 169
        }, {
            37, 162, 162
        }, {
            140, 167, 0
        }, {
            52, 170, 176
        }, {
            0, 0, 0
        }, {
            52, 166, 169
        }, {
            52, 162, 162
        }, {
            0, 0, 0
        }, {
            67, 170, 176
        }, {
            0, 0, 0
        }, {
            67, 166, 169
        }, {
            67, 162, 162
        }, {
            140, 164, 0
        }, {
            82, 170, 176
        }, {
            82, 166, 169
        }, {
            127, 166, 0
        }, {
            82, 162, 162
        }, {
            0, 0, 0
        }, {
            97, 170, 176
        }, {
            97, 166, 169
        }, {
            0, 0, 0
        }, {
            97, 162, 162
        }, {
            140, 161, 0
        }, {
            0, 0, 0
        }, {
            112, 170, 176
        }, {
            0, 0, 0
        }, {
            112, 166, 169
        }, {
            153, 174, 0
        }, {
            153, 162, 0
        }, {
            8, 199, 168
        }, {
            16, 11, 64
        }, {
            16, 11, 48
        }, {
            12, 16, 3
        }
    };
    /**
     * The three fonts are assigned by loadFonts.
     */
    public static Font bannerFont;
    public static Font boldFont;
    public static Font plainFont;
    /**
     * Created on first use by nextPositiveRandom.
     */
    public Random random;
    /**
     * Off-screen copy of a full screen, rebuilt by renderers while repaintBoard is set.
     */
    public Image backBuffer;
    /**
     * The 22-pixel strip copied to y 183.
     */
    public Image messageBuffer;
    /**
     * Indexed like imageNames and allocated by the constructor.
     */
    public static Image imageCache[];
    /**
     * Horizontal strip of 8-pixel frames; its height sets several arrow positions in paintFrame.
     */
    public Image buttonSheet;
    /**
     * When true, drawChoices shows only prompt 192 instead of the popup; handleTradeKey sets it
     * after a scroll.
     */
    public static boolean choicesHidden = false;
    /**
     * Text shown by drawTextBox and drawScrollingText, set by drawTitle and drawTradeColumn.
     */
    public String scrollText;
    /**
     * Lines read by the dialog, stat pages and empty-card view; lineCount says how many to read.
     */
    public String textLines[];
    /**
     * Set by showToast and cleared by processKey once flashUntil has passed.
     */
    public String flashText;
    public String messageLabels[];
    public long flashUntil;
    public long scrollStartTime;
    public int highlightX;
    public int highlightColor;
    /**
     * Pixel width of scrollText, measured when it was set.
     */
    public int textWidth;
    /**
     * Animation counter shared by drawScrollingText and drawTextBox; drawTitle resets it when the
     * title changes.
     */
    public int scrollOffset;
    public int lineCount;
    /**
     * Bits from markDirty; paintFrame restarts its timer when they change.
     */
    public int dirtyFlags;
    public int lastDirtyFlags;
    /**
     * Calls left in which paintFrame overlays arrow frames.
     */
    public int dirtyTimer;
    /**
     * Fill colour of the message strip; board screens set 0xB06000 and other screens white.
     */
    public int bgColor = 0xffffff;
    /**
     * Packed by drawVerticalScroll: x, top arrow y and bottom arrow y, one byte each.
     */
    public int verticalArrows;
    public int horizontalArrows;
    /**
     * Frame bits read by paintFrame; 0x400 marks an open dialog and survives its reset.
     */
    public int redrawFlags;
    /**
     * Row count in list views, scroll limit in pixels in dialogs.
     */
    public int listHeight;
    /**
     * Pixel scroll of the player list or dialog.
     */
    public int listScroll;
    /**
     * 0 means drawViewTab must recompute its stat pages.
     */
    public int refreshState;
    /**
     * Player heading taken at the last board rebuild; the overlay and handleBoardKey measure
     * boardOffset from it.
     */
    public int turnBase;
    /**
     * Pixel offset: 0..3039 along the board strip, or a page position in steps of 188 (47
     * mid-move) for card and stat pages.
     */
    public int boardOffset;
    /**
     * Pixel shift of a sliding choice strip, 88 per step.
     */
    public int slideOffset;
    public int messageCount;
    public int messageIndex;
    public int messageValues[];
    /**
     * Slices: 0..7 trade scroll and sizes (0..9 also per-group counters), 10..19 group sizes,
     * 20..29 group page x, 30..39 page selections, 40..49 page scrolls, 50..59 content heights,
     * 60..69 extra offsets, 70 page count or active trade side.
     */
    public int layoutState[];
    /**
     * Calls left in a choice slide.
     */
    public int slideSteps;
    public boolean scrollForward;
    public boolean listScrolling;
    public boolean listScrollUp;
    public boolean slideLeft;
    public boolean boardReverse;
    /**
     * True while a board or page move animates; boardReverse gives its direction.
     */
    public boolean boardMoving;
    public boolean messageSliding;
    /**
     * Raised to redraw the choice popup.
     */
    public static boolean repaintMessage;
    /**
     * Raised to rebuild backBuffer on the next render.
     */
    public static boolean repaintBoard;
    /**
     * Matched squares from the last renderCards rebuild.
     */
    public static int propertyCount;
    /**
     * Candidate cell size tried by the static block, ending one below the chosen size.
     */
    private static int fitSize;
    private static int cellWidth;
    private static int cellHeight;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Translation that centres the overview frame on the screen above the strip.
     */
    private static int originX;
    private static int originY;
    /**
     * A quarter cell, the thickness of the edge markers in drawBoard.
     */
    private static int quarterCell;
    /**
     * Last text given to drawMarquee, with its width and bounce state below.
     */
    private String cachedText = null;
    private int marqueePos = 0;
    private int marqueeDir = 0;
    private int marqueeWidth;
    /**
     * Y of the last row drawn in a list view.
     */
    public static int listRowY;

    static
    {
        fitSize = 24;
        cellWidth = 0;
        cellHeight = 0;
        boardX = cellWidth + 1;
        boardY = cellHeight + 1;
        boardWidth = cellWidth * 9;
        boardHeight = cellHeight * 9;
        frameWidth = (cellHeight << 1) + boardWidth;
        frameHeight = (cellHeight << 1) + boardHeight;
        originX = 176 - frameWidth >> 1;
        originY = 183 - frameHeight >> 1;
        quarterCell = cellWidth >> 2;
        // shrink the cell size until the board fits on the screen
        while(true)
        {
            // Each pass sizes the frame as 11 cells (9 inner plus two border cells): 264 pixels at
            // 24, first fitting 176×183 at 16, giving a 176×176 frame, board origin 17, inner
            // board 144, originX 0, originY 3 and quarterCell 4, with fitSize left at 15.
            cellWidth = fitSize;
            cellHeight = fitSize;
            boardX = cellHeight + 1;
            boardY = cellHeight + 1;
            boardWidth = cellWidth * 9;
            boardHeight = cellWidth * 9;
            frameWidth = (cellHeight << 1) + boardWidth;
            frameHeight = (cellHeight << 1) + boardHeight;
            originX = 176 - frameWidth >> 1;
            originY = 183 - frameHeight >> 1;
            quarterCell = cellWidth >> 2;
            fitSize--;
            if(frameWidth <= 176 && frameHeight <= 183)
            {
                listRowY = 0;
                break;
            }
        }
    }
}
