/*
 * Runs a touch menu of up to three entry buttons and three softkey buttons, all built from one
 * Object[] description. setMenu checks the description, resets every option's chosen value to its
 * first value, and reapplies the stored geometry through setLayout. paint then rebuilds the
 * ControlWidget settings from the description whenever needsLayout is set, and draws the title,
 * entries and softkeys. pointerPressed and pointerMoved update press focus, and in a two-entry
 * menu they can also move the selection. dispatchPointer releases every button, changes the
 * selection or chosen value, and reports each hit to the shared GameCanvas through onMenuAction.
 * Apart from setMenu's argument checks, failures in these methods are caught and dropped.
 */
import javax.microedition.lcdui.Graphics;

/**
 * items[0] is the menu type tag and items[1] an optional title. Entries run from items[2], and the
 * last slot may be a softkey array whose element 0 is SOFTKEYS. An entry is either a plain label
 * object or an Object[] whose element 0 is an OPTION_ tag, element 1 its label and elements 2
 * onward its values, so entry indices and value indices both start at 2.
 */
public final class Menu {

	/**
	 * Type, option and softkey tags are compared with == everywhere except one switch, so menu
	 * arrays must hold these exact Integer instances. A fresh new Integer(1) fails every check
	 * even though it equals TYPE_SINGLE. OPTION_LABEL, SOFTKEYS, TYPE_SINGLE and ICON_BACK all
	 * hold 1 and are told apart only by identity.
	 */
	public static final Integer TYPE_NONE = new Integer(0);
	public static final Integer TYPE_SINGLE = new Integer(1);
	public static final Integer TYPE_DOUBLE = new Integer(2);
	public static final Integer TYPE_TRIPLE = new Integer(3);
	private static Integer OPTION_LABEL = new Integer(1);
	public static final Integer OPTION_SPIN = new Integer(2);
	public static final Integer OPTION_LIST = new Integer(3);
	public static final Integer OPTION_ACTION = new Integer(4);
	public static final Integer SOFTKEYS = new Integer(1);

	/**
	 * Softkey icon tags; during layout paint turns them into button modes 5, 6 and 4 in that
	 * order.
	 */
	public static final Integer ICON_BACK;
	private static Integer ICON_CHECK;
	private static Integer ICON_DOWN; 

	static {
		new Boolean(true);
		ICON_BACK = new Integer(1);
		ICON_CHECK = new Integer(2);
		ICON_DOWN = new Integer(3);
	}
	
	/**
	 * The menu description passed to setMenu, read in place on every paint and pointer call.
	 */
	private Object[] items=null;
	/**
	 * Slots 0 to 2 show entries, placed by setLayout; slots 3 to 5 show softkey slots 1 to 3 of
	 * the softkey array.
	 */
	private ControlWidget[] buttons=null;
	private int menuX=0, menuY=0, menuWidth=0, menuHeight=0;
	private int gap=0;
	private static int[] palette=Palette.paletteShadow;
	/**
	 * How many entry buttons paint draws and updateFocus tests: 1, 2 or 3 by menu type, and 0
	 * until setLayout sees a typed menu.
	 */
	private int visibleCount=0;
	private boolean focusLocked = false;
	/**
	 * Set by any change that affects how buttons look; paint rebuilds button settings only while
	 * it is true.
	 */
	private boolean needsLayout = false;
	/**
	 * Passed back unchanged as the second argument of every onMenuAction call.
	 */
	private int menuId=-1;
	/**
	 * Item indices of the left, centre and right entries of a three-entry menu. The defaults are
	 * the window for entries 2 to 4.
	 */
	private int leftIndex=4, selectedIndex=2, rightIndex=3;
	/**
	 * Chosen value index per item, parallel to items. Each slot starts at 2, and a spin entry only
	 * ever uses 2 or 3.
	 */
	private int[] subIndices=null;
	/**
	 * Static, so every Menu reports to and draws its title through the same canvas set by
	 * setListener.
	 */
	private static GameCanvas canvas=null;
	
	public Menu(){
		buttons = new ControlWidget[6];
		for(int i=0;i<buttons.length;++i)
			buttons[i]=new ControlWidget();
		// Softkey bounds are fixed here and setLayout never moves them.
		buttons[3].setBounds(20, 300, 35, 35);
		buttons[4].setBounds(120, 300, 35, 35);
		buttons[5].setBounds(220, 300, 35, 35);
		
		buttons[3].setGoldStyle(true);
		buttons[4].setGoldStyle(true);
		buttons[5].setGoldStyle(true);
		
		needsLayout = true;
	}
	
