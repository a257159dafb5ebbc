/*
 * MIDlet entry point that also keeps the program's shared static state and helpers. startApp runs
 * setup only once: it creates the game, loads texts, sprite sets and fonts, builds three menu
 * screens, restores the volume and the records, and shows the main screen. The other members serve
 * the screens: date checks, MIDI playback, saving to the record store, softkeys and a popup list,
 * a progress bar, multi-tap text fields, text wrapping, a double-buffered scrolling list, and
 * number drawing. drawFrame computes a viewport of at most 240x320, centred on the screen, and the
 * drawing helpers depend on viewWidth and viewHeight, so drawFrame must run first. Text fields
 * need initFields, then addField, and inputFont must be set before selectField or drawFields.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Font;
import unnamed.Game;
import unnamed.MenuScreen;

public class App extends MIDlet
{
	public static boolean  initialized;
	public static boolean  interrupted;
	public static int      frameCount;

	public static MenuScreen mainScreen;
	public static MenuScreen  listScreen;
	public static MenuScreen  testScreen;	

    /**
     * Music starts and volume updates happen only while this is non-zero. saveData stores it as
     * the first int of the store.
     */
    public static byte volume;
    
	public static String[] texts;
	public static String[] zodiacLines;

	public static Font sprites;
	public static Image titleImage;

	public static Image barImages[];
	public static Font  avatarSprites;

	public static Font largeFont;  
	public static Font smallFont;
    
    /**
     * Holds Font objects, each written to the store as 30 bytes.
     */
    public static Vector records;
    public static int    recordIndex;

    /**
     * Uses non-leap lengths with January at index 0; daysInMonth adds the leap day to February.
     */
    public static final byte monthLengths[] = 
    { 
    	31, 28, 31, 30, 31, 30, 
    	31, 31, 30, 31, 30, 31 
    };
    public static Random random = new Random( System.currentTimeMillis() );


	/**
	 * screenReady false makes the first drawFrame compute the viewport and clear the whole screen.
	 */
	public App()
	{
		super();

		initialized = false;
		volume = 50;
		records = new Vector();
		recordIndex = 0;
		screenReady = false;
	}
    
    public static int sign( int a )
    {
    	return ( a < 0 ) ? -1 : ( a > 0 ) ? 1 : 0;
    }

    /**
     * Reversed bounds are accepted and clamp to [max, min]: clamp(12, 10, 0) takes the second
     * branch and returns 10, while clamp(5, 10, 0) returns 5.
     */
    public static int clamp( int a, int min, int max )
    {
        if( min <= max )
        	return ( a < min ) ? min : ( a > max ) ? max : a;
        else
        	return ( a < max ) ? max : ( a > min ) ? min : a;
    }
    
    /**
     * Moves a toward b by step v without passing b: approach(3, 10, 4) gives 7, and approach(7,
     * 10, 4) gives 11, which is cut back to 10.
     */
    public static int approach( int a, int b, int v )
    {
        // The else binds to the inner if, so when a equals b, a is returned unchanged.
        if( a != b )
        if( a < b )
        {
            if( (a += v) > b ) a = b;
        }
        else
        {
            if( (a -= v) < b ) a = b;
        }
        	
        return a;
    }
    
    /**
     * Gregorian rule, using the non-short-circuit & and |. year & 3 tests divisibility by 4, so
     * year 100 gives false and year 400 gives true.
     */
    public static final boolean isLeapYear( int year )
    {
        return ( year & 0x03 ) == 0 & 
        ( ( year % 100 != 0 ) | ( year % 400 == 0 ) );
    }
    
    public static final int daysInMonth( int month, int year )
    {
        // month is 1-based and the pre-decrement turns it into an array index. Index 1 is
        // February, which gets 29 days in leap years; a month outside 1..12 would index past the
        // table.
        if( --month == 1 && isLeapYear( year ) ) return (monthLengths[month] + 1);
        else									 return  monthLengths[month];
    }
    
    public static final boolean isValidDate( int day, int month, int year )
    {
        // The month range is checked before daysInMonth so that daysInMonth never indexes outside
        // monthLengths.
        if( month < 1 || month > 12 ) return false;
        if( day < 1 || day > daysInMonth( month, year ) ) return false;
        
        return true;
    }
    
    /**
     * Opaque player handle created and closed through Game. currentMidi names the tune it was
     * started for.
     */
    public static Object midiPlayer = null;
    public static String currentMidi = null;
    
    /**
     * A new player is created only when the name changes, so calling again with the same name only
     * reapplies the volume. At volume 0 nothing is started and a running player keeps its old
     * volume. A null name throws on name.equals.
     */
    public static final void playMusic( String name, int loopCount )
    {
    	if( App.volume != 0 && !name.equals( currentMidi ) )
    	{
	    	stopMusic();
	    	
	    	// currentMidi is set before the player is created, so if creation fails, a later call
	    	// with the same name does not retry.
	    	currentMidi = name;    	
	    	
	    	if( ( midiPlayer = Game.instance.createPlayer( name, "audio/midi" ) ) != null )
	    		Game.instance.startPlayer( midiPlayer, loopCount, 0 );
    	}
    
    	if( midiPlayer != null )
    		if( App.volume != 0 )
    			Game.setVolume( midiPlayer, App.volume );
    }
    
    public static final void stopMusic()
    {
		// currentMidi is cleared only when a player exists, so a failed start still blocks retries
		// of that name.
		if( midiPlayer != null )
		{
	    	currentMidi = null;
	    	
			Game.instance.closePlayer( midiPlayer );
			midiPlayer = null;
		}
    }
    
    /**
     * Records are appended to the existing vector without clearing it. When no store exists, one
     * default record is added, so recordCount is at least 1 after a first run.
     */
    public static void loadRecords()
    {                                                                           
        byte data[][];                                                          
                                                                                
        if( ( data = Game.readStore( "TESTAMOR" ) ) != null )                                
        {                                                                       
            byte bytes[] = data[ 0 ];
            
            int offset = 0;
            
            // Store layout: 4-byte volume, 4-byte record count, padding to 16 bytes, then 30 bytes
            // per record. saveData must write the same layout.
            volume			= ( byte )Game.readInt( bytes, offset ); offset += 4; 
            
            // Bytes 8 to 15 of the header are not read.
            int  count		= Game.readInt( bytes, offset );

            // records follow a 16-byte header, 30 bytes each
            offset = 16;
                    
            for( int i = 0; i < count; i++ ) 
            {
                Font record = new Font( 0 );  
                
                record.readFrom( bytes, offset ); offset += 30;    
                records.addElement( record );                                
            }                                                                   
        }
        else
        {
        	records.addElement( new Font( 0 ) );
        }
    }                                                                           
                                                                                
    public static void saveData()
    {                                                                           
        byte[][] data;                                                          
        byte[] bytes;                                                           
        int    offset;                                                          

        // Uses the same layout as loadRecords: a 16-byte header and then 30 bytes per record, so 3
        // records need 106 bytes.
        bytes = new byte[ 16 + records.size() * 30 ];
        offset = 0;

                                                                                
        Game.writeInt( volume, bytes, offset ); offset += 4;
                        
        Game.writeInt( recordCount(), bytes, offset );

        // records follow a 16-byte header, 30 bytes each
        offset = 16;

        for( int i = 0; i < recordCount(); i++ ) 
        {                                                                       
            Font record = getRecord( i );                                    
            
            record.writeTo( bytes, offset ); offset += 30; 
        }
        
        data = new byte[][] { bytes };

        Game.writeStore( "TESTAMOR", data );
    }

    /**
     * The null check makes later startApp calls, for example after pauseApp, skip reloading.
     */
    public void startApp() throws MIDletStateChangeException
	{
		System.gc();
		
		if( Game.instance == null )
		{
			Game.create( this );
			Game.instance.frameDelay = 62L;
	
			// Passing maxWidth 0 splits at newlines only, so a null font is allowed here.
			texts = loadLines( "/texts.txt", null, 0 );
	        
	        try
	        {
	        	// The catch is empty, so a failed load leaves sprites or avatarSprites null.
	        	sprites = new Font( 0, 0, 0 ).load( "/spr.s" );	        	
	        	avatarSprites = new Font( 0, 0, 0 ).load( "/avatar.s" );	        	
	        }
	        catch( IOException e ) {}
	
			smallFont = new Font( "/fnts.f" );
			largeFont = new Font( "/fntg.f" );
	
			mainScreen = new MenuScreen();
			listScreen = new MenuScreen( 0, 0, 0 );	
			testScreen = new MenuScreen( 0, 0 );	
			
			loadRecords();
	
			random.setSeed( System.currentTimeMillis() );
	
			// The main screen is assigned only after fonts, screens and records are ready.
			Game.instance.screen = mainScreen;
		}
	}

	public void pauseApp() 
	{	
	}

	public void destroyApp( boolean unconditional ) throws MIDletStateChangeException 
	{
		// Closes the MIDI player before the game loop is told to stop.
		stopMusic();
			
		Game.instance.setRunning( false );
	}
    
    public static int recordCount()
    {                                                                           
        return records.size();                                                          
    }                                                                           
                                                                                
    /**
     * Returns null for an index outside the vector instead of throwing.
     */
    public static Font getRecord( int index )
    {                                                                           
        if( index >= 0 && index < records.size() ) 
            return ( Font )records.elementAt( index );                             
        
        return null;                                                            
    }

	public static String soft1 = null, soft2 = null;
	public static int softkeyHeight;
	
	public static void setSoftkeys( String soft1, String soft2 )
	{
		App.soft1 = soft1;
		App.soft2 = soft2;
		
		// The height is the font height plus 3, matching the two 1-pixel lines and the
		// font-height+1 bar that drawSoftkeys paints.
		softkeyHeight = ( soft1 == null && soft2 == null ) ? 0 : App.smallFont.height + 3;
	}
	
	/**
	 * Draws in view coordinates after applyClip translates to the view origin. soft1 is placed at
	 * the left edge and soft2 at x = viewWidth.
	 */
	public static void drawSoftkeys( Graphics g )
	{
		if( soft1 == null && soft2 == null )
			return;

		applyClip( g, 2, 2 );
		
		g.setColor( 0xf1d801 );
		g.fillRect( 0, viewHeight - App.smallFont.height - 3, viewWidth, 1 );
	
		g.setColor( 0x6b2600 );
		g.fillRect( 0, viewHeight - App.smallFont.height - 2, viewWidth, 1 );
		
		g.setColor( 0x000000 );
		g.fillRect( 0, viewHeight - App.smallFont.height - 1, viewWidth, App.smallFont.height + 1 );
			
		if( soft1 != null )		
			App.smallFont.drawString( g, soft1, 0, viewHeight - 1, 32 );
			
		if( soft2 != null )		
			App.smallFont.drawString( g, soft2, viewWidth, viewHeight - 1, 34 );
	}
	
	
	
	public static String[] menuList;
	
	public static int menuListItem;

	public static int menuListWidth;
	public static int menuListHeight;
	
	/**
	 * Selection starts on the last item; an empty array leaves it at -1. The width is that of the
	 * widest label, and the height is one font row per item.
	 */
	public static void setList( String[] menuList )
	{
		menuListItem = menuList.length - 1;
		App.menuList = menuList;
		
		menuListWidth = 0;
		
		for( int i = 0; i < menuList.length; i++ )
		{
			int w;
			
			if( ( w = smallFont.stringWidth( menuList[ i ] ) ) > menuListWidth )
				menuListWidth = w;
		}
		
		menuListHeight = App.menuList.length * smallFont.height;
	}
	
	/**
	 * Returns the chosen index and sets menuList to null, which hides the list in drawList.
	 */
	public static int closeList()
	{
		menuList = null;
		
		return menuListItem;
	}
	
	public static void selectPrev()
	{
		if( menuListItem > 0 )
			--menuListItem;
	}
	
	public static void selectNext()
	{
		// Needs an open list, since it reads menuList.length.
		if( menuListItem < menuList.length - 1 )
			++menuListItem;
	}
	
	public static void drawList( Graphics g )
	{
		if( menuList == null )
			return;
		
		int color = g.getColor();
		
		// The box sits at the bottom-left, just above the softkey bar (softkeyHeight is 0 when
		// there are no softkeys).
		int y = viewHeight - softkeyHeight - menuListHeight - 2;

		g.setColor( 0x000000 );
		g.fillRect( 0, y, menuListWidth + 2, menuListHeight + 2 );
		
		g.setColor( 0xffffff );
		g.drawRect( 0, y, menuListWidth + 2, menuListHeight + 2 );
		
		++y;
		
		for( int i = 0; i < menuList.length; i++ )
		{
			if( i == menuListItem )
			{
				g.setColor( 0x7f7f7f );
				g.fillRect( 1, y, menuListWidth, smallFont.height );				
			}
			
			smallFont.drawString( g, menuList[ i ], 1, y, 0 );			
			y += App.smallFont.height;
		}

		// Restores the caller's colour, which was changed for the box and the highlight.
		g.setColor( color );
	}

	/**
	 * barImages holds groups of three: left end, fill, right end. The group is 3 * (progress /
	 * 26), so 0 to 25 uses index 0 and 78 to 100 uses index 9; progress up to 100 needs 12 images.
	 */
	public static void drawProgress( Graphics g, int x, int y, int progress, int width, boolean items, String label )
	{
		// Reserves 10 pixels for each end image. With width 120 and progress 40, width becomes
		// 100, w = 40 and p = 3.
		width -= 20;
		
		int p = 3 * ( progress / 26 );
		
		int w = progress * width / 100;
		
		g.drawImage( barImages[ p ], x, y, 0 );
		x += 10;
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		// Clips the fill image to w pixels wide and 23 high, then restores the caller's clip.
		g.setClip( x, y, w, 23 );
			g.drawImage( barImages[ p + 1], x, y, 0 );
			x += w;
		g.setClip( clipX, clipY, clipW, clipH );
		
		g.drawImage( barImages[ p + 2], x, y, 0 );

		// x is now past the fill, so x - w/2 centres the label over the filled part.
		if( items )
			smallFont.drawString( g, ( label == null ) ? String.valueOf( progress ) + "%" : label, x - ( w >> 1 ), y + 11, 17 );
	}


	public static int     fieldCapacity = 0;
	public static int     fieldCount;

	/**
	 * Interleaved pairs: x at 2*i and y at 2*i+1.
	 */
	public static short   fieldPositions[];
	public static StringBuffer fieldBuffers[];

	public static byte    fieldTypes[];
	public static byte    fieldMaxLengths[];

	public static Font  inputFont;
	
	public static int   activeField;

	public static int   cursor;
	public static int   cursorX;

	public static int   lastKey;	
	public static int   keyIndex;
	public static long  lastKeyTime;
	/**
	 * Multi-tap letters per digit key. Key 0 gives a space, and key 1 is null, so text fields
	 * ignore it.
	 */
	private static final char alphanumeric[][] =
	{
		{ ' ' },
		null,
		{ 'A', 'B', 'C' },
		{ 'D', 'E', 'F' },
		{ 'G', 'H', 'I' },
		{ 'J', 'K', 'L' },
		{ 'M', 'N', 'O', 'Ñ' },
		{ 'P', 'Q', 'R', 'S' },
		{ 'T', 'U', 'V' },
		{ 'W', 'X', 'Y', 'Z' },
	};

	/**
	 * Arrays are reallocated only when capacity grows, otherwise they are reused. Field count,
	 * active field and the pending multi-tap state are reset on every call.
	 */
	public static void initFields( int capacity )
	{
		if( capacity > fieldCapacity )
		{
			clearFields();
			
			fieldCapacity = capacity;
		
			fieldPositions  = new short[ fieldCapacity << 1 ];		
			fieldBuffers    = new StringBuffer[ fieldCapacity ];
			
			for( int i = 0; i < fieldCapacity; i++ )
				fieldBuffers[ i ] = new StringBuffer();
			
			fieldTypes = new byte[ fieldCapacity ];
			fieldMaxLengths = new byte[ fieldCapacity ];
		}
			
		activeField = -1;		
		fieldCount = 0;

		keyIndex    = -1;
		lastKey     = -1;
		lastKeyTime =  0;
	}
	
	public static void clearFields()
	{
		fieldPositions = null;

		if( fieldBuffers != null )
		{
			for( int i = 0; i < fieldCapacity; i++ )
				fieldBuffers[ i ] = null;

			fieldBuffers = null;
		}

		fieldTypes = null;
		fieldMaxLengths = null;
		fieldCapacity = 0;
	}
	
	/**
	 * Returns the new field's index, or -1 when full. Type 0 means letters; a caller sets
	 * fieldTypes to 1 for digits. length is stored as a byte, so it must be at most 127.
	 */
	public static int addField( int x, int y, String s, int length )
	{
		if( fieldCount < fieldCapacity )
		{			
			fieldPositions[  fieldCount << 1     ] = ( short )x;
			fieldPositions[ (fieldCount << 1) + 1 ] = ( short )y;
						
			fieldBuffers[ fieldCount ].setLength( 0 );
			fieldBuffers[ fieldCount ].append( s );
			
			fieldMaxLengths[ fieldCount ] = ( byte )length;
			fieldTypes[ fieldCount ] = 0;

			return fieldCount++;
		}
		
		return -1;
	}
	
	public static String getFieldText( int i )
	{
		return fieldBuffers[ i ].toString();
	}

	/**
	 * The cursor sits after the text, or on the last slot when the field is full. With max 5,
	 * "ABC" gives cursor 3 at the width of "ABC". "ABCDE" gives cursor 4 with the width of 'E'
	 * subtracted, so the cursor underlines the last character.
	 */
	public static void selectField( int i )
	{
		StringBuffer s = fieldBuffers[ i ];
		
		activeField = i;
		cursor = Math.min( s.length(), fieldMaxLengths[ i ] - 1 );

		cursorX = inputFont.stringWidth( s.toString() );

		if( s.length() >= fieldMaxLengths[ i ] )
			cursorX -= inputFont.charWidth( s.charAt( s.length() - 1 ) );
	}
	
	/**
	 * Commits the pending multi-tap character and clears lastKey, so the next keypress writes a
	 * new character. The cursor never passes the last slot, and charAt(cursor) needs a character
	 * already at the cursor.
	 */
	private static void advanceCursor()
	{
		if( cursor < fieldMaxLengths[ activeField ] - 1 )
		{
			StringBuffer s = fieldBuffers[ activeField ];

			cursorX += inputFont.charWidth( s.charAt( cursor ) );
			++cursor;
		}


        keyIndex    = -1;
        lastKey     = -1;
        lastKeyTime =  0;
	}
	
	private static void deleteChar()
	{
		// A pending multi-tap letter is committed first, so the letter just typed is the one
		// deleted.
		if( lastKeyTime != 0 )
			advanceCursor();

		int length;
		
		StringBuffer s = fieldBuffers[ activeField ];

            if( ( length = s.length() ) > 0 )
            {
                char c = s.charAt( length - 1 );
                
                s.deleteCharAt( length - 1 );
                
                // When the field was full, the cursor was already on the last slot and stays
                // there.
                if( length != fieldMaxLengths[ activeField ] )
                {
                    --cursor;
                    cursorX -= inputFont.charWidth( c );
                }
            }		
	}
	
	public static void handleKey( int code )
	{
		if( activeField == -1 )
			return;
		
		StringBuffer s = fieldBuffers[ activeField ];
		
		// key slot 13 leaves the field, slot 14 deletes the last character
		if( code == Game.instance.keyCodes[ 13 ] )
		{
			activeField = -1;
			
			Game.instance.keyRepeat = 0;
		}
		else if( code == Game.instance.keyCodes[ 14 ] )
		{
			deleteChar();
			
			Game.instance.keyRepeat = 0;
		}
		else
		{
			// Digit keys arrive as the character codes '0' to '9', as with MIDP's KEY_NUM
			// constants, so subtracting '0' gives the key index 0 to 9.
			code -= '0';
			
			switch( fieldTypes[ activeField ] )
			{
				case 0:
				{
					if( code < 0 || code > 9 || alphanumeric[ code ] == null )
						break;
					
					// A different key first commits the previous pending letter, then writes the
					// first letter of the new key.
					if( code != lastKey )
					{
						if( lastKey != -1 )
						{
                            advanceCursor();
						}
                        
						lastKey = code;

						keyIndex = 0;
						
						// Appends while there is room; when the field is full, the character at
						// the last slot is overwritten.
						if( s.length() < fieldMaxLengths[ activeField ] )
							s.append( alphanumeric[ lastKey ][ keyIndex ] );
						else
							s.setCharAt( cursor, alphanumeric[ lastKey ][ keyIndex ] );

						// Keys with a single choice, here only key 0, commit at once. Other keys
						// leave the letter pending with a timestamp.
						if( alphanumeric[ code ].length != 1 )
						{
							lastKeyTime = System.currentTimeMillis();
							
							break;
						}
						
						advanceCursor();
					}
					else
					{
						// The same key cycles through its letters: key 2 pressed four times gives
						// A, B, C, then A again. Each press restarts the timeout.
						if( ++keyIndex >= alphanumeric[ lastKey ].length )
							keyIndex = 0;
						
						s.setCharAt( cursor, alphanumeric[ lastKey ][ keyIndex ] );
						
						lastKeyTime = System.currentTimeMillis();						
					}

					break;
				}
				case 1:
				{
					// Digit fields commit each digit at once, with no pending state.
					if( code >= 0 && code <= 9 )
					{
						if( s.length() < fieldMaxLengths[ activeField ] )
							s.append( ( char )( '0' + code ) );
						else
							s.setCharAt( cursor, ( char )( '0' + code ) );

						advanceCursor();						
					}

					break;
				}
			}
		}
	}

	public static void drawFields( Graphics g )
	{
		int a = inputFont.glyphWidth( 'W' );	
		int n = inputFont.glyphWidth( '0' );	

		// The one-second timeout that commits a pending letter is checked only here, so commits
		// happen only while fields are being drawn.
		if( activeField != -1 )
			if( lastKeyTime != 0 && System.currentTimeMillis() - lastKeyTime > 1000 )
				advanceCursor();
		
		for( int i = 0; i < fieldCount; i++ )
		{
			// The active background is the widest glyph, 'W' for letters or '0' for digits, times
			// the field's maximum length.
			int w = ( fieldTypes[ i ] == 1 ) ? n : a;
			
			if( i == activeField )
			{
				int color = g.getColor();
				g.setColor( 0x000000 );
				g.fillRect( fieldPositions[  i << 1           ], fieldPositions[ (i << 1) + 1 ],
						w * fieldMaxLengths[ i ], inputFont.height );
				 g.setColor( color );
			}

			inputFont.drawString( g, fieldBuffers[ i ].toString(), fieldPositions[ i << 1 ], fieldPositions[ (i << 1) + 1 ], 0 );
			

			if( i == activeField ) 
			{
				int color = g.getColor();
				g.setColor( 0xffffff );
				
				g.fillRect( fieldPositions[ i << 1       ] + cursorX, fieldPositions[ (i << 1) + 1 ] + inputFont.height - 3, 
						w, 2 );
				
				g.setColor( color );
			}
		}
	}

	public static String[] loadLines( String name, Font font, int maxWidth )
	{
		// Reads the resource through the Game class's class loader.
		return readWrappedLines( Game.instance.getClass().getResourceAsStream( name ), font, maxWidth );
	}
	
	public static String[] loadTextBytes( byte bytes[], Font font, int maxWidth )
	{
		ByteArrayInputStream stream = new ByteArrayInputStream( bytes );
		
		return readWrappedLines( stream, font, maxWidth );
	}

	/**
	 * Splits a text stream into lines at '\n', and when maxWidth is non-zero also wraps so no line
	 * is wider than maxWidth in font's character widths. Lines are limited to 256 characters by
	 * buf. Returns null when the stream is null or a non-EOF read error occurs.
	 */
	public static String[] readWrappedLines( InputStream stream, Font font, int maxWidth )
	{
		char buf[] = new char[ 256 ];
		int  i = 0;
		int  x = 0;
		
		Vector v = new Vector();
		String strings[] = null;
		
		int   sep = 0;
		
		char   c = ' ';
		
		boolean wide = false;
		
		if( stream != null )
		{
			DataInputStream data = new DataInputStream( stream );
				
			try
			{
				// A stream that is empty from the start leaves c as ' ', so the result is a single
				// line holding one space.
				c = ( char )( data.readByte() & 0xff );

				// a leading 0xFE byte marks two-byte characters
				if( c == 0xfe )
				{
					data.readByte();
					wide = true;
					c = data.readChar();
				}
			}
			catch( Exception e ) {}
			
			try
			{
				// The loop ends only by an exception. EOF appends the last partial line; any other
				// IOException leaves strings null.
				while( true )
				{				
					boolean next = true;
					
					buf[ i ] = c;
					
					// sep holds the last space or newline in the current line; a separator at
					// index 0 counts as no separator.
					if( c == ' ' || c == '\n' )
						sep = i;
					
					int w = ( maxWidth != 0 ) ? font.charWidth( c ) : 0;
	
					// With maxWidth 0 every width is 0 and the test reduces to 0 <= 0, so only
					// '\n' ends a line and font is never touched; callers passing 0 may pass a
					// null font.
					if( c != '\n' && x + w <= maxWidth )
					{
						++i;
						x += w;
					}
					else
					{
						// With no separator, the line is cut at the current length, splitting the
						// word.
						if( sep == 0 )
							sep = i;
						
						v.addElement( ( new String( buf, 0, sep ) ) );
	
						// The characters after the separator move to the start of buf and their
						// width is summed again. With width 30, 6-pixel characters and "AB CDEF",
						// 'E' does not fit: "AB" is emitted and "CD" carries over with x = 12.
						if( maxWidth != 0 && sep < i )
						{
							x = 0;
							int j = 0;
	
							for( int k = sep + 1; k < i; k++, j++ )
							{
								x += font.charWidth( buf[ j ] = buf[ k ] );
							}
							
							i = j;
						}
						else
						{
							i = 0;
							x = 0;
						}
						
						sep = 0;
						
						// A character that did not fit is not consumed and is tried again on the
						// new line; a newline is consumed and not stored.
						next = ( c == '\n' );
					}
					
					if( next )
						c = wide ? data.readChar() : ( char )( data.readByte() & 0xff );
				}
			}
			catch( EOFException e ) 
			{
				v.addElement( ( new String( buf, 0, i ) ) );
				
				strings = new String[ v.size() ];
				v.copyInto( strings );				
			}
			catch( IOException e ) {}
	
			try
			{
				data.close();
			}
			catch( IOException e ) {}
		}

		v.removeAllElements();
		
		return strings;
	}


	public static short itemCount = 0;
	
	public static short   itemX[] = null;
	public static String itemLabels[] = null;
	
    public static Font listFont;
        
	public static int areaWidth;
	public static int areaHeight;

	public static int scrollPos;

	public static Image scrollImage = null;
	private static Graphics scrollGraphics = null;

	public static Image scrollBackImage = null;
	private static Graphics scrollBackGraphics = null;
	
	public static void initItemList(  Font font, String items[], int width, int height )
	{
		App.listFont = font;

		// Integer.MAX_VALUE can never equal a real pos, so the first drawScrollingList redraws the
		// whole area. With pos 0, size becomes areaHeight and rows 0 to areaHeight-1 are painted.
		scrollPos = Integer.MAX_VALUE;
		
		areaWidth  = width;
		areaHeight = height;

		itemLabels = items;
		itemCount  = ( short )items.length;
					
		// The position array is reused when it is large enough. Each label is centred horizontally
		// within width.
		if( itemX == null || itemX.length < items.length )
			itemX = new short[ itemCount ];

		for( int i = 0; i < itemCount; i++ )
		{
			itemX[ i ] = ( short )( ( width - listFont.stringWidth( itemLabels[ i ] ) ) >> 1 );
		}
	}
	
	public static void clearItemList()
	{
		if( itemCount != 0 )
		{
			listFont = null;
			
			// Nulls the entries of the array the caller passed in. Both images are also dropped,
			// so the next draw creates them at the current area size.
			for( int i = 0; i < itemCount; i++ )
				itemLabels[ i ] = null;
			
			itemLabels = null;
			scrollBackImage = scrollImage = null;
			scrollBackGraphics = scrollGraphics = null;
					
			itemCount  = 0;
		}
	}
	
	/**
	 * pos is the y offset of the list top inside the area, so row r appears at r * height + pos.
	 * Two images alternate: the back one receives the front one shifted by pos - scrollPos, the
	 * newly exposed band is filled and its rows are drawn, and then the two images swap.
	 */
	public static void drawScrollingList( Graphics g, int x, int y, int pos, int color )
	{
		if( itemCount == 0 )
			return;
		
		if( pos != scrollPos )
		{
			if( scrollImage == null )
			{		
				scrollImage    = Image.createImage( areaWidth, areaHeight );
				scrollGraphics = scrollImage.getGraphics();

				scrollBackImage    = Image.createImage( areaWidth, areaHeight );
				scrollBackGraphics = scrollBackImage.getGraphics();
			}

			// only the newly exposed rows [a, b] are redrawn
			int size = Math.min( Math.abs( scrollPos - pos ), areaHeight );
			int a, b;

			// Scrolling up exposes the bottom band. With area 100, font height 10, scrollPos 0 and
			// pos -10: b = 109 and a = 100, so row 10 is drawn at y = 90.
			if( pos < scrollPos )
			{
				b = areaHeight - pos - 1;
				a = b - size + 1;
			}
			else
			{
				// Scrolling down exposes the top band, which starts at list coordinate -pos.
				a = -pos;
				b = a + size - 1;
			}

            int i0 = a / listFont.height;
            int i1 = b / listFont.height;
            int y0;

			// Row indices are kept inside the item range, since the band can lie above or below
			// the list.
			i0 = clamp( i0, 0, itemCount - 1 );
			i1 = clamp( i1, 0, itemCount - 1 );
			
			scrollBackGraphics.drawImage( scrollImage, 0, pos - scrollPos, 0 );
            scrollPos = pos;
            
            scrollBackGraphics.setColor( color );
            scrollBackGraphics.fillRect( 0, a + pos, areaWidth, b - a + 1 );

            y0 = pos + i0 * listFont.height;
            
            for( int i = i0; i <= i1; i++ )
            {
                listFont.drawString( scrollBackGraphics, itemLabels[ i ], itemX[ i ], y0, 0 );
                y0 += listFont.height;
            }

            Image bufImage = scrollImage;
            scrollImage = scrollBackImage;
            scrollBackImage = bufImage;

            Graphics bufGraphics = scrollGraphics;
            scrollGraphics = scrollBackGraphics;
            scrollBackGraphics = bufGraphics;
		}

		g.drawImage( scrollImage, x, y, 0 );
	}

	/**
	 * Draws exactly digits digits from right to left, using the width of '0' as the step. Leading
	 * zeros are kept and higher digits dropped: 7 with 2 digits gives "07", and 1234 gives "34".
	 */
	public static void drawNumber( Graphics g, int value, int digits, int x, int y, Font font )
	{
		int cw = font.charWidth( '0' );
		
		x += ( digits - 1 ) * cw;
		
		for( ; digits > 0; digits-- )
		{
			font.drawChar( g, ( char )( '0' + ( value % 10 ) ), x, y, 0 ); value /= 10;

			x -= cw;
		}		
	}

	/**
	 * Layout is dd/mm/yyyy, and each field advances x by its digit count times the width of '0'.
	 */
	public static void drawDate( Graphics g, int dd, int mm, int yy, int x, int y, Font font )
	{
		int cw = font.charWidth( '0' );
		int sw = font.charWidth( '/' );
	
		drawNumber( g, dd, 2, x, y, font );
		x += ( cw << 1 );
		font.drawChar( g, '/', x, y, 0 ); x += sw;
		drawNumber( g, mm, 2, x, y, font );
		x += ( cw << 1 );
		font.drawChar( g, '/', x, y, 0 ); x += sw;		
		drawNumber( g, yy, 4, x, y, font );
	}
	
	
	public static int screenWidth;
	public static int screenHeight;
	public static int offsetX;
	public static int offsetY;
	public static int viewWidth;
	public static int viewHeight;
	public static int halfViewWidth;
	public static int halfViewHeight;
	
	public static boolean screenReady;
	
	/**
	 * The view is capped at 240x320 and centred. A 360x640 screen gives offsets 60 and 160, with
	 * half sizes 120 and 160.
	 */
	public static final void updateViewport()
    {
		screenWidth  = Game.instance.getWidth();
		screenHeight = Game.instance.getHeight();

		viewWidth  = Math.min( screenWidth , 240 );
		viewHeight = Math.min( screenHeight, 320 );
		
		halfViewWidth  = viewWidth  >> 1;
		halfViewHeight = viewHeight >> 1;

		offsetX = ( screenWidth  - viewWidth  ) >> 1;
		offsetY = ( screenHeight - viewHeight ) >> 1;
		
		screenReady = true;
    }

	/**
	 * The viewport is recomputed, and the whole screen cleared, only while screenReady is false.
	 * After this call, g is translated to the view origin and clipped to the view.
	 */
	public static final void drawFrame( Graphics g )
	{
		if( !screenReady )
		{
			updateViewport();
			
			applyClip( g, 1, 1 );
				
			g.setColor( 0x000000 );			
			g.fillRect( 0, 0, screenWidth, screenHeight );
		}
		
		applyClip( g, 2, 2 );
	}

	// 1 = whole screen, 2 = centered view area
	public static final void applyClip( Graphics g, int translate, int clip )
	{
		// MIDP translation adds to the current one, so it is reset to the screen origin first.
		// With translate 1, or any value other than 2, g stays at that origin.
		g.translate( -g.getTranslateX(), -g.getTranslateY() );
				
		switch( clip )
		{
			case 1:
			g.setClip( 0, 0, screenWidth, screenHeight );
			break;
			
			case 2:
			g.setClip( offsetX, offsetY, viewWidth, viewHeight );
			break;
		}

		switch( translate )
		{
			case 1:
			return;
			
			case 2:
			g.translate( offsetX, offsetY );
			break;
		}			
	}


}
