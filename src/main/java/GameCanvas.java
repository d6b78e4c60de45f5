/*
 * Runs a board game on a full-screen MIDP canvas as a numbered state machine driven by one
 * background thread. On every frame run() shows money toasts for a local player and calls
 * advanceState(), which reads input for currentState and picks the next state. It then repaints
 * synchronously, so paint() draws the screen for that state. Every transition goes through
 * enterState(), which builds the choice list on board, fills messageArgs for CcMain text and moves
 * money, then hands the new state to the current player's handleEvent(). stateArg carries each
 * state's argument, usually the state to return to. The static fields (players, squares,
 * currentPlayer and the trade, auction and debt participants) hold the game shared with the other
 * classes, and keyPressed() only records keys for the next advanceState() to consume.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores itself in the static instance. Nearly all game data lives in static
 * fields, which other classes reach directly or through the static accessors.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Set by startGame(). The canvas and the name TextBox take turns as the current screen through
     * it.
     */
    public Display display;
    /**
     * Exists only while the name prompt is on screen. commandAction() detaches its listener and
     * drops it.
     */
    private static TextBox nameBox;
    /**
     * Holds the state whose entry work ran last. The constructor leaves it at -1 and initGame()
     * moves it to 59. States 8 and 11 write it directly instead of calling enterState(), so
     * returning from 8 to 7 keeps passedStart and subMode.
     */
    public static int currentState;
    /**
     * Argument of the current state, most often the state to enter when it finishes. Entering a
     * state while it is not -1 calls currentPlayer.reset() first, so re-entries that only refresh
     * a screen (38, 45, 62) pass -1.
     */
    public static int stateArg;
    /**
     * Holds stateArg while a nested screen (player view 34 or mortgage 21) borrows it. States 43,
     * 44, 56, 57 and 74 copy it back into stateArg on entry and reset it to -1, which marks it
     * empty.
     */
    public int savedStateArg;
    /**
     * Set from the menu choice id 50, 51 or 52. In mode 51 the first bankruptcy ends the game, and
     * in mode 52 the game ends when timeLeft runs out. The end message in state 42 is chosen by
     * it.
     */
    public int gameMode;
    /**
     * Number of forward steps over active seats from the current player to selectedPlayer, as
     * counted by selectViewedPlayer(). State 34 starts it at 0.
     */
    public int selectedOffset;
    /**
     * Counts repeated adjustment steps while a key is held, feeding accelerate(). keyReleased()
     * zeroes it, and so does entry into every state except 38, 45 and 62.
     */
    public int repeatCount;
    /**
     * Last mapped key from keyPressed(); menu states read it directly. keyReleased() clears it,
     * and so does entry into any state but 62, so a press is normally consumed once.
     */
    public int lastKey;
    // Offer lists of both trade sides as (kind, value) pairs ending with 0; the second side starts at 64.
    public int[] tradeOffers;
    /**
     * currentIndex saved when an auction starts, because bidding moves currentIndex through the
     * bidders. State 39 restores it.
     */
    public int savedPlayerIndex;
    /**
     * Value being edited: the bid in state 38 and the game length in minutes in state 62 (15 to
     * 600). In state 63 it holds the starting debt, so the first payment frame can pause.
     */
    public int amount;
    /**
     * Amount each other player owes the collector during states 31 to 33. It comes from the
     * stateArg of state 31 and stays the same while the rotation visits every debtor.
     */
    public int debtAmount;
    /**
     * Houses left in the bank, reset to 32. Building a house takes one; building a hotel takes one
     * from hotelsLeft and returns four here.
     */
    public int housesLeft;
    /**
     * Hotels left in the bank, reset to 12. Selling a hotel puts one back here and takes four
     * houses out of housesLeft, since the square drops back to four houses.
     */
    public int hotelsLeft;
    /**
     * Shared scratch value whose meaning depends on the state. It is the direction bit in 7 and
     * 19, the drawn card kind in 13 and 14, and the square index in 16. It is the message flag in
     * 20 and the view tab in 34, 43 and 54. While state 26 shows a result, it holds the return
     * argument.
     */
    public int subMode;
    /**
     * Seat index of the player whose turn it is. State 4 with argument 0 moves it to the next
     * occupied, non-bankrupt seat, wrapping from 7 to 0.
     */
    public int currentIndex;
    /**
     * Dice values from 1 to 6. Both are -1 between entering state 5 and the roll, and paint() uses
     * die2 == -1 as the cue to redraw the board behind the dice.
     */
    public int die1;
    public int die2;
    /**
     * Doubles rolled in the current turn. State 4 zeroes it, and the third double sends the player
     * to state 15.
     */
    public int doublesCount;
    /**
     * Rounds played: state 4 adds one each time the seat index wraps back to 0. currentRound()
     * returns it and CcMain saves it.
     */
    public int roundCount;
    /**
     * Bitmask of taken slot numbers for allocateSlotBit(). During setup it tracks the computer
     * name slots 0 to 19; state 2 clears it and refills it with each player's level.
     */
    public int usedSlots;
    /**
     * Local players added in setup. State 46 reuses it for the funds the trade initiator keeps.
     */
    public int humanCount;
    /**
     * All players added in setup, at most 8. State 46 reuses it for the funds the trade partner
     * keeps.
     */
    public int playerCount;
    /**
     * State entered through 39 once an auction is settled. It is 10 after a declined purchase, and
     * 58 while a bankrupt player's squares are auctioned one by one.
     */
    public int auctionReturnState;
    /**
     * State to resume after a bankruptcy is processed, taken from stateArg in states 40 and 74.
     */
    public int bankruptReturnState;
    // Highest auction bid; also holds a square index while settling transferred squares.
    public int highBid;
    /**
     * Milliseconds left in timed mode. run() subtracts the elapsed frame time only while it is
     * positive, so it can end slightly below zero.
     */
    public long timeLeft;
    /**
     * Sub-step of state 74: 0 start, 1 sell buildings and move cash, 2 and 3 wait on a refusal or
     * the creditor's choice, 4 wait on an unmortgage choice, 5 continue the square scan, 6
     * finished.
     */
    public int bankruptStep;
    /**
     * Next square index state 74 examines. The scan runs downward from 39 so it can stop at one
     * square and resume there later.
     */
    public int bankruptCursor;
    /**
     * Set by requestRepaint() and cleared at the end of paint(). run() skips its frame sleep while
     * it is still set.
     */
    public static boolean repaintPending;
    /**
     * Set when the canvas is hidden and cleared by a select key press. While it is set, run() only
     * repaints and paint() draws the pause box.
     */
    public boolean paused;
    /**
     * True while key code 52 or 54 is held. Those presses are not passed on as commands; the flag
     * is only handed to paintFrame().
     */
    public boolean sideKeyHeld;
    /**
     * Set in state 16 when the landed square is of type 9 and its whole group has one owner;
     * message 69 is then added to the text.
     */
    public boolean ownsGroup;
    /**
     * Guards the start bonus while moving. State 8 is entered only when this is false and the
     * heading reaches 38, and it sets the flag so the bonus is paid once per move.
     */
    public boolean passedStart;
    /**
     * True only while initGame() builds the decks and squares.
     */
    public boolean loading;
    /**
     * Becomes true at the end of initGame(). Until then paint() shows only the splash.
     */
    public boolean initialized = false;
    /**
     * Keeps run() looping. Only the quit choice in state 67 clears it.
     */
    public boolean running = false;
    /**
     * False until one side confirms a trade. The second confirmation, which comes from the other
     * side, applies both offer lists. Any change to the offers clears it again.
     */
    public boolean tradeConfirmed;
    /**
     * Trades assign a deck's holder through kind 2 offers, with value 0 for leftDeck and 1 for
     * rightDeck. isTarget(player) decides which deck a trade, a turn choice or a bankruptcy acts
     * on.
     */
    public static MoveDeck rightDeck;
    public static MoveDeck leftDeck;
    /**
     * The 40 board squares, indexed by board position. Each records owner, buildings, mortgaged
     * and pendingTransfer.
     */
    public static Square[] squares;
    /**
     * Name typed in the TextBox, at most 8 characters. State 55 reuses it for the name of a
     * removed player.
     */
    public static String playerName = "";
    /**
     * Up to 12 substitution values for the next CcMain.layoutTextById() call. Each state fills
     * only the slots its message uses.
     */
    public static String[] messageArgs;
    public static Thread gameThread;
    /**
     * Player found by selectViewedPlayer() for the player view screens.
     */
    public static Player2 selectedPlayer;
    /**
     * Player whose position square is being auctioned. While it is non-null, state 16 shows that
     * square and playerAt(-1) returns it; state 39 clears it.
     */
    public static Player2 auctionSeller;
    public static Player2 tradeInitiator;
    public static Player2 tradePartner;
    /**
     * Player who made highBid, or null before the first bid.
     */
    public static Player2 highBidder;
    /**
     * Player collecting debtAmount from everyone else in states 31 to 33. It is set back to null
     * when the rotation returns to them.
     */
    public static Player2 collector;
    /**
     * Player being wound up in states 40, 58 and 74.
     */
    public static Player2 bankruptPlayer;
    /**
     * Player whose input drives the current state. It is null on the menus and after the game
     * ends.
     */
    public static Player2 currentPlayer = null;
    /**
     * Eight seats, any of which may be null. State 2 shuffles them, and bankrupt players stay in
     * their seats. State 42 sorts them by score, so seat 0 then holds the winner.
     */
    public static Player2[] players;
    public static GameCanvas instance;
    /**
     * Logo drawn by paint() during loadSplash(). It is set to null once loading ends.
     */
    public Image splashImage;
    /**
     * Busy-wait flag for the timed splash pauses. keyPressed() clears it and swallows that key.
     */
    public boolean waitingForKey = false;
    /**
     * Pixel centres drawn on the dice screen. Entries 0 to 39 are the board squares, and entry 40
     * is the spot paint() uses for a player at position 41.
     */
    public int[][] tokenPositions = {
        new int[]{213, 231},
        new int[]{187, 231},
        new int[]{171, 231},
        new int[]{153, 231},
        new int[]{136, 231},
        new int[]{119, 231},
        new int[]{102, 231},
        new int[]{85, 231},
        new int[]{68, 231},
        new int[]{51, 231},
        new int[]{25, 231},
        new int[]{25, 204},
        new int[]{25, 187},
        new int[]{25, 170},
        new int[]{25, 153},
        new int[]{25, 136},
        new int[]{25, 119},
        new int[]{25, 102},
        new int[]{25, 85},
        new int[]{25, 68},
        new int[]{25, 43},
        new int[]{51, 43},
        new int[]{68, 43},
        new int[]{85, 43},
        new int[]{102, 43},
        new int[]{119, 43},
        new int[]{136, 43},
        new int[]{153, 43},
        new int[]{170, 43},
        new int[]{187, 43},
        new int[]{213, 43},
        new int[]{213, 68},
        new int[]{213, 85},
        new int[]{213, 102},
        new int[]{213, 119},
        new int[]{213, 136},
        new int[]{213, 153},
        new int[]{213, 170},
        new int[]{213, 187},
        new int[]{213, 204},
        new int[]{32, 223}
    };
    public static BoardView board;

    /**
     * Sets up the canvas in a blank state. Game content is created later by initGame() on the game
     * thread.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        // instance is set first so the static accessors work as soon as enterState() runs.
        instance = this;
        getHeight();
        getWidth();
        // With no current player, enterState(0) only clears lastKey and repeatCount, since state 0
        // has no entry work. currentState is put back to -1 below.
        enterState(0);
        // Two 64-entry halves, one per trade side.
        tradeOffers = new int[128];
        messageArgs = new String[12];
        savedStateArg = -1;
        stateArg = -1;
        // -1 means "no state yet" and "no seat yet" until initGame() and state 2 set them.
        currentState = -1;
        currentIndex = -1;
    }

    /**
     * Must be called once, after construction. It makes this canvas the current screen and starts
     * the thread whose run() first calls initGame().
     */
    public final void startGame(MIDlet dlet) {
        display = Display.getDisplay(dlet);
        display.setCurrent(this);
        gameThread = new Thread(this);
        // Set before start so the loop in run() does not exit at once.
        running = true;
        paused = false;
        gameThread.start();
    }

    /**
     * Builds the board, decks and squares once, showing the logos meanwhile, then opens state 59
     * with a full stock of houses and hotels. It runs on the game thread and blocks it for the
     * splash pauses.
     */
    private void initGame() {
        if (!initialized) {
            board = new BoardView();
            players = new Player2[8];
            // loadSplash() returns only after all three logos have each been shown up to their
            // time limit.
            loadSplash();
            loading = true;
            // The decks take the board, so it must exist first.
            rightDeck = new MoveDeck(false, board);
            leftDeck = new MoveDeck(true, board);
            squares = new Square[40];
            for (int i1 = 0; i1 < 40; i1++) {
                squares[i1] = new Square(i1);
            }
            BoardView.playMidi(0);
            // Dropping the logo and clearing loading lets paint() draw board.drawSplash() while
            // initialized is still false.
            splashImage = null;
            loading = false;
            requestRepaint();
            long currentTimeMillis;
            long deadline = ((currentTimeMillis = System.currentTimeMillis()) + 2000L);
            waitingForKey = true;
            // Waits up to two seconds or until a key is pressed.
            for (; (waitingForKey) && (currentTimeMillis < deadline); currentTimeMillis = System.currentTimeMillis())
                ;
            waitingForKey = false;
            // Entered before initialized becomes true, so paint() keeps showing the splash until
            // the flag flips below.
            enterState(59);
            housesLeft = 32;
            hotelsLeft = 12;
            initialized = true;
        }
    }

    /**
     * Counts seats that hold a non-bankrupt player. A result of 1 ends the game in states 40 and
     * 74.
     */
    private static int countActivePlayers() {
        int count = 0;
        for (int i1 = 0; i1 < 8; i1++) {
            if ((players[i1] != null) && (!players[i1].bankrupt)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets selectedPlayer and selectedOffset for the view screens. For view tabs 1 to 3 the target
     * comes from board.getViewedPlayer(). Otherwise the target is the current player itself, which
     * gives offset 0.
     */
    private void selectViewedPlayer() {
        Player2 target;
        switch (subMode) {
            case 1:
            case 2:
            case 3:
                target = board.getViewedPlayer(currentPlayer, subMode);
                break;
            default:
                target = currentPlayer;
                break;
        }
        int i;
        // Finds the current player's seat, which must exist in players.
        for (i = 0; players[i] != currentPlayer; i++)
            ;
        selectedOffset = 0;
        // Walks forward over active seats, skipping null and bankrupt ones and counting steps
        // until it reaches the target, which must itself be an active seat. Example: seats [A,
        // null, B, C], current A, target C: the walk visits 0, 2 and 3, so selectedOffset is 2.
        while (players[i] != target) {
            selectedOffset++;
            do
                i = (i + 1) % 8;
            while ((players[i] == null) || (players[i].bankrupt));
        }
        selectedPlayer = players[i];
    }

    /**
     * Side of the trade: true gives the initiator, false the partner.
     */
    public static Player2 getTradePlayer(boolean z) {
        if (z) {
            return tradeInitiator;
        }
        return tradePartner;
    }

    public static Player2 getCurrentPlayer() {
        return currentPlayer;
    }

    public static int currentRound() {
        return instance.roundCount;
    }

    /**
     * Seat lookup in which a negative index stands for the auction seller.
     */
    public static Player2 playerAt(int i) {
        if (i >= 0) {
            return players[i];
        }
        return auctionSeller;
    }

    /**
     * Picks a random clear bit of usedSlots, sets it and returns its index. n is drawn from 0 to
     * i-1, and the loop stops on the (n+1)th clear bit counting from bit 0. So i must be positive
     * and no larger than the number of clear bits the caller accepts. Example: usedSlots 0b101 and
     * n = 1: the clear bits are 1 and 3, so it returns 3 and leaves usedSlots at 0b1101.
     */
    private int allocateSlotBit(int i) {
        int n = board.nextPositiveRandom() % i;
        int count = 0;
        int bit = -1;
        while (count <= n) {
            bit++;
            if ((usedSlots & (1 << bit)) == 0) {
                count++;
            }
        }
        usedSlots |= 1 << bit;
        return bit;
    }

    public static Square getCell(int i) {
        return squares[i];
    }

    /**
     * Returns the nearest occupied seat before the given player's seat, wrapping from seat 0 to
     * seat 7. Bankrupt players are not skipped. If the player is not seated, the search starts at
     * seat 7.
     */
    public static Player2 getPreviousPlayer(Player2 player) {
        int i;
        for (i = 0; (i < 8) && (players[i] != player); i++)
            ;
        do {
            if (i == 0) {
                i = 8;
            }
        } while (players[--i] == null);
        return players[i];
    }

    /**
     * Clears the board, the bank, all participants and the seats, then shows the main menu (66).
     * With z true the saved game is deleted too; quitting to the menu from a game passes false and
     * keeps it.
     */
    private void resetGame(boolean z) {
        paused = false;
        housesLeft = 32;
        hotelsLeft = 12;
        bankruptStep = 0;
        roundCount = 0;
        playerCount = 0;
        humanCount = 0;
        usedSlots = 0;
        currentPlayer = null;
        bankruptPlayer = null;
        collector = null;
        highBidder = null;
        tradePartner = null;
        tradeInitiator = null;
        auctionSeller = null;
        leftDeck.target = null;
        rightDeck.target = null;
        for (int i1 = 0; i1 < 40; i1++) {
            squares[i1].owner = null;
            // Passing the negated count to addBuildings() removes every building on the square.
            squares[i1].addBuildings(-squares[i1].buildings);
            squares[i1].mortgaged = false;
        }
        for (int i1 = 0; i1 < 8; i1++) {
            players[i1] = null;
        }
        if (z) {
            CcMain.deleteSave();
        }
        enterState(66);
    }

    /**
     * Step size for held adjustment keys, capped at i so a value never passes its limit. Calls 1
     * to 10 return 1, calls 11 to 20 return 10, and later calls return 100, because repeatCount
     * stops counting at 20. Example: on the 25th call with the bid 5 below its maximum, the step
     * is min(100, 5) = 5.
     */
    private int accelerate(int i) {
        int step = 1;
        if (repeatCount < 20) {
            if (++repeatCount > 10) {
                step = 10;
            }
        } else {
            step = 100;
        }
        return Math.min(step, i);
    }

    /**
     * Applies one side's offer list starting at index i; giver gives and owner receives. Kind 1
     * hands over the square at the given index. Kind 2 makes owner the holder of leftDeck for
     * value 0 and of rightDeck otherwise. Kind 3 moves the given sum of money. Kind 4 calls
     * setDebt(null, 0) on the receiver and ignores its value.
     */
    private void applyOffers(int i, Player2 giver, Player2 owner) {
        for (int i1 = i; tradeOffers[i1] != 0; i1 += 2) {
            switch (tradeOffers[i1]) {
                case 1: {
                    Square cell;
                    (cell = squares[tradeOffers[(i1 + 1)]]).owner = owner;
                    // A mortgaged square changes hands marked pendingTransfer, and the receiver's
                    // addFunds() gets minus getCostFor(10) at once. State 56 or 57 later offers to
                    // lift the mortgage.
                    if (cell.mortgaged) {
                        cell.pendingTransfer = true;
                        owner.addFunds(-cell.getCostFor(10));
                    }
                    break;
                }
                case 2: {
                    if (tradeOffers[(i1 + 1)] == 0) {
                        leftDeck.target = owner;
                        break;
                    }
                    rightDeck.target = owner;
                    break;
                }
                case 3: {
                    giver.addFunds(-tradeOffers[(i1 + 1)]);
                    owner.addFunds(tradeOffers[(i1 + 1)]);
                    break;
                }
                case 4: {
                    owner.setDebt(null, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Decides whether the current player must go bankrupt. It is true when the budget is below
     * the debt and no square is owned, so nothing is left to mortgage. It is also true when there
     * is no creditor and projectedFunds() is below the debt.
     */
    private static boolean mustGoBankrupt() {
        boolean z;
        if (z = (currentPlayer.budget < currentPlayer.debt)) {
            for (int i1 = 0; i1 < 40; i1++) {
                if (squares[i1].owner == currentPlayer) {
                    z = false;
                    break;
                }
            }
        }
        if ((!z) && (currentPlayer.creditor == null) && (currentPlayer.projectedFunds() < currentPlayer.debt)) {
            z = true;
        }
        return z;
    }

    /**
     * Counts the player's unmortgaged squares. A positive count adds the mortgage choice (id 3) to
     * many menus.
     */
    private static int countUnmortgagedCells(Player2 player) {
        int count = 0;
        for (int i1 = 0; i1 < 40; i1++) {
            if ((squares[i1].owner == player) && (!squares[i1].mortgaged)) {
                count++;
            }
        }
        return count;
    }

    /**
     * With null it counts unowned squares, so countCellsOf(null) < 40 means some square has an
     * owner and a trade is possible.
     */
    public static int countCellsOf(Player2 player) {
        int count = 0;
        for (int i1 = 0; i1 < 40; i1++) {
            if (squares[i1].owner == player) {
                count++;
            }
        }
        return count;
    }

    public static int countOccupiedCells() {
        int count = 0;
        for (int i1 = 0; i1 < 40; i1++) {
            if (squares[i1].owner != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when every square of the cell's group has the cell's owner. For an unowned cell, this
     * asks whether the whole group is unowned.
     */
    public final boolean isGroupComplete(Square cell) {
        return allCellsOwnedBy(cell.getGroup(), cell.owner);
    }

    /**
     * Counts the squares of the group and how many of them the player owns. A group with no
     * squares gives 0 == 0 and counts as owned.
     */
    public static boolean allCellsOwnedBy(int group, Player2 player) {
        int total = 0;
        int owned = 0;
        for (int i3 = 0; i3 < 40; i3++) {
            if (squares[i3].getGroup() == group) {
                total++;
                if (squares[i3].owner == player) {
                    owned++;
                }
            }
        }
        if (total == owned) {
            return true;
        }
        return false;
    }

    /**
     * True when the player owns a complete group with an index below 8, which is the condition for
     * the build choice in state 3.
     */
    private boolean canBuild(Player2 player) {
        boolean found = false;
        for (int i1 = 0; i1 < 40; i1++) {
            if ((squares[i1].owner == player) && (squares[i1].getGroup() < 8) && (isGroupComplete(squares[i1]))) {
                found = true;
                break;
            }
        }
        return found;
    }

    // Shows each of the three logo images in turn until it times out or a key is pressed.
    private void loadSplash() {
        for (int i1 = 0; i1 < 3; i1++) {
            try {
                // Each name is a six-character slice of the literal, trimmed of padding and loaded
                // as "/name.png". A failed load is caught, so the next logo still shows.
                splashImage = CcMain.loadImage("/" + "glu   hasbroatari ".substring(i1 * 6, i1 * 6 + 6).trim() + ".png");
                requestRepaint();
                waitingForKey = true;
                // The first logo waits up to 2 seconds and the others up to 1.5. keyPressed() ends
                // a wait early by clearing waitingForKey.
                long deadline = System.currentTimeMillis() + (i1 > 0 ? 1500 : 2000);
                while ((waitingForKey) && (System.currentTimeMillis() <= deadline)) {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps a board position to the heading value at which the movement animation stops. The added
     * term is multiplied by zero, so the result is 76 * i + 38; for position 5 that is 418.
     */
    public static int cellPixelOffset(int i) {
        int offset = i * 76 + ((i + 9) / 10 * 0);
        if (i % 10 == 0) {
        }
        return offset + 38;
    }

    /**
     * Enters a state with a temporary argument, then restores stateArg. A refresh with -1
     * therefore neither resets the player nor loses the state's return target. State 45 uses it to
     * redraw after each change to the money offer.
     */
    private void runTemporaryState(int state, int arg) {
        int savedArg = stateArg;
        stateArg = arg;
        enterState(state);
        stateArg = savedArg;
    }

    /**
     * Sets the argument permanently and enters the state. This is the usual way to pass a return
     * state.
     */
    private void setStateAndRun(int state, int arg) {
        stateArg = arg;
        enterState(state);
    }

    /**
     * Does the entry work of a state and finally passes the state to the current player's
     * handleEvent(). Nested calls are common, since a case may itself enter another state. The
     * tail then sees that currentState changed and skips the event for the outer state.
     */
    private void enterState(int state) {
        // cell and owner are the square under the current player and its owner, found only when the
        // position is below 40. Cases 11, 20 and 23 use them and need the player on a board
        // square.
        Square cell = null;
        Player2 owner = null;
        if (currentPlayer != null) {
            // A real argument resets the current player; -1 marks a redraw that keeps its pending
            // input.
            if (stateArg != -1) {
                currentPlayer.reset();
            }
            int cellIndex;
            if ((cellIndex = currentPlayer.getPosition()) < 40) {
                owner = (cell = squares[cellIndex]).owner;
            }
        }
        // State 62 keeps lastKey, so a held key keeps changing the minutes.
        if (state != 62) {
            lastKey = 0;
        }
        // These three states re-enter themselves while a value key is held, so repeatCount must
        // survive for accelerate() to speed up.
        if ((state != 38) && (state != 45) && (state != 62)) {
            this.repeatCount = 0;
        }
        // Several cases branch on the state that was active before this call.
        int previousState = currentState;
        currentState = state;
        // Breaking to l1 goes to the common tail. Breaking to l2 first adds the choice held in
        // pending and pendingArg. Breaking to l3 (case 33) skips the move to the next debtor,
        // while cases 31 and 32 leave the switch and fall into that rotation.
        l1:
        {
            BoardView view;
            int pending;
            int pendingArg;
            l2:
            {
                l3:
                {
                    switch (state) {
                        case 2: {
                            // Case 2, game start. Levels already chosen by local players are
                            // marked taken. Every computer player, whose level is still negative
                            // from setup, gets a random free level below 10. Example: local
                            // players on levels 3 and 5 make count 2, so the first computer draws
                            // allocateSlotBit(8) from the eight free levels.
                            currentIndex = 0;
                            usedSlots = 0;
                            int count = 0;
                            for (int i3 = 0; i3 < 8; i3++) {
                                int level;
                                if ((players[i3] != null) && ((level = players[i3].level) >= 0)) {
                                    usedSlots |= 1 << level;
                                    count++;
                                }
                            }
                            for (int i3 = 0; i3 < 8; i3++) {
                                if ((players[i3] != null) && (players[i3].level < 0)) {
                                    int slot = allocateSlotBit(10 - count);
                                    count++;
                                    players[i3].level = slot;
                                }
                            }
                            // 100 passes of random neighbour swaps over all eight seats, empty
                            // ones included, set the seating order.
                            for (int i3 = 0; i3 < 100; i3++) {
                                for (int i4 = 0; i4 < 7; i4++) {
                                    if ((board.nextPositiveRandom() & 0x1) == 0) {
                                        Player2 swap = players[i4];
                                        players[i4] = players[(i4 + 1)];
                                        players[(i4 + 1)] = swap;
                                    }
                                }
                            }
                            break l1;
                        }
                        case 3: {
                            // Case 3, the turn menu. The roll choice (id 0) is always present; the
                            // other ids are added only when usable.
                            board.resetBoard(0);
                            board.addChoice(-26, 0);
                            // With inJail set, rolling leads to state 18 instead of 6, and
                            // two more choices may appear. Id 2 appears when the budget covers the
                            // number stored as text in messages[78]. Id 1 appears when either
                            // deck's isTarget() matches the player.
                            if (currentPlayer.inJail) {
                                if (currentPlayer.budget >= Integer.parseInt(LanguageLoader.messages[78])) {
                                    board.addChoice(32, 2);
                                }
                                if ((rightDeck.isTarget(currentPlayer)) || (leftDeck.isTarget(currentPlayer))) {
                                    board.addChoice(31, 1);
                                }
                            }
                            // An owned count that differs from the unmortgaged count means at
                            // least one square is mortgaged, which enables the unmortgage screen
                            // (id 23).
                            if (countCellsOf(currentPlayer) != countUnmortgagedCells(currentPlayer)) {
                                board.addChoice(148, 23);
                            }
                            if (countUnmortgagedCells(currentPlayer) > 0) {
                                board.addChoice(27, 3);
                            }
                            if (countCellsOf(null) < 40) {
                                board.addChoice(28, 4);
                            }
                            // Building needs a complete group and at least one house or hotel left
                            // in the bank.
                            if ((canBuild(currentPlayer)) && ((housesLeft > 0) || (hotelsLeft > 0))) {
                                board.addChoice(29, 5);
                            }
                            board.addChoice(169, 56);
                            // The sound choice label follows CcMain.soundEnabled, so toggling it
                            // re-enters this state to relabel the choice.
                            board.addChoice(CcMain.soundEnabled ? 188 : 187, 61);
                            board.addChoice(30, 6);
                            // Clears any command left over from the previous screen.
                            currentPlayer.setCommand(0);
                            break l1;
                        }
                        case 4: {
                            // Case 4, start of a turn. Argument 0 advances to the next occupied,
                            // non-bankrupt seat, wrapping at 8. Any other argument, such as 1
                            // after loading, keeps the same player.
                            if (stateArg == 0) {
                                do {
                                    currentIndex += 1;
                                    if (currentIndex == 8) {
                                        currentIndex = 0;
                                        roundCount += 1;
                                    }
                                }
                                while ((players[currentIndex] == null) || (players[currentIndex].bankrupt));
                            }
                            currentPlayer = players[currentIndex];
                            doublesCount = 0;
                            messageArgs[0] = currentPlayer.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                            messageArgs[2] = Square.formatCurrentMoney();
                            CcMain.layoutTextById(71);
                            // pendingTransfer only matters within one trade or bankruptcy, so a
                            // new turn clears every mark.
                            for (int i2 = 0; i2 < 40; i2++) {
                                squares[i2].pendingTransfer = false;
                            }
                            board.resetBoard(0);
                            break l1;
                        }
                        case 5: {
                            // Case 5: -1 on both dice means not yet rolled. advanceState() rolls
                            // once the player is ready.
                            die2 = -1;
                            die1 = -1;
                            break l1;
                        }
                        case 6: {
                            currentPlayer.advancePosition(die1 + die2);
                            break l1;
                        }
                        case 7: {
                            // Case 7, forward move. Starting exactly on heading 38 sets
                            // passedStart, so leaving that spot pays nothing. subMode 0 clears bit
                            // 0, so advanceState() calls stepHeading(1).
                            passedStart = (currentPlayer.getHeading() == 38);
                            subMode = 0;
                            board.clearChoices();
                            break l1;
                        }
                        case 8: {
                            board.clearChoices();
                            // Case 8, start bonus, whose amount is stored as text in messages[62].
                            // passedStart stops a second payment in the same move.
                            CcMain.layoutTextById(84);
                            currentPlayer.addFunds(Integer.parseInt(LanguageLoader.messages[62]));
                            passedStart = true;
                            break l1;
                        }
                        case 9: {
                            // Case 9 clears the guard before landing so the next move starts
                            // fresh.
                            passedStart = false;
                            break l1;
                        }
                        case 11: {
                            // Case 11, offer to buy an unowned square. With enough money the
                            // choices are buy (7) and decline (8). Otherwise the player may
                            // mortgage or trade first, and declining is offered only alongside one
                            // of those.
                            int found = 0;
                            board.clearChoices();
                            if (currentPlayer.budget >= cell.getPrice()) {
                                found = 1;
                                board.addChoice(10, 7);
                                board.addChoice(11, 8);
                            } else {
                                if (countUnmortgagedCells(currentPlayer) > 0) {
                                    found = 1;
                                    board.addChoice(27, 3);
                                }
                                if (countCellsOf(null) < 40) {
                                    found = 1;
                                    board.addChoice(28, 4);
                                }
                                if (found != 0) {
                                    board.addChoice(11, 8);
                                }
                            }
                            if (found != 0) {
                                Square cell1 = null;
                                Square cell2 = null;
                                Square cell3 = null;
                                Player2 owner1 = null;
                                Player2 owner2 = null;
                                Player2 owner3 = null;
                                int messageId = 63;
                                int count = 0;
                                String empty = "";
                                // Lists up to three other owned squares of the same group. The
                                // message id grows with the count: 63 for none and 149, 150 or 151
                                // for one to three; a fourth is skipped by continue. Example: two
                                // owned partners set messageId 150 and fill slots 3 to 8, leaving
                                // 9 to 11 empty.
                                for (int i5 = 0; i5 < 40; i5++) {
                                    Square cell4;
                                    if (((cell4 = squares[i5]) != cell) && (cell4.getGroup() == cell.getGroup()) && (cell4.owner != null)) {
                                        int messageCode;
                                        switch (count++) {
                                            case 0:
                                                cell1 = cell4;
                                                owner1 = cell4.owner;
                                                messageCode = 149;
                                                break;
                                            case 1:
                                                cell2 = cell4;
                                                owner2 = cell4.owner;
                                                messageCode = 150;
                                                break;
                                            case 2:
                                                cell3 = cell4;
                                                owner3 = cell4.owner;
                                                messageCode = 151;
                                                break;
                                            default:
                                                continue;
                                        }
                                        messageId = messageCode;
                                    }
                                }
                                messageArgs[0] = cell.getDisplayName(currentPlayer);
                                messageArgs[1] = Square.formatMoney(cell.getPrice());
                                messageArgs[2] = Square.formatCurrentMoney();
                                messageArgs[3] = (owner1 != null ? owner1.describe() : empty);
                                messageArgs[4] = (owner1 != null ? LanguageLoader.messages[(14 + owner1.level)] : empty);
                                messageArgs[5] = (cell1 != null ? cell1.getDisplayName(currentPlayer) : empty);
                                messageArgs[6] = (owner2 != null ? owner2.describe() : empty);
                                messageArgs[7] = (owner2 != null ? LanguageLoader.messages[(14 + owner2.level)] : empty);
                                messageArgs[8] = (cell2 != null ? cell2.getDisplayName(currentPlayer) : empty);
                                messageArgs[9] = (owner3 != null ? owner3.describe() : empty);
                                messageArgs[10] = (owner3 != null ? LanguageLoader.messages[(14 + owner3.level)] : empty);
                                messageArgs[11] = (cell3 != null ? cell3.getDisplayName(currentPlayer) : empty);
                                CcMain.layoutTextById(messageId);
                                break l1;
                            }
                            // With no way to buy or raise money, message 122 is shown and
                            // currentState is set to 41 directly. advanceState() then sends the
                            // square to auction once the player acknowledges.
                            messageArgs[0] = currentPlayer.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                            messageArgs[2] = cell.getDisplayName(currentPlayer);
                            CcMain.layoutTextById(122);
                            currentState = 41;
                            break l1;
                        }
                        case 12:
                        case 24: {
                            // Case 12 (after landing) and case 24 (before moving) both handle a
                            // debt to pay. With debt 0 nothing is owed, so 12 goes on to end
                            // the turn (10) and 24 goes on to the move (6).
                            if (currentPlayer.debt == 0) {
                                enterState(currentState == 12 ? 10 : 6);
                                break l1;
                            }
                            board.clearChoices();
                            if (currentPlayer.budget >= currentPlayer.debt) {
                                board.addChoice(33, 9);
                            }
                            if (countUnmortgagedCells(currentPlayer) > 0) {
                                board.addChoice(27, 3);
                            }
                            // Trading while in debt is offered only when the debt has a creditor
                            // and the player owns a square.
                            if ((countCellsOf(currentPlayer) > 0) && (currentPlayer.creditor != null)) {
                                board.addChoice(28, 4);
                            }
                            board.addChoice(169, 56);
                            board.addChoice(30, 6);
                            currentPlayer.setCommand(0);
                            break l1;
                        }
                        case 13: {
                            // Cases 13 and 14 draw a card and show its text. A pay-or-draw card of
                            // rightDeck is applied at once, with rightDeck.resultValue as the
                            // argument of the state it returns.
                            subMode = leftDeck.drawNext();
                            CcMain.layoutText(leftDeck.getLabel(subMode));
                            break l1;
                        }
                        case 14: {
                            subMode = rightDeck.drawNext();
                            CcMain.layoutText(rightDeck.getLabel(subMode));
                            if (rightDeck.isPayOrDrawCard(subMode)) {
                                setStateAndRun(rightDeck.applyKind(currentPlayer, subMode), rightDeck.resultValue);
                            }
                            break l1;
                        }
                        case 15: {
                            board.clearChoices();
                            // Case 15: argument 0, used after three doubles, selects message 74;
                            // any other argument selects 75.
                            CcMain.layoutTextById(stateArg == 0 ? 74 : 75);
                            BoardView.playMidi(8);
                            break l1;
                        }
                        case 16: {
                            BoardView.playMidi(11);
                            board.clearChoices();
                            // Case 16 shows the auction seller's position square during an
                            // auction, otherwise the current player's square. The index is kept in
                            // subMode.
                            this.subMode = (auctionSeller != null ? auctionSeller : currentPlayer).getPosition();
                            Square cell1 = squares[subMode];
                            messageArgs[0] = currentPlayer.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                            messageArgs[2] = cell1.getDisplayName(currentPlayer);
                            if ((cell1.getType() == 9) && (ownsGroup = isGroupComplete(squares[subMode]))) {
                                CcMain.layoutText(LanguageLoader.messages[64] + "#" + LanguageLoader.messages[69]);
                                break l1;
                            }
                            CcMain.layoutTextById(64);
                            break l1;
                        }
                        case 17: {
                            messageArgs[0] = currentPlayer.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                            CcMain.layoutTextById(65);
                            break l1;
                        }
                        case 18: {
                            board.clearChoices();
                            // Case 18: without doubles, the third failed attempt reported by
                            // nextAttempt() forces payment state 25. Otherwise it shows message 81
                            // for doubles or 82.
                            if ((die1 != die2) && (currentPlayer.nextAttempt() == 3)) {
                                enterState(25);
                                break l1;
                            }
                            CcMain.layoutTextById(die1 == die2 ? 81 : 82);
                            break l1;
                        }
                        case 19: {
                            // Case 19, backward move. passedStart is preset so no start bonus is
                            // paid; subMode 1 sets bit 0, so advanceState() calls stepHeading(-1).
                            passedStart = true;
                            subMode = 1;
                            board.clearChoices();
                            break l1;
                        }
                        case 20: {
                            // Case 20, landing on a square with a charge. cell.calculateRent()
                            // computes the amount from stateArg and the dice total, and it is
                            // passed to setDebt() together with the square's owner. debt is
                            // then read back, and 0 ends the turn.
                            currentPlayer.setDebt(owner, cell.calculateRent(stateArg, die1 + die2));
                            if (currentPlayer.debt == 0) {
                                enterState(10);
                                break l1;
                            }
                            subMode = 0;
                            messageArgs[0] = currentPlayer.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                            // With no owner, the charge is shown only when coming straight from
                            // landing (state 9). subMode 1 then makes advanceState() wait for
                            // acknowledgement.
                            if (owner == null) {
                                if (previousState == 9) {
                                    messageArgs[2] = Square.formatMoney(currentPlayer.debt);
                                    CcMain.layoutTextById(72);
                                    subMode = 1;
                                }
                                break l1;
                            }
                            messageArgs[2] = owner.describe();
                            messageArgs[3] = LanguageLoader.messages[(14 + owner.level)];
                            messageArgs[4] = Square.formatMoney(currentPlayer.debt);
                            CcMain.layoutTextById(73);
                            break l1;
                        }
                        case 21: {
                            // Cases 21, 27 and 28 keep the board's selection when returning from a
                            // result message (26); any other entry resets it.
                            if (previousState != 26) {
                                board.resetBoard(0);
                            }
                            Square.addSquareChoices();
                            break l1;
                        }
                        case 22: {
                            board.clearChoices();
                            CcMain.layoutTextById(83);
                            break l1;
                        }
                        case 23: {
                            // Case 23 needs the square under the player to have an owner.
                            messageArgs[0] = owner.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + owner.level)];
                            CcMain.layoutTextById(76);
                            break l1;
                        }
                        case 25: {
                            // Case 25, forced payment of the messages[78] amount with no creditor.
                            currentPlayer.setDebt(null, Integer.parseInt(LanguageLoader.messages[78]));
                            currentPlayer.setInJail(false);
                            CcMain.layoutTextById(77);
                            break l1;
                        }
                        case 27: {
                            if (previousState != 26) {
                                board.resetBoard(0);
                            }
                            Square.addSquareChoices();
                            break l1;
                        }
                        case 28: {
                            int i2;
                            // Case 28 opens only if the player has a mortgaged square; otherwise
                            // it returns to stateArg at once.
                            for (i2 = 0; i2 < 40; i2++) {
                                Square cell1;
                                if (((cell1 = squares[i2]).owner == currentPlayer) && (cell1.mortgaged)) {
                                    break;
                                }
                            }
                            if (i2 < 40) {
                                if (previousState != 26) {
                                    board.resetBoard(0);
                                }
                                Square.addSquareChoices();
                                break l1;
                            }
                            board.resetBoard(0);
                            enterState(stateArg);
                            break l1;
                        }
                        case 30: {
                            // Case 30 shows the text of rightDeck label 11 with a choice (24) that
                            // draws from leftDeck instead. Paying (2) is offered when the budget
                            // covers the debt; otherwise mortgage and trade are offered.
                            CcMain.layoutText(rightDeck.getLabel(11));
                            board.addChoice(-109, 24);
                            if (currentPlayer.budget >= currentPlayer.debt) {
                                view = board;
                                pending = 184;
                                pendingArg = 2;
                                break l2;
                            }
                            if (countUnmortgagedCells(currentPlayer) > 0) {
                                board.addChoice(27, 3);
                            }
                            if (countCellsOf(currentPlayer) > 0) {
                                view = board;
                                pending = 28;
                                pendingArg = 4;
                                break l2;
                            }
                            break l1;
                        }
                        case 31: {
                            // Case 31: the current player collects stateArg from each other
                            // player. The break falls into the rotation below, which picks the
                            // first debtor.
                            debtAmount = stateArg;
                            collector = currentPlayer;
                            break;
                        }
                        case 32: {
                            // Case 32 moves on to the next debtor.
                            break;
                        }
                        case 33: {
                            // Case 33 re-checks the same debtor after they have mortgaged or
                            // traded.
                            break l3;
                        }
                        case 34: {
                            // Case 34 is the player view, opened on tab 3.
                            subMode = 3;
                            board.resetBoard(0);
                            selectedOffset = 0;
                            Square.showMenuOptions();
                            break l1;
                        }
                        case 35: {
                            // Case 35, auction start, selling the seller's position square. Each
                            // seated player's addBonus() receives minus its projectedFunds();
                            // addBonus(0) is later compared with highBid to decide who may still
                            // bid.
                            auctionSeller = currentPlayer;
                            savedPlayerIndex = currentIndex;
                            highBid = 0;
                            amount = 0;
                            highBidder = null;
                            for (int i2 = 0; i2 < 8; i2++) {
                                if (players[i2] != null) {
                                    players[i2].addBonus(-players[i2].projectedFunds());
                                }
                            }
                            enterState(36);
                            break l1;
                        }
                        case 36: {
                            // Case 36 counts players other than the high bidder whose addBonus(0)
                            // is above highBid. With none left the auction closes (37); otherwise
                            // the turn moves to the next such seat.
                            int i2 = 0;
                            for (int i3 = 0; i3 < 8; i3++) {
                                if ((players[i3] != null) && (!players[i3].bankrupt) && (players[i3].addBonus(0) > highBid) && (players[i3] != highBidder)) {
                                    i2++;
                                }
                            }
                            if (i2 == 0) {
                                enterState(37);
                                break l1;
                            }
                            // The search wraps from seat 7 to seat 0 and stops only on a seat that
                            // the count above included, so it ends whenever i2 > 0.
                            do {
                                currentIndex += 1;
                                if (currentIndex == 8) {
                                    currentIndex = 0;
                                }
                            }
                            while ((players[currentIndex] == null) || (players[currentIndex].bankrupt) || (players[currentIndex].addBonus(0) <= highBid) || (players[currentIndex] == highBidder));
                            if (currentIndex == -1) {
                                currentIndex = 7;
                            }
                            currentPlayer = players[currentIndex];
                            currentPlayer.reset();
                            messageArgs[0] = currentPlayer.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                            messageArgs[2] = squares[auctionSeller.getPosition()].getDisplayName(currentPlayer);
                            messageArgs[3] = Square.formatMoney(squares[auctionSeller.getPosition()].getPrice());
                            // After the first bid the choices are raise (26), pass (27, only with
                            // more than two eligible bidders) and withdraw (28). Before any bid
                            // they are bid and pass.
                            if (highBidder != null) {
                                board.addChoice(-114, 26);
                                if (i2 > 2) {
                                    board.addChoice(115, 27);
                                }
                                board.addChoice(116, 28);
                                messageArgs[4] = highBidder.describe();
                                messageArgs[5] = LanguageLoader.messages[(14 + highBidder.level)];
                                messageArgs[6] = Square.formatMoney(highBid);
                                CcMain.layoutTextById(118);
                                break l1;
                            }
                            board.addChoice(-113, 26);
                            board.addChoice(115, 27);
                            CcMain.layoutTextById(117);
                            break l1;
                        }
                        case 37: {
                            // Case 37 settles the auction. A winner who can pay loses highBid,
                            // gets the square and sees it through state 16, which returns via 39.
                            // A winner who cannot pay owes highBid and must mortgage.
                            if (highBidder != null) {
                                currentPlayer = highBidder;
                                Square cell1 = squares[auctionSeller.getPosition()];
                                if (currentPlayer.budget >= highBid) {
                                    currentPlayer.addFunds(-highBid);
                                    currentPlayer.setDebt(null, 0);
                                    cell1.owner = currentPlayer;
                                    setStateAndRun(16, 39);
                                } else {
                                    currentPlayer.reset();
                                    currentPlayer.setDebt(null, highBid);
                                    board.addChoice(-27, 3);
                                    messageArgs[0] = currentPlayer.describe();
                                    messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                                    messageArgs[2] = Square.formatMoney(highBid);
                                    messageArgs[3] = cell1.getDisplayName(currentPlayer);
                                    CcMain.layoutTextById(120);
                                }
                            } else {
                                // Without any bid the turn simply ends.
                                enterState(10);
                            }
                            amount = 0;
                            break l1;
                        }
                        case 38: {
                            // Case 38, bid entry; the value in amount is confirmed with id 26.
                            board.addChoice(-35, 26);
                            messageArgs[0] = currentPlayer.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                            messageArgs[2] = Square.formatAmount(currentPlayer.budget, true);
                            messageArgs[3] = Square.formatMoney(amount);
                            CcMain.layoutTextById(119);
                            break l1;
                        }
                        case 39: {
                            // Case 39 ends the auction, restoring the seller and seat index before
                            // entering auctionReturnState.
                            currentPlayer = auctionSeller;
                            currentIndex = savedPlayerIndex;
                            auctionSeller = null;
                            enterState(auctionReturnState);
                            break l1;
                        }
                        case 40: {
                            // Case 40, bankruptcy. Remaining cash goes to the creditor if there is
                            // one; otherwise clearTarget() is called on each deck whose isTarget()
                            // matches the player. Then setBankrupt(true) is called and message 121
                            // shown.
                            bankruptReturnState = stateArg;
                            bankruptPlayer = currentPlayer;
                            if (bankruptPlayer.creditor != null) {
                                bankruptPlayer.creditor.addFunds(bankruptPlayer.budget);
                                bankruptPlayer.addFunds(-bankruptPlayer.budget);
                            } else {
                                if (leftDeck.isTarget(bankruptPlayer)) {
                                    leftDeck.clearTarget();
                                }
                                if (rightDeck.isTarget(bankruptPlayer)) {
                                    rightDeck.clearTarget();
                                }
                            }
                            bankruptPlayer.setBankrupt(true);
                            messageArgs[0] = bankruptPlayer.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + bankruptPlayer.level)];
                            CcMain.layoutTextById(121);
                            break l1;
                        }
                        case 42: {
                            // Case 42, game over. The save is deleted and each score is set
                            // through addBonus(). Bankrupt players get bankruptOrder - 100 and a
                            // zero budget. Others get addBonus(-projectedFunds()), which also
                            // becomes their budget.
                            lastKey = 0;
                            CcMain.deleteSave();
                            board.clearChoices();
                            for (int i2 = 0; i2 < 8; i2++) {
                                Player2 card1;
                                if ((card1 = players[i2]) != null) {
                                    card1.resetBonus();
                                    if (card1.bankrupt) {
                                        card1.addBonus(card1.bankruptOrder - 100);
                                        card1.budget = 0;
                                        card1.setBankrupt(false);
                                    } else {
                                        card1.budget = card1.addBonus(-card1.projectedFunds());
                                    }
                                }
                            }
                            // Exchange sort by score, highest first, with empty seats moved to the
                            // end. Example: [null, A(5), B(9)] becomes [A, null, B], then [B,
                            // null, A], then [B, A, null].
                            for (int i2 = 0; i2 < 7; i2++) {
                                for (int i3 = i2 + 1; i3 < 8; i3++) {
                                    if (((players[i2] != null) && (players[i3] != null) && (players[i3].addBonus(0) > players[i2].addBonus(0))) || ((players[i2] == null) && (players[i3] != null))) {
                                        Player2 swap = players[i3];
                                        players[i3] = players[i2];
                                        players[i2] = swap;
                                    }
                                }
                            }
                            int i2 = 0;
                            int i3;
                            // Picks the winner message for the game mode; any other mode leaves
                            // message id 0.
                            switch (gameMode) {
                                case 50:
                                    i3 = 123;
                                    i2 = i3;
                                    break;
                                case 51:
                                    i3 = 162;
                                    i2 = i3;
                                    break;
                                case 52:
                                    i3 = 161;
                                    i2 = i3;
                                    break;
                                default:
                                    break;
                            }
                            // After the sort, seat 0 holds the highest score, so the message names
                            // that player.
                            messageArgs[0] = players[0].describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + players[0].level)];
                            CcMain.layoutTextById(i2);
                            currentPlayer = null;
                            BoardView.playMidi(12);
                            break l1;
                        }
                        case 43: {
                            // Case 43, trade setup. The saved argument comes back, both offer
                            // lists are emptied by a zero kind at index 0 and 64, and the player
                            // view opens on tab 4 to pick a partner.
                            board.resetScrollPos();
                            if (savedStateArg >= 0) {
                                stateArg = savedStateArg;
                                savedStateArg = -1;
                            }
                            board.resetBoard(0);
                            tradeConfirmed = false;
                            tradeOffers[0] = (tradeOffers[64] = 0);
                            subMode = 4;
                            selectedOffset = 0;
                            Square.showMenuOptions();
                            board.setTradeSide(false, true);
                            board.setTradeSide(true, true);
                            break l1;
                        }
                        case 44: {
                            if (savedStateArg >= 0) {
                                stateArg = savedStateArg;
                                savedStateArg = -1;
                            }
                            board.resetBoard(0);
                            // Case 44, trade screen. When the partner is the initiator's creditor,
                            // the partner's list must hold a kind 4 entry carrying the initiator's
                            // debt, before addTradeChoices() reads it to build the choices.
                            board.setTradeSide(board.isLeftSide(), true);
                            if (tradePartner == tradeInitiator.creditor) {
                                int i2;
                                // Scans the partner's list for an existing kind 4 entry or the
                                // terminator, and appends the entry only when it is missing.
                                for (i2 = 64; (tradeOffers[i2] != 0) && (tradeOffers[i2] != 4); i2 += 2)
                                    ;
                                if (tradeOffers[i2] == 0) {
                                    tradeOffers[i2] = 4;
                                    tradeOffers[(i2 + 1)] = tradeInitiator.debt;
                                    tradeOffers[(i2 + 2)] = 0;
                                }
                            }
                            Square.addTradeChoices(board.isLeftSide());
                            break l1;
                        }
                        case 45: {
                            // Case 45, money entry for the side being edited. A kind 3 entry with
                            // value 0 is appended if the list has none, and its value is shown.
                            board.resetBoard(0);
                            board.addChoice(-35, 39);
                            int i2;
                            // The left side's list starts at index 0 and the right side's at 64.
                            for (i2 = board.isLeftSide() ? 0 : 64; (tradeOffers[i2] != 0) && (tradeOffers[i2] != 3); i2 += 2)
                                ;
                            if (tradeOffers[i2] == 0) {
                                tradeOffers[i2] = 3;
                                tradeOffers[(i2 + 1)] = (tradeOffers[(i2 + 2)] = 0);
                            }
                            messageArgs[0] = Square.formatMoney(tradeOffers[(i2 + 1)]);
                            CcMain.layoutTextById(135);
                            break l1;
                        }
                        case 46: {
                            // Case 46, adding a square to an offer. The funds both sides would
                            // keep afterwards are computed.
                            board.resetBoard(0);
                            board.addChoice(-130, 39);
                            board.addChoice(57, 10);
                            // The player counters are reused here for the funds each side keeps after the trade.
                            humanCount = tradeInitiator.projectedFunds();
                            playerCount = tradePartner.projectedFunds();
                            for (int i2 = 0; tradeOffers[i2] != 0; i2 += 2) {
                                if (tradeOffers[i2] == 3) {
                                    humanCount -= tradeOffers[(i2 + 1)];
                                    playerCount += tradeOffers[(i2 + 1)];
                                }
                                // A mortgaged square costs its receiver getCostFor(10), matching
                                // applyOffers(). Example: the initiator offers 100 and a
                                // mortgaged square costing 55, so humanCount falls by 100 and
                                // playerCount rises by 100 - 55 = 45.
                                if ((tradeOffers[i2] == 1) && (squares[tradeOffers[(i2 + 1)]].mortgaged)) {
                                    playerCount -= squares[tradeOffers[(i2 + 1)]].getCostFor(10);
                                }
                            }
                            for (int i2 = 64; tradeOffers[i2] != 0; i2 += 2) {
                                if (tradeOffers[i2] == 3) {
                                    humanCount += tradeOffers[(i2 + 1)];
                                    playerCount -= tradeOffers[(i2 + 1)];
                                }
                                if ((tradeOffers[i2] == 1) && (squares[tradeOffers[(i2 + 1)]].mortgaged)) {
                                    humanCount -= squares[tradeOffers[(i2 + 1)]].getCostFor(10);
                                }
                            }
                            break l1;
                        }
                        case 47: {
                            // Case 47, removing a square from an offer.
                            board.resetBoard(0);
                            board.addChoice(-131, 39);
                            view = board;
                            pending = 57;
                            pendingArg = 10;
                            break l2;
                        }
                        case 48: {
                            // Case 48 hands the trade to the other side; the new current player is
                            // named first in message 139.
                            if (currentPlayer == tradeInitiator) {
                                messageArgs[0] = tradeInitiator.describe();
                                messageArgs[1] = LanguageLoader.messages[(14 + tradeInitiator.level)];
                                messageArgs[2] = tradePartner.describe();
                                messageArgs[3] = LanguageLoader.messages[(14 + tradePartner.level)];
                                CcMain.layoutTextById(139);
                                break l1;
                            }
                            messageArgs[0] = tradePartner.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + tradePartner.level)];
                            messageArgs[2] = tradeInitiator.describe();
                            messageArgs[3] = LanguageLoader.messages[(14 + tradeInitiator.level)];
                            CcMain.layoutTextById(139);
                            break l1;
                        }
                        case 49:
                        case 50: {
                            messageArgs[0] = tradeInitiator.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + tradeInitiator.level)];
                            messageArgs[2] = tradePartner.describe();
                            messageArgs[3] = LanguageLoader.messages[(14 + tradePartner.level)];
                            // Case 49 (the partner cancelled) uses message 140, and case 50 (the
                            // trade was applied) uses 141.
                            CcMain.layoutTextById(currentState == 49 ? 140 : 141);
                            break l1;
                        }
                        case 51: {
                            // Case 51, setup menu. The text is built from one fragment per
                            // available choice, joined with "##".
                            messageArgs[0] = "";
                            currentPlayer = null;
                            board.clearChoices();
                            // Starting the game (41) needs two players, at least one of them
                            // local.
                            if ((playerCount >= 2) && (humanCount > 0)) {
                                board.addChoice(24, 41);
                                messageArgs[0] = (new StringBuffer()).append(messageArgs[0]).append(LanguageLoader.messages[175]).toString();
                            }
                            if (playerCount < 8) {
                                if (humanCount > 0) {
                                    board.addChoice(9, 44);
                                    // != compares references, so only the literal set above counts
                                    // as empty, and any appended text gets a separator before the
                                    // next fragment.
                                    if (messageArgs[0] != "") {
                                        messageArgs[0] = (new StringBuffer()).append(messageArgs[0]).append("##").toString();
                                    }
                                    messageArgs[0] = (new StringBuffer()).append(messageArgs[0]).append(LanguageLoader.messages[177]).toString();
                                }
                                if (messageArgs[0] != "") {
                                    messageArgs[0] = (new StringBuffer()).append(messageArgs[0]).append("##").toString();
                                }
                                board.addChoice(25, 40);
                                messageArgs[0] = (new StringBuffer()).append(messageArgs[0]).append(LanguageLoader.messages[176]).toString();
                            }
                            if (playerCount > 0) {
                                board.addChoice(36, 42);
                                messageArgs[0] = new StringBuffer().append(messageArgs[0]).append("##").append(LanguageLoader.messages[178]).toString();
                            }
                            board.addChoice(34, 10);
                            CcMain.layoutText(messageArgs[0]);
                            break l1;
                        }
                        case 52: {
                            // Case 52, level choice for a new local player. Each level 0 to 9 not
                            // used by a seated player becomes choice id 100 + level.
                            messageArgs[0] = playerName;
                            CcMain.layoutTextById(13);
                            board.clearChoices();
                            int i2;
                            for (i2 = 0; i2 < 10; i2++) {
                                int free = 1;
                                for (int i4 = 0; i4 < 8; i4++) {
                                    if ((players[i4] != null) && (players[i4].level == i2)) {
                                        free = 0;
                                        break;
                                    }
                                }
                                if (free != 0) {
                                    board.addChoice(14 + i2, 100 + i2);
                                }
                            }
                            view = board;
                            pending = 34;
                            pendingArg = 10;
                            break l2;
                        }
                        case 53: {
                            board.clearChoices();
                            // Case 53 confirms the player just added in seat stateArg; local
                            // players also show their level name.
                            messageArgs[0] = players[stateArg].describe();
                            if (players[stateArg].isLocal()) {
                                messageArgs[1] = LanguageLoader.messages[(14 + players[stateArg].level)];
                                CcMain.layoutTextById(143);
                                break l1;
                            }
                            CcMain.layoutTextById(144);
                            break l1;
                        }
                        case 54: {
                            // Case 54, removal screen on tab 6.
                            board.resetScrollPos();
                            subMode = 6;
                            board.addChoice(-57, 10);
                            view = board;
                            pending = 58;
                            pendingArg = 45;
                            break l2;
                        }
                        case 55: {
                            board.clearChoices();
                            // Case 55 shows the removed player's name, left in playerName by
                            // advanceState().
                            messageArgs[0] = playerName;
                            CcMain.layoutTextById(59);
                            break l1;
                        }
                        case 56: {
                            // Case 56: after a trade, the initiator settles first. A negative
                            // budget becomes a debt of that size with no creditor, and only the
                            // mortgage choice is offered.
                            if (savedStateArg >= 0) {
                                stateArg = savedStateArg;
                                savedStateArg = -1;
                            }
                            if (tradeInitiator.budget < 0) {
                                currentPlayer = tradeInitiator;
                                board.addChoice(-27, 3);
                                messageArgs[0] = currentPlayer.describe();
                                messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                                messageArgs[2] = Square.formatMoney(-currentPlayer.budget);
                                CcMain.layoutTextById(147);
                                currentPlayer.setDebt(null, -currentPlayer.budget);
                                break l1;
                            }
                            int i2;
                            // Otherwise the first square the initiator received mortgaged is
                            // offered. The choices are unmortgage (46) if the budget covers
                            // getCostFor(8), else mortgage first (3), and keep it (47). highBid
                            // holds the square's index for advanceState(); with no such square the
                            // partner settles next (57).
                            for (i2 = 0; i2 < 40; i2++) {
                                if (((cell = squares[i2]).owner == tradeInitiator) && (cell.pendingTransfer)) {
                                    break;
                                }
                            }
                            if (i2 == 40) {
                                enterState(57);
                                break l1;
                            }
                            highBid = i2;
                            currentPlayer = tradeInitiator;
                            messageArgs[0] = tradeInitiator.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + tradeInitiator.level)];
                            messageArgs[2] = cell.getDisplayName(currentPlayer);
                            messageArgs[3] = Square.formatMoney(cell.getCostFor(8));
                            CcMain.layoutTextById(145);
                            BoardView view2;
                            int i3;
                            int i4;
                            if (tradeInitiator.budget >= cell.getCostFor(8)) {
                                view2 = board;
                                i3 = -10;
                                i4 = 46;
                            } else {
                                view2 = board;
                                i3 = -27;
                                i4 = 3;
                            }
                            view2.addChoice(i3, i4);
                            view = board;
                            pending = 11;
                            pendingArg = 47;
                            break l2;
                        }
                        case 57: {
                            if (savedStateArg >= 0) {
                                stateArg = savedStateArg;
                                savedStateArg = -1;
                            }
                            // Case 57 is the same settlement for the partner. When nothing is
                            // left, the initiator becomes current again and stateArg is entered.
                            if (tradePartner.budget < 0) {
                                currentPlayer = tradePartner;
                                board.addChoice(-27, 3);
                                messageArgs[0] = currentPlayer.describe();
                                messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                                messageArgs[2] = Square.formatMoney(-tradePartner.budget);
                                CcMain.layoutTextById(147);
                                tradePartner.setDebt(null, -tradePartner.budget);
                                break l1;
                            }
                            int i2;
                            for (i2 = 0; i2 < 40; i2++) {
                                if (((cell = squares[i2]).owner == tradePartner) && (cell.pendingTransfer)) {
                                    break;
                                }
                            }
                            if (i2 == 40) {
                                currentPlayer = tradeInitiator;
                                enterState(stateArg);
                                break l1;
                            }
                            highBid = i2;
                            currentPlayer = tradePartner;
                            messageArgs[0] = tradePartner.describe();
                            messageArgs[1] = LanguageLoader.messages[(14 + tradePartner.level)];
                            messageArgs[2] = cell.getDisplayName(currentPlayer);
                            messageArgs[3] = Square.formatMoney(cell.getCostFor(8));
                            CcMain.layoutTextById(145);
                            BoardView view2;
                            int i3;
                            int i4;
                            if (tradePartner.budget >= cell.getCostFor(8)) {
                                view2 = board;
                                i3 = -10;
                                i4 = 46;
                            } else {
                                view2 = board;
                                i3 = -27;
                                i4 = 3;
                            }
                            view2.addChoice(i3, i4);
                            view = board;
                            pending = 11;
                            pendingArg = 47;
                            break l2;
                        }
                        case 58: {
                            // Case 58 auctions a bankrupt player's squares one at a time, lowest
                            // index first. The mortgage is dropped and the player is moved onto
                            // the square so the auction sells it. auctionReturnState 58 brings
                            // each auction back here for the next square.
                            int i2 = 0;
                            while (i2 < 40) {
                                Square cell1;
                                if ((cell1 = squares[i2]).owner != bankruptPlayer) {
                                    i2++;
                                } else {
                                    cell1.mortgaged = false;
                                    currentPlayer = bankruptPlayer;
                                    currentPlayer.advancePosition(i2 - currentPlayer.getPosition());
                                    auctionReturnState = 58;
                                    enterState(35);
                                    break;
                                }
                            }
                            // With no squares left, the bankrupt player is current again and play
                            // continues at bankruptReturnState.
                            if (i2 == 40) {
                                currentPlayer = bankruptPlayer;
                                enterState(bankruptReturnState);
                            }
                            break l1;
                        }
                        case 59: {
                            // Case 59, intro text. Case 60 asks to resume or start new, case 61
                            // offers the game modes and case 62 asks for the game length.
                            BoardView.choicesHidden = false;
                            CcMain.layoutTextById(198);
                            requestRepaint();
                            break l1;
                        }
                        case 60: {
                            BoardView.choicesHidden = false;
                            CcMain.layoutTextById(153);
                            board.addChoice(-154, 48);
                            board.addChoice(155, 49);
                            BoardView.repaintMessage = true;
                            break l1;
                        }
                        case 61: {
                            CcMain.layoutTextById(156);
                            board.addChoice(-157, 50);
                            board.addChoice(158, 51);
                            board.addChoice(159, 52);
                            board.addChoice(34, 10);
                            BoardView.repaintMessage = true;
                            break l1;
                        }
                        case 62: {
                            board.addChoice(-35, 26);
                            messageArgs[0] = String.valueOf(amount);
                            CcMain.layoutTextById(160);
                            break l1;
                        }
                        case 63: {
                            // Case 63, payment animation. amount records the starting debt so
                            // advanceState() pauses on the first frame.
                            amount = currentPlayer.debt;
                            break l1;
                        }
                        case 64: {
                            CcMain.layoutTextById(164);
                            break l1;
                        }
                        case 65: {
                            BoardView.choicesHidden = false;
                            board.clearChoices();
                            // Case 65, about screen showing the application version.
                            messageArgs[0] = CcMain.appVersion;
                            CcMain.layoutTextById(166);
                            break l1;
                        }
                        case 66: {
                            BoardView.choicesHidden = false;
                            // Case 66, main menu. Continue (48) appears only when a saved record
                            // exists.
                            board.addChoice(-167, 54);
                            if (CcMain.recordExists()) {
                                board.addChoice(154, 48);
                            }
                            board.addChoice(165, 53);
                            board.addChoice(CcMain.soundEnabled ? 188 : 187, 61);
                            board.addChoice(168, 55);
                            BoardView.repaintMessage = true;
                            break l1;
                        }
                        case 67: {
                            // Case 67, quit confirmation with no (58) and yes (57).
                            CcMain.layoutTextById(170);
                            board.addChoice(-11, 58);
                            view = board;
                            pending = 10;
                            pendingArg = 57;
                            break l2;
                        }
                        case 68: {
                            CcMain.layoutTextById(173);
                            break l1;
                        }
                        case 69: {
                            board.clearChoices();
                            CcMain.layoutTextById(174);
                            break l1;
                        }
                        case 71: {
                            BoardView.requestRedraw();
                            lastKey = 0;
                            break l1;
                        }
                        case 74: {
                            // Case 74 handles bankruptcy in favour of a creditor, in steps kept in
                            // bankruptStep across re-entries.
                            if (savedStateArg >= 0) {
                                stateArg = savedStateArg;
                                savedStateArg = -1;
                            }
                            if (bankruptStep == 0) {
                                bankruptCursor = 39;
                                bankruptReturnState = stateArg;
                                bankruptPlayer = currentPlayer;
                                bankruptStep = 1;
                                int i2 = 0;
                                // Step 0 totals getCostFor(10) over every mortgaged square the
                                // creditor would receive. If that exceeds the creditor's
                                // projectedFunds(), the takeover is refused (step 2). If it
                                // exceeds the creditor's cash, the creditor is asked whether to go
                                // ahead (step 3). Otherwise step 1 runs at once.
                                for (int i3 = 0; i3 < 40; i3++) {
                                    Square cell1;
                                    if ((getCell(i3).owner == bankruptPlayer) && ((cell1 = getCell(i3)).owner == bankruptPlayer) && (cell1.mortgaged)) {
                                        i2 += cell1.getCostFor(10);
                                    }
                                }
                                if (i2 > bankruptPlayer.creditor.projectedFunds()) {
                                    CcMain.layoutTextById(190);
                                    stateArg = previousState;
                                    bankruptPlayer = null;
                                    bankruptStep = 2;
                                    break l1;
                                }
                                if (i2 > bankruptPlayer.creditor.budget) {
                                    stateArg = previousState;
                                    CcMain.layoutTextById(191);
                                    board.addChoice(-11, 58);
                                    board.addChoice(10, 57);
                                    currentPlayer = bankruptPlayer.creditor;
                                    bankruptStep = 3;
                                    break l1;
                                }
                            }
                            if (bankruptStep == 1) {
                                stateArg = bankruptReturnState;
                                currentPlayer = bankruptPlayer;
                                // Step 1 sells every building back at half price. A hotel (5)
                                // refunds half of getCostFor(7) and drops to four houses, taking
                                // four houses from the bank. Each house then refunds half of
                                // getCostFor(6) and returns to the bank. Example: hotel cost 150
                                // and house cost 100 give 75 + 4 * 50 = 275, with hotelsLeft up 1
                                // and housesLeft unchanged.
                                for (int i2 = 0; i2 < 40; i2++) {
                                    if (getCell(i2).owner == bankruptPlayer) {
                                        if (squares[i2].buildings == 5) {
                                            bankruptPlayer.addFunds(squares[i2].getCostFor(7) / 2);
                                            squares[i2].addBuildings(-1);
                                            hotelsLeft++;
                                            housesLeft -= 4;
                                        }
                                        bankruptPlayer.addFunds(squares[i2].getCostFor(6) / 2 * squares[i2].buildings);
                                        housesLeft += squares[i2].buildings;
                                        squares[i2].addBuildings(-squares[i2].buildings);
                                    }
                                }
                                // All cash passes to the creditor, and so does the holder of any
                                // deck whose isTarget() matches the bankrupt player.
                                bankruptPlayer.creditor.addFunds(bankruptPlayer.budget);
                                bankruptPlayer.addFunds(-bankruptPlayer.budget);
                                if (leftDeck.isTarget(bankruptPlayer)) {
                                    leftDeck.target = bankruptPlayer.creditor;
                                }
                                if (rightDeck.isTarget(bankruptPlayer)) {
                                    rightDeck.target = bankruptPlayer.creditor;
                                }
                            }
                            if ((bankruptStep == 1) || (bankruptStep == 5)) {
                                stateArg = bankruptReturnState;
                                currentPlayer = bankruptPlayer.creditor;
                                int y;
                                // Steps 1 and 5 scan squares downward from bankruptCursor.
                                // Unmortgaged squares pass to the creditor at once; the first
                                // mortgaged square stops the scan.
                                for (y = bankruptCursor; y >= 0; y--) {
                                    Square cell1;
                                    if ((cell1 = getCell(y)).owner == bankruptPlayer) {
                                        if (cell1.mortgaged) {
                                            cell1.pendingTransfer = true;
                                            int cost = cell1.getCostFor(10);
                                            // Screens opened from here must come back to 74.
                                            stateArg = currentState;
                                            // If the creditor's cash covers getCostFor(10), the
                                            // square passes, the cost is paid and step 4 waits for
                                            // an unmortgage choice, with highBid holding the
                                            // index.
                                            if (cost <= bankruptPlayer.creditor.budget) {
                                                cell1.owner = currentPlayer;
                                                currentPlayer.addFunds(-cost);
                                                highBid = y;
                                                messageArgs[0] = currentPlayer.describe();
                                                messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                                                messageArgs[2] = cell1.getDisplayName(currentPlayer);
                                                messageArgs[3] = Square.formatMoney(cell1.getCostFor(8));
                                                CcMain.layoutTextById(145);
                                                BoardView view2;
                                                int i2;
                                                int i3;
                                                if (currentPlayer.budget >= cell1.getCostFor(8)) {
                                                    view2 = board;
                                                    i2 = -10;
                                                    i3 = 46;
                                                } else {
                                                    view2 = board;
                                                    i2 = -27;
                                                    i3 = 3;
                                                }
                                                view2.addChoice(i2, i3);
                                                board.addChoice(11, 47);
                                                bankruptStep = 4;
                                                break;
                                            }
                                            // If the creditor cannot pay, it owes the cost and
                                            // message 147 shows. The square stays with the
                                            // bankrupt player until the scan reaches it again.
                                            messageArgs[0] = currentPlayer.describe();
                                            messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                                            messageArgs[2] = Square.formatMoney(cost);
                                            CcMain.layoutTextById(147);
                                            currentPlayer.setDebt(null, cost);
                                            break;
                                        }
                                        cell1.owner = bankruptPlayer.creditor;
                                        cell1.pendingTransfer = false;
                                    }
                                }
                                // A stopping square leaves y unchanged, so the next scan looks at
                                // it again; a square already taken now belongs to the creditor and
                                // is skipped. A value below 0 means every square is handled.
                                bankruptCursor = y;
                                if (0 > y) {
                                    bankruptStep = 6;
                                }
                            }
                            if (bankruptStep == 6) {
                                // Step 6 finishes, ending the game if only one active player
                                // remains. Otherwise the bankrupt player is current again, so
                                // entering bankruptReturnState diverts to 40 and the turn passes on.
                                bankruptPlayer.setBankrupt(true);
                                bankruptStep = 0;
                                currentPlayer = bankruptPlayer;
                                bankruptPlayer = null;
                                if (countActivePlayers() == 1) {
                                    enterState(42);
                                } else {
                                    enterState(bankruptReturnState);
                                }
                            }
                            break l1;
                        }
                        default:
                            break l1;
                    }
                    // Rotation for cases 31 and 32: the next occupied, non-bankrupt seat after
                    // currentIndex becomes current and owes debtAmount to the collector through
                    // setDebt().
                    board.clearChoices();
                    while (true) {
                        currentIndex++;
                        if (currentIndex == 8) {
                            currentIndex = 0;
                        }
                        if ((players[currentIndex] != null) && (!players[currentIndex].bankrupt)) {
                            currentPlayer = players[currentIndex];
                            currentPlayer.setDebt(collector, debtAmount);
                            break;
                        }
                    }
                }
                // Reaching the collector again means every other player has been asked, so the
                // collection ends along with the turn; the collector, made to owe itself by the
                // rotation, owes nothing.
                if (currentPlayer == collector) {
                    currentPlayer.setDebt(null, 0);
                    collector = null;
                    enterState(10);
                    break l1;
                }
                // A debtor who cannot pay at all goes bankrupt (40), returning to 32. One short of
                // cash is offered mortgage or trade with message 110. One who can pay goes through
                // the payment animation (63), which then moves on (32).
                if (mustGoBankrupt()) {
                    setStateAndRun(40, 32);
                } else if (currentPlayer.budget < debtAmount) {
                    if (countUnmortgagedCells(currentPlayer) > 0) {
                        board.addChoice(27, 3);
                    }
                    if (countCellsOf(null) < 40) {
                        board.addChoice(28, 4);
                    }
                    messageArgs[0] = currentPlayer.describe();
                    messageArgs[1] = LanguageLoader.messages[(14 + currentPlayer.level)];
                    messageArgs[2] = collector.describe();
                    messageArgs[3] = LanguageLoader.messages[(14 + collector.level)];
                    CcMain.layoutTextById(110);
                } else {
                    setStateAndRun(63, 32);
                }
                break l1;
            }
            // Branches that break to l2 add this one extra choice last.
            view.addChoice(pending, pendingArg);
        }
        // The handler runs only if no nested call changed currentState, and never for 40 or 10. A
        // bankrupt current player is diverted to 40, returning to 10.
        if ((state == currentState) && (currentPlayer != null) && (currentState != 40) && (currentState != 10)) {
            if (currentPlayer.bankrupt) {
                setStateAndRun(40, 10);
                return;
            }
            currentPlayer.handleEvent(state);
        }
    }

    /**
     * Marks a paint as pending and forces it to finish before returning, so the screen matches the
     * state just set.
     */
    private void requestRepaint() {
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Switches to a TextBox of at most 8 characters with an OK command and a cancel command.
     * commandAction() reads the answer.
     */
    private void showNameInput() {
        nameBox = new TextBox(LanguageLoader.messages[12], "", 8, 0);
        nameBox.addCommand(new Command(LanguageLoader.messages[35], Command.OK, 0));
        nameBox.addCommand(new Command(LanguageLoader.messages[34], Command.CANCEL, 0));
        display.setCurrent(nameBox);
        nameBox.setCommandListener(this);
    }

    /**
     * OK with a non-empty name continues to level choice (52); cancel or an empty name returns to
     * setup (51). Either way the canvas becomes current again and the TextBox is released.
     */
    public final void commandAction(Command command, Displayable displayable) {
        int state;
        switch (command.getCommandType()) {
            case Command.OK:
                playerName = nameBox.getString();
                if (playerName.length() != 0) {
                    state = 52;
                    break;
                }
                state = 51;
                break;
            default:
                state = 51;
                break;
        }
        enterState(state);
        // hideNotify() set paused while the TextBox covered the canvas, so it is cleared here.
        paused = false;
        display.setCurrent(this);
        nameBox.setCommandListener(null);
        nameBox = null;
    }

    /**
     * Nothing is drawn until initGame() has created board. The emulator calls this before it makes
     * the canvas current, so a repaint is only asked for here; serviceRepaints() would have no
     * screen yet.
     */
    public final void showNotify() {
        if (board != null) {
            BoardView.requestRedraw();
            repaint();
        }
    }

    public final void hideNotify() {
        // Music is stopped only when soundEnabled is set. The game then waits, paused, for a select
        // key.
        if (CcMain.soundEnabled) {
            BoardView.stopMusic();
        }
        paused = true;
    }

    /**
     * Game thread: initGame() runs first, then one frame per pass, about every 50 ms. Any
     * exception, including an interruption of the sleeps in advanceState(), ends only that frame.
     */
    public final void run() {
        initGame();
        long lastTime = System.currentTimeMillis();
        while (running) {
            try {
                if ((isShown()) && (!(paused))) {
                    long now;
                    // Only shown, unpaused time counts against timeLeft, because the pause branch
                    // resets the time base.
                    long elapsed = (now = System.currentTimeMillis()) - lastTime;
                    lastTime = now;
                    if (timeLeft > 0L) {
                        timeLeft -= elapsed;
                    }
                    if ((currentPlayer != null) && (currentPlayer.isLocal())) {
                        // chooseAction() result # toasts the amount owed, when there is one, and
                        // * the player's money; reset() then clears the request.
                        switch (currentPlayer.chooseAction()) {
                            case KEY_POUND:
                                if (currentPlayer.debt != 0) {
                                    board.showToast(new StringBuffer().append(LanguageLoader.messages[80]).append(" ")
                                            .append(Square.formatMoney(currentPlayer.debt)).toString());
                                    currentPlayer.reset();
                                }
                                break;
                            case KEY_STAR:
                                board.showToast(new StringBuffer().append(LanguageLoader.messages[79]).append(" ")
                                        .append(Square.formatCurrentMoney()).toString());
                                currentPlayer.reset();
                                break;
                            default:
                                break;
                        }
                    }
                    int choiceId = advanceState();
                    long frameEnd = System.currentTimeMillis() + 50L;
                    if (running) {
                        // Once a choice id (anything but -1) has been acted on, every seated
                        // player is reset.
                        if (choiceId != -1) {
                            for (int i = 0; i < 8; i++) {
                                if (players[i] != null) {
                                    players[i].reset();
                                }
                            }
                        }
                        // During movement (7 and 19) the repaint depends on subMode. With 0 or 1,
                        // as set by enterState(), both sides are 0 and the repaint runs.
                        if ((currentState != 19) && (currentState != 7) || ((subMode >> 8) == ((subMode & 0xFF) / 2))) {
                            requestRepaint();
                        }
                        if (currentPlayer != null) {
                            currentPlayer.flushPending();
                        }
                        // Sleeps out the rest of the frame, at least 20 ms, unless a paint is
                        // still pending.
                        if (!(repaintPending)) {
                            synchronized (this) {
                                Thread.sleep(Math.max(frameEnd - System.currentTimeMillis(), 20L));
                            }
                        }
                    }
                } else {
                    // While hidden or paused, it repaints ten times a second.
                    requestRepaint();
                    Thread.sleep(100L);
                    lastTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
            }
            Thread.yield();
        }
    }

    /**
     * Runs one frame of the state machine: it reads input for currentState and enters the next
     * state. It returns the choice id acted on, or -1. sidePlayer and base pick the side being
     * edited: the initiator's list at 0 on the left, the partner's at 64 on the right. States 4
     * and 17 break out of the switch to the shared tail at the end.
     */
    private int advanceState() throws InterruptedException {
        int result = -1;
        Player2 sidePlayer = board.isLeftSide() ? tradeInitiator : tradePartner;
        int base = board.isLeftSide() ? 0 : 64;
        switch (currentState) {
            case 2: {
                // Case 2 frees image cache slot 26, then makes the first occupied seat current.
                // State 4 with argument 0 then advances from that seat.
                BoardView.imageCache[26] = null;
                int index = 0;
                while (true) {
                    this.currentIndex = index;
                    if (players[currentIndex] != null) {
                        break;
                    }
                    index = currentIndex + 1;
                }
                currentPlayer = players[currentIndex];
                setStateAndRun(4, 0);
                return result;
            }
            case 3: {
                int key = board.processKey(currentPlayer.chooseAction());
                int turnKey = board.handleBoardKey(key);
                // Key 50 or -5 confirms the highlighted choice, but only while
                // BoardView.choicesHidden is false. The same test appears in every menu state.
                if ((!BoardView.choicesHidden) && ((turnKey == 50) || (turnKey == -5))) {
                    switch (result = board.getSelectedId()) {
                        case 0:
                            // Rolling returns to 18 for an inJail player and to 6, the move,
                            // otherwise.
                            setStateAndRun(5, currentPlayer.inJail ? 18 : 6);
                            BoardView.playMidi(5);
                            break;
                        // Id 1 calls clearTarget() on whichever deck's isTarget() matches, then
                        // setInJail(false), and pauses in 22 before the menu returns.
                        case 1:
                            (leftDeck.isTarget(currentPlayer) ? leftDeck : rightDeck).clearTarget();
                            currentPlayer.setInJail(false);
                            enterState(22);
                            break;
                        case 2:
                            // Id 2 pays the messages[78] amount through the payment animation,
                            // which then goes to 22.
                            currentPlayer.setInJail(false);
                            currentPlayer.setDebt(null, Integer.parseInt(LanguageLoader.messages[78]));
                            setStateAndRun(63, 22);
                            break;
                        case 3:
                            setStateAndRun(21, 3);
                            break;
                        case 4:
                            setStateAndRun(43, 3);
                            break;
                        case 5:
                            setStateAndRun(27, 3);
                            break;
                        case 6:
                            setStateAndRun(34, 3);
                            break;
                        case 23:
                            setStateAndRun(28, 3);
                            break;
                        case 56:
                            setStateAndRun(67, currentState);
                            break;
                        case 61:
                            CcMain.soundEnabled = !CcMain.soundEnabled;
                            CcMain.saveFlag();
                            // Re-entering state 3 rebuilds the choices with the new sound label,
                            // and selectChoice() keeps the cursor on the toggle.
                            enterState(currentState);
                            board.selectChoice(61);
                            break;
                        default:
                            break;
                    }
                    if (result != 0) {
                        BoardView.playMidi(6);
                        return result;
                    }
                }
                return result;
            }
            case 4: {
                // Case 4: in timed mode an expired clock ends the game instead of starting the
                // turn.
                if ((gameMode == 52) && (timeLeft <= 0L)) {
                    enterState(42);
                    return result;
                }
                // Saves once per turn: argument 0 marks a fresh turn and is changed to 1 before
                // saving.
                if (stateArg == 0) {
                    stateArg = 1;
                    CcMain.saveState(this);
                }
                break;
            }
            case 5: {
                // Case 5: the first ready frame rolls. The next frame waits 2 s with the dice
                // visible; then the third doubles of the turn go to 15, and any other roll goes to
                // stateArg (6 or 18).
                if (die1 == -1) {
                    if (currentPlayer.isReady()) {
                        die1 = board.nextPositiveRandom() % 6 + 1;
                        die2 = board.nextPositiveRandom() % 6 + 1;
                    }
                    return result;
                }
                Thread.sleep(2000L);
                if ((die1 == die2) && (++doublesCount == 3)) {
                    setStateAndRun(15, 0);
                    return result;
                }
                setStateAndRun(stateArg, 0);
                return result;
            }
            case 6: {
                enterState(7);
                return result;
            }
            case 7:
            case 19: {
                // Cases 7 and 19 call stepHeading(1) or stepHeading(-1), chosen by bit 0 of
                // subMode, up to 38 times a frame. They stop when getHeading() equals
                // cellPixelOffset() of the position. On arrival they pause 2 s and land (9).
                if (currentPlayer.getHeading() == cellPixelOffset(currentPlayer.getPosition())) {
                    BoardView.stopMusic();
                    Thread.sleep(2000L);
                    enterState(9);
                    return result;
                }
                for (int i2 = 0; i2 < 38; i2++) {
                    currentPlayer.stepHeading((subMode & 0x1) == 0 ? 1 : -1);
                    // Reaching heading 38 with passedStart false interrupts the move for the start
                    // bonus (8).
                    if ((!(passedStart)) && (currentPlayer.getHeading() == 38)) {
                        BoardView.stopMusic();
                        enterState(8);
                        BoardView.playMidi(7);
                        return result;
                    }
                    if (currentPlayer.getHeading() == cellPixelOffset(currentPlayer.getPosition())) {
                        return result;
                    }
                }
                return result;
            }
            case 8: {
                Thread.sleep(2000L);
                // Setting currentState directly resumes the move without enterState(7), which
                // would reset passedStart and subMode.
                currentState = 7;
                return result;
            }
            case 9: {
                Square cell = squares[currentPlayer.getPosition()];
                // landAction() returns the next state, and the square's stage becomes its
                // argument.
                setStateAndRun(cell.landAction(currentPlayer), cell.stage);
                return result;
            }
            case 10: {
                // Case 10: doubles give another roll (17) unless the player went bankrupt;
                // otherwise the next player's turn starts.
                if ((die1 == die2) && (!(currentPlayer.bankrupt))) {
                    enterState(17);
                    return result;
                }
                setStateAndRun(4, 0);
                return result;
            }
            case 11: {
                int action = board.handleAction(currentPlayer);
                int key = board.processKey(action);
                if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                    // Case 11: every choice except buying plays the select sound here; buying
                    // plays its own sound in state 16.
                    if ((result = board.getSelectedId()) != 7) {
                        BoardView.playMidi(6);
                    }
                    GameCanvas canvas1;
                    int state;
                    int arg;
                    switch (result) {
                        case 3:
                            canvas1 = this;
                            state = 21;
                            arg = 11;
                            break;
                        case 4:
                            canvas1 = this;
                            state = 43;
                            arg = 11;
                            break;
                        case 7:
                            // Buying pays getPrice(), takes the square, shows it and then ends the
                            // turn (10).
                            currentPlayer.addFunds(-squares[currentPlayer.getPosition()].getPrice());
                            squares[currentPlayer.getPosition()].owner = currentPlayer;
                            canvas1 = this;
                            state = 16;
                            arg = 10;
                            break;
                        case 8:
                            // Declining auctions the square, returning to 10.
                            auctionReturnState = 10;
                            enterState(35);
                            return result;
                        default:
                            return result;
                    }
                    canvas1.setStateAndRun(state, arg);
                }
                return result;
            }
            case 12:
            case 24: {
                int key = board.processKey(currentPlayer.chooseAction());
                int turnKey = board.handleBoardKey(key);
                if ((!BoardView.choicesHidden) && ((turnKey == 50) || (turnKey == -5))) {
                    BoardView.playMidi(6);
                    GameCanvas canvas1;
                    int state;
                    switch (result = board.getSelectedId()) {
                        case 3:
                            canvas1 = this;
                            state = 21;
                            break;
                        case 4:
                            canvas1 = this;
                            state = 43;
                            break;
                        case 6:
                            canvas1 = this;
                            state = 34;
                            break;
                        case 9:
                            // Cases 12 and 24: paying goes through the payment animation, then to
                            // 10 or 6 as in enterState(). The other choices return to this state.
                            setStateAndRun(63, currentState == 12 ? 10 : 6);
                            return result;
                        case 56:
                            canvas1 = this;
                            state = 67;
                            break;
                        default:
                            return result;
                    }
                    canvas1.setStateAndRun(state, currentState);
                }
                return result;
            }
            case 13: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    // Cases 13 and 14: once the card is acknowledged, applyKind() gives the next
                    // state and resultValue its argument.
                    setStateAndRun(leftDeck.applyKind(currentPlayer, subMode), leftDeck.resultValue);
                }
                return result;
            }
            case 14: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    setStateAndRun(rightDeck.applyKind(currentPlayer, subMode), rightDeck.resultValue);
                }
                return result;
            }
            case 15: {
                Thread.sleep(2000L);
                // Case 15: after 2 s, setInJail(true) runs and the turn passes.
                currentPlayer.setInJail(true);
                setStateAndRun(4, 0);
                return result;
            }
            case 16: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    enterState(stateArg);
                }
                return result;
            }
            case 17:
                break;
            case 18: {
                Thread.sleep(2000L);
                // Case 18: doubles move the player by the total. die2 is zeroed so state 10 sees
                // unequal dice and grants no extra roll. Example: 3 and 3 become die1 6, die2 0.
                if (die1 == die2) {
                    currentPlayer.setInJail(false);
                    die1 += die2;
                    die2 = 0;
                    enterState(6);
                    return result;
                }
                enterState(10);
                return result;
            }
            case 20:
            case 25: {
                board.handleAction(currentPlayer);
                // Cases 20 and 25 continue once acknowledged, or at once for 20 with subMode 0 and
                // no creditor. The player then goes bankrupt, pays through 63, or sees message 64
                // followed by debt menu 12 or 24.
                if ((currentPlayer.isReady()) || ((currentState == 20) && (subMode == 0) && (currentPlayer.creditor == null))) {
                    if (mustGoBankrupt()) {
                        setStateAndRun(40, 10);
                    } else if (currentPlayer.budget >= currentPlayer.debt) {
                        setStateAndRun(63, currentState == 20 ? 10 : 6);
                    } else {
                        setStateAndRun(64, currentState == 20 ? 12 : 24);
                    }
                }
                return result;
            }
            case 21: {
                int key = board.processKey(currentPlayer.chooseAction());
                // Case 21, the sell and mortgage screen (mode 1). Mortgaging pays half of
                // getPrice(); houses and hotels sell for half of getCostFor(6) and getCostFor(7).
                int action = board.handleCellKey(key, currentPlayer, 1);
                if ((!BoardView.choicesHidden) && ((action == 50) || (action == -5))) {
                    BoardView.playMidi(6);
                    result = board.getSelectedId();
                    int oldFunds = currentPlayer.budget;
                    int cellIndex = board.getSelectedCell(currentPlayer, 1);
                    int count = 0;
                    int extra = 0;
                    Square cell = squares[cellIndex];
                    switch (result) {
                        case 10:
                            board.resetBoard(0);
                            enterState(stateArg);
                            break;
                        case 11:
                            cell.mortgaged = true;
                            currentPlayer.addFunds(cell.getPrice() / 2);
                            break;
                        // Id 12 sells a single house back to the bank.
                        case 12:
                            cell.addBuildings(-1);
                            housesLeft += 1;
                            count++;
                            currentPlayer.addFunds(cell.getCostFor(6) / 2);
                            break;
                        // Id 13 sells all houses on every square of the group.
                        case 13:
                            for (int i4 = 0; i4 < 40; i4++) {
                                if (squares[i4].getGroup() == cell.getGroup()) {
                                    currentPlayer.addFunds(squares[i4].getCostFor(6) / 2 * squares[i4].buildings);
                                    housesLeft += squares[i4].buildings;
                                    count += squares[i4].buildings;
                                    squares[i4].addBuildings(-squares[i4].buildings);
                                }
                            }
                            break;
                        // Id 14 turns a hotel back into four houses: the hotel returns to the bank
                        // and four houses leave it.
                        case 14:
                            cell.addBuildings(-1);
                            hotelsLeft += 1;
                            extra++;
                            housesLeft -= 4;
                            currentPlayer.addFunds(cell.getCostFor(7) / 2);
                            break;
                        case 15:
                            for (int i4 = 0; i4 < 40; i4++) {
                                if ((squares[i4].getGroup() == cell.getGroup()) && (squares[i4].buildings == 5)) {
                                    currentPlayer.addFunds(squares[i4].getCostFor(7) / 2);
                                    squares[i4].addBuildings(-1);
                                    hotelsLeft += 1;
                                    extra++;
                                    housesLeft -= 4;
                                }
                            }
                            break;
                        // Id 16 clears the whole group. Example: squares with 5 and 3 buildings
                        // give extra 1 and count 7, with hotelsLeft up 1 and housesLeft up 3
                        // (minus 4 and plus 4 for the hotel, then plus 3).
                        case 16:
                            for (int i4 = 0; i4 < 40; i4++) {
                                if (squares[i4].getGroup() == cell.getGroup()) {
                                    if (squares[i4].buildings == 5) {
                                        currentPlayer.addFunds(squares[i4].getCostFor(7) / 2);
                                        squares[i4].addBuildings(-1);
                                        hotelsLeft += 1;
                                        extra++;
                                        housesLeft -= 4;
                                    }
                                    currentPlayer.addFunds(squares[i4].getCostFor(6) / 2 * squares[i4].buildings);
                                    housesLeft += squares[i4].buildings;
                                    count += squares[i4].buildings;
                                    squares[i4].addBuildings(-squares[i4].buildings);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Any action except back rebuilds the choices and the list, then reports the
                    // hotels (extra) and houses (count) sold and the money gained. It uses message
                    // 90, 85 or 106 and shows the result in state 26.
                    if ((result != -1) && (result != 10)) {
                        Square.addSquareChoices();
                        board.refreshLayout(cell, currentPlayer, 1);
                        if (extra != 0) {
                            messageArgs[0] = String.valueOf(extra);
                            messageArgs[1] = LanguageLoader.messages[(extra == 1 ? 88 : 89)];
                            if (count != 0) {
                                messageArgs[2] = String.valueOf(count);
                                messageArgs[3] = LanguageLoader.messages[(count == 1 ? 86 : 87)];
                                messageArgs[4] = Square.formatMoney(currentPlayer.budget - oldFunds);
                                messageArgs[5] = Square.formatCurrentMoney();
                                CcMain.layoutTextById(90);
                            } else {
                                messageArgs[2] = Square.formatMoney(currentPlayer.budget - oldFunds);
                                messageArgs[3] = Square.formatCurrentMoney();
                                CcMain.layoutTextById(85);
                            }
                        } else if (count != 0) {
                            messageArgs[0] = String.valueOf(count);
                            messageArgs[1] = LanguageLoader.messages[(count == 1 ? 86 : 87)];
                            messageArgs[2] = Square.formatMoney(currentPlayer.budget - oldFunds);
                            messageArgs[3] = Square.formatCurrentMoney();
                            CcMain.layoutTextById(85);
                        } else {
                            messageArgs[0] = Square.formatMoney(currentPlayer.budget - oldFunds);
                            messageArgs[1] = Square.formatCurrentMoney();
                            CcMain.layoutTextById(106);
                        }
                        // subMode keeps this screen's argument while 26 holds 21 as its return, so
                        // 26 re-enters 21 with the same argument.
                        subMode = stateArg;
                        setStateAndRun(26, currentState);
                        return result;
                    }
                }
                return result;
            }
            case 22: {
                Thread.sleep(2000L);
                enterState(3);
                return result;
            }
            case 23: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    enterState(10);
                }
                return result;
            }
            case 26: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    setStateAndRun(stateArg, subMode);
                }
                return result;
            }
            case 27: {
                // Case 27, the build and unmortgage screen (mode 2). Prices are getCostFor(9) to
                // unmortgage, getCostFor(6) per house and getCostFor(7) per hotel.
                int key = board.processKey(currentPlayer.chooseAction());
                int action = board.handleCellKey(key, currentPlayer, 2);
                if ((!BoardView.choicesHidden) && ((action == 50) || (action == -5))) {
                    BoardView.playMidi(6);
                    result = board.getSelectedId();
                    int oldFunds = currentPlayer.budget;
                    int cellIndex = board.getSelectedCell(currentPlayer, 2);
                    int count = 0;
                    int extra = 0;
                    Square cell = squares[cellIndex];
                    switch (result) {
                        case 10:
                            board.resetBoard(0);
                            enterState(stateArg);
                            break;
                        case 17:
                            cell.mortgaged = false;
                            currentPlayer.addFunds(-cell.getCostFor(9));
                            break;
                        case 18:
                            cell.addBuildings(1);
                            housesLeft -= 1;
                            count++;
                            currentPlayer.addFunds(-cell.getCostFor(6));
                            break;
                        // Id 19 adds one house to each square of the group that has fewer than 4.
                        case 19:
                            for (int i4 = 0; i4 < 40; i4++) {
                                if ((squares[i4].getGroup() == cell.getGroup()) && (squares[i4].buildings < 4)) {
                                    squares[i4].addBuildings(1);
                                    housesLeft -= 1;
                                    count++;
                                    currentPlayer.addFunds(-squares[i4].getCostFor(6));
                                }
                            }
                            break;
                        // Id 20 fills every square of the group up to 4 houses.
                        case 20:
                            for (int i4 = 0; i4 < 40; i4++) {
                                if (squares[i4].getGroup() == cell.getGroup()) {
                                    while (squares[i4].buildings < 4) {
                                        squares[i4].addBuildings(1);
                                        housesLeft -= 1;
                                        count++;
                                        currentPlayer.addFunds(-squares[i4].getCostFor(6));
                                    }
                                }
                            }
                            break;
                        // Id 21 builds a hotel, which uses one hotel and returns its four houses
                        // to the bank.
                        case 21:
                            cell.addBuildings(1);
                            hotelsLeft -= 1;
                            housesLeft += 4;
                            extra++;
                            currentPlayer.addFunds(-cell.getCostFor(7));
                            break;
                        // Id 22 turns every square of the group below 5 into a hotel, buying
                        // missing houses first. Example: a square with 2 houses buys 2 (housesLeft
                        // -2), then the hotel returns 4, for net housesLeft +2 and hotelsLeft -1.
                        case 22:
                            for (int i4 = 0; i4 < 40; i4++) {
                                if ((squares[i4].getGroup() == cell.getGroup()) && (squares[i4].buildings < 5)) {
                                    while (squares[i4].buildings < 4) {
                                        squares[i4].addBuildings(1);
                                        housesLeft -= 1;
                                        count++;
                                        currentPlayer.addFunds(-squares[i4].getCostFor(6));
                                    }
                                    squares[i4].addBuildings(1);
                                    hotelsLeft -= 1;
                                    housesLeft += 4;
                                    extra++;
                                    currentPlayer.addFunds(-squares[i4].getCostFor(7));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if ((result != -1) && (result != 10)) {
                        Square.addSquareChoices();
                        board.refreshLayout(cell, currentPlayer, 1);
                        if (extra != 0) {
                            messageArgs[0] = String.valueOf(extra);
                            messageArgs[1] = LanguageLoader.messages[(extra == 1 ? 88 : 89)];
                            if (count != 0) {
                                messageArgs[2] = String.valueOf(count);
                                messageArgs[3] = LanguageLoader.messages[(count == 1 ? 86 : 87)];
                                messageArgs[4] = Square.formatMoney(oldFunds - currentPlayer.budget);
                                messageArgs[5] = Square.formatCurrentMoney();
                                CcMain.layoutTextById(104);
                            } else {
                                messageArgs[2] = Square.formatMoney(oldFunds - currentPlayer.budget);
                                messageArgs[3] = Square.formatCurrentMoney();
                                CcMain.layoutTextById(103);
                            }
                        } else if (count != 0) {
                            messageArgs[0] = String.valueOf(count);
                            messageArgs[1] = LanguageLoader.messages[(count == 1 ? 86 : 87)];
                            messageArgs[2] = Square.formatMoney(oldFunds - currentPlayer.budget);
                            messageArgs[3] = Square.formatCurrentMoney();
                            CcMain.layoutTextById(103);
                        } else {
                            messageArgs[0] = Square.formatMoney(oldFunds - currentPlayer.budget);
                            messageArgs[1] = Square.formatCurrentMoney();
                            CcMain.layoutTextById(105);
                        }
                        subMode = stateArg;
                        setStateAndRun(26, currentState);
                        return result;
                    }
                }
                return result;
            }
            case 28: {
                // Case 28, the unmortgage-only screen (mode 6).
                int key = board.processKey(currentPlayer.chooseAction());
                int action = board.handleCellKey(key, currentPlayer, 6);
                if ((!BoardView.choicesHidden) && ((action == 50) || (action == -5))) {
                    BoardView.playMidi(6);
                    result = board.getSelectedId();
                    int oldFunds = currentPlayer.budget;
                    int cellIndex = board.getSelectedCell(currentPlayer, 6);
                    Square cell = squares[cellIndex];
                    switch (result) {
                        case 10:
                            board.resetBoard(0);
                            enterState(stateArg);
                            break;
                        case 17:
                            cell.mortgaged = false;
                            currentPlayer.addFunds(-cell.getCostFor(9));
                            messageArgs[0] = Square.formatMoney(oldFunds - currentPlayer.budget);
                            messageArgs[1] = Square.formatCurrentMoney();
                            CcMain.layoutTextById(-105);
                            subMode = stateArg;
                            setStateAndRun(26, currentState);
                            break;
                        default:
                            break;
                    }
                    if ((result != -1) && (result != 10)) {
                        Square.addSquareChoices();
                        board.refreshLayout(cell, currentPlayer, 1);
                        return result;
                    }
                }
                return result;
            }
            case 29: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    setStateAndRun(20, stateArg);
                }
                return result;
            }
            case 30: {
                int action = board.handleAction(currentPlayer);
                int key = board.processKey(action);
                if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                    BoardView.playMidi(6);
                    GameCanvas canvas1;
                    int state;
                    int arg;
                    // Case 30: paying (2) animates, then ends the turn. Mortgage and trade return
                    // to 30, and 24 draws from leftDeck instead.
                    switch (result = board.getSelectedId()) {
                        case 2:
                            canvas1 = this;
                            state = 63;
                            arg = 10;
                            break;
                        case 3:
                            canvas1 = this;
                            state = 21;
                            arg = 30;
                            break;
                        case 4:
                            canvas1 = this;
                            state = 43;
                            arg = 30;
                            break;
                        case 24:
                            currentPlayer.setDebt(null, 0);
                            enterState(13);
                            return result;
                        default:
                            return result;
                    }
                    canvas1.setStateAndRun(state, arg);
                }
                return result;
            }
            case 31:
            case 32:
            case 33: {
                int key = board.processKey(currentPlayer.chooseAction());
                if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                    BoardView.playMidi(6);
                    GameCanvas canvas1;
                    int state;
                    switch (result = board.getSelectedId()) {
                        case 3:
                            canvas1 = this;
                            state = 21;
                            break;
                        case 4:
                            canvas1 = this;
                            state = 43;
                            break;
                        default:
                            return result;
                    }
                    // Cases 31 to 33: mortgage and trade return to 33, which re-checks the same
                    // debtor.
                    canvas1.setStateAndRun(state, 33);
                }
                return result;
            }
            case 34:
            case 43: {
                int key = board.processKey(currentPlayer.chooseAction());
                int action;
                // Cases 34 and 43: in trade setup, nav key result 56 starts the trade with the
                // highlighted player.
                if (((action = board.handleNavKey(key, subMode, currentPlayer)) == 56) && (currentState == 43)) {
                    tradeInitiator = currentPlayer;
                    tradePartner = board.getViewedPlayer(currentPlayer, subMode);
                    enterState(44);
                    return result;
                }
                if ((!BoardView.choicesHidden) && ((action == 50) || (action == -5))) {
                    BoardView.playMidi(6);
                    result = board.getSelectedId();
                    // selectedPlayer is updated before the choice is acted on.
                    selectViewedPlayer();
                    GameCanvas canvas1;
                    int state;
                    switch (result) {
                        case 6:
                            // Viewing another player from here saves stateArg, because 34 receives
                            // this state as its argument.
                            savedStateArg = stateArg;
                            setStateAndRun(34, currentState);
                            return result;
                        case 10:
                            canvas1 = this;
                            state = stateArg;
                            break;
                        case 23:
                            subMode = 5;
                            Square.showMenuOptions();
                            return result;
                        case 25:
                            subMode = 1;
                            Square.showMenuOptions();
                            return result;
                        case 29:
                            tradeInitiator = currentPlayer;
                            tradePartner = board.getViewedPlayer(currentPlayer, subMode);
                            canvas1 = this;
                            state = 44;
                            break;
                        case 30:
                            subMode = 3;
                            Square.showMenuOptions();
                            return result;
                        case 31:
                            subMode = 2;
                            Square.showMenuOptions();
                            return result;
                        case 32:
                            subMode = 4;
                            Square.showMenuOptions();
                            return result;
                        case 33:
                            subMode = 0;
                            Square.showMenuOptions();
                            return result;
                        case 59:
                            subMode = 7;
                            Square.showMenuOptions();
                            return result;
                        default:
                            return result;
                    }
                    canvas1.enterState(state);
                }
                return result;
            }
            case 35:
            case 36: {
                int action = board.handleAction(currentPlayer);
                int key = board.processKey(action);
                if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                    BoardView.playMidi(6);
                    GameCanvas canvas1;
                    switch (result = board.getSelectedId()) {
                        case 26:
                            // Cases 35 and 36: bidding starts one above highBid in state 38.
                            // Passing and withdrawing (resetBonus()) move on to the next bidder.
                            amount = highBid + 1;
                            enterState(38);
                            currentPlayer.reset();
                            return result;
                        case 27:
                            canvas1 = this;
                            break;
                        case 28:
                            currentPlayer.resetBonus();
                            canvas1 = this;
                            break;
                        default:
                            return result;
                    }
                    canvas1.enterState(36);
                }
                return result;
            }
            case 37: {
                int action = board.handleAction(currentPlayer);
                int key;
                switch (key = board.processKey(action)) {
                    case -5:
                    case 50:
                        BoardView.playMidi(6);
                        // Case 37: the unpaid winner is sent to mortgage, returning to 37 to try
                        // again.
                        setStateAndRun(21, 37);
                        return result;
                    default:
                        return result;
                }
            }
            case 38: {
                int action = board.handleAction(currentPlayer);
                int key;
                GameCanvas canvas1;
                GameCanvas canvas2;
                int value;
                switch (key = board.processKey(action)) {
                    case -5:
                    case 50:
                        BoardView.playMidi(6);
                        // Case 38: confirming records the bid and moves on to the next bidder.
                        highBid = amount;
                        highBidder = currentPlayer;
                        enterState(36);
                        return result;
                    case 55:
                        // 55 lowers the bid, not below highBid + 1, and 57 raises it, not above
                        // addBonus(0); 256 only redraws. Re-entry uses -1 so the player is not
                        // reset.
                        if (amount > (highBid + 1)) {
                            canvas2 = this;
                            value = canvas2.amount - accelerate(amount - (highBid + 1));
                            canvas2.amount = value;
                            canvas1 = this;
                            break;
                        }
                        return result;
                    case 57:
                        if (amount < currentPlayer.addBonus(0)) {
                            canvas2 = this;
                            value = canvas2.amount + accelerate(currentPlayer.addBonus(0) - amount);
                            canvas2.amount = value;
                            canvas1 = this;
                            break;
                        }
                        return result;
                    case 256:
                        canvas1 = this;
                        break;
                    default:
                        return result;
                }
                canvas1.setStateAndRun(38, -1);
                return result;
            }
            case 40: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    // Case 40: mode 51 or a single survivor ends the game; otherwise the squares
                    // go to auction (58).
                    if (gameMode == 51) {
                        enterState(42);
                    } else if (countActivePlayers() == 1) {
                        enterState(42);
                    } else {
                        enterState(58);
                    }
                }
                return result;
            }
            case 41: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    auctionReturnState = 10;
                    enterState(35);
                }
                return result;
            }
            case 42: {
                // Case 42: confirming shows the final standings (71). In timed mode it moves on to
                // 72 at once.
                if ((lastKey == 50) || (lastKey == -5)) {
                    BoardView.playMidi(6);
                    lastKey = 0;
                    enterState(71);
                    return result;
                }
                if (gameMode == 52) {
                    BoardView.playMidi(6);
                    lastKey = 0;
                    enterState(72);
                }
                return result;
            }
            case 44: {
                int key = board.processKey(currentPlayer.chooseAction());
                board.handleTradeKey(key, currentPlayer);
                if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                    BoardView.playMidi(6);
                    GameCanvas canvas1;
                    int state;
                    int previous;
                    switch (result = board.getSelectedId()) {
                        case 6:
                            savedStateArg = stateArg;
                            canvas1 = this;
                            state = 34;
                            previous = currentState;
                            break;
                        case 10:
                            // Case 44: back from the initiator returns to partner choice. Back
                            // from the partner declines (49) and hands control back.
                            if (currentPlayer == tradeInitiator) {
                                enterState(43);
                                return result;
                            }
                            enterState(49);
                            currentPlayer = tradeInitiator;
                            currentPlayer.reset();
                            return result;
                        case 34:
                            enterState(45);
                            return result;
                        case 35:
                            enterState(46);
                            return result;
                        case 36:
                            enterState(47);
                            return result;
                        case 37: {
                            // Adds a deck card offer. It starts with leftDeck (0) when that deck's
                            // isTarget() matches this side, else rightDeck (1), and each kind 2
                            // entry already listed switches it to the other deck. Example: the
                            // side holds leftDeck and already offers (2, 0), so the new entry is
                            // (2, 1).
                            int i3 = leftDeck.isTarget(sidePlayer) ? 0 : 1;
                            int i4;
                            for (i4 = base; tradeOffers[i4] != 0; i4 += 2) {
                                if (tradeOffers[i4] == 2) {
                                    i3 = 1 - tradeOffers[(i4 + 1)];
                                }
                            }
                            tradeOffers[i4] = 2;
                            tradeOffers[(i4 + 1)] = i3;
                            tradeOffers[(i4 + 2)] = 0;
                            tradeConfirmed = false;
                            enterState(44);
                            return result;
                        }
                        case 38: {
                            int i3;
                            // Removes the first kind 2 entry by shifting the following pairs down
                            // over it, terminator included.
                            for (i3 = base; (tradeOffers[i3] != 0) && (tradeOffers[i3] != 2); i3 += 2)
                                ;
                            do {
                                tradeOffers[i3] = tradeOffers[(i3 + 2)];
                                tradeOffers[(i3 + 1)] = tradeOffers[(i3 + 3)];
                                i3 += 2;
                            }
                            while (tradeOffers[i3] != 0);
                            tradeConfirmed = false;
                            enterState(44);
                            return result;
                        }
                        case 39:
                            // The first confirmation passes the screen to the other side (48). The
                            // second applies both lists, the initiator's first, and goes through
                            // 50 to settlement (56).
                            if (tradeConfirmed) {
                                currentPlayer = tradeInitiator;
                                applyOffers(0, tradeInitiator, tradePartner);
                                applyOffers(64, tradePartner, tradeInitiator);
                                enterState(50);
                                return result;
                            }
                            currentPlayer = (currentPlayer == tradeInitiator) ? tradePartner : tradeInitiator;
                            enterState(48);
                            tradeConfirmed = true;
                            return result;
                        case 60:
                            // Id 60 declares bankruptcy towards the creditor through state 74,
                            // returning to the turn menu (3).
                            currentPlayer = tradeInitiator;
                            bankruptStep = 0;
                            savedStateArg = -1;
                            doublesCount = 0;
                            canvas1 = this;
                            state = 74;
                            previous = 3;
                            break;
                        default:
                            return result;
                    }
                    canvas1.setStateAndRun(state, previous);
                }
                return result;
            }
            case 45: {
                int action = board.handleAction(currentPlayer);
                int key;
                switch (key = board.processKey(action)) {
                    case -5:
                    case 50: {
                        BoardView.playMidi(6);
                        // Case 45: confirming drops a zero money entry by shifting the rest of the
                        // list down.
                        int i2 = base;
                        while (tradeOffers[i2] != 0) {
                            if (tradeOffers[i2] != 3) {
                                i2 += 2;
                                continue;
                            }
                            if (tradeOffers[(i2 + 1)] == 0) {
                                do {
                                    tradeOffers[i2] = tradeOffers[(i2 + 2)];
                                    tradeOffers[(i2 + 1)] = tradeOffers[(i2 + 3)];
                                }
                                while (tradeOffers[(i2 += 2)] != 0);
                            }
                            break;
                        }
                        enterState(44);
                        return result;
                    }
                    // 55 lowers the sum, not below 0, and 57 raises it, not above the side's
                    // budget. runTemporaryState() redraws without losing stateArg.
                    case 55:
                        tradeConfirmed = false;
                        for (int i2 = base; tradeOffers[i2] != 0; i2 += 2) {
                            if (tradeOffers[i2] == 3) {
                                if (tradeOffers[(i2 + 1)] > 0) {
                                    tradeOffers[(i2 + 1)] -= accelerate(tradeOffers[(i2 + 1)]);
                                    runTemporaryState(45, -1);
                                }
                                return result;
                            }
                        }
                        return result;
                    case 57:
                        tradeConfirmed = false;
                        for (int i2 = base; tradeOffers[i2] != 0; i2 += 2) {
                            if (tradeOffers[i2] == 3) {
                                if (sidePlayer.budget > tradeOffers[(i2 + 1)]) {
                                    tradeOffers[(i2 + 1)] += accelerate(sidePlayer.budget - tradeOffers[(i2 + 1)]);
                                    runTemporaryState(45, -1);
                                }
                                return result;
                            }
                        }
                        return result;
                    case 256:
                        tradeConfirmed = false;
                        runTemporaryState(45, -1);
                        return result;
                    default:
                        return result;
                }
            }
            case 46: {
                // Case 46: the chosen square is appended as a kind 1 pair, followed by a new
                // terminator.
                int action = board.handleCellKey(currentPlayer.chooseAction(), sidePlayer, 4);
                int key;
                if ((key = board.processKey(action)) == 56) {
                    currentPlayer.reset();
                }
                if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                    BoardView.playMidi(6);
                    switch (result = board.getSelectedId()) {
                        case 10:
                            break;
                        case 39: {
                            tradeConfirmed = false;
                            int i2;
                            for (i2 = base; tradeOffers[i2] != 0; i2 += 2)
                                ;
                            tradeOffers[(i2 + 1)] = board.getSelectedCell(sidePlayer, 4);
                            tradeOffers[i2] = 1;
                            tradeOffers[(i2 + 2)] = 0;
                            break;
                        }
                        default:
                            return result;
                    }
                    enterState(44);
                }
                return result;
            }
            case 47: {
                int action = board.handleCellKey(currentPlayer.chooseAction(), sidePlayer, 5);
                int key;
                if ((key = board.processKey(action)) == 56) {
                    currentPlayer.reset();
                }
                if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                    BoardView.playMidi(6);
                    result = board.getSelectedId();
                    int cellIndex = board.getSelectedCell(sidePlayer, 5);
                    switch (result) {
                        case 10:
                            break;
                        case 39: {
                            tradeConfirmed = false;
                            int i2;
                            // Case 47 finds the kind 1 pair for the chosen square and closes the
                            // gap.
                            for (i2 = base; (tradeOffers[i2] != 0) && ((tradeOffers[i2] != 1) || (tradeOffers[(i2 + 1)] != cellIndex)); i2 += 2)
                                ;
                            do {
                                tradeOffers[i2] = tradeOffers[(i2 + 2)];
                                tradeOffers[(i2 + 1)] = tradeOffers[(i2 + 3)];
                            }
                            while (tradeOffers[(i2 += 2)] != 0);
                            break;
                        }
                        default:
                            return result;
                    }
                    enterState(44);
                }
                return result;
            }
            case 48: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    enterState(44);
                }
                return result;
            }
            case 49:
            case 50: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    // Cases 49 and 50: an applied trade (50) goes to settlement, and a declined
                    // one (49) goes back to partner choice.
                    enterState(currentState == 50 ? 56 : 43);
                }
                return result;
            }
            case 51: {
                int key = board.processKey(lastKey);
                int code = board.handleScrollKey(key);
                if ((!BoardView.choicesHidden) && ((code == 50) || (code == -5))) {
                    BoardView.playMidi(6);
                    GameCanvas canvas1;
                    int state;
                    int arg;
                    l18:
                    switch (result = board.getSelectedId()) {
                        case 10:
                            canvas1 = this;
                            state = 67;
                            arg = 51;
                            break;
                        case 40:
                            showNameInput();
                            return result;
                        case 41:
                            // Case 51: the game length is in minutes, so 15 gives 900000 ms.
                            timeLeft = amount * 60L * 1000L;
                            enterState(2);
                            return result;
                        case 42:
                            enterState(54);
                            return result;
                        case 44:
                            for (int i4 = 0; i4 < 8; i4++) {
                                if (players[i4] == null) {
                                    int slot;
                                    // Adds a computer player in the first empty seat. The range 20
                                    // - (playerCount - humanCount) is the number of names not yet
                                    // taken by computers. The name is messages[slot + 37], and the
                                    // level -1 - slot stays negative until state 2 assigns a real
                                    // one. Example: slot 3 gives messages[40] and level -4.
                                    for (GameCanvas canvas2 = this; (slot = canvas2.allocateSlotBit(20 - playerCount + humanCount)) > 19 || (slot < 0); canvas2 = this)
                                        ;
                                    players[i4] = new Player2(LanguageLoader.messages[slot + 37], -1 - slot, true);
                                    playerCount += 1;
                                    canvas1 = this;
                                    state = 53;
                                    arg = i4;
                                    break l18;
                                }
                            }
                            return result;
                        default:
                            return result;
                    }
                    canvas1.setStateAndRun(state, arg);
                }
                return result;
            }
            case 52: {
                int action = board.processKey(lastKey);
                lastKey = 0;
                if ((!BoardView.choicesHidden) && ((action == 50) || (action == -5))) {
                    BoardView.playMidi(6);
                    if ((result = board.getSelectedId()) != -1) {
                        if (result != 10) {
                            int i2;
                            for (i2 = 0; i2 < 8; i2++) {
                                if (players[i2] == null) {
                                    // Case 52: the chosen id minus 100 is the level, and the new
                                    // player takes the first empty seat.
                                    players[i2] = new Player2(playerName, result - 100, false);
                                    break;
                                }
                            }
                            humanCount += 1;
                            playerCount += 1;
                            setStateAndRun(53, i2);
                            return result;
                        }
                        enterState(51);
                    }
                }
                return result;
            }
            case 53: {
                if ((board.handleScrollKey(lastKey) == 50) || (board.handleScrollKey(lastKey) == -5)) {
                    BoardView.playMidi(6);
                    enterState(51);
                }
                return result;
            }
            case 54: {
                int i2;
                // Case 54: the first occupied seat anchors the player view.
                for (i2 = 0; players[i2] == null; i2++)
                    ;
                int action = board.handleNavKey(lastKey, subMode, players[i2]);
                int key = board.processKey(action);
                lastKey = 0;
                if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                    BoardView.playMidi(6);
                    GameCanvas canvas1;
                    int state;
                    switch (result = board.getSelectedId()) {
                        case 10:
                            canvas1 = this;
                            state = 51;
                            break;
                        case 45: {
                            Player2 removed;
                            // Removing a computer frees its name slot, so level -4 frees bit 3.
                            // The name is kept in playerName for message 55.
                            if ((removed = board.getViewedPlayer(players[i2], subMode)).isLocal()) {
                                humanCount -= 1;
                            } else {
                                int level = removed.level;
                                usedSlots &= (~(1 << (-1) - level));
                            }
                            playerCount -= 1;
                            int i4;
                            for (i4 = 0; players[i4] != removed; i4++)
                                ;
                            playerName = removed.describe();
                            players[i4] = null;
                            canvas1 = this;
                            state = 55;
                            break;
                        }
                        default:
                            return result;
                    }
                    canvas1.enterState(state);
                }
                return result;
            }
            case 55: {
                if ((board.handleScrollKey(lastKey) == 50) || (board.handleScrollKey(lastKey) == -5)) {
                    BoardView.playMidi(6);
                    // Case 55 returns to removal while players remain, else to setup.
                    enterState(playerCount > 0 ? 54 : 51);
                }
                return result;
            }
            case 56:
            case 57: {
                int action = board.handleAction(currentPlayer);
                int key = board.processKey(action);
                if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                    BoardView.playMidi(6);
                    switch (result = board.getSelectedId()) {
                        case 3:
                            savedStateArg = stateArg;
                            setStateAndRun(21, currentState);
                            return result;
                        case 46:
                            // Cases 56 and 57: id 46 pays getCostFor(8) and lifts the mortgage,
                            // and 47 keeps it. Both clear the mark and re-enter the state to find
                            // the next square. Id 3 opens the mortgage screen first, saving
                            // stateArg.
                            currentPlayer.addFunds(-squares[highBid].getCostFor(8));
                            squares[highBid].mortgaged = false;
                            break;
                        case 47:
                            break;
                        default:
                            return result;
                    }
                    squares[highBid].pendingTransfer = false;
                    enterState(currentState);
                }
                return result;
            }
            case 59:
            case 65: {
                int code;
                if (((code = board.handleScrollKey(lastKey)) == 50) || (code == -5)) {
                    // Cases 59 and 65: the about screen returns to stateArg. The intro goes to
                    // resume (60) when a saved record exists, else to the main menu.
                    if (currentState == 65) {
                        enterState(stateArg);
                    } else if (CcMain.recordExists()) {
                        enterState(60);
                    } else {
                        enterState(66);
                    }
                }
                return result;
            }
            case 60:
            case 61:
            case 66: {
                int code = board.handleScrollKey(lastKey);
                int action = board.processKey(code);
                // Codes 53 and 48 stay set between frames while held, so scrolling repeats; other
                // keys are used once.
                if ((lastKey != 53) && (lastKey != 48)) {
                    lastKey = 0;
                }
                if ((!BoardView.choicesHidden) && ((action == 50) || (action == -5))) {
                    GameCanvas canvas1;
                    int state;
                    switch (result = board.getSelectedId()) {
                        case 10:
                            canvas1 = this;
                            state = 66;
                            canvas1.enterState(state);
                            break;
                        case 48:
                            canvas1 = this;
                            state = 69;
                            canvas1.enterState(state);
                            break;
                        case 49:
                            canvas1 = this;
                            state = 66;
                            canvas1.enterState(state);
                            break;
                        case 50:
                        case 51:
                            // Modes 50 and 51 go straight to setup. Timed mode 52 first asks for
                            // minutes, starting at 15.
                            gameMode = result;
                            canvas1 = this;
                            state = 51;
                            canvas1.enterState(state);
                            break;
                        case 52:
                            gameMode = result;
                            amount = 15;
                            canvas1 = this;
                            state = 62;
                            canvas1.enterState(state);
                            break;
                        case 53:
                            setStateAndRun(65, currentState);
                            break;
                        case 54:
                            canvas1 = this;
                            state = 61;
                            canvas1.enterState(state);
                            break;
                        case 55:
                            setStateAndRun(67, 66);
                            break;
                        case 61:
                            // Turning sound off also stops the music at once. The state is
                            // re-entered to relabel the choice, and the cursor stays on the
                            // toggle.
                            CcMain.soundEnabled = !CcMain.soundEnabled;
                            if (!CcMain.soundEnabled) {
                                BoardView.stopMusic();
                            }
                            CcMain.saveFlag();
                            enterState(currentState);
                            board.selectChoice(61);
                            break;
                        default:
                            break;
                    }
                    BoardView.playMidi(6);
                }
                return result;
            }
            case 62: {
                int code = board.handleScrollKey(lastKey);
                int action;
                GameCanvas canvas1;
                int value;
                switch (action = board.processKey(code)) {
                    case -5:
                    case 50:
                        BoardView.playMidi(6);
                        enterState(51);
                        break;
                    case 55:
                        // Case 62: minutes range from 15 to 600 and step by accelerate(). Example:
                        // at 595 with step 100, the value moves by min(100, 5) to 600.
                        if (amount > 15) {
                            canvas1 = this;
                            value = canvas1.amount - accelerate(amount - 15);
                            canvas1.amount = value;
                            setStateAndRun(62, -1);
                        }
                        break;
                    case 57:
                        if (amount < 600) {
                            canvas1 = this;
                            value = canvas1.amount + accelerate(600 - amount);
                            canvas1.amount = value;
                            setStateAndRun(62, -1);
                        }
                        break;
                    default:
                        break;
                }
                // Keys 53, 48, 57 and 55 stay set while held, so the value keeps stepping.
                if ((lastKey != 53) && (lastKey != 48) && (lastKey != 57) && (lastKey != 55)) {
                    lastKey = 0;
                }
                return result;
            }
            case 63: {
                // Case 63 pauses 1.5 s on the first frame and again at the end. Each frame moves
                // one step from the debtor to the creditor, if any, and lowers debt by it.
                // The step is 1 up to 20, 10 up to 200 and 100 above, so it never exceeds the
                // debt. Example: 250 takes one step of 100, thirteen of 10 and twenty of 1.
                if (amount == currentPlayer.debt) {
                    Thread.sleep(1500L);
                }
                if (currentPlayer.debt == 0) {
                    Thread.sleep(1500L);
                    currentPlayer.setDebt(null, 0);
                    enterState(stateArg);
                    return result;
                }
                int step = 1;
                int money;
                if ((money = currentPlayer.debt) > 20) {
                    step = 10;
                    if (money > 200) {
                        step = 100;
                    }
                }
                if (currentPlayer.creditor != null) {
                    currentPlayer.creditor.addFunds(step);
                }
                currentPlayer.addFunds(-step);
                currentPlayer.setDebt(currentPlayer.creditor, currentPlayer.debt - step);
                return result;
            }
            case 64: {
                board.handleAction(currentPlayer);
                if (currentPlayer.isReady()) {
                    enterState(stateArg);
                }
                return result;
            }
            case 67: {
                int code = board.handleScrollKey(lastKey);
                int action = board.processKey(code);
                if ((!BoardView.choicesHidden) && ((action == 50) || (action == -5))) {
                    BoardView.playMidi(6);
                    switch (result = board.getSelectedId()) {
                        case 57:
                            // Case 67: yes from the main menu quits the MIDlet. From a game it
                            // returns to the menu and keeps the save.
                            if (stateArg == 66) {
                                running = false;
                                CcMain.quit();
                                return result;
                            }
                            resetGame(false);
                            return result;
                        case 58:
                            enterState(stateArg);
                            return result;
                        default:
                            return result;
                    }
                }
                return result;
            }
            case 68: {
                int action = board.processKey(lastKey);
                lastKey = 0;
                // Case 68: any key returns to the main menu.
                if (action != 0) {
                    resetGame(false);
                    return result;
                }
                return result;
            }
            case 69: {
                // Case 69 paints before and after CcMain.loadState(). It then starts the loaded
                // player's turn with argument 1, which neither advances the seat nor saves again.
                repaint();
                serviceRepaints();
                CcMain.loadState(this);
                repaint();
                serviceRepaints();
                setStateAndRun(4, 1);
                return result;
            }
            case 71: {
                board.handleNavKey(lastKey, 3, players[0]);
                // Case 71: confirming wipes the game and its save.
                if ((lastKey == 50) || (lastKey == -5)) {
                    BoardView.playMidi(6);
                    resetGame(true);
                }
                return result;
            }
            case 72: {
                if ((lastKey == 50) || (lastKey == -5)) {
                    BoardView.playMidi(6);
                    lastKey = 0;
                    enterState(71);
                }
                return result;
            }
            case 74: {
                switch (bankruptStep) {
                    // Case 74, step 2: waits for the refusal to be read, then returns to stateArg.
                    case 2: {
                        board.handleAction(currentPlayer);
                        if (currentPlayer.isReady()) {
                            bankruptStep = 0;
                            bankruptPlayer = null;
                            enterState(stateArg);
                        }
                        return result;
                    }
                    case 3: {
                        int action = board.handleAction(currentPlayer);
                        int key = board.processKey(action);
                        if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                            BoardView.playMidi(6);
                            GameCanvas canvas1;
                            int state;
                            switch (result = board.getSelectedId()) {
                                // Step 3: the creditor either goes ahead (57), which settles at
                                // once, or refuses (58).
                                case 57:
                                    bankruptStep = 1;
                                    canvas1 = this;
                                    state = 74;
                                    break;
                                case 58:
                                    bankruptStep = 0;
                                    bankruptPlayer = null;
                                    canvas1 = this;
                                    state = stateArg;
                                    break;
                                default:
                                    return result;
                            }
                            canvas1.enterState(state);
                        }
                        return result;
                    }
                    case 4: {
                        int action = board.handleAction(currentPlayer);
                        int key = board.processKey(action);
                        if ((!BoardView.choicesHidden) && ((key == 50) || (key == -5))) {
                            BoardView.playMidi(6);
                            Square cell;
                            boolean flag1;
                            switch (result = board.getSelectedId()) {
                                // Step 4 offers paying getCostFor(8) to lift the mortgage (46), or
                                // mortgaging first (3) when that is short, and keeping it (47).
                                // pendingTransfer records the choice, and the scan then continues
                                // as step 5.
                                case 3:
                                    savedStateArg = stateArg;
                                    bankruptStep = 5;
                                    setStateAndRun(21, 74);
                                    return result;
                                case 46:
                                    currentPlayer.addFunds(-squares[highBid].getCostFor(8));
                                    squares[highBid].mortgaged = false;
                                    cell = squares[highBid];
                                    flag1 = false;
                                    break;
                                case 47:
                                    cell = squares[highBid];
                                    flag1 = true;
                                    break;
                                default:
                                    return result;
                            }
                            cell.pendingTransfer = flag1;
                            bankruptStep = 5;
                            enterState(74);
                        }
                        return result;
                    }
                    case 5: {
                        // Step 5: after the debt message is read, the creditor is sent to
                        // mortgage, returning to 74.
                        board.handleAction(currentPlayer);
                        if (currentPlayer.isReady()) {
                            BoardView.playMidi(6);
                            savedStateArg = stateArg;
                            setStateAndRun(21, 74);
                        }
                        return result;
                    }
                    default:
                        return result;
                }
            }
            default:
                return result;
        }
        // Shared tail for states 4 and 17: waits for the turn message to be acknowledged, then
        // opens the turn menu. timer is set to 50 only when no prompt was shown and no doubles
        // were rolled this turn.
        board.scrollOffset = -255;
        board.handleAction(currentPlayer);
        if ((!(currentPlayer.promptShown)) && (doublesCount == 0)) {
            currentPlayer.timer = 50;
        }
        BoardView.choicesHidden = false;
        if (currentPlayer.isReady()) {
            enterState(3);
        }
        return result;
    }

    /**
     * Turns key presses into lastKey and the current player's command. During a splash wait the
     * first press only ends the wait. While paused, only a select key (50 or -5) does anything.
     */
    public final void keyPressed(int keyCode) {
        if (waitingForKey) {
            waitingForKey = false;
            return;
        }
        // Handles every key except the soft keys -6 and -7.
        if ((keyCode != -6) && (keyCode != -7)) {
            if (paused) {
                if ((keyCode == 50) || (keyCode == -5)) {
                    if (board != null) {
                        BoardView.requestRedraw();
                        BoardView.playMidi(6);
                    }
                    // Resuming during the dice state sets die2 to -1 so paint() redraws the board
                    // behind the dice.
                    if (currentState == 5) {
                        die2 = -1;
                    }
                    paused = false;
                    return;
                }
            } else {
                // A key whose raw code is the digit for its game action (50 UP, 52 LEFT, 54 RIGHT,
                // 56 DOWN, 53 FIRE) passes unchanged; other keys get fixed codes. UP gives 53 and
                // DOWN 48, or -1 and -2 when the choices show outside states 59 and 65. LEFT
                // gives 49 and RIGHT 51, or 55 and 57 when they are hidden outside those states.
                // FIRE gives 50.
                switch (getGameAction(keyCode)) {
                    case UP:
                        if (keyCode != KEY_NUM2) {
                            keyCode = 53;
                            if ((!BoardView.choicesHidden) && (currentState != 59) && (currentState != 65)) {
                                keyCode = -1;
                            }
                        }
                        break;
                    case LEFT:
                        if (keyCode != KEY_NUM4) {
                            keyCode = 49;
                            if ((BoardView.choicesHidden) && (currentState != 59) && (currentState != 65)) {
                                keyCode = 55;
                            }
                        }
                        break;
                    case RIGHT:
                        if (keyCode != KEY_NUM6) {
                            keyCode = 51;
                            if ((BoardView.choicesHidden) && (currentState != 59) && (currentState != 65)) {
                                keyCode = 57;
                            }
                        }
                        break;
                    case DOWN:
                        if (keyCode != KEY_NUM8) {
                            keyCode = 48;
                            if ((!BoardView.choicesHidden) && (currentState != 59) && (currentState != 65)) {
                                keyCode = -2;
                            }
                        }
                        break;
                    case FIRE:
                        if (keyCode != KEY_NUM5) {
                            keyCode = 50;
                        }
                        break;
                    default:
                        break;
                }
                // Raw codes 52 and 54 only set sideKeyHeld and are not recorded.
                if ((keyCode == KEY_NUM6) || (keyCode == KEY_NUM4)) {
                    sideKeyHeld = true;
                    return;
                }
                this.lastKey = keyCode;
                if (currentPlayer != null) {
                    currentPlayer.setCommand(keyCode);
                }
            }
            return;
        }
        // Without a current player, the left soft key toggles the menu and feeds empty keys to the
        // board so it refreshes.
        if ((currentPlayer == null) && (keyCode == -6)) {
            BoardView.choicesHidden = !BoardView.choicesHidden;
            board.processKey(0);
            board.handleScrollKey(0);
            BoardView.requestRedraw();
            return;
        }
        // With a local current player, both soft keys are passed on.
        if ((currentPlayer != null) && (currentPlayer.isLocal())) {
            this.lastKey = keyCode;
            currentPlayer.setCommand(keyCode);
        }
    }

    /**
     * Releasing any key ends the repeat: markPending() is called and repeatCount, lastKey and
     * sideKeyHeld are cleared.
     */
    public final void keyReleased(int keyCode) {
        if (currentPlayer != null) {
            currentPlayer.markPending();
        }
        repeatCount = 0;
        lastKey = 0;
        sideKeyHeld = false;
    }

    /**
     * Draws the screen for currentState, or only the splash before initialization. It always ends
     * by clearing repaintPending, even when nothing was drawn. Anchors: 20 is top-left, 3 centred,
     * 24 top-right, 17 top-centre and 33 bottom-centre.
     */
    public final void paint(Graphics graphics) {
        if ((isShown()) && (board != null)) {
            board.redrawFlags &= ~0x400;
            BoardView.loadFonts(graphics);
            graphics.setColor(0);
            if (initialized) {
                BoardView view;
                Graphics graphics1;
                int m;
                Player2 card;
                switch (currentState) {
                    case 0: {
                        board.drawSplash(graphics, true);
                        break;
                    }
                    case 3:
                    case 12:
                    case 24: {
                        BoardView.requestRedraw();
                        board.renderBoard(graphics, currentPlayer);
                        board.drawChoices(graphics);
                        break;
                    }
                    case 4: {
                        board.renderBoard(graphics, currentPlayer);
                        board.drawDialog(graphics);
                        BoardView.requestRedraw();
                        break;
                    }
                    case 5: {
                        // Case 5 draws the board behind the dice once per roll. Setting die2 to 0
                        // stops repeats until keyPressed() or enterState() sets it to -1 again.
                        if (die2 == -1) {
                            die2 = 0;
                            graphics.drawImage(BoardView.loadImage(78), 0, 0, 20);
                            graphics.setColor(0);
                            graphics.setFont(BoardView.bannerFont);
                            graphics.drawString(currentPlayer.describe().toUpperCase(), 12, 269, 20);
                            graphics.drawString(Square.formatAmount(currentPlayer.budget, true), 228, 269, 24);
                            graphics.drawImage(BoardView.loadImage(currentPlayer.level + 55), 120, 275, 3);
                            graphics.setFont(BoardView.plainFont);
                            for (int i = 0; i < 40; i++) {
                                // An unowned square gets a marker when BoardView.layout has a
                                // positive first value for it.
                                if ((null == squares[i].owner) && (0 < BoardView.layout[i][0])) {
                                    graphics.drawImage(BoardView.loadImage(95), tokenPositions[i][0], tokenPositions[i][1], 3);
                                }
                            }
                            for (int i = 0; i < 8; i++) {
                                Player2 player;
                                if (((player = playerAt(i)) != null) && (!(player.bankrupt))) {
                                    int position;
                                    // Position 41 is drawn at entry 40 of tokenPositions.
                                    if ((position = player.getPosition()) == 41) {
                                        position = 40;
                                    }
                                    graphics.drawImage(BoardView.loadImage(player.level + 79), tokenPositions[position][0], tokenPositions[position][1], 3);
                                }
                            }
                        }
                        // Before the roll the faces are random each frame. Afterwards the actual
                        // dice are drawn from images 72 + value - 1, with message 199 followed by
                        // the total.
                        if (die1 == -1) {
                            BoardView.drawDice(graphics, board.nextPositiveRandom() % 6 + 1, board.nextPositiveRandom() % 6 + 1, currentPlayer.isLocal(), false);
                        } else {
                            graphics.setColor(16777215);
                            graphics.fillRect(52, 69, 136, 102);
                            graphics.drawImage(BoardView.loadImage(33), 86, 119, 3);
                            graphics.drawImage(BoardView.loadImage(72 + die1 - 1), 87, 109, 3);
                            graphics.drawImage(BoardView.loadImage(33), 153, 119, 3);
                            graphics.drawImage(BoardView.loadImage(72 + die2 - 1), 154, 109, 3);
                            graphics.setColor(0);
                            graphics.drawString(LanguageLoader.messages[199] + (die1 + die2), 121, 182, 17);
                        }
                        break;
                    }
                    case 7:
                    case 19: {
                        board.resetBoard(0);
                        board.renderBoard(graphics, currentPlayer);
                        board.drawChoices(graphics);
                        break;
                    }
                    case 8:
                    case 11:
                    case 15:
                    case 18:
                    case 22:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 52:
                    case 56:
                    case 57:
                    case 60:
                    case 61:
                    case 62:
                    case 67:
                    case 69:
                    case 74: {
                        if (currentPlayer != null) {
                            board.resetBoard(0);
                            board.renderBoard(graphics, currentPlayer);
                            BoardView.requestRedraw();
                        }
                        board.drawDialog(graphics);
                        // In step 5 of a bankruptcy, message text is shown instead of the choice
                        // list.
                        if (bankruptStep != 5) {
                            board.drawChoices(graphics);
                        } else {
                            board.drawMessageText(graphics, 61, 1, (currentPlayer == null) || (currentPlayer.isLocal()), false);
                        }
                        break;
                    }
                    case 13:
                    case 14:
                    case 20:
                    case 23:
                    case 25:
                    case 26:
                    case 29:
                    case 40:
                    case 41:
                    case 48:
                    case 49:
                    case 50:
                    case 53:
                    case 55:
                    case 59:
                    case 64:
                    case 65:
                    case 68:
                    case 70: {
                        board.drawDialog(graphics);
                        board.drawMessageText(graphics, 61, 1, (currentPlayer == null) || (currentPlayer.isLocal()), false);
                        break;
                    }
                    case 16: {
                        board.drawDialog(graphics);
                        board.drawChoices(graphics);
                        board.drawMessageText(graphics, 61, 1, (currentPlayer == null) || (currentPlayer.isLocal()), false);
                        break;
                    }
                    case 17: {
                        board.renderBoard(graphics, currentPlayer);
                        BoardView.requestRedraw();
                        board.drawDialog(graphics);
                        board.drawMessageText(graphics, 61, 1, (currentPlayer == null) || (currentPlayer.isLocal()), false);
                        break;
                    }
                    case 21: {
                        board.renderCards(graphics, currentPlayer, 1);
                        board.drawChoices(graphics);
                        break;
                    }
                    case 27: {
                        board.renderCards(graphics, currentPlayer, 2);
                        board.drawChoices(graphics);
                        break;
                    }
                    case 28: {
                        board.renderCards(graphics, currentPlayer, 6);
                        board.drawChoices(graphics);
                        break;
                    }
                    case 34:
                    case 43: {
                        view = board;
                        graphics1 = graphics;
                        m = this.subMode;
                        card = currentPlayer;
                        view.drawViewTab(graphics1, m, card);
                        board.drawChoices(graphics);
                        break;
                    }
                    case 42:
                    case 72: {
                        int imageId;
                        int textId;
                        // Cases 42 and 72 choose the image and text by whether the winner in seat
                        // 0 is local. The text is centred in a 61-pixel band starting at y 247; a
                        // 15-pixel font gives y 270.
                        if (players[0].isLocal()) {
                            imageId = 93;
                            textId = 196;
                        } else {
                            imageId = 94;
                            textId = 197;
                        }
                        graphics.drawImage(BoardView.loadImage(imageId), 0, 0, 20);
                        graphics.setColor(16777215);
                        graphics.setFont(BoardView.boldFont);
                        graphics.drawString(LanguageLoader.messages[textId].toUpperCase(), 120, 247 + (61 - BoardView.boldFont.getHeight() >> 1), 17);
                        break;
                    }
                    case 44: {
                        board.drawTradeScreen(graphics, tradeInitiator, tradePartner, tradeOffers);
                        board.drawStatusBar(graphics, currentPlayer);
                        break;
                    }
                    case 45: {
                        board.drawDialog(graphics);
                        board.drawStatusBar(graphics, currentPlayer);
                        break;
                    }
                    case 46: {
                        board.renderCards(graphics, board.isLeftSide() ? tradeInitiator : tradePartner, 4);
                        board.drawStatusBar(graphics, currentPlayer);
                        break;
                    }
                    case 47: {
                        board.renderCards(graphics, board.isLeftSide() ? tradeInitiator : tradePartner, 5);
                        board.drawStatusBar(graphics, currentPlayer);
                        break;
                    }
                    case 51: {
                        board.drawDialog(graphics);
                        board.drawChoices(graphics);
                        break;
                    }
                    case 54: {
                        int i;
                        for (i = 0; players[i] == null; i++)
                            ;
                        view = board;
                        graphics1 = graphics;
                        m = this.subMode;
                        card = players[i];
                        view.drawViewTab(graphics1, m, card);
                        board.drawChoices(graphics);
                        break;
                    }
                    case 63: {
                        board.drawPaymentScreen(graphics, 0, currentPlayer);
                        break;
                    }
                    case 66: {
                        board.drawSplash(graphics, false);
                        board.drawChoices(graphics);
                        break;
                    }
                    case 71: {
                        board.drawViewTab(graphics, 3, players[0]);
                        board.drawMessageText(graphics, 61, 1, (currentPlayer == null) || (currentPlayer.isLocal()), false);
                        break;
                    }
                    default:
                        break;
                }

                // The pause box shows two lines just above and just below y 160.
                if (paused) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 80, 240, 160);
                    graphics.setColor(0);
                    graphics.drawRect(0, 80, 239, 160);
                    graphics.drawString(LanguageLoader.messages[185], 120, 159, 33);
                    graphics.drawString(LanguageLoader.messages[186], 120, 161, 17);
                } else {
                    board.paintFrame(graphics, sideKeyHeld);
                }
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 0, 0, 20);
                } else if (board != null) {
                    board.drawSplash(graphics, true);
                }
            }
            BoardView.loadFonts(graphics);
        }
        repaintPending = false;
    }

    /**
     * Lets other classes ask whether leftDeck's isTarget() matches the player; holdsRightDeckCard()
     * does the same for rightDeck.
     */
    public static boolean holdsLeftDeckCard(Player2 player) {
        return leftDeck.isTarget(player);
    }

    public static boolean holdsRightDeckCard(Player2 player) {
        return rightDeck.isTarget(player);
    }
}
