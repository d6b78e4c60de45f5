/*
 * Drives the game-type choice, the setup screen and a game start through one running MIDlet, and
 * each test depends on the state the previous one left. The static helpers wrap GameHarness's
 * select and hold with a wait on the shared GameCanvas.currentState, so each step goes on only
 * once the canvas has reached the expected state. newGame, addHuman and addComputer chain these
 * steps, and leaveSetup returns to the main menu. Tests a to f each return to the main menu with
 * the seats cleared before the next test builds its own setup.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game type, setup and start, on one running MIDlet in name order: each test but the last two starts and
 *  ends in the main menu; the last two start a game and play through its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest extends GameHarness {
    /**
     * Runs once for the class, so the first test finds the MIDlet already in the main menu.
     */
    @BeforeClass
    public static void boot() {
        toMainMenu();
    }

    static int state() {
        return GameCanvas.currentState;
    }

    /**
     * Selects the choice with this id and waits until the canvas reaches the given state; the
     * state number doubles as the description if the wait fails. For example goTo(54, 61) opens
     * the game-type list and returns once currentState is 61.
     */
    static void goTo(int id, int state) {
        select(id, "state " + state, () -> state() == state);
    }

    /** New game of the given type (50, 51 or 52) up to the setup menu. */
    static void newGame(int mode) {
        // Choice 54 from the main menu opens the game-type list (state 61).
        goTo(54, 61);
        // Type 52 first shows the minutes screen (state 62), whose choice 26 confirms the amount
        // and opens setup, as test b also does; the other two types go straight to setup.
        if (mode == 52) {
            goTo(52, 62);
            goTo(26, 51);
        } else {
            goTo(mode, 51);
        }
    }

    /** Setup's Back, answered Yes: the seats are cleared and the main menu shows. */
    static void leaveSetup() {
        // Back (10) from setup first asks in state 67; Yes (57) then reaches state 66, the main
        // menu, as test a checks.
        goTo(10, 67);
        goTo(57, 66);
    }

    static TextBox openNameBox() {
        // The box is up once the canvas has been hidden (hideNotify pauses the game).
        select(40, "name box", () -> current() instanceof TextBox && CcMain.engine.paused);
        return (TextBox) current();
    }

    /**
     * Puts the name in the box and hands a Command of the given type (OK or CANCEL in these tests)
     * straight to the engine's commandAction, as a soft key would.
     */
    static void answer(TextBox box, String name, int commandType) {
        box.setString(name);
        CcMain.engine.commandAction(new Command("", commandType, 0), box);
    }

    /**
     * Waits up to 5 s for the token list (52) and takes token number token through choice 100 +
     * token, which shows the new player in state 53. The new seat is read through stateArg while
     * still in 53, before key 50 leaves it for setup (51).
     */
    static Player2 addHuman(String name, int token) {
        answer(openNameBox(), name, Command.OK);
        waitState(52, 5000);
        goTo(100 + token, 53);
        Player2 p = GameCanvas.players[GameCanvas.stateArg];
        hold(50, "setup", () -> state() == 51);
        return p;
    }

    /**
     * Choice 44 seats a computer and shows it in state 53 with message 144; the same stateArg
     * lookup as in addHuman gives the player.
     */
    static Player2 addComputer() {
        goTo(44, 53);
        Player2 p = GameCanvas.players[GameCanvas.stateArg];
        assertShown(message(144, p.describe()));
        hold(50, "setup", () -> state() == 51);
        return p;
    }

    /**
     * A removed player's slot is left null (test f checks players[0]), so the array's length says
     * nothing about the count.
     */
    static int seated() {
        int n = 0;
        for (Player2 p : GameCanvas.players) if (p != null) n++;
        return n;
    }

    @Test
    public void a_gameTypeOpensSetupAndSetupBackAsksFirst() {
        // Back from the game-type list goes straight to the main menu (66) with no question,
        // unlike Back from setup further down.
        goTo(54, 61);
        paint();
        assertShown(message(156));
        assertTrue(hasChoice(50) && hasChoice(51) && hasChoice(52));
        goTo(10, 66);
        goTo(54, 61);
        goTo(51, 51);
        paint();
        assertEquals(51, CcMain.engine.gameMode);
        // One seated human gives the Back question something to keep or clear.
        addHuman("Ann", 0);
        goTo(10, 67);
        // stateArg is 51 here, the setup state that No (58) then returns to.
        assertEquals(51, GameCanvas.stateArg);
        assertShown(message(170));
        goTo(58, 51);
        assertEquals("No keeps the setup", 1, seated());
        goTo(10, 67);
        goTo(57, 66);
        assertEquals("Yes clears the seats", 0, seated());
        assertEquals(0, CcMain.engine.playerCount);
    }

    @Test
    public void b_timedGameAsksForMinutesFrom15To600() {
        // amount starts at 15 and stays within 15 to 600: '7' (key 55) lowers it, '9' (key 57)
        // raises it, and each bound is tested with one more press past it.
        GameCanvas g = CcMain.engine;
        goTo(54, 61);
        goTo(52, 62);
        paint();
        assertEquals(52, g.gameMode);
        assertEquals(15, g.amount);
        assertShown(message(160, "15"));
        press(55);
        assertEquals("no fewer than 15", 15, g.amount);
        // Holding '9' until amount is exactly 600 shows the upper bound is reached by the key
        // alone.
        hold(57, "9 raises it", () -> g.amount > 15);
        hold(57, "held 9 reaches 600", () -> g.amount == 600);
        assertShown(message(160, "600"));
        press(57);
        assertEquals("no more than 600", 600, g.amount);
        hold(55, "7 lowers it", () -> g.amount < 600);
        assertShown(message(160, String.valueOf(g.amount)));
        // Choice 26 accepts the minutes and opens setup, which the usual Back and Yes then leave.
        goTo(26, 51);
        leaveSetup();
    }

    @Test
    public void c_emptyNameOrCancelReturnsToSetup() {
        newGame(50);
        paint();
        assertFalse("no Start, Add computer or Remove without players", hasChoice(41) || hasChoice(44) || hasChoice(42));
        TextBox box = openNameBox();
        assertEquals(LanguageLoader.messages[12], box.getTitle());
        assertEquals(8, box.getMaxSize());
        // An empty name seats nobody: the state stays 51, and the canvas has to be shown again
        // before the next box can be opened.
        answer(box, "", Command.OK);
        assertEquals(51, state());
        waitFor("canvas back", 5000, () -> current() == CcMain.engine);
        // Cancel with a name typed also discards it, so after both attempts seated() and
        // humanCount are still 0.
        answer(openNameBox(), "Bob", Command.CANCEL);
        assertEquals(51, state());
        waitFor("canvas back", 5000, () -> current() == CcMain.engine);
        assertEquals(0, seated());
        assertEquals(0, CcMain.engine.humanCount);
        leaveSetup();
    }

    @Test
    public void d_tokenChoiceShowsOnlyFreeTokens() {
        newGame(50);
        answer(openNameBox(), "Ann", Command.OK);
        waitState(52, 5000);
        paint();
        assertShown(message(13, "Ann"));
        // With nobody seated all ten tokens, choices 100 to 109, are offered.
        for (int t = 0; t < 10; t++) assertTrue("token " + t, hasChoice(100 + t));
        goTo(103, 53);
        paint();
        // The token is named by messages[14 + token], here 17 for token 3, and a human's level
        // holds the chosen token.
        assertShown(message(143, "Ann", LanguageLoader.messages[17]));
        Player2 ann = GameCanvas.players[GameCanvas.stateArg];
        assertTrue(ann.isLocal());
        assertEquals(3, ann.level);
        hold(50, "setup", () -> state() == 51);
        answer(openNameBox(), "Bob", Command.OK);
        waitState(52, 5000);
        assertFalse("Ann's token is taken", hasChoice(103));
        for (int t = 0; t < 10; t++) if (t != 3) assertTrue("token " + t, hasChoice(100 + t));
        // Back (10) from the token list returns to setup without seating Bob, so only Ann counts.
        goTo(10, 51);
        assertEquals(1, seated());
        assertEquals(1, CcMain.engine.humanCount);
        leaveSetup();
    }

    @Test
    public void e_computersTakeFreeNamesUpToEightSeatsRoundAfterRound() {
        // Three rounds of seven computers need 21 names of 20: leaving setup must free them again.
        for (int round = 0; round < 3; round++) {
            newGame(50);
            addHuman("Ann", 0);
            Set<String> names = new HashSet<String>();
            for (int i = 0; i < 7; i++) {
                Player2 p = addComputer();
                assertFalse(p.isLocal());
                // A computer keeps -1 - slot in level, so level -1 is name slot 0 and level -20 is
                // slot 19; its name must be messages[37 + slot].
                int slot = -1 - p.level;
                assertTrue("name slot " + slot, slot >= 0 && slot < 20);
                assertEquals(LanguageLoader.messages[37 + slot], p.name);
                // Set.add returns false for a name already given out in this round.
                assertTrue("a free name: " + p.name, names.add(p.name));
            }
            // One human and seven computers fill all eight seats.
            assertEquals(8, CcMain.engine.playerCount);
            paint();
            assertFalse("no seat left", hasChoice(40) || hasChoice(44));
            assertTrue(hasChoice(41));
            leaveSetup();
        }
    }

    @Test
    public void f_removePlayerFreesTheSeatAndStartNeedsTwoPlayersWithAHuman() {
        newGame(50);
        addHuman("Ann", 0);
        assertFalse("one player cannot start", hasChoice(41));
        addComputer();
        addComputer();
        assertTrue(hasChoice(41));
        assertTrue(shownText().startsWith(message(175)));
        // Remove (42) lists the seats in state 54; choice 45 removes the highlighted one, Ann
        // first, reported by message 59 in state 55.
        goTo(42, 54);
        paint();
        goTo(45, 55);
        assertShown(message(59, "Ann"));
        hold(50, "removal list again", () -> state() == 54);
        goTo(10, 51);
        assertNull(GameCanvas.players[0]);
        assertEquals(2, CcMain.engine.playerCount);
        assertEquals(0, CcMain.engine.humanCount);
        assertFalse("computers alone cannot start or add computers", hasChoice(41) || hasChoice(44));
        goTo(42, 54);
        goTo(45, 55);
        hold(50, "removal list again", () -> state() == 54);
        // Two more removals empty the table, and after the last one the return is to setup (51)
        // instead of the removal list.
        goTo(45, 55);
        hold(50, "setup once nobody is left", () -> state() == 51);
        assertEquals(0, seated());
        // usedSlots back at 0 shows removed computers give their names back, as leaving setup does
        // in test e.
        assertEquals("computer names freed", 0, CcMain.engine.usedSlots);
        leaveSetup();
    }

    @Test
    public void g_startGivesComputersFreeTokensShufflesSeatsAndOpensTheFirstTurn() {
        GameCanvas g = CcMain.engine;
        // A timed game with the default 15 minutes.
        newGame(52);
        Player2 ann = addHuman("Ann", 5);
        Player2 c1 = addComputer(), c2 = addComputer();
        assertTrue(c1.level < 0 && c2.level < 0);
        // Start (41) leads to state 4, the start of the first turn.
        goTo(41, 4);
        paint();
        Set<Player2> seatedNow = new HashSet<Player2>();
        for (Player2 p : GameCanvas.players) if (p != null) seatedNow.add(p);
        assertEquals(new HashSet<Player2>(Arrays.asList(ann, c1, c2)), seatedNow);
        assertEquals(5, ann.level);
        // The human keeps token 5, while the computers, which had negative levels while seated,
        // now hold tokens in 0 to 9 that differ from it and from each other.
        Set<Integer> tokens = new HashSet<Integer>(Arrays.asList(ann.level, c1.level, c2.level));
        assertEquals("three different tokens", 3, tokens.size());
        for (int t : tokens) assertTrue("token " + t, t >= 0 && t < 10);
        Player2 first = GameCanvas.currentPlayer;
        assertSame(GameCanvas.players[g.currentIndex], first);
        // The turn-start text names the first player, their token (messages[14 + level]) and their
        // cash.
        assertShown(message(71, first.describe(), LanguageLoader.messages[14 + first.level], Square.formatCurrentMoney()));
        // timeLeft is in milliseconds: 15 * 60000 = 900000, and a value above 14 minutes shows the
        // clock has started without running far.
        assertTrue("15 minutes counting down", g.timeLeft <= 15 * 60000L && g.timeLeft > 14 * 60000L);
        // A human first player moves on with key 50; a computer's turn goes on by itself, so the
        // test only waits, with a longer limit.
        if (first.isLocal()) hold(50, "turn menu", () -> state() == 3);
        else waitFor("turn menu", 30000, () -> state() == 3);
        assertSame(first, GameCanvas.currentPlayer);
        assertTrue(hasChoice(0));
        paint();
    }

    static boolean humanAt(int s) {
        return state() == s && GameCanvas.currentPlayer != null && GameCanvas.currentPlayer.isLocal();
    }

    /** Puts a card that only pays the player (kind 0) on top of the deck. */
    static void collectCardOnTop(MoveDeck deck) {
        // Scans the first 16 places of the order for a card of kind 0 and swaps it into order[0];
        // if none is found the order is left as it is.
        for (int j = 0; j < 16; j++) {
            if (deck.kinds[deck.order[j]] == 0) {
                int t = deck.order[0];
                deck.order[0] = deck.order[j];
                deck.order[j] = t;
                return;
            }
        }
    }

    /** Rolls from the turn menu and sets the dice while they are shown, before the move. */
    static void roll(int d1, int d2) {
        // Choice 0 rolls from the turn menu (state 5); die1 stays -1 until the throw, so the faces
        // are overwritten as soon as they appear.
        GameCanvas g = CcMain.engine;
        goTo(0, 5);
        paint();
        hold(50, "dice rolled", () -> g.die1 != -1);
        g.die1 = d1;
        g.die2 = d2;
        paint();
    }

    @Test
    public void h_everyGameScreenPaints() {
        GameCanvas g = CcMain.engine;
        // Computers may play first; up to three minutes are allowed until a human has the turn at
        // its start (4) or turn menu (3).
        waitFor("the human's turn", 180000, () -> humanAt(4) || humanAt(3));
        if (humanAt(4)) hold(50, "turn menu", () -> state() == 3);
        Player2 me = GameCanvas.currentPlayer;
        paint();
        goTo(6, 34);
        paint();
        // Each tab offers the next one.
        for (int id : new int[] {31, 59, 25, 23, 30}) {
            // Each choice must change subMode, which shows it opened a different tab.
            int tab = g.subMode;
            select(id, "tab of choice " + id, () -> g.subMode != tab);
            paint();
        }
        // Giving the human square 1 leaves something to trade on the trade screens (43, 44) opened
        // next.
        GameCanvas.squares[1].owner = me;
        goTo(10, 3);
        goTo(4, 43);
        paint();
        goTo(29, 44);
        paint();
        goTo(10, 43);
        goTo(10, 3);
        // From Go, a double 1 reaches square 2 (state 14) and the rethrow of 2 and 3 reaches
        // square 7 (state 13). Both decks get a paying card on top, so whichever card is drawn
        // there asks for nothing more.
        assertEquals(0, me.getPosition());
        collectCardOnTop(GameCanvas.rightDeck);
        collectCardOnTop(GameCanvas.leftDeck);
        roll(1, 1);
        waitState(14, 15000);
        paint();
        hold(50, "card taken", () -> state() != 14);
        waitState(17, 5000);
        hold(50, "roll again", () -> state() == 3);
        roll(2, 3);
        waitState(13, 15000);
        paint();
        // Zeroing timeLeft while the card shows ends the timed game once the card is taken; game
        // over may pass through state 42 before 72.
        g.timeLeft = 0;
        hold(50, "card taken", () -> state() != 13);
        waitFor("game over", 15000, () -> state() == 42 || state() == 72);
        paint();
        waitState(72, 5000);
        paint();
        // Key 50 steps from the result screen (72) to the standings (71) and then to the main menu
        // (66).
        hold(50, "standings", () -> state() == 71);
        paint();
        hold(50, "main menu", () -> state() == 66);
    }
}
