/*
 * Plays trades between two humans on a board PropertyTest prepares: begin resets through
 * PropertyTest.begin and copies its two players, and the helpers press keys and choices on the
 * trade screens while waiting on currentState or on the offer lists. Both sides' offers live in
 * the flat tradeOffers array, the initiator's from index 0 and the partner's from 64, as
 * zero-terminated (kind, value) pairs that side() reads back. Each test builds a deal, proposes
 * it, then accepts, rejects or edits it, and checks owners, budgets and jail-card holders
 * afterwards.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Trade between the two humans (states 43-50, 56, 57); the partner takes the keys while the deal
 *  is on their side. Board set-up and key helpers come from PropertyTest. */
public class TradeTest extends GameHarness {
    /**
     * Shortcuts to the running canvas and its board, set once in boot after PropertyTest has
     * started the game.
     */
    static GameCanvas g;
    static BoardView b;
    /** The initiator (whose turn it is) and the partner. */
    static Player2 p, o;

    /**
     * Reuses PropertyTest's game, so both classes act on the same static state.
     */
    @BeforeClass
    public static void boot() {
        PropertyTest.boot();
        g = GameCanvas.instance;
        b = GameCanvas.board;
    }

    /**
     * p and o are copied inside the setup callback, after PropertyTest.begin has set its own, so
     * the caller's setup can already use them.
     */
    static void begin(Runnable setup) {
        PropertyTest.begin(() -> {
            p = PropertyTest.p;
            o = PropertyTest.o;
            setup.run();
        });
    }

    static Square sq(int i) { return GameCanvas.squares[i]; }
    static String who(Player2 q) { return PropertyTest.who(q); }
    static String text() { return PropertyTest.text(); }

    /** One side's offer list: (kind, value) pairs, 1 square, 2 jail card, 3 money, 4 debt. */
    static java.util.List<Integer> side(int base) {
        // Reads pairs from base until a zero kind, so a side with nothing offered gives an empty
        // list. For example list(3, 3, 1, 1, 2, 0) is money 3, square 1 and the jail card with
        // value 0, the left deck's card (1 where the right deck's card is offered).
        java.util.List<Integer> l = new java.util.ArrayList<Integer>();
        for (int i = base; g.tradeOffers[i] != 0; i += 2) { l.add(g.tradeOffers[i]); l.add(g.tradeOffers[i + 1]); }
        return l;
    }
    static java.util.List<Integer> list(Integer... v) { return java.util.Arrays.asList(v); }

    /** Trade from the turn menu with the highlighted (only) other player. */
    static void startTrade() {
        // Choice 4 opens the partner list (43) and 29 the trade screen (44); settle lets the
        // screen finish before it is painted.
        pick(4, 43);
        paint();
        pick(29, 44);
        settle();
        paint();
        assertSame(p, GameCanvas.tradeInitiator);
        assertSame(o, GameCanvas.tradePartner);
        assertTrue(b.isLeftSide());
    }

    /** '9' n times in the money screen of the side in view, then OK. */
    static void offerMoney(int n) {
        // Opens the money screen (state 45); each press is waited for by comparing the side's last
        // value before and after it, so the money amount is expected to be that last value while
        // the screen is open. Choice 39 returns to the trade screen.
        pick(34, 45);
        int base = b.isLeftSide() ? 0 : 64;
        for (int k = 0; k < n; k++) {
            int before = side(base).get(side(base).size() - 1);
            tap(57, "more money", () -> side(base).get(side(base).size() - 1) != before);
        }
        settle();
        paint();
        pick(39, 44);
    }

    /** Adds the square on the card in view (the side's only tradeable square) to its list. */
    static void offerSquare() {
        // Choice 35 opens the square card (46); choice 39 adds it and returns to 44, and the wait
        // checks the side grew by exactly one pair.
        pick(35, 46);
        settle();
        paint();
        int base = b.isLeftSide() ? 0 : 64, n = side(base).size();
        pick(39, "square offered", () -> GameCanvas.currentState == 44 && side(base).size() == n + 2);
    }

