import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/*
 * Sprite extended with:
 * - Custom rendering of palette-indexed frames, optionally scaled
 * - Control over a set of animation sequences
 * - Frame-time control
 */

public class AnimatedSprite extends Sprite {
	int currentIndex, frame, frameWidths[], frameHeights[], frameColumns[], offsetX, offsetY;
	Image frameImages[];
	public int activePalette[], paletteColors[], framePalettes[][];
	public byte pixelData[][];
	int scale = 256;
	boolean flipHorizontal, flipVertical, customRender, sharedPalette, fourBit[];

	// Used to remember the collision rectangle since it isn't exposed
	int collisionX, collisionY, collisionWidth, collisionHeight;
	
	// Animation data for this sprite
	boolean sequenceLoops[] = new boolean[0];
	boolean sequenceFlipH[][], sequenceFlipV[][];
	byte sequenceImages[][];
	short sequenceDurations[][], sequenceOffsetX[][], sequenceOffsetY[][], sequenceFrames[][];

	// Playback info
	int sequence, sequenceStep, elapsedTime;

	void init() { }
	
	// Sets the image as a single sprite sheet
	public void setSheet(Image spriteSheet, int spriteWidth, int spriteHeight) {
		allocFrames(1);
		setFrameData(0, spriteSheet, spriteWidth, spriteSheet.getWidth()/spriteWidth, spriteHeight);
	}

	// Allocates arrays for images within this sprite
	protected void allocFrames(int numImages) {
		frameImages = new Image[numImages];
		frameWidths = new int[numImages];
		frameHeights = new int[numImages];
		frameColumns = new int[numImages];
	}

	// Sets up the specified image's data
	protected void setFrameData(int spriteIndex, Image spriteSheet, int spriteWidth, int spriteColumns, int spriteHeight) {
		super.setImage(spriteSheet, spriteWidth, spriteHeight);
		frameImages[spriteIndex] = spriteSheet;
		frameWidths[spriteIndex] = spriteWidth;
		frameHeights[spriteIndex] = spriteHeight;
		frameColumns[spriteIndex] = spriteColumns;
	}

	// This overrides setFrame() so that we can do custom handling as needed
	public void setFrame(int spritePane) {
		frame = spritePane;

		if (customRender == false) {
			super.setFrame(spritePane);
		}
	}

	public int getFrameWidth() {
		return frameWidths[currentIndex];
	}

	public int getFrameHeight() {
		return frameHeights[currentIndex];
	}
	
	/*
	 * Take care of automatically rendering the needed frame image
	 */
	public synchronized void drawFrame(GolfCanvas upForDiscussion, Graphics drawSurface, int drawX, int drawY) {
		if (isVisible() == false) {
			return;
		}
		
		int clipX = drawSurface.getClipX();
		int clipY = drawSurface.getClipY();
		int clipW = drawSurface.getClipWidth();
		int clipH = drawSurface.getClipHeight();
		drawX += getX() + offsetX;
		drawY += getY() + offsetY;
		
		if (customRender) {
			int w = frameWidths[frame];
			int h = frameHeights[frame];
			// Scale is 8.8 fixed point where 256 means 1:1, so a 40-pixel frame at scale 384 draws
			// 60 pixels wide.
			int scaleW = (w * scale) >> 8;
			int scaleH = (h * scale) >> 8;
	
			// Check our clipping
			int clipLeft = drawX;
			int clipTop = drawY;
			int clipRight = drawX + scaleW;
			int clipBottom = drawY + scaleH;
			int cliprightBound = clipX + clipW;
			int clipbottomBound = clipY + clipH;
			
			if (clipLeft < clipX) { clipLeft = clipX; }
			if (clipTop < clipY) { clipTop = clipY; }
			if (clipRight > cliprightBound) { clipRight = cliprightBound; }
			if (clipBottom > clipbottomBound) { clipBottom = clipbottomBound; }
			// The frame lies wholly outside the clip, so nothing is drawn.
			if (clipLeft >= clipRight || clipTop >= clipBottom) { return; }
	
			if (scale == 256) {
				// A shared palette keeps a single fourBit entry at index 0, while per-frame
				// palettes index fourBit by frame.
				upForDiscussion.drawPackedPixels(drawSurface, pixelData[frame], fourBit[sharedPalette? 0:frame], w, h,
					sharedPalette ? activePalette : framePalettes[frame], drawX, drawY, flipHorizontal, flipVertical,
					clipLeft, clipTop, clipRight, clipBottom);
			} else {
				upForDiscussion.drawScaledPixels(drawSurface, pixelData[frame], fourBit[sharedPalette? 0:frame], w, h,
					sharedPalette ? activePalette : framePalettes[frame], drawX, drawY, scaleW, scaleH, flipHorizontal, flipVertical,
            clipLeft, clipTop, clipRight, clipBottom);						
			}
			
		} else {   // Draw as a regular Sprite
			// Sprite.paint draws at the layer position, so the position is moved to the draw point
			// for one paint and then put back.
			int originalDrawX = getX(), originalDrawY = getY();
			setPosition(drawX, drawY);	
			super.paint(drawSurface);
			setPosition(originalDrawX, originalDrawY);
		}
	}
	
	
	/*
	 * Next batch of methods are to help us access the sprite frames from RAM
	 */
	// Used to set up the sprite via our animation system
	void applyFrame(int index) {
		if (customRender == false) {
			currentIndex = index;
			int originalDrawX = getX(), originalDrawY = getY();
			super.setImage(frameImages[index], frameWidths[index], frameHeights[index]);
			setPosition(originalDrawX, originalDrawY);
		}
	}
	