	/**
	 * Rebuilds button settings only when needsLayout is set, then draws every frame. Keeping both
	 * steps here means any number of selection changes between frames cost one rebuild.
	 */
	public final void paint(Graphics g){
	  try{
		if(needsLayout){
			try{
			// A one-entry menu shows the selected entry in button 0, with arrows for stepping
			// between entries.
			if(((Integer)items[0])==TYPE_SINGLE) {
				// 0 when the menu holds exactly one entry (length 3, or length 4 ending in
				// softkeys), otherwise 4. For example, a five-entry menu without softkeys has
				// length 7 and gets 4.
				int initIndex = (items.length==3 || (items.length==4 && items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS))?0:4;
				buttons[0].setMode(1);
				buttons[0].setHighlighted(true);
				buttons[0].setActionStyle(false);
				buttons[0].setTouchEnabled(true);

				if(items[selectedIndex] instanceof Object[]) {
					Object[] opt = (Object[])items[selectedIndex];
					
					if(opt[0]==OPTION_SPIN) {
						buttons[0].setLabels(opt[1], opt[2], opt[3]);
						buttons[0].setMode(2);
						// The left half is lit while the first of the two spin values (index 2)
						// is chosen.
						buttons[0].setLeftSelected(subIndices[selectedIndex]==2);
					} else if(opt[0]==OPTION_LIST) {
						// A list adds 30 to the arrow code, so a list in a multi-entry menu ends
						// up with 34.
						initIndex+=30;
						buttons[0].setMode(3);
						buttons[0].setTwoLabels(opt[1], opt[subIndices[selectedIndex]]);
						// List values are stepped by arrowAt in dispatchPointer, not by touch
						// zones, so touch is turned off for this button.
						buttons[0].setTouchEnabled(false);
					} else if(opt[0]==OPTION_LABEL) {
						buttons[0].setOneLabel(opt[1]);
					} else if(opt[0]==OPTION_ACTION) {
						buttons[0].setOneLabel(opt[1]);
						buttons[0].setActionStyle(true);
					}
				} else if(items[selectedIndex] instanceof Object) {
					buttons[0].setOneLabel(items[selectedIndex]);
				}
				
				buttons[0].setArrowCode(initIndex);
			} else if(((Integer)items[0])==TYPE_DOUBLE) {
				// A two-entry menu always shows items[2] in button 0 and items[3] in button 1;
				// selection only moves highlighting between them.
				buttons[0].setMode(1);
				buttons[0].setHighlighted(true);
				buttons[0].setActionStyle(false);
				buttons[0].setTouchEnabled(true);
				buttons[0].setArrowCode(0);

				if(items[2] instanceof Object[]) {
					Object[] opt = (Object[])items[2];
					
					if(opt[0]==OPTION_SPIN) {
						buttons[0].setLabels(opt[1], opt[2], opt[3]);
						buttons[0].setMode(2);
						buttons[0].setLeftSelected(subIndices[2]==2);
					} else if(opt[0]==OPTION_LIST) {
						buttons[0].setArrowCode( 30 );
						buttons[0].setMode(3);
						buttons[0].setTwoLabels(opt[1], opt[subIndices[2]]);						
					} else if(opt[0]==OPTION_LABEL) {
						buttons[0].setOneLabel(opt[1]);
					} else if(opt[0]==OPTION_ACTION) {
						// The highlight follows the selection only when the other entry is plain
						// or an action. If the other entry is a spin, list or label, both buttons
						// stay highlighted.
						if((!(items[3] instanceof  Object[])) || (items[3] instanceof  Object[]) && ((Object[])items[3])[0]==OPTION_ACTION)
							buttons[0].setHighlighted(selectedIndex==2);
						buttons[0].setOneLabel(opt[1]);
						buttons[0].setActionStyle(true);
					}
				} else if(items[2] instanceof Object) {
					if((!(items[3] instanceof  Object[])) || (items[3] instanceof  Object[]) && ((Object[])items[3])[0]==OPTION_ACTION)
						buttons[0].setHighlighted(selectedIndex==2);

					buttons[0].setOneLabel(items[2]);
				}
				
				// Button 1 keeps the touch setting it had before, since nothing here sets it.
				buttons[1].setMode(1);
				buttons[1].setHighlighted(true);
				buttons[1].setActionStyle(false);
				buttons[1].setArrowCode(0);

				if(items[3] instanceof Object[]) {
					Object[] opt = (Object[])items[3];
					
					if(opt[0]==OPTION_SPIN) {
						buttons[1].setLabels(opt[1], opt[2], opt[3]);
						buttons[1].setMode(2);
						buttons[1].setLeftSelected(subIndices[3]==2);
					} else if(opt[0]==OPTION_LIST) {
						buttons[1].setArrowCode( 30 );
						buttons[1].setMode(3);
						buttons[1].setTwoLabels(opt[1], opt[subIndices[3]]);						
					} else if(opt[0]==OPTION_LABEL) {
						buttons[1].setOneLabel(opt[1]);
					} else if(opt[0]==OPTION_ACTION) {
						if((!(items[2] instanceof  Object[])) || (items[2] instanceof  Object[]) && ((Object[])items[2])[0]==OPTION_ACTION)
							buttons[1].setHighlighted(selectedIndex==3);
						buttons[1].setOneLabel(opt[1]);
						buttons[1].setActionStyle(true);
					}
				} else if(items[3] instanceof Object) {
					if((!(items[2] instanceof  Object[])) || (items[2] instanceof  Object[]) && ((Object[])items[2])[0]==OPTION_ACTION)
						buttons[1].setHighlighted(selectedIndex==3);

					buttons[1].setOneLabel(items[3]);
				}
					
			} else if(((Integer)items[0])==TYPE_TRIPLE) {
				// In a three-entry menu the side buttons show only labels. A spin or list at the
				// side shows opt[1] and none of its values.
				buttons[0].setMode(1);
				buttons[0].setArrowCode(1);
				buttons[0].setHighlighted(false);
				buttons[0].setActionStyle(false);
				buttons[0].setTouchEnabled(true);

				if(items[leftIndex] instanceof Object[]) {
					Object[] opt = (Object[])items[leftIndex];
					
					if(opt[0]==OPTION_SPIN || opt[0]==OPTION_LIST) {
						buttons[0].setOneLabel( opt[1] );
					} else if(opt[0]==OPTION_LABEL) {
						buttons[0].setOneLabel( opt[1] );
					} else if(opt[0]==OPTION_ACTION) {
						buttons[0].setOneLabel( opt[1] );
						buttons[0].setActionStyle(true);
					}
				} else if(items[leftIndex] instanceof Object) {
					buttons[0].setOneLabel(items[leftIndex]);
				}
				
				// The centre button is the only one that shows values, using the same mapping as a
				// one-entry menu.
				buttons[1].setMode(1);
				buttons[1].setArrowCode( 0 );
				buttons[1].setHighlighted(true);
				buttons[1].setActionStyle(false);

				if(items[selectedIndex] instanceof Object[]) {
					Object[] opt = (Object[])items[selectedIndex];
					
					if(opt[0]==OPTION_SPIN) {
						buttons[1].setLabels(opt[1], opt[2], opt[3]);
						buttons[1].setMode(2);
						buttons[1].setLeftSelected(subIndices[selectedIndex]==2);
					} else if(opt[0]==OPTION_LIST) {
						buttons[1].setArrowCode( 30 );
						buttons[1].setMode(3);
						buttons[1].setTwoLabels(opt[1], opt[subIndices[selectedIndex]]);						
					} else if(opt[0]==OPTION_LABEL) {
						buttons[1].setOneLabel(opt[1]);
					} else if(opt[0]==OPTION_ACTION) {
						buttons[1].setOneLabel(opt[1]);
						buttons[1].setActionStyle(true);
					}
				} else if(items[selectedIndex] instanceof Object) {
					buttons[1].setOneLabel( items[selectedIndex] );
				}
				
				buttons[2].setMode(1);
				// Arrow code 3 on the right and 1 on the left match the codes that
				// dispatchPointer's arrowAt checks for stepping next and previous.
				buttons[2].setArrowCode( 3 );
				buttons[2].setHighlighted(false);
				buttons[2].setActionStyle(false);
				
				if(items[rightIndex] instanceof Object[]) {
					Object[] opt = (Object[])items[rightIndex];
					
					if(opt[0]==OPTION_SPIN || opt[0]==OPTION_LIST) {
						buttons[2].setOneLabel( opt[1] );
					} else if(opt[0]==OPTION_LABEL) {
						buttons[2].setOneLabel( opt[1] );
					} else if(opt[0]==OPTION_ACTION) {
						buttons[2].setOneLabel(opt[1]);
						buttons[2].setActionStyle(true);
					}
				} else if(items[rightIndex] instanceof Object) {
					buttons[2].setOneLabel( items[rightIndex] );
				}

			}
				
			Object[] softKeys;
			// Softkey slot i drives button i+2, so slots 1 to 3 map to buttons 3 to 5. Null slots
			// keep their previous mode.
			if(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS) {
				softKeys = (Object[])items[items.length-1];

				for(int i=1;i<softKeys.length;++i) {
					if(softKeys[i]!=null) {
						if(softKeys[i]==ICON_BACK)
							buttons[i+2].setMode(5);
						else if(softKeys[i]==ICON_CHECK)
							buttons[i+2].setMode(6);
						else if(softKeys[i]==ICON_DOWN)
							buttons[i+2].setMode(4);
					}
				}
			}
			} catch(Exception e){}
			
			// Cleared even if the rebuild threw, so a bad description is not retried every frame.
			needsLayout=false;
		}
		
		// The title sits above the menu box, for example at menuY-100 when menuHeight is 120 (60
		// plus 40).
		if(items[1]!=null && canvas!=null)
			canvas.drawMessage(g, items[1], menuX, menuY-(menuHeight/2)-(menuHeight/3));

		// A TYPE_NONE menu draws only its title and softkeys.
		if(((Integer)items[0])!=TYPE_NONE)
			for(int i=0;i<visibleCount;++i) {
				buttons[i].paint(g);
			}
				
		Object[] softKeys;
		if(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS) {
			softKeys = (Object[])items[items.length-1];

			for(int i=1;i<softKeys.length;++i) {
				if(softKeys[i]!=null)
					buttons[i+2].paint(g);
			}
		}
	  }catch(Exception e){}
	}

