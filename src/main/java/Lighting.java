import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * The scene renderer. A frame starts with clear, which fills the viewport with the clear colour.
 * Meshes and quads are then queued and handed in queue order to micro3d's Graphics3D at each
 * flush, so a later batch paints over an earlier one. endFrame draws the rest and releases the
 * Graphics.
 */
public class Lighting {
	// micro3d units per world unit (one terrain cell); AffineTrans keeps whole translations only
	static final int UNIT = 64;
	static final int QUADS = Graphics3D.PRIMITVE_QUADS | Graphics3D.PDATA_NORMAL_NONE;
	static final int[] NONE = new int[0];
	static final int[] GREY = {Mesh.GREY};
	static final AffineMatrix IDENTITY = new AffineMatrix();

	// the viewport, shared by every renderer
	public static int xpos, ypos, viewWidth, viewHeight;

	private int clearColor = 0;
	private Camera camera = null;
	private Mesh[] meshes = new Mesh[4];
	private Vector queue = new Vector();  // pairs: a Mesh or Quad3D, then the world matrix
	private Vector queued = new Vector(); // meshes queued in this frame
	private Graphics3D g3d = new Graphics3D();
	private Graphics target = null;       // set while a frame is open
	private int clipX, clipY, clipWidth, clipHeight;

	public Lighting(int width, int height) {
		setViewport(0, 0, width, height);
	}

	public void setViewport(int x, int y, int width, int height) {
		xpos = x;
		ypos = y;
		viewWidth = width;
		viewHeight = height;
	}

	public void setClearColor(int rgb) {
		clearColor = rgb;
	}

	public void setCamera(Camera c) {
		camera = c;
	}

	public Camera getCamera() {
		return camera;
	}

	public void setMesh(Mesh m, int slot) {
		meshes[slot] = m;
	}

	/**
	 * Starts a frame on g and fills the viewport, and only the viewport, with the clear colour. With
	 * an empty viewport no frame is opened and nothing is drawn.
	 */
	public void clear(Graphics g) {
		queued.removeAllElements();
		if (viewWidth <= 0 || viewHeight <= 0)
			return;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		target = g;
		g.clipRect(xpos, ypos, viewWidth, viewHeight);
		g.setColor(clearColor);
		g.fillRect(xpos, ypos, viewWidth, viewHeight);
		g3d.bind(g);
	}

	public void drawSky(Graphics g) {
		addMesh(meshes[2]);
	}

	public void drawGround(Graphics g) {
		addMesh(meshes[3]);
	}

	public void addMeshes(Mesh[] ms) {
		if (ms == null)
			return;
		for (int i = 0; i < ms.length; i++) {
			addMesh(ms[i]);
		}
	}

	private void addMesh(Mesh m) {
		if (m == null || queued.contains(m))
			return;
		queued.addElement(m);
		queue.addElement(m);
		queue.addElement(IDENTITY);
	}

	public void drawQuad(Quad3D q) {
		if (q != null && q.visible) {
			queue.addElement(q);
			queue.addElement(IDENTITY);
		}
	}

	/**
	 * Queues qs[from] to qs[to - 1], each placed by world times its own transform.
	 */
	public void drawLights(Quad3D[] qs, int from, int to, AffineMatrix world) {
		for (int i = from; i < to; i++) {
			if (qs[i] != null && qs[i].visible) {
				queue.addElement(qs[i]);
				queue.addElement(world);
			}
		}
	}

	public void drawLights(Quad3D[] qs, AffineMatrix world) {
		drawLights(qs, 0, qs.length, world);
	}

	/**
	 * Draws everything queued so far. The queue is emptied before drawing, so after a failure
	 * nothing is drawn twice. Without an open frame or a camera the queue is dropped.
	 */
	public void flush() {
		Object[] items = new Object[queue.size()];
		queue.copyInto(items);
		queue.removeAllElements();
		if (target == null || camera == null)
			return;
		FigureLayout layout = camera.viewLayout;
		layout.setCenter(xpos + viewWidth / 2, ypos + viewHeight / 2);
		for (int i = 0; i < items.length; i += 2) {
			if (items[i] instanceof Mesh)
				renderMesh((Mesh)items[i], layout);
			else
				renderQuad((Quad3D)items[i], (AffineMatrix)items[i + 1], layout);
		}
		g3d.flush();
	}