	// Sets the offset for the current sprite
	void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
	
	
	// Set image flipping to handle potential rotations
	void setFlip(boolean x, boolean y) {
		flipHorizontal = x;
		flipVertical = y;
		
		if (customRender == false) {
			int originalDrawX = getX(), originalDrawY = getY();
			if (flipHorizontal && y) {
				setTransform(Sprite.TRANS_ROT180);
			} else if (flipHorizontal) {
				setTransform(Sprite.TRANS_MIRROR);
			} else if (y) {
				setTransform(Sprite.TRANS_MIRROR_ROT180);
			} else {
				setTransform(Sprite.TRANS_NONE);
			}
			setPosition(originalDrawX, originalDrawY);
		}
	}
	
	// Takes a raw palette and converts it to an array of int colors
	int[] expandPalette(int out[], short palette[]) {
		if (palette == null) {
			return null;
		}
		if (out == null) {
			out = new int[palette.length];
		}
		for (int a=0; a < palette.length; ++a) {
			short c = palette[a];
			// Each 16-bit entry holds 4-bit alpha, red, green and blue; shifting each nibble into
			// the high half of its byte gives ARGB, so 0xF842 becomes 0xF0804020 with the low
			// nibbles left at zero.
			out[a]  =  ((c & 0xf000) << 16) | ((c & 0xf000) << 12) | ((c &  0xf00) << 12) |
						 ((c &   0xf0) <<  8) | ((c &    0xf) <<  4);
		}
		return out;
	}
	
	// Enables custom palette-based rendering instead of regular Sprite painting
	void setCustomRender(boolean render) throws IOException {
		customRender = render;
	}
	
	// Sets whether all frames share a single palette
	void setSharedPalette(boolean share) {
		sharedPalette = share;
	}

	// Read in the frame data
	void readFrames(DataInputStream io) throws IOException {
		int pals = 0, paletteSize = 0;
		
		// Read in the shared palette data, if any
		if (sharedPalette) {
			// A stored size of 0 stands for 256 colors, since a byte cannot hold 256.
			paletteSize = 0xff & io.readByte();
			if (paletteSize == 0) { paletteSize = 256; }
			
			// Palettes of up to 16 colors use 4-bit pixels
			fourBit = new boolean[] {paletteSize<=16};
	
			// Read the palette, sized for 4- or 8-bit indexing
			short palette[];
			if (fourBit[0]) {
				// With a 4-bit palette, entry a is also copied to index a<<4, so the array needs
				// room up to (paletteSize-1)<<4; 16 colors need 241 slots while 257 are allocated.
				palette = new short[(paletteSize << 4) + 1];
			} else {
				palette = new short[paletteSize];
			}
			for (int a=0; a < paletteSize; ++a) {
				palette[a] = io.readShort();
				
				// Set up a palette entry for indexed 4-bit images
				if (fourBit[0]) {
					// Entries are read in rising order and a<<4 is at least a, so this copy only
					// lands on index 0 or past the entries already read.
					palette[a << 4] = palette[a];
				}
			}
			activePalette = paletteColors = expandPalette(null, palette);
		}
		
		// Get the total number of sprite images
		pals = io.readShort();
		pixelData = new byte[pals][];
		if (!sharedPalette) {
			fourBit = new boolean[pals];
			framePalettes = new int[pals][];
		}
		frameWidths = new int[pals];
		frameHeights = new int[pals];
		
		// Read in each image
		for (int a=0; a < pals; ++a) {
			int w = frameWidths[a] = 0xff & io.readByte();
			int h = frameHeights[a] = 0xff & io.readByte();

			// Read in the palette for the current sprite, unless sharing across frames
			if (!sharedPalette) {
				paletteSize = 0xff & io.readByte();
				if (paletteSize == 0) { paletteSize = 256; }
				fourBit[a] = paletteSize <= 16;
	
				// Read the palette, sized for 4- or 8-bit indexing
				short palette[];
				if (fourBit[a]) {
					palette = new short[(paletteSize << 4) + 1];
				} else {
					palette = new short[paletteSize];
				}
				for (int b=0; b < paletteSize; ++b) {
					palette[b] = io.readShort();
					
					// Set up a palette entry for indexed 4-bit images
					if (fourBit[a]) {
						palette[b << 4] = palette[b];
					}
				}
				framePalettes[a] = expandPalette(null, palette);
			}			
	
			// This image is allocated here since we need to worry about the palette size for alignment
			if (paletteSize <= 16) {
				pixelData[a] = new byte[((w+1)/2) * h];   // 2 pixels packed per byte
			} else {
				pixelData[a] = new byte[(1 * w) * h];     // 1 pixel per byte
			}
			io.readFully(pixelData[a]);
		}
	}
	
