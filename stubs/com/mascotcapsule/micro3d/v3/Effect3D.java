// Stand-in for MascotCapsule micro3d v3 (Effect3D); it only stores the values and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	private boolean transparency;

	public Effect3D() {
	}

	public void setTransparency(boolean isEnable) {
		transparency = isEnable;
	}
}