	/**
	 * Replaces the whole description. It throws IllegalArgumentException for a null array, an
	 * unknown type tag, an unknown option tag or a wrong element count. Selection, chosen values
	 * and geometry are then reset to match.
	 */
	public final void setMenu(int menuId, Object[] items){
		this.menuId=menuId;
		this.items=items;
		if(this.items!=null) {
			// Tags are checked by identity, so an equal but separate Integer is rejected here.
			if(this.items[0]!=TYPE_SINGLE && this.items[0]!=TYPE_DOUBLE && this.items[0]!=TYPE_TRIPLE && this.items[0]!=TYPE_NONE)
				throw new IllegalArgumentException("Wrong menu type...");
			
			// Slot 0 is never used; every other slot starts at the first value index, 2.
			subIndices = new int[this.items.length];
			for(int i=1;i<this.items.length;++i) {
				subIndices[i]=2;
				
				if(this.items[i] instanceof Object[]) {
					Object opt[] = (Object[])this.items[i];
					if(opt[0]!=OPTION_SPIN && opt[0]!=OPTION_LIST && opt[0]!=OPTION_LABEL && opt[0]!=OPTION_ACTION && opt[0]!=SOFTKEYS)
						throw new IllegalArgumentException("Wrong type...");
					// An action needs exactly a tag and label, and any other option at least that.
					// A spin needs exactly two values, and a list at least two values.
					if((opt[0]==OPTION_ACTION && opt.length!=2 || opt[0]!=OPTION_ACTION && opt.length<2) || (opt[0]==OPTION_SPIN && opt.length!=4) || (opt[0]==OPTION_LIST && opt.length<4))
						throw new IllegalArgumentException("Wrong number of suboptions...");
					// The softkey array needs its tag plus three slots, one per softkey button.
					if(opt[0]==SOFTKEYS && opt.length<4)
						throw new IllegalArgumentException("Wrong number of softkeys...");
				}
			}
			
			// Also recomputes the three-entry neighbours. For a two-entry menu it only takes
			// effect when items[2] is plain or an action.
			setSelectedIndex(2);

			needsLayout=true;
			// Reapplies the stored geometry so the buttons are sized for the new type.
			setLayout(menuX, menuY, menuWidth, menuHeight, gap);
		} else
			throw new IllegalArgumentException("Menu's wrong format");
	}

