/*
 * Loads an image resource as a Micro3D texture: without a palette it uses the raw bytes, falling
 * back to the "bmp" resource, and with one it takes BMP bytes recolored by
 * PngImage.writeBmpPixels. Flag bits 1 or 2 enable transparency.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Texture;

public class TextureHolder {
  public Texture texture = null;
  public Effect3D effect = new Effect3D();

  public TextureHolder(int img, int flag) {
    loadTexture( img, null, flag );
  }

  public TextureHolder(int img, int[] pal, int flag) {
    loadTexture( img, pal, flag );
  }

  // PRIVATE
  private void loadTexture( int img, int[] pal, int flags )
  {
    if( (flags & 2) != 0 || (flags & 1) != 0)
    {
      effect.setTransparency( true );
    }
    // Any exception here is dropped, so texture stays null when loading fails.
    try{
      if( pal == null )
      {
        byte[] buff = ResourceLoader.readRaw(img);
        if(buff == null)
        {
          buff = ResourceLoader.readAll(ResourceLoader.openResource( img, "bmp" ));
        }
        texture = new Texture(buff, true);
      } else {
        texture = new Texture( PngImage.writeBmpPixels(img, pal), true );
      }
    } catch (Exception e) {
    }
  }
}
