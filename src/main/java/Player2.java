/**
 * Keeps one player's money, board position, jail state and debt, and for computer players turns
 * each game screen into a stream of input codes. handleEvent runs first for a screen: it picks a
 * target state and sets targetSlot, pendingDelta, goal, flipSide and deadline. isReady and
 * chooseAction are then polled and return codes (48, 50, -2, 55 to 57, 256) that move the board
 * selection toward that state. Human players skip all of this and return the last command stored
 * by setCommand. Trade decisions read the shared GameCanvas tradeOffers array, with one side
 * starting at index 0 and the other at 64; scoreSide values each side and planTrade and
 * planBalancingOffer answer an offer. flipSide and pendingDelta are static, so every player shares
 * them.
 */
public final class Player2 {

	public final String describe() {
		// The localized message 66 is added after the name only for computer players.
		return name + (isComputer ? " " + LanguageLoader.messages[66] : "");
	}

	public final boolean isLocal() {
		if (!isComputer) {
			return true;
		}
		return false;
	}

	/**
	 * A computer player is ready unless the board's scroll position holds it back, screen 5's
	 * deadline has not passed, or a listed screen first needs a two second pause. A human is ready
	 * only once command 50 has been stored.
	 */
	public final boolean isReady() {
		boolean result = true;
		if (isComputer) {
			try {
				// Fall-through is deliberate: position 1 sets waiting and then also takes the
				// not-ready path of position 2. Position 3 reports not ready once after a 1 or 2
				// and then clears the flag.
				switch (GameCanvas.board.getScrollPosition()) {
				case 1:
					waiting = true;
				case 2:
					result = false;
					break;

				case 3:
					if (waiting) {
						result = false;
						waiting = false;
					}
					break;

				default:
					break;
				}
				final int screen = GameCanvas.currentState;
				if (result) {
					switch (screen) {
					case 5:
						// For screen 5, handleEvent sets deadline to (draw % 10 + 10) * 100 ms
						// ahead; a draw of 3 gives 1300 ms.
						result = deadline < System.currentTimeMillis();
						break;

					case 4:
					case 13:
					case 14:
					case 16:
					case 17:
					case 20:
					case 23:
					case 25:
					case 26:
					case 29:
					case 40:
					case 48:
					case 49:
					case 50:
					case 64:
						// This blocks the calling thread. An interruption lands in the empty
						// catch, and result keeps its value.
						Thread.sleep(2000L);
						break;
					}
				}
			} catch (Exception ex) {

			}
		} else {
			result = lastCommand == 50;
		}
		return result;
	}

	/**
	 * For a computer player, derives the next input code from the state that handleEvent planned
	 * for the current screen; 0 means no input yet. A human player gets lastCommand back
	 * unchanged.
	 */
	public final int chooseAction() {
		int result = 0;
		if (isComputer) {
			try {
				final GameCanvas instance = GameCanvas.instance;
				final BoardView board = GameCanvas.board;

				final int screen = GameCanvas.currentState;
				final int[] queue = instance.tradeOffers;
				switch (board.getScrollPosition()) {
				case 1:
					waiting = true;
					// Position 1 sleeps one second, then falls into position 2's shorter pause and
					// also returns 48.
					Thread.sleep(1000L);
				case 2:
					Thread.sleep(150L);
					result = 48;
					break;

				case 3:
					// Only the first position 3 after a 1 or 2 yields 48. Later position 3 calls
					// fall through to the screen-based choice below.
					if (waiting) {
						Thread.sleep(1000L);
						result = 48;
						waiting = false;
					}
					break;

				default:
					break;
				}
				// Screen-based choices run only when the scroll position produced no code.
				if (result == 0) {
					switch (screen) {
					case 3:
					case 11:
					case 12:
					case 24:
					case 30:
					case 31:
					case 32:
					case 33:
					case 36:
					case 37:
					case 56:
					case 57:
					case 74:
						// These screens wait until the deadline, which handleEvent set two seconds
						// ahead, so a computer choice does not appear at once.
						if (deadline < System.currentTimeMillis()) {

							// A selection equal to the planned state confirms with 50. Otherwise
							// -2 is returned, and choicesHidden is cleared either way.
							result = (board.getSelectedId() == state) ? 50
									: -2;
							BoardView.choicesHidden = false;
						}
						break;

					// These screens are confirmed at once with no planning.
					case 7:
					case 19:
					case 26:
						result = 50;
						break;

					case 35:
						Thread.sleep(2000L);
						result = 50;
						break;

					// Screens 21, 27 and 28 move the selection toward targetSlot among this
					// player's own cells, using selection modes 1, 2 and 6.
					case 21:
						result = stepToTarget(this, 1);
						break;

					case 27:
						result = stepToTarget(this, 2);
						break;

					case 28:
						result = stepToTarget(this, 6);
						break;

					case 38:
						// Auction step. When amount is 100 and goal is 150, the first call returns
						// 256 and sets amount to 150; the next call sees they are equal and
						// returns 50.
						if (instance.amount != goal) {
							result = 256;
							instance.amount = goal;
						} else {
							result = 50;
						}
						Thread.sleep(1000L);
						break;

					case 44:
						if (deadline < System.currentTimeMillis()) {
							// When the board shows the other trade side from flipSide, 56 switches
							// sides before the planned state can be confirmed.
							if (board.isLeftSide() != flipSide) {
								result = 56;
							} else {
								result = board.getSelectedId() == state ? 50
										: -2;
								BoardView.choicesHidden = false;
							}
						}
						break;

					case 43:
						// Flag 4 is set by handleEvent on screen 44. Without it, the code moves on
						// with 48 until the viewed player is ally, then confirms with 50.
						if ((flags & 4) == 0) {
							result = (board.getViewedPlayer(this, 4) == ally) ? 50
									: 48;
						} else {
							result = (board.getSelectedId() == state) ? 50
									: -2;
							BoardView.choicesHidden = false;
						}
						break;

					case 45:
						// Scans the shown side's entries up to the zero type for a money entry
						// (type 3). A pending adjustment is added to its value once, returning
						// 256, and a later call then confirms with 50.
						for (int index = board.isLeftSide() ? 0 : 64;; index += 2) {
							if (queue[index] == 0) {
								break;
							}
							if (queue[index] == 3) {
								Thread.sleep(1000L);
								if (pendingDelta != 0) {
									result = 256;
									queue[index + 1] += pendingDelta;
									pendingDelta = 0;
								} else {
									result = 50;
								}
								break;
							}
						}
						break;

					case 46:
						// Screens 46 and 47 step through the cells of the trade player on the
						// flipSide side, using modes 4 and 5.
						result = stepToTarget(GameCanvas
								.getTradePlayer(flipSide), 4);
						break;

					case 47:
						result = stepToTarget(GameCanvas
								.getTradePlayer(flipSide), 5);
						break;
					}
				}
			} catch (Exception ex) {
				// On any exception, result keeps whatever code was set before it.
				ex.printStackTrace();
			}
		} else {
			result = lastCommand;
		}
		return result;
	}

