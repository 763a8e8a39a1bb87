/*
 * Holds a 3D camera's projection and orientation. setPerspective fills two FigureLayout
 * perspectives and a projection matrix from field of view and clip distances. lookAt, applyView
 * and attachTo build orthogonal axes into worldMatrix and write the position as the translation of
 * the rotation matrix. setRotation replaces worldMatrix with the rotation matrix. The tmp vectors
 * are scratch shared across calls, and getTranslation reads what the last applyView left in them.
 */
import com.mascotcapsule.micro3d.v3.FigureLayout;

public class Camera {
    public AffineMatrix rotation = new AffineMatrix();
    public boolean enabled = true;
    public int index;
    public int mode = 0;
    public SceneNode parent = null;
    public AffineMatrix worldMatrix = new AffineMatrix();
    public float heightOffset = 0.0F;
    public float[] position = new float[]{0.0F, 0.0F, 0.0F};
    public int nearPlane;
    public int farPlane;
    public float[] upVector = new float[]{0.0F, 1.0F, 0.0F};
    public FigureLayout projectionLayout = new FigureLayout();
    public FigureLayout viewLayout = new FigureLayout();
    public AffineMatrix projection = new AffineMatrix();
    private float[] tmpForward = new float[3];
    private float[] tmpUp = new float[3];
    private float[] tmpTranslation = new float[3];

    public void applyRotation(float angle, float x, float y, float z) {
        this.rotation.rotate(angle, x, y, z);
    }

    public void applyPosition(float x, float y, float z) {
        this.rotation.setTranslation(x, y, z);
    }

    public boolean equals(Object obj) {
        // Cameras count as equal when their index matches, and hashCode returns the index to match.
        return obj instanceof Camera && ((Camera)obj).index == this.index;
    }

    public int hashCode() {
        return this.index;
    }

    public Camera(float fovDegrees, float aspectRatio, float nearClip, float farClip) {
        this.mode = 0;
        this.setPerspective(fovDegrees, aspectRatio, nearClip, farClip);
    }

    public void setPerspective(float fovDegrees, float aspectRatio, float nearClip, float farClip) {
        // Near is truncated and increased by one, and far is truncated and multiplied by ten; near
        // 1.5 and far 100 give 2 and 1000.
        this.nearPlane = (int)nearClip + 1;
        this.farPlane = 10 * (int)farClip;
        float halfFovDegrees = fovDegrees * 0.5F;
        // Half-width of the view at nearPlane: a 60 degree fov gives tan 30 ≈ 0.577, times
        // nearPlane 2 ≈ 1.155; aspect 1.333 then gives sizeY ≈ 0.866.
        float sizeX = (float)this.nearPlane * (float)Math.tan(Math.toRadians((double)halfFovDegrees));
        float sizeY = 1.0F / aspectRatio * sizeX;
        // Passes full extents (twice the half sizes) scaled by 4096, so 1.155 becomes about 9460.
        this.projectionLayout.setPerspective(this.nearPlane, this.farPlane, (int)(sizeX * 4096.0F * 2.0F), (int)(sizeY * 4096.0F * 2.0F));
        this.viewLayout.setPerspective(this.nearPlane, this.farPlane, (int)(sizeX * 4096.0F * 2.0F), (int)(sizeY * 4096.0F * 2.0F));
        // The Y scale is negated, and the third-row depth term is computed with integer division
        // before the float cast.
        float[] camMatrix = new float[]{2.0F * nearClip / sizeX, 0.0F, 0.0F, 0.0F, 0.0F, -(2.0F * nearClip) / sizeY, 0.0F, 0.0F, 0.0F, 0.0F, (float)((this.farPlane + this.nearPlane) / (this.farPlane - this.nearPlane)), 0.0F};
        this.projection.setMatrix(camMatrix);
    }

    public void lookAt(float[] pos, float[] targetPos, float[] upDir) {
        float[] viewDir = new float[3];
        Vec3.subtract(viewDir, pos, targetPos);
        this.applyView(pos, viewDir, upDir);
    }

    public void applyView(float[] pos, float[] viewDir, float[] upDir) {
        Vec3.setZero(this.tmpForward);
        this.tmpUp[0] = upDir[0];
        // The up vector enters with its Y component negated.
        this.tmpUp[1] = -upDir[1];
        this.tmpUp[2] = upDir[2];
        this.tmpTranslation[0] = -viewDir[0];
        // The forward axis is the negated view direction, with heightOffset added to Y before
        // normalizing.
        this.tmpTranslation[1] = -viewDir[1] + this.heightOffset;
        this.tmpTranslation[2] = -viewDir[2];
        Vec3.normalize(this.tmpTranslation);
        this.position[0] = pos[0];
        this.position[1] = pos[1];
        this.position[2] = pos[2];
        // The first cross gives a side axis and the second recomputes up from forward and side, so
        // all three axes end up mutually perpendicular even when upDir is not.
        Vec3.cross(this.tmpForward, this.tmpUp, this.tmpTranslation);
        Vec3.cross(this.tmpUp, this.tmpTranslation, this.tmpForward);
        Vec3.normalize(this.tmpForward);
        Vec3.normalize(this.tmpUp);
        this.worldMatrix.setAxes(this.tmpForward, this.tmpUp, this.tmpTranslation);
        // The position goes into the rotation matrix's translation, not into worldMatrix.
        this.applyPosition(this.position[0], this.position[1], this.position[2]);
    }

    public void setRotation(float angleDeg, float axisX, float axisY, float axisZ) {
        this.applyRotation(angleDeg, axisX, axisY, axisZ);
        // Copying overwrites any axes that applyView placed in worldMatrix.
        this.worldMatrix.copyFrom(this.rotation);
    }

    public void setPosition(float x, float y, float z) {
        this.position[0] = x;
        this.position[1] = y;
        this.position[2] = z;
        this.applyPosition(x, y, z);
    }

    public void attachTo(Quad3D target) {
        // A w of 1 lets each transform apply its translation, giving the camera and target
        // origins.
        float[] camPoint = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
        float[] targetPoint = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
        this.rotation.transformVector(camPoint);
        target.transform.transformVector(targetPoint);
        this.lookAt(camPoint, targetPoint, this.upVector);
    }

    public AffineMatrix getProjection() {
        return this.projection;
    }

    public AffineMatrix getWorldMatrix() {
        return this.worldMatrix;
    }

    /**
     * Returns the negated unit forward axis from the last applyView, with heightOffset folded in,
     * not the camera position.
     */
    public void getTranslation(float[] out) {
        out[0] = -this.tmpTranslation[0];
        out[1] = -this.tmpTranslation[1];
        out[2] = -this.tmpTranslation[2];
    }
}
