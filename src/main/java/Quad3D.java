/**
 * Quadliterals.  Self-explanatory, as a plain polygon is out of the questions.
 */

public class Quad3D {

  public AffineMatrix transform = new AffineMatrix();
  public TextureHolder material = null;
  public int slot;
  public int state = 0;
  
  public SceneNode owner = null;
  
  public boolean visible = true;
  
  int priority = -1;
  
  float scaleX = 1.0f; // <- the texture scaling-factors
  float scaleY = 1.0f;
  
  /**
   * These scratch arrays are shared by every instance, so using them is not thread-safe.
   */
  static int[] scratch4 = new int[4];
  static int[] scratch12 = new int[12];
  public int[] corners = new int[12];  // [x, y, z] * 4
  
  /**
   * Same shape at each texture size: the pairs are corners from 0 to the size, with the size bound
   * in the second, fifth, seventh and eighth slots.
   */
  static int[] quad8 =   {0, 8, 0,   0, 8, 0,      8,  8};
  static int[] quad16 =  {0, 16, 0,   0, 16, 0,      16, 16};
  static int[] quad32 =  {0, 32, 0,  0, 32, 0,      32, 32};
  static int[] quad64 =  {0, 64, 0, 0, 64, 0,      64, 64};
  static int[] quad128 = {0, 128, 0, 0, 128, 0,  128, 128};

  public void invalidate() {
    slot = -1;
  }
  
  public void rotate(float x, float y, float z) {
    // This applies a scale to the transform, not a rotation; setScale depends on that.
    transform.scale(x, y, z);
  }
	
  public void setVisible(boolean b) {
    visible = b;
  }

  public void translate(float x, float y, float z) {
    transform.setTranslation(x, y, z);
  }
  
  public boolean equals(Object a) {
    // Equality only compares slot, and hashCode returns the slot to match.
    return a instanceof Quad3D && ((Quad3D)a).slot == this.slot;
  }

  public int hashCode() {
    return slot;
  }
  
  /**
   * Private constructor, only used for copying. Don't access this one.
   */
  private Quad3D() {
    invalidate();
  }
  
  public Quad3D(boolean dynamic, TextureHolder tex, int priority) {
    // The default type 33 is binary 100001; it has none of bits 2, 4, 8 or 0x10 set, so the
    // default bounds are used.
    init(dynamic, tex, priority, 33);
  }
  
  public Quad3D(boolean dynamic, TextureHolder tex, int priority, int type) {
    init(dynamic, tex, priority, type);
  }
  
  private void init(boolean dynamic, TextureHolder tex, int priority, int type) {
    int top = -64, bottom = 64, right = -128, left = 0; // these are inverted for some reason
    
    // type bits: 4 and 8 shift the first coordinate, 2 and 0x10 the second
    if((type & 4) != 0) {
      top = 0;
      bottom = 128;
    } else if((type & 8) != 0) {
      top = -128;
      bottom = 0;
    }
    if((type & 2) != 0) {
      right = -64;
      left = 64;
    } else if((type & 0x10) != 0) {
      right = 0;
      left = 128;
    }
    
    // The four corners are stored as x, y, z triples, all with z = 0.
    corners = new int[] {top, left, 0,  top, right, 0,  bottom, right, 0,  bottom, left, 0};
    
    material = tex;
    this.priority = priority;
  }
  
  public Quad3D copy() {
    Quad3D n = new Quad3D();
    n.transform.copyFrom(this.transform);
    n.material = this.material; // reference is enough
    // Copies share the corners array, so changing one quad's corners changes the other's too.
    n.corners = this.corners; // shared, not copied
    n.scaleX = this.scaleX;
    n.scaleY = this.scaleY;
    // The copy's slot is left at -1 by the private constructor, so it is not equal to the
    // original.
    n.priority = priority;
    return n;
  }
  
  public void setScale(float scaleX, float scaleY, float scaleZ) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    rotate(scaleX, scaleY, scaleZ);
  }
  
  public void move(float x, float y, float z) {
    translate(x, y, z);
  }
  
}