	/**
	 * True when some group meeting condition 2 still has room to build and this player can pay a
	 * house with 300 left over, and the bank has houses left.
	 */
	private boolean wantsToBuild() {
		boolean found = false;
		final GameCanvas instance = GameCanvas.instance;
		// The cache is cleared so evaluateCondition sees the current board.
		Square.clearCache();
		int currentGroup = -1;
		for (int i = 0; i < 40; i++) {
			final Square square = GameCanvas.getCell(i);
			// Each group is examined once, at its first cell that meets condition 2 after a change
			// of group.
			if (currentGroup != square.getGroup()
					&& Square.evaluateCondition(this, square, 2)) {
				currentGroup = square.getGroup();
				Square second = null;
				Square third = null;
				// The other cells of the group are looked for only in the next three cells,
				// wrapping by % 40. For a two-cell group, third copies second so the checks below
				// stay uniform.
				for (int j = i + 1; j < i + 4; j++) {
					final Square other = GameCanvas.getCell(j % 40);
					if (other.getGroup() == currentGroup) {
						if (second == null) {
							second = other;

						} else {
							third = other;
						}
					}
				}
				if (third == null) {
					third = second;
				}
				final int limit = budget - 300;
				// A group is skipped when all its cells have 4 or more buildings, or when a house
				// leaves less than 300. With budget 500 the limit is 200, so a 200 house is
				// skipped.
				if ((square.buildings >= 4 && second.buildings >= 4 && third.buildings >= 4)
						|| square.getCostFor(6) >= limit) {
					continue;
				}
				found = true;
				break;
			}
		}
		return found && instance.housesLeft > 0;
	}

	/**
	 * Asks for funds only when cash falls short but raising money could reach the amount. It sets
	 * state 3 with the amount to raise.
	 */
	private void raiseFundsFor(final int amount) {
		// With budget 30, amount 50 and projected funds 120, this sets state 3 and pendingDelta
		// 50. With budget 60 nothing changes.
		if (budget < amount && projectedFunds() >= amount) {
			state = 3;
			pendingDelta = amount;
		}
	}

	/**
	 * Returns a navigation code toward targetSlot for the given player's cells. 57 or 55 moves
	 * toward the target's group (57 when the selected group is lower), and 56 moves within the
	 * group. On reaching the target, targetSlot is cleared and the same call confirms with 50 when
	 * the selected id equals state, otherwise -2. It returns -1 when nothing is selected.
	 */
	private int stepToTarget(final Player2 player, final int mode) {
		int result = -1;
		try {
			final BoardView board = GameCanvas.board;
			if (targetSlot != null && board.getSelectedId() != -1) {
				final int cellIndex = board.getSelectedCell(player, mode);
				// Cell index 40 is outside the board, so no cell is selected yet and -1 stays.
				if (cellIndex != 40) {
					final Square square = GameCanvas.getCell(cellIndex);
					if (square.getGroup() != targetSlot.getGroup()) {
						result = (square.getGroup() < targetSlot.getGroup()) ? 57
								: 55;
					} else if (square != targetSlot) {
						result = 56;
					} else {
						targetSlot = null;
					}
				}
			}
			if (targetSlot == null && board.getSelectedId() != -1) {
				result = (board.getSelectedId() == state) ? 50 : -2;
				BoardView.choicesHidden = false;
			}
		} catch (Exception ex) {

		}
		return result;
	}

	private Player2 majorityOwnerOf(final Square square, final Player2 player) {
		return findMajorityOwner(square.getGroup(), player);
	}

	/**
	 * Returns player, or the first seated one, that owns at least half the group, rounded up: 2 of
	 * 3 cells or 1 of 2. Returns null when no one does. The counts are reset first because they
	 * are reused.
	 */
	private static Player2 findMajorityOwner(final int group,
			final Player2 player) {
		// ownedInGroup is a scratch counter on each seated player; the 8 seats are zeroed before
		// counting.
		for (int i = 0; i < 8; i++) {
			final Player2 seated = GameCanvas.playerAt(i);
			if (seated != null) {
				seated.resetOwnedInGroup();
			}
		}
		int groupSize = 0;
		for (int i = 0; i < 40; i++) {
			final Square square = GameCanvas.getCell(i);
			if (square.getGroup() == group) {
				groupSize++;
				if (square.owner != null) {
					square.owner.incOwnedInGroup();
				}
			}
		}
		final int majority = (groupSize + 1) / 2;
		// The given player is checked first, so it wins over another holder of an equal count.
		if (player.ownedInGroup >= majority) {
			return player;
		}
		for (int i = 0; i < 8; i++) {
			final Player2 seated = GameCanvas.playerAt(i);
			if (seated != null && seated.ownedInGroup >= majority) {
				return seated;
			}
		}
		return null;
	}

	private static int evaluateBalance() {
		// Positive when the first side's offer is worth more, under scoreSide's weights.
		return scoreSide(true) - scoreSide(false);
	}

	// Each side's queue holds (type, value) pairs ending with a zero type;
	// the first side starts at 0, the second at 64.
	private static int scoreSide(final boolean firstSide) {
		int i = 0;
		final int[] queue = GameCanvas.instance.tradeOffers;
		// Cells a side gives are valued by the other side's player, that is the receiver.
		final Player2 opponent = GameCanvas.getTradePlayer(!firstSide);
		for (int index = firstSide ? 0 : 64; queue[index] != 0; index += 2) {
			switch (queue[index]) {
			case 1:
				// A cell counts at 150 percent of the receiver's estimate, so an estimate of 200
				// scores 300. Type 4 counts half its value, money (type 3) counts in full, and a
				// card (type 2) counts a flat 30.
				i += opponent.estimateCost(GameCanvas
						.getCell(queue[index + 1])) * 150 / 100;
				break;

			case 4:
				i += queue[index + 1] / 2;
				break;

			case 3:
				i += queue[index + 1];
				break;

			case 2:
				i += 30;
				break;
			}
		}
		return i;
	}

	private Square findSlot(final Player2 player, final int target,
			final boolean atMost) {
		return findSlotExcluding(player, target, atMost, -1);
	}