	/**
	 * Out-of-range indices are ignored silently, so the previous selection stays.
	 */
	public final void setSelectedIndex(int index){
	  try{
		switch((Integer)items[0]) {
			case 1:		// Single
			case 3:		// Triple

				// One- and three-entry menus accept 2 up to the last entry, skipping a trailing
				// softkey array. For example, with length 6 ending in softkeys, 2 to 4 are
				// accepted.
				if(index>=2)
					if(items[items.length-1] instanceof Object[])
						if(((Object[])items[items.length-1])[0]==SOFTKEYS) {
							if(index<=items.length-2)
								selectedIndex=index;
						} else {
							if(index<=items.length-1)
								selectedIndex=index;
						}
					else
						if(index<=items.length-1)
							selectedIndex=index;
				
				if(((Integer)items[0])==TYPE_TRIPLE) {
					// Neighbours wrap around. With entries 2 to 4, selecting 2 gives left 4 and
					// right 3, and selecting 4 gives left 3 and right 2.
					leftIndex=(selectedIndex-1<2?(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS?items.length-2:items.length-1):(selectedIndex-1)%items.length);
					rightIndex=(selectedIndex+1>(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS ? items.length-2 : items.length-1)?2:(selectedIndex+1)%items.length);
				}
				break;
			case 2:		// Double
				// Only entry 2 or 3 can be selected, and only when it is a plain label or an
				// action, since value options keep their own highlighting.
				if((index==2 || index==3) && (!(items[index] instanceof Object[]) || items[index] instanceof Object[] && ((Object[])items[index])[0]==OPTION_ACTION))
					selectedIndex=index;
				break;
		}
	  } catch(Exception e) {}
	}

	/**
	 * Sets the chosen value of an option entry from outside. It is ignored for plain entries,
	 * indices past the last entry, or values outside 2 to opt.length-1.
	 */
	public final void setSubIndex(int index, int subIndex){
	  try{
		if(index>=2) {
			if(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS){
				if(index<=items.length-2 && items[index] instanceof Object[]) {
					Object[] opt = (Object[])items[index];
					if(subIndex>=2 && subIndex<opt.length)
						subIndices[index]=subIndex;
				}
			} else {
				if(index<=items.length-1 && items[index] instanceof Object[]) {
					Object[] opt = (Object[])items[index];
					if(subIndex>=2 && subIndex<opt.length)
						subIndices[index]=subIndex;
				}
			}
		}
	  } catch(Exception e) {}
	}

