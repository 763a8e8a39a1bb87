// Stand-in for MascotCapsule micro3d v3 (Graphics3D); it keeps the bound Graphics and draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	// The misspelled names are the library's own.
	public static final int PRIMITVE_QUADS = 0x04000000;
	public static final int PDATA_NORMAL_NONE = 0;
	public static final int PDATA_COLOR_NONE = 0;
	public static final int PDATA_COLOR_PER_FACE = 0x0800;
	public static final int PDATA_TEXURE_COORD = 0x3000;

	private Graphics graphics;

	public Graphics3D() {
	}

	public void bind(Graphics graphics) {
		this.graphics = graphics;
	}

	public void release(Graphics graphics) {
		this.graphics = null;
	}

	public void flush() {
	}

	public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command,
			int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords, int[] colors) {
	}
}
