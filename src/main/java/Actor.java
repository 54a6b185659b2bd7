/**
 * Holds an actor's position as integer pixels and as a copy shifted left by 15, plus the tile
 * under it and a two-value state that updateState moves between 0 and 1 from the tiles it crosses.
 * The static tileMaps table must be filled before any actor is built or tested, because the
 * constructor and containsPoint read entries [2] and [3] of it as width and height.
 */
public class Actor {

	public byte animIndex;
	public int[] slots;

	public byte hitOffsetX;
	public byte hitOffsetY;
	public int posX;
	public int posY;
	public byte tile;

	public boolean active;

	// Refreshes the tile under the actor and updates its state and collision flag.
	public static final void updateState(Actor actor) {
		// Out of bounds, tile, state and collided all keep their earlier values.
		if (actor.posX < 0 || actor.posX >= GameMap.mapWidthPixels || actor.posY < 0
				|| actor.posY >= GameMap.mapHeightPixels)
			return; // out of bounds

		// On the first in-bounds call prevTile is the constructor's -99.
		byte prevTile = actor.tile;
		short index = GameMap.toTileIndex(actor.posX, actor.posY);
		actor.tile = GameMap.tileMap[index];
		actor.collided = false;

		// State 0 becomes 1 only when the actor steps from a wall tile onto a special tile, and
		// collided is set for that call.
		if (actor.state == 0 && GameMap.isWallTile(prevTile) && GameMap.isSpecialTile(actor.tile)) {
			actor.state = 1;
			actor.collided = true;
			return;
		}

		if (actor.state == 1) {
			if (!GameMap.isDoorTile(actor.tile) && GameMap.isSpecialTile(prevTile)) {
				actor.state = 0;
				return;
			}
			// A trap tile counts when posX is left of the tile pixel plus 16, and a hazard tile
			// when posX is right of it; exactly equal counts as neither.
			if (GameMap.isTrapTile(actor.tile) && GameMap.columnToPixel(index) + 16 > actor.posX)
				actor.collided = true;
			if (GameMap.isHazardTile(actor.tile) && GameMap.columnToPixel(index) + 16 < actor.posX)
				actor.collided = true;
		}
	}

	public static final byte tileIndex(short pos) {
		// Rounds to the nearest 15-unit step and wraps at 24, e.g. pos 8 gives 15/15 = 1, and pos
		// 360 gives 367/15 = 24, which wraps to 0.
		return (byte) (((pos + 7) / 15) % 24);
	}

	public static final boolean containsPoint(Actor actor, int px, int py, byte marginX, byte marginY) {
		int left = actor.posX - marginX;
		int top = actor.posY - marginY;
		int right = actor.posX + tileMaps[actor.layer][actor.frame][2] + marginX;
		int bottom = actor.posY + tileMaps[actor.layer][actor.frame][3] + marginY;

		// All four edges are inclusive.
		return (px >= left && px <= right && py <= bottom && py >= top);
	}

	public static short[][][] tileMaps = null;

	public static byte[][] animTable = null;

	public static byte[] buffer = null;

	public static byte[] scratch = null;

	public byte kind;
	public byte layer;

	public byte state;
	boolean paused = false;

	public int fixedX;
	public int fixedY;
	public int startX;
	public int startY;

	public short score;
	public byte direction;

	public byte timer;
	public byte phase = 0;

	public short baseSpeed;
	public short speed;

	public boolean collided;
	public byte stepCount;
	public byte frame;

	public Actor(byte kind, byte layer, byte direction, int x, int y, short baseSpeed) {
		this.direction = direction;
		this.kind = kind;
		this.layer = layer;
		this.hitOffsetX = (byte) (tileMaps[this.layer][0][2] + 2);
		this.hitOffsetY = (byte) (tileMaps[this.layer][0][3] + 1);
		this.posX = x;
		this.startX = x;
		this.posY = y;
		this.startY = y;
		// For example, x = 10 gives 327680; the shift overflows int once x reaches 65536.
		this.fixedX = x << 15;
		this.fixedY = y << 15;
		this.active = true;
		this.tile = -99;
		this.state = 0;
		this.slots = new int[9];
		this.baseSpeed = baseSpeed;
		this.speed = this.baseSpeed;
	}
}