    static void switchSide() {
        // Key 56 flips the board to the other side, and the wait makes sure the flip happened
        // before settling.
        boolean left = b.isLeftSide();
        tap(56, "other side", () -> b.isLeftSide() != left);
        settle();
        paint();
    }

    /** Proposes (or accepts) as the current player; the other side takes over after message 139. */
    static void propose() {
        // Choice 39 sends the deal (48) and the turn passes to the other player, who presses key
        // 50 to review it in 44. Choice 39 is then labelled with message 134, so the same choice
        // now accepts.
        Player2 by = GameCanvas.currentPlayer;
        pick(39, 48);
        settle();
        paint();
        Player2 to = by == p ? o : p;
        assertSame(to, GameCanvas.currentPlayer);
        assertEquals(who(by) + " offers a deal to " + who(to) + ". " + to.describe() + ", look at it, then accept, change or reject it.", text());
        tap(50, "deal shown to " + to.name, () -> GameCanvas.currentState == 44);
        settle();
        paint();
        assertTrue(hasChoice(39));
        assertEquals(LanguageLoader.messages[134], b.messageLabels[indexOf(39)]);
    }

    static int indexOf(int id) {
        // Returns the position of the choice among those shown, or -1 when it is not shown.
        for (int i = 0; i < b.messageCount; i++) if (b.messageValues[i] == id) return i;
        return -1;
    }

    /** Accepts as the current player: both lists change hands (50). */
    static void accept() {
        // Choice 39 while reviewing closes the deal (state 50), and the turn is back with the
        // initiator p whichever side accepted.
        pick(39, 50);
        settle();
        paint();
        assertEquals("Deal done between " + who(p) + " and " + who(o) + ".", text());
        assertSame(p, GameCanvas.currentPlayer);
    }

    @Test
    public void proposedTradeAcceptedByThePartnerSwapsBothLists() {
        begin(() -> {
            // p owns square 1, o owns 37, and p holds the left deck's jail card.
            PropertyTest.own(p, 1);
            PropertyTest.own(o, 37);
            GameCanvas.leftDeck.target = p;
        });
        startTrade();
        offerMoney(3);
        offerSquare();
        // Choice 37 offers the jail card, making a third pair on the side.
        pick(37, "jail card offered", () -> side(0).size() == 6);
        assertEquals(list(3, 3, 1, 1, 2, 0), side(0));
        // Nothing asked for yet: no proposal.
        assertFalse(hasChoice(39));
        switchSide();
        offerSquare();
        assertEquals(list(1, 37), side(64));
        propose();
        // While the partner reviews, Back (10) is labelled with message 142.
        assertEquals(LanguageLoader.messages[142], b.messageLabels[indexOf(10)]);
        accept();
        assertSame(o, sq(1).owner);
        assertSame(p, sq(37).owner);
        assertSame(o, GameCanvas.leftDeck.target);
        // The 3 of money goes from p to o, 1500 - 3 = 1497 and 1500 + 3 = 1503, and the left
        // deck's card now belongs to o.
        assertEquals(1497, p.budget);
        assertEquals(1503, o.budget);
        // Nothing mortgaged changed hands: back to the initiator's turn menu.
        tap(50, "turn menu", () -> GameCanvas.currentState == 3);
        assertSame(p, GameCanvas.currentPlayer);
    }

    @Test
    public void rejectedTradeChangesNothing() {
        begin(() -> {
            PropertyTest.own(p, 1);
            PropertyTest.own(o, 37);
        });
        pick(4, 43);
        // '8' trades with the highlighted player at once.
        tap(56, "trade screen", () -> GameCanvas.currentState == 44);
        assertSame(o, GameCanvas.tradePartner);
        offerSquare();
        switchSide();
        offerSquare();
        propose();
        // Choice 10 rejects (49); the turn returns to p, and key 50 leads to the partner choice
        // (43) with both lists emptied.
        pick(10, 49);
        settle();
        paint();
        assertEquals(who(o) + " turned down the deal from " + who(p) + ".", text());
        assertSame(p, GameCanvas.currentPlayer);
        tap(50, "partner choice", () -> GameCanvas.currentState == 43);
        assertSame(p, sq(1).owner);
        assertSame(o, sq(37).owner);
        assertEquals(1500, p.budget);
        assertEquals(1500, o.budget);
        assertTrue(side(0).isEmpty() && side(64).isEmpty());
        // Back from the partner choice returns to the turn menu (3).
        pick(10, 3);
    }