	/**
	 * A negative argument keeps the stored value, so a caller can change one dimension alone.
	 */
	public final void setLayout(int x, int y, int w, int h, int gap) {
		this.gap=gap>-1?gap:this.gap;
		this.menuX=x>-1?x:this.menuX;
		this.menuY=y>-1?y:this.menuY;
		this.menuWidth=w>-1?w:this.menuWidth;
		this.menuHeight=h>-1?h:this.menuHeight;
		
		try{
		// Before the first setMenu, items is null and the exception is caught. The geometry is
		// still stored and setMenu applies it later.
		if(((Integer)items[0])==TYPE_SINGLE){
			visibleCount=1;
			buttons[0].setBounds(menuX, menuY, menuWidth, menuHeight);
		} else if(((Integer)items[0])==TYPE_DOUBLE){
			visibleCount=2;
			// Two half-height buttons sit above and below menuY. For example, height 100 and gap 5
			// put them at menuY-30 and menuY+30, each 50 high.
			buttons[0].setBounds(menuX, menuY-((menuHeight/4))-gap, menuWidth, menuHeight/2);
			buttons[1].setBounds(menuX, menuY+((menuHeight/4))+gap, menuWidth, menuHeight/2);
		} else if(((Integer)items[0])==TYPE_TRIPLE){
			visibleCount=3;
			// The centre button is full width and 2/5 of the height, and the side ones are 4/5
			// width and 1/5 height. For example, width 200, height 150 and gap 4 give sides 160 by
			// 30 at menuY±54, and a centre 60 high.
			buttons[0].setBounds(menuX, menuY-(2*menuHeight/6)-gap, menuWidth-(menuWidth/5), menuHeight/5);
			buttons[1].setBounds(menuX, menuY, menuWidth, 2*menuHeight/5);
			buttons[2].setBounds(menuX, menuY+(2*menuHeight/6)+gap, menuWidth-(menuWidth/5), menuHeight/5);
		}
	  } catch(Exception e) {}
	}

	/**
	 * Must be called before any Menu reports actions or draws a title. With no canvas, the title
	 * is skipped and dispatchPointer's callbacks throw and are swallowed.
	 */
	public static void setListener(GameCanvas _canvas) {
		canvas = _canvas;
	}
	
	/**
	 * Updates button press state. In a two-entry menu of plain or action entries, touching a
	 * button also selects it and marks a rebuild, so the highlight follows the finger.
	 */
	public final void pointerPressed(int pointX, int pointY){
			updateFocus(pointX, pointY, true);
			
    	  try{
			if(((Integer)items[0])==TYPE_SINGLE)
			{
			}
			else if(((Integer)items[0])==TYPE_DOUBLE)
			{
				if((!(items[2] instanceof Object[]) || items[2] instanceof Object[] && ((Object[])items[2])[0]==OPTION_ACTION) && (!(items[3] instanceof Object[]) || items[3] instanceof Object[] && ((Object[])items[3])[0]==OPTION_ACTION)){
					if(buttons[0].zoneAt(pointX, pointY)==33) {
						selectPrevious();
						needsLayout=true;
					}
					if(buttons[1].zoneAt(pointX, pointY)==33) {
						selectNext();
						needsLayout=true;
					}
				}
			}
			else if(((Integer)items[0])==TYPE_TRIPLE)
			{
				
			}
	    	  } catch(Exception e) {}
	}

