/**
 * Models one of the 40 board squares and answers rule questions about it from static per-square
 * tables indexed by its position: price, rent, building costs, colour and name. Instance methods
 * combine those tables with live state read through GameCanvas, such as owners, mortgages and
 * building levels across a group, to compute rent and the code returned on landing. Static helpers
 * fill the shared BoardView with menu choices for building, mortgage and trade screens, and format
 * money with the localized currency prefix and separator. evaluateCondition stores one filter's
 * result in every square's matched flag, so callers must call clearCache after ownership or trade
 * offers change.
 */
public final class Square {
   /**
    * Board position 0 to 39, used as the row into squareNames, cellColors and rentTable.
    */
   public int index;
   public boolean mortgaged;
   /**
    * Null while unowned; compared by identity when counting a player's stations, utilities or
    * group squares.
    */
   public Player2 owner;
   /**
    * Building level 0 to 5; rent reads rentTable column 2 plus this value, so level 5 reaches
    * column 7.
    */
   public int buildings;
   /**
    * Written for every square by evaluateCondition and meaningful only for the condition held in
    * cacheKey.
    */
   public boolean matched;
   public static String[] squareNames = new String[]{"GO", "Old Kent Road", "Community Chest", "Whitechapel Road", "Income Tax", "Kings Cross Station", "The Angel, Islington", "Chance", "Euston Road", "Pentonville Road", "Just visiting", "Pall Mall", "Electric Company", "Whitehall", "Northumberland Avenue", "Marylebone Station", "Bow Street", "Community Chest", "Marlborough Street", "Vine Street", "Free Parking", "Strand", "Chance", "Fleet Street", "Trafalgar Square", "Fenchurch St. Station", "Leicester Square", "Coventry Street", "Water Works", "Piccadilly", "Go to Jail", "Regent Street", "Oxford Street", "Community Chest", "Bond Street", "Liverpool St. Station", "Chance", "Park Lane", "Super Tax", "Mayfair"};
   /**
    * Condition number whose results currently sit in the matched flags; 0 means nothing is cached.
    */
   public static int cacheKey = 0;
   /**
    * One RGB triple per square, packed into a single int by getColor.
    */
   public static int[][] cellColors = new int[][]{{176, 240, 176}, {0, 64, 128}, {176, 240, 176}, {0, 64, 128}, {176, 240, 176}, {176, 240, 176}, {240, 160, 0}, {176, 240, 176}, {240, 160, 0}, {240, 160, 0}, {176, 240, 176}, {208, 0, 240}, {176, 240, 176}, {208, 0, 240}, {208, 0, 240}, {176, 240, 176}, {0, 128, 240}, {176, 240, 176}, {0, 128, 240}, {0, 128, 240}, {176, 240, 176}, {0, 0, 240}, {176, 240, 176}, {0, 0, 240}, {0, 0, 240}, {176, 240, 176}, {0, 224, 240}, {0, 224, 240}, {176, 240, 176}, {0, 224, 240}, {176, 240, 176}, {0, 160, 0}, {0, 160, 0}, {176, 240, 176}, {0, 160, 0}, {176, 240, 176}, {176, 240, 176}, {240, 16, 48}, {176, 240, 176}, {240, 16, 48}};
   /**
    * Per square: column 0 type (read through a mask of 255 where it matters), 1 price, 2 to 7 rent
    * by level, 8 and 9 the costs returned for getCostFor kinds 6 and 7, 10 group, where 255 marks
    * squares outside any group.
    */
   public static int[][] rentTable = new int[][]{{0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 60, 2, 10, 30, 90, 160, 250, 50, 50, 0}, {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 60, 4, 20, 60, 180, 320, 450, 50, 50, 0}, {262, 0, 200, 0, 0, 0, 0, 0, 0, 0, 255}, {7, 200, 0, 25, 50, 100, 200, 0, 0, 0, 8}, {9, 100, 6, 30, 90, 270, 400, 550, 50, 50, 1}, {4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 100, 6, 30, 90, 270, 400, 550, 50, 50, 1}, {9, 120, 8, 40, 100, 300, 450, 600, 50, 50, 1}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 140, 10, 50, 150, 450, 625, 750, 100, 100, 2}, {8, 150, 4, 10, 0, 0, 0, 0, 0, 0, 9}, {9, 140, 10, 50, 150, 450, 625, 750, 100, 100, 2}, {9, 160, 12, 60, 180, 500, 700, 900, 100, 100, 2}, {7, 200, 0, 25, 50, 100, 200, 0, 0, 0, 8}, {9, 180, 14, 70, 200, 550, 750, 950, 100, 100, 3}, {261, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 180, 14, 70, 200, 550, 750, 950, 100, 100, 3}, {9, 200, 16, 80, 220, 600, 800, 1000, 100, 100, 3}, {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 220, 18, 90, 250, 700, 875, 1050, 150, 150, 4}, {260, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 220, 18, 90, 250, 700, 875, 1050, 150, 150, 4}, {9, 240, 20, 100, 300, 750, 925, 1100, 150, 150, 4}, {7, 200, 0, 25, 50, 100, 200, 0, 0, 0, 8}, {9, 260, 22, 110, 330, 800, 975, 1150, 150, 150, 5}, {9, 260, 22, 110, 330, 800, 975, 1150, 150, 150, 5}, {264, 150, 4, 10, 0, 0, 0, 0, 0, 0, 9}, {9, 280, 24, 120, 360, 850, 1025, 1200, 150, 150, 5}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 300, 26, 130, 390, 900, 1100, 1275, 200, 200, 6}, {9, 300, 26, 130, 390, 900, 1100, 1275, 200, 200, 6}, {517, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 320, 28, 150, 450, 1000, 1200, 1400, 200, 200, 6}, {7, 200, 0, 25, 50, 100, 200, 0, 0, 0, 8}, {516, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 350, 35, 175, 500, 1100, 1300, 1500, 200, 200, 7}, {6, 0, 100, 0, 0, 0, 0, 0, 0, 0, 255}, {9, 400, 50, 200, 600, 1400, 1700, 2000, 200, 200, 7}};
   /**
    * Set by landAction: 1 for type 1 squares, or the column 2 amount for type 6 squares.
    */
   public int stage;
   public boolean pendingTransfer;

   public final int getColor() {
      // Red lands in the low byte, green in the next and blue in bits 16 to 23; {0, 64, 128} gives
      // 0 + 16384 + 8388608 = 8404992.
      return cellColors[this.index][0] + (cellColors[this.index][1] << 8) + (cellColors[this.index][2] << 16);
   }

   /**
    * Kinds 0 to 5 fall to the default branch and read rent columns 2 to 7; 6 and 7 read columns 8
    * and 9; 8 is half the price; 9 and 10 scale that half by the percentage parsed from message 8,
    * as 100 plus it or it alone. For Old Kent Road, price 60 gives 30 for kind 8, and a parsed 10
    * gives 30 * 110 / 100 = 33 for kind 9.
    */
   public final int getCostFor(int kind) {
      int cost;
      switch(kind) {
      case 6:
         cost = rentTable[this.index][8];
         break;
      case 7:
         cost = rentTable[this.index][9];
         break;
      case 8:
         cost = rentTable[this.index][1] >> 1;
         break;
      case 9:
         cost = (rentTable[this.index][1] >> 1) * (100 + Integer.parseInt(LanguageLoader.messages[8])) / 100;
         break;
      case 10:
         cost = (rentTable[this.index][1] >> 1) * Integer.parseInt(LanguageLoader.messages[8]) / 100;
         break;
      default:
         cost = rentTable[this.index][2 + kind];
      }

      return cost;
   }

   /**
    * Returns column 0 unmasked, so callers that switch on the type mask it with 255 because some
    * rows carry high bits; Water Works holds 264, which masks to 8.
    */
   public final int getType() {
      return rentTable[this.index][0];
   }

   public final int getGroup() {
      return rentTable[this.index][10];
   }

   /**
    * Locates this object by identity among the GameCanvas cells rather than reading index; the
    * loop has no bound, so this square must be on the board.
    */
   public final int findIndex() {
      int i;
      for(i = 0; GameCanvas.getCell(i) != this; ++i) {
         ;
      }

      return i;
   }

   public final int getPrice() {
      return rentTable[this.index][1];
   }

   /**
    * A nonzero presetRent wins outright. Otherwise stations use column 2 plus the owner's station
    * count, utilities multiply column 1 plus their count by the dice total, streets use the
    * building level, and every other type returns column 2.
    */
   public final int calculateRent(int presetRent, int diceTotal) {
      int rent;
      if(presetRent != 0) {
         rent = presetRent;
      } else {
         switch(rentTable[this.index][0] & 255) {
         case 7:
            int ownedStations = 0;

            // Counts the owner's stations including this one and any mortgaged ones; owning two
            // reads column 4, giving 50.
            for(int i = 0; i < 40; ++i) {
               if((GameCanvas.getCell(i).getType() & 255) == 7 && GameCanvas.getCell(i).owner == this.owner) {
                  ++ownedStations;
               }
            }

            rent = rentTable[this.index][2 + ownedStations];
            break;
         case 8:
            int ownedUtilities = 0;

            for(int i = 0; i < 40; ++i) {
               if((GameCanvas.getCell(i).getType() & 255) == 8 && GameCanvas.getCell(i).owner == this.owner) {
                  ++ownedUtilities;
               }
            }

            // One utility reads column 2 (4) and two read column 3 (10); a roll of 7 with one
            // utility gives 28.
            rent = rentTable[this.index][2 + ownedUtilities - 1] * diceTotal;
            break;
         case 9:
            int groupSize = 0;
            int ownedActive = 0;

            // groupSize counts the whole set while ownedActive counts only the owner's unmortgaged
            // members, so one mortgaged member cancels doubling; a fully owned Old Kent Road set
            // with no buildings gives column 2's 2, doubled to 4.
            for(int i = 0; i < 40; ++i) {
               if(GameCanvas.getCell(i).getGroup() == rentTable[this.index][10]) {
                  ++groupSize;
                  if(GameCanvas.getCell(i).owner == this.owner && !GameCanvas.getCell(i).mortgaged) {
                     ++ownedActive;
                  }
               }
            }

            int baseRent = rentTable[this.index][2 + this.buildings];
            // an undeveloped street earns double rent when the whole unmortgaged set is owned
            if(this.buildings == 0 && groupSize == ownedActive) {
               baseRent <<= 1;
            }

            rent = baseRent;
            break;
         default:
            // Squares such as the taxes land here: Income Tax returns 200, Super Tax 100.
            rent = rentTable[this.index][2];
         }
      }

      return rent;
   }

   public final String getDisplayName(Player2 player) {
      // Only an unmasked type of exactly 3 matches, which in the table is Just visiting at index
      // 10; a jailed player sees message 67 there instead.
      return rentTable[this.index][0] == 3 && player.inJail?LanguageLoader.messages[67]:squareNames[this.index];
   }

   /**
    * Returns a code for the player landing here, plays a sound for some outcomes and may set
    * stage. Types 0, 2 and 3 and the landing player's own property give 10, unowned property 11,
    * mortgaged property 23, rent or tax due 20, and any unlisted type -1.
    */
   public final int landAction(Player2 player) {
      byte result;
      switch(rentTable[this.index][0] & 255) {
      case 0:
      case 2:
      case 3:
         result = 10;
         break;
      case 1:
         result = 15;
         this.stage = 1;
         break;
      case 4:
         BoardView.playMidi(4);
         result = 13;
         break;
      case 5:
         BoardView.playMidi(4);
         result = 14;
         break;
      case 6:
         BoardView.playMidi(8);
         result = 20;
         // Keeps the tax amount from column 2, 200 for Income Tax.
         this.stage = rentTable[this.index][2];
         break;
      case 7:
      case 8:
      case 9:
         if(this.owner == null) {
            BoardView.playMidi(4);
            result = 11;
         } else {
            if(this.owner == player) {
               return 10;
            }

            if(this.mortgaged) {
               result = 23;
            } else {
               BoardView.playMidi(10);
               result = 20;
            }
         }
         break;
      default:
         result = -1;
      }

      return result;
   }

   /**
    * Adds without clamping, so callers must keep the level within 0 to 5, since rent reads column
    * 2 plus the level.
    */
   public final void addBuildings(int count) {
      this.buildings += count;
   }

   public Square(int index) {
      this.index = index;
   }

   public static String formatCurrentMoney() {
      return formatAmount(GameCanvas.currentPlayer.budget, true);
   }

   public static String formatMoney(int amount) {
      return formatAmount(amount, true);
   }

   /**
    * Writes the sign and currency prefix first, then inserts each digit from the lowest upward at
    * a fixed position just after them, putting message 7 before every fourth digit. With a
    * one-character prefix and separator ",", 1234 builds 4, 34, 234, ,234, then 1,234 after the
    * prefix.
    */
   public static String formatAmount(int amount, boolean withCurrency) {
      StringBuffer buffer = new StringBuffer(32);
      // The insertion point counts a leading minus and one prefix character; leaving out the
      // prefix moves it back by one.
      byte insertPos = 1;
      if(amount < 0) {
         buffer.append("-");
         amount = -amount;
         insertPos = 2;
      }

      if(withCurrency) {
         buffer.append(LanguageLoader.messages[6]);
      } else {
         --insertPos;
      }

      // Zero needs its own branch because the digit loop would write nothing.
      if(amount == 0) {
         buffer.append("0");
      } else {
         int digitsInGroup = 0;

         while(amount != 0) {
            // "@" as the separator string means no thousands separator
            if(digitsInGroup == 3 && LanguageLoader.messages[7].compareTo("@") != 0) {
               buffer.insert(insertPos, LanguageLoader.messages[7]);
               digitsInGroup = 0;
            }

            int digit = amount % 10;
            amount /= 10;
            buffer.insert(insertPos, (char)(48 + digit));
            ++digitsInGroup;
         }
      }

      return buffer.toString();
   }

   /**
    * Finds the first square carrying the group and asks it for the stat; the group must appear
    * among the 40 squares.
    */
   public static int getGroupCost(int group, int stat) {
      int i;
      for(i = 0; i < 40 && GameCanvas.squares[i].getGroup() != group; ++i) {
         ;
      }

      return GameCanvas.squares[i].countGroupStat(stat);
   }

   /**
    * Answers a question about this square's whole group by scanning all 40 squares for its group
    * value. Stats: 0 total levels; 1 and 3 whether this square sits at the group's highest or
    * lowest level, ties included; 2 members at level 5; 4 one unless a member is mortgaged; 5
    * members below 4; 6 levels missing to reach 4; 7 members not at 5; 8 the kind 7 cost; 9 group
    * size. Any other stat gives 0.
    */
   public final int countGroupStat(int stat) {
      int result = 0;

      switch(stat) {
      case 0:
         for(int i = 0; i < 40; ++i) {
            if(this.getGroup() == GameCanvas.squares[i].getGroup()) {
               result += GameCanvas.squares[i].buildings;
            }
         }
         break;
      case 1:
         int most = 0;

         for(int i = 0; i < 40; ++i) {
            if(this.getGroup() == GameCanvas.squares[i].getGroup() && most < GameCanvas.squares[i].buildings) {
               most = GameCanvas.squares[i].buildings;
            }
         }

         result = this.buildings == most ? 1 : 0;
         break;
      case 2:
         for(int i = 0; i < 40; ++i) {
            if(this.getGroup() == GameCanvas.squares[i].getGroup() && GameCanvas.squares[i].buildings == 5) {
               ++result;
            }
         }
         break;
      case 3:
         // 100 is above any level, so the first member always lowers it.
         int least = 100;

         for(int i = 0; i < 40; ++i) {
            if(this.getGroup() == GameCanvas.squares[i].getGroup() && least > GameCanvas.squares[i].buildings) {
               least = GameCanvas.squares[i].buildings;
            }
         }

         result = this.buildings == least ? 1 : 0;
         break;
      case 4:
         result = 1;

         for(int i = 0; i < 40; ++i) {
            if(this.getGroup() == GameCanvas.squares[i].getGroup() && GameCanvas.squares[i].mortgaged) {
               result = 0;
               return result;
            }
         }

         return result;
      case 5:
         for(int i = 0; i < 40; ++i) {
            if(this.getGroup() == GameCanvas.squares[i].getGroup() && GameCanvas.squares[i].buildings < 4) {
               ++result;
            }
         }
         break;
      case 6:
         for(int i = 0; i < 40; ++i) {
            if(this.getGroup() == GameCanvas.squares[i].getGroup() && GameCanvas.squares[i].buildings < 4) {
               // Members at levels 2, 3 and 4 add 2 + 1 + 0 = 3.
               result += 4 - GameCanvas.squares[i].buildings;
            }
         }
         break;
      case 7:
         for(int i = 0; i < 40; ++i) {
            if(this.getGroup() == GameCanvas.squares[i].getGroup() && GameCanvas.squares[i].buildings != 5) {
               ++result;
            }
         }
         break;
      case 8:
         result = this.getCostFor(7);
         break;
      case 9:
         for(int i = 0; i < 40; ++i) {
            if(this.getGroup() == GameCanvas.squares[i].getGroup()) {
               ++result;
            }
         }
      }

      return result;
   }

   /**
    * Adds choices for the square picked on the board in the current state: 21 offers
    * building-management actions, 27 unmortgaging or buying levels, 28 only unmortgaging. Several
    * branches add choices directly to board and then return, which keeps those choices and skips
    * only the trailing addChoice.
    */
   public static void addSquareChoices() {
      GameCanvas game = GameCanvas.instance;
      BoardView board = GameCanvas.board;
      board.addChoice(-57, 10);
      int filter = 0;
      // The filter handed to getSelectedCell depends on the state; other states pass 0.
      switch(GameCanvas.currentState) {
      case 21:
         filter = 1;
         break;
      case 27:
         filter = 2;
         break;
      case 28:
         filter = 6;
      }

      int cellIndex;
      // A result of 40 or more means no cell was picked, so only the opening choice remains.
      if((cellIndex = board.getSelectedCell(GameCanvas.currentPlayer, filter)) < 40) {
         Square cell = GameCanvas.squares[cellIndex];
         BoardView target;
         int label;
         int action;
         switch(GameCanvas.currentState) {
         case 21:
            if(cell.mortgaged) {
               return;
            }

            // With no buildings anywhere in the group, choice 91 is the only one added besides the
            // opening choice.
            if(cell.countGroupStat(0) == 0) {
               target = board;
               label = 91;
               action = 11;
               break;
            }

            if(cell.getGroup() < 8) {
               int hotels;
               if(cell.countGroupStat(2) == 0) {
                  if(cell.countGroupStat(1) != 0) {
                     board.addChoice(92, 12);
                  }

                  board.addChoice(93, 13);
               }

               // Level 5 on this square plus at least four spare houses allows choice 94.
               if(cell.buildings == 5 && game.housesLeft >= 4) {
                  board.addChoice(94, 14);
               }

               // Each level-5 member needs four houses from the bank for choice 95, so two members
               // need 8.
               if((hotels = cell.countGroupStat(2)) > 0 && hotels * 4 <= game.housesLeft) {
                  board.addChoice(95, 15);
               }
            }

            target = board;
            label = 96;
            action = 16;
            break;
         case 27:
            if(cell.mortgaged) {
               // Unmortgaging costs getCostFor(9), half the price raised by the parsed percentage.
               if(cell.getCostFor(9) <= GameCanvas.currentPlayer.budget) {
                  target = board;
                  label = 97;
                  action = 17;
                  break;
               }

               return;
            }

            // Buying levels requires that no member of the group is mortgaged.
            if(cell.countGroupStat(4) != 0) {
               int groupSize = cell.countGroupStat(9);
               if(game.housesLeft > 0) {
                  if(cell.countGroupStat(3) != 0 && cell.getCostFor(6) <= GameCanvas.currentPlayer.budget && cell.buildings < 4) {
                     board.addChoice(98, 18);
                  }

                  int count;
                  // Choice 99 needs every member below level 4 and budget and houses for one each;
                  // three members at 50 each need 150.
                  if((count = cell.countGroupStat(5)) == groupSize && cell.getCostFor(6) * count <= GameCanvas.currentPlayer.budget && game.housesLeft >= count) {
                     board.addChoice(99, 19);
                  }

                  if((count = cell.countGroupStat(6)) >= 1 && cell.getCostFor(6) * count <= GameCanvas.currentPlayer.budget && game.housesLeft >= count) {
                     board.addChoice(100, 20);
                  }
               }

               if(game.hotelsLeft > 0) {
                  if(cell.countGroupStat(3) != 0 && cell.getCostFor(7) <= GameCanvas.currentPlayer.budget && cell.buildings == 4) {
                     board.addChoice(101, 21);
                  }

                  int nonHotels;
                  // Choice 102 prices the kind 7 cost for each member not at 5 plus the kind 6
                  // cost for every missing house, and is offered only when more than one member is
                  // below 5.
                  int missingHouses = cell.countGroupStat(6);
                  if((nonHotels = cell.countGroupStat(7)) > 1 && cell.getCostFor(7) * nonHotels + cell.getCostFor(6) * missingHouses <= GameCanvas.currentPlayer.budget && game.hotelsLeft >= nonHotels) {
                     target = board;
                     label = 102;
                     action = 22;
                     break;
                  }

                  return;
               }

               return;
            }

            return;
         case 28:
            if(cell.mortgaged && cell.getCostFor(9) <= GameCanvas.currentPlayer.budget) {
               target = board;
               label = 97;
               action = 17;
               break;
            }

            return;
         default:
            return;
         }

         target.addChoice(label, action);
      }

   }

   public static void showMenuOptions() {
      GameCanvas game = GameCanvas.instance;
      BoardView board = GameCanvas.board;
      board.resetBoard(0);
      // Each sub-mode adds its own list led by a negative-labelled choice; mode 6 and unlisted
      // modes add nothing here, and every mode ends with choice 57.
      switch(GameCanvas.instance.subMode) {
      case 0:
         board.addChoice(-124, 29);
         board.addChoice(125, 32);
         board.addChoice(30, 6);
         break;
      case 1:
         board.addChoice(-107, 23);
         board.addChoice(181, 59);
         board.addChoice(125, 30);
         board.addChoice(126, 31);
         board.setOffset(game.selectedOffset, game.subMode);
         break;
      case 2:
         board.addChoice(-112, 25);
         board.addChoice(107, 23);
         board.addChoice(181, 59);
         board.addChoice(125, 30);
         board.setOffset(game.selectedOffset, game.subMode);
         break;
      case 3:
         board.addChoice(-126, 31);
         board.addChoice(112, 25);
         board.addChoice(107, 23);
         board.addChoice(181, 59);
         board.setOffset(game.selectedOffset, game.subMode);
         break;
      case 4:
         board.addChoice(-124, 29);
         board.addChoice(126, 33);
         board.addChoice(30, 6);
         break;
      case 5:
      case 7:
         board.addChoice(-125, 30);
         board.addChoice(126, 31);
         board.addChoice(112, 25);
         break;
      case 6:
      }

      board.addChoice(57, 10);
   }

   /**
    * Rebuilds the trade menu for one side: first selects the initiator and slots from 0, otherwise
    * the partner and slots from 64. tradeOffers holds kind and value pairs per side ended by kind
    * 0; kind 1 queues a cell and kind 2 a card.
    */
   public static void addTradeChoices(boolean first) {
      GameCanvas game = GameCanvas.instance;
      BoardView board = GameCanvas.board;
      Player2 player = first?GameCanvas.tradeInitiator:GameCanvas.tradePartner;
      byte start = first?(byte)0:64;
      board.clearChoices();
      // Ownership and queues may have changed, so cached flags are dropped before condition 4 is
      // evaluated below.
      clearCache();
      byte queuedCells = 0;
      byte queuedCards = 0;

      for(int i = start; game.tradeOffers[i] != 0; i += 2) {
         switch(game.tradeOffers[i]) {
         case 1:
            ++queuedCells;
            break;
         case 2:
            ++queuedCards;
         }
      }

      if(player.budget > 0) {
         board.addChoice(129, 34);
      }

      // Choice 35 appears only if some owned cell is still unqueued and at least one square passes
      // condition 4.
      if(GameCanvas.countCellsOf(player) - queuedCells > 0) {
         for(int i = 0; i < 40; ++i) {
            if(evaluateCondition(player, GameCanvas.squares[i], 4)) {
               board.addChoice(130, 35);
               break;
            }
         }
      }

      if(queuedCells > 0) {
         board.addChoice(131, 36);
      }

      // Each deck counts one when isTarget holds for this player, so at most two cards, less those
      // already queued.
      if(((GameCanvas.rightDeck.isTarget(player)?1:0) + (GameCanvas.leftDeck.isTarget(player)?1:0)) - queuedCards > 0) {
         board.addChoice(132, 37);
      }

      if(queuedCards > 0) {
         board.addChoice(133, 38);
      }

      // Confirmation needs an offer on both sides, and is withheld only when the partner's first
      // kind is 4 and the initiator offers a single kind 3 entry whose value is below the
      // partner's first value.
      if(game.tradeOffers[0] != 0 && game.tradeOffers[64] != 0 && (game.tradeOffers[64] != 4 || game.tradeOffers[0] != 3 || game.tradeOffers[2] != 0 || game.tradeOffers[1] >= game.tradeOffers[65])) {
         board.addChoice(game.tradeConfirmed?134:146, 39);
      }

      board.addChoice(30, 6);
      // Label 34 when the current player started the trade, otherwise 142.
      board.addChoice(GameCanvas.currentPlayer == GameCanvas.tradeInitiator?34:142, 10);
      if(4 == game.tradeOffers[64] && GameCanvas.tradeInitiator.projectedFunds() < GameCanvas.tradeInitiator.debt) {
         board.addChoice(189, 60);
      }

   }

   /**
    * Forces the next evaluateCondition call to recompute, which is needed because the cache key
    * ignores the player and square passed in.
    */
   public static void clearCache() {
      cacheKey = 0;
   }

   // Flags are recomputed for every cell only when the requested condition differs from the cached one.
   public static boolean evaluateCondition(Player2 player, Square square, int condition) {
      // The key holds only the condition, so a later query for another player with the same
      // condition returns the earlier player's flags until clearCache runs.
      if(cacheKey != condition) {
         for(int i = 0; i < 40; ++i) {
            Square cell = GameCanvas.getCell(i);
            boolean match = false;
            switch(condition) {
            case 1:
               match = cell.owner == player;
               break;
            case 2:
               // Condition 2 holds for a street when the player owns every member of its group,
               // mortgaged or not.
               if(cell.owner == player && cell.getType() == 9) {
                  // In this table each group lies within five consecutive squares starting at five
                  // times its number; group 1 spans 5 to 9 and holds 6, 8 and 9.
                  int first = 5 * cell.getGroup();
                  int end = first + 5;
                  int groupCount = 0;
                  int ownedCount = 0;

                  for(int j = first; j < end; ++j) {
                     if(GameCanvas.getCell(j).getGroup() == cell.getGroup()) {
                        ++groupCount;
                        if(GameCanvas.getCell(j).owner == player) {
                           ++ownedCount;
                        }
                     }
                  }

                  match = groupCount == ownedCount;
               }
               break;
            case 3:
               switch(cell.getType() & 255) {
               case 7:
               case 8:
               case 9:
                  match = true;
                  break;
               default:
                  break;
               }
               break;
            case 4:
               // Condition 4 needs the cell owned, no levels anywhere in its group, and no kind 1
               // entry for it on either side of the trade.
               if(cell.owner == player && cell.countGroupStat(0) == 0) {
                  int[] queue = GameCanvas.instance.tradeOffers;
                  match = true;

                  int j;
                  for(j = 0; queue[j] != 0; j += 2) {
                     if(queue[j] == 1 && queue[j + 1] == cell.findIndex()) {
                        match = false;
                        break;
                     }
                  }

                  if(match) {
                     for(j = 64; queue[j] != 0; j += 2) {
                        if(queue[j] == 1 && queue[j + 1] == cell.findIndex()) {
                           match = false;
                           break;
                        }
                     }
                  }
               }
               break;
            case 5:
               if(cell.owner == player) {
                  int[] queue = GameCanvas.instance.tradeOffers;

                  int j;
                  // Condition 5 checks only the side the board currently shows, slots from 0 or
                  // from 64.
                  for(j = GameCanvas.board.isLeftSide()?0:64; queue[j] != 0; j += 2) {
                     if(queue[j] == 1 && queue[j + 1] == cell.findIndex()) {
                        match = true;
                        break;
                     }
                  }
               }
               break;
            case 6:
               match = cell.owner == player && cell.mortgaged;
            }

            // Every square's flag is rewritten, false included, so flags from an earlier condition
            // never linger.
            cell.matched = match;
         }

         cacheKey = condition;
      }

      return square.matched;
   }
}
