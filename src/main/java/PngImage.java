import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A utility class for manipulating the palette of .png-images.  Quick and low on resources!
 */
public class PngImage {
	// Chunk types: IHDR, PLTE, IDAT, IEND, tRNS
	protected final static byte[][] chunkTypes = new byte[][] { { 0x49, 0x48, 0x44, 0x52 }, { 0x50, 0x4c, 0x54, 0x45 },
                                                                { 0x49, 0x44, 0x41, 0x54 }, { 0x49, 0x45, 0x4e, 0x44 },
                                                                { 0x74, 0x52, 0x4E, 0x53 } };
                                                              
  public static int[] crcTable;
  /**
   * Parsing a .bmp-file for it's palette.
   * @param rawBmp The raw data from the .bmp-file
   * @return all the palette colors in '0xXXRRGGBB', 'XX' = 'Alpha-value'
   */
  private static int[] parseBmp( byte[] rawBmp ) 
  {
    /*
    Some things you need to know about .bmp palettes:
      - Stored just after the header
      - Starts at index 54            [0x36] (14 bytes)
      - Ends at index 53 + 4*colors   [0x35 + 4*colors]  (40 bytes)
      - Identified by <colors> in the header: int32 at index 46 [0x2E] (We assume that it is used)
      - Total length 54 + colors * 4
    */
    int mapEntries = readLittleEndian(rawBmp, 46, 4);
    // The count comes from the header field, not the file length; a value larger than the bytes in
    // the file throws ArrayIndexOutOfBoundsException, and a negative one throws
    // NegativeArraySizeException.
    int[] mapData = new int[mapEntries];
    for(int i = 0; i < mapEntries; i++)
    {
      // Always read from [0x36] to [0x36+4*mapEntries].
      mapData[i] = readLittleEndian(rawBmp, 54 + 4*i, 4);
    }
    
    return mapData;
  }
  
  /**
   * Reads a maximum of 4 bytes from an arrray, given a minimum index.  
   * @param src an array of bytes to read from.
   * @param srcIndex what byte in 'src' to start at.
   * @param length the number of bytes in 'src' to read to create the output (max 4).
   * @return the integer we got from the arguments
   */
  private static int readLittleEndian(byte[] src, int srcIndex, int length)
  {
    // Lengths 0 to 4 are accepted; length 0 still reads src[srcIndex], so it returns one byte, not
    // zero.
    if(length > 4 || length < 0)
      throw new IllegalArgumentException("The max value for length is 4 - you tried " + length);
    
    // Bytes are folded from the highest index down, so the first byte ends up lowest: bytes 01 02
    // 03 04 give 0x04030201.
    int chunk = 0x0;
    // Shift left, making room for the next lower byte.
    for(int i = length-1; i > 0; i--)
      chunk = (chunk | ( src[srcIndex+i] & 0xFF )) << 8;
    
    return chunk | ( src[srcIndex] & 0xFF);
  }
    
  /**
   * Writes a palette entry into a array, little endian starting at 'paletteIndex*4'
   */
  private static void writeIntLittleEndian(int[] palette, int paletteIndex, byte[] data)
  {
    // Each entry takes 4 bytes, stored as blue, green, red, then a zero fourth byte, so 0x00AABBCC
    // becomes CC BB AA 00.
    data[paletteIndex*4]     = (byte)(palette[paletteIndex] & 0xFF);
    data[paletteIndex*4 + 1] = (byte)((palette[paletteIndex] >> 8) & 0xFF);
    data[paletteIndex*4 + 2] = (byte)((palette[paletteIndex] >> 16) & 0xFF);
    // The fourth byte is always written as zero, whatever the high byte of the palette value
    // holds.
    data[paletteIndex*4 + 3] = 0; // We only write RGB-triplets
  }
		
