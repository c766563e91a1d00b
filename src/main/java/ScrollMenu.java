import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollMenu implements Runnable {
    public GameCanvas handler;
    public static GameCanvas navigator;
    public static Display display;
    public static Sprite pointer;
    public static MenuItem backItem = new MenuItem(0, GameCanvas.texts[15]);
    public ScrollMenu targetMenu;
    private int lastKeyTime, lastKey;
    /** Multitap timeout, in ms.  */
    private final int multiTapTimeout = 1000;

    public MenuItem  leftSoftKey, rightSoftKey;
    /** Labels on the soft keys. */
    private String leftLabel, rightLabel;
    public int anchor = Graphics.HCENTER | Graphics.TOP;
    public Font font = GMIDlet.mediumFont;
    public int  centerX, offsetY = 8;
    private Vector items = new Vector();
    /** The currently selected item. */
    public MenuItem selectedItem;
    /** The index of the currently selected item. */
    public int selectedIndex = -1;
    private int firstVisible;
    /** Number of items visible at one time. */
    private int visibleCount = -1;
    /** The menu size. */
    public int width, height;
    /** Counter for blinking the text box caret. */
    private int caretBlinkCounter = 0;
    /** If <code>true</code>, a repaint is requested after every paint. */
    public boolean animating = false;
    private long lastPaintTime;

    public ScrollMenu( int width, int height )
    {
        this.width  = width;
        this.height = height;
        centerX = width / 2;
    }

    public void addItem( MenuItem item ) { items.addElement( item ); }

    /** Convenience method to add an item with a String/String[] value. */
    public MenuItem addEntry( int type, Object data )
    {
        if ( type == 2 && data != null )
        {
            // strings need to be wrapped and transformed to info MenuItems (type 1)
            if ( data instanceof String )
            {
                String[] lines = wrapText((String)data, width, font);
                for ( int i = 0; i < lines.length; i++ )
                    items.addElement( new MenuItem(1, lines[i]));
            }
            else
            {
                for ( int j = 0, len = ( (String[])data ).length; j < len; j++ )
                {
                    String[] lines = wrapText(((String[])data)[j], width, font);
                    for ( int i = 0; i < lines.length; i++ )
                        items.addElement( new MenuItem(1, lines[i]));
                }
            }

            return null;
        }
        else
        {
            MenuItem item = new MenuItem(type, data);
            items.addElement(item);

            return item;
        }
    }

    /** Computes how many items fit and selects the first interactive item if none is selected. */
    public void layoutItems()
    {
        if ( visibleCount < 0 )
        {   // calculate how many items are visible at one time
            int stride =  font.getHeight() + 1;
            // One line per item is font height plus one pixel. Space is kept for the top offset
            // and for the small-font soft key row at the bottom. This is computed only once, while
            // visibleCount is still -1.
            visibleCount = (height - offsetY - GMIDlet.smallFont.getHeight()) / stride;
        }

        firstVisible = 0;
        if ( selectedIndex >= 0 )
        {   // Scroll until the item at the selected index is visible
            // The first visible item is moved forward until the selection falls inside the visible
            // window.
            while ( selectedIndex-firstVisible >= visibleCount )
                firstVisible++;
        }
        else
        {   // Select the first non-info item.
            // Only the first visible page is searched for an interactive item. If there is none,
            // selectedIndex stops at the last item on that page, or stays -1 when the list is
            // empty.
            int len = java.lang.Math.min(visibleCount, items.size());
            while ( ++selectedIndex<len && !((MenuItem)items.elementAt(selectedIndex)).isInteractive() );
            if ( selectedIndex == len ) selectedIndex--;
        }

        if ( selectedIndex >= 0 )
            selectedItem = (MenuItem)items.elementAt( selectedIndex );
        updateSoftKeyLabels();
    }

    /**
     * Moves selectedIndex either up or down, and scrolls firstVisible as needed.
     * @param up If <code>true</code>, moves the selection up.
     */
    private void moveSelection( boolean up )
    {
        int lastVisible = java.lang.Math.min(firstVisible+visibleCount, items.size());
        if ( up )
        {   // move up
            int newIndex = selectedIndex;
            // We'll be needing the new index anyway
            while ( --newIndex >= 0 && !((MenuItem)items.elementAt(newIndex)).isInteractive());
            // The new item is taken only if it lies within one page of the top of the window.
            // Otherwise the window scrolls up one line at a time.
            if ( newIndex >= 0 && firstVisible-newIndex < visibleCount )
            {   // Can we just move up the highlighter ?
                selectedIndex = newIndex;
                firstVisible  = java.lang.Math.min(selectedIndex, firstVisible);
                // If the selection is the first interactive item, grab any information above it.
                if ( ((MenuItem)items.elementAt(selectedIndex)).isInteractive() && firstVisible> 0
                        && !((MenuItem)items.elementAt(firstVisible-1)).isInteractive() )
                    firstVisible--;
            }
            else if ( firstVisible == 0 && selectedIndex == 1 && !((MenuItem)items.elementAt(0)).isInteractive()
                        && ((MenuItem)items.elementAt(1)).isInteractive() )
            {   // the first item is info, so the selection stays where it is
            }
            else if ( firstVisible > 0 )
            {   // No more items above this one => scroll the window
                // Note that we DO allow for having the info at the end of the menu instead of the actual
                // interactive items (for small menus), hence the next check!
                selectedIndex = firstVisible;
                if ( selectedIndex > 0 )
                {
                    selectedIndex--;
                    firstVisible--;
                }
            }
        }
        else
        {   // move down
            int newIndex = selectedIndex;
            while ( ++newIndex < items.size() && !((MenuItem)items.elementAt(newIndex)).isInteractive() );
            // Can we just move down the highlighter ?
            if ( newIndex < items.size() && newIndex-firstVisible - visibleCount < visibleCount )
            {   // we can move the selection down without making the menu scroll
                selectedIndex = newIndex;
                firstVisible  = java.lang.Math.max(0, selectedIndex-visibleCount+1);
            }
            else if ( lastVisible < items.size() )
            {   // No more items below this one => scroll the window
                // We do allow for having the information at the end of the menu instead of the buttons (for small menus!)
                selectedIndex = lastVisible - 1;
                if ( selectedIndex < items.size() - 1 ) // just could arrive here due to the above case
                {
                    selectedIndex++;
                    firstVisible++;
                }
            }
        }
        // moveSelection assumes the list is not empty and a selection exists. If selectedIndex
        // were -1, the lookup would throw.
        selectedItem = (MenuItem)items.elementAt( selectedIndex );
        updateSoftKeyLabels();
    }

    /** Update the menu's soft key labels, based on the currently selected item. */
    public void updateSoftKeyLabels()
    {
        leftLabel = rightLabel = null;
        if ( selectedItem != null )
        {
                if ( selectedItem.type == 0 )
                {   // the label depends on whether this is a plain button or a selector
                    if ( selectedItem.data instanceof String )
                        leftLabel = GameCanvas.texts[17];
                    else
                        leftLabel = GameCanvas.texts[18];
                }
                else if ( selectedItem.type == 3 || selectedItem.type == 4 )
                {   // Reset the caret blink counter to ensure the blinking always resumes after any key press.
                    caretBlinkCounter = 0;
                    rightLabel = GameCanvas.texts[21];
                    // in case the last index is outside the 0..length range, move it to the end
                    if ( selectedItem.lastIndex < 0 || selectedItem.lastIndex > selectedItem.getBuffer().length() )
                        selectedItem.lastIndex = selectedItem.getBuffer().length();
                }
        }

        if ( leftLabel == null ) leftLabel = labelOf(leftSoftKey);
        // Some items hide the right soft key label (hidesRightSoftKey). handleKey also ignores that key
        // for them.
        if ( rightLabel == null && selectedItem != null
                && !selectedItem.hidesRightSoftKey ) rightLabel = labelOf(rightSoftKey);
    }

    /** Retrieve the label text for a MenuItem. */
    private String labelOf( MenuItem item )
    {
        // Type 0 items carry their label as a String. Type 5 items carry Object[]{label, menu}.
        return item != null
                ? ( item.type == 0
                        ? (String)item.data
                        : ( item.type == 5
                            ? (String)((Object[])item.data)[0]
                            : null ) )
                : null;
    }

    /** Handle a key press, and notify the registered listener, if applicable. */
    public void handleKey( int key )
    {
        MenuItem clicked = null;
        if ( key == -2 )
        {   // scroll down
            moveSelection( false );
            navigator.repaint();
        }
        else if ( key == -1 )
        {   // scroll up
            moveSelection( true );
            navigator.repaint();
        }
        else if ( selectedItem.type == 0 )
        {   // Pressing FIRE or one of the context buttons will handle the current item
            // If this is a selectorboxes, LEFT/RIGHT arrows also count as 'click first'
            if ( ( key == -3 || key == -4
                    || key == -10 || key == -6
                    || key == -5 ) && selectedItem.type == 0 )
            {   // Handle the selector-case first
                if ( selectedItem.data instanceof String[] )
                {
                    if ( key == -3 )
                    {   // Proceed to the previous selection, looping around
                        // Selector items wrap around in both directions. LEFT goes to the previous
                        // value and the other keys that act as clicks go to the next one.
                        if ( --selectedItem.index < 0 )
                            selectedItem.index = ((String[])selectedItem.data).length - 1;
                    }
                    else if ( ++selectedItem.index == ((String[])selectedItem.data).length )
                        selectedItem.index = 0;
                }
                // Return the selected item
                clicked = selectedItem;
            }

            navigator.repaint();
        }
        else if ( selectedItem.type == 3
                    || selectedItem.type == 4 )
        {   // Handle the text box clicks
            // The time is masked to a non-negative int so that the difference t - lastKeyTime
            // stays small and positive across calls. It must be masked the same way everywhere
            // lastKeyTime is set or compared.
            int t = (int)(System.currentTimeMillis() & 0x7FFFFFFF);

            // If a number is pressed, skip "forward" to the next letter matching that key
            // keypad text input
            if ( key >= '0' && key <= '9' )
            {
                StringBuffer textBuffer = selectedItem.getBuffer();
                char chr = 0;

                // make sure the last index doesn't point outside the buffer, ignore the key if it does
                if ( selectedItem.lastIndex <= textBuffer.length() )
                {
                    // Digits 2-7 map to letters in steps of three from 'A': key '3' gives 'A' + 3
                    // = 'D', key '7' gives 'A' + 15 = 'P'. Key '8' and key '9' are set directly
                    // because key '7' and key '9' carry four letters each.
                    chr = 'A'; // default for case '2' and all other cases <1
                    if      ( key == '0' ) chr = ' ';
                    if      ( key == '1' ) chr = '1';
                    else if ( key >  '1' && key < '8' ) chr += ( ( key - '2' ) * 3);
                    else if ( key == '8' ) chr = 'T';
                    else if ( key == '9' ) chr = 'W';
                }

                if ( chr != 0 )
                {   // If the last key is the same and within the multitap timeout on the last index, cycle through chars
                    if ( lastKey == key
                            && t - lastKeyTime < multiTapTimeout
                            && selectedItem.lastIndex < textBuffer.length() )
                    {
                        // This step only runs when the caret still sits on the character placed by
                        // the previous tap. A tap that lands on the digit itself goes to the else
                        // branch and is not cycled.
                        if ( textBuffer.charAt( selectedItem.lastIndex ) != key )
                        {   // move to next letter on the same key
                            char nextChr = (char)( textBuffer.charAt(selectedItem.lastIndex) + 1 );
                            // diff counts how far the next letter is past the key's first letter;
                            // numLetters is how many letters the key holds. For '7' and '9' that is
                            // 4, for '0' it is 1, for '1' it is 0, and 3 otherwise.
                            int diff = ( nextChr - chr ),
                                numLetters = ( key == '1' ) ? 0 : ( key=='0') ? 1 : (( key == '7' || key == '9' ) ? 4 : 3 );
                            // Once the letters run out, the digit itself is shown. For key '2',
                            // pressing after 'C' gives diff 3, which equals numLetters, so the text
                            // shows '2'.
                            if ( diff == numLetters )
                            {   // no more letters left on this key, use the digit itself
                                nextChr = (char)key;
                            }
                            else if ( diff > numLetters )
                            {   // wrap around to the key's letters
                                // When the character is past the key's range, which happens after
                                // the digit itself was shown, the cycle goes back into the key's
                                // letters using diff modulo numLetters.
                                nextChr = (char)( chr + diff % numLetters );
                            }
                            chr = nextChr;
                        }
                        textBuffer.setCharAt( selectedItem.lastIndex, chr );
                        lastKey = key; // save the pressed key
                    }
                    else
                    {   // first key OR not within timeout => create new char
                        // Text can only grow up to the buffer's capacity. Once it is full, new
                        // characters are dropped, but multitap cycling on an existing character
                        // still works.
                        if ( textBuffer.length() < textBuffer.capacity() )
                        {
                            // A fresh key pressed within the timeout goes after the pending
                            // character and not onto it. The lastIndex bump puts the new letter
                            // after it.
                            if ( key >= '0' && t - lastKeyTime < multiTapTimeout
                                        && selectedItem.lastIndex < textBuffer.length() )
                            {   // [0-9] Increment the last index when adding a new char within the multitap timeout
                                // This ensures the letter is added to the current word!
                                ++selectedItem.lastIndex;
                            }
                            textBuffer.insert( selectedItem.lastIndex, chr );
                            lastKey = key; // save the pressed key
                        }
                    }
                }

                // The multitap timer only restarts after a key has been stored. lastKey is set to
                // -1 in paint once the timeout has passed.
                if ( lastKey > 0 ) lastKeyTime = (int)(System.currentTimeMillis() & 0x7FFFFFFF);
            }   // keypad text input
            // If navigation left/right is pressed, move the cursor
            else if ( key == -4 )
            {   // advance 1 character to the right
                if ( selectedItem.lastIndex < selectedItem.getBuffer().length() )
                    selectedItem.lastIndex++;
            } // right
            else if ( key == -3 )
            {   // advance 1 character to the left
                if ( selectedItem.lastIndex > 0 )
                    selectedItem.lastIndex--;
            } // left
            else if ( key == -7 )
            {   // remove 1 character from the left of the text caret
                if ( selectedItem.lastIndex > 0 )
                    selectedItem.getBuffer().deleteCharAt(--selectedItem.lastIndex );
            } // clear

            navigator.repaint();
        }   // text box

        // Handle clicks on the buttons on the menu's soft keys as well
        if ( clicked == null && key == -6 && leftSoftKey != null )
            clicked = leftSoftKey;
        if ( clicked == null && key == -7 && rightSoftKey != null )
        {   // in text boxes this key deletes characters instead
            // In text boxes, key -7 deletes the character before the caret and does not act as the
            // right soft key.
            if ( selectedItem == null || ( selectedItem.type != 3
                    && selectedItem.type != 4 ) || key != -7 )
            {
                if ( !selectedItem.hidesRightSoftKey ) clicked = rightSoftKey;
            }
        }

        // Check if we have something to handle at all
        if ( clicked != null )
        {
            // Back and menu switch clicks are handled here, so the listener never sees them.
            if ( clicked == backItem && targetMenu != null )
            {	// go back to the target menu
                navigator.showMenu(targetMenu);
                clicked = null; // do not call the event handler, since it should not be expecting a "back" click!
            }
            else if ( clicked.type == 5 )
            {   // switch to the menu stored in the callback item
                ScrollMenu m = (ScrollMenu) ((Object[])clicked.data)[1];
                navigator.showMenu( m );
                clicked = null; // do not call the event handler, since it should not be expecting the callback item!
            }
        }

        // only call a handler if a concrete action was performed!
        // keypad presses for textboxes won't be picked up this way!
        if ( handler != null && clicked != null )
        {
            handler.handleAction(clicked, this);
        }
    }

    /** @param g The graphics context to paint on. */
    public void paint( Graphics g )
    {
        lastPaintTime = System.currentTimeMillis();

        // Draw the menu's softkeys, absolutely located!
        // Undo the translation heights from previous renders!
        if ( leftLabel != null || rightLabel != null )
        {
            g.setFont( GMIDlet.smallFont );
            g.setColor( 0xFFFFFF );
            // The soft key labels are placed against the screen's edges by undoing any translation
            // the context already has.
            int lx = -g.getTranslateX() + 1, ly = height-1, lAlign = Graphics.BOTTOM | Graphics.LEFT,
                rx = width+g.getTranslateX() - 1,ry=height-1, rAlign = Graphics.BOTTOM | Graphics.RIGHT;
            if ( leftLabel != null )
                g.drawString( leftLabel, lx, ly, lAlign );
            if ( rightLabel != null )
                g.drawString( rightLabel, rx, ry, rAlign );
        }

        // Draw the scroll arrows at the bottom
        int centerX = width>>1;
        boolean hasAbove = hasItemsAbove(), hasBelow = hasItemsBelow();
        if ( hasAbove || hasBelow )
        {
            int arrowWidth = GMIDlet.getFrameWidth( 2 );
            int arrowY = ( height - ( GMIDlet.smallFont.getHeight()>>1 ) - (GMIDlet.getFrameHeight(2)>>2) - 1);

            if ( hasBelow )
            {
                // With both arrows, they sit side by side around centerX. With only one, it is
                // centred.
                GMIDlet.drawTile( 2, centerX + ( hasAbove ? -arrowWidth : -(arrowWidth>>1) ), arrowY, 1, 2, 0, 1 );
            }
            if ( hasAbove )
            {
                GMIDlet.drawTile( 2, centerX + ( hasBelow ? 0 : -(arrowWidth>>1) ), arrowY, 1, 2, 0, 0 );
            }
        }

        // draw the visible list of items
        g.setFont( font );
        // The translation is to the menu's centre. Each item paints relative to this point and
        // moves it down as it draws.
        g.translate( this.centerX, offsetY );
        int translateX = 0, translateY = 0;
        for ( int len = visibleCount, i = firstVisible, color; i < items.size(); i++ )
        {
            MenuItem current = (MenuItem)items.elementAt( i );
            color = current.color;

            // A negative color means the item has no colour of its own. Info items are drawn
            // grey, the selected item white and others pale yellow.
            if ( color < 0 )
                color = current.type == 1 ? 0xD3D3D3 :
                                i == selectedIndex ? 0xFFFFFF : 0xDDDDA0;

            g.setColor( color );
            current.paint( g, anchor );

            // draw an arrow around the selected item, if any
            if ( pointer != null && current == selectedItem
                    && selectedItem.type == 0 )
            {
                translateX = g.getTranslateX();
                translateY = g.getTranslateY();
                // The pointer arrows are placed in screen coordinates, so the translation is undone
                // while they are drawn and put back afterwards.
                g.translate( -translateX, -translateY );
                int width = 0;
                if ( current.data instanceof String )
                    width = g.getFont().stringWidth( (String)current.data );
                else
                    width = g.getFont().stringWidth( ((String[])current.data)[ current.index ] );
                // The left arrow is placed just left of the centred label text. The right arrow
                // mirrors it from the screen's right edge.
                width = -2 - pointer.frameWidth + ( ( navigator.getWidth() - width ) >> 1 );
                pointer.x = width;
                pointer.y = translateY - 1 - selectedItem.getHeight() / 2;
                pointer.draw( 0, 0 );
                pointer.x = navigator.getWidth() - width;
                pointer.draw( 0, 0 );

                g.translate( translateX, translateY );
            }

            // Blink the caret if this is a textbox
            if ( current == selectedItem && ( selectedItem.type == 3 || selectedItem.type == 4 ) )
            {
                int t = (int)(System.currentTimeMillis() & 0x7FFFFFFF );
                // After a quiet time longer than the multitap timeout, the pending character is
                // committed. The caret moves past it, and lastKey is reset so the next tap inserts
                // a new character and does not cycle.
                if ( t - lastKeyTime > multiTapTimeout )
                {   // make sure to increment the character index when multitapped one item
                    if ( lastKey > 0 )
                    {
                        if ( selectedItem.lastIndex < selectedItem.getBuffer().length() )
                            selectedItem.lastIndex++;

                        lastKey = -1;
                    }

                    // Increase the caret's "animation" counter and draw the caret every now and then
                    if ( (caretBlinkCounter++ % 4) < 2 )
                    {   // For labeled callbacks, there's an additional pre-label to add
                        Font f = g.getFont();
                        int top = f.getHeight(),
                            caretPos = f.substringWidth( selectedItem.getBuffer().toString(), 0, selectedItem.lastIndex ),
                            offset = f.stringWidth( selectedItem.getBuffer().toString() );
                        // For item-labeled callbacks, set the offset accordingly!
                        if ( selectedItem.data instanceof Object[] )
                        {
                            int width = f.stringWidth( ((String)((Object[])selectedItem.data)[0]) );
                            caretPos += width;
                            offset   += width;
                        }
                        // Items are drawn centred, so the caret's x is measured from the text's
                        // midpoint. For a 60px label with the caret at 20px, the caret is drawn at
                        // 20 - 30 = -10.
                        caretPos -= offset / 2;

                        g.setColor( 0xD3D3D3 );
                        g.drawLine( caretPos, -top-2, caretPos, 0 );
                    }
                }

                if ( !animating )
                    display.callSerially( this ); // request a redraw
            }

            // At most visibleCount items are painted, starting from firstVisible.
            if ( --len == 0 )
                break;
        }

        if ( animating )
            display.callSerially( this );
    }

    /** Wrap a string using the specified width. */
    public static String[] wrapText( String data, int width, Font font )
    {
        if ( font.stringWidth(data) > width )
        {
            Vector lines = new Vector();
            int index = 0, lastIndex = 1, nextIndex = lastIndex;
            // This is fairly complicated, depending on where the cut is placed
            // substring( "this is a long string", 1, 2 ) == "h"; 
            // hence we have to substract 1 from the width sometimes :-P
            // (or the string "this is a" would be printed out twice)

            while ( index < lastIndex )
            {
                // Each pass tries to extend the line to the next space. Once the span is too wide,
                // the cut is pulled back one character at a time until it fits.
                if ( font.substringWidth(data, index, lastIndex-index)
                        >= width )
                {   // string is to long => cut it short as we need
                    while ( font.substringWidth(data, index, nextIndex-index)
                            >= width )
                    {   // found a line too wide
                        nextIndex--;
                    }
                    lines.addElement(data.substring(index, nextIndex+1));
                    index = nextIndex + 1;
                }
                else if ( lastIndex == data.length() )
                {   // Text goes to the end of item's data
                    lines.addElement(data.substring(index, lastIndex));
                    break;
                }

                // Set the indices for the next test/round
                nextIndex = lastIndex;
                // The search starts after lastIndex. With no space left, the rest of the string is
                // the last candidate.
                lastIndex = data.indexOf(' ', lastIndex + 1);
                if ( lastIndex == -1 )
                    lastIndex = data.length();
            }

            String[] result = new String[lines.size()];
            lines.copyInto( result );

            return result;
        }   // if ( font.stringWidth(data) > width )
        else
        {
            return new String[]{data};
        }
    }

    /** @return <code>true</code> if there are items hidden above the visible ones. */
    public boolean hasItemsAbove() { return firstVisible > 0; }
    /** @return <code>true</code> if there are items hidden below the visible ones. */
    public boolean hasItemsBelow() { return firstVisible+visibleCount < items.size(); }

    /**
     *  Updates the pointer and repaints once the last paint is more than 150 ms ago,
     *  otherwise queues itself again using Display.callSerially().
     */
    public void run()
    {
        // Repaints are limited to about one every 150 ms. Calls that come sooner queue themselves
        // again on the event thread.
        if ( System.currentTimeMillis() > (lastPaintTime + 150) )
        {
            if ( pointer != null )
                pointer.update();

            navigator.repaint();
        }
        else display.callSerially(this);
    }
}
