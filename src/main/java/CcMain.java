/*
 * Runs the MIDlet lifecycle and offers static services to the game. It word-wraps message text
 * into BoardView's line array, saves and loads the game and a sound preference as records in the
 * store "M", and reads named assets from a resource pack held in memory. wrapText fills
 * textBuffer, wordStarts and wordWidths, then groups the words into lines of 24 pixels each. Save
 * and load share the static stream fields and must handle fields in exactly the same order. The
 * constructor selects pack 0 so readAsset has a table to search, and a name missing from it falls
 * back to a plain jar resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class CcMain extends MIDlet
{
	// Application version
	public static String appVersion;

	// Persisted preference flag
	public static boolean soundEnabled = true;

	// MIDlet instance reference
	public static CcMain instance = null;

	// Game canvas instance
	public static GameCanvas engine = null;

	// Character buffer for text layout
	public static char[] textBuffer;

	// Word width and offset arrays for text layout
	public static int[] wordWidths;
	public static int[] wordStarts;

	// Record store I/O streams for save/load
	public static ByteArrayOutputStream saveBuffer;
	/**
	 * Set up again by saveState and saveFlag before each write; loadBuffer and loadInput are
	 * likewise rebuilt by each load.
	 */
	public static DataOutputStream saveOutput;
	public static ByteArrayInputStream loadBuffer;
	public static DataInputStream loadInput;
	public static RecordStore recordStore;
	/**
	 * Record ids inside store "M". saveState and saveFlag replace these with the id from addRecord
	 * when setRecord fails.
	 */
	public static int recordId = 2;
	public static int flagRecordId = 1;

	// Resource pack paths
	public static final String[] pakPaths =
	{
		new StringBuffer(String.valueOf('/')).append('0').append('.').append('p').append('a').append('k').toString()
	};
	private static String currentPak = "";
	private static DataInputStream pakInput;
	private static String[] pakNames;
	private static String currentEntry = "";
	/**
	 * Absolute byte positions in pakData, already shifted by the header size, parallel to pakNames
	 * and entrySizes.
	 */
	private static int[] entryOffsets;
	private static int[] entrySizes;
	/**
	 * Offset in pakData where pakInput currently sits; readAsset uses it to decide whether to skip
	 * forward or reopen.
	 */
	private static int pakPosition;
	private static byte[] pakData;
	/**
	 * One cached byte array per pack path, so reselecting a pack never reads the jar resource
	 * twice.
	 */
	private static byte[][] pakCache = new byte[pakPaths.length][];

	// Constructor
	public CcMain()
	{
		// These capacities bound wrapText: at most 512 stored characters and fewer than 128 word
		// boundaries per message.
		textBuffer = new char[512];
		wordWidths = new int[128];
		wordStarts = new int[128];
		appVersion = getAppProperty("MIDlet-Version");
		instance = this;
		selectPak(0);
		LanguageLoader.loadLanguage();
	}

	// Lifecycle methods
	public void startApp()
	{
		// loadFlag fails on a first run or after the store is lost, and saveFlag then stores the
		// default preference.
		if (!loadFlag())
		{
			saveFlag();
		}

		// A resume after pauseApp calls startApp again; the null check keeps the existing canvas
		// instead of restarting the game.
		if (engine == null)
		{
			engine = new GameCanvas();
			engine.startGame(this);
		}
	}

	public void destroyApp(boolean unconditional)
	{
		engine = null;
		textBuffer = null;
		wordWidths = null;
		wordStarts = null;
	}

	public void pauseApp()
	{
		if (engine != null)
		{
			// Only sets the flag; the canvas decides what a pause means.
			engine.paused = true;
		}
	}

	// Application exit
	public static void quit()
	{
		try
		{
			// Any exception, including one from a null instance on a repeated call, is swallowed,
			// so quit can be called more than once.
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		}
		catch (Exception e)
		{
		}
	}

	// Text layout methods
	public static int layoutTextById(int messageId)
	{
		BoardView board = GameCanvas.board;
		// Message id -105 shows message 105 after clearing the square cache and pulling
		// boardOffset back so it does not exceed the current player's last page offset.
		if (messageId == -105)
		{
			messageId = 105;
			Square.clearCache();
			board.boardOffset = Math.min(board.boardOffset, BoardView.lastPageOffset(GameCanvas.currentPlayer, 6));
		}
		return layoutText(LanguageLoader.messages[messageId]);
	}

	public static int layoutText(String input)
	{
		BoardView board = GameCanvas.board;
		// 152: the wrap counts 3 pixels a space, the font's are wider, and drawDialog clips the
		// lines at 159 pixels.
		int wrappedHeight = wrapText(152, input);
		// listHeight is the wrapped height beyond the 135 pixel view of drawDialog, plus 2, so it is
		// negative when the text fits.
		board.listHeight = wrappedHeight - 135 + 2;
		board.listScroll = 0;
		BoardView.repaintBoard = true;
		return wrappedHeight;
	}

	public static int wrapText(int maxWidth, String source)
	{
		// Wraps source into board.textLines and returns the height at 24 pixels a line; maxWidth
		// minus 8 is the usable width, and each word is charged its width plus 3 for the gap.
		int totalHeight = 0;
		BoardView board = GameCanvas.board;
		board.lineCount = 0;

		// Clears all 50 line slots because the append below treats a non-null slot as a line
		// already under construction.
		for (int i = 0; i < 50; i++)
		{
			board.textLines[i] = null;
		}

		char[] chars = source.toCharArray();
		int placedChars = 0;
		int wordIndex = 0;
		int length = source.length();
		Font font = BoardView.plainFont;
		wordStarts[0] = 0;

		for (int index = 0; index < length; index++)
		{
			switch (chars[index])
			{
			case '%':
				if (index < length - 1)
				{
					// %1..%9 and %a..%z insert a message argument
					if (chars[++index] >= '1' && chars[index] <= '9' || chars[index] >= 'a' && chars[index] <= 'z')
					{
						// Digits map to argument slots 0 to 8 and letters to 9 upward: 'a' gives
						// 97 - 49 = 48, and 48 - 39 = 9; 'z' gives 34.
						int argIndex = chars[index] - '1';
						if (argIndex > 8)
						{
							argIndex -= 39;
						}

						String arg = GameCanvas.messageArgs[argIndex];
						int argLength = arg.length();
						char[] argChars = arg.toCharArray();

						for (int aIdx = 0; aIdx < argLength; aIdx++)
						{
							switch (argChars[aIdx])
							{
							// A space inside an argument ends a word just like a space in the
							// message, so arguments wrap word by word.
							case ' ':
								wordWidths[wordIndex] = font.charsWidth(textBuffer, wordStarts[wordIndex], placedChars - wordStarts[wordIndex]);
								wordStarts[++wordIndex] = placedChars;
								break;

							default:
								textBuffer[placedChars++] = argChars[aIdx];
							}
						}
					}
					else
					{
						// The character after '%' is not an argument code, so index steps back and
						// the '%' is stored as itself; the loop then handles that next character
						// normally.
						--index;
						textBuffer[placedChars++] = chars[index];
					}
				}
				else
				{
					textBuffer[placedChars++] = chars[index];
				}
				break;

			// '#' forces a line break. It closes the current word, then becomes a one-character
			// word of width 0 and falls through to store itself; the word after it starts one slot
			// later.
			case '#':
				wordWidths[wordIndex] = font.charsWidth(textBuffer, wordStarts[wordIndex], placedChars - wordStarts[wordIndex]);
				wordStarts[++wordIndex] = placedChars;
				wordWidths[wordIndex] = 0;
				wordStarts[++wordIndex] = placedChars + 1;

			default:
				textBuffer[placedChars++] = chars[index];
				break;

			// A space ends a word without being stored; wordStarts marks word starts and
			// wordWidths the pixel width of each word in textBuffer.
			case ' ':
				wordWidths[wordIndex] = font.charsWidth(textBuffer, wordStarts[wordIndex], placedChars - wordStarts[wordIndex]);
				wordStarts[++wordIndex] = placedChars;
			}
		}

		// Closes the last word so wordStarts[wordIndex] always bounds it; the wrap loop below
		// reads wordStarts[j + 1] for every word.
		wordWidths[wordIndex] = font.charsWidth(textBuffer, wordStarts[wordIndex], placedChars - wordStarts[wordIndex]);
		wordStarts[++wordIndex] = placedChars;
		int start = 0;
		int accumulatedWidth = 0;

		for (int i = 0; i <= wordIndex; i++)
		{
			// Example with maxWidth 152, so the limit is 144, and word widths 40, 50, 60: 43 and
			// 96 fit, and 96 + 3 + 60 = 159 does not. Words 0 and 1 form a line, and word 2 starts
			// the next one with accumulatedWidth 60.
			if (i < wordIndex && accumulatedWidth + 3 + wordWidths[i] < maxWidth - 8 && textBuffer[wordStarts[i]] != '#')
			{
				accumulatedWidth += wordWidths[i] + 3;
			}
			else
			{
				// Flushes the pending words start..i-1 into the current line, joining them with
				// single spaces and skipping the '#' marker word.
				for (int j = start; j < i; j++)
				{
					switch (textBuffer[wordStarts[j]])
					{
					default:
						if (board.textLines[board.lineCount] == null)
						{
							board.textLines[board.lineCount] = new String(textBuffer, wordStarts[j], wordStarts[j + 1] - wordStarts[j]);
						}
						else
						{
							StringBuffer lineBuf = new StringBuffer();
							board.textLines[board.lineCount] = lineBuf.append(board.textLines[board.lineCount]).append(" ").append(new String(textBuffer, wordStarts[j], wordStarts[j + 1] - wordStarts[j])).toString();
						}
						break;

					case '#':
						break;
					}
				}

				// A '#' break on an empty line still counts as a blank line; the final flush at i
				// == wordIndex adds a line only if it holds words.
				if (board.textLines[board.lineCount] != null || i < wordIndex)
				{
					totalHeight += 24;
					++board.lineCount;
				}

				accumulatedWidth = wordWidths[i];
				start = i;
			}
		}

		BoardView.repaintMessage = true;
		return totalHeight;
	}

	// Record store management
	public static boolean recordExists()
	{
		boolean exists = false;

		try
		{
			// Opens without creating, so a missing store throws and leaves exists false; getRecord
			// throws the same way when the save record is absent.
			recordStore = RecordStore.openRecordStore(new StringBuffer().append('M').toString(), false);
			recordStore.getRecord(recordId);
			exists = true;
		}
		catch (Exception e)
		{
		}

		closeStore();
		recordStore = null;
		return exists;
	}

	// Closes the store, ignoring a store that is not open.
	private static void closeStore()
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// Save/load serialization methods
	public static void writeEntryRef(Player2 entry) throws Exception
	{
		int index;
		// Stores a player as its index in players; a player not found among the first 8 is
		// written as 8, which readEntryRef turns back into null.
		for (index = 0; index < 8 && GameCanvas.players[index] != entry; index++)
		{
		}

		saveOutput.writeInt(index);
	}

	public static void writeEntry(Player2 entry) throws Exception
	{
		if (entry == null)
		{
			// Flag byte 8 marks an empty slot; otherwise bits 1, 2 and 4 hold bankrupt, inJail
			// and isLocal, so real entries never equal 8.
			saveOutput.writeByte(8);
		}
		else
		{
			saveOutput.writeByte((entry.bankrupt ? 1 : 0) + (entry.inJail ? 2 : 0) + (entry.isLocal() ? 4 : 0));
			saveOutput.writeUTF(entry.name);
			saveOutput.writeInt(entry.level);
			saveOutput.writeInt(entry.ownedInGroup);
			saveOutput.writeInt(entry.position);
			saveOutput.writeInt(entry.attempts);
			saveOutput.writeInt(entry.heading);
			saveOutput.writeInt(entry.debt);
			saveOutput.writeInt(entry.budget);
		}
	}

	public static void writeEntries(Player2[] entries) throws Exception
	{
		for (int i = 0; i < entries.length; i++)
		{
			writeEntry(entries[i]);
		}
	}

	public static void writeDescriptors(Square[] squares) throws Exception
	{
		for (int i = 0; i < squares.length; i++)
		{
			// Each square is written as owner reference, building count and mortgage byte, the
			// order readDescriptors expects.
			writeEntryRef(squares[i].owner);
			saveOutput.writeInt(squares[i].buildings);
			saveOutput.writeByte(squares[i].mortgaged ? 1 : 0);
		}
	}

	public static void writeMapping(MoveDeck deck) throws Exception
	{
		int index;
		// Records the first of the eight players that the deck reports as its target, then the
		// deck order; readMapping reads both back.
		for (index = 0; index < 8 && !deck.isTarget(GameCanvas.players[index]); index++)
		{
		}

		saveOutput.writeInt(index);

		for (int i = 0; i < deck.order.length; i++)
		{
			saveOutput.writeInt(deck.order[i]);
		}
	}

	// Full game state save/load
	public static void saveState(GameCanvas canvas)
	{
		try
		{
			// Any code that also synchronizes on the canvas cannot change the state while it is
			// being serialized.
			synchronized (canvas)
			{
				saveBuffer = new ByteArrayOutputStream();
				saveOutput = new DataOutputStream(saveBuffer);
				// Players are written first because every later player reference is stored as an
				// index into this array.
				writeEntries(GameCanvas.players);
				saveOutput.writeInt(canvas.currentIndex);
				saveOutput.writeInt(canvas.roundCount);
				saveOutput.writeInt(GameCanvas.currentState);
				saveOutput.writeByte(canvas.gameMode);
				saveOutput.writeByte(canvas.subMode);
				saveOutput.writeByte(canvas.selectedOffset);
				saveOutput.writeByte(canvas.doublesCount);
				saveOutput.writeByte(canvas.playerCount);
				// Flag byte; the bit order must match the unpacking in loadState.
				saveOutput.writeByte(GameCanvas.repaintPending ? 2 : 0);
				writeMapping(GameCanvas.leftDeck);
				writeMapping(GameCanvas.rightDeck);
				writeDescriptors(GameCanvas.squares);
				writeEntryRef(GameCanvas.currentPlayer);
				saveOutput.writeLong(canvas.timeLeft);
				saveOutput.close();
				saveBuffer.close();
				byte[] data = saveBuffer.toByteArray();
				recordStore = RecordStore.openRecordStore("M", true);

				try
				{
					// setRecord throws when the record does not exist yet, for example after
					// deleteSave, and the record is then added and its new id kept.
					recordStore.setRecord(recordId, data, 0, data.length);
				}
				catch (Exception ex)
				{
					recordId = recordStore.addRecord(data, 0, data.length);
				}

				recordStore.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static Player2 readEntryRef() throws Exception
	{
		int refIndex = loadInput.readInt();
		Player2 result = null;

		if (refIndex != 8)
		{
			// An index from 0 to 7 is looked up in the current players array, so it must be read
			// after readEntries has refilled that array.
			result = GameCanvas.players[refIndex];
		}

		return result;
	}

	public static Player2 readEntry(Player2 fallback) throws Exception
	{
		byte flags = loadInput.readByte();
		Player2 entry;

		if (flags == 8)
		{
			entry = null;
		}
		else
		{
			// The second int is what writeEntry stored from level and is passed to the
			// constructor. The third argument is true exactly when bit 4 is clear; for example,
			// flags 5 gives a bankrupt, not jailed entry with false.
			String name = loadInput.readUTF();
			int type = loadInput.readInt();
			entry = new Player2(name, type, (flags & 4) == 0);
			entry.bankrupt = (flags & 1) != 0;
			entry.inJail = (flags & 2) != 0;
			entry.ownedInGroup = loadInput.readInt();
			entry.position = loadInput.readInt();
			entry.attempts = loadInput.readInt();
			entry.heading = loadInput.readInt();
			// The stored heading is read to keep the stream aligned, then replaced by the offset
			// computed from the restored position.
			entry.heading = GameCanvas.cellPixelOffset(entry.position);
			entry.debt = loadInput.readInt();
			entry.budget = loadInput.readInt();
		}

		return entry;
	}

	public static void readEntries(Player2[] entries) throws Exception
	{
		for (int i = 0; i < entries.length; i++)
		{
			entries[i] = readEntry(entries[i]);
		}
	}

	public static void readDescriptors(Square[] squares) throws Exception
	{
		for (int i = 0; i < squares.length; i++)
		{
			squares[i].owner = readEntryRef();
			squares[i].buildings = loadInput.readInt();
			squares[i].mortgaged = loadInput.readByte() != 0;
		}
	}

	public static void readMapping(MoveDeck deck) throws Exception
	{
		int refIndex = loadInput.readInt();
		// Index 8 is the "no player" marker written by writeMapping when no player holds the card.
		deck.target = refIndex == 8 ? null : GameCanvas.players[refIndex];

		for (int i = 0; i < deck.order.length; i++)
		{
			deck.order[i] = loadInput.readInt();
		}
	}

	public static void loadState(GameCanvas canvas)
	{
		try
		{
			recordStore = RecordStore.openRecordStore("M", false);
			byte[] data = recordStore.getRecord(recordId);
			loadBuffer = new ByteArrayInputStream(data);
			loadInput = new DataInputStream(loadBuffer);
			// Order mirrors saveState field for field; the players come first so that the deck
			// targets, square owners and currentPlayer below resolve to the newly created Player2
			// objects.
			readEntries(GameCanvas.players);
			canvas.currentIndex = loadInput.readInt();
			canvas.roundCount = loadInput.readInt();
			GameCanvas.currentState = loadInput.readInt();
			canvas.gameMode = loadInput.readByte();
			canvas.subMode = loadInput.readByte();
			canvas.selectedOffset = loadInput.readByte();
			canvas.doublesCount = loadInput.readByte();
			canvas.playerCount = loadInput.readByte();
			byte flags = loadInput.readByte();
			// Only bit 2 is used, matching the byte written by saveState.
			GameCanvas.repaintPending = (flags & 2) != 0;
			readMapping(GameCanvas.leftDeck);
			readMapping(GameCanvas.rightDeck);
			readDescriptors(GameCanvas.squares);
			GameCanvas.currentPlayer = readEntryRef();
			canvas.timeLeft = loadInput.readLong();
			loadInput.close();
			loadInput = null;
			loadBuffer.close();
			loadBuffer = null;
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			// A missing record or short data skips the close above; an open store could not be deleted.
			closeStore();
		}
	}

	public static void deleteSave()
	{
		try
		{
			if (recordExists())
			{
				// The whole store "M" is deleted, the preference flag record with it, so the flag is
				// written again at once: it takes record 1 again and the next save record 2.
				RecordStore.deleteRecordStore(new StringBuffer().append('M').toString());
				saveFlag();
			}
		}
		catch (Exception e)
		{
		}
	}

	// Preference flag save/load
	public static void saveFlag()
	{
		try
		{
			saveBuffer = new ByteArrayOutputStream();
			saveOutput = new DataOutputStream(saveBuffer);
			// The record holds a single boolean, the sound preference.
			saveOutput.writeBoolean(soundEnabled);
			saveOutput.close();
			saveBuffer.close();
			byte[] data = saveBuffer.toByteArray();
			recordStore = RecordStore.openRecordStore("M", true);

			try
			{
				recordStore.setRecord(flagRecordId, data, 0, data.length);
			}
			catch (Exception ex)
			{
				flagRecordId = recordStore.addRecord(data, 0, data.length);
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static boolean loadFlag()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("M", false);
			// Returns false when the store or the flag record is missing, or its data is empty,
			// leaving soundEnabled unchanged.
			byte[] data = recordStore.getRecord(flagRecordId);
			loadBuffer = new ByteArrayInputStream(data);
			loadInput = new DataInputStream(loadBuffer);
			soundEnabled = loadInput.readBoolean();
			loadInput.close();
			loadInput = null;
			loadBuffer.close();
			loadBuffer = null;
			recordStore.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			closeStore();
			return false;
		}
	}

	// Resource pack access
	public static byte[] readAsset(String filename)
	{
		// Drops the first character of filename, so names are passed with a leading '/' while pack
		// names have none.
		currentEntry = filename.substring(1);

		try
		{
			for (int index = 0; index < pakNames.length; index++)
			{
				if (currentEntry.equals(pakNames[index]))
				{
					// pakInput only reads forward. If it is closed or already past the entry, a
					// new stream over pakData is opened at the entry offset; otherwise it skips
					// ahead. For example, after reading an entry at 100 of size 50, pakPosition is
					// 150, and a later entry at 300 costs a skip of 150.
					if (pakInput == null || pakPosition > entryOffsets[index])
					{
						// false keeps the name and offset tables, since only the stream is
						// replaced.
						releasePak(false);
						pakInput = new DataInputStream(new ByteArrayInputStream(pakData));
						pakInput.skipBytes(entryOffsets[index]);
					}
					else if (pakPosition <= entryOffsets[index])
					{
						pakInput.skip(entryOffsets[index] - pakPosition);
					}

					byte[] buffer = new byte[entrySizes[index]];
					pakInput.readFully(buffer);
					pakPosition = entryOffsets[index] + entrySizes[index];
					return buffer;
				}
			}
		}
		catch (Throwable e)
		{
		}

		// Reached when the name is not in the pack or reading it failed; the plain jar resource is
		// tried instead.
		return readResourceBytes(currentEntry);
	}

	public static void releasePak(boolean reset)
	{
		if (pakInput != null)
		{
			// true also forgets the current pack and its table, so the next selectPak reloads the
			// header.
			if (reset)
			{
				currentPak = "";
				pakNames = null;
				entryOffsets = null;
				entrySizes = null;
			}

			try
			{
				pakInput.close();
				pakInput = null;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			System.gc();
		}
	}

	public static void selectPak(int index)
	{
		String path = pakPaths[index];

		// Selecting the pack already in use does nothing.
		if (!currentPak.equals(path))
		{
			try
			{
				releasePak(true);
				currentPak = path;
				pakData = pakCache[index];

				if (pakData == null)
				{
					pakData = pakCache[index] = readResourceBytes(currentPak);
				}

				pakInput = new DataInputStream(new ByteArrayInputStream(pakData));
				// Header layout: a short header size, a short entry count, then each entry's UTF
				// name, int offset and int size. The offsets count from the end of the header.
				short headerSize = pakInput.readShort();
				pakNames = new String[pakInput.readShort()];
				entryOffsets = new int[pakNames.length];
				entrySizes = new int[pakNames.length];

				for (int i = 0; i < pakNames.length; i++)
				{
					pakNames[i] = pakInput.readUTF();
					entryOffsets[i] = pakInput.readInt() + headerSize;
					entrySizes[i] = pakInput.readInt();
				}

				// Assumes the table occupies exactly headerSize bytes, so the stream now sits
				// where entry offsets begin.
				pakPosition = headerSize;
			}
			catch (Throwable e)
			{
			}
		}
	}

	// Image loading
	public static final Image loadImage(String filename)
	{
		try
		{
			byte[] data = readAsset(filename);
			// Returns null if the asset cannot be read or the bytes do not decode as an image.
			return Image.createImage(data, 0, data.length);
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	// Resource I/O helpers
	public static final InputStream openResource(String path)
	{
		// getResourceAsStream returns null for a missing path; readResourceBytes catches the
		// resulting exception.
		return instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
	}

	public static final InputStream byteStream(byte[] data)
	{
		return new ByteArrayInputStream(data);
	}

	public static final byte[] readResourceBytes(String path)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = openResource(path);
			int ch;

			// Copies one byte at a time until end of stream and returns null on any failure,
			// including a missing resource.
			while ((ch = in.read()) != -1)
			{
				out.write(ch);
			}

			in.close();
			return out.toByteArray();
		}
		catch (Throwable e)
		{
			return null;
		}
	}
}