	/**
	 * Among cells in groups below 10 that meet condition 4 for player, each is valued by the other
	 * trade player's estimateCost. The result is the dearest cell at or below target when atMost
	 * is set, otherwise the cheapest at or above target. If none fits, the cell whose value is
	 * nearest to target is used.
	 */
	private Square findSlotExcluding(final Player2 player,
			final int target, final boolean atMost, final int excludedGroup) {
		Square closest = null;
		Square best = null;
		int closestDiff = 0;
		int bestCost = 0;
		final GameCanvas instance = GameCanvas.instance;
		Square.clearCache();
		// The valuer is whichever trade player is not player.
		Player2 opponent = GameCanvas.getTradePlayer(true);
		if (opponent == player) {
			opponent = GameCanvas.getTradePlayer(false);
		}
		for (int i = 0; i < 40; i++) {
			final Square square = GameCanvas.getCell(i);
			if (square.getGroup() < 10
					&& Square.evaluateCondition(player, square, 4)
					&& square.getGroup() != excludedGroup) {
				final int cost = opponent.estimateCost(square);
				final int diff = Math.abs(cost - target);
				// The strict comparison keeps the earlier cell on a tie in distance.
				if (closest == null || closestDiff > diff) {
					closest = square;
					closestDiff = diff;
				}
				if (atMost) {
					if (cost <= target && (cost > bestCost || best == null)) {
						best = square;
						bestCost = cost;
					}
				} else if (cost >= target && (cost < bestCost || best == null)) {
					best = square;
					bestCost = cost;
				}
			}
		}
		// When no cell qualifies and this player searches its own cells, it sells the buildings of
		// its first owned group below 10 and searches again.
		if (closest == null && player == this) {
			for (int i = 0; i < 40; i++) {
				final Square square = GameCanvas.getCell(i);
				if (square.getGroup() < 10
						&& square.owner == player && square.getGroup() != excludedGroup) {
					int group = square.getGroup();
					int sold = 0;
					// Sell every building in this group back to the bank.
					do {
						final Square cell = GameCanvas.getCell(i);
						final int hotelRefund = cell.getCostFor(7) / 2;
						final int houseRefund = cell.getCostFor(6) / 2;
						if (cell.getGroup() == group) {
							final int count = cell.buildings;
							if (count == 5) {
								// A hotel refunds half the hotel cost plus half of four houses.
								// With house and hotel costs of 100 that is 50 + 4 * 50 = 250.
								// Only the hotel count is returned to the bank.
								player.addFunds(hotelRefund + houseRefund * 4);
								instance.hotelsLeft++;
								sold += 5;
							} else if (count > 0) {
								player.addFunds(houseRefund * count);
								instance.housesLeft += count;
								sold += count;
							}
							cell.addBuildings(-count);
						}
						i++;
					} while (i < 40);
					if (sold != 0) {
						// The trade choices are rebuilt before the retry so the cleared group can
						// qualify.
						Square.addTradeChoices(GameCanvas.board.isLeftSide());
						// The retry finds that group already without buildings, so sold stays 0
						// and it recurses no further.
						best = findSlotExcluding(player, target,
								atMost, excludedGroup);
					}
					break;
				}
			}
		}
		if (best != null) {
			return best;
		}
		return closest;
	}

	private static boolean offersCard(final int[] queue,
			final boolean firstSide) {
		boolean found = false;
		int index;
		for (index = firstSide ? 0 : 64; queue[index] != 0; index += 2) {
			// A type 2 entry is a card; the scan stops at the side's terminating zero type.
			if (queue[index] == 2) {
				found = true;
				break;
			}
		}
		return found;
	}

	private static boolean offersDeckCard(final int[] queue,
			final boolean firstSide, final int value) {
		boolean found = false;
		int index;
		for (index = firstSide ? 0 : 64; queue[index] != 0; index += 2) {
			// The value picks the deck: 0 is tested against leftDeck and 1 against rightDeck by
			// planBalancingOffer.
			if (queue[index] == 2 && queue[index + 1] == value) {
				found = true;
				break;
			}
		}
		return found;
	}

	private static int getOfferedMoney(final int[] queue, final boolean firstSide) {
		int money = 0;
		for (int index = firstSide ? 0 : 64; queue[index] != 0; index += 2) {
			if (queue[index] == 3) {
				// Only the first money entry counts; 0 means the side offers no money.
				money = queue[index + 1];
				break;
			}
		}
		return money;
	}

	/**
	 * Decides whether firstSide's player can even out the trade. It returns 37 to add a deck card
	 * it holds but has not offered yet, or 34 with pendingDelta set to the score gap and flipSide
	 * naming the side to adjust. Otherwise it returns -1. It assigns the static flipSide even when
	 * returning -1.
	 */
	private static int planBalancingOffer(final int[] queue, final boolean firstSide,
			final int typeOneCount) {
		final Player2 player = GameCanvas.getTradePlayer(firstSide);
		boolean holdsCard = false;
		final boolean canPay = typeOneCount != 0
				|| offersCard(queue, firstSide);
		int result = -1;
		int available = 0;
		flipSide = firstSide;
		if (GameCanvas.leftDeck.isTarget(player)
				&& !offersDeckCard(queue, firstSide, 0)) {
			// Each held, unoffered deck card adds 30, the same value scoreSide gives a card.
			available += 30;
			holdsCard = true;
		}
		if (GameCanvas.rightDeck.isTarget(player)
				&& !offersDeckCard(queue, firstSide, 1)) {
			available += 30;
			holdsCard = true;
		}
		if (canPay) {
			// Spare cash is the budget minus money already offered. With budget 500 and 100
			// offered, available is 400; a score of 200 against 600 then just reaches balance.
			available += player.budget - getOfferedMoney(queue, firstSide);
		}
		if (available + scoreSide(firstSide) >= scoreSide(!firstSide)
				|| (holdsCard && GameCanvas.countCellsOf(player) == 0)) {
			if (GameCanvas.leftDeck.isTarget(player)
					&& !offersDeckCard(queue, firstSide, 0)) {
				result = 37;
			}
			if (result == -1 && GameCanvas.rightDeck.isTarget(player)
					&& !offersDeckCard(queue, firstSide, 1)) {
				result = 37;
			}
			if (result == -1 && canPay) {
				// With those numbers the gap is 600 - 200 = 400, flipSide stays firstSide, and 34
				// is returned unless the other side offers money.
				pendingDelta = (scoreSide(!firstSide) - scoreSide(firstSide));
				if (pendingDelta != 0) {
					// A negative gap means firstSide already leads, so the amount is moved to the
					// other side.
					if (pendingDelta < 0) {
						pendingDelta = -pendingDelta;
						flipSide = !flipSide;
					}
					// If the paying side already offers money, that offer is reduced instead, by
					// at most its amount.
					if (pendingDelta > 0 && getOfferedMoney(queue, !flipSide) != 0) {
						pendingDelta = -Math.min(pendingDelta,
								getOfferedMoney(queue, !flipSide));
						flipSide = !flipSide;
					}
					result = 34;
				}
			}
		}
		return result;
	}