	/**
	 * Releases all buttons before acting, so no button stays pressed whatever the hit. Each
	 * reported action passes the button index (0 to 2) and the hit code from zoneAt or arrowAt.
	 */
	public final void dispatchPointer(int pointX, int pointY){
	    for(int i=0;i<buttons.length;++i)
			buttons[i].release(false);	
	    
	  try{
		  if(((Integer)items[0])==TYPE_NONE) {
			  // A TYPE_NONE menu reports any call with -1 for both the button and the code.
			  canvas.onMenuAction(1, menuId, -1, -1);
		  } else if(((Integer)items[0])==TYPE_SINGLE) {
			// Arrows are tested before zones, so a touch on an arrow steps the selection and never
			// also triggers the entry.
			if(buttons[0].arrowAt(pointX, pointY)==1) {
				selectPrevious();
				canvas.onMenuAction(1, menuId, 0, 1);
				needsLayout=true;
			} else if(buttons[0].arrowAt(pointX, pointY)==3) {
				selectNext();
				canvas.onMenuAction(1, menuId, 0, 3);
				needsLayout=true;
			} else if(items[selectedIndex] instanceof Object[]) {
				Object[] opt = (Object[])items[selectedIndex];
				if(opt[0]==OPTION_SPIN) {
					// Zone 11 picks the first spin value and zone 22 the second.
					if(buttons[0].zoneAt(pointX, pointY)==11) {
						subIndices[selectedIndex] = 2;
						canvas.onMenuAction(1, menuId, 0, 11);
						needsLayout=true;
					} else if(buttons[0].zoneAt(pointX, pointY)==22) {
						subIndices[selectedIndex] = 3;
						canvas.onMenuAction(1, menuId, 0, 22);
						needsLayout=true;
					}
				} else if(opt[0]==OPTION_LIST) {
					// List arrows step through the values with wrap-around, and codes 5 and 25 are
					// reported as given.
					if(buttons[0].arrowAt(pointX, pointY)==5) {
						decrementSubIndex();
						canvas.onMenuAction(1, menuId, 0, 5);
						needsLayout=true;
					} else if(buttons[0].arrowAt(pointX, pointY)==25) {
						incrementSubIndex();
						canvas.onMenuAction(1, menuId, 0, 25);
						needsLayout=true;
					}
				} else if(opt[0]==OPTION_LABEL) {
					// Labels and actions only report zone 33; the menu state does not change.
					if(buttons[0].zoneAt(pointX, pointY)==33)
						canvas.onMenuAction(1, menuId, 0, 33);
				} else if(opt[0]==OPTION_ACTION) {
					if(buttons[0].zoneAt(pointX, pointY)==33)
						canvas.onMenuAction(1, menuId, 0, 33);
				}
			} else if(items[selectedIndex] instanceof Object) {
				if(buttons[0].zoneAt(pointX, pointY)==33)
					canvas.onMenuAction(1, menuId, 0, 33);
			}
		} else if(((Integer)items[0])==TYPE_DOUBLE) {
			// Each branch first selects the touched entry (selectPrevious sets 2), because
			// incrementSubIndex and decrementSubIndex act on selectedIndex. Reversing the order
			// would change the other entry's value.
			if(items[2] instanceof Object[]) {
				if(buttons[0].zoneAt(pointX, pointY)==11) {
					selectPrevious();
					decrementSubIndex();
					canvas.onMenuAction(1, menuId, 0, 11);
					needsLayout=true;
				} else if(buttons[0].zoneAt(pointX, pointY)==22) {
					selectPrevious();
					incrementSubIndex();
					canvas.onMenuAction(1, menuId, 0, 22);
					needsLayout=true;
				} else if(buttons[0].arrowAt(pointX, pointY)==5) {
					selectPrevious();
					decrementSubIndex();
					canvas.onMenuAction(1, menuId, 0, 5);
					needsLayout=true;
				} else if(buttons[0].arrowAt(pointX, pointY)==25) {
					selectPrevious();
					incrementSubIndex();
					canvas.onMenuAction(1, menuId, 0, 25);
					needsLayout=true;
				} else if(((Object[])items[2])[0]==OPTION_ACTION && buttons[0].zoneAt(pointX, pointY)==33) {
					selectPrevious();
					canvas.onMenuAction(1, menuId, 0, 33);
					needsLayout=true;
				}

			} else if(items[2] instanceof Object) {
				if(buttons[0].zoneAt(pointX, pointY)==33) {
					selectPrevious();
					canvas.onMenuAction(1, menuId, 0, 33);
					needsLayout=true;
				}
			}
				
			// There is no else here, so the same point is tested against both buttons.
			if(items[3] instanceof Object[]) {
				if(buttons[1].zoneAt(pointX, pointY)==11) {
					selectNext();
					decrementSubIndex();
					canvas.onMenuAction(1, menuId, 1, 11);
					needsLayout=true;
				} else if(buttons[1].zoneAt(pointX, pointY)==22) {
					selectNext();
					incrementSubIndex();
					canvas.onMenuAction(1, menuId, 1, 22);
					needsLayout=true;
				} else if(buttons[1].arrowAt(pointX, pointY)==5) {
					selectNext();
					decrementSubIndex();
					canvas.onMenuAction(1, menuId, 1, 5);
					needsLayout=true;
				} else if(buttons[1].arrowAt(pointX, pointY)==25) {
					selectNext();
					incrementSubIndex();
					canvas.onMenuAction(1, menuId, 1, 25);
					needsLayout=true;
				} else if(((Object[])items[3])[0]==OPTION_ACTION && buttons[1].zoneAt(pointX, pointY)==33) {
					selectNext();
					canvas.onMenuAction(1, menuId, 1, 33);
					needsLayout=true;
				}

			} else if(items[3] instanceof Object) {
				if(buttons[1].zoneAt(pointX, pointY)==33) {
					selectNext();
					canvas.onMenuAction(1, menuId, 1, 33);
					needsLayout=true;
				}
			}
		} else if(((Integer)items[0])==TYPE_TRIPLE) {
			// Only the side arrows step the window. Value and activation hits are taken from the
			// centre button and reported as button 1.
			if(buttons[0].arrowAt(pointX, pointY)==1) {
				selectPrevious();
				canvas.onMenuAction(1, menuId, 0, 1);
				needsLayout=true;
			} else if(buttons[2].arrowAt(pointX, pointY)==3) {
				selectNext();
				canvas.onMenuAction(1, menuId, 2, 3);
				needsLayout=true;
			} else if(items[selectedIndex] instanceof Object[]) {
				Object[] opt = (Object[])items[selectedIndex];
				if(opt[0]==OPTION_SPIN) {
					if(buttons[1].zoneAt(pointX, pointY)==11) {
						subIndices[selectedIndex] = 2;
						canvas.onMenuAction(1, menuId, 1, 11);
						needsLayout=true;
					} else if(buttons[1].zoneAt(pointX, pointY)==22) {
						subIndices[selectedIndex] = 3;
						canvas.onMenuAction(1, menuId, 1, 22);
						needsLayout=true;
					}
				} else if(opt[0]==OPTION_LIST) {
					if(buttons[1].arrowAt(pointX, pointY)==5) {
						decrementSubIndex();
						canvas.onMenuAction(1, menuId, 1, 5);
						needsLayout=true;
					} else if(buttons[1].arrowAt(pointX, pointY)==25) {
						incrementSubIndex();
						canvas.onMenuAction(1, menuId, 1, 25);
						needsLayout=true;
					}
				} else if(opt[0]==OPTION_LABEL) {
					if(buttons[1].zoneAt(pointX, pointY)==33)
						canvas.onMenuAction(1, menuId, 1, 33);
				} else if(opt[0]==OPTION_ACTION) {
					if(buttons[1].zoneAt(pointX, pointY)==33)
						canvas.onMenuAction(1, menuId, 1, 33);
				}
			} else if(items[selectedIndex] instanceof Object) {
				if(buttons[1].zoneAt(pointX, pointY)==33)
					canvas.onMenuAction(1, menuId, 1, 33);
			}
		}

				
		Object[] softKeys;
		// Softkeys are checked after the entries. Softkey slot i is reported with button index i-1
		// (0 to 2, the same range as entry buttons) and code 33. The first hit ends the call.
		if(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS) {
			softKeys = (Object[])items[items.length-1];

			for(int i=1;i<softKeys.length;++i) {
				if(softKeys[i]!=null && buttons[i+2].zoneAt(pointX, pointY)==33) {
					canvas.onMenuAction(1, menuId, 0+i-1, 33);
					return;
				}
			}

		} 
		
	  } catch(Exception e) {}
	}