	public void defineCollisionRectangle(int x, int y, int w, int h) {
		super.defineCollisionRectangle(x, y, w, h);
		collisionX = x;
		collisionY = y;
		collisionWidth = w;
		collisionHeight = h;
	}

	public void setFrameImage(Image i, int n) {
		frameImages[n] = i;
	}
	
	// Constructors
	AnimatedSprite() {
		super(Image.createImage(1, 1));
		init();
	}
	public AnimatedSprite(Image spriteSheet, int spriteWidth, int spriteHeight) {
		super(Image.createImage(1, 1));
		setSheet(spriteSheet, spriteWidth, spriteHeight);
	}

	/*
	 * Next batch of methods are for loading animated sprites from resources
	 */
	public static AnimatedSprite loadSprite(GolfCanvas gameScreen, int animationResource) throws IOException {
		AnimatedSprite sprite = null;
		
		// Read from the resource stream
		InputStream stream = null;
		// A resource found under the path built with the "sex" extension is used first, and
		// ResourceLoader.loadResource is the fallback.
		stream = "".getClass().getResourceAsStream(ResourceLoader.getResourcePath(animationResource, "sex"));
		if (stream == null) {
			stream = ResourceLoader.openResource(animationResource);
		}
		DataInputStream io = new DataInputStream(stream);

		// Skip the leading int
		io.readInt();

		// Take care of assigning all of the corresponding data
		int c, k, p = 0, colors[] = null;
		sprite = new AnimatedSprite();
		// Only format tag 0x1000 is read, and any other tag returns an empty sprite with no frames
		// or sequences.
		if (io.readShort() == 0x1000) {
			boolean custom = io.readBoolean();
			sprite.setCustomRender(custom);
			sprite.setSharedPalette(io.readBoolean());
			
			// Need to be able to handle both types of processing from our disk layout
			if (!custom) {
				p = c = 0xff & io.readByte();
				// Each image entry is stored as three bytes: an image id for GameScreen.getImage,
				// the frame width and the frame height.
				colors = new int[c * 3];
				sprite.allocFrames(c);
				for (int a=0; a < c; ++a) {
					colors[a * 3 + 0] = 0xff & io.readByte();
					colors[a * 3 + 1] = 0xff & io.readByte();
					colors[a * 3 + 2] = 0xff & io.readByte();
				}
			} else {
				sprite.readFrames(io);
			}

			// Get all of the sequence information
			c = 0xff & io.readByte();
			sprite.allocSequences(c);
			for (int a=0; a < c; ++a) {
				sprite.sequenceLoops[a] = (boolean)io.readBoolean();
				k = 0xff & (int)io.readByte();
				sprite.allocSequenceFrames(a, k);
				
				// Read in data for each step of the current sequence
				for (int b=0; b < k; ++b) {
					sprite.sequenceImages[a][b] = 	   (byte)io.readByte();
					sprite.sequenceFrames[a][b] = (short)(0xff & io.readByte());
					sprite.sequenceOffsetX[a][b] =    (short)io.readShort();
					sprite.sequenceOffsetY[a][b] =    (short)io.readShort();
					sprite.sequenceDurations[a][b] =    (short)io.readShort();
					sprite.sequenceFlipH[a][b] = 		   (boolean)io.readBoolean();
					sprite.sequenceFlipV[a][b] = 		   (boolean)io.readBoolean();
				}
			}

			// We're done with reading
			io.close();
			io = null;
			stream = null;
			// The streams are dropped before the images load so their memory can be reclaimed
			// first.
			System.gc();
			
			// Load all of the images and fill in each frame's dimensions
			if (!custom) {
				// Images are loaded only after the whole stream has been read, using the ids and
				// sizes stored in colors.
				for (int a=0; a < p; ++a) {
					Image spriteSheet = gameScreen.loadImage(colors[a * 3]);
					int spriteWidth = colors[a * 3 + 1];
					sprite.setFrameData(a, spriteSheet, spriteWidth, spriteSheet.getWidth()/spriteWidth, colors[a * 3 + 2]);
				}
			}
			
			// Prep the sprite for animation
			if (c > 0) {
				// Applies the first step of sequence 0 so the sprite shows a valid frame straight
				// after loading.
				sprite.advance(0);
			}
		}
		return sprite;
	}
	
	
	/*
	 * Last batch of methods are for animation processing
	 */
	// Sets up arrays for the number of sequences in this animation
	void allocSequences(int sequenceCount) {
		sequenceLoops = new boolean[sequenceCount];
		sequenceImages = new byte[sequenceCount][];
		sequenceFrames = new short[sequenceCount][];
		sequenceOffsetX = new short[sequenceCount][];
		sequenceOffsetY = new short[sequenceCount][];
		sequenceDurations = new short[sequenceCount][];
		sequenceFlipH = new boolean[sequenceCount][];
		sequenceFlipV = new boolean[sequenceCount][];
	}
	
