/*
 * Drives a two-player game through the screens that rent, tax, cards and jail lead to, using
 * TurnTest's static helpers and the game's shared static state in GameCanvas. Each test calls
 * TurnTest.begin(), then sets the board by hand: owners with own, a position with place, and a
 * chosen top card with topCard. It then rolls fixed dice and walks the game with at, ok and act,
 * checking the message text and each player's budget, debt, position and jail flag. Deck order,
 * ownership and positions must be set before the roll that lands the player.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rent, tax, both card decks and jail, played by two human players with TurnTest's helpers. */
public class RulesTest extends GameHarness {
    @BeforeClass
    public static void newGame() {
        // Builds the one game that every test in this class reuses.
        TurnTest.newGame();
    }

    /**
     * The thin wrappers below forward to TurnTest, so both test classes read and change the same
     * players and game state.
     */
    static Player2 me() { return TurnTest.me; }

    static Player2 other() { return TurnTest.other; }

    static String who(Player2 p) { return p.describe() + " (" + TurnTest.token(p) + ")"; }

    static String text() { return TurnTest.text(); }

    static void at(int state) { TurnTest.at(state); }

    static void ok() { TurnTest.ok(); }

    static void act(int id) { TurnTest.act(id); }

    static void roll(int die1, int die2) { TurnTest.roll(die1, die2); }

    static Square square(int i) { return GameCanvas.squares[i]; }

    /** Puts card k on top of the deck. */
    static void topCard(MoveDeck deck, int k) {
        // Swaps card k with whatever is at index 0, so the next draw from that deck is k; if k is
        // not among the 16 entries, the order is left unchanged.
        for (int i = 0; i < 16; i++) if (deck.order[i] == k) { deck.order[i] = deck.order[0]; deck.order[0] = k; }
    }

    @Test
    public void rentOfAWholeGroupIsDoubledAndPaidToTheOwner() {
        TurnTest.begin();
        // Owning both squares of the group doubles the base rent of square 3: £8 is taken from me
        // and given to other, so 1500 - 8 = 1492 and 1500 + 8 = 1508.
        TurnTest.own(other(), 1, 3);
        ok();
        roll(1, 2);
        at(20);
        assertEquals(who(me()) + " must pay £8 rent to " + who(other()) + ".", text());
        ok();
        at(63);
        at(4);
        assertEquals(1492, me().budget);
        assertEquals(1508, other().budget);
        assertEquals(0, me().debt);
    }

    @Test
    public void rentRulesForStreetsStationsAndUtilities() {
        TurnTest.begin();
        Player2 p = other();
        // Streets: the base rent, doubled for a whole unmortgaged group, then by the number of buildings.
        TurnTest.own(p, 1);
        // The first argument 0 asks for a computed rent, and 7 stands for the dice total that
        // utilities use.
        assertEquals(2, square(1).calculateRent(0, 7));
        TurnTest.own(p, 3);
        assertEquals(4, square(1).calculateRent(0, 7));
        square(3).mortgaged = true;
        // One mortgaged square in the group cancels the group doubling, so the rent drops back to
        // the base of 2.
        assertEquals(2, square(1).calculateRent(0, 7));
        square(3).mortgaged = false;
        square(1).buildings = 2;
        assertEquals(30, square(1).calculateRent(0, 7));
        square(1).buildings = 5;
        assertEquals(250, square(1).calculateRent(0, 7));
        // Stations: by the number the owner holds.
        TurnTest.own(p, 5);
        // One station rents for 25; with all four held the rent doubles three times, 25 → 50 → 100
        // → 200.
        assertEquals(25, square(5).calculateRent(0, 7));
        TurnTest.own(p, 15, 25, 35);
        assertEquals(200, square(5).calculateRent(0, 7));
        // Utilities: 4 or 10 times the dice.
        TurnTest.own(p, 12);
        // One utility charges 4 × 7 = 28; with both held, 10 × 7 = 70.
        assertEquals(28, square(12).calculateRent(0, 7));
        TurnTest.own(p, 28);
        assertEquals(70, square(28).calculateRent(0, 7));
        // A tax or a card amount is taken as it is.
        assertEquals(200, square(4).calculateRent(200, 7));
    }