	/**
	 * Decides whether the trade suits the given side. If either side scores 0 it is refused.
	 * Otherwise leading, meaning this side scores strictly more, decides, unless message value 39
	 * is shown; then a random test uses this player's own thresholds.
	 */
	private boolean acceptsOffer(final boolean forFirstSide) {
		final BoardView board = GameCanvas.board;
		final int firstScore = scoreSide(true);
		final int secondScore = scoreSide(false);
		final boolean leading = (forFirstSide ? (firstScore > secondScore)
				: (firstScore < secondScore));
		int index = 0;
		final int[] queue = GameCanvas.instance.tradeOffers;
		if (firstScore != 0 && secondScore != 0) {
			// A type 4 entry opening the second side makes the decision rest on leading alone.
			if (queue[64] == 4) {

				return leading;
			}
			while (board.messageValues[index] != 0) {
				if (board.messageValues[index++] == 39) {
					int own;
					int other;
					if (forFirstSide) {
						own = firstScore;
						other = secondScore;
					} else {
						own = secondScore;
						other = firstScore;

					}
					final int lead = own - other;

					if (lead >= randomHigh) {
						return true;
					}
					if (lead < randomLow) {
						// Here lead is below randomLow, which is at most -50, so leading is false.
						return leading;
					}
					final int range = randomHigh - randomLow;
					final int offset = lead - randomLow;

					// Between the thresholds, acceptance grows linearly with the lead. With high
					// 300, low -100 and lead 100, range is 400 and offset 200, so roughly half the
					// rolls accept.
					final int roll = ((board.nextPositiveRandom() & 0x7fffffff) % range);
					return roll < offset;
				}
			}
			return leading;
		}
		return false;
	}

	/**
	 * Returns the state code answering the current trade offer: 10 by default and on any
	 * exception, 39 where acceptsOffer agrees, 35 or 36 with targetSlot and flipSide set, or a
	 * code from planBalancingOffer. The first branch handles this player as the first trade player
	 * and the last as the other one.
	 */
	private int planTrade() {
		int i = 10;
		try {
			final GameCanvas instance = GameCanvas.instance;
			final int[] queue = instance.tradeOffers;

			final int secondScore = scoreSide(false);
			final int firstScore = scoreSide(true);
			Player2 opponent = GameCanvas.getTradePlayer(true);
			if (opponent == this) {
				opponent = GameCanvas.getTradePlayer(false);
			}
			int firstTypeOne = 0;
			int firstOthers = 0;
			int index;
			// On the first side, money entries are left out of firstOthers. On the second side,
			// type 4 entries are left out of secondOthers. Cell entries (type 1) are counted
			// separately.
			for (index = 0; queue[index] != 0; index += 2) {
				if (queue[index] != 3) {
					firstOthers++;
				}
				if (queue[index] == 1) {
					firstTypeOne++;
				}
			}
			int secondTypeOne = 0;
			int secondOthers = 0;
			for (index = 64; queue[index] != 0; index += 2) {
				if (queue[index] != 4) {
					secondOthers++;
				}
				if (queue[index] == 1) {
					secondTypeOne++;
				}
			}
			if (this == GameCanvas.getTradePlayer(true)) {
				if (queue[64] == 4) {
					if (acceptsOffer(false)) {
						i = 39;
					} else {
						switch (firstTypeOne) {
						case 0:
							if ((i = planBalancingOffer(queue, true, firstTypeOne)) == -1) {
								if (firstOthers != 0 && firstScore >= secondScore) {
									i = 39;
									break;
								}
								// With no cells offered by the first side, it looks for its own
								// cell worth at most the second side's score.
								targetSlot = findSlot(this, secondScore, true);
								flipSide = true;
								i = 35;
							}
							break;

						case 1:
							if ((i = planBalancingOffer(queue, true, firstTypeOne)) == -1) {
								if (firstScore > secondScore) {
									// queue[1] is the value of the first side's first entry.
									if (firstScore >= queue[1]) {
										if (firstOthers > 1) {
											if (offersCard(queue, true)) {
												i = 38;
											} else {
												// chooseAction on screen 45 adds pendingDelta to the
												// money entry, so this negative value takes the
												// offered money back down by its own amount.
												pendingDelta = -getOfferedMoney(queue,
														true);
												i = 34;
											}
										} else {
											i = 39;
										}
									} else {
										i = 39;
									}
								} else if (firstScore == secondScore) {
									i = 39;
								} else {
									targetSlot = findSlot(this, secondScore - firstScore,
											true);
									if (targetSlot != null) {
										flipSide = true;
										i = 35;
									} else {
										i = 39;
									}
								}
							}
							break;

						case 2:
							if ((i = planBalancingOffer(queue, true, firstTypeOne)) == -1) {
								if (firstScore > secondScore) {
									int lowest = 0;
									targetSlot = null;
									// With two offered cells, the cell the opponent values lowest
									// becomes targetSlot.
									for (int slot = 0; queue[slot] != 0; slot += 2) {
										if (queue[slot] == 1) {
											final Square square = GameCanvas.squares[queue[slot + 1]];
											final int cost = opponent
													.estimateCost(square);
											if (targetSlot == null
													|| cost < lowest) {
												targetSlot = square;
												lowest = cost;
											}
										}
									}
									flipSide = true;
									i = 36;
								} else {
									i = 39;
								}
							}
							break;

						default:
							int highest = 0;
							int foundValid = 0;
							targetSlot = null;
							// With three or more cells, a cell in a complete group that the
							// opponent values highest is preferred. The first cell only seeds
							// targetSlot and is not compared.
							for (int slot = 0; queue[slot] != 0; slot += 2) {
								if (queue[slot] == 1) {
									final Square square = GameCanvas.squares[queue[slot + 1]];
									if (targetSlot == null) {
										targetSlot = square;
										continue;
									}
									final int cost = opponent
											.estimateCost(square);
									if (instance.isGroupComplete(square)) {
										if (foundValid == 0 || cost > highest) {
											targetSlot = square;
											highest = cost;
											foundValid = 1;
										}
									} else if (foundValid == 0 && cost > highest) {
										targetSlot = square;
										highest = cost;
									}
								}
							}
							flipSide = true;
							i = 36;
							break;
						}
					}
				} else if (queue[64] != 0) {
					boolean holdsHome = false;
					for (int slot = 64; queue[slot] != 0; slot += 2) {
						// This checks whether the second side asks for this player's homeSlot. If
						// so, and the first side offers a cell of the same group, that cell
						// becomes targetSlot and 36 is returned. If home is not asked for, 10 is
						// returned.
						if (queue[slot] == 1
								&& queue[slot + 1] == homeSlot.findIndex()) {
							holdsHome = true;
							break;
						}
					}
					if (holdsHome) {
						for (int slot = 0; queue[slot] != 0; slot += 2) {
							if (queue[slot] == 1) {
								final Square square = GameCanvas.squares[queue[slot + 1]];
								if (square.getGroup() == homeSlot
										.getGroup()) {
									targetSlot = square;
									holdsHome = false;
									flipSide = true;
									i = 36;
									break;
								}
							}
						}
					}
					if (!holdsHome) {
						return i;
					}
					if (firstTypeOne <= 2 && acceptsOffer(false)) {
						i = 39;
						return i;
					}
					if (firstTypeOne <= 2
							&& ((i = planBalancingOffer(queue, true, 1)) == -1)) {
						switch (firstTypeOne) {
						case 0:
						case 1:
							if (firstScore != secondScore) {
								if ((targetSlot = findSlotExcluding(this,
										secondScore - firstScore, true,
										homeSlot.getGroup())) != null) {
									i = 35;
									flipSide = true;
								} else {
									i = 10;
								}
							} else {
								i = 39;
							}
							break;

						case 2:
							if (firstScore <= secondScore) {
								i = 39;
							} else {
								i = 10;
							}
							break;
						}
					}
				} else {
					// When the second side is still empty, the plan is to add homeSlot on the
					// second side.
					i = 35;
					targetSlot = homeSlot;
					flipSide = false;
				}
			} else if (queue[64] == 4) {
				if (acceptsOffer(true)) {
					i = 39;
				} else {
					switch (firstTypeOne) {
					case 0:
						if ((i = planBalancingOffer(queue, true, firstTypeOne)) == -1) {
							if (firstOthers != 0 && firstScore >= secondScore) {
								i = 39;
							} else {
								// As the second trade player, it asks for the first player's
								// cheapest cell worth at least the second side's score.
								targetSlot = findSlot(
										GameCanvas.getTradePlayer(true),
										secondScore, false);
								flipSide = true;
								i = 35;
							}
						}
						break;

					case 1:
						if ((i = planBalancingOffer(queue, true, firstTypeOne)) == -1) {
							if (firstScore < secondScore) {
								targetSlot = findSlot(
										GameCanvas.getTradePlayer(true),
										secondScore - firstScore, false);
								if (targetSlot != null) {
									flipSide = true;
									i = 35;
								} else if (secondTypeOne != 0) {
									i = 10;
								} else if (GameCanvas.countCellsOf(GameCanvas
										.getTradePlayer(true)) != 1) {
									i = 10;
								} else {
									i = 39;
								}
							} else {
								i = 39;
							}
						}
						break;

					case 2:
						if ((i = planBalancingOffer(queue, true, firstTypeOne)) == -1) {
							if (secondOthers != 0 && evaluateBalance() != 0) {
								i = 10;
							} else {
								i = 39;
							}
						}
						break;

					default:
						if ((i = planBalancingOffer(queue, true, firstTypeOne)) == -1) {
							if (firstScore < secondScore) {
								i = 10;
							} else {
								i = 39;
							}
						}
						break;
					}
				}
			} else {
				i = -1;
				// Any cell from a complete group on the second side means a decline; otherwise
				// acceptsOffer decides.
				for (int slot = 64; queue[slot] != 0; slot += 2) {
					if (queue[slot] == 1
							&& instance.isGroupComplete(GameCanvas.squares[queue[slot + 1]])) {
						i = 10;
						break;
					}
				}
				if (i == -1) {
					i = acceptsOffer(true) ? 39 : 10;
				}
			}
		} catch (Exception ex) {
			i = 10;
		}
		return i;
	}

