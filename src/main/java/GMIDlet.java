/*
 * Starts the game by running a GameCanvas on its own thread, and holds shared static sprite data
 * with helpers that draw 4444 ARGB pixels through a Nokia DirectGraphics. Each frame is a short
 * array of pixels with its width and height in the last two slots: readFrame fills these and the
 * draw helpers read them. The draw helpers use the static graphics field, so it has to be set
 * before any of them run. A settings bitmask controls the backlight, vibration, music and effects,
 * and readSounds must run before playSound because sounds stays null until then.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GMIDlet extends MIDlet {

	// Fonts used by the game
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
	public static Font mediumFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static DirectGraphics graphics;
	
	private Display display;
	private GameCanvas gameLoop;
	
	// sprites and frames
	public static short[][] spriteData;
	
	// sounds
	private Sound[] sounds;
	
	// initial game settings: lights (8), music (2) and sound effects (1) on
	protected byte settingsFlags = 11;
	
	// sound currently playing
	private Sound currentSound;
	

	protected void startApp() throws MIDletStateChangeException {

        display = Display.getDisplay(this);
        // Once a screen is current, another startApp call, such as on resume, starts no second
        // game thread.
        if (display.getCurrent() == null) {
            this.gameLoop = new GameCanvas(this);
            Thread t = new Thread(gameLoop);
            t.start();
        }
	}
	
	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (gameLoop != null)
			gameLoop.stop();
	}
	
	// exits the midlet
	public void exit() {
		this.destroyApp(false);
		this.notifyDestroyed();
	}
	
	public static String[] readStrings(DataInputStream input) throws IOException {
		// A negative count makes the array allocation throw.
		int len = input.readShort();
		String[] s = new String[len];
		for (int i = 0; i < len; i++)
		{
			s[i] = input.readUTF();
		}
		return s;
	}

	public static void allocateFrames(int size) {
		// Replaces the whole table, so any frames loaded earlier are dropped.
		spriteData = new short[size][];
	}
	
	public static int getFrameWidth(int frame) {
		short []t = spriteData[frame];
		return t[t.length - 2];
	}
	
	public static int getFrameHeight(int frame) {
		short []t = spriteData[frame];
		return t[t.length - 1];
	}
	
	// Load individual sprite frames
    public static short [] readFrame(DataInputStream stream, int n) throws IOException {
        short [] t = null;
        // A negative n reads a standalone frame, as Sprite.readFrames does. An existing slot is
        // reused, and its length, not w*h, decides how many shorts are read.
        if (n >= 0)
            t = spriteData[n];

        int w = stream.readShort();
        // When w <= 0 no height is read, and t stays the existing entry or null.
        if (w > 0) {
        	int h = stream.readShort();
            if (t == null)
            {
            	// For example, a 16x8 frame needs 128 pixels plus 2 size slots, which is 130
            	// shorts.
            	t = new short[(w * h) + 2];
            }
            for (int m = 0; m < t.length - 2; m++)
            {
                t[m] = stream.readShort();
            }
            t[t.length - 2] = (short)w;
            t[t.length - 1] = (short)h;
        }
        if (n >= 0)
            spriteData[n] = t;

        return t;
    }

	public static void drawFrame(int frameIdx, int x, int y, int flags) {
        drawFrameData(spriteData[frameIdx], x, y, flags);
    }

	public static void drawFrameData(short []t, int x, int y, int flags) {
        int width = t[t.length - 2];
        int height = t[t.length - 1];
        
        // Anchor flags move the top-left corner: for width 20 at x=50, RIGHT draws from 30 and
        // HCENTER from 40.
        if ((flags & Graphics.RIGHT) > 0)
            x -= width;
        else if ((flags & Graphics.HCENTER) > 0)
            x -= width >> 1;
        
        if ((flags & Graphics.BOTTOM) > 0)
            y -= height;
        else if ((flags & Graphics.VCENTER) > 0)
            y -= height >> 1;

        // The scan length equals the width because rows are packed, and true enables alpha.
        graphics.drawPixels(t, true, 0, width, x, y, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
    
    public static void drawTile(int sheetIndex, int x, int y, int cols, int rows, int col, int row) {
        short []t = spriteData[sheetIndex];
        int sheetWidth = t[t.length - 2];
        int sheetHeight = t[t.length - 1];
        
        int tileWidth = sheetWidth / cols;
        int tileHeight = sheetHeight / rows;
        
        // For a 3x2 grid on a 60x40 sheet, each tile is 20x20, so col 1, row 1 starts at 20 +
        // 60*20 = 1220.
        graphics.drawPixels(t,true,(col * tileWidth) + (row * sheetWidth * tileHeight), sheetWidth, x, y, tileWidth, tileHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public static void drawNumber(int spriteIndex, int n, int digits, int x, int y, int spacing, boolean padWithZeroes) {      
        int width = getFrameWidth(spriteIndex) / 11;
        // Digits are drawn right to left, starting one tile left of x.
        int x2 = x - width;

        for (int i = 0; i < digits; i++)
        {
            int frame = 10;

            // After n reaches 0 the blank tile is used unless padding is on or it is the first
            // digit, so n=0 shows "0". For n=42 with 4 digits and no padding, the tiles are 2, 4,
            // blank, blank.
            if (n > 0)
                frame = n % 10;
            else if (n == 0 && (padWithZeroes || i == 0))
                frame = 0;
            
            /* the digit sheet holds 11 tiles: 0-9 and a blank */
            drawTile(spriteIndex, x2, y, 11, 1, frame, 0);

            // Every third digit is followed by double spacing, which groups digits in threes.
            int add = width + ((i + 1 > 0 && (i + 1) % 3 == 0) ? (2 * spacing) : spacing);            
            x2 -= add;

            n /= 10;
        }
    }
    
    public void setFlag(int which, boolean enable) {
    	if (enable)
    	{
    		settingsFlags |= which;
    	}
    	else
    	{
    		settingsFlags &= ~which;
    	}
    	
    	// apply immediately
    	if (which == 8)
    		this.backlightOn();
    }
    
    public boolean isFlagSet(int which) {
    	// A mask with several bits is true if any one of them is set.
    	return ((which & settingsFlags) > 0);
    }
    
    public void backlightOn() {
    	if ((settingsFlags & 8) > 0)
        {
        	try {
                // Light 0 goes to level 100; the exception is swallowed on devices without
                // support.
                DeviceControl.setLights(0, 100);
            } catch (Exception e) { /* Device Control not supported on this device */ }
        }
    }
    
    public void backlightOff() {
    	if ((settingsFlags & 8) > 0)
        {
    		try {
        		DeviceControl.setLights(0, 0);
    		} catch (Exception e) {}
        }
    }

    public void vibrate(int durationMillis) {
    	if ((settingsFlags & 4) > 0)
    	{
            try {
        		DeviceControl.startVibra(50, durationMillis);
        	} catch (Exception e) {}
    	}
    }
    
    public void playSound(int sound) {
    	// check options
    	if ((sound < 3 && (settingsFlags & 2) > 0) ||
    		(sound >= 3 && (settingsFlags & 1) > 0))
    	{
    		// Handles that are out of range or unassigned are ignored.
    		if (sound < 0 || sound >= sounds.length)
    		{
    			return;
    		}
    		else if (sounds[sound] == null)
    		{
    			return;
    		}
    		
    		// stop the previous sound if it is still playing
    		if (currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING)
    		{
    			currentSound.stop();
    		}
    		
    		currentSound = sounds[sound];
			currentSound.play(1);
    		
    	}
    }
	
	public void readSounds(DataInputStream stream) throws IOException {
		// There are 8 fixed handle slots. A handle of 8 or more throws, and the catch skips the
		// rest of that record.
		sounds = new Sound[8];

		int num = stream.readShort();
		while (num-- > 0)
		{
			try {
			int type = stream.readByte();
			Sound sound = null;
			
			switch (type)
			{
			case 1:
			case 2:
                int size = stream.readShort();
                byte[] soundData = new byte[size];
                stream.readFully(soundData, 0, size);
                
                // type 1 is WAV data, type 2 is tone data
                int format = (type == 1) ? 5 : 1;
                sound = new Sound(soundData, format);
				break;
			}
			
			// One sound can fill several handles, and an unknown type stores null.
			for (int m = stream.readShort(); m > 0; m--)
			{
				int handle = stream.readByte();
				sounds[handle] = sound;
			}
			
			// skip trailing value
			stream.readShort();
			} catch (Exception ex) {
				// ignore audio errors
			}
		}
		
	}
}