	/**
	 * Same focus and two-entry selection handling as pointerPressed, applied while dragging.
	 */
	public final void pointerMoved(int pointX, int pointY){
		updateFocus(pointX, pointY, true);
    	  try{
			if(((Integer)items[0])==TYPE_SINGLE)
			{
			}
			else if(((Integer)items[0])==TYPE_DOUBLE)
			{
				if((!(items[2] instanceof Object[]) || items[2] instanceof Object[] && ((Object[])items[2])[0]==OPTION_ACTION) && (!(items[3] instanceof Object[]) || items[3] instanceof Object[] && ((Object[])items[3])[0]==OPTION_ACTION)){
					if(buttons[0].zoneAt(pointX, pointY)==33) {
						selectPrevious();
						needsLayout=true;
					}
					if(buttons[1].zoneAt(pointX, pointY)==33) {
						selectNext();
						needsLayout=true;
					}
				}
			}
			else if(((Integer)items[0])==TYPE_TRIPLE)
			{
			}
    	  } catch(Exception e) {}
	}

	/**
	 * Returns the centre of the first visible button showing an action, checking left to right in
	 * a three-entry menu, or null if there is none. A one-entry menu counts only its selected
	 * entry.
	 */
	public final int[] getActionCenter() {
		try{
		if(((Integer)items[0])==TYPE_SINGLE) {
			if(items[selectedIndex] instanceof Object[] && ((Object[])items[selectedIndex])[0]==OPTION_ACTION)
				return buttons[0].getCenter();
			return null;
		}
		if(((Integer)items[0])==TYPE_DOUBLE) {
			if(items[2] instanceof Object[] && ((Object[])items[2])[0]==OPTION_ACTION)
				return buttons[0].getCenter();
			if(items[3] instanceof Object[] && ((Object[])items[3])[0]==OPTION_ACTION)
				return buttons[1].getCenter();
			return null;
		}
		if(((Integer)items[0])==TYPE_TRIPLE) {
			if(items[leftIndex] instanceof Object[] && ((Object[])items[leftIndex])[0]==OPTION_ACTION)
				return buttons[0].getCenter();
			if(items[selectedIndex] instanceof Object[] && ((Object[])items[selectedIndex])[0]==OPTION_ACTION)
				return buttons[1].getCenter();
			if(items[rightIndex] instanceof Object[] && ((Object[])items[rightIndex])[0]==OPTION_ACTION)
				return buttons[2].getCenter();
			return null;
		}
	  } catch(Exception e) { return null; }
		return null;
	}

