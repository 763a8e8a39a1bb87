/* Static helpers for vectors stored as three floats
 */
public class Vec3 {
/**
 * A shared scratch buffer; concurrent users would overwrite each other's values.
 */
static float[] tmp = new float[16];

  
  public static float length(float[] vec) {
    return (float)Math.sqrt((vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2]));
  }
  
  public static void normalize(float[] vec) {
    // a zero-length vector stays zero
    float length = length(vec);
    // A length below 1e-10 multiplies the vector by zero, so it becomes zero instead of turning
    // into NaN or infinity.
    float normInv = (length < 1e-10f) ? 0.0f: 1.0f/length;
    vec[0] *= normInv;
    vec[1] *= normInv;
    vec[2] *= normInv;    
  }
  
  public static void setZero(float[] vector) {
    vector[0] = vector[1] = vector[2] = 0.0f;
  }
  
  /** Stores the cross product of b and c in a.
   *
   * @param a the result.
   * @param b the first vector.
   * @param c the second vector.
   */
  public static void cross(float[] a, float[] b, float[] c) {
    // a must not be the same array as b or c; a[0] is written before it is read again for a[1] and
    // a[2], which would give a wrong result.
    a[0] = b[1] * c[2] - b[2] * c[1];
    a[1] = b[2] * c[0] - b[0] * c[2];
    a[2] = b[0] * c[1] - b[1] * c[0];
  }
  
  /** Returns the dot product of two vectors.
   *
   * @param b the first vector.
   * @param c the second vector.
   */
  public static float dot(float[] b, float[] c) {
    return b[0] * c[0] + b[1] * c[1] + b[2] * c[2];
  }
  
  /** Subtracts in from out.
   *
   * @param out the vector to modify.
   * @param in the vector to subtract.
   */
  public static void subtractFrom(float[] out, float[] in) {
    // Changes out in place; out and in may be the same array, which gives zero.
    out[0] -= in[0];
    out[1] -= in[1];
    out[2] -= in[2];
  }
  
  /** Stores minuend - subtrahend in diffVector.
   *
   * @param diffVector the result.
   * @param minuend the vector to subtract from.
   * @param subtrahend the vector to subtract.
   */
  public static void subtract(float[] diffVector, float[] minuend, float[] subtrahend) {
    diffVector[0] = minuend[0] - subtrahend[0];
    diffVector[1] = minuend[1] - subtrahend[1];
    diffVector[2] = minuend[2] - subtrahend[2];
  }
  
  /** Returns the negated dot product of two vectors.
   *
   * @param a the first vector.
   * @param b the second vector.
   */
  public static float dotNegated(float[] a, float[] b) {
    // Same as -(a·b); the dot product does not depend on the order of its arguments.
    return -dot(b, a);
  }
  
  /** Returns the dot product of two vectors plus f.
   *
   * @param a the first vector.
   * @param f the value to add.
   * @param b the second vector.
   */
  public static float dotPlus(float[] a, float f, float[] b) {
    return dot(a, b) + f;
  }

}