	// Allocates the arrays that fit the current sequence's data
	void allocSequenceFrames(int sequence, int frames) {
		sequenceImages[sequence] = new byte[frames];
		sequenceFrames[sequence] = new short[frames];
		sequenceOffsetX[sequence] = new short[frames];
		sequenceOffsetY[sequence] = new short[frames];
		sequenceDurations[sequence] = new short[frames];
		sequenceFlipH[sequence] = new boolean[frames];
		sequenceFlipV[sequence] = new boolean[frames];
	}
	
	// Advances the sprite by the given time and applies the resulting step of the current sequence
	public synchronized void advance(long millis) {
		if (sequenceImages == null) {
			return;
		}
		
		// Check if we need to advance
		elapsedTime += millis;
		
		// Step through as many sequence steps as the elapsed time covers
		while (elapsedTime >= sequenceDurations[sequence][sequenceStep]) {
			elapsedTime -= sequenceDurations[sequence][sequenceStep];
			if (++sequenceStep == sequenceFrames[sequence].length) {
				if (sequenceLoops[sequence]) {
					// Wraps back to step 0 and keeps using up the elapsed time.
					sequenceStep %= sequenceFrames[sequence].length;
					continue;
				} else {
					// A sequence that does not loop stays on its last step, and the elapsed time
					// carries over to the next call.
					--sequenceStep;
					break;
				}
			}
		}
		
		// Render the appropriate frame and our transformation data
		applyFrame(0xff & sequenceImages[sequence][sequenceStep]);
		setFrame(sequenceFrames[sequence][sequenceStep]);
		setOffset(sequenceOffsetX[sequence][sequenceStep], sequenceOffsetY[sequence][sequenceStep]);
		setFlip(sequenceFlipH[sequence][sequenceStep], sequenceFlipV[sequence][sequenceStep]);
	}
	
	// Switches to a sequence and restarts it
	public synchronized void setSequence(int sequence) {
		// The sequence is not range-checked, so an index outside the loaded sequences throws in
		// advance.
		this.sequence = sequence;
		elapsedTime = 0;
		sequenceStep = 0;
		advance(0);
	}
	
	// Returns the current sequence
	public int getSequence() {
		return this.sequence;
	}
	
	// Returns the current step of the sequence
	public int getSequenceStep() {
		return sequenceStep;
	}
	
	// Sets the current sequence to a step and forces an update
	public void setSequenceStep(int sequenceStep) {
		// The step is used as given, so it has to be below getSequenceLength for the current
		// sequence.
		this.sequenceStep = sequenceStep;
		elapsedTime = 0;
		advance(0);
	}
	
	// Returns the number of steps in the current sequence
	public int getSequenceLength() {
		return sequenceFrames[this.sequence].length;
	}
	
	// Logical check dependent on whether the animation is looping or not
	public boolean isSequenceFinished() {
		// A looping sequence never counts as finished.
		return sequenceLoops[this.sequence] == false && sequenceStep == sequenceFrames[this.sequence].length - 1;
	}
}
