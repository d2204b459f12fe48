import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a single glyph image that holds four rows: upper case, lower case, digits with
 * extra letters, and symbols. The widths read from a .dat file give each glyph's width and its x
 * offset within its row.
 */
public final class BitmapFont
{
	/**
	 *  Character width tables
	 */
	private int[] upperWidths;
	/**
	 * Each offsets entry is the x position of that glyph within its row of the image. It is the
	 * running sum of the earlier widths, each plus pngCharSpacing.
	 */
	private int[] upperOffsets;
	private int[] lowerWidths;
	private int[] lowerOffsets;
	private int[] digitWidths;
	private int[] digitOffsets;
	private int[] symbolWidths;
	private int[] symbolOffsets;
	/**
	 *  Font glyph image
	 */
	private Image glyphImage;
	/**
	 *  Static information
	 */
	private int lineHeight;
	/**
	 * Spaces have no glyph and simply advance the pen by this many pixels.
	 */
	private int spaceWidth = 4;
	/**
	 * These are extra pixels added after every drawn glyph on screen. This is separate from
	 * pngCharSpacing, which is the gap between glyphs inside the image.
	 */
	private int charSpacing = 1;
	private int pngCharSpacing = 1;
	private int baseline = 0;
	/**
	 * Glyphs starting right of this x, or more than 15 pixels left of zero, are skipped but still
	 * advance the pen.
	 */
	private int clipRightLimit = 1000;
	private int clipBottomLimit = 1000;
	private boolean debug = false;
	
	
	/**
	 * @param file			bitmap font filename (excluding path or extension)
	 * @param scale			number of the fonts_ folder to load from
	 *
	 * Load a bitmap font from the specified font file (.png) and description (.dat).
	 */
	public BitmapFont(String file, int scale)
	{
		file = "/fonts_" + scale + "/" + file;
		String description = file + ".dat";
		file = file + ".png";
		
		// Add a preceding forward-slash if required (forces absolute path if Class.getResource() is called)
		if (!file.startsWith("/"))
			file = ("/" + file);
		
		// The path already begins with "/fonts_", so these checks never change anything here.
		if (!description.startsWith("/"))
			description = ("/" + description);
		
		// Create font image from a file
		loadFont(file, description);
	}
	
	
	/**
	 * @param file				path of the font image (.png)
	 * @param description		path of the font description (.dat)
	 *
	 * Load a bitmap font from the specified font file (.png) and description (.dat).
	 */
	private void loadFont(String file, String description)
	{
		if(debug){
			System.out.println("Loading font " + file + " ...");
		}
		
		// Create font image from a file
		try
		{
			// If the image fails to load, the method returns before any width table is allocated,
			// so the font has no glyph data.
			glyphImage = Image.createImage(file);
		}
		catch (Exception e)
		{
			if(debug){
				System.out.println("Unable to load font resource: " + file);
			}
			return;
		}
		// The image holds four glyph rows separated by single pixel gaps, so height equals
		// 4*lineHeight+3. For example, a 67 pixel tall image gives (67-3)>>2 = 16.
		lineHeight = ((glyphImage.getHeight() - 3)>>2);
		
		
		String temp;
		int iLine = 0;
		// The description must contain four width lines, in the order upper, lower, digit and
		// symbol. Blank lines, "#" comments and "$" settings may come before each of them.
		String[] lines = splitString("\n", readTextResource(description));
		
		
		// Optionally process settings, then upper-case character widths
		while ((lines[iLine].length()) == 0 || lines[iLine].startsWith("#") || lines[iLine].startsWith("$"))
		{
			// Settings are applied as they are met. A png_character_spacing setting only affects
			// offsets computed after it, and all offsets are computed after every line has been
			// read.
			if (lines[iLine].startsWith("$"))
			{
				parseSetting(lines[iLine]);
			}
			iLine++;
		}
		// This is the first line that is neither blank, a comment nor a setting. It is taken as
		// the comma separated upper case widths.
		temp = lines[iLine++];
		
		Vector upper = splitToVector(",", temp);
		
		
		// Lower-case character widths
		while ((lines[iLine].length()) == 0 || lines[iLine].startsWith("#") || lines[iLine].startsWith("$"))
		{
			if (lines[iLine].startsWith("$"))
			{
				parseSetting(lines[iLine]);
			}
			iLine++;
		}
		temp = lines[iLine++];
		Vector lower = splitToVector(",", temp);
		
		
		// Digit (number) widths
		while ((lines[iLine].length()) == 0 || lines[iLine].startsWith("#") || lines[iLine].startsWith("$"))
		{
			if (lines[iLine].startsWith("$"))
			{
				parseSetting(lines[iLine]);
			}
			iLine++;
		}
		temp = lines[iLine++];
		
		Vector digit = splitToVector(",", temp);
		
		
		// Symbol widths
		while ((lines[iLine].length()) == 0 || lines[iLine].startsWith("#") || lines[iLine].startsWith("$"))
		{
			if (lines[iLine].startsWith("$"))
			{
				parseSetting(lines[iLine]);
			}
			iLine++;
		}
		// iLine is not advanced after the last width line, so anything after it is ignored.
		temp = lines[iLine];
		Vector symbol = splitToVector(",", temp);
		
		
		// Initialise pixel offsets and widths
		upperWidths = new int[26];
		upperOffsets = new int[26];
		lowerWidths = new int[26];
		lowerOffsets = new int[26];
		// There are 24 digit slots. Slots 0 to 16 cover '0' to '@', and slots 17 to 23 hold the
		// seven extra letters drawn from the digit row.
		digitWidths = new int[24];
		digitOffsets = new int[24];
		// There are 26 symbol slots. Slots 0 to 14 cover '!' to '/', slots 15 to 20 cover '[' to
		// '`', slots 21 to 24 cover '{' to '~', and slot 25 covers the pound sign.
		symbolWidths = new int[26];
		symbolOffsets = new int[26];
		
		
		// iLine is reused here as a plain loop index.
		for (iLine = 0; iLine < upperWidths.length; iLine++)
			upperWidths[iLine] = upperOffsets[iLine] = 0;
		
		for (iLine = 0; iLine < lowerWidths.length; iLine++)
			lowerWidths[iLine] = lowerOffsets[iLine] = 0;
		
		for (iLine = 0; iLine < digitWidths.length; iLine++)
			digitWidths[iLine] = digitOffsets[iLine] = 0;
		
		for (iLine = 0; iLine < symbolWidths.length; iLine++)
			symbolWidths[iLine] = symbolOffsets[iLine] = 0;
		
		
		
		// Record offsets + widths
		int iCount = 0;
		int iOffset = 0;
		for (Enumeration e = upper.elements(); e.hasMoreElements();)
		{
			if (iCount < upperWidths.length)
			{
				String x = (String) e.nextElement();
				// Every entry must parse as an integer, because a NumberFormatException is not
				// caught here. Slots left undefined keep width 0 and offset 0.
				upperWidths[iCount] = Integer.parseInt(x);
				upperOffsets[iCount] = iOffset;
				// For example, widths 5,6 with spacing 1 give offsets 0 and 6, and the next glyph
				// starts at 13.
				iOffset += (upperWidths[iCount++] + pngCharSpacing);
			}
			else
			{
				if(debug){
					System.out.println("Warning: Too many character widths defined for uppercase characters");
				}
				break;
			}
		}
		
		// Missing widths are only reported. Those glyphs draw and measure as zero width.
		if (iCount < upperWidths.length && debug)
		{
			System.out.println("Warning: Missing " + (upperWidths.length - iCount) + " character definitions for uppercase characters");
		}
		
		iCount = 0;
		iOffset = 0;
		for (Enumeration e = lower.elements(); e.hasMoreElements();)
		{
			if (iCount < lowerWidths.length)
			{
				String x = (String) e.nextElement();
				lowerWidths[iCount] = Integer.parseInt(x);
				lowerOffsets[iCount] = iOffset;
				iOffset += (lowerWidths[iCount++] + pngCharSpacing);
			}
			else
			{
				if(debug){
					System.out.println("Warning: Too many character widths defined for lowercase characters");
				}
				break;
			}
		}
		
		if (iCount < lowerWidths.length && debug)
		{
			System.out.println("Warning: Missing " + (lowerWidths.length - iCount) + " character definitions for lowercase characters");
		}
		
		iCount = 0;
		iOffset = 0;
		for (Enumeration e = digit.elements(); e.hasMoreElements();)
		{
			if (iCount < digitWidths.length)
			{
				String x = (String) e.nextElement();
				digitWidths[iCount] = Integer.parseInt(x);
				digitOffsets[iCount] = iOffset;
				iOffset += (digitWidths[iCount++] + pngCharSpacing);
			}
			else
			{
				if(debug){
					System.out.println("Warning: Too many character widths defined for number characters");
				}
				break;
			}
		}
		
		if (iCount < digitWidths.length && debug)
		{
			System.out.println("Warning: Missing " + (digitWidths.length - iCount) + " character definitions for number characters");
		}
		
		iCount = 0;
		iOffset = 0;
		for (Enumeration e = symbol.elements(); e.hasMoreElements();)
		{
			if (iCount < symbolWidths.length)
			{
				String x = (String) e.nextElement();
				symbolWidths[iCount] = Integer.parseInt(x);
				symbolOffsets[iCount] = iOffset;
				iOffset += (symbolWidths[iCount++] + pngCharSpacing);
			}
			else
			{
				if(debug){
					System.out.println("Warning: Too many character widths defined for symbol characters");
				}
				break;
			}
		}
		
		if (iCount < symbolWidths.length && debug)
		{
			System.out.println("Warning: Missing " + (symbolWidths.length - iCount) + " character definitions for symbol characters");
		}
	}
	
	
	/**
	 * Accepts lines of the form "$name=value", where the name is case-insensitive and whitespace
	 * around it is trimmed. Unknown names are silently ignored.
	 */
	private void parseSetting(String setting)
	{
		String param = null, arg = null;
		
		if(debug){
			System.out.println("Parsing setting " + setting);
		}
		
		if (setting.startsWith("$"))
		{
			setting = setting.substring(1);
			
			int iPos = (setting).indexOf("=");
			if (iPos >= 0)
			{
				param = (setting).substring(0, iPos);
				arg = (setting).substring(iPos + 1);
				
				param = param.toLowerCase().trim();
				arg = arg.toLowerCase().trim();
				
				// baseline and colour are only checked for being integers. Neither field is
				// changed.
				if (param.equals("baseline"))
				{
					try
					{
						// Value is only validated
						Integer.parseInt(arg);
					}
					catch (NumberFormatException e)
					{
						if(debug){
							System.out.println("Warning: Illegal integer setting value $" + setting);
						}
					}
					return;
				}
				
				if (param.equals("colour"))
				{
					try
					{
						// Value is only validated
						Integer.parseInt(arg);
					}
					catch (NumberFormatException e)
					{
						if(debug){
							System.out.println("Warning: Illegal integer setting value $" + setting);
						}
					}
					return;
				}
				
				if (param.equals("png_character_spacing"))
				{
					try
					{
						// An unparsable value leaves the previous spacing in place.
						pngCharSpacing = Integer.parseInt(arg);
					}
					catch (NumberFormatException e)
					{
						if(debug){
							System.out.println("Warning: Illegal integer setting value $" + setting);
						}
					}
					return;
				}
				
				if (param.equals("font_spacing"))
				{
					try
					{
						charSpacing = Integer.parseInt(arg);
					}
					catch (NumberFormatException e)
					{
						if(debug){
							System.out.println("Warning: Illegal integer setting value $" + setting);
						}
					}
					return;
				}
			}
			else
			{
				if(debug){
					System.out.println("Warning: Invalid setting $" + setting);
				}
			}
		}
		return;
	}
	
	
	/**
	 * @param g					graphics context
	 * @param sText				string to draw
	 * @param x					screen x coordinate to draw text at
	 * @param y					screen y coordinate to draw text at
	 *
	 * @return					total lines printed
	 *
	 * Draw given text at the designated location, without a coloured background.
	 */
	public final int drawText(Graphics g,
	String sText,
	int x,
	int y)
	{
		// A background of -1 means no fill, and a width of 0 means no wrapping.
		return (drawTextInternal(g, sText, x, y, -1, 0));
	}
	
	
	/**
	 * @param g					graphics context
	 * @param sText				string to draw
	 * @param x					screen x coordinate to draw text at
	 * @param y					screen y coordinate to draw text at
	 * @param iBackCol			background colour, use -1 for no colour
	 * @param iWrapWidth		0 for no wrapping, otherwise the width to wrap the text to
	 *
	 * Draw internal, either with or without wrapping and with or without a coloured background.
	 */
	private int drawTextInternal(Graphics g,
	String sText,
	int x,
	int y,
	int iBackCol,
	int iWrapWidth)
	{
		// Returns the number of lines drawn, counting one plus one per newline, or 0 if any
		// exception occurs.
		char[] c;
		int loop;
		int row = 1;
		
		boolean draw = false;
		
		try
		{
			//save clip for later
			int oldclipx = g.getClipX();
			int oldclipy = g.getClipY();
			int oldclipw = g.getClipWidth();
			int oldcliph = g.getClipHeight();
			
			int iWidth = 0;
			
			// Split text to wrap
			if (iWrapWidth > 0)
				sText = wrapText(sText, iWrapWidth);
			
			
			// Convert text to character array
			c = sText.toCharArray();
			
			// If user has requested a coloured background...
			if (iBackCol >= 0)
			{
				// The fill covers only one line height, even when the text contains newlines.
				iWidth = measureChars(c);
				// Fill background
				g.setColor(iBackCol);
				g.fillRect(x, y, iWidth, lineHeight);
			}
			
			// Draw each character
			int left = 0;
			for (loop = 0; loop < c.length; loop++)
			{
				// What character are we writing
				int change = c[loop];
				
				draw = true;
				// The visibility test runs before the newline check, but a newline draws nothing,
				// so this only matters for glyphs.
				if (x + left > clipRightLimit || x + left < -15)
				{
					draw = false;
				}
				else if (y<baseline - lineHeight || y > baseline + clipBottomLimit)
				{
					draw = false;
				}
				
				// A newline moves down one line height and returns the pen to the starting x.
				if (c[loop] == '\n')
				{
					y += lineHeight;
					left = 0;
					row++;
				}
				else if (change == 32) //space
				left += spaceWidth;
				else if (change >= 33 && change <= 47)
				{
					change -= 33;
					if (draw)
					{
						// The clip limits drawing to one glyph cell. The image is then shifted
						// left by the glyph's offset so that glyph lands at x+left.
						g.setClip(x + left, y, symbolWidths[change], lineHeight);
						// Symbols are in the fourth row, which starts at 3*lineHeight+3, so the
						// image is raised by that amount.
						g.drawImage(glyphImage, (x - symbolOffsets[change] + left), ((y - lineHeight - lineHeight - lineHeight) - 3), (Graphics.TOP | Graphics.LEFT));
					}
					left += (symbolWidths[change]+charSpacing);
				}
				else if (change >= 48 && change <= 64)
				{
					change -= 48;
					if (draw)
					{
						g.setClip(x + left, y, digitWidths[change], lineHeight);
						// Digits are in the third row, which starts at 2*lineHeight+2.
						g.drawImage(glyphImage, (x - digitOffsets[change] + left), ((y - lineHeight - lineHeight) - 2), (Graphics.TOP | Graphics.LEFT));
					}
					left += (digitWidths[change]+charSpacing);
				}
				else if (change >= 65 && change <= 90)
				{
					change -= 65;
					
					if (draw)
					{
						g.setClip(x + left, y, upperWidths[change], lineHeight);
						// Upper case glyphs are in the first row, so no vertical shift is needed.
						g.drawImage(glyphImage, (x - upperOffsets[change] + left), y, (Graphics.TOP | Graphics.LEFT));
					}
					left += (upperWidths[change]+charSpacing);
				}
				else if (change >= 91 && change <= 96)
				{ 
					
					// For example, '[' (91) maps to symbol slot 15 and '`' (96) maps to slot 20.
					change = change - 91 + 15;
					if (draw)
					{
						g.setClip(x + left, y, symbolWidths[change], lineHeight);
						g.drawImage(glyphImage, (x - symbolOffsets[change] + left), ((y - lineHeight - lineHeight - lineHeight) - 3), (Graphics.TOP | Graphics.LEFT));
					}
					left += (symbolWidths[change]+charSpacing);
				}
				else if (change >= 97 && change <= 122)
				{
					change -= 97;
					
					if (draw)
					{
						g.setClip(x + left, y, lowerWidths[change], lineHeight);
						// Lower case glyphs are in the second row, which starts at lineHeight+1.
						g.drawImage(glyphImage, (x - lowerOffsets[change] + left), (y - lineHeight - 1), (Graphics.TOP | Graphics.LEFT));
					}
					left += (lowerWidths[change]+charSpacing);
				}
				else if (change >= 123 && change <= 126)
				{
					// For example, '{' (123) maps to symbol slot 21 and '~' (126) maps to slot 24.
					change = change - 123 + 21;
					if (draw)
					{
						g.setClip(x + left, y, symbolWidths[change], lineHeight);
						g.drawImage(glyphImage, (x - symbolOffsets[change] + left), ((y - lineHeight - lineHeight - lineHeight) - 3), (Graphics.TOP | Graphics.LEFT));
					}
					left += (symbolWidths[change]+charSpacing);
				}
				else if (change == 163)
				{
					change = change - 163 + 25;
					if (draw)
					{
						g.setClip(x + left, y, symbolWidths[change], lineHeight);
						g.drawImage(glyphImage, (x - symbolOffsets[change] + left), ((y - lineHeight - lineHeight - lineHeight) - 3), (Graphics.TOP | Graphics.LEFT));
					}
					left += (symbolWidths[change]+charSpacing);
				} //umlauts
				else if (change == 196) //\u00c4
				{
					// The accented letters are stored after the digits, in slots 17 to 23 of the
					// digit row.
					change = 17;
					if (draw)
					{
						g.setClip(x + left, y, digitWidths[change], lineHeight);
						g.drawImage(glyphImage, (x - digitOffsets[change] + left), ((y - lineHeight - lineHeight) - 2), (Graphics.TOP | Graphics.LEFT));
					}
					left += (digitWidths[change]+charSpacing);
				}
				else if (change == 214) //\u00d6
				{
					change = 18;
					if (draw)
					{
						g.setClip(x + left, y, digitWidths[change], lineHeight);
						g.drawImage(glyphImage, (x - digitOffsets[change] + left), ((y - lineHeight - lineHeight) - 2), (Graphics.TOP | Graphics.LEFT));
					}
					left += (digitWidths[change]+charSpacing);
				}
				else if (change == 220) //\u00dc
				{
					change = 19;
					if (draw)
					{
						g.setClip(x + left, y, digitWidths[change], lineHeight);
						g.drawImage(glyphImage, (x - digitOffsets[change] + left), ((y - lineHeight - lineHeight) - 2), (Graphics.TOP | Graphics.LEFT));
					}
					left += (digitWidths[change]+charSpacing);
				}
				else if (change == 228) //\u00e4
				{
					change = 20;
					if (draw)
					{
						g.setClip(x + left, y, digitWidths[change], lineHeight);
						g.drawImage(glyphImage, (x - digitOffsets[change] + left), ((y - lineHeight - lineHeight) - 2), (Graphics.TOP | Graphics.LEFT));
					}
					left += (digitWidths[change]+charSpacing);
				}
				else if (change == 246) //\u00f6
				{
					change = 21;
					if (draw)
					{
						g.setClip(x + left, y, digitWidths[change], lineHeight);
						g.drawImage(glyphImage, (x - digitOffsets[change] + left), ((y - lineHeight - lineHeight) - 2), (Graphics.TOP | Graphics.LEFT));
					}
					left += (digitWidths[change]+charSpacing);
				}
				else if (change == 252) //\u00fc
				{
					change = 22;
					if (draw)
					{
						g.setClip(x + left, y, digitWidths[change], lineHeight);
						g.drawImage(glyphImage, (x - digitOffsets[change] + left), ((y - lineHeight - lineHeight) - 2), (Graphics.TOP | Graphics.LEFT));
					}
					left += (digitWidths[change]+charSpacing);
				}
				else if (change == 223) //\u00df
				{
					change = 23;
					if (draw)
					{
						g.setClip(x + left, y, digitWidths[change], lineHeight);
						g.drawImage(glyphImage, (x - digitOffsets[change] + left), ((y - lineHeight - lineHeight) - 2), (Graphics.TOP | Graphics.LEFT));
					}
					left += (digitWidths[change]+charSpacing);
				}
				else if(debug)
				{
					System.out.println("Warning: No symbol for " + c[loop] + " (" + change + ")");
				}
			}
			// restore the saved clip
			g.setClip(oldclipx, oldclipy, oldclipw, oldcliph);
			return row;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	
	/**
	 *
	 * @param s					string to test
	 * @return					width in pixels
	 *
	 * Measure the given string.
	 */
	public final int measureWidth(String s)
	{
		return measureChars(s.toCharArray());
	}
	
	
	/**
	 * @param s					array of characters to test
	 *
	 * Measure the given string.
	 */
	private int measureChars(char[] s)
	{
		// Walks the characters from last to first. The order does not change the sum.
		int loop = s.length;
		int change = 0;
		int size = 0;
		try{
			while (loop != 0)
			{
				loop--;
				change = s[loop];
				if(s[loop]=='['){
					if(debug){System.out.println("offset["+change);}
				}
				// The mapping here must match drawTextInternal, or measured widths and drawn
				// widths will disagree.
				if (change == 32)
				{
					// A newline falls through to the no-symbol branch and adds nothing, so
					// multi-line text measures as the sum of all its lines.
					size += spaceWidth;
				}
				else if (change >= 33 && change <= 47)
				{
					change -= 33;
					size += (symbolWidths[change] + charSpacing);
				}
				else if (change >= 48 && change <= 64)
				{
					change -= 48;
					size += (digitWidths[change] + charSpacing);
				}
				else if (change >= 65 && change <= 90)
				{
					change -= 65;
					size += (upperWidths[change] + charSpacing);
				}//[\]
				else if (change >= 91 && change <= 96)
				{
					change = change - 91 + 15;
					size += (symbolWidths[change] + charSpacing);
				}
				else if (change >= 97 && change <= 122)
				{
					change -= 97;
					size += (lowerWidths[change] + charSpacing);
				}
				else if (change >= 123 && change <= 126)
				{
					change = change - 123 + 21;
					size += (symbolWidths[change] + charSpacing);
				}
				else if (change == 163)
				{
					change = change - 163 + 25;
					size += (symbolWidths[change] + charSpacing);
				}
				else if (change == 196)
				{
					change = 17;
					size += (digitWidths[change] + charSpacing);
				}
				else if (change == 214)
				{
					change = 18;
					size += (digitWidths[change] + charSpacing);
				}
				else if (change == 220)
				{
					change = 19;
					size += (digitWidths[change] + charSpacing);
				}
				else if (change == 228)
				{
					change = 20;
					size += (digitWidths[change] + charSpacing);
				}
				else if (change == 246)
				{
					change = 21;
					size += (digitWidths[change] + charSpacing);
				}
				else if (change == 252)
				{
					change = 22;
					size += (digitWidths[change] + charSpacing);
				}
				else if (change == 223)
				{
					change = 23;
					size += (digitWidths[change] + charSpacing);
				}else if(debug)
				{
					System.out.println("Warning: No symbol for " + s[loop] + " (" + change + ")");
				}
			}
		}catch(Exception e){
			if(debug){System.out.println("offset="+change);}
		}
		return (size);
	}
	
	
	/**
	 * @param c					character to test
	 *
	 * Measure the given character.
	 */
	private int measureChar(char c)
	{
		int size = 0;
		int change = c;
		
		// Identify character type
		if (c == ' ')
		{
			size = spaceWidth;
		}
		else if (change >= 33 && change <= 47)
		{
			change -= 33;
			size = (symbolWidths[change] + charSpacing);
		}
		else if (change >= 48 && change <= 64)
		{
			change -= 48;
			size = (digitWidths[change] + charSpacing);
		}
		else if (change >= 65 && change <= 90)
		{
			change -= 65;
			size = (upperWidths[change] + charSpacing);
		}else if (change >= 91 && change <= 96)
		{
			change = change - 91+15;
			size = (symbolWidths[change] + charSpacing);
		}
		else if (change >= 97 && change <= 122)
		{
			change -= 97;
			size = (lowerWidths[change] + charSpacing);
		}
		else if (change >= 123 && change <= 126)
		{
			change = change - 123 + 21;
			size = (symbolWidths[change] + charSpacing);
		}
		else if (change == 163)
		{
			change = change - 163 + 25;
			size = (symbolWidths[change] + charSpacing);
		}
		else if ((change = "\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df".indexOf(c)) >= 0)
		{
			// The umlauts and sharp s sit in digit slots 17 to 23, as in measureChars.
			size = (digitWidths[change + 17] + charSpacing);
		}
		return (size);
	}
	
	
	/**
	 *
	 * Read the height of this font in pixels.
	 */
	public final int getLineHeight()
	{
		return lineHeight;
	}
	
	
	/**
	 * @param sName				resource name/path
	 *
	 * Read the entire contents of a text file from a resource bundle.
	 */
	private String readTextResource(String sName)
	{
		int iTemp;
		InputStream is = null;
		StringBuffer sBuffer = new StringBuffer();
		
		// Read in a file (resource) as text
		try
		{
			// A missing resource gives an empty string rather than an error.
			if ((is = getClass().getResourceAsStream(sName)) != null)
			{
				while ((iTemp = is.read()) != (-1))
				{
					// Each byte becomes one char, so the text is read as single-byte characters.
					// The '\r' of Windows line endings is dropped.
					if (iTemp != '\r')
						sBuffer.append((char) iTemp);
				}
				is.close();
			}
		}
		catch (Exception e)
		{
			if(debug){
				System.out.println("Unable to load text resource: " + sName);
			}
			return "";
		}
		return (sBuffer.toString());
	}
	
	
	/**
	 * @param separator			string delimiter
	 * @param input				original string
	 *
	 * Split a string into a Vector list.
	 */
	private static Vector splitToVector(String separator, String input)
	{
		// Splits on every occurrence of the separator. Empty pieces between adjacent separators
		// are kept, but a trailing empty piece is not.
		Vector result = new Vector();
		String temp;
		int loop, pos;
		// loop starts at the input's length, which bounds the number of pieces, and is forced to
		// end once the remainder has no separator. Input that is empty or only whitespace gives an
		// empty Vector.
		loop = (input.trim().length() > 0) ? input.length() : 0;
		
		while (loop != 0)
		{
			pos = input.indexOf(separator);
			if (pos >= 0)
			{
				temp = input.substring(0, pos);
				result.addElement(temp);
				input = (input.substring(pos + separator.length(), input.length()));
			}
			else if (input.length() > 0)
			{
				result.addElement(input);
				loop = 1;
			}
			loop--;
		}
		return result;
	}
	
	
	/**
	 * @param separator	string delimiter
	 * @param input				original string
	 *
	 * Split a string into a String[] array list.
	 */
	public static String[] splitString(String separator, String input)
	{
		Vector v = splitToVector(separator, input);
		// The pieces are moved out of the Vector in their original order.
		String[] str_array = new String[v.size()];
		int count = 0;
		
		while (v.isEmpty() != true)
		{
			str_array[count++] = (String) v.firstElement();
			v.removeElementAt(0);
		}
		return str_array;
	}
	
	
	/**
	 * @param sText		string
	 * @param iWidth	target width
	 *
	 * Format text to a specific width.
	 */
	public final String wrapText(String sText, int iWidth)
	{
		Vector source;
		int iRunningWidth, remain;
		StringBuffer stringBuffer = new StringBuffer("");
		
		source = splitToVector("\n", sText);
		remain = source.size();
		
		for (int lined = 0; lined < remain; lined++)
		{
			Vector original = splitToVector(" ", ((String) source.elementAt(lined)).trim());
			iRunningWidth = 0;
			int size = original.size();
			for (int i = 0; i < size; i++)
			{
				String word = (String) original.elementAt(i);
				int chunkWidth = measureWidth(word);
				// The check counts a space even before the first word on a line. A word that does
				// not fit starts a new line, even at the very start of the output.
				if ((iRunningWidth + spaceWidth) + chunkWidth >= iWidth)
				{
					stringBuffer.append('\n');
					
					iRunningWidth = 0;
					// A single word wider than the whole line is hyphenated across lines by
					// breakWord.
					if (chunkWidth > iWidth)
					{
						String sOutput = breakWord(word, iWidth);
						stringBuffer.append(sOutput);
						// The running width counts only the last line of the hyphenated output.
						iRunningWidth = measureWidth(sOutput.substring(sOutput.lastIndexOf('\n') + 1));
					}
					else
					{
						stringBuffer.append(word);
						iRunningWidth += chunkWidth;
					}
				}
				else
				{
					if (iRunningWidth > 0)
					{
						stringBuffer.append(' ');
						iRunningWidth += spaceWidth;
					}
					stringBuffer.append(word);
					iRunningWidth += chunkWidth;
				}
			}
			stringBuffer.append("\n");
		}
		return (stringBuffer.toString());
	}
	
	
	/**
	 * @param sText		string
	 * @param iWidth	target width
	 *
	 * Format a long word for multi-line display.
	 */
	private String breakWord(String sText,
	int iWidth)
	{
		StringBuffer stringBuffer = new StringBuffer("");
		
		char text[] = sText.toCharArray();
		
		int runningLength = 0;
		int separatorWidth = measureChar('-');
		
		for (int iMain = 0; iMain < text.length; iMain++)
		{
			char target = text[iMain];
			
			int addWidth = measureChar(target);
			if (runningLength + separatorWidth + measureChar(target) > iWidth)
			{
				stringBuffer.append('-');
				stringBuffer.append('\n');
				stringBuffer.append(target);
				
				runningLength = addWidth;
			}
			else
			{
				stringBuffer.append(target);
				runningLength += addWidth;
			}
		}
		return (stringBuffer.toString());
	}
}// ## end of class BitmapFont
