/**
 * Holds plain values with no behavior of its own: four edges, a position with depth, a frame, a
 * zoom that starts at 1024, three level and mode pairs and a slot.
 */
final class Sprite extends GameCore {
	int left, right, top, bottom;
	int x, y, z, frame;
	int zoom = 1024;
	boolean skipNextDraw;
	int layer0Level, layer0Mode, layer1Level, layer1Mode, layer2Level, layer2Mode;
	int frameSlot;

	Sprite(int left, int right, int top, int bottom, int x, int y, int frame, int z) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.x = x;
		this.y = y;
		this.frame = frame;
		this.z = z;
	}
}