	public Player2(final String name, final int level, final boolean isComputer) {

		this.name = name;
		this.level = level;
		this.isComputer = isComputer;
		// A name equal to "moneybags", ignoring case, starts with 500000. Any other name starts
		// with message 60 read as an integer, which throws if that text is not numeric.
		if (this.name.toLowerCase().equals("moneybags")) {
			budget = 500000;
		} else {
			budget = Integer.parseInt(LanguageLoader.messages[60]);
		}
		heading = 38;
		// The shared bankrupt counter restarts whenever a player is created, so bankruptOrder
		// numbering begins at 1 again.
		bankruptCount = 0;
		// randomHigh lies in 200..399 and randomLow in -149..-50, set once per player and used by
		// acceptsOffer.
		randomHigh = 200 + ((GameCanvas.board.nextPositiveRandom() & 0x7fffffff) % 200);

		randomLow = -50 - ((GameCanvas.board.nextPositiveRandom() & 0x7fffffff) % 100);
	}

	// Decides the next state of a computer-controlled player for the given screen.
	public final void handleEvent(final int screen) {
		if (isComputer) {
			final GameCanvas instance = GameCanvas.instance;
			// current is null while jailed; the jail branch of screen 3 returns before it is used.
			final Square current = inJail ? null : GameCanvas
					.getCell(getPosition());
			final BoardView board = GameCanvas.board;
			// The default state -2 and a deadline two seconds ahead are in place before any screen
			// case, so chooseAction's timed screens wait on it.
			state = -2;
			deadline = System.currentTimeMillis() + 2000L;
			switch (screen) {
			case 3: {
				state = 0;
				if (inJail) {
					// Through round 23 a jailed player without a pile card pays out if it can
					// raise 50. After that it uses a pile card only on its second attempt.
					if (GameCanvas.currentRound() <= 23) {
						if (!GameCanvas.leftDeck.isTarget(this)
								&& !GameCanvas.rightDeck.isTarget(this)) {
							if (projectedFunds() >= 50) {
								state = 2;
							}
						} else {
							state = 1;
						}
					} else if (attempts == 2
							&& (GameCanvas.leftDeck.isTarget(this) || GameCanvas.rightDeck
									.isTarget(this))) {
						state = 1;
					} else {
						state = 0;
					}
					if (state == 2) {
						// Message 78 gives the amount to pay out of jail, read as an integer.
						raiseFundsFor(Integer.parseInt(LanguageLoader.messages[78]));
					}
					return;
				}
				// One roll picks at most one activity per screen-3 event: below 15 seek a trade
				// partner, 15 to 47 build, and 48 to 80 lift a mortgage.
				final int roll = board.nextPositiveRandom() % 100;
				if (roll < 15 && ally == null && (flags & 4) == 0) {
					int foundNearSet = 0;
					int candidates = 0;
					Square choice = null;
					for (int i = 0; i < 40; i++) {
						final Square square = GameCanvas.getCell(i);
						// Candidates are other players' cells for which countGroupStat(0) is 0,
						// excluding the previous homeSlot and lastSlot.
						if (square != homeSlot && square != lastSlot
								&& square.owner != null && square.owner != this
								&& square.countGroupStat(0) == 0) {
							int groupSize = 0;
							int owned = 0;
							for (int j = 0; j < 40; j++) {
								final Square other = GameCanvas.getCell(j);
								if (other.getGroup() == square.getGroup()) {
									groupSize++;
									if (other.owner == this) {
										owned++;
									}
								}
							}
							// Reservoir choice keeps each candidate with chance 1 over its count.
							// Once a cell is found whose group this player owns all but one of,
							// only such cells compete; the third such cell replaces the choice
							// when the draw % 3 is 0.
							if (foundNearSet != 0) {
								if (owned == groupSize - 1
										&& board.nextPositiveRandom() % ++candidates == 0) {
									choice = square;
								}
							} else if (owned == groupSize - 1) {
								choice = square;
								candidates = 1;
								foundNearSet = 1;
							} else if (board.nextPositiveRandom() % ++candidates == 0) {
								choice = square;
							}
						}
					}
					if (choice != null) {
						state = 4;
						homeSlot = choice;
						lastSlot = choice;
						ally = choice.owner;
					}
				}
				if (roll >= 15 && roll < 48 && (flags & 1) == 0
						&& instance.housesLeft > 0 && wantsToBuild()) {
					// Building needs a fully owned group among groups 0 to 7, a nonzero cost 7,
					// and cost 8 plus 300 within budget. Flag 1 stops a second attempt until
					// screen 4 clears flags.
					for (int group = 0; group < 8; group++) {
						if (GameCanvas.allCellsOwnedBy(group, this)
								&& Square.getGroupCost(group, 7) != 0
								&& Square.getGroupCost(group, 8) + 300 <= budget) {
							state = 5;
							planCount = 0;
							flags |= 1;
							break;
						}
					}
				}
				if (roll >= 48 && roll < 81 && (flags & 2) == 0) {
					int count = 0;
					targetSlot = null;
					for (int i = 0; i < 40; i++) {
						final Square square = GameCanvas.getCell(i);
						// One mortgaged own cell is picked uniformly among those whose cost 9 is
						// below budget minus 200. Flag 2 limits this to once per turn.
						if (square.owner == this && square.mortgaged
								&& square.getCostFor(9) < budget - 200) {
							count++;
							if (board.nextPositiveRandom() % count == 0) {
								targetSlot = square;
							}
						}
					}
					if (targetSlot != null) {
						state = 23;
						flags |= 2;
						return;
					}
				}
				return;
			}

			case 4:
				// Clearing flags resets all three per-turn bits, and clearing ally and targetSlot
				// lets the next screen 3 choose afresh.
				ally = null;
				targetSlot = null;
				flags = 0;
				return;

			case 5:
				deadline = System.currentTimeMillis()
						+ (board.nextPositiveRandom() % 10 + 10) * 100;
				return;

			case 11: {
				// Default state 8. State 7 applies when the price leaves 200 in cash, or when some
				// player holds the group majority and cash covers the price. If only this player's
				// projected funds cover it, state 3 raises the price first. With budget 250 and
				// price 100, state 7 is set at once.
				state = 8;
				if (budget - 200 >= current.getPrice()) {
					state = 7;
					break;
				}
				final Player2 partner = majorityOwnerOf(current, this);
				if (partner != null) {
					if (budget >= current.getPrice()) {
						state = 7;
						break;
					}
					if (partner == this && projectedFunds() >= current.getPrice()) {
						state = 3;
						pendingDelta = current.getPrice();
						return;
					}
				}
				return;
			}

			case 12:
			case 24:
				if (budget >= debt) {
					state = 9;
					break;
				}
				// If even selling everything cannot cover the debt, state 4 is planned toward the
				// creditor and trade flag 4 is cleared. Otherwise state 3 raises the debt.
				if (projectedFunds() < debt) {
					flags &= ~4;
					state = 4;
					ally = creditor;
					return;
				}
				pendingDelta = debt;
				state = 3;
				break;

			case 21:
				Square.clearCache();
				targetSlot = null;
				state = 10;
				// Raising money runs in stages. First it takes an unmortgaged cell outside a
				// complete group whose cost 8 is nearest pendingDelta, with ties going to the
				// later cell. Then it looks for a built cell. Last, it takes any unmortgaged own
				// cell.
				if (pendingDelta > budget) {
					targetSlot = null;
					int bestDiff = 0;
					for (int i = 0; i < 40; i++) {
						final Square square = GameCanvas.getCell(i);
						if (square.owner == this && !square.mortgaged
								&& !GameCanvas.allCellsOwnedBy(square.getGroup(), this)) {
							final int diff = Math.abs(square.getCostFor(8) - pendingDelta);
							if (targetSlot == null || bestDiff >= diff) {
								state = 11;
								targetSlot = square;
								bestDiff = diff;
							}
						}
					}
					if (state == 10) {
						for (int i = 0; i < 40; i++) {
							final Square square = GameCanvas.getCell(i);
							if (!square.mortgaged && square.owner == this
									&& square.buildings != 0) {
								targetSlot = square;
								// The inner loop moves on from the first built cell to the end of
								// the board, keeping the cell of its group with the most
								// buildings. The break that follows ends the outer loop as well.
								for (; i < 40; i++) {
									final Square other = GameCanvas.getCell(i);
									if (other.getGroup() == targetSlot.getGroup()
											&& other.buildings > targetSlot.buildings) {
										targetSlot = other;
									}
								}
								// A hotel uses state 14 when the bank has 4 houses to give back in
								// its place, otherwise 16; houses use 12.
								if (targetSlot.buildings == 5) {
									if (4 <= instance.housesLeft) {
										state = 14;
										break;
									}
									state = 16;
									break;
								}
								state = 12;
								break;
							}
						}
					}
					if (state == 10) {
						targetSlot = null;
						for (int i = 0; i < 40; i++) {
							final Square square = GameCanvas.getCell(i);
							if (square.owner == this && !square.mortgaged) {
								final int diff = Math.abs(square.getCostFor(8) - pendingDelta);
								if (targetSlot == null || bestDiff >= diff) {
									state = 11;
									targetSlot = square;
									bestDiff = diff;
								}
							}
						}
						return;
					}
				}
				return;

			case 27:
				state = 10;
				targetSlot = null;
				// planCount is reset when screen 3 picks building, and each group that gets a plan
				// raises it. The targetSlot and state that remain come from the last group picked.
				if (planCount < 3) {
					Square.clearCache();
					final int limit = budget - 300;
					int currentGroup = -1;
					for (int i = 0; i < 40; i++) {
						final Square square = GameCanvas.getCell(i);
						if (currentGroup != square.getGroup()
								&& Square.evaluateCondition(this, square, 2)) {
							currentGroup = square.getGroup();
							if (targetSlot == null) {
								targetSlot = square;
							}
							Square second = null;
							Square third = null;
							int groupSize = 3;
							for (int j = i + 1; j < i + 4; j++) {
								final Square other = GameCanvas.getCell(j % 40);
								if (other.getGroup() == currentGroup) {
									if (second == null) {
										second = other;
									} else {
										third = other;
									}
								}
							}
							if (third == null) {
								groupSize = 2;
								third = second;
							}
							if (!square.mortgaged && !second.mortgaged
									&& !third.mortgaged
									&& square.getCostFor(6) <= limit
									&& (square.buildings < 5 || second.buildings < 5 || third.buildings < 5)) {
								Square pick;
								if (square.buildings == second.buildings
										&& square.buildings == third.buildings
										&& square.getCostFor(6) * groupSize <= limit) {
									// Equal building levels build evenly across the group if the
									// bank has a house per cell. At 4 houses a hotel per cell is
									// needed instead.
									if (3 >= square.buildings
											&& instance.housesLeft >= groupSize) {
										state = 19;
										pick = square;
									} else {
										if (4 != square.buildings
												|| instance.hotelsLeft < groupSize) {
											continue;
										}
										state = 22;
										pick = square;
									}
								} else {
									if (instance.housesLeft < 1) {
										continue;
									}
									// The least built cell gets the house (18) or, at 4, the hotel
									// (21). For 2,3,3 that is the first cell, for 3,2,3 the
									// second, and for 3,3,2 the third.
									if (square.buildings < second.buildings
											&& square.buildings < third.buildings) {
										state = square.buildings < 4 ? 18 : 21;
										pick = square;
									} else if (second.buildings < third.buildings) {
										state = second.buildings < 4 ? 18 : 21;
										pick = second;
									} else {
										state = third.buildings < 4 ? 18 : 21;
										pick = third;
									}
								}
								targetSlot = pick;
								planCount++;
							}
						}
					}
				}
				return;

			case 28:
				Square.clearCache();
				// A target left from screen 27's plan moves on to state 17; with none, state 10
				// ends building.
				state = targetSlot != null ? 17 : 10;
				return;

			case 30:
				if (budget >= debt) {
					state = 2;
					break;
				}
				state = 24;
				break;

			case 31:
			case 32:
			case 33:
				raiseFundsFor(debt);
				return;

			case 36: {
				state = 26;
				final Square square = GameCanvas.getCell(GameCanvas
						.playerAt(-1).getPosition());
				// Bidding limit: above 110 percent of the price, it is budget minus 200. A
				// majority holder raises it to the full budget, or to the bonus when that holder
				// is this player. At or below 110 percent, it is the smaller of 110 percent of the
				// price and the bonus. addBonus(0) only reads the bonus.
				if (instance.amount > square.getPrice() * 110 / 100) {
					pendingDelta = budget - 200;
					final Player2 partner = majorityOwnerOf(square, this);
					if (partner == null) {
						if (GameCanvas.highBidder != null
								&& board.nextPositiveRandom() % 3 == 0) {
							state = 28;
						}
					} else {
						pendingDelta = budget;
						if (partner == this) {
							pendingDelta = addBonus(0);
						}
					}
				} else {
					pendingDelta = Math.min(square.getPrice() * 110 / 100,
							addBonus(0));
				}
				if (pendingDelta <= instance.amount) {
					// Once the limit does not exceed the current amount, it stops: 27 when no one
					// has bid yet, otherwise 28.
					state = GameCanvas.highBidder == null ? 27 : 28;
				}
				// With price 200, amount 150, bonus 500 and stepSize 50, the limit is min(220,
				// 500) = 220 and goal is min(200, 220) = 200. chooseAction on screen 38 then
				// raises amount to goal.
				goal = Math.min(instance.amount + stepSize, pendingDelta);
				return;
			}

			case 37:
				state = 3;
				pendingDelta = debt;
				return;

			case 38:
				state = 26;
				break;

			case 43:
				state = 10;
				break;

			case 44:
				// Flag 4 tells chooseAction on screen 43 that a trade plan exists, so it confirms
				// the state instead of searching for ally.
				flags |= 4;
				state = planTrade();
				break;

			case 45:
				state = 39;
				break;

			case 46:
			case 47:
				state = 39;
				break;

			case 74:
				// As creditor of a player bankrupt to it: it takes over the squares when asked (57),
				// mortgages to raise a fee it owes, and settles each mortgaged square as after a trade.
				if (instance.bankruptStep == 3) {
					state = 57;
					break;
				}
				// After setting the fee, screen 74 falls through to the cash check shared with
				// screens 56 and 57.
				pendingDelta = debt;
			case 56:
			case 57:
				// A negative budget is raised by its own size. Otherwise the state depends on
				// whether cash is above 200.
				if (budget < 0) {
					state = 3;
					pendingDelta = -budget;
					return;
				}
				if (budget > 200) {
					state = 46;
					break;
				}
				state = 47;
				break;

			default:
				return;
			}
		}
	}

