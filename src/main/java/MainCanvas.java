/*
 * Loads a level's terrain from a packed resource and prepares the canvas state for play.
 * startLevel resets the per-level settings, then calls loadChunks. loadChunks reads the height and
 * tile grids, builds four vertices per cell with lighting shades and atlas texture coordinates,
 * and splits the cells into four quadrant meshes. startLevel then places the ball, camera and
 * marker sprites. Throughout the load, drawLayer is raised in increasing steps, each followed by
 * refresh(), with smaller values when isAnimating is set. The small helpers compute distances and
 * directions on three-element float arrays.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * powersOfTwo holds 2^0 through 2^24, so powersOfTwo[n] equals 1 << n for n up to 24.
 */
public class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener { public int state; private static final int[] powersOfTwo = new int[] {
1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192,
16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152,
4194304, 8388608, 16777216
}; public byte[] buffer; boolean loaded; protected int fgColor; int mode; String[] labels; short[] indexBuffer; String playLabel; public Command cancelCommand2;
/**
 * Starts at 0; loadChunks copies it into baseExtent and scales it for canvasHeight, so it must be
 * set before a level loads.
 */
public static int screenWidth = 0;

protected int phase = 0;
/**
 * Cycled through 0, 1, 2, 3 by advanceFrame.
 */
public int counter = 0;
private int baseExtent = 145;
/**
 * Recomputed per level from the map's aspect ratio; with screenWidth 176, 20 columns and 30 rows
 * it becomes 176 * 1.5 = 264.
 */
private int canvasHeight = 145;
protected Lighting renderer = null;

public boolean active3 = true;
private boolean hardMode;
private boolean flagAltRender = false;
public boolean autoMove;

public static boolean loaded2 = false;
public boolean isAimMode = false;
/**
 * Holds the x and z centre of the last type-23 tile that loadChunks found.
 */
private float[] cursorPos2 = new float[2];
public int cursorPos;

private byte[][] heightMap;

private float aimAngle;

public byte[][] cellTypes;

private byte[][] cellLevels;

public float speed;

public float[] position;
/**
 * Holds x, terrain height and z of the start point taken from cursorPos2, followed by 1.
 */
public float[] cameraPos2;
public float cameraDist;
private Quad3D[] actorList;
private Quad3D[] labelModels;
private TextureHolder shading;
private Quad3D ballModel;
private int bounceCount;

private Mesh[] bumpers;

private Mesh[] chunkMeshes;

private byte[][][] normals;
/**
 * After loadChunks this holds the min column, min row, max column and max row of all cells of type
 * 11.
 */
public int[] bounds;

public int drawLayer;
private float averageRating;

private int bounceTimer;
private int elapsed;

private boolean inTransition;
public boolean isTimerRunning;
private boolean isAnimating; private boolean canPaint;

// Reads the level's height and tile data, builds the shaded terrain geometry
// and splits it into four quadrant meshes.
public Mesh[] loadChunks(int level) {

// The previous level's grids are released before System.gc() so the old and new arrays are not
// held at the same time.
cellLevels = (byte[][]) null;
heightMap = (byte[][]) null;
cellTypes = (byte[][]) null;
normals = (byte[][][]) null;
chunkMeshes = (Mesh[]) null;
System.gc();
int i = 0;
int j = 0;
byte[][] heights = (byte[][]) null;
byte[][] types = (byte[][]) null;
int extra = 0;
// Each level has its own resource; level 3 reads resource 163.
int resourceId = 160 + level;

try {
InputStream stream = ResourceLoader.openResource(resourceId);
DataInputStream data = new DataInputStream(stream);
// Stream layout is one byte of columns, one byte of rows, then for every vertex a type byte and a
// packed byte, with the column index varying fastest.
byte columns = data.readByte();
byte rows = data.readByte();
// The min entries start at the map size and the max entries at 0, so the first type-11 cell sets
// all four.
bounds = new int[] { (int)columns, (int)rows, 0, 0};
baseExtent = screenWidth;


canvasHeight = (int)((float)screenWidth * ((float)rows / (float)columns));

heights = new byte[columns][rows];
cellLevels = new byte[columns][rows];
// Tiles sit between vertices, so the grid is one smaller each way, and the type bytes of the last
// column and row are read but dropped.
types = new byte[columns - 1][rows - 1];

for(j = 0; j < rows; ++j) {
for(i = 0; i < columns; ++i) {
byte typeByte = data.readByte();
byte packed = data.readByte();
// height in the high nibble, cell level in the low nibble
byte height = (byte)(packed >> 4 & 15);
byte cellLevel = (byte)(packed & 15);
// Heights above 6 are stretched by 1.2 and truncated: 10 becomes 12 and 15 becomes 18, while 0 to
// 6 stay as they are.
if(height > 6) {
heights[i][j] = (byte)((int)((float)height * 1.2F));
} else {
heights[i][j] = height;
}

cellLevels[i][j] = cellLevel;
if(i < columns - 1 && j < rows - 1) {
types[i][j] = typeByte;
}
}
}

stream.close();
} catch (Exception e) {
}

if(isAnimating) {
drawLayer = 15;
} else {
drawLayer = 20;
}

refresh();
// rotate the height grid by a quarter turn
this.heightMap = new byte[heights.length][];

for(j = 0; j < heights.length; ++j) {
this.heightMap[j] = heights[heights.length - 1 - j];
}

heights = this.heightMap;
// Together with the row reversal above, this pass gives heightMap[j][x] == heights[x][j], so the
// grid is now indexed [row][column].
this.heightMap = new byte[heights[0].length][heights.length];

for(j = 0; j < this.heightMap.length; ++j) {
for(i = 0; i < this.heightMap[0].length; ++i) {
this.heightMap[j][this.heightMap[0].length - 1 - i] = heights[i][j];
}
}

heights = (byte[][]) null;
// rotate the tile grid the same way
this.cellTypes = new byte[types.length][];

for(j = 0; j < types.length; ++j) {
this.cellTypes[j] = types[types.length - 1 - j];
}

types = this.cellTypes;
// Same two-pass step as for heights, leaving cellTypes indexed [row][column].
this.cellTypes = new byte[types[0].length][types.length];

for(j = 0; j < this.cellTypes.length; ++j) {
for(i = 0; i < this.cellTypes[0].length; ++i) {
this.cellTypes[j][this.cellTypes[0].length - 1 - i] = types[i][j];
}
}

types = (byte[][]) null;
// Each cell gets four vertices of three shorts, so 12 shorts per cell.
int vertexCount = (this.heightMap.length - 1) * (this.heightMap[0].length - 1) * 4;
short[] vertices = new short[vertexCount * 3];
float originX = 0.0F;
float originZ = 0.0F;
float cellWidth = 11.0F;
float cellDepth = 11.0F;
int offset = 0;
// Sized from heightMap[2], so the map needs at least three rows; the grid is rectangular, so this
// equals heightMap[0].length - 1.
float[][][] faceNormals = new float[this.heightMap.length - 1][this.heightMap[2].length - 1][3];

float[] vector;
for(j = 0; j < this.heightMap.length - 1; ++j) {
for(i = 0; i < this.heightMap[0].length - 1; ++i) {
// Per cell, vertices sit at offsets 0, 3, 6 and 9 in the order (x,z), (x,z+1), (x+1,z), (x+1,z+1),
// with x = column * 11 and z = row * 11; for example, the first vertex of row 2, column 3 is at x
// 33, z 22.
vertices[offset] = (short)((int)(originX + (float)i * cellWidth));
vertices[offset + 1] = (short)this.heightMap[j][i];
vertices[offset + 2] = (short)((int)(originZ + (float)j * cellDepth));
vertices[offset + 6] = (short)((int)(originX + (float)(i + 1) * cellWidth));
vertices[offset + 7] = (short)this.heightMap[j][i + 1];
vertices[offset + 8] = (short)((int)(originZ + (float)j * cellDepth));
vertices[offset + 3] = (short)((int)(originX + (float)i * cellWidth));
vertices[offset + 4] = (short)this.heightMap[j + 1][i];
vertices[offset + 5] = (short)((int)(originZ + (float)(j + 1) * cellDepth));
vertices[offset + 9] = (short)((int)(originX + (float)(i + 1) * cellWidth));
vertices[offset + 10] = (short)this.heightMap[j + 1][i + 1];
vertices[offset + 11] = (short)((int)(originZ + (float)(j + 1) * cellDepth));
float[] edge = new float[]{(float)vertices[offset + 6] - (float)vertices[offset], (float)vertices[offset + 7] - (float)vertices[offset + 1], (float)vertices[offset + 8] - (float)vertices[offset + 2]};
// face normal of the cell
vector = this.normalize(this.cross(new float[]{(float)vertices[offset + 3] - (float)vertices[offset], (float)vertices[offset + 4] - (float)vertices[offset + 1], (float)vertices[offset + 5] - (float)vertices[offset + 2]}, edge));
faceNormals[j][i] = vector;
offset += 12;
}
}

if(isAnimating) {
drawLayer = 20;
} else {
drawLayer = 30;
}

refresh();
byte[] shades = new byte[vertexCount * 3];
// A fixed light direction, diagonal in the x-z plane with no vertical part.
vector = this.normalize(new float[]{1.0F, -0.0F, 1.0F});
byte[][] vertexShades = new byte[this.heightMap.length][this.heightMap[0].length];

// vertex normals are the average of the surrounding face normals
int k;
for(i = 0; i < this.heightMap.length; ++i) {
for(k = 0; k < this.heightMap[0].length; ++k) {
float[] normal;
// Corner vertices take the single face touching them, edge vertices average two faces, and
// interior vertices average four.
if(i == 0 && k == 0) {
normal = faceNormals[0][0];
} else if(k == this.heightMap[0].length - 1 && i == 0) {
normal = faceNormals[0][this.heightMap[0].length - 2];
} else if(k == 0 && i == this.heightMap.length - 1) {
normal = faceNormals[this.heightMap.length - 2][0];
} else if(k == this.heightMap[0].length - 1 && i == this.heightMap.length - 1) {
normal = faceNormals[i - 1][k - 1];
} else if(i == 0) {
normal = this.average(new float[][] {faceNormals[0][k - 1], faceNormals[0][k]});
} else if(k == 0) {
normal = this.average(new float[][] {faceNormals[i - 1][0], faceNormals[i][0]});
} else if(i == this.heightMap.length - 1) {
normal = this.average(new float[][] {faceNormals[i - 1][k - 1], faceNormals[i - 1][k]});
} else if(k == this.heightMap[0].length - 1) {
normal = this.average(new float[][] {faceNormals[i - 1][k - 1], faceNormals[i][k - 1]});
} else {
normal = this.average(new float[][] {faceNormals[i - 1][k - 1], faceNormals[i][k - 1], faceNormals[i - 1][k], faceNormals[i][k]});
}

// Shade is 125 minus 127 times the dot of the normal with the light, so a normal at right angles
// to the light gives 125.
vertexShades[i][k] = (byte)((int)(125.0F + this.dot(normal, vector) * -127.0F));
}
}

float[] released = (float[])null;
System.gc();
k = 0;

// Each vertex's shade fills the three bytes of its slot, in the same 12-per-cell layout and vertex
// order as the vertices array.
for(i = 0; i < this.heightMap.length - 1; ++i) {
for(int m = 0; m < this.heightMap[0].length - 1; ++m) {
shades[k] = vertexShades[i][m];
shades[k + 1] = vertexShades[i][m];
shades[k + 2] = vertexShades[i][m];
shades[k + 6] = vertexShades[i][m + 1];
shades[k + 7] = vertexShades[i][m + 1];
shades[k + 8] = vertexShades[i][m + 1];
shades[k + 3] = vertexShades[i + 1][m];
shades[k + 4] = vertexShades[i + 1][m];
shades[k + 5] = vertexShades[i + 1][m];
shades[k + 9] = vertexShades[i + 1][m + 1];
shades[k + 10] = vertexShades[i + 1][m + 1];
shades[k + 11] = vertexShades[i + 1][m + 1];
k += 12;
}
}

vertexShades = (byte[][]) null;
// Only the x and z parts of each face normal are kept, scaled by 125 and truncated to bytes, and
// stored indexed [row][column].
this.normals = new byte[faceNormals.length][faceNormals[0].length][2];

for(i = 0; i < faceNormals.length; ++i) {
for(int m = 0; m < faceNormals[0].length; ++m) {
this.normals[i][m][0] = (byte)((int)(faceNormals[i][m][0] * 125.0F));
this.normals[i][m][1] = (byte)((int)(faceNormals[i][m][2] * 125.0F));
}
}

faceNormals = (float[][][])null;
// A second transpose returns heightMap to [column][row], as it was read, so heightMap.length is
// the column count from here on.
byte[][] rotated = new byte[this.heightMap.length][];

for(i = 0; i < this.heightMap.length; ++i) {
rotated[i] = this.heightMap[this.heightMap.length - 1 - i];
}

this.heightMap = new byte[rotated[0].length][rotated.length];

for(i = 0; i < this.heightMap.length; ++i) {
for(k = 0; k < this.heightMap[0].length; ++k) {
this.heightMap[i][this.heightMap[0].length - 1 - k] = rotated[k][i];
}
}

rotated = (byte[][])null;
// Four u,v pairs per cell, one for each vertex.
short[] texCoords = new short[vertexCount * 2];
k = 0;
int tileSize = 22;

for(i = 0; i < this.cellTypes.length; ++i) {
for(int m = 0; m < this.cellTypes[0].length; ++m) {
// texture atlas cell for this tile type
int tileX = 0;
int tileY = 0;
// Variant codes collapse into group codes (2 to 5 become 1, 12 to 16 become 12, 17 to 21 become
// 17), while each variant keeps its own atlas position for texturing.
switch(this.cellTypes[i][m]) {
case 1:
tileX = 0;
tileY = 0;
break;
case 2:
tileX = 1;
tileY = 0;
this.cellTypes[i][m] = 1;
break;
case 3:
tileX = 2;
tileY = 0;
this.cellTypes[i][m] = 1;
break;
case 4:
tileX = 3;
tileY = 0;
this.cellTypes[i][m] = 1;
break;
case 5:
tileX = 4;
tileY = 0;
this.cellTypes[i][m] = 1;
break;
case 6:
tileX = 0;
tileY = 1;
break;
case 7:
tileX = 1;
tileY = 1;
break;
case 8:
tileX = 2;
tileY = 1;
break;
case 9:
tileX = 3;
tileY = 1;
break;
case 10:
tileX = 4;
tileY = 1;
break;
case 11:
tileX = 0;
tileY = 2;
break;
case 12:
tileX = 1;
tileY = 2;
this.cellTypes[i][m] = 12;
break;
case 13:
tileX = 2;
tileY = 2;
this.cellTypes[i][m] = 12;
break;
case 14:
tileX = 3;
tileY = 2;
this.cellTypes[i][m] = 12;
break;
case 15:
tileX = 4;
tileY = 2;
this.cellTypes[i][m] = 12;
break;
case 16:
tileX = 0;
tileY = 3;
this.cellTypes[i][m] = 12;
break;
case 17:
tileX = 1;
tileY = 3;
break;
case 18:
tileX = 2;
tileY = 3;
this.cellTypes[i][m] = 17;
break;
case 19:
tileX = 3;
tileY = 3;
this.cellTypes[i][m] = 17;
break;
case 20:
tileX = 4;
tileY = 3;
this.cellTypes[i][m] = 17;
break;
case 21:
tileX = 0;
tileY = 4;
this.cellTypes[i][m] = 17;
break;
// Type 23 uses the same atlas cell as 11 and records this cell's centre (column + 0.5, row + 0.5)
// as the start point.
case 23:
tileX = 0;
tileY = 2;
this.cursorPos2[0] = (float)m + 0.5F;
this.cursorPos2[1] = (float)i + 0.5F;
break;
default:
break;
}

// Reassigned on every cell, so the value left at the end is built from the final cursorPos2.
this.cameraPos2 = new float[]{this.cursorPos2[0], this.sampleHeight(this.cursorPos2[0], this.cursorPos2[1]), this.cursorPos2[1], 1.0F};
// Codes 7 to 11, 22 and 23 all become 11, and aimAngle is raised to the highest corner height
// sampled among those cells.
if(this.cellTypes[i][m] <= 11 && this.cellTypes[i][m] >= 7 || this.cellTypes[i][m] == 23 || this.cellTypes[i][m] == 22) {
this.aimAngle = Math.max((float)this.sampleHeight((float)m, (float)i), this.aimAngle);
this.cellTypes[i][m] = 11;
}

// For example, type-11 cells at (column 4, row 7) and (column 9, row 2) give bounds 4, 2, 9, 7.
if(this.cellTypes[i][m] == 11) {
bounds[0] = Math.min(bounds[0], m);
bounds[1] = Math.min(bounds[1], i);
bounds[2] = Math.max(bounds[2], m);
bounds[3] = Math.max(bounds[3], i);
}

// Coordinates are inset by one texel inside a 22-pixel tile; type 8 maps to atlas (2,1), giving u
// from 45 to 65 and v from 23 to 43, in the same vertex order as the quad.
texCoords[k] = (short)(tileX * tileSize + 1);
texCoords[k + 1] = (short)(tileY * tileSize + 1);
texCoords[k + 2] = (short)(tileX * tileSize + 1);
texCoords[k + 3] = (short)((tileY + 1) * tileSize - 1);
texCoords[k + 4] = (short)((tileX + 1) * tileSize - 1);
texCoords[k + 5] = (short)(tileY * tileSize + 1);
texCoords[k + 6] = (short)((tileX + 1) * tileSize - 1);
texCoords[k + 7] = (short)((tileY + 1) * tileSize - 1);
k += 8;
}
}

if(isAnimating) {
drawLayer = 25;
} else {
drawLayer = 40;
}

refresh();
// cellTypes is transposed back to [column][row], matching heightMap.
byte[][] rotatedTypes = new byte[this.cellTypes.length][];

for(i = 0; i < this.cellTypes.length; ++i) {
rotatedTypes[i] = this.cellTypes[this.cellTypes.length - 1 - i];
}

this.cellTypes = new byte[rotatedTypes[0].length][rotatedTypes.length];

for(i = 0; i < this.cellTypes.length; ++i) {
for(k = 0; k < this.cellTypes[0].length; ++k) {
this.cellTypes[i][this.cellTypes[0].length - 1 - k] = rotatedTypes[k][i];
}
}

rotatedTypes = (byte[][])null;
int[] sides = new int[(this.heightMap.length - 1) * (this.heightMap[0].length - 1)];

for(i = 0; i < sides.length; ++i) {
sides[i] = 4;
}

// one vertex, texture and shade buffer per map quadrant
short[] quadVertices0 = new short[(this.heightMap.length >> 1) * (this.heightMap[0].length >> 1) * 12];
short[] quadVertices1 = new short[(this.heightMap.length >> 1) * (this.heightMap[0].length - (this.heightMap[0].length >> 1)) * 12];
short[] quadVertices2 = new short[(this.heightMap.length - (this.heightMap.length >> 1)) * (this.heightMap[0].length >> 1) * 12];
short[] quadVertices3 = new short[(this.heightMap.length - (this.heightMap.length >> 1)) * (this.heightMap[0].length - (this.heightMap[0].length >> 1)) * 12];
short[] quadTexCoords0 = new short[quadVertices0.length / 3 * 2];
short[] quadTexCoords1 = new short[quadVertices1.length / 3 * 2];
short[] quadTexCoords2 = new short[quadVertices2.length / 3 * 2];
short[] quadTexCoords3 = new short[quadVertices3.length / 3 * 2];
byte[] spare0 = (byte[])null;
byte[] spare1 = (byte[])null;
byte[] spare2 = (byte[])null;
byte[] spare3 = (byte[])null;
byte[] quadShades0 = new byte[quadVertices0.length];
byte[] quadShades1 = new byte[quadVertices1.length];
byte[] quadShades2 = new byte[quadVertices2.length];
byte[] quadShades3 = new byte[quadVertices3.length];
int vertexIndex0 = 0;
int vertexIndex1 = 0;
int vertexIndex2 = 0;
int vertexIndex3 = 0;
int texIndex0 = 0;
int texIndex2 = 0;
int texIndex1 = 0;
int texIndex3 = 0;
int cell = 0;

// cell walks the source arrays in the order they were written, while the quadrant is chosen by
// comparing i and m with half of each heightMap dimension; each cell moves 12 shades, 12
// coordinates and 8 texture values.
for(i = 0; i < this.heightMap.length - 1; ++i) {
for(int m = 0; m < this.heightMap[0].length - 1; ++m) {
if(i < this.heightMap.length >> 1) {
if(m < this.heightMap[0].length >> 1) {
for(k = 0; k < 12; ++k) {
quadShades0[vertexIndex0] = shades[cell * 12 + k];
quadVertices0[vertexIndex0] = vertices[cell * 12 + k];
++vertexIndex0;
}

for(k = 0; k < 8; ++k) {
quadTexCoords0[texIndex0++] = texCoords[cell * 8 + k];
}
} else {
for(k = 0; k < 12; ++k) {
quadShades1[vertexIndex1] = shades[cell * 12 + k];
quadVertices1[vertexIndex1] = vertices[cell * 12 + k];
++vertexIndex1;
}

for(k = 0; k < 8; ++k) {
quadTexCoords1[texIndex1++] = texCoords[cell * 8 + k];
}
}
} else if(m < this.heightMap[0].length >> 1) {
for(k = 0; k < 12; ++k) {
quadShades2[vertexIndex2] = shades[cell * 12 + k];
quadVertices2[vertexIndex2] = vertices[cell * 12 + k];
++vertexIndex2;
}

for(k = 0; k < 8; ++k) {
quadTexCoords2[texIndex2++] = texCoords[cell * 8 + k];
}
} else {
for(k = 0; k < 12; ++k) {
quadShades3[vertexIndex3] = shades[cell * 12 + k];
quadVertices3[vertexIndex3] = vertices[cell * 12 + k];
++vertexIndex3;
}

for(k = 0; k < 8; ++k) {
quadTexCoords3[texIndex3++] = texCoords[cell * 8 + k];
}
}

++cell;
}
}

// 0.09090909 equals 1/11, the reciprocal of the 11-unit cell spacing used for the vertices; each
// mesh also gets a zero-filled byte array as long as its vertex array.
Mesh[] meshes = new Mesh[] {
new Mesh(quadVertices0, 0.09090909F, new byte[quadVertices0.length], quadShades0, quadTexCoords0, this.shading),
new Mesh(quadVertices1, 0.09090909F, new byte[quadVertices1.length], quadShades1, quadTexCoords1, this.shading),
new Mesh(quadVertices2, 0.09090909F, new byte[quadVertices2.length], quadShades2, quadTexCoords2, this.shading),
new Mesh(quadVertices3, 0.09090909F, new byte[quadVertices3.length], quadShades3, quadTexCoords3, this.shading)
};

if(isAnimating) {
drawLayer = 35;
} else {
drawLayer = 50;
}

refresh();
return meshes;
}
private void advanceFrame() {
// Wraps after 3, so the counter cycles 0, 1, 2, 3, 0.
++this.counter;
if(this.counter > 3) {
this.counter = 0;
}

}

private float[] directionXZ(float[] from, float[] to) {
// When the two points share x and z, the length is 0 and the float divisions give NaN components
// rather than throwing.
float length = this.distanceXZ(from, to);
return new float[]{(to[0] - from[0]) / length, 0.0F, (to[2] - from[2]) / length};
}

private float distance(float[] from, float[] to) {
return (float)Math.sqrt((from[0] - to[0]) * (from[0] - to[0]) + (from[1] - to[1]) * (from[1] - to[1]) + (from[2] - to[2]) * (from[2] - to[2]));
}

private float distanceXZ(float[] from, float[] to) {
return (float)Math.sqrt((from[0] - to[0]) * (from[0] - to[0]) + (from[2] - to[2]) * (from[2] - to[2]));
}

public void startLevel(int level) {
// Painting is disabled and inTransition is set for the whole load; both are restored only at the
// end.
this.canPaint = false;
this.drawLayer = 1;
this.refresh();
this.inTransition = true;
this.averageRating = 0.0F;
this.bounceTimer = 0;
this.elapsed = 0;
// With the timer stopped and loaded2 set, the modes are drawn afresh; with the timer running and
// loaded2 set, the previous modes are kept; without loaded2, every mode is switched off.
if(!this.isTimerRunning) {
if(loaded2) {
this.active3 = true;
this.speed = 3.0F;
this.autoMove = false;
this.hardMode = ResourceLoader.nextRandom(10) <= 5;
if(this.hardMode) {
// autoMove is only drawn when hard mode was chosen; otherwise it stays false.
this.autoMove = ResourceLoader.nextRandom(10) <= 5;
}
} else {
this.hardMode = false;
this.autoMove = false;
this.active3 = false;
this.speed = 0.0F;
}
} else if(!loaded2) {
this.hardMode = false;
this.autoMove = false;
this.active3 = false;
this.speed = 0.0F;
}

this.bounceCount = 0;
this.resetCamera();
this.cursorPos = 0;
this.isAimMode = false;
this.actorList = (Quad3D[])null;
this.labelModels = (Quad3D[])null;
System.gc();
// Must run before the ball is placed, because loadChunks sets cameraPos2 and heightMap.
this.chunkMeshes = this.loadChunks(level);
if(this.isAnimating) {
this.drawLayer = 40;
} else {
this.drawLayer = 60;
}

this.refresh();
// The ball is moved to the start point found in loadChunks before resetBallToTee runs.
this.ballModel.move(this.cameraPos2[0], this.cameraPos2[1], this.cameraPos2[2]);
this.resetBallToTee();
this.updatePlayerTransform();
this.updateCamera(true);
// cameraDist is recomputed only when phase is outside 3 to 5; otherwise the previous distance
// carries over to club selection.
if(this.phase < 3 || this.phase > 5) {
this.cameraDist = this.distanceXZ(this.position, this.cameraPos2);
}

this.selectClubForDistance(this.cameraDist);
this.buildTiles();
System.gc();
// Marker sprites are rebuilt only when missing or when flagAltRender differs from hardMode, and
// they are sized from the heightMap dimensions.
if(this.bumpers == null || this.flagAltRender != this.hardMode) {
this.bumpers = this.buildMarkerSprites(this.heightMap.length, 10, this.heightMap[0].length);
}

if(this.hardMode) {
// darker shade of the same colour
int[] hsv = PngImage.rgbToHsv(6724044);
this.renderer.setColor(PngImage.hsvToRgb(hsv[0], hsv[1], Math.max(1, hsv[2] - 65)));
} else {
this.renderer.setColor(6724044);
}

this.inTransition = false;
this.canPaint = true;
System.gc();
if(this.isAnimating) {
this.drawLayer = 70;
} else {
this.drawLayer = 100;
}

this.refresh();
}
}
