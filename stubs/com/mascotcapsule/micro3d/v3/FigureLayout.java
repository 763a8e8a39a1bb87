// Stand-in for MascotCapsule micro3d v3 (FigureLayout); it only stores the values and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	private int zNear, zFar, width, height;
	private int centerX, centerY;
	private AffineTrans trans;

	public FigureLayout() {
	}

	public void setPerspective(int zNear, int zFar, int width, int height) {
		this.zNear = zNear;
		this.zFar = zFar;
		this.width = width;
		this.height = height;
	}

	public void setCenter(int cx, int cy) {
		centerX = cx;
		centerY = cy;
	}

	public void setAffineTrans(AffineTrans trans) {
		this.trans = trans;
	}
}
