// A card deck: shuffled once, then dealt by rotating through the order.
public final class MoveDeck {
    // The empty value of target, the player who keeps a card.
    public static final Object EMPTY = null;

    /**
     * While non-null, drawNext rotates only slots 0 to 14, so the card in slot 15 stays out of
     * play until clearTarget runs.
     */
    public Player2 target;
    /**
     * This is the secondary output of applyKind. It is reset to 0 on every call and is set only by
     * the branches that need it.
     */
    public int resultValue;
    public int[] order;
    public int[] kinds;
    public int[] amounts;
    public int[] bonuses;
    public String[] labels;
    public boolean advanced;

    /**
     * These are parallel per-card tables indexed by card number 0 to 15. The kind selects the
     * applyKind branch and the amount supplies its money value.
     */
    public static final int[] BASIC_KINDS = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 11, 12, 13, 3, 4, 5};
    public static final int[] BASIC_AMOUNTS = {50, 200, 10, 20, 100, 100, 25, 100, 50, 50, 10, 10, 0, 0, 0, 0};
    public static final int[] ADVANCED_KINDS = {0, 0, 0, 1, 1, 1, 2, 2, 4, 6, 7, 8, 3, 9, 10, 5};
    public static final int[] ADVANCED_AMOUNTS = {100, 150, 50, 150, 20, 15, 40, 25, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The per-hotel charge is read only by kind 2. Basic kinds never include 2, so basic decks
     * never need bonuses.
     */
    public static final int[] ADVANCED_BONUSES = {0, 0, 0, 0, 0, 0, 115, 100, 0, 0, 0, 0, 0, 0, 0, 0};

    public MoveDeck(boolean advancedRules, BoardView rng) {
        advanced = advancedRules;
        // These allocations are replaced below. The fields end up referencing the shared static
        // tables and label arrays, not per-deck copies.
        kinds = new int[16];
        labels = new String[16];
        order = new int[16];
        amounts = new int[16];
        if (advanced) bonuses = new int[16];

        if (advanced) {
            kinds = ADVANCED_KINDS;
            labels = LanguageLoader.advancedLabels;
            amounts = ADVANCED_AMOUNTS;
            bonuses = ADVANCED_BONUSES;
        } else {
            kinds = BASIC_KINDS;
            labels = LanguageLoader.basicLabels;
            amounts = BASIC_AMOUNTS;
        }

        order = new int[16];
        for (int i = 0; i < 16; i++) order[i] = i;

        target = (Player2) EMPTY;

        // Each of the 128 passes walks the neighbouring pairs (0,1) through (14,15). It swaps a
        // pair only when the random value's low bit is 0.
        for (int round = 0; round < 128; round++) {
            for (int i = 0; i < 15; i++) {
                // Randomly decides whether to swap neighbouring positions.
                if ((rng.nextPositiveRandom() & 1) != 0) continue;
                int temp = order[i];
                order[i] = order[i + 1];
                order[i + 1] = temp;
            }
        }
    }

    /**
     * Kind 12 is the branch in which applyKind sets a debt on the player.
     */
    public final boolean isPayOrDrawCard(int index) {
        return kinds[index] == 12;
    }

    public final boolean isTarget(Player2 player) {
        return target == player;
    }

    public final String getLabel(int index) {
        return labels[index];
    }

    /**
     * It returns the front card and moves it to the back. For example, with order {3,7,...}, it
     * returns 3, shifts the rest left and stores 3 in slot 15, or in slot 14 while target is set.
     */
    public final int drawNext() {
        int card = order[0];
        int tail = target == null ? 15 : 14;
        for (int i = 0; i < tail; i++) order[i] = order[i + 1];
        order[tail] = card;
        return card;
    }

    /**
     * Computes the forward distance on a 40-square loop. For example, moving from 30 to 15 gives
     * -15 + 40 = 25. It always returns 7.
     */
    private static int rotateTo(Player2 player, int target) {
        int distance = target - player.getPosition();
        if (distance < 0) distance += 40;
        player.advancePosition(distance);
        return 7;
    }

    public final void clearTarget() {
        target = null;
    }

    public final int applyKind(Player2 player, int kind) {
        int result = 0;
        resultValue = 0;

        // The parameter is a card index, and its kind picks the branch. A kind with no case
        // returns 0 with resultValue 0.
        switch (kinds[kind]) {
            case 0:
                player.addFunds(amounts[kind]);
                result = 10;
                return result;
            case 1:
                result = 20;
                resultValue = amounts[kind];
                return result;
            case 2: {
                int houses = 0;
                int hotels = 0;
                int total = 0;

                // Squares with 1 to 4 buildings count as houses at amount per building, and 5 or
                // more count as one hotel at the bonus. For example, card 6 with one 3-house
                // square and one hotel gives 3*40 + 115 = 235.
                for (int pos = 0; pos < 40; pos++) {
                    Square square = GameCanvas.getCell(pos);
                    if (square.owner != player) continue;

                    int buildings = square.buildings;
                    if (buildings <= 0) continue;

                    if (buildings < 5) {
                        houses += buildings;
                        total += amounts[kind] * buildings;
                    } else {
                        hotels++;
                        total += bonuses[kind];
                    }
                }

                GameCanvas.messageArgs[0] = String.valueOf(houses);
                // Chooses the singular message when the count is exactly 1 and the plural
                // otherwise, and does the same for hotels below.
                GameCanvas.messageArgs[1] = LanguageLoader.messages[houses == 1 ? 86 : 87];
                GameCanvas.messageArgs[2] = String.valueOf(hotels);
                GameCanvas.messageArgs[3] = LanguageLoader.messages[hotels == 1 ? 88 : 89];
                GameCanvas.messageArgs[4] = Square.formatMoney(total);
                CcMain.layoutTextById(108);

                result = 29;
                resultValue = total;
                return result;
            }
            case 3:
                result = rotateTo(player, 0);
                return result;
            case 4:
                result = 15;
                resultValue = 1;
                return result;
            case 5:
                // Recording the player here pins this card in slot 15 during later draws.
                target = player;
                result = 10;
                return result;
            case 6:
                result = rotateTo(player, 15);
                return result;
            case 7:
                result = rotateTo(player, 24);
                return result;
            case 8:
                // Moves a fixed 37 squares through advancePosition directly rather than through
                // rotateTo.
                player.advancePosition(37);
                result = 19;
                return result;
            case 9:
                result = rotateTo(player, 39);
                return result;
            case 10:
                result = rotateTo(player, 11);
                return result;
            case 11:
                result = 31;
                resultValue = amounts[kind];
                return result;
            case 12:
                result = 30;
                player.setDebt(null, amounts[kind]);
                return result;
            case 13:
                result = rotateTo(player, 1);
                // The 7 returned by rotateTo is overwritten, so this case reports 19.
                result = 19;
                return result;
        }

        return result;
    }
}
