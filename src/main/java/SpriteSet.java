import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSet
{
    // ============ Binary sprite file format ============

    // Structure of a sprite file:
    // [INTEGER] Compressed image size
    // [BYTE] Palette count (range: 1 to 10)
    // [BYTE] Number of colors in palette
    // [SHORT][SHORT]... Inline color palettes (4 bytes = 2 colors) for the first set, next sets, etc.
    // [BYTES...] Compressed image
    // [SHORT] Number of frames (sub-images)
    // [BYTES...] List of frame bounds
    // [SHORT] Number of animations
    // [SHORT] Number of animation pieces total
    // [BYTES...] List of animations
    // ===================================================

    int setIndex;                        // index of image in 'instances' array
    byte[] frameBounds;                    // frame bounds array (width, height, X offset, Y offset)
    short[] sequences;                  // animation piece count (even) and first piece index (odd)
    byte[] pieces;                        // animation pieces, 4 bytes each
    int[] frameOffsets;
    int[] pixelIndices;

    short[][] palettes;
    int paletteCount, currentPalette;

    boolean hasTransparency;

    static Image[][][] imageCache = new Image[22][][];

    SpriteSet(int setIndex)
    {
        this.setIndex = setIndex;
    }

    // Read sprite from a file
    boolean load(java.io.InputStream dataStream)
    {
        try
        {
            // Load image sets
            int len;
            // Length is 32-bit little-endian, low byte first: bytes 10 02 00 00 give 0x210 = 528
            // bytes of packed pixels.
            len = dataStream.read () & 0xFF;
            len += (dataStream.read () & 0xFF) << 8;
            len += (dataStream.read () & 0xFF) << 16;
            len += (dataStream.read () & 0xFF) << 24;

            // Read the palette count
            paletteCount = dataStream.read() & 0xFF;

            // Free Images
            imageCache [setIndex] = null;
            // The old images for this slot are released before the collector runs, so their memory
            // can be reused for the new set.
            System.gc();

            imageCache [setIndex] = new Image[paletteCount][];

            int colorsPerPalette = dataStream.read() & 0xFF;

            palettes = new short[10][];

            for(int i = 0; i < paletteCount; i++)
            {
                palettes[i] = new short[colorsPerPalette];
                for(int j = 0; j < colorsPerPalette; j++)
                {
                    // Each color is stored low byte first, and the top nibble is alpha: bytes
                    // 0x34, 0xF2 give 0xF234, which is fully opaque.
                    int lowByte = dataStream.read() & 0xFF;
                    palettes[i][j] = (short)(((dataStream.read()&0xFF)<<8) + lowByte);

                    // If the color is not fully opaque
                    if ((palettes[i][j] & 0xF000) != 0xF000)
                        hasTransparency = true;
                }
            }

            // Read the compressed data
            pixelIndices = new int[len];
            for(int i = 0; i < len; i++)
            {
                pixelIndices[i] = dataStream.read() & 0xFF;
            }

            // Get the number of frames
            short frameCount = (short)((dataStream.read() & 0xFF) + (dataStream.read() << 8));

            // Read the frame bounds
            frameBounds = new byte[frameCount << 2];
            frameOffsets = new int[frameCount];

            for(int i = 0; i < frameBounds.length; i++)
            {
                frameBounds[i] = (byte)(dataStream.read() & 0xFF);
            }

            // Determine bytes per frame
            int offset = 0;

            for(int i = 0; i < frameCount; i++)
            {
                frameOffsets[i] = offset;
                // Pixels are packed two per byte, so a frame takes ceil(w*h/2) bytes. A 5x3 frame
                // takes 8 bytes, and the next frame's offset is 8 further on.
                offset += ((frameBounds[i << 2] & 0xFF) * (frameBounds[(i << 2) + 1] & 0xFF) + 1) >> 1;
            }
            
            // Get the number of animations
            short animCount = (short)((dataStream.read() & 0xFF) + (dataStream.read() & 0xFF) * 256);

            // Read the animations
            sequences = new short[animCount << 1];

            // Read the number of animation pieces
            short piecesAll = (short)((dataStream.read() & 0xFF) + (dataStream.read() & 0xFF) * 256);

            // Read the frame pieces
            pieces = new byte[(piecesAll << 2)];

            int piece = 0;

            for(int i = 0; i < animCount; i++)
            {
                // Each animation stores two values: its piece count first, then the index of its
                // first piece in 'pieces'.
                sequences[i << 1] = (short)(dataStream.read() & 0xFF);
                sequences[(i << 1) + 1] = (short)piece;

                for(short p = 0; p < sequences[i << 1] ; p++)
                {
                    pieces[(piece << 2)] = (byte)(dataStream.read() & 0xFF);
                    pieces[(piece << 2) + 1] = (byte)(dataStream.read() & 0xFF);
                    pieces[(piece << 2) + 2] = (byte)(dataStream.read() & 0xFF);
                    pieces[(piece << 2) + 3] = (byte)(dataStream.read() & 0xFF);
                    // The second byte of each piece is replaced by ceil(value/6), so 13 becomes 3
                    // and 0 stays 0.
                    pieces[(piece << 2) + 1] = (byte)(((pieces[(piece << 2) + 1] & 0xFF) + 5) / 6);                        
                    piece++;
                }
            }

            // Build the images
            loadImages();

            // Dispose the images source data
            pixelIndices = null;
            System.gc();

            return true;
        } catch(Exception ex)
        {
        }
        return true;
    }

    // Draw a sprite sub-image on screen
    // offset = frame offset (4x), x,y = sprite coordinates, flags = scale/flip config
    void draw(Graphics g, int offset, int x, int y, int flags)
    {
        // If not loaded yet
        if (imageCache[setIndex] == null)
            return;

        // If image doesn't exist
        if (currentPalette >= imageCache[setIndex].length || imageCache[setIndex][currentPalette] == null)
            return;

        // The offset is four times the frame index, so it must be a multiple of 4. Offset 12
        // selects frame 3.
        Image image = imageCache[setIndex][currentPalette][offset >> 2];

        // If not active or no image pointer
        if (frameBounds == null || image == null)
            return;

        // Get sprite size
        int w = frameBounds[offset+0] & 0xFF;
        int h = frameBounds[offset+1] & 0xFF;

        // If empty frame (no size)
        if (w <= 0 || h <= 0)
        {
            return;
        }

        // Realign LCD to GBA coordinates
        if ((flags & 0x4000) == 0)
        {
            // Scales by 26/16, so 32 becomes 52. Bit 0x4000 skips this scaling, the height limit
            // and tile marking.
            x = (x * GameCanvas.TILE_SIZE) / 16;
            y = (y * GameCanvas.TILE_SIZE) / 16;
        }

        // If not absolute coordinates
        if ((flags & 0x8000) == 0)
        {
            // Sub 'center' from coordinates
            x -= ((flags & 0x1000000) == 0) ? frameBounds[offset+2] : w - frameBounds[offset+2];
            y -= ((flags & 0x2000000) == 0) ? frameBounds[offset+3] : h - frameBounds[offset+3];
        }

        // Cull invisible sprites
        if (x+w < g.getClipX() || y+h < g.getClipY() || x >= g.getClipX()+g.getClipWidth() || y >= g.getClipY()+g.getClipHeight())
        {
            return;
        }

        // If drawing object is out of the designated area
        if ((flags & 0x4000) == 0)
        {
            // Limit height to fit the screen
            if (y + h > 172)
            {
                // The height is cut so the last drawn row is 170.
                h = 172 - y - 1;
            }
        }

        // Get transformation type        
        int transform = Sprite.TRANS_NONE;
        
        // Both flip bits together mean a 180° rotation. 0x1000000 alone mirrors horizontally, and
        // 0x2000000 alone gives MIRROR_ROT180, which is a vertical flip.
        if ((flags & 0x3000000) == 0)
            transform = Sprite.TRANS_NONE;
        else if ((flags & 0x3000000) == 0x3000000)
            transform = Sprite.TRANS_ROT180;
        else if ((flags & 0x1000000) != 0)
            transform = Sprite.TRANS_MIRROR;
        else if ((flags & 0x2000000) != 0)
            transform = Sprite.TRANS_MIRROR_ROT180;

        if ((flags & 0x4000) == 0)
            markTiles(x, y, w, h);

        // Draw the image
        g.drawRegion (image, 0, 0, w, h, transform, x, y, 0);
    }

    // All sprite sets
    static SpriteSet[] instances = null;

    // Get a pointer to given sprite set
    static SpriteSet getInstance(int index)
    {
        // If invalid index
        if (index < 0 || index >= 22)
            return null;

        // Return the instance pointer
        return instances[index];
    }

    // Convert the color with 16-base value to 32-bit alpha-encoded color
    static int expandColor(short hex)
    {
        // Each 4-bit channel moves to the high nibble of its byte: 0xF8A3 becomes 0xF080A030, and
        // then alpha becomes 0xFF. Any nonzero alpha nibble is treated as fully opaque.
        int color = ((hex & 0xF000) << 12) | ((hex & 0xF00) << 8) | ((hex & 0xF0) << 4) | ((hex & 0xF));
        color <<= 4;

        // Write alpha (transparent pixels have alpha = 0)
        if ((hex & 0xF000) != 0)
            color |= 0xFF000000;

        return color;
    }

    static void markTiles (int x, int y, int w, int h)
    {
        if (GameCanvas.dirtyTiles == null)
            return;

        // Mark all tiles our sprite covers for redrawing
        int startX = (x - ((GameCanvas.world.posX >> 8) * GameCanvas.TILE_SIZE / 16) % GameCanvas.TILE_SIZE);
        int startY = (y - ((GameCanvas.world.posY >> 8) * GameCanvas.TILE_SIZE / 16) % GameCanvas.TILE_SIZE);

        int firstTileX = (startX / GameCanvas.TILE_SIZE);
        int firstTileY = (startY / GameCanvas.TILE_SIZE);

        int lastTileX = ((startX + w - 1) / GameCanvas.TILE_SIZE);
        int lastTileY = ((startY + h - 1) / GameCanvas.TILE_SIZE);

        // If totally out of screen, return
        if (firstTileX >= 8 || firstTileY >= 8 || lastTileX < 0 || lastTileY < 0)
        {
            return;
        }

        // The tile range is clamped to the 8x8 'dirtyTiles' grid.
        if (firstTileX < 0)
            firstTileX = 0;
        if (firstTileY < 0)
            firstTileY = 0;

        if (lastTileX >= 8)
            lastTileX = 7;
        if (lastTileY >= 8)
            lastTileY = 7;

        for(int y1 = firstTileY; y1 <= lastTileY; y1++)
            for(int x1 = firstTileX; x1 <= lastTileX; x1++)
                GameCanvas.dirtyTiles[y1][x1] = true;        
    }

	/**
	 * Each row is indexed by chapter-1 and lists the palettes kept for that chapter. A value of -1
	 * never matches a palette index.
	 */
	static byte[][] slotIndices =
	{
		{0, -1, -1},
		{2, 3,  -1},
		{2, 3,  -1},
		{0, 1,  8 },
		{4, 5,  -1},
		{4, -1, 8 },
		{6, 7,  -1},
	};

	void loadImages ()
    {
        // Load every frame of this image
        int count = frameOffsets.length;

        // If there are several parts of the image, or more palettes
        for(int i = 0; i < paletteCount; i++)
        {
            if ((setIndex == 19 || setIndex == 20) && i == 1)
            {
                imageCache[setIndex][i] = null;
                System.gc();
                continue;
            } else if (setIndex == 21)
            {
                // Keep only the palettes used in the current chapter
                if (!(slotIndices[GameCanvas.chapter-1][0] == i || slotIndices[GameCanvas.chapter-1][1] == i || slotIndices[GameCanvas.chapter-1][2] == i))
                {
                    imageCache[setIndex][i] = null;
                    System.gc();
                    continue;
                }
            }
            else if (setIndex == 13 && (GameCanvas.chapter == 3 && i == 0 || GameCanvas.chapter == 6 && i == 1))
            {
                continue;
            }
            else if (setIndex == 18 && !GameCanvas.showIntro && i == 1)
                continue;
            
            // The cache is static, so sets already built by an earlier load are kept rather than
            // rebuilt.
            if (imageCache[setIndex][i] != null)
                continue;

            imageCache[setIndex][i] = new Image[count];

            for(int j = 0; j < count; j++)
            {
                // Load image
                currentPalette = i;
                imageCache[setIndex][i][j] = buildImage(j << 2);
            }
        }

        // Drawing starts with palette 0 after loading.
        currentPalette = 0;
        System.gc();
        Thread.yield();
    }

    Image buildImage (int offset)
    {
        if (pixelIndices == null)
            return null;

        // Get frame size
        int w = (frameBounds[offset+0] & 0xFF);
        int h = (frameBounds[offset+1] & 0xFF);
		
        // If frame has no size
        if (w <= 0 || h <= 0)
            return null;

        // Get palette
        int i = 0;
        short[] palette = palettes[currentPalette];

        if (palette == null)
            return null;

        // Build the frame (two 4-bit palette indices per byte)
        int len;

        len = w * h;

        // Odd pixel counts are rounded up to whole bytes. 'pix' then holds one extra entry, and
        // only the first w*h are used by createRGBImage.
        if ((len & 0x1) != 0)
            len++;

        len >>= 1;

        int pix[] = new int[len << 1];
        int start = frameOffsets[offset >> 2];
        int end = start + len;

        for (int add = start; add < end; ++add)
        {
            // The high nibble holds the first pixel of each pair.
            pix[i++] = expandColor(palette[(pixelIndices[add] & 0xF0) >> 4]);
            pix[i++] = expandColor(palette[pixelIndices[add] & 0xF]);
        }

        // Create the final image
        return Image.createRGBImage (pix, w, h, true);
    }
}
