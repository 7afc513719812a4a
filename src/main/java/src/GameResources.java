/*
 * Holds the game's shared state and its utility code in one static class. It covers screen
 * metrics, language strings read from the /LANG resource, and bitmap fonts whose PNG sheets can be
 * recoloured by palette swap. It also draws text (anchored, animated, word-wrapped and scrolled),
 * saves progress and high scores in a record store, queues sound playback, and provides integer
 * trigonometry and square roots. init must run first, because readPng loads resources through the
 * stored canvas. loadStep then loads records before the language, so a saved language choice is
 * applied. The wrap cache, the clip and the font selection are static state shared by every text
 * call.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameResources {	
	public static boolean paused = false;
	
	public static String logoAPath = "/LOGO.png";
	public static String logoBPath = "/LOGB.png";
	public static String logoCPath = "/LOGC.png";
	public static String backLabel = "BACK";
	public static String deskLabel = "DESK";
	
	public static int mode = 0;
	
	public static GameCanvas canvas; // the game canvas, also used to load resources
	public static int screenWidth, screenHeight, centerX, centerY;
	public static int canvasWidth, canvasHeight;
	
	public static int titleX, panelInset, panelLeft, titlePromptOffset;
	public static int hudMargin; // gap between the HUD and the screen edge
	public static boolean bonusHintShown; // the chapter bonus hint (47) has been shown once
	
	// link prompt of the menu: the question shown over it while pending
	public static boolean promptPending;
	/**
	 * Single-element array; nothing in this class reads or writes it beyond the allocation.
	 */
	public static String[] promptLines = new String[1];
	
	public static int headerHeight;
	public static int lineHeight;
	
	public static boolean allCollected, hasProgress;
	public static boolean introSeen = false;
	public static boolean gameCompleted;
	
	public static int saveSlot;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean needsReset;
	
	public static int score = 0;
	public static int selectedLang = 0;
	public static int difficulty = 0;
	public static int gameMode = 0;
	public static int savedLives = 0;
	public static int currentLevel = 0;
	
	public static int savedLanguage = -1;
	public static int highestLevel;
	public static int checkpoint;
	public static int saveCount;

	public static String statusText;
	
	/**
	 * Five rows of {name, score as a decimal string}, best first; insertScore and serializeData
	 * parse the second column back to an int.
	 */
	public static String[][] highScores = new String[5][2];
	/**
	 * Three save slots of seven ints each, created by syncRecords; the defaults set element 0 to
	 * -1 and the rest to 0.
	 */
	public static int[][] saveSlots = new int[][] {null, null, null};
	
	// ****************
	// LANGUAGE ENGINE
	// ****************
	public static int langCount;
	/**
	 * Set by loadLanguage: langOffset is the absolute file offset of the chosen language's data,
	 * strCount the number of plain strings, totalCount the number of keyed entries.
	 */
	private static int langOffset, strCount, totalCount;
	private static int[] strIndexOffsets;
	private static byte[][] strIndexKeys;
	private static String[] strLanguage;
	private static int strIndexPos;
	private static String strIndexValue;
	
	/**
	 * Stores the canvas and derives the screen centre by halving with a shift, so a 240x320 screen
	 * gives centre 120,160; it also seeds randomSeed from the clock and advances it once with the
	 * linear congruential constants.
	 */
	public static final void init(GameCanvas pointer)
	{
		canvas = pointer;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		randomSeed = System.currentTimeMillis();
		randomSeed = 1664525L * randomSeed + 1013904223L;	// advance the generator once
	}
	
	/**
	 * Runs one stage of start-up loading; step values other than 2, 3, 4, 5, 6 and 10 do nothing.
	 * Step 4 reads the record store before step 6 loads the language, so the selectedLang restored
	 * from storage is the one used. A missing command image is ignored and leaves
	 * GameCanvas.commandImage unchanged.
	 */
	public static final void loadStep(int step)
	{
		if (step == 2) loadFont(menuFont);
		else if (step == 3) {
			try { GameCanvas.commandImage = (Image.createImage("/CMND.png")); }
			catch (IOException v) { }
		}
		else if (step == 4) syncRecords(false);
		else if (step == 5) SpriteSheet.loadIndex();
		else if (step == 6) loadLanguage(selectedLang);
		else if (step == 10) loadFont(0);
	}
	
	// cosine of an angle in degrees, scaled to 1024
	public static final int getCos(int angle)
	{
		// The result comes from a quarter-wave table with 2-degree steps. Example: angle 60 gives
		// i=150, i1=30 and returns sinTable[45-30]=sinTable[15]=512. Angle 0 gives i=90, i1=0 and
		// returns sinTable[45]=1024. The angle must be at least -90 so that i stays non-negative.
		int i = (angle + 90) % 360;
		// Halving maps the 0..89 degree position within a quadrant onto table indices 0..44.
		int i1 = (i % 90) >> 1;
		if (i < 90) return sinTable[i1];
		else if (i < 180) return sinTable[45 - i1];
		else if (i < 270) return -sinTable[i1];
		else return -sinTable[45 - i1];
	}
	
	/**
	 * Parses /LANG: one byte holding the language count, one int offset per language, an unsigned
	 * short string count, a one-byte length-size flag and an unsigned short key count plus one. It
	 * then skips to the chosen language, where it reads the strings, the key offsets and the key
	 * byte arrays. A negative lang falls back to savedLanguage, and any value still out of range
	 * becomes 0. Any failure returns silently, possibly leaving the tables null or partly filled.
	 */
	public static final synchronized void loadLanguage(int lang) {
		InputStream stream;
		DataInputStream file;
		int offset;
		try	{
			stream = (new StringBuffer().getClass().getResourceAsStream("/LANG"));
			file = (new DataInputStream(stream));
			langCount = file.readUnsignedByte();
						
			// read in language offsets by line
			if (lang < 0) {	// lang value is invalid, use an alternative variable
				if (savedLanguage >= 0) {
					lang = savedLanguage;
				}
			}
			if (lang < 0 || lang >= langCount) lang = 0;
			for (int i=0; i<langCount; i++)
			{
				offset = file.readInt();
				if (i == lang) langOffset = offset;
			}
			
			strIndexOffsets = null;
			strLanguage = null;
			strIndexKeys = null;
			
			strCount = file.readUnsignedShort();
			int strSize = file.readUnsignedByte(); // 1: string lengths are bytes, otherwise shorts
			totalCount = file.readUnsignedShort() - 1;
			strIndexKeys = new byte[totalCount + 1][];
			strIndexOffsets = new int[totalCount + 1];
			strLanguage = new String[strCount];
			strIndexPos = -1;
			
			// The header just read is 1 + 4*langCount + 2 + 1 + 2 bytes, so the skip lands on the
			// absolute offset; with 3 languages the header is 18 bytes and an offset of 100 skips
			// 82.
			int sizeOfHeader = (langCount * 4) + 6;
			file.skipBytes(langOffset - sizeOfHeader);

			int length;
			for (int i=0; i<strCount; i++)
			{
				if (strSize == 1) length = file.readUnsignedByte();
				else length = file.readUnsignedShort();
				
				byte b[] = new byte[length];
				file.readFully(b);
				strLanguage[i] = new String(b, "ISO-8859-1");
			}
			
			for (int i=0; i<totalCount; i++) {
				strIndexOffsets[i] = file.readInt();
			}
			
			for (int i=0; i<totalCount; i++) {
				length = file.readUnsignedShort();
				strIndexKeys[i] = new byte[length];
				file.readFully(strIndexKeys[i]);
			}
			file.close();
		}
		catch (Throwable v) {
			return;
		}
	}
	
	/**
	 * Indices below strCount index the plain string table directly; higher indices map to keyed
	 * entries, so with strCount 200 an index of 205 returns keyed entry 5.
	 */
	public static final String getString(int index)
	{
		// indices past the string table come from the keyed entries
		if (index >= strCount)
		{
			if (strIndexPos == index) return strIndexValue;
			
			try {
				// Decoded again from the stored bytes on each call; an index past the keyed
				// entries throws inside the try and yields null.
				strIndexValue = new String(strIndexKeys[index - strCount], "ISO-8859-1");
				return strIndexValue;
			}
			catch (Exception v) { }
			return null;
		}
		else return strLanguage[index];
	}
	
	/**
	 * Returns one raw PNG byte array per name; a null name leaves a null slot in the same
	 * position.
	 */
	public static final byte[][] loadPngImages(String[] names)
	throws IOException
	{
		if (names == null) return null;

		// load raw png data
		byte[][] data = new byte[names.length][];
		for (int i=0; i<names.length; i++)
			if (names[i] != null)
				data[i] = readPng(names[i]);
		return data;
	}
	
	/**
	 * Copies a resource named "/" + name + ".png" one byte at a time. A RuntimeException,
	 * including the one thrown when the resource is absent, ends the copy and returns whatever was
	 * read so far, possibly nothing.
	 */
	private static byte[] readPng(String name) throws IOException {
		DataInputStream pngStream = new DataInputStream(
				canvas.getClass().getResourceAsStream("/" + name + ".png"));

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int ch;
			while ((ch = pngStream.read()) >= 0)
				baos.write(ch);
			pngStream.close();
		}
		catch (RuntimeException rte) { }
		return baos.toByteArray();
	}
	
	/**
	 * Palette 0 keeps the PNG's own palette (recolorPng receives -1), and palette n selects extra
	 * palette n-1. Any exception, such as an empty or malformed PNG, makes the result null.
	 */
	public static final Image loadRawImage(String name, int palette)
	{
		try {
			byte[] png = readPng(name);
			
			Image image = null;
			if (png != null) {
				png = recolorPng(png, palette - 1);
				image = Image.createImage(png, 0, png.length);
			}
			return image;
		}
		catch (Exception v) {
		}
		return null;
	}
	
	/**
	 * Walks the chunk list after the 8-byte signature and copies only IHDR, IDAT, tRNS, IEND and
	 * the selected palette chunk to the output. Every other chunk is dropped. The renaming writes
	 * into the caller's array, so the input bytes are changed in place.
	 */
	public static byte[] recolorPng(byte[] data, int palIndex) {
		// swaps the PLTE chunk for the extra palette chunk with the given index; a negative index keeps the original palette
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);	
		try {
			dos.write(data, 0, 8);	// PNG file format header
			int i = 8;
			int chunkSize;
			int chunkType;
			do {	// copy the wanted chunks
				// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC; i
				// points at the type after this line.
				chunkSize = readBigEndianInt(data, i); i += 4;
				chunkType = readBigEndianInt(data, i);
				// The selected extra palette is renamed to PLTE in place and written out with its
				// length, type, data and CRC, so it takes the original palette's place.
				if (chunkType == 0x6A41566F + palIndex && palIndex >= 0) {	// extra palette, renamed to PLTE
					data[i] = 0x50;
					data[i+1] = 0x4C;
					data[i+2] = 0x54;
					data[i+3] = 0x45;

					dos.write(data, i - 4, chunkSize + 12);	// ChunkSize + ChunkType + ChunkData + ChunkTrail
				}
				else if (chunkType == 0x504C5445) {	// PLTE
					// With a palette selected, the original PLTE is renamed and not copied, so
					// only one palette reaches the output.
					if (palIndex >= 0) {	// drop the original palette
						data[i] = 0x74;
						data[i+1] = 0x52;
						data[i+2] = 0x53;
						data[i+3] = 0x48;
					}
					else
						dos.write(data, i - 4, chunkSize + 12);
				} 
				else if (chunkType == 0x49484452		// IHDR
						|| chunkType == 0x49444154		// IDAT
						|| chunkType == 0x74524E53		// tRNS
						|| chunkType == 0x49454E44) {	// IEND
					dos.write(data, i - 4, chunkSize + 12);	// ChunkSize + ChunkType + ChunkData + ChunkTrail
				}
				// Advances past the data and its CRC to the next chunk's length field; the loop
				// ends after IEND has been processed.
				i += chunkSize + 4;
				i += 4;
			} while (chunkType != 0x49454E44);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return baos.toByteArray();
	}
	
	private static byte[] scratchBytes = new byte[4];
	/**
	 * Reads four bytes as a big-endian int, undoing sign extension for each byte, so 00 00 00 0D
	 * gives 13. It reuses one static scratch buffer.
	 */
	private static int readBigEndianInt(byte[] data, int index) {
		System.arraycopy(data, index, scratchBytes, 0, 4);
		
		int nReadInt = 0;
		for (int i=0; i<4; i++)
			nReadInt |= (scratchBytes[i] < 0 ? 256 + scratchBytes[i] : scratchBytes[i]) << (8 * (3 - i));
		return nReadInt;
	}

	/**
	 * Fills the canvasWidth by canvasHeight area; the clip is reset first so that an earlier text
	 * clip does not limit the fill.
	 */
	public static final void clearScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	// *****************
	// FONT ENGINE
	// *****************
	private static int animPhase, animX, animY;
	private static int animAccum = 0; // part of the font animation
	
	public static String[] promptLinks = new String[1];
	public static Image[] images = new Image[1];
	
	// width and height of 'A' in the current font
	public static int capWidth=9, capHeight=15;
	public static int fontStyle = 0;
	public static int menuFont = 1, defaultFontIndex = 1, currentFont=menuFont;

	// word wrap state
	private static String lastText;		// if the text is different, that means you need to wrap the lines again
	private static int lineCount, lineOffset;
	private static String[] wrappedLines = new String[150];
	private static StringBuffer lineBuffer = new StringBuffer();	// used for appending string characters for word wrapping
	private static StringBuffer wordBuffer = new StringBuffer();
	
	private static int[] fontSizes;
	private static short[][] glyphX, glyphY;
	private static byte[][] glyphWidths, glyphHeights;
	private static Image[][] glyphImages;		// glyphImages[fontIndex][imageIndex]
	
	/**
	 * Clamps only from above, to the last loaded font, and refreshes capWidth and capHeight from
	 * that font's 'A' glyph.
	 */
	public static void setFont(int fontIndex)
	{
		if (fontIndex >= fontCount) fontIndex = fontCount-1;
		currentFont = fontIndex;
		
		// set config
		capWidth = glyphWidths[currentFont]['A'];
		capHeight = glyphHeights[currentFont]['A'];
	}
	/**
	 * Loads the glyph sheet image and the .fnt table for one font. The .fnt data holds a count
	 * byte followed by five bytes per glyph: character code, sheet x, sheet y, width and height.
	 * Characters absent from the table keep zero width.
	 */
	private static void loadFont(int fontIndex)
	{
		int i;
		
	    InputStream stream;
		DataInputStream file;
		
		// initialize storage variables -------------------------------
		if (glyphImages == null) {
			// Per-font tables are allocated on the first call only and are shared by all later
			// loads.
			fontSizes = new int[fontCount];
			glyphX = new short[fontCount][];
			glyphY = new short[fontCount][];
			glyphWidths = new byte[fontCount][];
			glyphHeights = new byte[fontCount][];
			glyphImages = new Image[fontCount][imagesPerFont];
		}
		
		// load fonts ----------------------------------------------
		for (i=0; i<imagesPerFont; i++)
			glyphImages[fontIndex][i] = loadRawImage("FON" + fontIndex, i);
		
		try {
			// load character set
			stream = (new StringBuffer().getClass().getResourceAsStream("/FON" + fontIndex + ".fnt"));
			file = (new DataInputStream(stream));

			fontSizes[fontIndex] = file.readUnsignedByte();
			// Glyph tables have 255 entries indexed by character code, so text drawn with this
			// font must use codes 0..254.
			glyphX[fontIndex] = new short[0xFF];
			glyphY[fontIndex] = new short[0xFF];
			glyphWidths[fontIndex] = new byte[0xFF];
			glyphHeights[fontIndex] = new byte[0xFF];

			for (i=0; i<fontSizes[fontIndex]; i++) {
				int index = file.readUnsignedByte();
				glyphX[fontIndex][index] = (short)file.readUnsignedByte();
				glyphY[fontIndex][index] = (short)file.readUnsignedByte();
				glyphWidths[fontIndex][index] = (byte)file.readUnsignedByte();
				glyphHeights[fontIndex][index] = (byte)file.readUnsignedByte();
			}
			
			capWidth = glyphWidths[fontIndex]['A'];
			capHeight = glyphHeights[fontIndex]['A'];
			file.close();
		}
		catch (Exception inf) { 
		}
		
		// Font 0 sets the header height. Loading the menu font sets the line height and then
		// switches to the default font.
		if (fontIndex == 0) {
			headerHeight = glyphHeights[0]['A'];
		}
		else if (fontIndex == menuFont) {
			lineHeight = glyphHeights[menuFont]['A'];
			setFont(defaultFontIndex);
		}
	}
	/**
	 * Sums glyph widths of the current font with no spacing; if 'A' is 9 and 'B' is 8, "AB"
	 * measures 17.
	 */
	public static final int stringWidth(String msg) {
		byte[] widthTable = glyphWidths[currentFont];
		int size = 0;
		for (int i=msg.length()-1; i>=0; --i)
			size += widthTable[msg.charAt(i)];
		return size;
	}
	
	// BACKGROUND
	public static final void drawBackground(Graphics g, boolean inverted, int splitX, int y, int w, int h, int c1, int c2) {
		// fixed blue gradient in 4 pixel bands; the colour parameters are not used
		int q = h + 1;
		// Bands are 4 pixels tall and step from 0 to h+1, so the last band may reach past y+h.
		if (q > 0) {
			for (int i = 0; i <= q; i += 4) {
				g.setColor(((0 - i * 0 / q) & 0xFF) << 16
						| ((103 - i * -33 / q) & 0xFF) << 8
						| ((143 - i * -46 / q) & 0xFF));
				g.fillRect(0, y + i, w, 4);
			}
		}
	}
	
	/**
	 * Static, left-anchored or flag-anchored text with no extra character spacing; returns the x
	 * where drawing stopped.
	 */
	public static final int drawString(Graphics g, String str, int x, int y, int anchor) {
		return drawTextRun(g, str, x, y, anchor, false, 0);
	}
	
	public static final int drawStringAnimated(Graphics g, String str, int x, int y, int anchor, boolean wave) {
		// The animated text is always centred, and wave mode adds 3 pixels between characters and
		// a vertical wave.
		return drawTextRun(g, str, x, y, 1, wave, (wave ? 3 : 1));
	}
	
	/**
	 * Draws glyph by glyph from the current font's sheet. Anchor bit 1 centres the text and bit 2
	 * right-aligns it by walking from the last character backwards. Bit 4 clips inside the
	 * caller's clip instead of replacing it, and bit 8 lifts the text by capHeight. An empty
	 * string draws nothing and returns -1.
	 */
	private static int drawTextRun(Graphics g, String str, int x, int y, int anchor, boolean wave, int charSpace) {
		if (str.length() == 0) return -1;
		
		if (wave) {
			animX = animPhase;
		}

		// generic vars
		int i, index, dir;
		char c;
		byte w;
		
		Image fontImage = glyphImages[GameResources.currentFont][0];
		boolean unique = true;	// does every character use its own clip?
		index=0;
		dir=1;
		i = str.length();
		
		if (anchor > 0) {	// position string
			
			// Bit 4 makes each glyph intersect the existing clip and then restore it, so text
			// stays inside a clipped box.
			if ((anchor & 4) != 0) unique = false;
			if ((anchor & 1) != 0)
				x -= (stringWidth(str) >> 1) + ((i >> 1) * charSpace);
			else if ((anchor & 2) != 0) {
				// Right alignment starts with the last glyph placed so that it ends at x; for "AB"
				// at x 100 with 'B' 8 wide and no spacing, 'B' starts at 92.
				dir = 0;
				index = i - 1;
				x -= (glyphWidths[GameResources.currentFont][str.charAt(index)] + ((i >> 1) * charSpace));
			}
			if ((anchor & 8) != 0) y -=capHeight;	// capheight
		}
		
		for(;;) {	// draw
			c = str.charAt(index);
			w = glyphWidths[GameResources.currentFont][c];	// gets updated each time

			if (wave) {
				// vertical wave offset for each character
				animX = ((animX + ((capHeight / 10))) % (capHeight >> 1));		// advance
				animY = animX - (capHeight >> 2);
				animY *= (animY < 0 ? -1 : 1);						// abs
				if (animX < 0) animX = -animX;
				animY -= (capHeight >> 4);
			}
			else animY = 0;
			
			// Unique clipping replaces the clip for each glyph and leaves the clip set to the last
			// glyph's rectangle when the method returns.
			if (unique) {
				g.setClip(x, y - animY, w, glyphHeights[GameResources.currentFont][c]);
				g.drawImage(fontImage, x - glyphX[GameResources.currentFont][c], y - glyphY[GameResources.currentFont][c] - animY, 0);
			}
			else {	// clip inside the current clip, then restore it
				int lx = g.getClipX(), ly = g.getClipY();
				int lw = g.getClipWidth(), lh = g.getClipHeight();
				g.clipRect(x, y, w, glyphHeights[GameResources.currentFont][c]);
				g.drawImage(fontImage, x - glyphX[GameResources.currentFont][c], y - glyphY[GameResources.currentFont][c], 0);
				g.setClip(lx, ly, lw, lh);
			}
			
			// Left-to-right runs return x just past the last glyph; right-aligned runs return the
			// left edge of the first glyph.
			if (dir != 0)
			{
				x += w + charSpace;
				if (++index >= i) break;
			}
			else
			{
				if (--index < 0) break;
				c = str.charAt(index);
				x -= (glyphWidths[GameResources.currentFont][c] + charSpace);
			}
		}
		
		// The shared phase moves once per 100 accumulated units of GameCanvas.frameDelta, so every
		// waved string on screen advances together.
		if (wave) {
			animAccum+=GameCanvas.frameDelta;			// accumulate elapsed time
			if (animAccum > 100) {
				animAccum-=100;					// reset
				animPhase += ((capHeight / 10));		// advance
				animPhase %= (capHeight >> 1);
			}
		}		
		
		return x;
	}
	
	/**
	 * Splits text into wrappedLines for the current font and width; up to 150 lines fit. Words
	 * join the line only at a space, newline, comma, colon or the last character. A line is
	 * emitted on a newline, on overflow, or at the end, and an unfinished word waits in wordBuffer
	 * for the next line.
	 */
	private static void wrapText(String text, int width)
	{
		lineBuffer.delete(0, lineBuffer.length());
		wordBuffer.delete(0, wordBuffer.length());
		lastText = text;
		lineCount = 0;
		
		char c;
		byte w;
		// Measuring starts at one capital width, which acts as a margin inside width.
		int j = text.length()-1, cx = capWidth;	// start with the width of one capital letter
		for (int i=0; i<=j; i++)
		{
			c = text.charAt(i);
			w = glyphWidths[currentFont][c];
			
			if (c != '\n')
			{
				wordBuffer.append(c);
				cx += w;
				if (cx >= width && c == ' ') cx -= w;	// a space at the edge doesn't count
			}
			
			if (c == ' ' || c == '\n' || c == ',' || c == ':' || i == j)
			{	// words are moved to the line only at break characters
				lineBuffer.append(wordBuffer);
				wordBuffer.delete(0,wordBuffer.length());
			}
			
			if (c == '\n' || cx > width || i == j)
			{
				// The carried-over width estimates the unfinished word as its length times the
				// current glyph's width.
				cx = capWidth + (wordBuffer.length() * w);	// the unfinished word carries over
				wrappedLines[lineCount] =  lineBuffer.toString();
				lineCount++;
				lineBuffer.delete(0,lineBuffer.length());
			}
		}
	}
	
	/**
	 * Draws text wrapped to width, shifted so that the first line's top lands at the given y. The
	 * wrap is reused only when the same String object is passed again, so changing only the width
	 * keeps the old line breaks.
	 */
	public static final void drawWrappedText(Graphics g, String text, int x, int y, int width, int style)
	{ // re-format the text if it is different
		y -= capHeight;
		if (lastText != text) wrapText(text, width);
		
		// Height is one line more than the text and scroll equals the text height, so drawLines
		// starts at y + capHeight. With y 100 and capHeight 15, y becomes 85 and the first line is
		// drawn at 100. Bit 32 lifts the block by half its height.
		drawLines(g, text, x, y - ((style & 32) != 0 ? (lineCount * capHeight) >> 1 : 0), width, ((lineCount * capHeight) + capHeight), (lineCount * capHeight), (style | 64), capHeight);
	}
	
	// ***************
	// TEXT DISPLAY ENGINE
	// ***************
	public static final boolean drawMessage(Graphics g, String text, int x, int y, int width, int height, int scroll, int style)
	{
		// Returns true once scroll exceeds the box height plus the wrapped text height, so callers
		// can step scroll until the message is done.
		return drawLines(g, text, x, y, width, height, scroll, style, capHeight);
	}
	
	// lines starting with '<' draw a frame of the icon sprite
	private static SpriteSheet iconSprite = null;
	
	/**
	 * The sheet is kept until replaced; with none set, icon lines are skipped.
	 */
	public static void setIconSprite(SpriteSheet sprites) {
		iconSprite = sprites;
	}

	/**
	 * Draws the wrapped lines of text from y + height - scroll, one capHeight apart. Both callers
	 * pass the current capHeight, so the parameter and the field agree.
	 */
	private static boolean drawLines(Graphics g, String text, int x, int y, int width, int height, int scroll, int style, int capHeight)
	{
		if (lastText != text) wrapText(text, width);
		
		// A scroll of 2048 or more counts as finished without drawing.
		if (scroll >= 2048) return true;
		
		// Without bit 4 the clip becomes a full-width band of the box's height, and bit 1 moves x
		// to the box centre.
		if ((style & 4) == 0) g.setClip(0, y, screenWidth, height);
		else g.setClip(0, 0, screenWidth, screenHeight);
		
		if ((style & 4) == 0)
		{
			if ((style & 1) != 0)	// centre in the box
				x += (width >> 1);
			// Setting bit 4 makes drawString clip each glyph inside the band just set.
			style |= 4;
		}
		
		int scrolled = scroll - height;
		int endY = height + (y + GameResources.capHeight);
		int startY = y - GameResources.capHeight;
		int fullHeight = lineCount * GameResources.capHeight;
		int step = 0;
		
		// step advances on every row, including rows above startY - 36 that are not drawn, so
		// lines keep their position while scrolling.
		for (int printY = height + y - scroll; printY < endY; printY += capHeight)
		{
			if (printY >= startY - 36 && step < lineCount)
			{
				// Bit 32 overrides the scroll position and centres the whole block on the screen,
				// one line per step.
				if ((style & 32) != 0) printY = (screenHeight/2) - (fullHeight/2) + (GameResources.capHeight * step);	// centre vertically
				if (wrappedLines[step].length() > 0) {
					if (wrappedLines[step].charAt(0) != '<') {
						drawString(g, wrappedLines[step], x, printY, style);
					}
					else if (iconSprite != null) {
						// save the clip rect
						int lx = g.getClipX();
						int ly = g.getClipY();
						int lw = g.getClipWidth();
						int lh = g.getClipHeight();
						
						// The digit after '<' selects the frame as its code minus 49 plus 1, so
						// "<3" draws frame 3. The clip is saved and restored around the sprite
						// call.
						iconSprite.paintFrameClipped(g, x, printY, ((wrappedLines[step].charAt(1) - 49) + 1));

						g.setClip(lx, ly, lw, lh);
					}
				}
			}
			step++;
		}
		
		// Example: a box of height 60 holding 4 lines of 15 reports done once scroll reaches 120.
		if (scrolled >= fullHeight) return true;		// all text has scrolled past
		else return false;		// still scrolling
	}
	
	public static boolean cacheReady = false;
	
	/**
	 * Inserts at the first row whose score is strictly lower, so ties keep older entries ahead.
	 * Lower rows shift down and the fifth is dropped. Scores 5000 to 1000 with 3500 place it at
	 * row 2 and drop 1000. Rows have two columns, so scoreEntry must hold exactly one value.
	 * Returns false when the score beats none of the rows.
	 */
	public static boolean insertScore(String name, int[] scoreEntry) {
		for(int i = 0; i < 5; ++i) {
			if (scoreEntry[0] > Integer.parseInt(highScores[i][1])) {
				// shift scores...
				for(int x = 4; x > i; x--) {
					highScores[x][0] = highScores[x-1][0];
					highScores[x][1] = highScores[x-1][1];
				}
				highScores[i][0] = name;
				
				for (int x=0; x<scoreEntry.length; x++)
					highScores[i][1 + x]= Integer.toString(scoreEntry[x]);
				return true;
			}
		}
		return false;
	}
	
	private static String[] defaultNames = new String[] {"Tom", "Jerry", "Spike", "Butch", "Nibbles" };
	private static String[] defaultScores = new String[] {"5000", "4000", "3000", "2000", "1000" } ;
	
	/**
	 * With save true, writes the serialized state to record 1. Otherwise it reads record 1; if
	 * that fails, it resets progress, settings, scores and slots to defaults and stores them as a
	 * new record. Either way the loaded or default bytes are then parsed back into the fields.
	 */
	static void syncRecords(boolean save)
	{
		String name = "tomjerry_data";
		RecordStore mainRMS = null;
		byte[] rmsData = null;
		DataInputStream data = null;
		ByteArrayInputStream bios;
		
		if (save)
		{
			try {
				if ((rmsData = serializeData()) != null) {
					mainRMS = RecordStore.openRecordStore(name, true);
					mainRMS.setRecord(1, rmsData, 0, rmsData.length);
					mainRMS.closeRecordStore();
				}
			}
			catch (Throwable p) { }
			return;
		}
		
		try {
			mainRMS = RecordStore.openRecordStore(name, true);
			rmsData = mainRMS.getRecord(1);
		}
		catch (Throwable v) {
			// create default data....
			saveCount = highestLevel = 0;
			hasProgress = false;
			selectedLang = savedLanguage;
			vibrationEnabled = true;
			mode = 0;
			for(int i = 0; i < 5; ++i) {
				highScores[i][0] = new String(defaultNames[i]);
				highScores[i][1] = new String(defaultScores[i]);
			}
			int tx;
			for(int i = 0; i < 3; ++i) {
				saveSlots[i] = new int[7];
				saveSlots[i][0] = -1;
				for(tx=1; tx < 7; ++tx) saveSlots[i][tx] = 0;
			}
			
			currentLevel = gameMode = 0;
			difficulty = 1;
			score = checkpoint = savedLives = 0;
			allCollected = true; gameCompleted = false; saveSlot = -1;
			needsReset = true;
			
			// store the defaults
			rmsData = serializeData();
			// In a freshly created store the first added record gets ID 1, which setRecord and
			// getRecord later address.
			try {
				if (rmsData != null)
					mainRMS.addRecord(rmsData, 0, rmsData.length);
			}
			catch (Throwable w) { }
		}

		// close RMS
		try {mainRMS.closeRecordStore();}
		catch (Throwable v) { }
		
		// The defaults path parses its own freshly serialized bytes, so both paths end in the same
		// parsing code.
		bios = new ByteArrayInputStream(rmsData);
		data = new DataInputStream(bios);
		
		try
		{
			// The read order must match serializeData field for field. The highest level, the save
			// count, the flags, language and mode are single signed bytes, so values outside
			// -128..127 wrap.
			highestLevel = data.readByte();
			saveCount = data.readByte();
			hasProgress = (data.readByte() != 0);
			soundEnabled = (data.readByte() != 0);
			vibrationEnabled = (data.readByte() != 0);
			selectedLang = data.readByte();
			mode = data.readByte();
			for(int i = 0; i < 5; ++i) {
				byte b[] = new byte[data.readByte()];
				data.readFully(b);
				highScores[i][0] = new String(b);
				highScores[i][1] = Integer.toString(data.readInt());	// high score
			}
			for(int i = 0; i < 3; ++i) {
				saveSlots[i] = new int[7];
				for(int x = 0; x < 7; ++x) saveSlots[i][x] = data.readInt();
			}
		}
		catch (Throwable v) {
		}
	}
	
	/**
	 * Writes seven single bytes, then five entries of name length (one byte), name bytes and score
	 * int, then every slot's ints. Any failure, such as a score string that is not numeric,
	 * returns null.
	 */
	private static byte[] serializeData() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(o);
		try
		{
			data.writeByte((byte) highestLevel);
			data.writeByte((byte) saveCount);
			data.writeByte((byte) (hasProgress ? 1 : 0));
			data.writeByte((byte) (soundEnabled ? 1 : 0));
			data.writeByte((byte) (vibrationEnabled ? 1 : 0));
			data.writeByte((byte) selectedLang);
			data.writeByte((byte) mode);
			
			for(int i = 0; i < 5; ++i) {
				// Names use the platform default encoding and their byte length must fit in one
				// byte.
				byte[] name = highScores[i][0].getBytes();
				data.writeByte(name.length);
				data.write(name);
				data.writeInt(Integer.parseInt(highScores[i][1]));
			}
			for(int i = 0; i < 3; ++i)
				for(int x = 0; x < saveSlots[i].length; ++x) data.writeInt(saveSlots[i][x]);

		}
		catch (Throwable v) {
			return null;
		}
		return o.toByteArray();
	}
	
	// sound playback
	
	public static void queueSound(int index, boolean loop) {
		// Only records the request; playQueuedSound starts it later, and with sound off the
		// request is ignored.
		if (!soundEnabled) return;
		
		pendingSound = index;
		pendingLoop = loop;
	}
	
	/**
	 * Marks nothing playing so a queued sound is not held back by the 5-second rule.
	 */
	public static void stopSound() {
		currentSound = -1;
		if (soundPlayer != null)
			soundPlayer.stop();
	}
	
	/**
	 * Starts the pending sound by closing the previous clip and loading the new one into the same
	 * player. The request is cleared only when playback starts, so a request held back or out of
	 * the 0..7 range stays pending and is retried on later calls.
	 */
	public static void playQueuedSound() {
		if (pendingSound >= 0)
		{
			// while sound 1 plays, a new sound waits until 5 seconds have passed
			boolean play = true;
			int index = pendingSound;
			boolean loop = pendingLoop;
			
			// A request held back here stays pending and is retried once 5 seconds have passed.
			if (currentSound == 1 && (System.currentTimeMillis() - lastSoundTime) < 5000) 
			{
				play = false;
			}
			
			// play if applicable
			if (play)
			{
				if (soundEnabled) {
					currentSound = -1;
					String name;
					switch (index) {
						case 0: name = "MENU"; break;
						case 1: name = "LOGO"; break;
						case 2: name = "ING1"; break;
						case 3: name = "ING2"; break;
						case 4: name = "ING3"; break;
						case 5: name = "TOM0"; break;
						case 6: name = "LOSE"; break;
						case 7: name = "WINL"; break;
						default: name = "UNKNOWN SOUND"; break;
					}
					if (soundPlayer == null) soundPlayer = new SoundPlayer();
					else soundPlayer.close();
					soundPlayer.load(name);
				}
				
				// Recorded before play is attempted, so the 5-second window counts from this load.
				lastSoundTime = System.currentTimeMillis();
				if (index >= 0 && index < 8 && soundEnabled && soundPlayer != null) {
					soundPlayer.play(loop);
					currentSound = index;
					pendingSound = -1;
				}
			}
		}
	}

	/**
	 * Stops and closes the player and drops it, so the next played sound creates a new one; always
	 * returns 0.
	 */
	public static int releaseSound() {
		if (soundPlayer != null) {
			stopSound();
			soundPlayer.close();
			soundPlayer = null;
		}
		return 0;
	}
	
	/**
	 * Pending request and loop flag written by queueSound; -1 means none.
	 */
	private static long lastSoundTime = -1;
	private static int pendingSound = -1;
	public static int currentSound = -1;
	private static boolean pendingLoop = false;
	private static boolean unusedFlag = false;
	private static SoundPlayer soundPlayer;
	
	// seed of the linear congruential generator
	private static long randomSeed;
	
	/**
	 * Quarter-wave table: entry k is the sine of 2k degrees times 1024, so entry 15 (30 degrees)
	 * is 512 and entry 45 is 1024.
	 */
	private static final int[] sinTable = {
			  0,
			 35,  71, 107, 142, 177, 212, 247, 282,
			316, 350, 383, 416, 448, 480, 512, 542,
			572, 601, 630, 658, 685, 711, 736, 760,
			784, 806, 828, 848, 868, 886, 904, 920,
			935, 949, 962, 973, 984, 993,1001,1008,
		   1014,1018,1021,1023,1024
	};
	
	/**
	 * The squared sum is an int, so coordinate gaps beyond about 46340 overflow it.
	 */
	public static final int distance(int x1, int y1, int x2, int y2) {
		return sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
	}
	
	// integer square root by Newton's method, at most 10 steps
	public static final int sqrt(int x) {
		// Starts from x/3 and stops when an iteration repeats the previous guess. For 100 the
		// guesses go 33, 18, 11, 10, 10, and 10 is returned.
		int z = x / 3;
		int y = 10;
		// The update parses as (z + x / z) >> 1, since + binds tighter than the shift.
		for (int p = 0; y-- > 0 && p != z; p = z, z = z + x / z >> 1) { }
		return z;
	}
	
	/**
	 * Read by loadFont when the glyph tables are first sized: fonts 0 and 1, with one sheet image
	 * each.
	 */
	private static int fontCount = 2, imagesPerFont = 1;
}
