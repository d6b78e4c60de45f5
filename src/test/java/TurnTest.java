import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/** A turn by the rules with two human players (Ann and Bob): the current player takes the keys.
 *  Each test starts at a turn start (4) and ends at the next one. The static helpers serve RulesTest too. */
public class TurnTest extends GameHarness {
    /** Dice the test sets: only the roll in advanceState() takes the queued faces, all else stays random. */
    static class Dice extends Random {
        final Deque<Integer> faces = new ArrayDeque<Integer>();
        public int nextInt() {
            if (!faces.isEmpty() && new Throwable().getStackTrace()[2].getMethodName().equals("advanceState")) return faces.poll() - 1;
            return super.nextInt();
        }
    }
    static final Dice dice = new Dice();
    /** The player whose turn the test plays, and the other one. */
    static Player2 me, other;

    @BeforeClass
    public static void newGame() {
        toMainMenu();
        act(54); waitState(61, 20000);
        act(50); waitState(51, 20000);
        addHuman("Ann", 0);
        addHuman("Bob", 1);
        GameCanvas.board.random = dice;
        act(41);
    }

    static void addHuman(String name, int token) {
        act(40);
        waitFor("name box", 20000, () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        box.setString(name);
        CcMain.engine.commandAction(new Command("OK", Command.OK, 0), box);
        waitState(52, 20000);
        act(100 + token); waitState(53, 20000);
        ok(); waitState(51, 20000);
    }

    /** Waits until the game thread sleeps between frames of the shown canvas with the last key release
     *  flushed, so a state's entry work is done and the next key is read fresh. */
    static void settleFrame() {
        waitFor("game thread between frames", 30000, () -> {
            Thread t = GameCanvas.gameThread;
            Player2 p = GameCanvas.currentPlayer;
            if (!CcMain.engine.isShown() || CcMain.engine.paused || p != null && p.resetPending) return false;
            if (t.getState() != Thread.State.TIMED_WAITING) return false;
            for (StackTraceElement e : t.getStackTrace()) if (e.getMethodName().equals("advanceState")) return false;
            return true;
        });
    }

    /** Waits until the state's entry work is done (the game thread then sleeps, between frames or inside the
     *  state's own pause), and paints it. */
    static void at(int state) {
        waitFor("state " + state + " (now " + GameCanvas.currentState + ")", 30000, () -> GameCanvas.currentState == state
                && GameCanvas.gameThread.getState() == Thread.State.TIMED_WAITING && GameCanvas.currentState == state);
        paint();
    }

    /** Presses a key once the game has read the last one (a release clears a key pressed in the same frame). */
    static void key(int code) { settleFrame(); press(code); }

    static void ok() { key(50); }

    static void act(int id) { settleFrame(); choose(id); }

    /** The text laid out for the screen, lines joined by spaces. */
    static String text() {
        StringBuilder sb = new StringBuilder();
        for (String s : GameCanvas.board.textLines) if (s != null) sb.append(s).append(' ');
        return sb.toString().trim();
    }

    static String m(int id) { return LanguageLoader.messages[id]; }

    static String token(Player2 p) { return m(14 + p.level); }

    static String money(int amount) { return Square.formatMoney(amount); }

    /** At a turn start (4): clears the board and the bank, gives both players 1500 and frees them. */
    static void begin() {
        at(4);
        me = GameCanvas.currentPlayer;
        for (Player2 p : GameCanvas.players) if (p != null && p != me) other = p;
        for (Square s : GameCanvas.squares) { s.owner = null; s.buildings = 0; s.mortgaged = false; }
        GameCanvas.leftDeck.target = null;
        GameCanvas.rightDeck.target = null;
        CcMain.engine.housesLeft = 32;
        CcMain.engine.hotelsLeft = 12;
        for (Player2 p : new Player2[]{me, other}) {
            p.budget = 1500;
            p.setDebt(null, 0);
            place(p, 0);
        }
    }

    /** Puts a player on a square, out of jail. */
    static void place(Player2 p, int square) {
        p.inJail = false;
        p.attempts = 0;
        p.position = square;
        p.heading = GameCanvas.cellPixelOffset(square);
    }

    static void own(Player2 p, int... squares) { for (int i : squares) GameCanvas.squares[i].owner = p; }

    /** From the turn menu (3): roll, and throw the dice (5) with the given faces. */
    static void roll(int die1, int die2) {
        at(3);
        dice.faces.add(die1);
        dice.faces.add(die2);
        act(0);
        at(5);
        ok();
        waitFor("dice thrown", 30000, () -> CcMain.engine.die1 != -1);
        paint();
        assertEquals(die1, CcMain.engine.die1);
        assertEquals(die2, CcMain.engine.die2);
    }

    /** The current player passes a turn: from Just Visiting to Free Parking, then the next turn starts. */
    static void passTurn() {
        at(4);
        ok();
        place(GameCanvas.currentPlayer, 10);
        roll(4, 6);
        at(4);
    }

    @Test
    public void turnStartsRollsAndMovesStepByStepToTheSquare() {
        at(4);
        Player2 next = GameCanvas.currentPlayer;
        assertEquals("Next to play: " + next.describe() + " (" + token(next) + "). Cash: " + money(next.budget), text());
        begin();
        own(me, 9);
        ok();
        roll(4, 5);
        int start = GameCanvas.cellPixelOffset(0), end = GameCanvas.cellPixelOffset(9);
        waitFor("token between squares", 30000, () -> GameCanvas.currentState == 7 && me.heading > start + 76 && me.heading < end - 76);
        paint();
        at(4);
        assertEquals(9, me.position);
        assertEquals(end, me.heading);
        assertEquals(1500, me.budget);
        // Landing on an own square ends the turn: the other player is next, with name, token and cash.
        assertSame(other, GameCanvas.currentPlayer);
        assertEquals("Next to play: " + other.describe() + " (" + token(other) + "). Cash: " + money(1500), text());
    }

    @Test
    public void passingGoPaysTheSalaryOnce() {
        begin();
        place(me, 38);
        own(me, 1);
        ok();
        roll(1, 2);
        at(8);
        assertEquals(m(84), text());
        assertEquals(1700, me.budget);
        at(4);
        assertEquals(1, me.position);
        assertEquals(1700, me.budget);
    }

    @Test
    public void doublesRollAgainAndTheThirdDoubleGoesToJail() {
        begin();
        ok();
        roll(5, 5);
        at(17);
        assertEquals(me.describe() + " (" + token(me) + ") rolled a double and goes again.", text());
        assertEquals(10, me.position);
        ok();
        roll(5, 5);
        at(17);
        assertSame(me, GameCanvas.currentPlayer);
        assertEquals(20, me.position);
        ok();
        roll(5, 5);
        at(15);
        assertEquals(m(74), text());
        assertEquals(20, me.position);
        at(4);
        assertSame(other, GameCanvas.currentPlayer);
        assertTrue(me.inJail);
        assertEquals(41, me.getPosition());
        assertEquals(10, me.position);
    }

    @Test
    public void buyingNamesTheOtherOwnersOfTheGroupAndCompletesIt() {
        begin();
        own(other, 1, 6, 8);
        ok();
        roll(1, 2);
        at(11);
        assertEquals("Whitechapel Road is for sale for £60. You have £1,500. " + other.describe() + " (" + token(other)
                + ") owns Old Kent Road in the same group. Buy it? If not, it goes to auction.", text());
        assertTrue(hasChoice(7) && hasChoice(8));
        act(7);
        at(16);
        assertEquals(me.describe() + " (" + token(me) + ") now owns Whitechapel Road.", text());
        assertSame(me, GameCanvas.squares[3].owner);
        assertEquals(1440, me.budget);
        ok();
        at(4);
        // The other player lands on Pentonville Road, the last of a group whose two other squares they own.
        place(other, 5);
        ok();
        roll(1, 3);
        at(11);
        String them = other.describe() + " (" + token(other) + ")";
        assertEquals("Pentonville Road is for sale for £120. You have £1,500. In the same group, " + them + " owns The Angel, Islington and "
                + them + " owns Euston Road. Buy it? If not, it goes to auction.", text());
        act(7);
        at(16);
        assertEquals(them + " now owns Pentonville Road. " + m(69), text());
        assertEquals(1380, other.budget);
        ok();
        at(4);
    }

    @Test
    public void saleOfferNamesThreeOtherOwners() {
        begin();
        own(other, 5, 15);
        own(me, 25);
        place(me, 32);
        ok();
        roll(1, 2);
        at(11);
        String them = other.describe() + " (" + token(other) + ")", mine = me.describe() + " (" + token(me) + ")";
        assertEquals("Liverpool St. Station is for sale for £200. You have £1,500. In the same group, " + them + " owns Kings Cross Station, "
                + them + " owns Marylebone Station and " + mine + " owns Fenchurch St. Station. Buy it? If not, it goes to auction.", text());
        act(7);
        at(16);
        ok();
        at(4);
    }

    @Test
    public void declinedSquareIsAuctionedWithBidRaisePassAndWithdraw() {
        begin();
        ok();
        roll(1, 2);
        at(11);
        act(8);
        at(36);
        // Before any bid: bid or pass; the seat after the seller starts.
        assertSame(other, GameCanvas.currentPlayer);
        assertEquals("Auction of Whitechapel Road, list price £60. " + other.describe() + " (" + token(other) + "), do you want to bid?", text());
        assertTrue(hasChoice(26) && hasChoice(27));
        act(27);
        at(36);
        assertSame(me, GameCanvas.currentPlayer);
        act(26);
        at(38);
        assertEquals(me.describe() + " (" + token(me) + "), you have £1,500. Your bid: £1 Use left/right or 7/9 to change it.", text());
        // '9' raises the bid for as long as it is held, '7' lowers it, not below one above the highest bid.
        key(57); key(57);
        settleFrame();
        int raised = CcMain.engine.amount;
        assertTrue(raised > 2);
        key(55);
        settleFrame();
        int bid = CcMain.engine.amount;
        assertTrue(bid < raised && bid >= 1);
        ok();
        at(36);
        // After a bid: raise or withdraw (pass only with more than two bidders left).
        assertSame(other, GameCanvas.currentPlayer);
        assertEquals("Auction of Whitechapel Road, list price £60. Highest bid: " + money(bid) + " by " + me.describe() + " (" + token(me) + "). "
                + other.describe() + " (" + token(other) + "), do you want to bid more?", text());
        assertTrue(hasChoice(26) && hasChoice(28) && !hasChoice(27));
        act(26);
        at(38);
        assertEquals(bid + 1, CcMain.engine.amount);
        ok();
        at(36);
        assertSame(me, GameCanvas.currentPlayer);
        act(28);
        at(16);
        assertSame(other, GameCanvas.currentPlayer);
        assertEquals(other.describe() + " (" + token(other) + ") now owns Whitechapel Road.", text());
        assertSame(other, GameCanvas.squares[3].owner);
        assertEquals(1500 - bid - 1, other.budget);
        assertEquals(1500, me.budget);
        ok();
        at(4);
        assertSame(other, GameCanvas.currentPlayer);
    }

    @Test
    public void auctionWinnerWhoCannotPayMustMortgageFirst() {
        begin();
        other.budget = 10;
        own(other, 39);
        ok();
        roll(1, 2);
        at(11);
        act(8);
        at(36);
        assertSame(other, GameCanvas.currentPlayer);
        act(26);
        at(38);
        // Holding '9' raises the bid faster, up to the bidder's net worth.
        settleFrame();
        CcMain.engine.keyPressed(57);
        waitFor("bid above cash", 30000, () -> CcMain.engine.amount > 30);
        CcMain.engine.keyReleased(57);
        settleFrame();
        int bid = CcMain.engine.amount;
        assertTrue(bid <= 210);
        ok();
        at(36);
        act(28);
        at(37);
        assertSame(other, GameCanvas.currentPlayer);
        assertEquals(other.describe() + " (" + token(other) + ") won Whitechapel Road for " + money(bid) + " but cannot pay. Mortgage to raise the money.", text());
        assertNull(GameCanvas.squares[3].owner);
        act(3);
        at(21);
        act(11);
        at(26);
        assertTrue(GameCanvas.squares[39].mortgaged);
        ok();
        at(21);
        act(10);
        at(16);
        assertSame(other, GameCanvas.squares[3].owner);
        assertEquals(10 + 200 - bid, other.budget);
        ok();
        at(4);
        assertSame(other, GameCanvas.currentPlayer);
    }

    @Test
    public void buyerShortOfCashMortgagesFirstOrTheSquareGoesToAuction() {
        begin();
        me.budget = 50;
        own(me, 39);
        ok();
        roll(1, 2);
        at(11);
        assertTrue(hasChoice(3) && hasChoice(4) && hasChoice(8));
        assertFalse(hasChoice(7));
        act(3);
        at(21);
        act(11);
        at(26);
        ok();
        at(21);
        act(10);
        at(11);
        assertEquals("Whitechapel Road is for sale for £60. You have £250. Buy it? If not, it goes to auction.", text());
        act(7);
        at(16);
        ok();
        at(4);
        assertEquals(190, me.budget);
        // With no cash and nothing owned by anyone, there is nothing to mortgage or trade.
        for (Square s : GameCanvas.squares) s.owner = null;
        other.budget = 50;
        ok();
        roll(1, 2);
        at(41);
        assertEquals(other.describe() + " (" + token(other) + ") cannot afford Whitechapel Road, so it goes to auction.", text());
        ok();
        at(36);
        assertSame(me, GameCanvas.currentPlayer);
        act(26);
        at(38);
        ok();
        at(36);
        act(28);
        at(16);
        ok();
        at(4);
        assertSame(me, GameCanvas.squares[3].owner);
        assertEquals(189, me.budget);
        assertSame(me, GameCanvas.currentPlayer);
    }
}
