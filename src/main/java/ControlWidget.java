/*
 * Draws an on-screen control with MIDP Graphics and tracks its pointer state. paint picks a body
 * layout by mode and fills each body through drawBody. It draws labels through the shared
 * GameCanvas painter, or built-in icon strokes when there is no label, and then draws whichever
 * arrows arrowCode selects. handlePointer feeds pressAt and updateArrowHit, which set pressedZone,
 * touched and hitZone. The next paint reads these to shade a pressed body and light one arrow, and
 * release clears them. The painter, the colors and the arrow bounce counters are static, so every
 * widget shares them.
 */
import javax.microedition.lcdui.Graphics;

//-----------------------------------------------
public final class ControlWidget {

	/*
	 * On-screen control: buttons, two-choice toggles, icon buttons and
	 * optional arrows around the body.
	 *
	 * Modes: 1 button, 2 two-choice toggle, 3 button with two label lines,
	 * 4 down triangle icon, 5 circular arrow icon, 6 check mark icon.
	 *
	 * Arrow codes: 1 up, 3 down, 5 left, 25 right; combined arrows use
	 * the sum of their codes (e.g. 4 up and down, 30 left and right).
	 */
    
    // PARAMETERS
    private static int[] idleColors = Palette.paletteSlate;		// Button color in idle state
	private static int[] hoverColors = Palette.paletteBlue;	// ...hover/focus
	/**
	 * Action colors apply only to mode 1 bodies; drawBody gives action-style bodies in any other
	 * mode fillColors instead.
	 */
	private static int[] actionColors = Palette.paletteDarkRed;
	private static int[] actionHighlightColors = Palette.paletteRed;
	/**
	 * An arrow is drawn in accentColors when its code equals hitZone, otherwise in borderColors.
	 */
	private static int[] accentColors = Palette.paletteGold;
	private static int[] borderColors = Palette.paletteSteel;		
	/**
	 * shadowColors fills the outer borderWidth rings of a body and the outline of the left and
	 * right arrows; glowColors outlines the up and down arrows.
	 */
	private static int[] shadowColors = Palette.paletteGray;
	private static int[] glowColors = Palette.paletteIvory;
	private static int[] fillColors = Palette.paletteBlack;
	
	/**
	 * Recomputed at the start of every drawBody call, so the starting value is replaced before any
	 * use.
	 */
	private int[] currentColor = idleColors;				// color chosen for the current body

	/**
	 * Position is the center, not the top-left corner; drawing and hit tests extend width/2 and
	 * height/2 each way from it.
	 */
	private int originX = 0, originY = 0, width = 0,  height = 0;// center and size of widget
	private boolean highlighted = false;
	/**
	 * Set by a press inside a body zone and by release; while true, drawBody shades the body as
	 * pressed.
	 */
	private boolean touched = false;
	private boolean actionStyle = false;
	private boolean goldStyle = false;
	/**
	 * 0 when nothing is pressed, 11 or 22 for the left or right toggle half, 33 for the body in
	 * the other modes.
	 */
	private int pressedZone = 0;							// touched sector of shape
		
	private int mode = 1;						// mode of widget behavior
	private int shape = 0;				// 0 round rectangle, 1 rectangle, 2 ellipse
	/**
	 * In the ring fill, the first borderWidth rings use the shadow color; in the two-shape fill,
	 * it is the inset of the inner shape.
	 */
	private int borderWidth = 2;					// line width of button frame
	private boolean leftSelected = true;				// which half of a toggle is on
	private int arrowCode = 0;			// arrows shown around the widget
	
	/**
	 * 0 draws each arrow as one solid triangle; above 0, an outline triangle is drawn first and a
	 * second one inset by arrowThickness/2 goes over it.
	 */
	private int arrowThickness = 4;    		// outline width of arrows
	private int arrowLength = 20;				// length of arrow triangles
	private int arrowHeight = 25;				// height of arrow triangles
	private int arrowGap = 5;					// gap between body and arrow
    /**
     * 0, or the code 1, 3, 5 or 25 of the single arrow last hit.
     */
    private int hitZone = 0;                  // arrow hit by the last pointer event
    private boolean touchEnabled = false;  // whether the body itself reacts to the pointer
	
    /**
     * True selects the nested-ring fill in drawBody; false selects a shadow shape plus one inner
     * shape.
     */
    private static boolean stepFill = true;

	/**
	 * Labels are drawn only while this is set; without it, the icon modes fall back to their
	 * strokes.
	 */
	private static GameCanvas painter = null;
	
    /**
     * Slot use depends on mode: mode 1 shows slot 0, mode 3 shows slots 0 and 1 as two lines, mode
     * 2 shows slot 0 as a title and slots 1 and 2 on the halves, and modes 4 to 6 show slot 0 in
     * place of the icon.
     */
    private Object[] labels = new Object[3];	// an array to hold labels (left, center, right)

	// Arrow bounce animation
	static private int upFrame = 0;
	/**
	 * Static, so every painted up arrow of every widget advances the same counter; the down
	 * counters work the same way.
	 */
	static private int upTicks = 0; 
	static private int downFrame = 0;
	static private int downTicks = 0;