	/**
	 * Computer players ignore input. -6 shows or hides the choices and is not stored as a command.
	 */
	public final void setCommand(final int command) {
		if (isComputer) {
			return;
		}
		switch (command) {
		case -6:
			BoardView.choicesHidden = !BoardView.choicesHidden;
			GameCanvas.board.handleCommand(-6);
			return;

		default:
			// Any other code, including 0, replaces the stored command; isReady treats 50 as
			// ready.
			lastCommand = command;
			return;
		}
	}

	/**
	 * Together with flushPending this defers clearing lastCommand: markPending only raises the
	 * flag, and the next flushPending clears the command once.
	 */
	public final void markPending() {
		if (isComputer) {
			return;
		}
		resetPending = true;
	}

	public final void flushPending() {
		if (isComputer) {
			return;
		}
		if (resetPending) {
			lastCommand = 0;
			resetPending = false;
		}
	}

	public final void reset() {
		if (isComputer) {
			return;
		}
		lastCommand = 0;
	}

	// Key click for a scroll or page key of a local player: the same sound 6 as a confirmed choice.
	public final void playClick() {
		if (isComputer) {
			return;
		}
		BoardView.playMidi(6);
	}

	/**
	 * The value is the price plus half the price for each cell of the group this player owns,
	 * minus half when mortgaged. With price 200 and two owned cells that is 400, or 300 if
	 * mortgaged. The square itself counts when this player owns it.
	 */
	private int estimateCost(final Square square) {
		int i = square.getPrice();
		int owned = 0;
		for (int j = 0; j < 40; j++) {
			final Square other = GameCanvas.getCell(j);
			if (other.getGroup() == square.getGroup()
					&& other.owner == this) {
				owned++;
			}
		}
		while (owned-- != 0) {
			i += square.getPrice() / 2;
		}
		if (square.mortgaged) {
			i -= square.getPrice() / 2;
		}
		return i;
	}