    @Test
    public void partnerChangesTheDealAndTheInitiatorAcceptsIt() {
        begin(() -> {
            PropertyTest.own(p, 1);
            PropertyTest.own(o, 37);
        });
        startTrade();
        offerSquare();
        switchSide();
        offerSquare();
        propose();
        // The partner adds money on their side and proposes back.
        assertFalse(b.isLeftSide());
        // o is on the right side, so offerMoney reads the list from base 64.
        offerMoney(2);
        propose();
        accept();
        assertSame(o, sq(1).owner);
        assertSame(p, sq(37).owner);
        // o's 2 go to p: 1500 + 2 = 1502 and 1500 - 2 = 1498.
        assertEquals(1502, p.budget);
        assertEquals(1498, o.budget);
        tap(50, "turn menu", () -> GameCanvas.currentState == 3);
    }

    @Test
    public void offersCanBeTakenBackBeforeTheDeal() {
        begin(() -> {
            PropertyTest.own(p, 1);
            PropertyTest.own(o, 37);
            GameCanvas.rightDeck.target = p;
        });
        startTrade();
        offerMoney(2);
        offerSquare();
        pick(37, "jail card offered", () -> side(0).size() == 6);
        // The jail card's value is 1 here, as p holds the right deck's card.
        assertEquals(list(3, 2, 1, 1, 2, 1), side(0));

        pick(34, 45);
        // '7' (key 55) lowers the money from 2 to 1 and then 0; tradeOffers[1] is its value
        // because money is the first pair.
        tap(55, "less money", () -> g.tradeOffers[1] == 1);
        tap(55, "no money", () -> g.tradeOffers[1] == 0);
        settle();
        paint();
        // On OK a zero amount removes the money pair, leaving the square and the jail card.
        pick(39, "money dropped", () -> GameCanvas.currentState == 44 && side(0).size() == 4);
        assertEquals(list(1, 1, 2, 1), side(0));

        // Choice 36 opens the list of offered items (47), and 39 takes the square back.
        pick(36, 47);
        settle();
        paint();
        pick(39, "square taken back", () -> GameCanvas.currentState == 44 && side(0).size() == 2);
        // With the side empty again, the offer choices 34, 35 and 37 are all shown.
        pick(38, "jail card taken back", () -> side(0).isEmpty());
        assertTrue(hasChoice(34) && hasChoice(35) && hasChoice(37));
        pick(10, 43);
        pick(10, 3);
        assertSame(p, sq(1).owner);
        assertSame(p, GameCanvas.rightDeck.target);
    }

    @Test
    public void mortgagedSquareReceivedCostsTheFeeAndIsLiftedOrKept() {
        begin(() -> {
            PropertyTest.own(p, 39);
            PropertyTest.own(o, 37);
            sq(39).mortgaged = sq(37).mortgaged = true;
        });
        startTrade();
        offerSquare();
        switchSide();
        offerSquare();
        propose();
        accept();
        // 10 % of the mortgage value at once: 17 for Park Lane, 20 for Mayfair.
        assertEquals(1483, p.budget);
        assertEquals(1480, o.budget);

        // Each new owner of a mortgaged square is asked in state 56 whether to lift it, p first
        // and then o.
        tap(50, "initiator settles", () -> GameCanvas.currentState == 56);
        settle();
        paint();
        assertSame(p, GameCanvas.currentPlayer);
        assertEquals(who(p) + " now owns Park Lane, which is mortgaged. The interest on it has been paid. Pay £175 now to lift the mortgage?", text());
        pick(46, 57);
        assertFalse(sq(37).mortgaged);
        // Lifting Park Lane costs 175: 1483 - 175 = 1308.
        assertEquals(1308, p.budget);

        settle();
        paint();
        assertSame(o, GameCanvas.currentPlayer);
        assertEquals(who(o) + " now owns Mayfair, which is mortgaged. The interest on it has been paid. Pay £200 now to lift the mortgage?", text());
        // Choice 47 keeps the mortgage at no further cost and ends in p's turn menu (3).
        pick(47, 3);
        assertTrue(sq(39).mortgaged);
        assertSame(o, sq(39).owner);
        assertEquals(1480, o.budget);
        assertSame(p, GameCanvas.currentPlayer);
    }

