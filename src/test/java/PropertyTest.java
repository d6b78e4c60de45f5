import static org.junit.Assert.*;

import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/** Card browser, mortgage and sale of buildings (21), building (27), unmortgage (28), the debt
 *  menu (12, 24) and the player views (34), played by two humans, Ann and Bob. */
public class PropertyTest extends GameHarness {
    static GameCanvas g;
    static BoardView b;
    /** The player whose turn it is when a test begins, and the other one. */
    static Player2 p, o;

    @BeforeClass
    public static void boot() {
        start("CcMain");
        readIntro();
        // Sound off: the headless MIDI player only slows every click down.
        CcMain.soundEnabled = false;
        tap(50, "main menu", () -> GameCanvas.currentState == 66);
        newGameWithTwoHumans();
        g = GameCanvas.instance;
        b = GameCanvas.board;
    }

    /** Dice that always roll a then b. */
    static class Dice extends Random {
        final int[] v;
        int n;
        Dice(int a, int b) { v = new int[]{a - 1, b - 1}; }
        @Override public int nextInt() { return v[n++ & 1]; }
    }

    /** Clears the board (no owners, buildings, mortgages, jail cards or debts, full bank, 1500 each),
     *  lets setup place the situation, then (re-)enters the current player's turn menu (3). */
    static void begin(Runnable setup) {
        // After a failed test: back out (choice 10) or acknowledge until a turn menu shows.
        for (int i = 0; i < 10 && GameCanvas.currentState != 3 && GameCanvas.currentState != 4 && errors.isEmpty(); i++) {
            int s = GameCanvas.currentState;
            try {
                if (hasChoice(10)) pick(10, "back from " + s, () -> GameCanvas.currentState != s);
                else tap(50, "on from " + s, () -> GameCanvas.currentState != s);
            } catch (AssertionError e) {
                break;
            }
        }
        waitFor("a turn", 60000, () -> GameCanvas.currentState == 3 || GameCanvas.currentState == 4);
        settle();
        p = GameCanvas.currentPlayer;
        o = null;
        for (Player2 q : GameCanvas.players) {
            if (q == null) continue;
            if (q != p) o = q;
            q.budget = 1500;
            q.setDebt(null, 0);
            q.inJail = false;
        }
        for (Square s : GameCanvas.squares) { s.owner = null; s.buildings = 0; s.mortgaged = false; s.pendingTransfer = false; }
        GameCanvas.leftDeck.target = GameCanvas.rightDeck.target = null;
        g.housesLeft = 32;
        g.hotelsLeft = 12;
        setup.run();
        if (GameCanvas.currentState == 4) {
            tap(50, "turn menu", () -> GameCanvas.currentState == 3);
        } else {
            // The menu builds its choices on entry: through the player view and back.
            pick(6, 34);
            pick(10, 3);
        }
        settle();
        paint();
    }

    static void own(Player2 who, int... cells) { for (int i : cells) GameCanvas.squares[i].owner = who; }
    static Square sq(int i) { return GameCanvas.squares[i]; }

    /** Whether the browser in mode lists square s: 1 owned, 2 in a complete street group, 3 any
     *  property, 6 owned and mortgaged. */
    static boolean listed(Player2 who, Square s, int mode) {
        switch (mode) {
            case 1: return s.owner == who;
            case 2: return s.owner == who && s.getType() == 9 && GameCanvas.allCellsOwnedBy(s.getGroup(), who);
            case 3: int t = s.getType() & 255; return t == 7 || t == 8 || t == 9;
            default: return s.owner == who && s.mortgaged;
        }
    }

    /** The square on the card in view: one page per group with listed squares, in group order, and
     *  on it the card the page's counter ('8') points at. Read from the board without touching it,
     *  since the game thread lays the cards out again while it paints. */
    static int shown(Player2 who, int mode) {
        settle();
        int page = b.boardOffset / 188, n = 0;
        for (int group = 0; group < 10; group++) {
            java.util.List<Integer> cards = new java.util.ArrayList<Integer>();
            for (int i = 0; i < 40; i++) if (sq(i).getGroup() == group && listed(who, sq(i), mode)) cards.add(i);
            if (!cards.isEmpty() && n++ == page) return cards.get(b.layoutState[30 + page] % cards.size());
        }
        return 40;
    }

    /** Pages ('9', '7') and turns cards ('8') until the card of square cell is in view. The card
     *  a page shows first is the one last shown there. */
    static void goTo(Player2 who, int mode, int cell) {
        for (int i = 0; i < 12; i++) {
            int s = shown(who, mode);
            if (s == cell) return;
            if (sq(s).getGroup() == sq(cell).getGroup()) nextCard();
            else turnPage(sq(s).getGroup() < sq(cell).getGroup() ? 57 : 55);
        }
        fail("no card " + cell);
    }