	/**
	 * Moves the selection forward with wrap-around. A two-entry menu simply selects entry 3.
	 */
	private void selectNext() {
	  try{
		if(((Integer)items[0])==TYPE_SINGLE) {
			// Past the last entry it wraps to 2. For example, with entries 2 to 4, index 4 goes to
			// 2.
			selectedIndex = (selectedIndex+1>(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS ? items.length-2 : items.length-1)?2:(selectedIndex+1)%items.length);
		} else if(((Integer)items[0])==TYPE_DOUBLE) {
			selectedIndex = 3;
		} else if(((Integer)items[0])==TYPE_TRIPLE) {
			// The window slides right. With entries 2 to 4, left 4, centre 2 and right 3 become 2,
			// 3 and 4, then 3, 4 and 2.
			leftIndex = selectedIndex;
			selectedIndex = rightIndex;
			rightIndex = (rightIndex+1>(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS ? items.length-2 : items.length-1)?2:(rightIndex+1)%items.length);
		}
	  } catch(Exception e) {}
	}
	/**
	 * Mirror of selectNext. Unlike the other helpers, it prints any caught exception.
	 */
	private void selectPrevious() {
	  try{
		if(((Integer)items[0])==TYPE_SINGLE) {
			// Below 2 it wraps to the last entry. For example, with entries 2 to 4, index 2 goes
			// to 4.
			selectedIndex = (selectedIndex-1<2?(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS?items.length-2:items.length-1):(selectedIndex-1)%items.length);
		} else if(((Integer)items[0])==TYPE_DOUBLE) {
			selectedIndex = 2;
		} else if(((Integer)items[0])==TYPE_TRIPLE) {
			rightIndex = selectedIndex;
			selectedIndex = leftIndex;
			// The window slides left. Left 4, centre 2 and right 3 become 3, 4 and 2.
			leftIndex = (leftIndex-1<2?(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS?items.length-2:items.length-1):(leftIndex-1)%items.length);
		}
	  } catch(Exception e) {e.printStackTrace();}
	}
	/**
	 * Steps the selected option to its next value with wrap-around; plain entries are left alone.
	 */
	private void incrementSubIndex() {
	  try{
		if(((Integer)items[0])==TYPE_SINGLE) {
			if(!(items[selectedIndex] instanceof Object[]))
				return;
			
			Object [] s = (Object[])items[selectedIndex];
			// Past the last value it wraps to 2. For a list of length 5 (values 2 to 4), 4 goes to
			// 2.
			subIndices[selectedIndex]=(subIndices[selectedIndex]+1>s.length-1?2:(subIndices[selectedIndex]+1)%s.length);
		} else if(((Integer)items[0])==TYPE_DOUBLE) {
			if(!(items[selectedIndex] instanceof Object[]))
				return;
			
			Object [] s = (Object[])items[selectedIndex];
			// A spin in a two-entry menu is set to its second value rather than stepped, so a
			// repeat tap keeps it there.
			if(s[0]==OPTION_SPIN)
				subIndices[selectedIndex]=3;
			else subIndices[selectedIndex]=(subIndices[selectedIndex]+1>s.length-1?2:(subIndices[selectedIndex]+1)%s.length);
		} else if(((Integer)items[0])==TYPE_TRIPLE) {
			if(items[selectedIndex] instanceof Object[]) {
				Object [] s = (Object[])items[selectedIndex];
				subIndices[selectedIndex]=(subIndices[selectedIndex]+1>s.length-1?2:(subIndices[selectedIndex]+1)%s.length);
			}
		}
	  } catch(Exception e) {}
	}
	/**
	 * Steps the selected option back one value, wrapping from 2 to the last value.
	 */
	private void decrementSubIndex() {
	  try{
		if(((Integer)items[0])==TYPE_SINGLE) {
			if(!(items[selectedIndex] instanceof Object[]))
				return;

			Object [] s = (Object[])items[selectedIndex];
			// For a list of length 5, 2 wraps to 4 and 3 goes to 2.
			subIndices[selectedIndex]=(subIndices[selectedIndex]-1<2?s.length-1:(subIndices[selectedIndex]-1)%s.length);
		} else if(((Integer)items[0])==TYPE_DOUBLE) {
			if(!(items[selectedIndex] instanceof Object[]))
				return;

			Object [] s = (Object[])items[selectedIndex];
			// A spin in a two-entry menu is set to its first value, the counterpart of
			// incrementSubIndex.
			if(s[0]==OPTION_SPIN)
				subIndices[selectedIndex]=2;
			else subIndices[selectedIndex]=(subIndices[selectedIndex]-1<2?s.length-1:(subIndices[selectedIndex]-1)%s.length);
		} else if(((Integer)items[0])==TYPE_TRIPLE) {
			if(items[selectedIndex] instanceof Object[]) {
				Object [] s = (Object[])items[selectedIndex];
				subIndices[selectedIndex]=(subIndices[selectedIndex]-1<2?s.length-1:(subIndices[selectedIndex]-1)%s.length);
			}
		}
	  } catch(Exception e) {}
	}

	/**
	 * Finds the single button under the point, marks it pressed when markPressed is true, and
	 * releases every other button. If nothing is hit, all buttons are released.
	 */
	private void updateFocus(int pointX, int pointY, boolean markPressed) {
		int focusIndex = -1;

    	  try{
			Object[] softKeys;
			// Softkeys are tested first, so where they overlap an entry button the softkey takes
			// focus.
			if(items[items.length-1] instanceof Object[] && ((Object[])items[items.length-1])[0]==SOFTKEYS) {
				softKeys = (Object[])items[items.length-1];
				for(int i=1;i<softKeys.length;++i) {
					if(softKeys[i]!=null) {
						if(buttons[i+2].pressAt(pointX, pointY, markPressed)!=0) {
							focusIndex = i+2;
							break;
						}
					}
				}
			}
    	  } catch(Exception e) {}

		if(focusIndex==-1) {
			for(int i=0;i<visibleCount;++i) {
				// Buttons with a nonzero arrow code are tested through handlePointer, which can
				// also report arrow hits. Others use pressAt.
				if(buttons[i].getArrowCode()!=0) {
					if(buttons[i].handlePointer(pointX, pointY, markPressed)!=0) {
						focusIndex = i;
						break;
					}
				} else {
					if(buttons[i].pressAt(pointX, pointY, markPressed)!=0) {
						focusIndex = i;
						break;
					}
				}
			}
		}
						
		if(focusIndex!=-1) {
			for(int i=0;i<buttons.length;++i)
  				if(i!=focusIndex)
					buttons[i].release(false);	
		} else {
			for(int i=0;i<buttons.length;++i)
  				buttons[i].release(false);	
		}
	}
	
	
}