  // PALETTE-HELPER-METHODS:
  /**
   * Loading a palette from a .bmp-resource
   * @param ResID The ID of the resource
   * @return the palette colors
   * @throws IOException
   */
  public static int[] loadBmp( int ResID ) throws IOException
  {
    int[] palette;
    byte[] rawBmp;
    rawBmp = ResourceLoader.readRaw( ResID );
    // Raw resources are tried first; only on null is the resource opened as a "bmp" file.
    if ( rawBmp == null ) { // Could not find it in the raw-resources, fallback:
      rawBmp = ResourceLoader.readAll( ResourceLoader.openResource(ResID, "bmp") );
    }
    palette = parseBmp(rawBmp);
    return palette;
  }
  
  /**
   * This returns a byte[], NOT an image
   * @param ResID The ID of the resource
   * @param palette The new palette colors
   * @return byteArray containing THE BMP-FILE
   * @throws IOException
   */
  public static byte[] writeBmpPixels( int ResID, int[] palette ) throws IOException
  {
    byte[] image;
    byte[] palEntries;
    // This is a [0x36]-byte header, a palette with the length of [palette entries * 4] and the actual image.
 
    image = ResourceLoader.readRaw( ResID );
    if ( image == null ) {
      image = ResourceLoader.readAll( ResourceLoader.openResource(ResID, "bmp") );
    }
    
    // Write the colors to an entry first
    palEntries = new byte[4*palette.length]; // Four bytes per color
    // The new palette must have no more entries than the file's palette; extra entries overwrite
    // pixel data after it, or throw if they run past the end of the array.
    for(int i = 0; i < palette.length; i++)
    {
      writeIntLittleEndian(palette, i, palEntries);
    }
    
    // Put the new colors into the palette area of the file
    System.arraycopy(palEntries, 0, image, 54, palEntries.length);
    // The array read from the resource is changed in place and returned.
    return image;
  }
    
  /**
   * Initializes the CRC32 lookup table
   */
  public static void initCrcTable() {
    int c;
    // 0xEDB88320 is the reflected CRC-32 polynomial used by PNG, so the table is built for
    // least-significant-bit-first processing.
    int quotient = 0xEDB88320;  
    crcTable = new int[256];
    for (int n = 0; n <= 255; n++) {
      c = n;
      for (int k = 8; k > 0; k--) {
        if ((c & 1) == 1) {
          c = quotient ^ (c >>> 1);
        }
        else {
          // The >>> shift fills with zero; a signed >> would copy the high bit in and give a wrong
          // table.
          c >>>= 1;              // for a logic right shift (zero fill from the left)
        }
      }
      crcTable[n] = c;
    }
  }