    static String who(Player2 q) { return q.describe() + " (" + LanguageLoader.messages[14 + q.level] + ")"; }

    /** '8': next card of the group on the page. */
    static void nextCard() {
        int k = b.boardOffset / 188, before = b.layoutState[30 + k];
        tap(56, "next card", () -> b.layoutState[30 + k] != before);
    }

    /** '9' or '7': the next or previous page (group). */
    static void turnPage(int key) {
        int off = b.boardOffset;
        tap(key, "page " + key, () -> b.boardMoving || b.boardOffset != off);
        waitFor("page turned", 20000, () -> !b.boardMoving);
    }

    /** The laid-out message, its lines joined by spaces. */
    static String text() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.lineCount; i++) if (b.textLines[i] != null) s.append(b.textLines[i].trim()).append(' ');
        return s.toString().trim();
    }

    /** Acts on choice id in the card browser state and reads the result message (26), then
     *  returns to the browser. */
    static String result(int id) {
        int state = GameCanvas.currentState;
        pick(id, 26);
        settle();
        paint();
        String t = text();
        tap(50, "back to " + state, () -> GameCanvas.currentState == state);
        settle();
        paint();
        return t;
    }

    @Test
    public void browserPagesThroughTheSquaresByGroupAndActsOnTheCardInView() {
        begin(() -> own(p, 1, 3, 6, 8, 5, 15));
        pick(3, 21);
        // Pages in group order: Old Kent Road and Whitechapel, Angel and Euston Road, the stations.
        int first = shown(p, 1);
        assertTrue(first == 1 || first == 3);
        assertTrue(hasChoice(10) && hasChoice(11));
        paint();
        nextCard();
        assertEquals(4 - first, shown(p, 1));
        nextCard();
        assertEquals(first, shown(p, 1));
        turnPage(57);
        int second = shown(p, 1);
        assertTrue(second == 6 || second == 8);
        turnPage(57);
        int station = shown(p, 1);
        assertTrue(station == 5 || station == 15);
        nextCard();
        assertEquals(20 - station, shown(p, 1));
        paint();
        turnPage(55);
        assertEquals(second, shown(p, 1));
        goTo(p, 1, 15);

        assertEquals("Mortgaged for £100. You now have £1,600.", result(11));
        assertTrue(sq(15).mortgaged);
        assertFalse(sq(5).mortgaged);
        assertEquals(1600, p.budget);
        // A mortgaged card offers nothing but Back.
        assertEquals(15, shown(p, 1));
        assertEquals(1, b.messageCount);
        pick(10, 3);
    }

    @Test
    public void sellOneHouseThenAllHousesOfTheGroup() {
        begin(() -> {
            own(p, 6, 8, 9);
            sq(6).buildings = 3;
            sq(8).buildings = 3;
            sq(9).buildings = 2;
            g.housesLeft = 24;
        });
        pick(3, 21);
        goTo(p, 1, 6);
        // No mortgage while the group has buildings.
        assertFalse(hasChoice(11));
        assertTrue(hasChoice(12) && hasChoice(13) && hasChoice(16));

        assertEquals("Sold 1 house for £25. You now have £1,525.", result(12));
        assertEquals(2, sq(6).buildings);
        assertEquals(25, g.housesLeft);
        // Houses go back evenly: square 6 now has fewer than square 8.
        assertEquals(6, shown(p, 1));
        assertFalse(hasChoice(12));

        assertEquals("Sold 7 houses for £175. You now have £1,700.", result(13));
        assertEquals(0, sq(6).buildings + sq(8).buildings + sq(9).buildings);
        assertEquals(32, g.housesLeft);
        assertTrue(hasChoice(11));
        pick(10, 3);
    }

    @Test
    public void sellAllHotelsOfTheGroupBackToFourHousesEach() {
        begin(() -> {
            own(p, 1, 3);
            sq(1).buildings = sq(3).buildings = 5;
            g.hotelsLeft = 10;
            g.housesLeft = 8;
        });
        pick(3, 21);
        goTo(p, 1, 1);
        assertTrue(hasChoice(14) && hasChoice(15) && hasChoice(16));
        assertFalse(hasChoice(12) || hasChoice(13));

        assertEquals("Sold 2 hotels for £50. You now have £1,550.", result(15));
        assertEquals(4, sq(1).buildings);
        assertEquals(4, sq(3).buildings);
        assertEquals(12, g.hotelsLeft);
        assertEquals(0, g.housesLeft);
        pick(10, 3);
    }

    @Test
    public void hotelBackToHousesNeedsFourHousesInTheBankAndAllBuildingsSellAnyway() {
        begin(() -> {
            own(p, 1, 3);
            sq(1).buildings = sq(3).buildings = 5;
            g.hotelsLeft = 10;
            g.housesLeft = 4;
        });
        pick(3, 21);
        goTo(p, 1, 1);
        // Four houses in the bank: one hotel can go back, not both.
        assertTrue(hasChoice(14));
        assertFalse(hasChoice(15));

        assertEquals("Sold 1 hotel for £25. You now have £1,525.", result(14));
        assertEquals(4, sq(1).buildings);
        assertEquals(0, g.housesLeft);
        assertEquals(11, g.hotelsLeft);

        goTo(p, 1, 3);
        assertFalse(hasChoice(14) || hasChoice(15));
        assertEquals("Sold 1 hotel and 8 houses for £225. You now have £1,750.", result(16));
        assertEquals(0, sq(1).buildings + sq(3).buildings);
        assertEquals(12, g.hotelsLeft);
        assertEquals(4, g.housesLeft);
        pick(10, 3);
    }

    @Test
    public void buildHousesAndHotelsOnAWholeGroup() {
        begin(() -> own(p, 1, 3, 6, 8, 9));
        pick(5, 27);
        goTo(p, 2, 1);
        assertTrue(hasChoice(18) && hasChoice(19) && hasChoice(20) && hasChoice(22));
        assertFalse(hasChoice(21));

        assertEquals("Built 1 house for £50. You now have £1,450.", result(18));
        assertEquals(1, sq(1).buildings);
        assertEquals(31, g.housesLeft);
        // Houses go up evenly: square 1 is ahead of square 3.
        assertFalse(hasChoice(18));

        assertEquals("Built 2 houses for £100. You now have £1,350.", result(19));
        assertEquals(2, sq(1).buildings);
        assertEquals(1, sq(3).buildings);

        assertEquals("Built 5 houses for £250. You now have £1,100.", result(20));
        assertEquals(4, sq(1).buildings);
        assertEquals(4, sq(3).buildings);
        assertEquals(24, g.housesLeft);

        assertTrue(hasChoice(21));
        assertEquals("Built 1 hotel for £50. You now have £1,050.", result(21));
        assertEquals(5, sq(1).buildings);
        assertEquals(11, g.hotelsLeft);
        assertEquals(28, g.housesLeft);

        goTo(p, 2, 6);
        assertEquals("Built 3 hotels and 12 houses for £750. You now have £300.", result(22));
        assertEquals(15, sq(6).buildings + sq(8).buildings + sq(9).buildings);
        assertEquals(8, g.hotelsLeft);
        assertEquals(28, g.housesLeft);
        pick(10, 3);
    }

    @Test
    public void buildingIsLimitedByTheBankStockAndTheMoney() {
        begin(() -> {
            own(p, 1, 3);
            g.housesLeft = 1;
        });
        pick(5, 27);
        goTo(p, 2, 1);
        assertTrue(hasChoice(18));
        assertFalse(hasChoice(19) || hasChoice(20));
        pick(10, 3);

        g.housesLeft = 32;
        p.budget = 60;
        pick(5, 27);
        goTo(p, 2, 1);
        assertTrue(hasChoice(18));
        assertFalse(hasChoice(19) || hasChoice(20) || hasChoice(22));
        pick(10, 3);

        p.budget = 1500;
        sq(1).buildings = sq(3).buildings = 4;
        g.housesLeft = 24;
        g.hotelsLeft = 0;
        pick(5, 27);
        goTo(p, 2, 1);
        assertEquals(1, b.messageCount);
        pick(10, 3);
    }

    @Test
    public void noBuildingWhileTheGroupHasAMortgageWhichBuildCanLift() {
        begin(() -> {
            own(p, 6, 8, 9);
            sq(9).mortgaged = true;
        });
        pick(5, 27);
        goTo(p, 2, 6);
        assertEquals(1, b.messageCount);
        goTo(p, 2, 9);
        // Half the price 120 plus 10 % interest.
        assertTrue(hasChoice(17));
        assertEquals("Mortgage paid off for £66. You now have £1,434.", result(17));
        assertFalse(sq(9).mortgaged);
        assertTrue(hasChoice(18) && hasChoice(19));
        pick(10, 3);
    }

    @Test
    public void unmortgageCostsHalfThePricePlusTheInterest() {
        begin(() -> {
            own(p, 9, 39);
            sq(9).mortgaged = sq(39).mortgaged = true;
            p.budget = 66 + 219;
        });
        assertTrue(hasChoice(23));
        pick(23, 28);
        goTo(p, 6, 9);
        assertEquals("Mortgage paid off for £66. You now have £219.", result(17));
        assertFalse(sq(9).mortgaged);
        // Mayfair costs 200 / 2 * 110 % = 220, more than the 219 left.
        assertEquals(39, shown(p, 6));
        assertEquals(1, b.messageCount);
        pick(10, 3);
    }

    @Test
    public void rentDebtOffersMortgageAndTradeThenPayment() {
        begin(() -> {
            own(o, 1, 3);
            sq(3).buildings = 5;
            g.hotelsLeft = 11;
            own(p, 37, 39);
            p.budget = 100;
            p.position = 0;
            p.heading = GameCanvas.cellPixelOffset(0);
            b.random = new Dice(1, 2);
        });
        pick(0, 5);
        tap(50, "rent", () -> GameCanvas.currentState == 20);
        settle();
        assertEquals(who(p) + " must pay £450 rent to " + who(o) + ".", text());
        tap(50, "not enough cash", () -> GameCanvas.currentState == 64);
        tap(50, "debt menu", () -> GameCanvas.currentState == 12);
        settle();
        paint();
        assertFalse(hasChoice(9));
        assertTrue(hasChoice(3) && hasChoice(4) && hasChoice(6));

        pick(3, 21);
        goTo(p, 1, 37);
        result(11);
        goTo(p, 1, 39);
        result(11);
        assertEquals(475, p.budget);
        pick(10, 12);
        assertTrue(hasChoice(9));
        pick(9, 63);
        waitFor("rent paid and the turn over", 60000, () -> GameCanvas.currentState == 4);
        assertEquals(25, p.budget);
        assertEquals(1950, o.budget);
        assertEquals(0, p.debt);
    }

    @Test
    public void jailFineDebtOffersNoTradeAndIsPaidBeforeTheMove() {
        begin(() -> {
            own(p, 11, 13);
            own(o, 1);
            p.budget = 20;
            p.setInJail(true);
            p.attempts = 2;
            b.random = new Dice(1, 2);
        });
        pick(0, 5);
        tap(50, "third try without a double", () -> GameCanvas.currentState == 25);
        assertEquals(50, p.debt);
        assertNull(p.creditor);
        tap(50, "not enough cash", () -> GameCanvas.currentState == 64);
        tap(50, "debt menu", () -> GameCanvas.currentState == 24);
        settle();
        paint();
        assertTrue(hasChoice(3) && hasChoice(6));
        assertFalse(hasChoice(9) || hasChoice(4));

        pick(3, 21);
        goTo(p, 1, 11);
        result(11);
        pick(10, 24);
        assertTrue(hasChoice(9));
        pick(9, 63);
        waitFor("fine paid, moved 3 to own square 13, turn over", 60000, () -> GameCanvas.currentState == 4);
        assertEquals(40, p.budget);
        assertEquals(13, p.position);
        assertFalse(p.inJail);
    }

    @Test
    public void playerViewsShowTheListStatisticsMapDeedsAndOnePlayersSquares() {
        begin(() -> {
            own(p, 1, 3, 5);
            sq(1).buildings = 1;
            sq(3).buildings = 2;
            own(o, 11, 39, 12);
            sq(39).mortgaged = true;
        });
        pick(6, 34);
        assertEquals(3, g.subMode);
        paint();

        pick(31, "statistics", () -> g.subMode == 2);
        settle();
        paint();
        // 1500 cash + 30 + 30 + 100 mortgage values + 3 houses at half of 50.
        assertEquals("Cash: £1,500 Net worth: £1,735 Properties: 3 Mortgaged: 0 Houses: 3 Hotels: 0", text());
        turnPage(57);
        settle();
        paint();
        assertEquals("Cash: £1,500 Net worth: £1,645 Properties: 3 Mortgaged: 1 Houses: 0 Hotels: 0", text());

        pick(25, "board map", () -> g.subMode == 1);
        settle();
        paint();

        pick(23, "deeds", () -> g.subMode == 5);
        paint();
        // Deeds of every property, owned or not.
        goTo(p, 3, 6);
        goTo(p, 3, 28);

        pick(30, "player list", () -> g.subMode == 3);
        tap(48, "next player", () -> b.listScroll == 32);
        waitFor("list still", 20000, () -> !b.listScrolling);
        pick(59, "their properties", () -> g.subMode == 7);
        assertSame(o, GameCanvas.selectedPlayer);
        int theirs = shown(o, 1);
        assertTrue(theirs == 11 || theirs == 39 || theirs == 12);
        paint();
        goTo(o, 1, 39);
        pick(10, 3);
    }
}