    @Test
    public void taxIsPaidThroughThePaymentScreenEvenWithExactlyTheCash() {
        TurnTest.begin();
        // Exactly £200 in cash still goes through the payment screen 63, and leaves 0 with no
        // bankruptcy.
        me().budget = 200;
        TurnTest.place(me(), 1);
        ok();
        roll(1, 2);
        at(20);
        assertEquals(who(me()) + " must pay £200 in tax.", text());
        ok();
        at(63);
        assertSame(me(), GameCanvas.currentPlayer);
        at(4);
        assertFalse(me().bankrupt);
        assertEquals(0, me().budget);
        assertEquals(1500, other().budget);
    }

    @Test
    public void shortOfCashTheDebtMenuRaisesTheMoney() {
        TurnTest.begin();
        // From 35 a roll of 3 lands on 38, whose £100 tax is more than the £50 held, so the game
        // shows 64 instead of 63.
        me().budget = 50;
        TurnTest.own(me(), 39);
        TurnTest.place(me(), 35);
        ok();
        roll(1, 2);
        at(20);
        assertEquals(who(me()) + " must pay £100 in tax.", text());
        ok();
        at(64);
        assertEquals(TurnTest.m(164), text());
        ok();
        at(12);
        // The choice 9 that pays is missing while cash is short; choice 3 leads to the mortgage
        // screens.
        assertFalse(TurnTest.hasChoice(9));
        assertTrue(TurnTest.hasChoice(3));
        act(3);
        at(21);
        act(11);
        at(26);
        ok();
        at(21);
        act(10);
        at(12);
        // Mortgaging square 39 raised the cash from 50 to 250, and paying the £100 then leaves
        // 150.
        assertEquals(250, me().budget);
        act(9);
        at(63);
        at(4);
        assertEquals(150, me().budget);
        assertTrue(square(39).mortgaged);
    }

    @Test
    public void mortgagedSquareAsksNoRent() {
        TurnTest.begin();
        TurnTest.own(other(), 1, 3);
        square(3).mortgaged = true;
        ok();
        roll(1, 2);
        // The mortgaged square shows state 23 in place of the rent demand, and neither budget
        // changes.
        at(23);
        assertEquals("This property is mortgaged, so " + who(other()) + " gets no rent.", text());
        ok();
        at(4);
        assertEquals(1500, me().budget);
        assertEquals(1500, other().budget);
    }

    @Test
    public void chanceCardsPayInAndOut() {
        TurnTest.begin();
        TurnTest.place(me(), 4);
        // Square 4 plus a roll of 3 reaches 7, where the Chance card forced here is drawn; card 0
        // pays 100, so 1500 becomes 1600.
        topCard(GameCanvas.leftDeck, 0);
        ok();
        roll(1, 2);
        at(13);
        assertEquals(GameCanvas.leftDeck.getLabel(0), text());
        ok();
        at(4);
        assertEquals(1600, me().budget);
        TurnTest.place(other(), 4);
        topCard(GameCanvas.leftDeck, 3);
        ok();
        roll(1, 2);
        at(13);
        assertEquals("Your roof needs fixing. Pay £150.", text());
        ok();
        at(63);
        at(4);
        assertEquals(1350, other().budget);
    }