	public final int getPosition() {
		if (inJail) {
			// 41 lies outside the 0..39 board range, marking a jailed player off the board.
			return 41;
		}
		return position;
	}

	public final int getHeading() {
		if (inJail) {
			// A jailed player is drawn at cell 10's pixel offset, whatever heading holds.
			return GameCanvas.cellPixelOffset(10);
		}
		return heading;
	}

	public final void setDebt(final Player2 newCreditor, final int newDebt) {
		creditor = newCreditor;
		debt = newDebt;
	}

	public final void setInJail(final boolean jailed) {
		// Both jailing and release put the player on cell 10 and restart the attempt count.
		position = 10;
		heading = GameCanvas.cellPixelOffset(position);
		inJail = jailed;
		attempts = 0;
	}

	public final int nextAttempt() {
		// Pre-increment, so the first attempt after setInJail returns 1.
		return ++attempts;
	}

	public final void advancePosition(final int i) {
		position += i;
		// One subtraction keeps the position in 0..39 when position plus the step lies in 0..79;
		// 38 plus 5 gives 3.
		if (position >= 40) {
			position -= 40;
		}
	}

	public final void stepHeading(final int step) {

		heading += step;
		// Heading wraps around 3040: 3000 plus 100 gives 60. Exactly 3040 is kept, since only
		// larger values wrap.
		if (heading > 3040) {
			heading -= 3040;
		} else if (heading < 0) {
			heading += 3040;
		}
	}

