/**
 * A batch of quads for Lighting. The data is converted once into the int arrays that micro3d's
 * renderPrimitives takes, split into chunks of at most CHUNK quads.
 */
public class Mesh {
	// renderPrimitives takes 1 to 255 primitives per call
	static final int CHUNK = 255;
	// shade of a face without vertex colours
	static final int GREY = 0x7F7F7F;
	// The source vertices go round the quad in the order 0, 1, 3, 2.
	static final int[] ORDER = {0, 1, 3, 2};

	public AffineMatrix transform = new AffineMatrix();

	TextureHolder texture;
	int[][] coords;    // per chunk: x, y, z * 4 per quad, in 1/Lighting.UNIT of a world unit
	int[][] texCoords; // per chunk: u, v * 4 per quad
	int[][] colors;    // per chunk: one 0xRRGGBB per quad
	int[] counts;      // quads per chunk

	public Mesh(short[] vertices, float scale, byte[] normals, byte[] colors, short[] texCoords, TextureHolder texture) {
		this(vertices, scale, normals, colors, texCoords, 1.0f, texture);
	}

	/**
	 * The normals are never meaningful and are not kept. texScale multiplies the texture
	 * coordinates.
	 */
	public Mesh(short[] vertices, float scale, byte[] normals, byte[] colors, short[] texCoords, float texScale, TextureHolder texture) {
		this.texture = texture;
		int quads = vertices.length / 12;
		int chunks = (quads + CHUNK - 1) / CHUNK;
		this.coords = new int[chunks][];
		this.texCoords = new int[chunks][];
		this.colors = new int[chunks][];
		this.counts = new int[chunks];
		for (int c = 0; c < chunks; c++) {
			int n = Math.min(CHUNK, quads - c * CHUNK);
			this.coords[c] = new int[n * 12];
			this.texCoords[c] = new int[n * 8];
			this.colors[c] = new int[n];
			this.counts[c] = n;
		}
		float f = scale * Lighting.UNIT;
		for (int q = 0; q < quads; q++) {
			int c = q / CHUNK;
			int k = q % CHUNK;
			int r = 0, g = 0, b = 0;
			for (int i = 0; i < 4; i++) {
				int v = q * 4 + ORDER[i];
				for (int a = 0; a < 3; a++) {
					this.coords[c][k * 12 + i * 3 + a] = (int)Math.floor(vertices[v * 3 + a] * f + 0.5f);
				}
				this.texCoords[c][k * 8 + i * 2] = (int)(texCoords[v * 2] * texScale);
				this.texCoords[c][k * 8 + i * 2 + 1] = (int)(texCoords[v * 2 + 1] * texScale);
				if (colors != null) {
					// colours are read unsigned and averaged into one shade per face
					r += colors[v * 3] & 0xFF;
					g += colors[v * 3 + 1] & 0xFF;
					b += colors[v * 3 + 2] & 0xFF;
				}
			}
			this.colors[c][k] = colors == null ? GREY : (r / 4) << 16 | (g / 4) << 8 | (b / 4);
		}
	}
}
