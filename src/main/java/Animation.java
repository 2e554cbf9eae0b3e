/*
 * Steps a sprite-sheet animation over time and draws it at a fixed origin. advance is called once
 * per game tick. It moves tick and step through the current animation, using the per-step delays
 * that the SpriteSheet reports. render draws the current step. isFinished reports when the last
 * step has used up its delay. A negative tick stops advance and makes render use drawFrame instead
 * of drawAnimationFrame.
 */
import javax.microedition.lcdui.Graphics;

//-----------------------------------------------
final class Animation {
	
	//Attribute :: Position
    int originX, originY;  
    
	//Attributes :: Sprite sheet
    public SpriteSheet spriteSheet;	
	
	//Attributes :: Animation frame
    int frame, step, tick;
	
    int[] scratch;
    
    //Constructor
    Animation () {
        this.scratch = new int[4];
    }
    
    //Constructor
    Animation( SpriteSheet model, int originX, int originY ) {
        this.originX = originX;
        this.originY = originY;
        this.spriteSheet = model;
        this.scratch = new int[4];
    }
    
    final void setSpriteSheet( SpriteSheet model ) {
        this.spriteSheet = model;
        this.frame = 0;
        this.step = 0;
        this.tick = 0;
    }
    
    /**
     * Choosing the animation that is already playing keeps its progress, so callers can call this
     * every tick without restarting it.
     */
    final void setFrame( int animIndex ) {
        if (animIndex != this.frame) {
            this.frame = animIndex;
            this.step = 0;
            this.tick = 0;
        }
    }
    
    final boolean isFinished() {
        // Finished means being on the last step with either a delay of 0 or a tick that has
        // reached delay − 1, so the next advance would wrap; for example, a delay of 4 is finished
        // at tick 3.
        if ((this.step) != (this.spriteSheet.getFrameCount(this.frame) - 1)) return false;
        
        int aniDelay = this.spriteSheet.getFrameDelay(this.frame, this.step);                
        if ((aniDelay != 0) && (this.tick < (aniDelay - 1))) return false;
        return true;
    }
    
    final void render( Graphics g ) {
        
        if (this.spriteSheet == null) return;
        
        // Render the current step of the animation
        if (this.tick >= 0) {
            this.spriteSheet.drawAnimationFrame( g, this.frame, this.step, this.originX, this.originY, 0, 0, 0);
            
		//Render the whole animation, if object configured accordingly
        } else if (this.frame >= 0) 
            this.spriteSheet.drawFrame( g, this.frame, 
                   this.originX, this.originY, 0 );
									
		//Render a single frame, if object configured accordingly
        else if (this.step >= 0) 
            this.spriteSheet.drawFrame( g, 
                   this.step, this.originX, this.originY, 0, 0, 0);
    }
    
    final void advance() {
        
        if ((this.spriteSheet == null) || GameCanvas.gamePaused) return;
        if (this.tick < 0) return;
        
        int aniDelay = this.spriteSheet.getFrameDelay( this.frame, this.step );
        // A zero delay holds the current step until the animation or sheet is changed.
        if (aniDelay == 0) return;
                
        // Each step lasts delay calls: with delay 3, tick goes to 1 and then 2, and the third call
        // resets it to 0 and moves to the next step, wrapping to step 0 after the last.
        this.tick++;
        if (aniDelay > this.tick) return;
		this.tick = 0;
        this.step++;
        if (this.step >= this.spriteSheet.getFrameCount( this.frame )) this.step = 0;
    }
}