	public final void setBankrupt(final boolean bankrupted) {
		bankrupt = bankrupted;
		if (bankrupt) {
			// bankruptCount is static, so the order is shared across all players and reset by the
			// constructor.
			bankruptOrder = ++bankruptCount;
		}
	}

	/**
	 * Scratch counters used only by findMajorityOwner.
	 */
	private void resetOwnedInGroup() {
		ownedInGroup = 0;
	}

	private void incOwnedInGroup() {
		ownedInGroup++;
	}

	public final void addFunds(final int i) {
		budget += i;
	}

	/**
	 * Counts cash, plus cost 8 of every unmortgaged own cell, plus half the building costs on type
	 * 9 cells, with a hotel counted as one hotel and four houses. Cash 100, one cell at 60 and 2
	 * houses costing 50 each give 100 + 60 + 2 * 25 = 210.
	 */
	public final int projectedFunds() {
		int i = budget;
		for (int j = 0; j < 40; j++) {
			final Square square = GameCanvas.getCell(j);
			if (square.owner == this) {
				if (!square.mortgaged) {
					i += square.getCostFor(8);
				}
				if (square.getType() == 9) {
					if (square.buildings == 5) {
						i += square.getCostFor(7) / 2;
						i += 4 * (square.getCostFor(6) / 2);
					} else {
						i += square.buildings * (square.getCostFor(6) / 2);
					}
				}
			}
		}
		return i;
	}

	public final void resetBonus() {
		bonus = 0;
	}

	public final int addBonus(final int i) {
		// A non-negative argument adds to the bonus and a negative one replaces it with its size:
		// bonus 100 and addBonus(-30) give 30. addBonus(0) reads it.
		if (i >= 0) {
			bonus += i;
		} else {
			bonus = -i;
		}
		return bonus;
	}

	public String name;

	public int bankruptOrder, ownedInGroup, position, level, attempts, heading, debt,
			bonus;

	public int budget;

	public boolean bankrupt;

	public boolean inJail;

	public Player2 creditor;

	public int lastCommand;

	public boolean resetPending;

	/**
	 * Trade side that stepToTarget and screen 44 aim at; shared by all players and overwritten by
	 * planBalancingOffer.
	 */
	public static boolean flipSide = false;

	/**
	 * Shared amount: funds to raise, a bidding limit, or a money adjustment that screen 45 adds to
	 * a money entry and then zeroes.
	 */
	public static int pendingDelta;

	/**
	 * Upper acceptance threshold from the constructor, 200 to 399.
	 */
	public int randomHigh;

	public int randomLow;

	public int planCount;

	/**
	 * Auction amount that chooseAction raises the bid to on screen 38.
	 */
	public int goal;

	/**
	 * Bit 1 marks a building attempt, bit 2 a mortgage lift and bit 4 an active trade plan; screen
	 * 4 clears all of them.
	 */
	public int flags;

	/**
	 * Planned state from handleEvent; a confirm returns 50 only when the board's selected id
	 * equals it.
	 */
	public int state;

	/**
	 * Time before which chooseAction's timed screens hold back.
	 */
	public long deadline;

	/**
	 * Player the trade search wants to deal with; set from the chosen cell's owner or the
	 * creditor.
	 */
	public Player2 ally;

	public Square lastSlot;

	public Square homeSlot;

	public Square targetSlot;

	/**
	 * Set by scroll position 1 so that the next position 3 yields one more hold-back.
	 */
	public boolean waiting;

	// Read by the shared tail of states 4 and 17; nothing sets it, so it stays false.
	public boolean promptShown;

	// Set to 50 by the shared tail of states 4 and 17.
	public int timer;

	public boolean isComputer;

	public static int bankruptCount = 0;

	/**
	 * Bid increment used to set goal on screen 36.
	 */
	public int stepSize = 50;
}
