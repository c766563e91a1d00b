/*
 * Waypoints of a movement graph are read from a stream into the shared static nodes array, and
 * links index into that array. pickNextNode places a sprite on this node and scores each linked
 * node with a random toss. When the sprite is a Shooter near target, links pointing towards target
 * also get a bonus. The sprite's velocity is then set towards the winner, and a Shooter also gets
 * the number of ticks the trip takes. nodes must be filled before any pick, since links are
 * resolved through it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class PathNode {
	public static PathNode[] nodes;
	
	public int posX, posY;
	private PathNode previous;
	private short[] links;
	public Sprite target;
	/** When picking connected node, decide how much priority translates into weight */
	public int weight = 20;
	/** When picking connected node, decide how much influence randomness has */
	public int randomness = 80;
	private static Random random = new Random( System.currentTimeMillis() );
	
	/**
	 * Reads the position, then link indices into nodes, then a count of tagged settings: tag 0
	 * sets weight and tag 1 sets randomness.
	 */
	public void load( DataInputStream input ) throws IOException {
		posX = input.readShort();
		posY = input.readShort();
		int numLinks = input.readShort();
		links = new short[ numLinks ];
		for( short i = 0; i < numLinks; ++i ) {
			links[ i ] = input.readShort();
		}
		
		int n = input.readShort();
		while( --n >= 0 ) {
			switch( input.readByte() ) {
				case 0: {
					weight = input.readByte();
				break; }
				
				case 1: {
					randomness = input.readByte();
				break; }
			}
		}
	}
	
	public PathNode pickNextNode( Sprite sprite, PathNode lastNode ) {
		sprite.x = this.posX;		// place the sprite on this node
		sprite.y = this.posY;
		PathNode highestNode = null;
		int i = links.length - 1;
		int highestPriority = -1;
		
		final boolean playerClose;
		if( this.target == null ) {
			playerClose = false;
		} else {
			playerClose = sprite instanceof Shooter && ((Shooter) sprite).isNear( target.x, target.y ); 
		}

		int targetAngle;
		int bestDirection = 0;
		if( playerClose ) {
			targetAngle = Sprite.directionOf( target.x - this.posX, target.y - this.posY );
		} else {
			targetAngle = 0;
		}
		while( i >= 0 ) {
			// when the target is near, links pointing towards it get a higher priority
			int priority = 0;
			final PathNode node = nodes[ links[ i ] ] ;
			final int direction = Sprite.directionOf( node.posX - this.posX, node.posY - this.posY );
			if( playerClose ) {
				// Directions are eight octants, so the gap wraps to 0..4; a gap of 0 adds weight *
				// 100 and a gap of 4 adds nothing. With target octant 1 and link octant 7, the gap
				// is 6 and wraps to 2, which adds 20 * 50 = 1000 at the default weight.
				int delta = Math.abs( targetAngle - direction );
				if( delta > 4 )
					delta = 8 - delta;
				
				priority = ( weight * (100 - ((100 * delta) / 4 )) );
			}
			final int toss;
			// The toss is randomness times 0..99, up to 7920 by default. It is halved for the node
			// last picked from here and for the node the sprite just left, which discourages
			// doubling back.
			if( node == previous || node == lastNode ) {
				toss = ( randomness * Math.abs( random.nextInt() % 100 ) ) / 2;
			} else {
				toss = randomness * Math.abs( random.nextInt() % 100 );
			}
			
			priority += toss;
			
			if( priority > highestPriority ) {
				highestPriority = priority;
				highestNode = node;
				bestDirection = direction;
			}

			--i;
		}
		
		// This is stored per node, so the next sprite picking from here also halves this choice.
		this.previous = highestNode;
		sprite.setVelocity( bestDirection, 0, sprite.speed );
		if( sprite instanceof Shooter )
			((Shooter) sprite).setTravelTime( highestNode, bestDirection, sprite.speed );
		return highestNode;
	}
}