    /**
     * Every constructor path ends in the seven-argument one. From here the result is mode 1, shape
     * 0, border and arrow thickness 2, and size 10 by 10. The y passed along is 0 − 2 + 1 = −1,
     * which setBounds rejects, so the center stays at (0, 0).
     */
    public ControlWidget() { this(0, 0, 10, 10); }

    private ControlWidget(int originX, int originY, int width, int height) { this(1, 0, 0, 10, 10); }

    private ControlWidget(int mode, int originX, int originY, int width, int height) { 
		this(1, originX, originY - 2 + 1, width, height, 0);
	}

    private ControlWidget(int mode, int originX, int originY, int width, int height, int shape) { 
		this(mode, originX, originY, width, height, 0, 2);
	}

    /**
     * A shape outside 0 to 2 or a border thickness outside 0 to 4 keeps its default; the arrow
     * thickness accepts any non-negative value.
     */
    private ControlWidget(int mode, int originX, int originY, int width, int height, int shape, int thickness) {
		setMode(mode);
		setBounds(originX, originY, width, height);
		this.shape = (shape >= 0 && shape <= 2) ? shape : this.shape;
		this.borderWidth = (thickness >= 0 && thickness <= 4) ? thickness : this.borderWidth;
		this.arrowThickness = (thickness >= 0 && thickness >= 0) ? thickness : this.arrowThickness;
	}
				
	/* GETTER AND SETTER METHODS */
	
	public final int getArrowCode() { return this.arrowCode; }
	
	/**
	 * A new array each call, so changing it does not move the widget.
	 */
	public final int[] getCenter() {
		return new int[] {this.originX, this.originY};	
	}
	
	/**
	 * Accepted codes are exactly the 16 sums of distinct members of 1, 3, 5 and 25. These sums are
	 * all different, so each code names one set of arrows; for example, 31 = 1 + 5 + 25 means up,
	 * left and right. Any other value leaves the old code in place.
	 */
	public final void setArrowCode(int arrowCode) {
		this.arrowCode = 
					(arrowCode == 0 || 
					arrowCode == 25 || 
					arrowCode == 5 || 
					arrowCode == 1 ||
					arrowCode == 3 || 
					arrowCode == 30 || 
					arrowCode == 4 || 
					arrowCode == 26 || 
					arrowCode == 6 || 
					arrowCode == 28 || 
					arrowCode == 8 || 
					arrowCode == 31 || 	
					arrowCode == 29 || 	
					arrowCode == 33 ||
					arrowCode == 9 ||
					arrowCode == 34)
					? arrowCode : this.arrowCode;
	}
	
