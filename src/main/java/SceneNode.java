/**
 * Scene-graph node holding a transform, index and parent link; construction resets index to -1 and
 * allocates one child slot, and equality compares only index.
 */
public class SceneNode {
    public AffineMatrix transform = new AffineMatrix();
    public boolean enabled = true;
    public int index;
    public int childCount = 0;
    public SceneNode parent = null;
    SceneNode[] children = null;
    int slot = -1;

    public void reset() {
        this.index = -1;
    }

    public boolean equals(Object obj) {
        return ((SceneNode)obj).index == this.index;
    }

    public SceneNode() {
        this.reset();
        this.childCount = 1;
        this.children = new SceneNode[this.childCount];
    }
}
