/*
 * Holds a 3x4 float affine transform, edits it in place and converts it to the micro3d AffineTrans
 * fixed-point form. The rotate and translate methods build a temporary matrix and post-multiply it
 * through multiply. scale gets the same post-multiply effect by scaling columns directly. So each
 * newly added step acts on points before the steps already accumulated. transformVector applies
 * the current matrix to a point in place, and the public array lets any holder of the reference
 * read or change the state.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;

// Row-major 3x4 affine matrix: rotation/scale in columns 0..2, translation in column 3.
public class AffineMatrix
{
    /**
     * Entry (row, col) sits at index row*4+col; every method indexes 0..11 directly, so the array
     * must keep at least twelve entries.
     */
    public float[] matrix;
    
    public AffineMatrix() {
        matrix = new float[12];
        setIdentity();
    }
    
    // Rotation part is stored as fixed-point with 4096 representing 1.0; translation stays unscaled.
    public AffineTrans toAffineTrans() {
        final AffineTrans m3D = new AffineTrans();
        m3D.m00 = (int)(matrix[0] * 4096.0f);
        m3D.m01 = (int)(matrix[1] * 4096.0f);
        m3D.m02 = (int)(matrix[2] * 4096.0f);
        // The (int) casts truncate toward zero, so a translation of 2.9 becomes 2 and a rotation
        // entry of 0.5 becomes 2048.
        m3D.m03 = (int)matrix[3];
        m3D.m10 = (int)(matrix[4] * 4096.0f);
        m3D.m11 = (int)(matrix[5] * 4096.0f);
        m3D.m12 = (int)(matrix[6] * 4096.0f);
        m3D.m13 = (int)matrix[7];
        m3D.m20 = (int)(matrix[8] * 4096.0f);
        m3D.m21 = (int)(matrix[9] * 4096.0f);
        m3D.m22 = (int)(matrix[10] * 4096.0f);
        m3D.m23 = (int)matrix[11];
        return m3D;
    }
    
    public void setIdentity() {
        matrix[0] = 1.0f;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[3] = 0.0f;
        matrix[4] = 0.0f;
        matrix[5] = 1.0f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        matrix[10] = 1.0f;
        matrix[11] = 0.0f;
    }
    
    /**
     * Copies element values rather than sharing the array, so later edits to either matrix do not
     * affect the other.
     */
    public void copyFrom(final AffineMatrix m) {
        for (int i = 0; i < 12; ++i) {
            matrix[i] = m.matrix[i];
        }
    }
    
    /**
     * Expects the same row-major layout; an array shorter than twelve entries throws
     * ArrayIndexOutOfBoundsException partway through the copy.
     */
    public void setMatrix(final float[] m) {
        for (int i = 0; i < 12; ++i) {
            matrix[i] = m[i];
        }
    }
    
    public void transformVector(final float[] vec) {
        // vec is treated as a point with implicit w of 1, so translation is added. Results are
        // buffered because vec is both input and output, and writing vec[0] early would corrupt
        // rows 1 and 2.
        final float[] dst = new float[3];
        dst[0] = matrix[0] * vec[0] + matrix[1] * vec[1] + matrix[2] * vec[2] + matrix[3];
        dst[1] = matrix[4] * vec[0] + matrix[5] * vec[1] + matrix[6] * vec[2] + matrix[7];
        dst[2] = matrix[8] * vec[0] + matrix[9] * vec[1] + matrix[10] * vec[2] + matrix[11];
        vec[0] = dst[0];
        vec[1] = dst[1];
        vec[2] = dst[2];
    }
    
    public void rotate(final float degrees, final float axis_x, final float axis_y, final float axis_z) {
        // Picks the axis by exact equality to 1.0, checking x, then y, then z. So (1,1,0) rotates
        // about X only, while (0,0,-1) or any normalised off-axis vector throws.
        if (axis_x == 1.0f) {
            rotateX(degrees);
        }
        else if (axis_y == 1.0f) {
            rotateY(degrees);
        }
        else {
            if (axis_z != 1.0f) {
                throw new IllegalArgumentException("Only rotation around one of the coordinate systems axis is allowed!");
            }
            rotateZ(degrees);
        }
    }
    
    public void rotateX(final float degrees) {
        // A zero angle returns early and leaves the matrix bit-for-bit unchanged.
        if (degrees == 0.0f) {
            return;
        }
        // rot starts as identity, so its translation entries 3, 7 and 11 stay zero and only the
        // 3x3 block is overwritten.
        final AffineMatrix rot = new AffineMatrix();
        // 0.01745 approximates pi/180, so 90 degrees gives 1.5705 rad and cos comes out near
        // 0.0003 rather than exactly zero.
        float x = degrees * 0.01745f;
        final float sinrot = (float)Math.sin(x);
        x = (float)Math.cos(x);
        rot.matrix[0] = 1.0f;
        rot.matrix[1] = 0.0f;
        rot.matrix[2] = 0.0f;
        rot.matrix[4] = 0.0f;
        rot.matrix[5] = x;
        rot.matrix[6] = -sinrot;
        rot.matrix[8] = 0.0f;
        rot.matrix[9] = sinrot;
        rot.matrix[10] = x;
        multiply(rot);
    }
    
    public void rotateY(final float degrees) {
        if (degrees == 0.0f) {
            return;
        }
        final AffineMatrix rot = new AffineMatrix();
        float x = degrees * 0.01745f;
        // The sign is flipped here so that entry 2 holds +sin and entry 8 holds -sin, the usual
        // right-handed Y rotation.
        final float sinrot = -(float)Math.sin(x);
        x = (float)Math.cos(x);
        rot.matrix[0] = x;
        rot.matrix[1] = 0.0f;
        rot.matrix[2] = -sinrot;
        rot.matrix[4] = 0.0f;
        rot.matrix[5] = 1.0f;
        rot.matrix[6] = 0.0f;
        rot.matrix[8] = sinrot;
        rot.matrix[9] = 0.0f;
        rot.matrix[10] = x;
        multiply(rot);
    }
    
    public void rotateZ(final float degrees) {
        if (degrees == 0.0f) {
            return;
        }
        final AffineMatrix rot = new AffineMatrix();
        float x = degrees * 0.01745f;
        final float sinrot = (float)Math.sin(x);
        x = (float)Math.cos(x);
        rot.matrix[0] = x;
        rot.matrix[1] = -sinrot;
        rot.matrix[2] = 0.0f;
        rot.matrix[4] = sinrot;
        rot.matrix[5] = x;
        rot.matrix[6] = 0.0f;
        rot.matrix[8] = 0.0f;
        rot.matrix[9] = 0.0f;
        rot.matrix[10] = 1.0f;
        multiply(rot);
    }
    
    public void multiply(final AffineMatrix m) {
        // Computes this*m as 4x4 matrices with an implicit 0 0 0 1 bottom row, so this's own
        // translation is added to column 3. Buffering into result keeps m.multiply(m) correct,
        // since m's entries are read before anything is overwritten.
        final float[] result = new float[12];
        result[0] = matrix[0] * m.matrix[0] + matrix[1] * m.matrix[4] + matrix[2] * m.matrix[8];
        result[1] = matrix[0] * m.matrix[1] + matrix[1] * m.matrix[5] + matrix[2] * m.matrix[9];
        result[2] = matrix[0] * m.matrix[2] + matrix[1] * m.matrix[6] + matrix[2] * m.matrix[10];
        result[3] = matrix[0] * m.matrix[3] + matrix[1] * m.matrix[7] + matrix[2] * m.matrix[11] + matrix[3];
        result[4] = matrix[4] * m.matrix[0] + matrix[5] * m.matrix[4] + matrix[6] * m.matrix[8];
        result[5] = matrix[4] * m.matrix[1] + matrix[5] * m.matrix[5] + matrix[6] * m.matrix[9];
        result[6] = matrix[4] * m.matrix[2] + matrix[5] * m.matrix[6] + matrix[6] * m.matrix[10];
        result[7] = matrix[4] * m.matrix[3] + matrix[5] * m.matrix[7] + matrix[6] * m.matrix[11] + matrix[7];
        result[8] = matrix[8] * m.matrix[0] + matrix[9] * m.matrix[4] + matrix[10] * m.matrix[8];
        result[9] = matrix[8] * m.matrix[1] + matrix[9] * m.matrix[5] + matrix[10] * m.matrix[9];
        result[10] = matrix[8] * m.matrix[2] + matrix[9] * m.matrix[6] + matrix[10] * m.matrix[10];
        result[11] = matrix[8] * m.matrix[3] + matrix[9] * m.matrix[7] + matrix[10] * m.matrix[11] + matrix[11];
        matrix[0] = result[0];
        matrix[1] = result[1];
        matrix[2] = result[2];
        matrix[3] = result[3];
        matrix[4] = result[4];
        matrix[5] = result[5];
        matrix[6] = result[6];
        matrix[7] = result[7];
        matrix[8] = result[8];
        matrix[9] = result[9];
        matrix[10] = result[10];
        matrix[11] = result[11];
    }
    
    public void translate(final float x, final float y, final float z) {
        // Because the translation is post-multiplied, it runs along local axes: the new offset is
        // R*(x,y,z) plus the old one. For example, after rotateZ(90), translate(1,0,0) moves about
        // one unit along +Y.
        final AffineMatrix trans = new AffineMatrix();
        trans.matrix[0] = 1.0f;
        trans.matrix[1] = 0.0f;
        trans.matrix[2] = 0.0f;
        trans.matrix[3] = x;
        trans.matrix[4] = 0.0f;
        trans.matrix[5] = 1.0f;
        trans.matrix[6] = 0.0f;
        trans.matrix[7] = y;
        trans.matrix[8] = 0.0f;
        trans.matrix[9] = 0.0f;
        trans.matrix[10] = 1.0f;
        trans.matrix[11] = z;
        multiply(trans);
    }
    
    public void scale(final float sx, final float sy, final float sz) {
        // Scaling columns 0..2 equals post-multiplying by diag(sx,sy,sz); translation is
        // untouched.
        matrix[0] *= sx;
        matrix[1] *= sy;
        matrix[2] *= sz;
        matrix[4] *= sx;
        matrix[5] *= sy;
        matrix[6] *= sz;
        matrix[8] *= sx;
        matrix[9] *= sy;
        matrix[10] *= sz;
    }
    
    public void setAxes(final float[] x, final float[] y, final float[] z) {
        // The given vectors become rows, not columns, and any existing translation is cleared.
        matrix[0] = x[0];
        matrix[1] = x[1];
        matrix[2] = x[2];
        matrix[3] = 0.0f;
        matrix[4] = y[0];
        matrix[5] = y[1];
        matrix[6] = y[2];
        matrix[7] = 0.0f;
        matrix[8] = z[0];
        matrix[9] = z[1];
        matrix[10] = z[2];
        matrix[11] = 0.0f;
    }
    
    public void setTranslation(final float x, final float y, final float z) {
        // Overwrites only the translation column and keeps rotation and scale, unlike translate,
        // which composes with the current matrix.
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
    }
}