  private static int[] pngSignature = {137,80,78,71,13,10,26,10};
  /**
   * Checks if there is a PNG signature at offset
   * @param bytes The byte array containing the png
   * @param offset The offset
   * @return true if there is a signature at offset
   */
  public static boolean hasPngSignature(byte[] bytes, int offset) {
    // Reads bytes offset to offset+7 with no length check; a shorter array throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i<pngSignature.length; i++) {
      // check the bytes for the signature
      if (((bytes[offset+i]&0xff)^(pngSignature[i]&0xff)) != 0x00) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Reading 4 bytes big endian from a array into a long. The value is
   * built as an int and then widened, so the sign of the first byte is kept.
   * @param bytes The array to read from
   * @param offset The index of the first byte
   * @return the four bytes at offset as a long
   */
  public static long readBigEndianInt(byte[] bytes, int offset) {
    long i = 0x00000000L;
    // The masked int is negative when the first byte is 0x80 or higher, and widening keeps the
    // sign: bytes FF 00 00 01 give -16777215, not 4278190081.
    i |= (bytes[offset+0]<<24) & 0xff000000;
    i |= (bytes[offset+1]<<16) & 0x00ff0000;
    i |= (bytes[offset+2]<<8) & 0x0000ff00;
    i |= (bytes[offset+3]<<0) & 0x000000ff;
    return i;    
  }

  /**
   * Checks what chunkType is at offset
   * @param bytes The byte array
   * @param offset The offset
   * @return an index from 0 to 4 that specifies the chunk.
   *          0: IHDR chunk<br>
   *          1: PLTE chunk<br>
   *          2: IDAT chunk<br>
   *          3: IEND chunk<br>
   *          4: tRNS chunk<br>
   *          99: any other chunk
   */
  public static int chunkTypeIndex(byte[] bytes, int offset)
  {
    // The order of these tests must match the chunkTypes rows, so callers can compare the result
    // with chunkTypes indexes.
    if (bytes[offset  ] == 0x49 && bytes[offset+1] == 0x48
    &&  bytes[offset+2] == 0x44 && bytes[offset+3] == 0x52) {
      return 0;
    } else if (bytes[offset  ] == 0x50 && bytes[offset+1] == 0x4c
           &&  bytes[offset+2] == 0x54 && bytes[offset+3] == 0x45) {
      return 1;
    } else if (bytes[offset  ] == 0x49 && bytes[offset+1] == 0x44
           &&  bytes[offset+2] == 0x41 && bytes[offset+3] == 0x54) {
      return 2;
    } else if (bytes[offset  ] == 0x49 && bytes[offset+1] == 0x45
           &&  bytes[offset+2] == 0x4e && bytes[offset+3] == 0x44) {
       return 3;
    } else if (bytes[offset  ] == 0x74 && bytes[offset+1] == 0x52
           &&  bytes[offset+2] == 0x4E && bytes[offset+3] == 0x53) {
       return 4;
    }
    
    return 99;
  }

  /**
   * Writes the 4-byte value into the byte array in big endian order.
   * @param destination The array to write to
   * @param value The value to write
   * @param offset The index of the first byte
   */
  protected final static void writeBigEndianInt(byte[] destination, int value, int offset) {
    // The (byte) cast keeps only the low 8 bits of each shift, so a negative value is written as
    // its two's-complement bytes.
    destination[offset+0] = (byte)(value >> 24);
    destination[offset+1] = (byte)(value >> 16);
    destination[offset+2] = (byte)(value >> 8);
    destination[offset+3] = (byte)(value >> 0);
  }

  /**
   * Packs RGB pixel values into data<br>
   * in pixels, one value (int) per pixel: 0xAARRGGBB<br>
   * in data, we will convert it to 0xRRGGBB
   * @param data The array to write to
   * @param dataIndex The index to start writing at
   * @param dataLength The number of bytes to write
   * @param pixels The colors to read
   * @param pixelIndex The index of the first color
   * @param pixelLength The number of colors
   */
  protected static void packRgb(byte[] data, int dataIndex, int dataLength, int[] pixels, int pixelIndex, int pixelLength)
  {
    // Each step writes 3 bytes, so dataLength should be a multiple of 3; if it is not, the last
    // step writes up to 2 bytes past dataIndex+dataLength.
    for(int i = dataIndex, j = pixelIndex; i < dataIndex + dataLength; i += 3, j++)
    {
      // Slots past pixelLength are written as black, so a short palette clears the rest of the
      // chunk instead of leaving the old colors.
      if(j < pixelIndex + pixelLength) {
        // There is actually a pixelValue, so we use it!
        data[i+0] = ( byte ) (0xFF & (pixels[j] >> 16) );
        data[i+1] = ( byte ) (0xFF & (pixels[j] >> 8) );
        data[i+2] = ( byte ) (0xFF & pixels[j] );
      } else {
        // Outside of the given pixel-array the entry is cleared
        data[i+0] = (byte) 0x00;
        data[i+1] = (byte) 0x00;
        data[i+2] = (byte) 0x00;
      }
    }
  }

  /**
   * Expects crcTable to be filled already; with crcTable still null, the first byte throws
   * NullPointerException.
   */
  public static int updateCrc32(byte[] buffer, int offset, int len, int crc) {
    int be;
    int c=crc, pos=offset;
    while(len-- != 0){
      // buffer[pos] is a signed byte, but the &0xff after the XOR keeps the index in 0 to 255.
      c=(c>>>8)^crcTable[(c^buffer[pos++])&0xff];
    }
    // The result is inverted, so this is a complete CRC over one buffer, not a running value that
    // can be fed back into a second call.
    be=~c;
    return be;
  }

  /**
   * Writes a tRNS-chunk into data
   * @param data The array to write to
   * @param start The index to start writing at
   * @param palette The array to read the values from
   * @param paletteStart The index to start reading at
   * @param length The number of values to write
   */
  protected static void writeChunk(byte[] data, int start, int[] palette, int paletteStart, int length) {
    int crc;
    // Layout: 4-byte length, 4-byte type, length data bytes, 4-byte CRC, so length+12 bytes are
    // written from start.
    writeBigEndianInt(data, length, start); // Length
    for (int i = 0; i<chunkTypes[4].length; i++)
      data[start+4+i] = chunkTypes[4][i];  // tRNS-type
    copyLowBytes(data, start+8, palette, paletteStart, length); // Values
    // The CRC covers the type and the data but not the length field, so 4+length bytes are hashed
    // from start+4.
    crc = updateCrc32(data, start+4, 4+length, 0xFFFFFFFF);
    writeBigEndianInt(data, crc, start+4+4+length);
  }

  /**
   * Parses a palett in a array at offset.
   * @param bytes The array.
   * @param offset The offset to start parsing at
   * @param length The length of the chunk in bytes
   * @return The int values of the colors, or null if length is not a multiple of 3.
   */
  protected static int[] parsePalette(byte[] bytes, int offset, int length) {
    // length%3 != 0 => Illegal palette
    if (length%3 != 0)
      return null;
    // The three bytes of each entry are read as R, G, B; the masks remove the sign extension from
    // the int cast.
    int[] pal = new int[length/3];
    for (int i = 0; i<pal.length; i++) {
      pal[i] = 0x0;
      pal[i] |= ((int)bytes[offset+i*3+0] << 16) & 0x00ff0000;
      pal[i] |= ((int)bytes[offset+i*3+1] << 8) & 0xff00;
      pal[i] |= ((int)bytes[offset+i*3+2] << 0) & 0xff;
    }
    return pal;
  }

  /**
   * Loads the palette of the png-image found within the resource file of the given id.
   * If the image does not exist, this method throws an IOException.
   * @param resID The ID of the desired file
   * @return An int-array containing the colors as 0x00RRGGBB
   */
  public static int[] loadPalette(int resID) throws IOException {
    int cti, cs;
    byte[] bytes;
    // First look up the resource in the raw resources, then fall back on
    // opening it directly.
    bytes = ResourceLoader.readRaw(resID);
    if (bytes == null){
      bytes =  ResourceLoader.readAll( ResourceLoader.openResource(resID, "png") );
    }
    // Image can't be found, throw an exception
    if (bytes == null)
      throw new IOException("Unable to load " + Integer.toHexString(resID) + " either from ResRaw or directly");

    // Now we read the bytes to the palette
    int i = 0x8; // Begin at 8, skip the header

    // chunkTypeIndex never returns -1, so the break below never runs; only reaching IEND ends the
    // loop. A file with no IEND reads past the end of the array and throws.
    cti = -1; // Set chunkType-index (cti) to an invalid value
    int chunkLength;
    
    while(cti != 3) // until the IEND chunk
    {
      // The length is read as signed; a length field of 0x80000000 or more becomes negative and
      // moves i backwards.
      chunkLength = (int)readBigEndianInt(bytes, i);
      cti = chunkTypeIndex(bytes, i+4);
      if(cti == 1){
        // The first PLTE chunk found is returned, and the rest of the file is not read.
        return parsePalette(bytes, i+8, chunkLength);
      } else {
        // Unneeded chunk, skip to next!
        i+=4; // Length-field: 4 bytes
        i+=4; // Type-field: 4 bytes
        i+=chunkLength; // Data-field
        i+=4; // CRC-field: 4 bytes
        if (cti == -1)
          break;
      }
    }
    throw new IOException("This image don't have any Palette Chunks!");
  }

  /**
   * Copies the low byte of each palette value into data. Does nothing if
   * either range does not fit.
   * @param data The array to write to
   * @param ds The index to start writing at
   * @param palette The values to read
   * @param ps The index to start reading at
   * @param nPalette The number of values to copy
   */
  protected static void copyLowBytes(byte[] data, int ds, int[] palette, int ps, int nPalette) {
    // Checks for fit return silently, so if the data is too short for the tRNS values, those bytes
    // are left as they were and the CRC is still written over them.
    if (ds+nPalette > data.length)
      return;
    if (ps+nPalette > palette.length)
      return;
    for (int i = 0; i<nPalette; i++) {
      data[ds+i] = (byte)(palette[ps+i]&0xff);
    }
  }

  /**
   * Loads a png-image and replaces its palette.
   * @param ResID The ID of the resource you want to load
   * @param pal The new palette colors.
   * @param changePalette Whether a tRNS-chunk is written after the palette
   * @throws IOException Exception thrown if the image can't be found
   * @return The image with the new colors
   */
  public static Image createImage(int ResID, int[] pal, boolean changePalette)  throws IOException {
    // Uses the whole of pal, starting at 0.
    return createImage(ResID,pal,0,pal.length,changePalette);
  }

  /**
   * Loads a png-image and replaces its palette.
   * @param ResID The ID of the resource you want to load
   * @param pal The new palette colors.
   * @param palStart The palette starting index
   * @param palLength The palette length.
   * @param changePalette Whether a tRNS-chunk is written after the palette
   * @throws IOException Exception thrown if the image can't be found
   * @return The image with the new colors
   */
  public static Image createImage(int ResID, int[] pal, int palStart, int palLength, boolean changePalette)  throws IOException {
    // Initialize crc-table if needed
    if (crcTable == null) {
      // The table is built lazily on first use and kept after that.
      initCrcTable();
    }

    byte[] data;
    data = ResourceLoader.readRaw(ResID);

    if(data == null) { // Could not find it in RES-raw, load it directly
      data =  ResourceLoader.readAll( ResourceLoader.openResource(ResID, "png") );
    }

    // The result of the signature check is not acted on; parsing goes on at byte 8 anyway.
    if(!hasPngSignature(data, 0)) {
    }

    int index = 8; // Begin at 8, skip the header

    int chunkIndex = -1;
    
    // The values of the tRNS-chunk
    int[] palChunk = new int[] { 0x0, 0xFFFFFFFF, 0xFFFFFFFF };
    int palChunkStart = 0;
    // Length, type, data and CRC of the tRNS-chunk
    int palChunkSize = 8 + palChunk.length + 4;
    
    int chunkLength;
    boolean allowOverlapp = changePalette;
    
    while(chunkIndex != 3) // until the IEND chunk
    {
      chunkLength = (int)readBigEndianInt(data, index);
      chunkIndex = chunkTypeIndex(data, index+4);
      if(chunkIndex == 1) // Is this the PLTE-chunk?
      {
        if(allowOverlapp)
        {
          // Shrink the palette to make room for the tRNS-chunk
          chunkLength -= palChunkSize;
          // The smaller length has to be written before the CRC is computed, because later parsers
          // read this field to find the next chunk.
          writeBigEndianInt(data, chunkLength, index);
        }
        packRgb(data, index+8, chunkLength, pal, palStart, palLength);
        writeBigEndianInt(data, updateCrc32(data,index+4,4+chunkLength,0xFFFFFFFF),
                          index+8+chunkLength);
        // Start the palchunk right after the real-pal
        if(allowOverlapp)
        {
          // This is the first byte after the new PLTE CRC, which is where the freed 15 bytes
          // begin.
          palChunkStart = index+4+4+chunkLength+4;
          // Skips the new tRNS chunk, so the following chunk is found at its old position in the
          // file.
          index += palChunkSize;
        }
      }
      index+=4; // Length-field: 4 bytes
      index+=4; // Type-field: 4 bytes
      index+=chunkLength; // Data-field
      index+=4; // CRC-field: 4 bytes
      if (chunkIndex == -1)
        break;
    }
    // palChunkStart stays 0 when there is no PLTE chunk, so a file without a palette gets no tRNS
    // chunk.
    if(allowOverlapp && palChunkStart != 0) {
      // We have set up some palette chunk data, push it in the buffer!
      writeChunk(data,  palChunkStart, palChunk, 0, palChunk.length);
    }

    // The image is decoded from the changed buffer; any error in the chunk layout shows up here.
    return Image.createImage( data, 0, data.length );
  }

  // HSV stuff
  /**
   * Converts RGB to hue, saturation and value.
   * @param rgbColor The color that is to be converted to hsv
   * @return An integer array of length 3, where 0 is the hue from 0 to 359
   * (-1 if undefined), 1 is the saturation and 2 is the value, both from 0 to 255.
   */
  public static int[] rgbToHsv(int rgbColor) {
    int r = (rgbColor>>16)&0xff;
    int g = (rgbColor>>8)&0xff;
    int b = rgbColor&0xff;
    int h;
    int s;
    int v = -1;
    int[] hsv = new int[3];

    int min = Math.min(Math.min(r,g),b);
    int max = Math.max(Math.max(r,g),b);
    int delta = (max-min);

    v = max;
    if (v != 0) {
      // Saturation is scaled to 0 to 255 by the brightest channel; for pure grey, delta is 0, so s
      // is 0.
      s = 0xff*delta/max;
    } else {
      s = 0;
    }
    // A hue of -1 marks grey; this also keeps the divisions by delta below from ever dividing by
    // zero.
    if (s == 0) {
      h = -1; //undefined
    }
    else {
 	  long angle;
      // Channels are shifted into 16.16 fixed point so the ratio (difference/delta) keeps its
      // fraction until it is multiplied by 60.
      int rgbr = r << 16;
      int rgbg = g << 16;
      int rgbb = b << 16;

      if (r == max)
        angle = 0 + (rgbg-rgbb)/delta;
      else if (g == max)
        angle = (2<<16) + (rgbb-rgbr)/delta;
      else
        angle = (4<<16) + (rgbr-rgbg)/delta;

      angle *= 60L;
      // Rounds toward negative infinity. Example: r=255, g=0, b=255 gives angle -65536*60>>16 =
      // -60, and adding 360 gives 300.
      angle = angle >> 16;
      if (angle < 0)
        angle += 360l;
 	  h = (int) angle;
    }

    hsv[0] = h;
    hsv[1] = s;
    hsv[2] = v;
    return hsv;
  }

  /**
   * Converts hue, saturation and value to RGB.
   * RGB is in the format 0x00RRGGBB.
   * @param h hueValue, from 0 to 359
   * @param s saturationvalue, from 0 to 255
   * @param v value, from 0 to 255
   * @return The tree RGB-values combined
   */
  public static int hsvToRgb(int h, int s, int v) {
    int r = 0,
        g = 0,
        b = 0;

    if( s == 0 ) {
      r = v;
      g = v;
      b = v;
    }
    else {
      int i;
      int r1, r2, r3;
      int hues;

      // A hue of 360 or above becomes 0; negative hues are not handled here and fall through the
      // switch as black.
      if( h >= 360 ) {
    	h = 0;
      }
      hues = h % 60;
      i = h / 60;

      // 15300 = 255 * 60
      r1 = v - v * s / 255;
      r2 = v - v * s * hues / 15300;
      r3 = v - v * s * (60-hues) / 15300;

      switch( i ) {
    	case 0:
          r = v;
    	  g = r3;
          b = r1;
          break;
        case 1:
    	  r = r2;
          g = v;
          b = r1;
          break;
    	case 2:
    	  r = r1;
    	  g = v;
          b = r3;
          break;
        case 3:
          r = r1;
          g = r2;
          b = v;
          break;
        case 4:
          r = r3;
          g = r1;
          b = v;
          break;
        case 5:
          r = v;
          g = r1;
          b = r2;
    	  break;
      }
    }

    // Each channel is masked to 8 bits, so an out-of-range input cannot spill into a neighbouring
    // channel.
    return (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
  }
}
