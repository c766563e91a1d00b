import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Sprite {
    
	// particle rendering properties
	private byte []particles;
	public int spawnInterval = 1;
	public int spawnJitter = 5;
	public int particleRange = 10;
	public int particleLifetime = 15;

	private int particleCount;
	private int particleTimer;
	
	public Random random;
	
	// scripts
	protected byte []script;
	protected int scriptIndex;
	protected int scriptTick;
	protected int scriptLoops;
	protected int scriptLoopLimit;
	protected int scriptFlags;
	
    public static byte DIR_UP = 0;
	public static byte DIR_RIGHT = 1;
	public static byte DIR_DOWN = 2;
	public static byte DIR_LEFT = 3;
	
	// animations
	public int frameIndex;
	protected int facing;
	protected int forcedFacing = -1;
	private byte []frameInfo;
	protected int transform;
	private int frameCount;
	public boolean rotated;
	
	// position and current frame size
	public int x;
	public int y;
	public int frameWidth;
	public int frameHeight;
	
	// velocity
	public int dx;
	public int dy;
	
	// initial properties
	public int startDx = 2;
	public int startDy = 2;
	public int speed = 2;
	public int maxTicks = -1;
	public int ticks = 0;
	
	public boolean active;
	public Object userData;
	
	// sprite animation
	private short [][]frames;
	private short []image;
	protected short startX;
	protected short startY;
	public int repeatCount = 1;
	public byte endFlags;
	private int frameTime;
	private int cycleCount;
	private boolean animating;
	
	public boolean mirrored;
	public int points = 100;
	
	// what a player or monster can take, or the damage a shot deals
	public byte strength = 1;
	
	public static int clipRight, clipBottom;
	
	protected boolean running = false;
	
	public int elapsed;
	
	private int templateIndex;
	
    // the visible world rectangle (absolute coordinates)
	public static int worldLeft;
    public static int worldTop;
    public static int worldRight = Integer.MAX_VALUE;
    public static int worldBottom = Integer.MAX_VALUE;

	public Sprite() {
		this.random = new Random(System.currentTimeMillis());
	}

	/**
	 * Copies a sprite from the shared template plus its per-instance state; particles get a fresh
	 * empty buffer of the same size.
	 */
	public Sprite(Sprite original) {
		this();
		this.templateIndex = original.templateIndex;
		loadTemplate(this.templateIndex);
		
		this.strength = original.strength;
		this.x = original.x;
		this.y = original.y;
		this.dx = original.dx;
		this.dy = original.dy;
		this.startX = original.startX;
		this.startY = original.startY;
		this.startDx = original.startDx;
		this.startDy = original.startDy;
		this.speed = original.speed;
		this.points = original.points;
		this.maxTicks = original.maxTicks;
		this.repeatCount = original.repeatCount;
		this.endFlags = original.endFlags;
		
		// Particle settings are copied only when the original has a particle buffer.
		if (original.particles != null)
		{
			this.particles = new byte[original.particles.length];
			this.particleRange = original.particleRange;
			this.spawnInterval = original.spawnInterval;
			this.spawnJitter = original.spawnJitter;
			this.particleLifetime = original.particleLifetime;
		}
	}
	
	public void readProperties(DataInputStream input) throws IOException {
		templateIndex = input.readByte();
		loadTemplate(templateIndex);
		
		for (int n = input.readShort(); n > 0; --n)
		{
			switch (input.readByte())
			{
			case 0: maxTicks = input.readShort(); break;
			case 1: startX = (short)input.readShort(); break;
			case 2: startY = (short)input.readShort(); break;
			case 3: startDx = input.readByte(); break;
			case 4: startDy = input.readByte(); break;
			case 5: setActive(input.readBoolean()); break;
			case 8: speed = input.readByte(); break;
			// Stored as a byte times 100, so 3 becomes 300.
			case 9: points = input.readByte() * 100; break;
			case 11: particles = new byte[input.readByte() * 3]; break;
			case 12: particleLifetime = input.readByte(); break;
			case 13: particleRange = input.readByte(); break;
			case 14: spawnInterval = input.readByte(); break;
			// Kept as the extra spread above spawnInterval, so a read value of 8 with interval 2
			// gives 6.
			case 15: spawnJitter = input.readByte() - spawnInterval; break;
			}
		}
		
		// the speed is at least the larger start velocity
		int maxSpeed = Math.max(Math.abs(startDx), Math.abs(startDy));
		// Ensures speed never undercuts either starting velocity component.
		speed = Math.max(speed, maxSpeed);
	}
	
	public void readFrames(DataInputStream input) throws IOException {
		this.transform = input.readByte();
		if (transform == 2)
			this.rotated = input.readBoolean();
		this.frameCount = input.readByte();
		
		// read animation data
		int animCount = input.readByte();
		int animFrames = input.readByte();
		
		// Every frame and animation entry owns animFrames image slots, plus 7 bytes of info: left,
		// top, right, bottom, anchor x, anchor y, frame count.
		frames = new short[(animFrames * frameCount) + animCount][];
		frameInfo = new byte[7 * (frameCount + animCount)];
		
		// read anim frame info
		for (int i = 0; i < frameCount + animCount; i++)
		{
			// animation data
			input.readFully(frameInfo, (7 * i), 7);
			
			// read the frame images
			for (int f = 0; f < animFrames; f++)
			{
				// Images are stored at i+f, so consecutive entries overlap when animFrames exceeds
				// 1.
				frames[i + f] = GMIDlet.readFrame(input, -1);
			}
		}
	}
    
	public void reset() {
		this.elapsed = 0;
		this.running = true;
		
		// reset scripts
		this.scriptIndex = 0;
		this.scriptTick = 0;
		this.scriptLoops = 0;
		this.ticks = 0;
	}
	
	public void restartAt(int elapsed) {
		this.elapsed = elapsed;
		this.running = true;
		
		// reset scripts
		this.scriptIndex = 0;
		this.scriptTick = 0;
		this.scriptLoops = 0;
		this.ticks = 0;		
	}
	
	public void stop() {
		this.running = false;
	}
	
	/**
	 * Axis-aligned test using each frame's bounds measured outward from the sprite position;
	 * touching edges count as a hit.
	 */
	public boolean collidesWith(Sprite s) {
        
        // check box width and height hitboxes
        return
        (this.x + this.getRightBound()) >= (s.x - s.getLeftBound()) &&
        (this.x - this.getLeftBound()) <= (s.x + s.getRightBound()) &&
        (this.y + this.getBottomBound()) >= (s.y - s.getTopBound()) &&
        (this.y - this.getTopBound()) <= (s.y + s.getBottomBound());            
	}
	
	public boolean draw(int screenX, int screenY) {
		if (!this.running || !this.active)
			return false;
		
		int x = screenX + this.x;
		int y = screenY + this.y;
        
        // draw particles
        if (this.particles != null)
        {
        	// position the particles relative to the screen top-left	
        	int baseX = x - this.getAnchorX();
        	int baseY = y - this.getAnchorY();
        	
        	// draw the particles
        	for (int m = 0; m < particles.length; m += 3)
        	{
                // 0 = inactive, 1-X = active, particle index
        		if (particles[m] > 0)
        		{
                    // the particle value selects the animation frame
        			GMIDlet.graphics.drawPixels(image, true, (particles[m] - 1) * frameWidth * frameHeight, frameWidth, 
        					baseX + particles[m + 1], 
        					baseY + particles[m + 2],
        					frameWidth, frameHeight,0 , DirectGraphics.TYPE_USHORT_4444_ARGB);
        		}
        	}
        }
        else
        {
            // draw current frame of the sprite animation
        	int frame = frameTime;

            // Mirroring plays the animation frames in reverse order.
            if (mirrored)
            	frame = getFrameCount() - frameTime - 1;
            
            // calculate which direction the sprite is facing
            if (forcedFacing < 0)
            	facing = getFacing();
            else
            	facing = forcedFacing;
            
            int anchorX;
            int anchorY;
            
            // Determine the rotation of the sprite based on source image
            int rotation = 0;
            
            // calculate the affects of transform on drawing position
            if (facing == DIR_LEFT)
            {
            	// mirror horizontally, or rotate
            	if (transform == 2)
            		rotation = DirectGraphics.FLIP_HORIZONTAL;
            	else if (transform == 4)
            		rotation = 90;
            		
	            anchorX = getAnchorX();
	            anchorY = getAnchorY();
	            
	            x -= anchorX;
	            y -= anchorY;
            }
	        else if (facing == DIR_RIGHT)
	        {
            	// rotate from left to right
            	if (transform == 4)
            		rotation = 270;
	        	
	        	anchorX = getAnchorX();
	        	anchorY = getAnchorY();

	            // x2 = x - (frame.width - anchorX)
	            x -= frameWidth - anchorX;
		        y -= anchorY;
	        }
	        else if (facing == DIR_UP)
	        {
	        	anchorX = getAnchorX();
	        	anchorY = getAnchorY();

	            x -= anchorX;
		        y -= anchorY;
	        }
	        else if (facing == DIR_DOWN)
	        {
	        	// flip vertically, or rotate upside down
	        	if (transform == 2)
	        		rotation = DirectGraphics.FLIP_VERTICAL;
	        	else if (transform == 4)
	        		rotation = 180;
	        	
	            anchorX = getAnchorX();
	            anchorY = getAnchorY();

	            // y2 = y - (frame.height - anchorY)
	            x -= anchorX;
	            y -= frameHeight - anchorY;
	        }
        
	        // visible on screen?
	        int left = Math.max(x, 0);
	        int right = Math.min(x + frameWidth, clipRight);
	        int top = Math.max(y,0);
	        int bottom = Math.min(y + frameHeight, clipBottom);
	        
	        if (right > left && bottom > top)
	        {
	            GMIDlet.graphics.drawPixels(
	            		image, 
	            		true,
	            		getFrameCount() > 1 ? frame * frameWidth * frameHeight : 0, // source is N frames stacked vertically
	            		frameWidth, // row stride in source image
	            		x, 
	            		y, 
	            		frameWidth, 
	            		frameHeight, 
	            		rotation, DirectGraphics.TYPE_USHORT_4444_ARGB);
	        }
		}
        
        return true;
	}
	
	public int getFacing() {
		int facing = this.facing;
		
        if (transform == 2)
        {
	        // Rotated sprites only change facing vertically and others only horizontally; zero
	        // velocity keeps the last facing.
	        if (rotated)
	        {
	        	// facing up or down
	            if (dy != 0)
	            {
	                if(dy >= 0)
	                    facing = DIR_DOWN;
	                else
	                    facing = DIR_UP;
	            }
	        }
	        else
	        {
	        	// facing left or right
	            if(dx != 0)
	            {
	                if(dx >= 0)
	                    facing = DIR_RIGHT;
	                else
	                    facing = DIR_LEFT;
	            }
	        }
        }
        else if (transform == 4)
        {
            // face along the dominant axis of movement
            if (Math.abs(dy) >= Math.abs(dx))
            {
                if(dy != 0)
                {
                    if(dy >= 0)
                        facing = DIR_DOWN;
                    else
                        facing = DIR_UP;
                }
            }
            else
            {
                if(dx != 0)
                {
                    if(dx >= 0)
                        facing = DIR_RIGHT;
                    else
                        facing = DIR_LEFT;
                }
            }
        }
        
        return facing;
	}
	
	public void update() {
		if (!running)
			return;
		
		// update script animation
		if (script != null && scriptIndex >= 0 && 
		    scriptIndex < script.length)
		{
			// A script is triples of tick count, dx, dy; the tick counter runs across segments and
			// is not cleared per step.
			if (++scriptTick == script[scriptIndex])
			{
				// add or set
				if ((scriptFlags & 0x01) > 0)
				{
					this.dx += script[scriptIndex + 1];
					this.dy += script[scriptIndex + 2];
				}
				else
				{
					this.dx = script[scriptIndex + 1];
					this.dy = script[scriptIndex + 2];
				}
				
				// jump to next segment
				scriptIndex += 3;
				
				// reached the end of the animation
				if (scriptIndex == script.length)
				{
					// A loop limit of zero or less repeats forever.
					if (++scriptLoops >= scriptLoopLimit && scriptLoopLimit > 0)
					{
						// finished
						scriptIndex = -1;
					}
					else
					{
						// reset for looping
						scriptIndex = 0;
						scriptTick = 0;
					}
				}
			}

		}
		
		int frame = frameIndex;
		
		// switch to the current frame's image and size
		if (image != frames[frame])
		{
			// reset animation
			if (getFrameCount() < 2)
				this.resetAnimation();
			
			image = frames[frame];
			
			frameWidth = image[image.length - 2];
			
			// The image stacks all animation frames vertically, so each frame is total height
			// divided by frame count.
			frameHeight = image[image.length - 1] / getFrameCount();
			
		}
		
		if (animating)
		{
			if (particles != null)
			{
				// update current particle animation
				if (--particleTimer <= 0 && particleCount < particles.length / 3)
				{
					// A maximum interval equal to spawnInterval leaves no jitter.
					particleTimer = spawnInterval + (spawnJitter != 0 ? Math.abs(random.nextInt() % spawnJitter) : 0);
					
					// create the new particle(s)
					int numParticles = particles.length / 3;
					// Spawns up to half the buffer (at least one) at once, capped by free slots; a
					// rand of 0 fills every free slot because the decrement never hits zero.
					int rand = Math.abs(random.nextInt()) % Math.min(numParticles - particleCount, Math.max(1, numParticles >> 1));
					for (int n = 0; n < particles.length; n += 3)
					{
						if (particles[n] == 0)
						{

							// set particle location
							particles[n] = 1;
							// Offsets fall between -(range-1) and range-1, since Java remainder
							// keeps the sign.
							particles[n + 1] = (byte)(random.nextInt() % particleRange);
							particles[n + 2] = (byte)(random.nextInt() % particleRange);
							particleCount++;
							
							if (--rand == 0)
								break;
						}

					}
				}
				
				for (int n = 0; n < particles.length; n += 3)
				{
					// advance active particles
					if (particles[n] > 0)
					{
						// advance only on even ticks
						if ((ticks & 1) == 0)
						{
							particles[n]++;
						}

						// remove particle if ended
						if (particles[n] > this.getFrameCount())
						{
							particles[n] = 0;
							particleCount--;
						}
					}
				}

				if ((ticks & 1) == 0)
				{
					frameTime++;
				}

				// particle effect has run its lifetime
				if (frameTime >= particleLifetime)
				{
					animating = false;
					setActive(false);
					stop();
				}
			}
			else
			{
				// advance only on even ticks
				if ((ticks & 1) == 0)
				{
					frameTime++;
				}

				// see if all frames have been displayed
				if (frameTime >= getFrameCount())
				{
					// see if animation is finished
					if (++cycleCount >= repeatCount && repeatCount > 0)
					{
						// stay on the last frame
						frameTime = getFrameCount() - 1;
						animating = false;

						// End flags: 1 rewind, 2 hide, 4 stop, 8 toggle mirroring, 16 return to
						// frame index 0.
						if ((endFlags & 0x01) > 0)
							frameTime = 0;

						if ((endFlags & 0x02) > 0)
							setActive(false);

						if ((endFlags & 0x04) > 0)
							stop();

						if ((endFlags & 0x08) > 0)
							mirrored = !mirrored;

						if ((endFlags & 0x10) > 0)
						{
							// return to the first frame
							frameIndex = 0;
						}
					}
					else
						frameTime = 0;
				}
			}
		}

		x += dx;
		y += dy;
		ticks++;
		
		// A maxTicks of zero or less never expires.
		if (maxTicks > 0 && ticks > maxTicks)
		{
			// deactivate sprite when done
			setActive(false);
			stop();
		}
	}
	
	public void start() {
		// Single-frame sprites never animate.
		if (getFrameCount() > 1)
		{
			animating = true;
			this.cycleCount = 0;
			this.frameTime = 0;
		}
	}
	
	public void resetAnimation() {
		animating = false;
		frameTime = 0;
	}
	
	public boolean isAnimating() {
		return this.animating;
	}
	
	public void resetToStart() {	
		this.x = startX;
		this.y = startY;
		
		this.dx = startDx;
		this.dy = startDy;
		
		// reset scripts
		scriptIndex = 0;
		scriptTick = 0;
		scriptLoops = 0;
		image = frames[0];
		frameWidth = image[image.length - 2];
		frameHeight = image[image.length - 1] / getFrameCount();

		cycleCount = 0;
		frameTime = 0;
		
		// reset the facing direction
		facing = getFacing();
		forcedFacing = -1;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	// returns an 0-7 integer-direction, clockwise starting from UP
	public static int directionOf(int dx, int dy) {
		
		if(dx == 0 && dy == 0)
        {
            return -1;
        }
		
        // This emulates diagonal direction
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (absX < absY >> 1)
        {
        	// allow sloppy angle if almost vertical
            dx = 0;
        }
        if (absY < absX >> 1)
        {
        	// allow sloppy angle if almost horizontal
        	dy = 0;
        }

		if (dx == 0)
		{
			if (dy < 0)
				return 0;			// U
			else
				return 4;			// D
		}
		else if (dx > 0)
		{
			if (dy < 0)
				return 1;			// UR
			else if (dy == 0)
				return 2;			// R
			else
				return 3;			// DR
		}
		else
		{
			if (dy > 0)
				return 5;			// DL
			else if (dy == 0)
				return 6;			// L
			else
				return 7;			// UL
		}
	}
	
	public static int octantDx(int octant) {
		
		switch (octant)
		{
		case 0:
		case 4:
			return 0;
			
		case 1:
		case 2:
		case 3:
			return 1;
		
		case 5:
		case 6:
		case 7:
		default:
			return -1;
		}
	}
	
	public static int octantDy(int octant) {
		
		switch (octant)
		{
		case 0:
		case 1:
		case 7:
			return -1;
		
		case 2:
		case 6:
			return 0;
			
		case 3:
		case 4:
		case 5:
		default:
			return 1;
		}
	}
	
	/**
	 * negativeX is not used.
	 */
	public void setVelocity(int octant, int negativeX, int speed) {	
		dx = octantDx(octant) * speed;
		dy = octantDy(octant) * speed;
	}
	
	public int getLeftBound() {
		return frameInfo[(7 * frameIndex)];
	}
	
	public int getTopBound() {
		return frameInfo[(7 * frameIndex) + 1];
	}
	
	public int getRightBound() {
		return frameInfo[(7 * frameIndex) + 2];
	}
	
	public int getBottomBound() {
		return frameInfo[(7 * frameIndex) + 3];
	}
	
	public int getAnchorX() {
		return frameInfo[(7 * frameIndex) + 4];
	}
	
	public int getAnchorY() {
		return frameInfo[(7 * frameIndex) + 5];
	}
	
	public int getFrameCount() {
		return frameInfo[(7 * frameIndex) + 6];
	}
	
	public static Sprite []sprites;
	private static int spriteCount;
		
	public static void allocateSprites(int length) {
		Sprite.sprites = new Sprite[length];
		Sprite.spriteCount = 0;
	}
	
	public static void loadSprite(DataInputStream input) throws IOException {
		Sprite t = new Sprite();

		t.readFrames(input);
		// Templates are appended in load order; loadTemplate later looks them up by that index.
		Sprite.sprites[spriteCount++] = t;
	}
	
	/**
	 * Shares the template's frame and info arrays rather than copying them.
	 */
	public void loadTemplate(int template) {
		Sprite t = sprites[template];
		
		frames = t.frames;
		frameInfo = t.frameInfo;
		frameCount = t.frameCount;
		transform = t.transform;
		rotated = t.rotated;
		active = t.active;
	}
	
	/**
	 * Searches from the end; returns null when every sprite is active.
	 */
	public static Sprite findInactive(Sprite []sprites) {
		for (int n = sprites.length - 1; n >= 0; --n)
		{
			Sprite npc = sprites[n]; 
			if (!npc.active)
				return npc;
		}
		
		return null;
	}

    public static void drawAll(Sprite []sprites, int xOff, int yOff) {
        
    	// draw sprites in reverse order
        for (int n = sprites.length - 1; n >= 0; --n)
        {
        	Sprite npc = sprites[n];
        	npc.draw(xOff, yOff);
        }
        
    }
    
    /**
     * Sprites on or outside the world edges, or hitting the map, are deactivated instead of
     * updated.
     */
    public static void updateAll(Sprite [] sprites, TileMap map) {
        
    	for (int n = sprites.length - 1; n >= 0; --n)
    	{
    		Sprite npc = sprites[n];
    		if (npc.active)
    		{
	    		
	    		// update unless outside the world view
	    		if (npc.x <= Sprite.worldLeft ||
                    npc.x >= Sprite.worldRight ||
                    npc.y <= Sprite.worldTop ||
                    npc.y >= Sprite.worldBottom)
				{
                    // deactivate
                    npc.setActive(false);
					npc.stop();

				}
	    		else
	    		{
		    		// check for collision with the tilemap
		    		if (map != null && map.checkCollision(npc) != 0)
		    		{
				    	// deactivate the sprite
				    	npc.setActive(false);
						npc.stop();
		    		}
		    		else
		    		{
		    			// update active sprite
		    			npc.update();
		    		}
	    		}
    		}
    	}
    	

    }    

}
