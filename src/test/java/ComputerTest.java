import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Computer players play their own turns. One game of a human and two computers is started from the
 * main menu; the first test lets it run, the others set a situation up on the human's turn (the
 * game thread then only polls the human's keys) and hand it to a computer the way the game does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComputerTest extends GameHarness {
    static Player2 human, a, b;

    @BeforeClass
    public static void newGame() {
        start("CcMain");
        readIntro();
        answer(-1);
        waitState(66, 5000);
        answer(54);
        answer(50);
        waitState(51, 5000);
        GameCanvas.board.selectChoice(40);
        key("keyPressed", 50);
        waitFor("name box", 5000, () -> current() instanceof TextBox);
        key("keyReleased", 50);
        TextBox box = (TextBox) current();
        box.setString("Ann");
        CcMain.engine.commandAction(new Command("OK", Command.OK, 0), box);
        waitState(52, 5000);
        answer(100);
        answer(-1);
        for (int i = 0; i < 2; i++) {
            answer(44);
            waitState(53, 5000);
            answer(-1);
        }
        waitState(51, 5000);
        answer(41);
        for (Player2 p : GameCanvas.players) {
            if (p == null) continue;
            if (!p.isComputer) human = p;
            else if (a == null) a = p;
            else b = p;
        }
    }

    // ---- the tests ----

    @Test
    public void a_computersPlayTheirTurnsFromTheStart() {
        Player2[] seats = {human, a, b};
        int[] budgets = {a.budget, b.budget};
        int[] turns = new int[3];
        int[] last = {-1};
        Player2[] lastPlayer = {null};
        // Each computer plays at least two turns without a key; the human answers only when the game
        // asks it (it rolls, declines to buy and stays out of auctions).
        runUntil("two turns each, squares bought, money moved", 600000, () -> {
            Player2 p = GameCanvas.currentPlayer;
            if (GameCanvas.currentState == 4 && (last[0] != 4 || lastPlayer[0] != p)) {
                for (int i = 0; i < 3; i++) if (seats[i] == p) turns[i]++;
            }
            last[0] = GameCanvas.currentState;
            lastPlayer[0] = p;
            boolean owned = false;
            for (Square s : GameCanvas.squares) owned |= s.owner == a || s.owner == b;
            return turns[1] >= 2 && turns[2] >= 2 && owned
                    && (a.budget != budgets[0] || b.budget != budgets[1]);
        });
        assertTrue("rounds counted", GameCanvas.currentRound() >= 1);
    }

    @Test
    public void b_buyOrDecline() {
        // Rich: buys outright.
        park();
        clearBoard();
        b.bankrupt = true;
        a.budget = 1500;
        land(a, 1);
        runUntil("Old Kent Road bought", 120000, () -> GameCanvas.squares[1].owner == a);
        assertEquals(1440, a.budget);

        // Cash short of the price plus a reserve of 200, and nobody holds most of the group:
        // declines, and the square goes to auction.
        park();
        clearBoard();
        a.budget = 250;
        human.budget = 1000;
        land(a, 6);
        runUntil("auction of The Angel", 120000, () -> GameCanvas.auctionSeller == a && GameCanvas.currentState == 36);
        assertNull(GameCanvas.squares[6].owner);
        assertEquals(250, a.budget);
        runUntil("auction over", 120000, () -> GameCanvas.auctionSeller == null);

        // Holds most of the group but lacks cash: mortgages first, then buys.
        park();
        clearBoard();
        GameCanvas.squares[8].owner = a;
        GameCanvas.squares[9].owner = a;
        a.budget = 50;
        land(a, 6);
        runUntil("The Angel bought", 120000, () -> GameCanvas.squares[6].owner == a);
        assertTrue("Pentonville mortgaged", GameCanvas.squares[9].mortgaged);
        assertFalse(GameCanvas.squares[8].mortgaged);
        assertEquals(50 + 60 - 100, a.budget);
    }

    @Test
    public void c_bidsStopAtTenPercentOverThePrice() {
        park();
        clearBoard();
        b.bankrupt = false;
        human.budget = 0;
        a.budget = 1500;
        b.budget = 1500;
        land(human, 1);
        runUntil("auction settled", 120000, () -> GameCanvas.squares[1].owner != null && GameCanvas.auctionSeller == null);
        Player2 winner = GameCanvas.squares[1].owner;
        assertTrue(winner == a || winner == b);
        assertEquals(66, GameCanvas.instance.highBid);
        assertEquals(1500 - 66, winner.budget);
    }

    @Test
    public void d_leavesJailByRoundAndCard() {
        // Early rounds without a card: pays the fine.
        park();
        clearBoard();
        b.bankrupt = true;
        a.budget = 500;
        a.setInJail(true);
        GameCanvas.instance.roundCount = 1;
        toTurnMenu(a);
        runUntil("fine paid and rolling", 60000, () -> GameCanvas.currentState == 5 && GameCanvas.currentPlayer == a);
        assertFalse(a.inJail);
        assertEquals(450, a.budget);

        // Late rounds with a card, before the second failed roll: rolls and keeps the card.
        park();
        a.setInJail(true);
        GameCanvas.leftDeck.target = a;
        GameCanvas.instance.roundCount = 30;
        int budget = a.budget;
        toTurnMenu(a);
        runUntil("rolling in jail", 60000, () -> GameCanvas.currentState == 5 && GameCanvas.currentPlayer == a);
        assertEquals(18, GameCanvas.stateArg);
        assertSame(a, GameCanvas.leftDeck.target);
        assertEquals(budget, a.budget);
    }

    @Test
    public void e_acceptsATradeOnlyWhenItGainsEnough() {
        park();
        clearBoard();
        b.bankrupt = true;
        human.budget = 1500;
        Player2 partner = nextSeat(human);
        GameCanvas.squares[39].owner = partner;
        int partnerBudget = partner.budget;
        toTurnMenu(human);
        waitState(3, 10000);

        // A few coins for Mayfair: rejected.
        offerMoneyFor(1, 39);
        runUntil("trade rejected", 60000, () -> GameCanvas.currentState == 43 && GameCanvas.currentPlayer == human);
        assertSame(partner, GameCanvas.squares[39].owner);
        assertEquals(1500, human.budget);
        answer(10);
        waitState(3, 5000);

        // A thousand: accepted.
        offerMoneyFor(1000, 39);
        runUntil("trade done", 60000, () -> GameCanvas.currentState == 3 && GameCanvas.currentPlayer == human);
        assertSame(human, GameCanvas.squares[39].owner);
        int paid = 1500 - human.budget;
        assertTrue("paid " + paid, paid >= 1000);
        assertEquals(partnerBudget + paid, partner.budget);
    }

    @Test
    public void f_shortComputerMortgagesToPayTheCollector() {
        park();
        clearBoard();
        b.bankrupt = false;
        human.budget = 100;
        a.budget = 5;
        GameCanvas.squares[1].owner = a;
        b.budget = 500;
        // The next Community Chest card collects 10 from every player.
        int[] order = GameCanvas.rightDeck.order;
        int i = 0;
        while (GameCanvas.rightDeck.kinds[order[i]] != 11) i++;
        int card = order[i];
        order[i] = order[0];
        order[0] = card;
        land(human, 2);
        runUntil("collection done", 120000, () -> human.budget == 120 && GameCanvas.collector == null);
        assertTrue("Old Kent Road mortgaged", GameCanvas.squares[1].mortgaged);
        assertEquals(5 + 30 - 10, a.budget);
        assertEquals(490, b.budget);
    }

    @Test
    public void g_debtorSellsItsBuildingsForItselfToTrade() {
        park();
        clearBoard();
        b.bankrupt = true;
        // The computer's only squares form a built group, and it owes more than it could raise.
        GameCanvas.squares[1].owner = a;
        GameCanvas.squares[3].owner = a;
        GameCanvas.squares[1].addBuildings(1);
        GameCanvas.squares[3].addBuildings(1);
        GameCanvas.instance.housesLeft -= 2;
        GameCanvas.squares[39].owner = human;
        GameCanvas.squares[39].addBuildings(5);
        GameCanvas.instance.hotelsLeft -= 1;
        a.budget = 0;
        human.budget = 1000;
        land(a, 39);
        // It offers the creditor a trade; to have squares to offer it first sells its houses.
        runUntil("the creditor asked", 120000, () -> GameCanvas.currentState == 44 && GameCanvas.currentPlayer == human);
        assertSame(a, GameCanvas.tradeInitiator);
        assertEquals(0, GameCanvas.squares[1].buildings + GameCanvas.squares[3].buildings);
        assertEquals(32, GameCanvas.instance.housesLeft);
        assertEquals(25 + 25, a.budget);
        assertEquals(1000, human.budget);
        answer(39);
        runUntil("debt settled by the trade", 60000, () -> GameCanvas.squares[1].owner == human && a.debt == 0);
        b.bankrupt = false;
    }

    @Test
    public void h_creditorTakesOverAHumanBankruptToIt() {
        // Last: the human leaves the game.
        park();
        clearBoard();
        b.bankrupt = false;
        GameCanvas.squares[1].owner = human;
        GameCanvas.squares[1].mortgaged = true;
        human.budget = 0;
        GameCanvas.squares[39].owner = a;
        GameCanvas.squares[39].addBuildings(5);
        GameCanvas.instance.hotelsLeft -= 1;
        a.budget = 1000;
        land(human, 39);
        runUntil("the human's debt menu", 60000, () -> GameCanvas.currentState == 12 && GameCanvas.currentPlayer == human);
        // The human trades with the creditor and declares bankruptcy to it there.
        answer(4);
        waitState(43, 5000);
        answer(29);
        waitState(44, 5000);
        assertSame(a, GameCanvas.tradePartner);
        while (!hasChoice(60)) {
            key("keyPressed", 56);
            sleep(100);
            release(56);
        }
        answer(60);
        runUntil("squares taken over", 120000, () -> human.bankrupt && GameCanvas.currentState != 74);
        assertSame(a, GameCanvas.squares[1].owner);
        assertFalse("unmortgaged by the computer", GameCanvas.squares[1].mortgaged);
        assertEquals(1000 - 3 - 30, a.budget);
    }

    // ---- helpers ----

    static void key(String name, int code) {
        try {
            java.lang.reflect.Method m = Canvas.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(CcMain.engine, code);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Selects choice id (id < 0: keeps the selection) and holds confirm until the state changes. */
    static void answer(int id) {
        int s = GameCanvas.currentState;
        Player2 p = GameCanvas.currentPlayer;
        for (int tries = 0; tries < 5; tries++) {
            if (id >= 0) {
                waitFor("choice " + id + " in state " + s, 5000, () -> hasChoice(id));
                GameCanvas.board.selectChoice(id);
            }
            key("keyPressed", 50);
            long end = System.currentTimeMillis() + 3000;
            while (GameCanvas.currentState == s && GameCanvas.currentPlayer == p && System.currentTimeMillis() < end) sleep(10);
            release(50);
            if (GameCanvas.currentState != s || GameCanvas.currentPlayer != p) return;
        }
        throw new AssertionError("state " + s + " did not take the answer " + id);
    }

    /** Releases the key and waits until the game has dropped it, so the next key is not lost. */
    static void release(int code) {
        Player2 p = GameCanvas.currentPlayer;
        key("keyReleased", code);
        if (p != null && p.isLocal()) waitFor("key " + code + " dropped", 5000, () -> !p.resetPending || GameCanvas.currentPlayer != p);
    }

    /** The human's answers: roll, decline to buy, stay out of auctions, pay, confirm messages. */
    static void humanStep() {
        Player2 p = GameCanvas.currentPlayer;
        if (p == null || !p.isLocal()) return;
        int s = GameCanvas.currentState;
        int id;
        switch (s) {
            case 6: case 7: case 8: case 9: case 10: case 15: case 18: case 19: case 22: case 35: case 39: case 63:
                return;
            case 3: id = p.inJail && hasChoice(2) ? 2 : 0; break;
            case 11: id = 8; break;
            case 36: id = hasChoice(28) ? 28 : 27; break;
            case 12: case 24: id = hasChoice(9) ? 9 : 3; break;
            case 30: id = hasChoice(2) ? 2 : 24; break;
            case 43: id = 10; break;
            case 44: id = hasChoice(39) ? 39 : 10; break;
            case 56: case 57: id = 47; break;
            default: id = -1;
        }
        if (id >= 0 && !hasChoice(id)) return;
        paint();
        answer(id);
    }

    static void runUntil(String what, long ms, java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (!errors.isEmpty()) throw new AssertionError("exception while waiting for " + what, errors.get(0));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.currentState + ")");
            if (GameCanvas.currentState == 42) throw new AssertionError("game over while waiting for " + what);
            humanStep();
            sleep(20);
        }
    }

    /** Plays on to the human's turn menu and parks the game in the unused state 1. */
    static void park() {
        runUntil("the human's turn menu", 300000, () -> GameCanvas.currentState == 3 && GameCanvas.currentPlayer == human);
        paint();
        GameCanvas.currentState = 1;
    }

    static void clearBoard() {
        for (Square s : GameCanvas.squares) {
            s.owner = null;
            s.addBuildings(-s.buildings);
            s.mortgaged = false;
        }
        GameCanvas.instance.housesLeft = 32;
        GameCanvas.instance.hotelsLeft = 12;
        GameCanvas.leftDeck.target = null;
        GameCanvas.rightDeck.target = null;
    }

    static int seat(Player2 p) {
        int i = 0;
        while (GameCanvas.players[i] != p) i++;
        return i;
    }

    static Player2 nextSeat(Player2 p) {
        int i = seat(p);
        do i = (i + 1) % 8; while (GameCanvas.players[i] == null || GameCanvas.players[i].bankrupt);
        return GameCanvas.players[i];
    }

    /** Makes p the player on turn, standing on the square, and lets the game land it (state 9). */
    static void land(Player2 p, int square) {
        p.setInJail(false);
        p.advancePosition((square - p.getPosition() + 40) % 40);
        p.heading = GameCanvas.cellPixelOffset(square);
        GameCanvas.instance.die1 = 1;
        GameCanvas.instance.die2 = 2;
        GameCanvas.instance.currentIndex = seat(p);
        GameCanvas.currentPlayer = p;
        GameCanvas.stateArg = 0;
        GameCanvas.currentState = 9;
    }

    /** Makes p the player on turn and reopens its turn menu through the pause of state 22. */
    static void toTurnMenu(Player2 p) {
        GameCanvas.instance.die1 = 1;
        GameCanvas.instance.die2 = 2;
        GameCanvas.instance.currentIndex = seat(p);
        GameCanvas.currentPlayer = p;
        GameCanvas.stateArg = 0;
        GameCanvas.currentState = 22;
    }

    /** From the human's turn menu: offers at least amount for the partner's one square, by keys. */
    static void offerMoneyFor(int amount, int square) {
        answer(4);
        waitState(43, 5000);
        answer(29);
        waitState(44, 5000);
        answer(34);
        waitState(45, 5000);
        key("keyPressed", 57);
        waitFor("offer of " + amount, 30000, () -> GameCanvas.instance.tradeOffers[1] >= amount);
        release(57);
        answer(39);
        waitState(44, 5000);
        while (GameCanvas.board.isLeftSide()) {
            key("keyPressed", 56);
            waitFor("partner's side", 3000, () -> !GameCanvas.board.isLeftSide());
            release(56);
        }
        answer(35);
        waitState(46, 5000);
        answer(39);
        waitState(44, 5000);
        assertEquals(square, GameCanvas.instance.tradeOffers[65]);
        answer(39);
        waitFor("the computer's turn to answer", 30000, () -> GameCanvas.currentState == 44 && !GameCanvas.currentPlayer.isLocal());
        assertThinking(paint());
    }

    /** The bottom bar (y 183 to 204 of the 176 wide layout) is cleared to white and carries a text. */
    static void assertThinking(Image img) {
        int[] bar = new int[176 * 22];
        img.getRGB(bar, 0, 176, 0, 183, 176, 22);
        int dark = 0;
        for (int px : bar) if ((px & 0xffffff) == 0) dark++;
        assertEquals(0xffffff, bar[176 + 1] & 0xffffff);
        assertTrue("text on the bottom bar", dark > 10);
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