	public final void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }
	
	public final void setActionStyle(boolean actionStyle) { this.actionStyle = actionStyle; }

    public final void setGoldStyle(boolean goldStyle) {
        this.goldStyle = goldStyle;
    } 
	
	/**
	 * Values outside 1 to 6 are ignored.
	 */
	public final void setMode(int mode) { 
		this.mode = (mode >= 1 && mode <= 6) ? mode : this.mode; 
	}
	
	public final void setLeftSelected(boolean leftSelected) { this.leftSelected = leftSelected; }
	
    public final void setTouchEnabled(boolean touchEnabled) { 
        this.touchEnabled = touchEnabled;
    }  
    
	/**
	 * A negative argument keeps that field's old value, so a caller can pass −1 to change only
	 * some fields; 0 is accepted.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		this.originX = x > -1 ? x : this.originX;
		this.originY = y > -1 ? y : this.originY;
		this.width = width > -1 ? width : this.width;
		this.height = height > -1 ? height : this.height;
	}
	
	/**
	 * Labels are handed unchanged to the painter's drawMessage, which decides how to render each
	 * object.
	 */
	public final void setLabels( Object left, Object center, Object right ) {
		this.labels[0] = left;
		this.labels[1] = center;
		this.labels[2] = right;
	}

    /**
     * Fills slots 0 and 1: in mode 3 these become the upper and lower lines, in mode 2 the title
     * and the left half.
     */
    public final void setTwoLabels( Object left, Object right ) {
        setLabels(left, right, null);
    }

    /**
     * Slot 0 is the one read by modes 1 and 4 to 6.
     */
    public final void setOneLabel( Object center ) {
        setLabels(center, null, null);
    }
	
	// Canvas used to draw the labels of all widgets
	public static void setPainter(GameCanvas painter) {
		// One painter serves all widgets.
		ControlWidget.painter = painter;
	}
	
	public final void paint(Graphics g) {    
		// Drawing order is body, then labels or icon, then arrows, so the arrows end up on top of
		// the body.
		if (g == null) return;

		if (this.mode == 1) { // plain button
			drawBody(g, this.originX, this.originY, this.width, this.height, 
				this.highlighted, this.actionStyle, this.touched);
			drawLabel(g, this.labels != null ? this.labels.length > 0 ?
				this.labels[0] : null : null, this.originX, this.originY); 
		} else if (this.mode == 3) { // button with one or two label lines
			drawBody(g, this.originX, this.originY, this.width, this.height, 
				this.highlighted, this.actionStyle, this.touched);
			// With slot 0 empty, slot 1 is centered alone; otherwise the two lines sit height/6
			// above and below center, for example 10 px each way for height 60.
			if (this.labels == null || this.labels.length == 0 || this.labels[0] == null) {
				drawLabel(g, this.labels != null ? this.labels.length > 1 ?
					this.labels[1] : null : null, this.originX, this.originY); 
			} else {
				drawLabel(g, this.labels != null ? this.labels.length > 0 ?
					this.labels[0] : null : null, this.originX, this.originY - this.height/6);
				drawLabel(g, this.labels != null ? this.labels.length > 1 ?
					this.labels[1] : null : null, this.originX, this.originY + this.height/6); 
			}			
			
		} else if (this.mode == 2) { // two-choice toggle
            // Background in the action style, which outside mode 1 uses the fill color. Each half
            // is width/3 by height/2, centered width/4 left or right and height/6 below center.
            // For 120 by 60 that gives 40 by 30 halves at x ±30, y +10. A half shows pressed only
            // while its zone was hit and the widget is touched.
            drawBody(g, this.originX, this.originY, this.width, this.height, 
                false, true, false);
            
			// Left element
			drawBody(g, this.originX - this.width / 4, this.originY + this.height/6, 
				this.width / 3, this.height / 2, this.leftSelected, this.actionStyle, 
				this.pressedZone == 11 && this.touched);

			// Right element
			drawBody(g, this.originX + this.width / 4, this.originY + this.height/6,
				this.width / 3, this.height / 2, !this.leftSelected, this.actionStyle, 
				this.pressedZone == 22 && this.touched);

			drawLabel(g, this.labels != null ? this.labels.length > 0 ?
				this.labels[0] : null : null, this.originX, this.originY - this.height/6);
			
			drawLabel(g, this.labels != null ? this.labels.length > 1 ?
				this.labels[1] : null : null, this.originX - this.width / 4, this.originY + this.height/6);

			drawLabel(g, this.labels != null ? this.labels.length > 2 ?
				this.labels[2] : null : null, this.originX + this.width / 4, this.originY + this.height/6);

		} else if (this.mode == 4) { // down triangle icon
			// Icon modes pass action style as false, so their body uses the hover or idle colors,
			// or the gold tones, never the action ones.
			drawBody(g, this.originX, this.originY, this.width, this.height, this.highlighted, false, this.touched);
			// When a painter is set, a label in slot 0 replaces the icon.
			if (painter != null && this.labels[0] != null) {
				painter.drawMessage(g, this.labels != null ? this.labels.length > 0 ?
				this.labels[0] : null : null, this.originX, this.originY);
				} else {
                                // No setColor here: the triangle uses the last color drawBody set.
                                // For height 35, the two top vertices are 7 px left and right of
                                // center at 5 px above it, and the tip is 5 px below center.
                                g.fillTriangle(this.originX - this.height/ 5,
					this.originY - this.height / 7, 
					this.originX + this.height / 5,
					this.originY - this.height / 7, 
					this.originX ,
					this.originY + this.height / 7);
			}
		} else if (this.mode == 6) { // check mark icon
			drawBody(g, this.originX, this.originY, this.width, this.height, this.highlighted, false, this.touched);
			if ( painter  != null && this.labels[0] != null){
				painter .drawMessage(g, this.labels != null ? this.labels.length > 0 ?
				this.labels[0] : null : null, this.originX, this.originY);
			} else {
                    // Short stroke
                    g.drawLine(this.originX-this.width/4, this.originY, this.originX, this.originY + this.height/4);
                    // The extra lines, shifted by 1 and 2 px, thicken each stroke to three pixels.
                    // The short stroke runs from width/4 left of center down to height/4 below
                    // center. The long stroke rises from there to width/4 right of center and
                    // height/4 above it.
                    g.drawLine(this.originX-this.width/4+1, this.originY, this.originX, this.originY + this.height/4-1);
                    g.drawLine(this.originX-this.width/4+2, this.originY, this.originX, this.originY + this.height/4-2);
                    // Long stroke
                    g.drawLine(this.originX, this.originY + this.height/4, this.originX+this.width/4, this.originY - this.height/4);
                    g.drawLine(this.originX, this.originY + this.height/4-1, this.originX+this.width/4-1, this.originY - this.height/4);
                    g.drawLine(this.originX, this.originY + this.height/4-2, this.originX+this.width/4-2, this.originY - this.height/4);
			}
		} else if (this.mode == 5) { // circular arrow icon
			drawBody(g, this.originX, this.originY, this.width, this.height, this.highlighted, false, this.touched);
			if (painter != null
				&& this.labels[0] != null) {
                painter.drawMessage(g, this.labels != null ? this.labels.length > 0 ?
				this.labels[0] : null : null, this.originX, this.originY);
			} else {
				
                // Arc, drawn three times to make it thicker
                g.drawArc(this.originX - this.height / 5, this.originY - this.height / 5
                        ,this.height / 3, this.height / 3
                        ,165 + 30, 225);
                // MIDP arcs start at 195 degrees, counted counterclockwise from three o'clock, and
                // sweep 225 degrees. The arc sits inside a height/3 square whose corner is
                // height/5 up and left of center; the copies shifted 1 px left and right thicken
                // it.
                g.drawArc(this.originX - this.height / 5-1, this.originY - this.height / 5
                        ,this.height / 3, this.height / 3
                        ,165 + 30, 225);
                g.drawArc(this.originX - this.height / 5+1, this.originY - this.height / 5
                        ,this.height / 3, this.height / 3
                        ,165 + 30, 225);
                
                // Arrow head, horizontal part
                g.drawLine(this.originX - this.height/5 -1, this.originY , this.originX -1, this.originY);
                // Each arrow-head line is doubled one pixel over to make it two pixels wide.
                g.drawLine(this.originX - this.height/5 -1, this.originY -1, this.originX -1, this.originY -1);
                // Arrow head, vertical part
                g.drawLine(this.originX - this.height/5 -1, this.originY , this.originX - this.height/5 -1, this.originY + this.height /5);
                g.drawLine(this.originX - this.height/5 -2, this.originY , this.originX - this.height/5 -2, this.originY + this.height /5);
			}
		}
        
        // Codes outside the cases draw nothing; setArrowCode never stores one.
        if (this.arrowCode != 0) {
            // Each case draws the arrows whose codes add up to it, then returns; a case holding up
            // or down also advances the shared bounce counter once per paint.
            switch (this.arrowCode) {
                case 1: {
                    drawUpArrow(g);
                }
                    return;
                case 3: {
                    drawDownArrow(g);
                }
                    return;
                case 4: {
                    drawUpArrow(g);
                    drawDownArrow(g);
                }
                    return;
                case 5: {
                    drawLeftArrow(g);
                }
                    return;
                case 6: {
                    drawLeftArrow(g);
                    drawUpArrow(g);
                }
                    return;
                case 8: {
                    drawLeftArrow(g);
                    drawDownArrow(g);
                }
                    return;
                case 9: {
                    drawLeftArrow(g);
                    drawUpArrow(g);
                    drawDownArrow(g);
                }
                    return;
                case 25: {
                    drawRightArrow(g);
                }
                    return;
                case 26: {
                    drawRightArrow(g);
                    drawUpArrow(g);
                }
                    return;
                case 28: {
                    drawRightArrow(g);
                    drawDownArrow(g);
                }
                    return;
                case 29: {
                    drawRightArrow(g);
                    drawUpArrow(g);
                    drawDownArrow(g);
                }
                    return;
                case 30: {
                    drawLeftArrow(g);
                    drawRightArrow(g);
                }
                    return;
                case 31: {
                    drawLeftArrow(g);
                    drawRightArrow(g);
                    drawUpArrow(g);
                }
                    return;
                case 33: {
                    drawLeftArrow(g);
                    drawRightArrow(g);
                    drawDownArrow(g);
                }
                    return;
                case 34: {
                    drawLeftArrow(g);
                    drawRightArrow(g);
                    drawUpArrow(g);
                    drawDownArrow(g);
                }
                    break;
                default:
                    break;
            }
        }         
	}
	
	/**
	 * Without a painter or a label, nothing is drawn.
	 */
	private void drawLabel(Graphics g, Object label, int originX, int originY) {
		if (painter  != null && label != null){
			painter .drawMessage(g, label, originX, originY);
		}
	}   
	
    /**
     * The second flag takes precedence. When it is set, mode 1 uses the action colors (red with
     * the first flag, dark red without) and other modes use the fill color. Otherwise the first
     * flag picks hover over idle, with goldStyle swapping them for the two gold tones. The
     * shape is centered on the given point.
     */
    private void drawBody(Graphics g, int originX, int originY,
			int width, int height, boolean lighted,
			boolean asAction, boolean asPressed) {  

		// The mode test reads the widget's own mode, so the half-size bodies of a mode 2 toggle in
		// action style also get fillColors.
		this.currentColor = 
				lighted ? 
				(asAction? 
					(this.mode != 1 ? 
						fillColors : this.actionHighlightColors)
					: 
					(this.goldStyle ? 
						Palette.paletteGoldAlt : this.hoverColors)) 
				: 
				(asAction 
					?
					(this.mode != 1 ? 
						fillColors : this.actionColors) 
					: 
					(this.goldStyle ? 
						Palette.paletteAmber : this.idleColors));

		// Brightness offset: each channel is raised by 3 × drawRamp and capped at 255. A pressed
		// body starts at the widget's height field and an unpressed one at 0.
		int drawRamp = asPressed ? this.height : 0;

		if (!stepFill) {

			// Shadow
			try { 
				// MIDP setColor throws IllegalArgumentException for a channel outside 0 to 255;
				// each catch falls back to the unmodified base color.
				g.setColor(shadowColors[0],
					shadowColors[1],
					shadowColors[2]); 
			} catch (Exception ex) {
				g.setColor(this.currentColor[0], 
				this.currentColor[1], this.currentColor[2]);
			}  
			// Every shape, here and in the ring loop, is drawn one pixel above the center.
			switch (this.shape) { 
					case 1:
						g.fillRect(originX - width /  2,
							originY - height / 2 - 1, width, 
							height);
					break; 
					case 2:
						g.fillArc(originX - width / 2,
						originY - height / 2 - 1, width, height,
						0, 360);
					break; 
					default:
						g.fillRoundRect(originX - width /  2,
							originY - height / 2 - 1, width, 
							height, 20, 20);
					break;
			}
			try {
				g.setColor(drawRamp * 3 + this.currentColor[0] 
				> 0xff ? 0xff : drawRamp * 3 
				+ this.currentColor[0],
				drawRamp * 3 + this.currentColor[1] 
				> 0xff ? 0xff : drawRamp * 3 
				+ this.currentColor[1],
				drawRamp * 3 + this.currentColor[2] 
				> 0xff ? 0xff : drawRamp * 3 
				+ this.currentColor[2]);
			} catch (Exception ex) {
				g.setColor(this.currentColor[0], 
				this.currentColor[1], this.currentColor[2]);
			} 
			// The inner shape is inset by borderWidth on every side; for example, a 60 by 30 body
			// with border 2 gets a 56 by 26 fill.
			int origin1 = this.borderWidth;
			switch (this.shape) {
				case 1:
						g.fillRect(originX - width / 2 
						+ origin1, originY - height / 2 
						+ origin1 - 1, width - (origin1 
						<< 1), height  
						- (origin1 << 1));
					break;
				case 2:
						g.fillArc(originX - width / 2 
						+ origin1, originY - height / 2 
						+ origin1 - 1, width - (origin1 
						<< 1), height  
						- (origin1 << 1), 0, 360);
					break;
				default: 
						g.fillRoundRect(originX - width /  2 
						+ origin1, originY - height / 2 
						+ origin1 - 1, width - (origin1 
						<< 1), height - (origin1 << 1),  
						20, 20);
					break;
			}			
			// This final color draws nothing in this method. It stays set for the icon strokes
			// that paint draws next, as the base color brightened by 3 × height unless the body is
			// pressed.
			int origin2 = asPressed ? 0 : 
				this.height;
			try {
				g.setColor(origin2 * 3 + this.currentColor[0] 
				> 0xff ? 0xff : origin2 * 3 
				+ this.currentColor[0],
				origin2 * 3 + this.currentColor[1] 
				> 0xff ? 0xff : origin2 * 3 
				+ this.currentColor[1],
				origin2 * 3 + this.currentColor[2] 
				> 0xff ? 0xff : origin2 * 3 
				+ this.currentColor[2]);
			} catch (Exception ex) {
			 
				g.setColor(this.currentColor[0], 
				this.currentColor[1], this.currentColor[2]);
			}  
		} else {   
        // Nested shapes, each one step brighter (or darker when animated)
        for (int i = 0; i < this.height; i++) {            
			try {
				// Ring i is inset by i on every side, so each later ring covers the center of the
				// earlier ones and each earlier ring remains as a one-pixel band. The loop count
				// comes from the widget's height field, not from the height argument.
				if (i < this.borderWidth) {
					g.setColor(shadowColors[0], shadowColors[1], 
					shadowColors[2]);  
				} else {
					// For slate (63, 95, 104), unpressed ring 10 gets (93, 125, 134). Pressed with
					// height 60, ring 10 gets ramp 50 and (213, 245, 254), so pressed bodies are
					// brightest at the edge and unpressed ones brightest at the center.
					g.setColor(drawRamp * 3 + this.currentColor[0] 
					> 0xff ? 0xff : drawRamp * 3 + this.currentColor[0],
					drawRamp * 3 + this.currentColor[1] > 0xff 
					? 0xff : drawRamp * 3 + this.currentColor[1],
					drawRamp * 3 + this.currentColor[2] > 0xff 
					? 0xff : drawRamp * 3 + this.currentColor[2]);
				}
			} catch (Exception ex) {
				g.setColor(this.currentColor[0], 
				this.currentColor[1], this.currentColor[2]);
			}
			 
            // Changing the ramp only after setColor makes ring i use ramp i, or height − i when
            // pressed.
            drawRamp += asPressed ? -1 : +1; 
            switch (this.shape) {
				case 1:
						g.fillRect(originX - width / 2 + i, 
						originY - height / 2 + i - 1, 
						width - (i << 1),
						height - (i << 1));
					break;
				case 2:
						g.fillArc(originX - width / 2 + i, 
						originY - height / 2 + i - 1, 
						width - (i << 1),
						height - (i << 1),
						0, 360);
					break;
				default:
						g.fillRoundRect(originX - width / 2 + i, 
						originY - height / 2 + i - 1, 
						width - (i << 1),
						height - (i << 1),
						20, 20);
					break;
			}
        }
		}
	}

	/**
	 * Take the defaults (gap 5, length 20, arrowHeight 25) and a 60-wide body centered at (100,
	 * 100). The triangle's base is then at x 65 from y 88 to 112 and its tip at x 45. With
	 * thickness 4, the inner triangle runs from x 63 to 47 and from y 90 to 110.
	 */
	private void drawLeftArrow(Graphics g) {
		if (this.arrowThickness != 0) {  
			g.setColor(this.shadowColors[0], 
			this.shadowColors[1], this.shadowColors[2]); 
			g.fillTriangle(
					this.originX - this.width / 2 - this.arrowGap, 
					this.originY - this.arrowHeight / 2,
					this.originX - this.width / 2 - this.arrowGap, 
					this.originY + this.arrowHeight / 2,
					this.originX - this.width / 2 - this.arrowLength - this.arrowGap, 
					this.originY
			); 
			
			// The inner triangle leaves about arrowThickness/2 of the outline showing around it.
			if (this.hitZone == 5) {
				g.setColor(this.accentColors[0], 
					this.accentColors[1], this.accentColors[2]); 			
			} else {
				g.setColor(this.borderColors[0], 
					this.borderColors[1], this.borderColors[2]); 			
			}
			g.fillTriangle(
					this.originX - this.width / 2 - this.arrowGap - this.arrowThickness / 2, 
					this.originY - this.arrowHeight / 2 + this.arrowThickness / 2,
					this.originX - this.width / 2 - this.arrowGap - this.arrowThickness / 2, 
					this.originY + this.arrowHeight / 2 - this.arrowThickness / 2,
					this.originX -  this.width / 2 - this.arrowLength - this.arrowGap 
					   +  (this.arrowThickness / 2),
					this.originY
			); 
		} else {
			if (this.hitZone == 5) {
				g.setColor(this.accentColors[0], 
					this.accentColors[1], this.accentColors[2]); 			
			} else {
				g.setColor(this.borderColors[0], 
					this.borderColors[1], this.borderColors[2]); 			
			}
			g.fillTriangle(          
					this.originX - this.width / 2 - this.arrowGap, 
					this.originY - this.arrowHeight / 2,
					this.originX - this.width / 2 - this.arrowGap, 
					this.originY + this.arrowHeight / 2,
					this.originX - this.width / 2 - this.arrowLength - this.arrowGap, 
					this.originY
			); 			
		}
	}    
	
	/**
	 * Mirror image of the left arrow on the right side; it is lit when hitZone is 25.
	 */
	private void drawRightArrow(Graphics g) {
		if (this.arrowThickness != 0) {
			g.setColor(this.shadowColors[0], 
            this.shadowColors[1], this.shadowColors[2]);	
			g.fillTriangle(
				this.originX + this.width / 2 + this.arrowGap, 
				this.originY - this.arrowHeight / 2,
				this.originX + this.width / 2 + this.arrowGap, 
				this.originY + this.arrowHeight / 2,
				this.originX + this.width / 2 + this.arrowLength + this.arrowGap,
				this.originY
			);	
			if (this.hitZone == 25) {
				g.setColor(this.accentColors[0], 
					this.accentColors[1], this.accentColors[2]); 			
			} else {
				g.setColor(this.borderColors[0], 
					this.borderColors[1], this.borderColors[2]); 			
			}			
			g.fillTriangle(
					this.originX + this.width / 2 + this.arrowGap + this.arrowThickness / 2, 
					this.originY - this.arrowHeight / 2 + this.arrowThickness / 2,
					this.originX + this.width / 2 + this.arrowGap + this.arrowThickness / 2, 
					this.originY + this.arrowHeight / 2 - this.arrowThickness / 2,
					this.originX + this.width / 2 + this.arrowLength + this.arrowGap 
					- (this.arrowThickness / 2), 
					this.originY
			); 			
		} else {
		if (this.hitZone == 25) {
			g.setColor(this.accentColors[0], 
				this.accentColors[1], this.accentColors[2]); 			
		} else {
			g.setColor(this.borderColors[0], 
				this.borderColors[1], this.borderColors[2]); 			
		}			
			g.fillTriangle(         
				this.originX + this.width / 2 + this.arrowGap, 
				this.originY - this.arrowHeight / 2,
				this.originX + this.width / 2 + this.arrowGap, 
				this.originY + this.arrowHeight / 2,
				this.originX + this.width / 2 + this.arrowLength + this.arrowGap,
				this.originY
			);	
		}
	}
	
	/**
	 * The bounce offset is added to every y, moving the arrow 0 to 2 px down toward the body. For
	 * a body 40 high centered at y 100, the base lies at y 75 and the tip at y 55 before the
	 * offset.
	 */
	private void drawUpArrow(Graphics g) {
		// Bounce offset cycling over three frames
		upFrame = upTicks++ % 3; 
		if (this.arrowThickness != 0) {
			g.setColor(this.glowColors[0], 
            this.glowColors[1], this.glowColors[2]);
			g.fillTriangle(
				this.originX - this.arrowHeight / 2,
				this.originY - this.height / 2
					- this.arrowGap + upFrame, 
				this.originX + this.arrowHeight / 2,
				this.originY - this.height / 2 
					- this.arrowGap + upFrame, 
				this.originX,
				this.originY - this.height / 2 
					- this.arrowLength - this.arrowGap + upFrame
			);
			if (this.hitZone == 1) {
				g.setColor(this.accentColors[0], 
					this.accentColors[1], this.accentColors[2]); 			
			} else {
				g.setColor(this.borderColors[0], 
					this.borderColors[1], this.borderColors[2]); 			
			}			
			g.fillTriangle(        
				this.originX - this.arrowHeight / 2 
					+ this.arrowThickness / 2,
				this.originY - this.height / 2 
					- this.arrowGap - (this.arrowThickness / 2) + upFrame,
				this.originX + this.arrowHeight / 2 
					- this.arrowThickness / 2,
				this.originY - this.height / 2 
					- this.arrowGap - (this.arrowThickness / 2) + upFrame, 
				this.originX,
				this.originY - this.height / 2 
					- this.arrowLength - this.arrowGap + (this.arrowThickness / 2) + upFrame
			);
		} else {
			if (this.hitZone == 1) {
				g.setColor(this.accentColors[0], 
					this.accentColors[1], this.accentColors[2]); 			
			} else {
				g.setColor(this.borderColors[0], 
					this.borderColors[1], this.borderColors[2]); 			
			}			
			g.fillTriangle(         
				this.originX - this.arrowHeight / 2,
				this.originY - this.height / 2
					- this.arrowGap + upFrame, 
				this.originX + this.arrowHeight / 2,
				this.originY - this.height / 2 
					- this.arrowGap + upFrame, 
				this.originX,
				this.originY - this.height / 2 
					- this.arrowLength - this.arrowGap + upFrame
			);
		}
	}         
	
	/**
	 * Mirror image of the up arrow below the body; the offset is subtracted, so this arrow also
	 * bounces toward the body.
	 */
	private void drawDownArrow(Graphics g) {
		// Bounce offset cycling over three frames
		downFrame = downTicks++ % 3; 
		if (this.arrowThickness != 0) {
			g.setColor(this.glowColors[0], 
            this.glowColors[1], this.glowColors[2]);
			g.fillTriangle(
				this.originX - this.arrowHeight / 2,
				this.originY + this.height / 2
					+ this.arrowGap - downFrame, 
				this.originX + this.arrowHeight / 2,
				this.originY + this.height / 2
					+ this.arrowGap - downFrame, 
				this.originX,
				this.originY + this.height / 2
					+ this.arrowLength + this.arrowGap - downFrame
			);
			if (this.hitZone == 3) {
				g.setColor(this.accentColors[0], 
					this.accentColors[1], this.accentColors[2]); 			
			} else {
				g.setColor(this.borderColors[0], 
					this.borderColors[1], this.borderColors[2]); 			
			}			
			g.fillTriangle(
				this.originX - this.arrowHeight / 2 
					+ this.arrowThickness / 2,
				this.originY + this.height / 2
					+ this.arrowGap + (this.arrowThickness / 2) - downFrame,
				this.originX + this.arrowHeight / 2 
					- this.arrowThickness / 2,
				this.originY + this.height / 2
					+ this.arrowGap + (this.arrowThickness / 2) - downFrame,
				this.originX,
				this.originY + this.height / 2
					+ this.arrowLength + this.arrowGap - (this.arrowThickness / 2) - downFrame
			);
		} else {
			if (this.hitZone == 3) {
				g.setColor(this.accentColors[0], 
					this.accentColors[1], this.accentColors[2]); 			
			} else {
				g.setColor(this.borderColors[0], 
					this.borderColors[1], this.borderColors[2]); 			
			}				
			g.fillTriangle(         
				this.originX - this.arrowHeight / 2,
				this.originY + this.height / 2
					+ this.arrowGap - downFrame, 
				this.originX + this.arrowHeight / 2,
				this.originY + this.height / 2
					+ this.arrowGap - downFrame, 
				this.originX,
				this.originY + this.height / 2
					+ this.arrowLength + this.arrowGap - downFrame
			);
		}
	}      
	
	// Returns the code of the arrow under the point, or 0
	public final int arrowAt(int mouseX, int mouseY)  {
		// Each test is the bounding box of one arrow triangle, with strict bounds and without the
		// bounce offset. A box counts only if arrowCode contains that arrow, and left, right, up
		// and down are tried in that order. For a 60-wide body at (100, 100) with default sizes,
		// the left box is x 45 to 65 and y 88 to 112, both exclusive, so (50, 100) gives 5 and
		// (45, 100) gives 0.
		if (// left arrow
            mouseX > (this.originX - this.width / 2 - this.arrowLength - this.arrowGap) 
			&& mouseX < (this.originX - this.width / 2 - this.arrowGap)
			&& mouseY > (this.originY - this.arrowHeight / 2) 
			&& mouseY < (this.originY + this.arrowHeight / 2)
			&&  (arrowCode == 5 || arrowCode == 30 
			|| arrowCode == 34 || arrowCode == 9
			||  arrowCode == 31 || arrowCode == 33
			||  arrowCode == 6 || arrowCode == 8)) {
			return 5;
		} else if (// right arrow
            mouseX > (this.originX + this.width / 2 + this.arrowGap) 
			&& mouseX < (this.originX + this.width / 2 + this.arrowLength + this.arrowGap)
			  && mouseY > (this.originY - this.arrowHeight / 2) 
			&& mouseY < (this.originY + this.arrowHeight / 2)
			&&  (arrowCode == 25 || arrowCode == 30 
			|| arrowCode == 34 || arrowCode == 29
			||  arrowCode == 31 || arrowCode == 33
			||  arrowCode == 26 || arrowCode == 28)) {
			return 25;
		} else if (// up arrow
            mouseX > (this.originX - this.arrowHeight / 2) 
			&& mouseX < (this.originX + this.arrowHeight / 2)
			&& mouseY > (this.originY - this.height / 2
				- this.arrowLength - this.arrowGap)
			&&  mouseY < (this.originY - this.height / 2
				 - this.arrowGap)			  
				&&  (arrowCode == 1 || arrowCode == 4 
				|| arrowCode == 34 || arrowCode == 9
				||  arrowCode == 31 || arrowCode == 29
				||  arrowCode == 6 || arrowCode == 26)) {
			return 1;
		} else if (// down arrow
			mouseX > (this.originX - this.arrowHeight / 2) 
			&& mouseX < (this.originX + this.arrowHeight / 2)
			&& mouseY > (this.originY + this.height / 2 
				   + this.arrowGap)
			&&  mouseY < (this.originY + this.height / 2 
				  + this.arrowLength + this.arrowGap)  
				  &&  (arrowCode == 3 || arrowCode == 4 
				|| arrowCode == 34 || arrowCode == 9
				||  arrowCode == 29 || arrowCode == 33
				||  arrowCode == 8 || arrowCode == 28)) {			return 3;
		} else return 0; // return 0, if not any group
	}
	
	// Returns 11 or 22 for the halves of a toggle, 33 for the body of other modes, else 0
	public final int zoneAt(int mouseX, int mouseY) {
		// The half zones match the halves that paint draws: for 120 by 60 at (100, 100), the left
		// zone is x 50 to 90 and y 95 to 125, exclusive. Points on the title or between the halves
		// give 0, not 33.
		if (this.mode == 2) {
			if (// Left zone
				mouseX > this.originX 
					- this.width / 4 - this.width / 3 / 2
				&& mouseX < this.originX 
					- this.width / 4 + this.width / 3 / 2 
				&& mouseY > this.originY + this.height / 6
					- this.height / 2 / 2 
				&& mouseY < this.originY + this.height / 6
					+ this.height / 2 / 2) {			
				return 11;
			} else if (// Right zone
				mouseX > this.originX 
					+ this.width / 4 - this.width / 3 / 2
				&& mouseX < this.originX 
					+ this.width / 4 + this.width / 3 / 2 
				&& mouseY > this.originY + this.height / 6
					- this.height / 2 / 2 
				&& mouseY < this.originY + this.height / 6
					+ this.height / 2 / 2) {	
				return 22;
			}
		} else if (mouseX > this.originX - this.width / 2
			&& mouseX < this.originX + this.width / 2 
			&& mouseY > this.originY - this.height / 2 
			&& mouseY < this.originY + (this.height / 2)) {
			// The body test is a rectangle for every shape, so the corners outside an ellipse or a
			// rounded rectangle also count.
			return 33;
		} 
		return 0;
	}

	/**
	 * Clears touched when an arrow is hit, so the body does not stay shaded as pressed while an
	 * arrow is lit; with no arrows, hitZone is forced to 0.
	 */
	private int updateArrowHit(int mouseX, int mouseY) {
		if (this.arrowCode == 0) {
			this.hitZone = 0;
		} else {
			this.hitZone = this.arrowAt(mouseX, mouseY); 
			if (this.hitZone != 0) {
				this.touched = false;
			}
		}
		return this.hitZone;
	}

	public final int pressAt(int mouseX, int mouseY, boolean pressed) {
		// Reset on each call. A release event (pressed false) inside a zone sets touched to false
		// and leaves pressedZone at 0, so only presses return a zone. Outside every zone, touched
		// is left as it was.
		this.pressedZone = 0;
		if (this.mode == 2) {
			if (this.zoneAt(mouseX, mouseY) == 11) {
				this.pressedZone = pressed ? 
					11 : this.pressedZone;
				this.touched = pressed;
			} 
			if (this.zoneAt(mouseX, mouseY) == 22) {
				this.pressedZone = pressed ? 
					22 : this.pressedZone;
				this.touched = pressed;
			}
		} else {
			if (this.zoneAt(mouseX, mouseY) == 33) {
				this.pressedZone = pressed ? 
					33 : this.pressedZone;
				this.touched = pressed;
			}				
		}	 			
        // A body press clears any arrow highlight, the counterpart of updateArrowHit clearing
        // touched.
        if (this.pressedZone != 0) {
            this.hitZone = 0;
        }
		return this.pressedZone;
	}
	
	// Body zones are checked only when touch is enabled; arrows are always checked
	public final int handlePointer(int mouseX, int mouseY, boolean pressed) {
        // With touch enabled, the body is checked first, so a press there returns 11, 22 or 33
        // before the arrows are looked at. Otherwise only the arrows are tested, and pressedZone
        // keeps its last value. The result is 0 when nothing matches.
        int zone = 0;
        if (this.touchEnabled) {
            zone = pressAt(mouseX, mouseY, pressed);
            if (zone != 0) {
                return zone;
            }
            zone = updateArrowHit(mouseX, mouseY);
            if (zone  != 0) {
                return zone;
            }
        } else {
            zone = updateArrowHit(mouseX, mouseY);
            if (zone != 0) {
                return zone;
            }
        }
		return zone;
	}
	
	/**
	 * Passing true keeps the pressed look and both zones and returns 0; passing false clears them
	 * and returns 1.
	 */
	public final int release(boolean stayTouched) {
		this.touched = stayTouched;
		if (this.touched == false) {
			this.pressedZone = 0;
			this.hitZone = 0;
			return 1;
		}
		return 0;
	}
}