    @Test
    public void cardMovesPayTheSalaryOnlyWhenPassingGoForwards() {
        TurnTest.begin();
        // Chance: on to Trafalgar Square round the corner, past GO.
        TurnTest.own(me(), 24, 1);
        TurnTest.own(other(), 19);
        TurnTest.place(me(), 33);
        topCard(GameCanvas.leftDeck, 10);
        ok();
        roll(1, 2);
        at(13);
        ok();
        at(8);
        at(4);
        assertEquals(24, me().position);
        // Moving from 36 forward to 24 passes GO, so the budget is 1500 + 200.
        assertEquals(1700, me().budget);
        // Chance: back three squares, from 22 to Vine Street.
        TurnTest.place(other(), 19);
        topCard(GameCanvas.leftDeck, 11);
        ok();
        roll(1, 2);
        at(13);
        ok();
        at(19);
        at(4);
        assertEquals(19, other().position);
        // Going back three squares from 22 to 19 passes no GO, so the budget stays at 1500.
        assertEquals(1500, other().budget);
        // Community Chest: back to Old Kent Road, without passing GO.
        TurnTest.place(me(), 14);
        topCard(GameCanvas.rightDeck, 12);
        ok();
        roll(1, 2);
        at(14);
        assertEquals("Go back to Old Kent Road.", text());
        ok();
        at(19);
        at(4);
        assertEquals(1, me().position);
        // Moving backwards from 17 to 1 pays no salary, so the budget keeps its earlier 1700.
        assertEquals(1700, me().budget);
    }

    @Test
    public void repairsAreChargedByHousesAndHotels() {
        TurnTest.begin();
        TurnTest.own(me(), 1, 3);
        square(1).buildings = 3;
        // Five buildings on square 3 count as one hotel, and the three on square 1 as houses; the
        // £235 charge leaves 1500 - 235 = 1265.
        square(3).buildings = 5;
        TurnTest.place(me(), 4);
        topCard(GameCanvas.leftDeck, 6);
        ok();
        roll(1, 2);
        at(13);
        ok();
        at(29);
        assertEquals("Repairs on 3 houses and 1 hotel. You must pay £235.", text());
        ok();
        at(63);
        at(4);
        assertEquals(1265, me().budget);
    }

    @Test
    public void chestFineIsPaidOrAChanceIsTaken() {
        TurnTest.begin();
        TurnTest.place(me(), 14);
        topCard(GameCanvas.rightDeck, 11);
        ok();
        roll(1, 2);
        at(30);
        assertEquals("Pay a fine of £10, or take a Chance card?", text());
        assertTrue(TurnTest.hasChoice(2) && TurnTest.hasChoice(24));
        // Paying the fine leaves 1500 - 10 = 1490; the other branch, choice 24, draws the forced
        // Chance card 0 instead.
        act(2);
        at(63);
        at(4);
        assertEquals(1490, me().budget);
        TurnTest.place(other(), 14);
        topCard(GameCanvas.rightDeck, 11);
        topCard(GameCanvas.leftDeck, 0);
        ok();
        roll(1, 2);
        at(30);
        act(24);
        at(13);
        assertEquals(GameCanvas.leftDeck.getLabel(0), text());
        ok();
        at(4);
        assertEquals(1600, other().budget);
        // Taking the Chance card drops the fine entirely, so no debt remains and the next turn
        // shows no debt note.
        assertEquals("the fine is not owed", 0, other().debt);
        TurnTest.passTurn();
        TurnTest.key(35);
        assertNull("no debt, no note", GameCanvas.board.flashText);
    }

    @Test
    public void chestCollectsFromEveryOtherPlayer() {
        TurnTest.begin();
        TurnTest.place(me(), 14);
        topCard(GameCanvas.rightDeck, 10);
        ok();
        roll(1, 2);
        at(14);
        ok();
        at(63);
        // Both players paid at once, so the turn passes straight to other, with 1500 + 10 = 1510
        // and 1500 - 10 = 1490.
        assertSame(other(), GameCanvas.currentPlayer);
        at(4);
        assertSame(other(), GameCanvas.currentPlayer);
        assertEquals(1510, me().budget);
        assertEquals(1490, other().budget);
        assertEquals("the collector owes nothing", 0, me().debt);
        // A debtor short of cash mortgages first, then pays.
        me().budget = 5;
        TurnTest.own(me(), 39);
        TurnTest.place(other(), 14);
        topCard(GameCanvas.rightDeck, 10);
        ok();
        roll(1, 2);
        at(14);
        ok();
        at(31);
        assertSame(me(), GameCanvas.currentPlayer);
        assertEquals(who(me()) + " cannot pay " + who(other()) + " in cash. Mortgage or trade to raise the money.", text());
        act(3);
        at(21);
        act(11);
        at(26);
        ok();
        at(21);
        act(10);
        at(63);
        at(4);
        // Mortgaging square 39 gives 5 + 200 = 205, and paying 10 leaves 195, while other is back
        // to 1490 + 10 = 1500.
        assertEquals(195, me().budget);
        assertEquals(1500, other().budget);
    }

