// Stand-in for MascotCapsule micro3d v3 (Texture); it only stores the data and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Texture {
	private byte[] data;
	private boolean isForModel;

	public Texture(byte[] data, boolean isForModel) {
		// Like the real class, null data throws NullPointerException.
		if (data == null)
			throw new NullPointerException();
		this.data = data;
		this.isForModel = isForModel;
	}
}