	/**
	 * Draws what is still queued, releases the Graphics and restores its clip. Does nothing when
	 * no frame is open.
	 */
	public void endFrame() {
		if (target == null)
			return;
		try {
			flush();
		} finally {
			g3d.release(target);
			target.setClip(clipX, clipY, clipWidth, clipHeight);
			target = null;
		}
	}

	/**
	 * Sets the camera transform as projectPoint does it: subtract the camera position, then apply
	 * the camera's world matrix; the translation is scaled up to micro3d units.
	 */
	private void renderMesh(Mesh m, FigureLayout layout) {
		AffineMatrix a = new AffineMatrix();
		a.copyFrom(camera.getWorldMatrix());
		a.translate(-camera.position[0], -camera.position[1], -camera.position[2]);
		a.multiply(m.transform);
		a.setTranslation(a.matrix[3] * UNIT, a.matrix[7] * UNIT, a.matrix[11] * UNIT);
		layout.setAffineTrans(a.toAffineTrans());
		for (int c = 0; c < m.counts.length; c++) {
			render(m.texture, layout, m.counts[c], m.coords[c], m.texCoords[c], m.colors[c]);
		}
	}

	/**
	 * Quads have no rotation of their own, so they face the camera: the corners stay in camera
	 * space, scaled by the quad's transform, at the camera-space position of world times the
	 * quad's translation. Corner units are 1/UNIT of a world unit.
	 */
	private void renderQuad(Quad3D q, AffineMatrix world, FigureLayout layout) {
		float[] p = {q.transform.matrix[3], q.transform.matrix[7], q.transform.matrix[11]};
		world.transformVector(p);
		Vec3.subtractFrom(p, camera.position);
		camera.getWorldMatrix().transformVector(p);
		AffineMatrix a = new AffineMatrix();
		a.copyFrom(q.transform);
		a.setTranslation(p[0] * UNIT, p[1] * UNIT, p[2] * UNIT);
		layout.setAffineTrans(a.toAffineTrans());
		render(q.material, layout, 1, q.corners, q.priority == 64 ? Quad3D.quad64 : Quad3D.quad32, GREY);
	}

	/**
	 * Textured when the texture loaded, else one colour per face.
	 */
	private void render(TextureHolder t, FigureLayout layout, int count, int[] coords, int[] uv, int[] colors) {
		if (t.texture != null)
			g3d.renderPrimitives(t.texture, 0, 0, layout, t.effect,
					QUADS | Graphics3D.PDATA_TEXURE_COORD | Graphics3D.PDATA_COLOR_NONE, count, coords, NONE, uv, NONE);
		else
			g3d.renderPrimitives(null, 0, 0, layout, t.effect,
					QUADS | Graphics3D.PDATA_COLOR_PER_FACE, count, coords, NONE, NONE, colors);
	}

	/**
	 * Reorders actors in place: first the actors beyond pos along dir, then the other actors, then
	 * the nulls, far to near along dir inside each group. Returns the size of the first group, or
	 * -1 for a null array.
	 */
	public static int pickIndex(Quad3D[] actors, float[] pos, float[] dir) {
		if (actors == null)
			return -1;
		float[] keys = new float[actors.length];
		int count = 0;
		// Insertion sort by the distance along dir, largest first; equal keys keep their order.
		// Every slot written is at or before i, so nothing unread is overwritten.
		for (int i = 0; i < actors.length; i++) {
			Quad3D q = actors[i];
			if (q == null)
				continue;
			float[] m = q.transform.matrix;
			float key = (m[3] - pos[0]) * dir[0] + (m[7] - pos[1]) * dir[1] + (m[11] - pos[2]) * dir[2];
			int j = count;
			while (j > 0 && keys[j - 1] < key) {
				actors[j] = actors[j - 1];
				keys[j] = keys[j - 1];
				j--;
			}
			actors[j] = q;
			keys[j] = key;
			count++;
		}
		for (int i = count; i < actors.length; i++) {
			actors[i] = null;
		}
		int split = 0;
		while (split < count && keys[split] > 0) {
			split++;
		}
		return split;
	}
}
