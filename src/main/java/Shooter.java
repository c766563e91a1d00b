/*
 * A Sprite that patrols along PathNode links or hops at random, and on every fifth eligible update
 * checks whether it can fire a pooled shot at its target. readProperties reads tagged fields
 * before the base Sprite data, and attachToPath then puts it on its start node or starts the
 * hopping move. update runs the base movement and moves on to the next node when moveTicks runs
 * out. On other ticks it chooses a vertical or horizontal shot from the direction bits in flags, a
 * random roll against accuracy and distance, and a clear raycast on collision. shoot takes an
 * inactive sprite from spawnTable, launches it from this sprite's edge and spends ammo and
 * fireDelay.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Shooter extends Sprite {
	private int tickCounter;
	public int			accuracy = 50;			// percent
	private int			cooldown;
	private Random random = new Random( System.currentTimeMillis() );
	
	public static Sprite[][] spawnTable;
	public TileMap collision;

	public byte shotsLeft = -1;			// 0 - cannot shoot, -1 - unlimited
	public short spawnIndex = 0;
	private short pathIndex = -1;
	/** minimum time between two shots */
	public int fireDelay = 2000;
	public int range = 80;				// search radius
	public int attackRange = 50;		// attack range
	public int flags = 12;				// direction bits: 1 up, 2 down, 4 left, 8 right
	
	public int lastShotTime;	// last frame time when attack occured
	
	public PathNode previousNode;
	public PathNode currentNode;	// node we will get to after a while
	public Shooter target;
	private int moveTicks;
	private static Random sharedRandom = new Random( System.currentTimeMillis() );
	protected int turnDistance = -1;
	
	public Sprite lastShot;
	
	/**
	 * Tagged fields come before the base Sprite data, so stream order matters. Tag 13 counts
	 * fireDelay in hundreds, so a byte of 20 gives the default 2000.
	 */
	public void readProperties( DataInputStream input ) throws IOException {
		for( int i = input.readShort() - 1; i >= 0; --i ) {
			switch( input.readByte() ) {
				case 0: {
					strength = input.readByte();
				break; }

				case 1: {
					this.shotsLeft = input.readByte();
				break; }
				
				case 3: {
					this.flags = input.readByte();
				break; }
				
				case 4: {
					this.pathIndex = input.readShort();
				break; }
				
				case 5: {
					this.attackRange = input.readShort();
				break; }
				
				case 6: {
					this.range = input.readShort();
				break; }
				
				case 7: {
					this.accuracy = input.readByte();
				break; }
				
				case 8: {
					this.spawnIndex = input.readShort();
				break; }
				
				case 13: {
					this.fireDelay = 100 * input.readByte();
				break; }
				
				case 14: {
					turnDistance = input.readByte(); 
				break; }
			}
		}
		
		super.readProperties( input );
	}

	/**
	 * A moveTicks of 1 makes the next update call pickNextNode at once, which sets velocity and
	 * travel time. Without a path, a positive turnDistance starts the hopping move instead.
	 */
	public void attachToPath( PathNode[] pathNodes ) {
		resetToStart();
		if( pathNodes != null && pathIndex >= 0 ) {
			currentNode = pathNodes[ pathIndex ];
			moveTicks = 1;
			this.x = currentNode.posX;
			this.y = currentNode.posY;
		} else if( turnDistance > 0 ) {
			randomizeMove();
		}
	}
	
	/**
	 * Checks a square of half-side range, not a circle.
	 */
	public boolean isNear( int x, int y ) {
		return Math.abs( x - this.x ) < range && Math.abs( y - this.y ) < range;
	}
	
	/**
	 * Returns null when the pool has no inactive shot, ammo is 0, or fireDelay hasn't passed since
	 * lastShotTime. The shot starts at this sprite's edge on the chosen side and moves at its own
	 * speed along that axis only.
	 */
	public Sprite shoot( int direction ) {
		Sprite shot = Sprite.findInactive( spawnTable[ spawnIndex ] );
		// Only a positive count is used up, so -1 stays unlimited.
		if( shot != null && shotsLeft != 0 && GameLevel.frameTime - lastShotTime > fireDelay ) {
			shot.resetToStart();
			shot.x = this.x;
			shot.y = this.y;
			shot.dx = 0;
			shot.dy = 0;
			if( direction == Sprite.DIR_RIGHT ) {
				shot.x += getRightBound();
				shot.dx += shot.speed;
			} else if( direction == Sprite.DIR_LEFT ) {
				shot.x -= getLeftBound();
				shot.dx -= shot.speed;
			} else if( direction == Sprite.DIR_UP ) {
				shot.y -= getBottomBound();
				shot.dy -= shot.speed;
			} else if( direction == Sprite.DIR_DOWN ) {
				shot.y += getTopBound();
				shot.dy += shot.speed;
			}
			shot.setActive( true );
			// userData records which shooter fired the shot.
			shot.userData = this;
			shot.ticks = 0;
			shot.restartAt( 1 );
			shot.start();
			lastShotTime = GameLevel.frameTime;
			if( shotsLeft > 0 )
				--shotsLeft;
			this.lastShot = shot;
			return shot;
		}
		
		return null;
	}
	
	public boolean isAlive() {
		return strength != 0;
	}
	
	/**
	 * Restarts a hop from startY: dy becomes -speed, and the three-byte script holds ticks (5..7),
	 * the horizontal step and the speed. speed must be at least 2, since the random speed uses a
	 * modulus of speed - 1.
	 */
	public void randomizeMove() {
		if( this.script == null ) {
			this.script = new byte[ 3 ];
			this.scriptLoopLimit = 1;
		}
		
		this.y = this.startY;
		final int ticks = 5 + Math.abs( sharedRandom.nextInt() ) % 3;
		int dx = this.dx < 0 ? -1 : 1;
		final int speed = 1 + Math.abs( sharedRandom.nextInt() ) % (this.speed - 1); // 1 .. this.speed - 1

		// Reverses once x is past twice (turnDistance - ticks) on the side it is heading; with
		// turnDistance 20 and 6 ticks, it turns beyond 28 pixels from startX.
		final int xFromOrigin = this.x - this.startX;
		if( ( xFromOrigin > (( this.turnDistance - ticks ) << 1) && dx > 0 ) ||
			( xFromOrigin < -(( this.turnDistance - ticks ) << 1) && dx < 0 ) )
			dx = -dx;
		this.dx = dx;
		this.dy = -speed;
		this.script[ 0 ] = (byte) ticks;
		this.script[ 1 ] = (byte) dx;
		this.script[ 2 ] = (byte) speed;
		this.scriptIndex = 0;
		this.scriptTick = 0;
	}
	
	public void update() {
		if( !running )
			return;
		// attack sets cooldown to 5, which freezes the next four updates. At exactly 0 the forced
		// facing is released, and later ticks carry on with cooldown negative.
		if( --cooldown > 0 )
			return;
		else if( cooldown == 0 )
			forcedFacing = -1;
		
		if( this.turnDistance > 0 ) {
			// A new hop starts once y comes back within half the speed of startY.
			final boolean patrolTurn = Math.abs( y - startY ) < ( speed >> 1 );
			
			if( patrolTurn ) {
				randomizeMove();
			}
		}
		
		super.update();
		
		boolean movedToNode = false;
		if( currentNode != null ) {
			// When the ticks from setTravelTime run out, the sprite has reached currentNode and
			// picks the next one; no shot is tried on that tick.
			if( --moveTicks == 0 ) {
				previousNode = currentNode;
				currentNode = currentNode.pickNextNode( this, previousNode );
				movedToNode = true;
			}
		}
		
		// tickCounter only advances when the earlier conditions hold, so aiming runs on every
		// fifth such tick.
		if( target != null && !movedToNode && tickCounter++ % 5 == 0 && GameLevel.frameTime - lastShotTime > fireDelay ) {
			final int dx = target.x - x;
			final int dy = target.y - y;
			final int adx = Math.abs( dx );
			final int ady = Math.abs( dy );
			// Closer targets raise confidence. With attackRange 50 and distance 30, it is 100 * 20
			// / 50 + 20 = 60, and with accuracy 50 a roll of 0..99 must be below 25 + 30 = 55.
			final int confidence = (( 100 * (attackRange - Math.max( adx, ady )) / attackRange ) + 20);
			// Vertical aiming is used when both left and right bits are clear, when the target is
			// out of horizontal range, or when it is more than four frame heights away vertically.
			if( ( (flags & 8) == 0 && (flags & 4) == 0 ) ||
					adx >= attackRange || ady >= (target.frameHeight << 2) ) {
				// vertical shot
				if( ( (flags & 1) != 0 || (flags & 2) != 0 ) && ady < attackRange && adx < (target.frameWidth << 2)
						&& Math.abs( random.nextInt() % 100 ) < ((accuracy >> 1) + (confidence >> 1)) ) {
					if( (flags & 2) != 0 && dy >= 0 ) {
						// Fires only when raycast returns 0 along the line from 6 pixels past this
						// sprite's edge to the target.
						if( collision.raycast(x, y + getTopBound() + 6, x, target.y, true) == 0 ) {
							shoot( Sprite.DIR_DOWN );
						}
					} else if( (flags & 1) != 0 && dy <= 0 ) {
						if( collision.raycast(x, target.y, x, y - getBottomBound() - 6, true) == 0 ) {
							shoot( Sprite.DIR_UP );
						}
					}
				}
			} else {
				// horizontal shot
				if( Math.abs( random.nextInt() % 100 ) < ((accuracy >> 1) + (confidence >> 1)) ) {
					if( (flags & 8) != 0 && dx >= 0 ) {
						if( collision.raycast(x + getRightBound() + 6, y, target.x, y, true) == 0 ) {
							// Horizontal shots go through attack, which also turns the sprite and
							// starts the cooldown; vertical shots call shoot directly.
							attack( Sprite.DIR_RIGHT );
						}
					} else if( (flags & 4) != 0 && dx <= 0 ) {
						if( collision.raycast(target.x, y, x - getLeftBound() - 6, y, true) == 0 ) {
							attack( Sprite.DIR_LEFT );
						}
					}
				}
			}
		}
	}
	
	public void attack( int face ) {
		if( facing != face ) {
			this.forcedFacing = face;
		}
		
		if( shoot( face ) != null ) {
			this.cooldown = 5;
		}
	}
	
	/**
	 * Divides the distance along the axis the octant moves on by the per-tick step, checking x
	 * first. For example, 60 pixels right at speed 3 with step 1 gives 20 ticks, and integer
	 * division truncates any remainder.
	 */
	public void setTravelTime( PathNode node, int direction, int speed ) {
		final int stepX = Sprite.octantDx( direction );
		if( stepX != 0 ) {
			this.moveTicks = Math.abs( (node.posX - this.x) / (speed *  stepX) );
		} else {
			this.moveTicks = Math.abs( (node.posY - this.y) / (speed * Sprite.octantDy( direction ) ) );
		}
	}
}
