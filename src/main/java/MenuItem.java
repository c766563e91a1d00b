/*
 * Holds one menu entry whose type code decides how paint draws its content. The content can be
 * text from a String or a String array, a label plus an editable StringBuffer, a frame or tile
 * drawn through GMIDlet, or a progress bar. After drawing at the current origin, paint moves the
 * Graphics down by yOffset plus getHeight, so a menu can paint items one after another without
 * tracking positions. getHeight must stay in step with paint's cases, because that move uses it.
 */
import javax.microedition.lcdui.Graphics;

public class MenuItem {
	public int yOffset = 1;
	protected int type;
	/** index of the string shown when the content is a String array */
	protected int index;
	/** the colour the menu draws the item in; -1 leaves it to the menu */
	protected int color = -1;
	/** item content, its kind depends on the item type */
	protected Object data;
	protected int lastIndex = -1;
	/** The menu shows no right soft key label for this item and ignores that key. */
	public boolean hidesRightSoftKey;
	
	public MenuItem( int type, Object content ) {
		this.type = type;
		this.data = content;
	}
	
	/**
	 * Each case casts data to the shape its type expects, so a type paired with the wrong content
	 * throws a ClassCastException. Types with no case draw nothing, and getHeight gives 0 for
	 * them, so only yOffset moves the origin.
	 */
	public void paint( Graphics g, int anchor ) {
		switch( type  ) {
			case 0: {
				// Type 0 shows a plain String, or the entry of a String array chosen by index.
				if( data instanceof String )
					g.drawString( ((String) data), 0, yOffset, anchor );
				else
					g.drawString( ((String[]) data)[ index ], 0, yOffset, anchor );
			break; }
			
			case 1: {
				g.drawString( ((String) data), 0, yOffset, anchor );
			break; }
			
			case 3:
			case 4: {
				// Types 3 and 4 show the StringBuffer from getBuffer, with the label string in
				// front when data is an Object array.
				final StringBuffer str = getBuffer();
				if( data instanceof Object[] )
					g.drawString( ((String) ((Object[]) data)[ 0 ]) + str.toString(), 0, yOffset, anchor );
				else
					g.drawString( str.toString(), 0, yOffset, anchor );
			break; }
			
			case 6: {
				// A two-byte array goes to drawFrame; a longer one passes five bytes to drawTile.
				if( ((byte[]) data).length == 2 ) {
					GMIDlet.drawFrame( ((byte[]) data)[0], 0, yOffset, ((byte[]) data)[1] );
				} else {
					GMIDlet.drawTile( ((byte[]) data)[0], 0, yOffset, ((byte[]) data)[1], ((byte[]) data)[2],
										((byte[]) data)[3], ((byte[]) data)[4] );	
				}
			break; }
			
			// Type 7 is a bar centred on x 0: byte 0 is a percent, byte 1 the width and byte 2 the
			// height.
			case 7: {
				g.setColor( 0xd3d3d3 );
				final byte percent = ((byte[]) data)[0];
				// Three bytes give a bar filled to the percent, capped at 100; a fourth byte turns
				// it into a moving block a quarter of the width.
				if( ((byte[]) data).length == 3 )
					g.fillRect( -( ((byte[]) data)[1] >> 1 ) , yOffset, ((byte[]) data)[1] * Math.min( percent, 100 ) / 100,
						((byte[]) data)[2] );
				else {
					// For width 100 and percent 40, the block is 25 wide and starts at 75 * 40 /
					// 100 - 50 = -20.
					final int blobSize = ((byte[]) data)[1] >> 2;
					g.fillRect( ( ((byte[]) data)[1] - blobSize ) * percent / 100 - ( ((byte[]) data)[1] >> 1), yOffset,
								blobSize, ((byte[]) data)[2] );
					
					// Each paint adds byte 3 to the percent and wraps modulo 101, so 98 plus 5
					// becomes 2; the animation speed therefore follows the paint rate.
					final int position = percent + ((byte[]) data)[3];
					((byte[]) data)[0] = (byte) ( position % 101 );
				}
				g.setColor( 0xdddda0 );
				g.drawRect( -( ((byte[]) data)[1] >> 1 ) , yOffset, ((byte[]) data)[1], ((byte[]) data)[2] );
			break; }
		}
		
		g.translate( 0, yOffset + getHeight() );
	}
	
	public StringBuffer getBuffer() {
		final StringBuffer str;
		if( data instanceof Object[] ) {
			str = ((StringBuffer) ((Object[]) data)[1]);
		} else {
			str = ((StringBuffer) data);
		}
		
		return str;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex( int index ) {
		this.index = index;
	}
	
	/**
	 * Types 1 and 2 are labels the menu can't select.
	 */
	public boolean isInteractive() {
		return type != 1 && type != 2;
	} 
	
	public int getHeight() {
		switch(type) {
			case 0:
			case 1:
			case 3:
			case 4:
				return GMIDlet.mediumFont.getHeight();
				
			case 6:
				// Tiles report the frame height divided by their third byte.
				if( ((byte[]) data).length == 2 ) {
					return GMIDlet.getFrameHeight( ((byte[]) data)[0] );
				}
				return GMIDlet.getFrameHeight( ((byte[]) data)[0] ) / ((byte[]) data)[2];

			case 7:
				return ((byte[]) data)[2];
		}
		
		return 0;
	}
}
