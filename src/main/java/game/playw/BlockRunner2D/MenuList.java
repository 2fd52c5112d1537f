package game.playw.BlockRunner2D;

import java.util.Vector;

import z.playw.j2me.graphics.BitmapFont;

/**
 * Scrollable menu list for displaying selectable items.
 * Supports keyboard navigation (up/down) and command execution.
 */
public class MenuList {

	/** Listener notified of selection changes and commands (may be null). */
    Screen listener;
    
    /** List of NamedValue items to display. */
    public Vector items;
    
    /** Screen bounds. */
    int height, width, top, left;
    
    /** Current cursor selection index. */
    int selectedIndex;
    
    /** Vertical scroll offset. */
    int scrollOffset;
    
    /** Pixel height per row. */
    int rowHeight;

    /** Rows visible at once. */
    int visibleRows;
    
    /** Scale value, initialised to 65536. */
    int scale;
    
    
    /** Default constructor for later setup. */
    MenuList() {
    }
    
    
    /**
     * Create menu list.
     */
    MenuList(BitmapFont ft) {
	    top  = 0;
	    left = 0;
	    width  = 0;
	    height = 0;
	    selectedIndex = 0;
	    scrollOffset  = 0;
	    listener  = null;
	    scale = 65536;
	
	    // One row is a font line plus its gap.
	    rowHeight = ft.lineHeight+ft.lineGap;
	    visibleRows = 20;
	    items = new Vector();
    }
    

    final void clear( ) {
	    items.removeAllElements();
	    selectedIndex = 0;
    }

    final void addItem(String TextStr, int ident) {
	    NamedValue item = new NamedValue();
	    item.text  = TextStr;
	    item.value = ident;
	    items.addElement(item);
    }

    /**
     * Labels keep NamedValue's default value of -1.
     */
    final void addLabel(String TextStr) {
	    NamedValue label = new NamedValue();
	    label.text  = TextStr;
	    items.addElement(label);
    }


    /**
     * '2' moves up and '8' moves down one item, scrolling one row when the cursor leaves the view.
     * '5' or '\0' fires onCommand for the current item.
     */
    void update(long deltaTime, long _keys[]) {
        if (BlockRunnerCanvas.keyChar == '2' && selectedIndex > 0) {
	        selectedIndex--;
	        if (selectedIndex < scrollOffset) scrollOffset--;
	        if (listener != null) listener.onKeyPressed(selectedIndex);
        }
        if (BlockRunnerCanvas.keyChar == '8' && selectedIndex < items.size()-1) {
	        selectedIndex++;
	        // Needs rowHeight > 0, which the no-argument constructor leaves at 0. Example: height
	        // 100 and rowHeight 20 give 5 rows, so reaching index 5 at offset 0 scrolls to offset
	        // 1.
	        int visible = height / rowHeight;
	        if (selectedIndex >= scrollOffset + visible) scrollOffset++;
	        if (listener != null) listener.onKeyPressed(selectedIndex);
        }
        if (BlockRunnerCanvas.keyChar == '5' ||
                BlockRunnerCanvas.keyChar == '\0') {
	        // With no items the listener is still called, with text null and value 0.
	        if (listener != null && items.size( ) >= 0){
		        listener.onCommand(selectedIndex,
                (items.size( ) > 0) ? ((NamedValue )items.elementAt(selectedIndex)).text : null,
		        (items.size( ) > 0) ? ((NamedValue )items.elementAt(selectedIndex)).value : 0);
            }
        }
    }


    /**
     * Throws if index is out of range.
     */
    final void setItem(int index, String newText, int value) {
	    ((NamedValue )items.elementAt(index)).text = newText;
	    ((NamedValue )items.elementAt(index)).value = value;
    }
    

    void setBounds(int x, int y, int w, int h) {
	    left   = x;
	    top    = y;
	    width  = w;
	    height = h;
    }
    

    final void scrollTo(int line) {
	    selectedIndex = line;
	    scrollOffset  = 0;
	    if (line > items.size()) items.size();
	    int visible = height / rowHeight;
	    if (selectedIndex >= visible)
		    scrollOffset = selectedIndex - visible + 1;
    }

}