    @Test
    public void sideLeftShortMustMortgageFirst() {
        begin(() -> {
            PropertyTest.own(p, 11);
            PropertyTest.own(o, 37);
            sq(37).mortgaged = true;
            GameCanvas.leftDeck.target = p;
            p.budget = 10;
        });
        startTrade();
        pick(37, "jail card offered", () -> side(0).size() == 2);
        switchSide();
        offerSquare();
        propose();
        accept();
        // The fee for receiving the mortgaged Park Lane is 17, and p had only 10: 10 - 17 = -7.
        assertEquals(-7, p.budget);

        tap(50, "initiator settles", () -> GameCanvas.currentState == 56);
        settle();
        paint();
        assertEquals(who(p) + " owes £7 and must mortgage to pay it.", text());
        assertEquals(1, b.messageCount);
        // The only choice, 3, opens mortgaging (21); mortgaging square 11 there raises 70, so -7 +
        // 70 = 63.
        pick(3, 21);
        PropertyTest.goTo(p, 1, 11);
        PropertyTest.result(11);
        assertEquals(63, p.budget);
        // Back (10) returns to state 56 for the Park Lane question.
        pick(10, 56);
        settle();
        paint();
        // Too little cash to lift Park Lane's mortgage (175): mortgage more, or keep it.
        assertTrue(hasChoice(3) && hasChoice(47));
        assertFalse(hasChoice(46));
        pick(47, 3);
        assertTrue(sq(37).mortgaged);
        assertSame(p, sq(37).owner);
        assertEquals(63, p.budget);
    }

    @Test
    public void tradeWithTheCreditorFromTheDebtMenuCancelsTheDebt() {
        begin(() -> {
            // o has squares 1 and 3 with 5 buildings on 3; p starts on Go with 100, and dice of 1
            // and 2 land p on square 3.
            PropertyTest.own(o, 1, 3);
            sq(3).buildings = 5;
            g.hotelsLeft = 11;
            PropertyTest.own(p, 11);
            p.budget = 100;
            p.position = 0;
            p.heading = GameCanvas.cellPixelOffset(0);
            b.random = new PropertyTest.Dice(1, 2);
        });
        pick(0, 5);
        // The rent is more than p's cash, so the game goes through states 20 and 64 to the debt
        // menu (12).
        tap(50, "rent", () -> GameCanvas.currentState == 20);
        tap(50, "not enough cash", () -> GameCanvas.currentState == 64);
        tap(50, "debt menu", () -> GameCanvas.currentState == 12);
        pick(4, 43);
        pick(29, 44);
        assertSame(o, GameCanvas.tradePartner);
        // The debt is on the creditor's side of the deal.
        assertEquals(list(4, 450), side(64));
        offerSquare();
        // Not worth the debt: bankruptcy to the creditor is offered too.
        assertTrue(hasChoice(60));
        propose();
        // Accepting hands square 11 to o and clears the debt and creditor; no money was in the
        // deal, so both budgets stay as they were.
        accept();
        assertSame(o, sq(11).owner);
        assertEquals(0, p.debt);
        assertNull(p.creditor);
        assertEquals(100, p.budget);
        assertEquals(1500, o.budget);
        // Back in the debt menu with nothing owed, the turn ends.
        tap(50, "next turn", () -> GameCanvas.currentState == 4);
    }
}