    @Test
    public void jailBySquareOrByCard() {
        TurnTest.begin();
        // From 27 a roll of 3 lands on 30, which jails the player on square 10 without going
        // through a payment.
        TurnTest.place(me(), 27);
        ok();
        roll(1, 2);
        at(15);
        assertEquals(TurnTest.m(75), text());
        at(4);
        assertTrue(me().inJail);
        assertEquals(10, me().position);
        TurnTest.place(other(), 4);
        // The same jail result comes from Chance card 8, drawn on square 7.
        topCard(GameCanvas.leftDeck, 8);
        ok();
        roll(1, 2);
        at(13);
        ok();
        at(15);
        assertEquals(TurnTest.m(75), text());
        at(4);
        assertTrue(other().inJail);
        assertEquals(10, other().position);
    }

    @Test
    public void jailIsLeftByPayingTheFineOrRollingADouble() {
        TurnTest.begin();
        // Squares 13 and 14 belong to the player who lands on them, so landing costs no rent.
        TurnTest.own(me(), 13);
        TurnTest.own(other(), 14);
        me().setInJail(true);
        ok();
        at(3);
        assertTrue(TurnTest.hasChoice(2));
        // With no jail card held, only the fine (choice 2) is offered; paying it costs £50 and
        // returns to the turn menu for a normal roll from 10 to 13.
        assertFalse(TurnTest.hasChoice(1));
        act(2);
        at(63);
        at(22);
        assertEquals(TurnTest.m(83), text());
        at(3);
        assertFalse(me().inJail);
        assertEquals(1450, me().budget);
        roll(1, 2);
        at(4);
        assertEquals(13, me().position);
        // A double frees and moves by the total, with no roll after it.
        other().setInJail(true);
        ok();
        // A double from jail moves 2 + 2 = 4 to 14, charges nothing and passes the turn at once to
        // me.
        roll(2, 2);
        at(18);
        assertEquals(TurnTest.m(81), text());
        at(4);
        assertSame(me(), GameCanvas.currentPlayer);
        assertFalse(other().inJail);
        assertEquals(14, other().position);
        assertEquals(1500, other().budget);
    }

    @Test
    public void jailCardIsKeptAndUsed() {
        TurnTest.begin();
        TurnTest.own(me(), 13);
        TurnTest.place(me(), 4);
        topCard(GameCanvas.leftDeck, 15);
        ok();
        roll(1, 2);
        at(13);
        ok();
        at(4);
        // The deck's target field records who holds the kept jail card; using it in the turn menu
        // clears that field and costs no cash.
        assertSame(me(), GameCanvas.leftDeck.target);
        TurnTest.passTurn();
        me().setInJail(true);
        ok();
        at(3);
        assertTrue(TurnTest.hasChoice(1));
        act(1);
        at(22);
        at(3);
        assertFalse(me().inJail);
        assertNull(GameCanvas.leftDeck.target);
        roll(1, 2);
        at(4);
        assertEquals(13, me().position);
        assertEquals(1500, me().budget);
    }

    @Test
    public void thirdFailedRollInJailForcesTheFine() {
        TurnTest.begin();
        TurnTest.own(me(), 13);
        me().setInJail(true);
        ok();
        // A non-double from jail shows state 18 and keeps the player in jail for that turn.
        roll(1, 2);
        at(18);
        assertEquals(TurnTest.m(82), text());
        at(4);
        assertTrue(me().inJail);
        TurnTest.passTurn();
        // As after a second failed roll.
        me().attempts = 2;
        ok();
        roll(1, 2);
        at(25);
        assertEquals(TurnTest.m(77), text());
        ok();
        at(63);
        at(4);
        assertFalse(me().inJail);
        assertEquals(13, me().position);
        assertEquals(1450, me().budget);
    }
}
