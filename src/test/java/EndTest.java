import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Bankruptcy (to the bank, to a creditor, from the trade screen), end of game and ranking. */
public class EndTest extends GameHarness {
    static Square[] sq;

    @BeforeClass
    public static void boot() {
        toMainMenu();
        // Sound off through the menu: the headless phone has no MIDI line, and each sound is slow.
        chooseUntil(61, "sound off", () -> !CcMain.soundEnabled);
        sq = GameCanvas.squares;
    }

    @Before
    public void atMainMenu() {
        waitState(66, 5000);
    }

    // ---- helpers (PauseTest uses them too) ----

    /** Presses key until cond holds; a press the game thread dropped (a release flushed it) is repeated. */
    static void pressUntil(int key, String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            press(key);
            try {
                waitFor(what, 2500, cond);
                return;
            } catch (AssertionError e) {
                if (!errors.isEmpty() || System.currentTimeMillis() > end) throw e;
            }
        }
    }

    static void chooseUntil(int id, String what, BooleanSupplier cond) {
        waitFor("choice " + id + " in state " + GameCanvas.currentState, 10000, () -> hasChoice(id));
        GameCanvas.board.selectChoice(id);
        pressUntil(50, what, cond);
    }

    static boolean in(int state) {
        return GameCanvas.currentState == state;
    }

    /** The laid-out message text (textLines), lines joined by spaces. */
    static String text() {
        StringBuilder sb = new StringBuilder();
        BoardView b = GameCanvas.board;
        for (int i = 0; i < b.lineCount; i++) if (b.textLines[i] != null) sb.append(b.textLines[i]).append(' ');
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /** Message id with %1.. replaced, '#' line breaks as spaces, as text() shows it. */
    static String msg(int id, String... args) {
        String s = LanguageLoader.messages[id];
        for (int i = args.length; i >= 1; i--) s = s.replace("%" + i, args[i - 1]);
        return s.replace('#', ' ').replaceAll("\\s+", " ").trim();
    }

    static String token(Player2 p) {
        return LanguageLoader.messages[14 + p.level];
    }

    static Player2 player(String name) {
        for (Player2 p : GameCanvas.players) if (p != null && p.name.equals(name)) return p;
        throw new AssertionError("no player " + name);
    }

    /** From the main menu: mode 50, 51 or 52 (15 minutes), one human per name; waits for the first turn. */
    static void newGame(int mode, String... names) {
        chooseUntil(54, "mode menu", () -> in(61));
        chooseUntil(mode, "after mode", () -> !in(61));
        if (mode == 52) chooseUntil(26, "setup", () -> in(51));
        waitState(51, 5000);
        for (int t = 0; t < names.length; t++) {
            final int seated = CcMain.engine.humanCount;
            chooseUntil(40, "name box", () -> current() instanceof TextBox);
            TextBox box = (TextBox) current();
            box.setString(names[t]);
            CcMain.engine.commandAction(new Command("OK", Command.OK, 0), box);
            waitState(52, 5000);
            chooseUntil(100 + t, "player added", () -> CcMain.engine.humanCount > seated);
            pressUntil(50, "setup", () -> in(51));
        }
        chooseUntil(41, "first turn", () -> in(4));
    }

    /** Confirms the turn message (4) and returns the player whose turn menu (3) shows. */
    static Player2 turnMenu() {
        waitState(4, 10000);
        pressUntil(50, "turn menu", () -> in(3));
        return GameCanvas.currentPlayer;
    }

    /** Rolls from the turn menu; while the dice show, the roll is made no double and the player is placed so it lands on target. */
    static void rollOnto(int target) {
        Player2 p = GameCanvas.currentPlayer;
        GameCanvas g = CcMain.engine;
        chooseUntil(0, "dice", () -> in(5));
        pressUntil(50, "roll", () -> g.die1 > 0 && g.die2 > 0);
        if (g.die1 == g.die2) g.die2 = g.die1 % 6 + 1;
        int from = (target - g.die1 - g.die2 + 40) % 40;
        p.position = from;
        p.heading = GameCanvas.cellPixelOffset(from);
        waitFor("move to " + target, 10000, () -> p.getPosition() == target);
    }

    /** Wins the auction on show for its first bidder (the other bidder withdraws) and returns the winner. */
    static Player2 sellAtAuction() {
        waitState(36, 10000);
        Player2 bidder = GameCanvas.currentPlayer;
        chooseUntil(26, "bid entry", () -> in(38));
        paint();
        chooseUntil(26, "next bidder", () -> in(36) && hasChoice(28));
        chooseUntil(28, "sold", () -> in(16));
        pressUntil(50, "after the sale", () -> !in(16));
        return bidder;
    }

    /** From the turn menu (3) back to the main menu, keeping the save. */
    static void quitToMenu() {
        chooseUntil(56, "quit prompt", () -> in(67));
        chooseUntil(57, "main menu", () -> in(66));
    }

    /** The next seated, solvent player after p. */
    static Player2 nextAfter(Player2 p) {
        int i = 0;
        while (GameCanvas.players[i] != p) i++;
        do i = (i + 1) % 8; while (GameCanvas.players[i] == null || GameCanvas.players[i].bankrupt);
        return GameCanvas.players[i];
    }

    /** From the debt menu (12): trade with the creditor, the debtor's side of the trade screen (44). */
    static void tradeWithCreditor() {
        chooseUntil(4, "trade", () -> in(43));
        paint();
        chooseUntil(29, "trade screen", () -> in(44));
        assertSame(GameCanvas.currentPlayer.creditor, GameCanvas.tradePartner);
    }

    /** On the trade screen (44): declares bankruptcy to the creditor (60), which enters state 74. */
    static void declareBankruptcy() {
        waitFor("trade choices", 5000, () -> hasChoice(10) && betweenFrames());
        assertTrue("bankruptcy is offered as the screen opens", hasChoice(60));
        paint();
        chooseUntil(60, "bankruptcy to the creditor", () -> !in(44));
    }

    // ---- tests ----

    @Test
    public void bankruptToTheBankReturnsJailCardAndAuctionsEverySquareBeforePlayResumes() {
        newGame(50, "Ann", "Bob", "Cat");
        Player2 p = turnMenu();
        p.budget = 10;
        sq[1].owner = p;
        sq[1].mortgaged = true;
        sq[3].owner = p;
        sq[3].mortgaged = true;
        GameCanvas.leftDeck.target = p;
        rollOnto(38);
        waitState(20, 15000);
        pressUntil(50, "bankruptcy", () -> in(40));
        assertEquals(msg(121, p.describe(), token(p)), text());
        assertTrue(p.bankrupt);
        assertNull("the jail card goes back to its deck", GameCanvas.leftDeck.target);
        paint();
        pressUntil(50, "auction", () -> in(36));
        assertTrue(text(), text().contains(sq[1].getDisplayName(GameCanvas.currentPlayer)));
        paint();
        Player2 first = sellAtAuction();
        assertSame(first, sq[1].owner);
        assertFalse(sq[1].mortgaged);
        waitState(36, 10000);
        assertTrue(text(), text().contains(sq[3].getDisplayName(GameCanvas.currentPlayer)));
        Player2 second = sellAtAuction();
        assertSame(second, sq[3].owner);
        assertFalse(sq[3].mortgaged);
        waitState(4, 10000);
        assertSame(nextAfter(p), GameCanvas.currentPlayer);
        paint();
        turnMenu();
        quitToMenu();
    }

    @Test
    public void bankruptToACreditorPaysTheCashAndTheLastPlayerLeftWins() {
        newGame(50, "Ann", "Bob");
        Player2 p = turnMenu();
        Player2 c = nextAfter(p);
        p.budget = 10;
        sq[39].owner = c;
        int cash = c.budget;
        rollOnto(39);
        waitState(20, 15000);
        assertTrue(CcMain.recordExists());
        pressUntil(50, "bankruptcy", () -> in(40));
        assertEquals(cash + 10, c.budget);
        assertEquals(0, p.budget);
        pressUntil(50, "game over", () -> in(42));
        assertFalse("the save is deleted", CcMain.recordExists());
        assertEquals(msg(123, c.describe(), token(c)), text());
        assertSame(c, GameCanvas.players[0]);
        assertSame(p, GameCanvas.players[1]);
        paint();
        pressUntil(50, "standings", () -> in(71));
        paint();
        pressUntil(50, "main menu", () -> in(66));
        assertNull(GameCanvas.players[0]);
    }

    @Test
    public void firstBankruptcyEndsModeFiftyOneAndPlayersRankByWorth() {
        newGame(51, "Ann", "Bob", "Cat");
        Player2 p = turnMenu();
        Player2 rich = nextAfter(p), cashRich = nextAfter(rich);
        // rich has less cash than cashRich but more worth: 700 + mortgage value 200 of Mayfair.
        rich.budget = 700;
        sq[39].owner = rich;
        cashRich.budget = 850;
        p.budget = 10;
        sq[1].owner = p;
        rollOnto(38);
        waitState(20, 15000);
        pressUntil(50, "bankruptcy", () -> in(40));
        pressUntil(50, "game over", () -> in(42));
        assertEquals(msg(162, rich.describe(), token(rich)), text());
        assertSame("no auction", p, sq[1].owner);
        assertSame(rich, GameCanvas.players[0]);
        assertSame(cashRich, GameCanvas.players[1]);
        assertSame(p, GameCanvas.players[2]);
        assertEquals(900, rich.budget);
        assertEquals(0, p.budget);
        assertFalse(p.bankrupt);
        paint();
        pressUntil(50, "standings", () -> in(71));
        paint();
        pressUntil(50, "main menu", () -> in(66));
    }

    @Test
    public void bankruptToTheCreditorFromTradeSellsBuildingsAndHandsOverEverything() {
        newGame(50, "Ann", "Bob", "Cat");
        Player2 p = turnMenu();
        Player2 c = nextAfter(p);
        GameCanvas g = CcMain.engine;
        p.budget = 100;
        sq[1].owner = p;
        sq[1].addBuildings(1);
        sq[3].owner = p;
        sq[3].addBuildings(1);
        sq[5].owner = p;
        sq[5].mortgaged = true;
        g.housesLeft -= 2;
        GameCanvas.leftDeck.target = p;
        sq[37].owner = c;
        sq[39].owner = c;
        sq[39].addBuildings(5);
        g.hotelsLeft -= 1;
        rollOnto(39);
        waitState(20, 15000);
        pressUntil(50, "short of cash", () -> in(64));
        pressUntil(50, "debt menu", () -> in(12));
        tradeWithCreditor();
        declareBankruptcy();
        // The creditor takes the mortgaged station, paying the interest, and is asked to lift the mortgage.
        assertSame(c, sq[5].owner);
        assertEquals(msg(145, c.describe(), token(c), sq[5].getDisplayName(c), Square.formatMoney(sq[5].getCostFor(8))), text());
        paint();
        chooseUntil(46, "mortgage lifted", () -> !sq[5].mortgaged);
        waitFor("play resumes", 10000, () -> !in(74));
        assertEquals(0, sq[1].buildings + sq[3].buildings);
        assertEquals(32, g.housesLeft);
        assertSame(c, sq[1].owner);
        assertSame(c, sq[3].owner);
        assertSame(c, GameCanvas.leftDeck.target);
        // 1500 + the debtor's 100 + two houses sold at 25 each - 10 interest - 100 to lift the mortgage
        assertEquals(1540, c.budget);
        assertEquals(0, p.budget);
        assertTrue(p.bankrupt);
        // The bankruptcy is announced and the turn passes to the seat after the bankrupt player.
        waitState(40, 10000);
        assertEquals(msg(121, p.describe(), token(p)), text());
        pressUntil(50, "next turn", () -> in(4));
        assertSame(nextAfter(p), GameCanvas.currentPlayer);
        turnMenu();
        quitToMenu();
    }

    @Test
    public void creditorRefusesWhenItCannotPayTheInterestOrIsAskedAndMortgagesToTakeTheSquares() {
        newGame(50, "Ann", "Bob", "Cat");
        Player2 p = turnMenu();
        Player2 c = nextAfter(p);
        p.budget = 1;
        // Interest on the debtor's mortgaged squares: 20 + 17 + 16 + 15 + 15 = 83.
        for (int i : new int[] {31, 32, 34, 37, 39}) {
            sq[i].owner = p;
            sq[i].mortgaged = true;
        }
        // The creditor is worth 70 (Whitehall's mortgage value).
        sq[13].owner = c;
        c.budget = 0;
        rollOnto(13);
        waitState(20, 15000);
        pressUntil(50, "short of cash", () -> in(64));
        pressUntil(50, "debt menu", () -> in(12));
        tradeWithCreditor();
        declareBankruptcy();
        assertEquals(msg(190), text());
        paint();
        pressUntil(50, "back to the trade", () -> in(44));
        assertSame(p, GameCanvas.currentPlayer);
        assertFalse(p.bankrupt);
        assertSame(p, sq[39].owner);

        // With 20 in cash (worth 90) the creditor is asked, and goes ahead.
        c.budget = 20;
        declareBankruptcy();
        assertEquals(msg(191), text());
        assertSame(c, GameCanvas.currentPlayer);
        paint();
        chooseUntil(57, "takeover", () -> hasChoice(47));
        // Squares pass from the top: Mayfair's interest 20 is paid from 20 + the debtor's 1; the
        // mortgage (200) cannot be lifted, so the choices are mortgage first (3) or keep (47).
        assertSame(c, sq[39].owner);
        assertEquals(1, c.budget);
        assertTrue(hasChoice(3));
        chooseUntil(47, "next square", () -> c.debt == 17);
        assertTrue(sq[39].mortgaged);
        // Park Lane's interest 17 is more than the creditor's cash: it must mortgage first.
        assertEquals(msg(147, c.describe(), token(c), Square.formatMoney(17)), text());
        assertSame(p, sq[37].owner);
        paint();
        pressUntil(50, "mortgage screen", () -> in(21));
        paint();
        chooseUntil(11, "mortgage result", () -> in(26));
        assertTrue(sq[13].mortgaged);
        pressUntil(50, "mortgage screen", () -> in(21));
        chooseUntil(10, "takeover goes on", () -> in(74) && hasChoice(47));
        assertSame(c, sq[37].owner);
        assertEquals(1 + 70 - 17, c.budget);
        while (!in(40)) chooseUntil(47, "square kept", () -> in(40) || GameCanvas.board.getSelectedId() != 47);
        for (int i : new int[] {31, 32, 34, 37, 39}) {
            assertSame(c, sq[i].owner);
            assertTrue(sq[i].mortgaged);
        }
        assertEquals(54 - 16 - 15 - 15, c.budget);
        assertTrue(p.bankrupt);
        pressUntil(50, "next turn", () -> in(4));
        assertSame(nextAfter(p), GameCanvas.currentPlayer);
        turnMenu();
        quitToMenu();
    }

    @Test
    public void timedGameEndsAtATurnStartAndRanksBankruptPlayersByTheOrderTheyWentOut() {
        newGame(52, "Ann", "Bob", "Cat", "Dan");
        Player2 p = turnMenu();
        Player2 x = nextAfter(p), y = nextAfter(x), z = nextAfter(y);
        // y goes out before x; z is the richest.
        y.setBankrupt(true);
        x.setBankrupt(true);
        p.budget = 300;
        z.budget = 900;
        CcMain.engine.timeLeft = 1;
        rollOnto(20);
        assertSame("the turn in progress is played out", p, GameCanvas.currentPlayer);
        waitFor("game over", 15000, () -> in(42) || in(72));
        assertFalse("the save is deleted", CcMain.recordExists());
        assertEquals(msg(161, z.describe(), token(z)), text());
        // Worth first; then bankrupt players by bankruptOrder, the order they went out (score 100 - bankruptOrder).
        assertSame(z, GameCanvas.players[0]);
        assertSame(p, GameCanvas.players[1]);
        assertSame(y, GameCanvas.players[2]);
        assertSame(x, GameCanvas.players[3]);
        waitState(72, 5000);
        paint();
        pressUntil(50, "standings", () -> in(71));
        paint();
        pressUntil(50, "main menu", () -> in(66));
    }
}
