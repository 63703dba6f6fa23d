/*
 * Draws one frame cut from a shared image sheet: the record gives the frame's position, size and
 * an extra offset, and the image is loaded once per imageId through a static cache. draw shifts
 * the whole sheet so the frame lands at the anchor point, then clips to the frame's rectangle on
 * screen so neighbouring frames stay hidden, and restores the caller's clip afterwards.
 * releaseImage drops the cached image so its memory can be reclaimed.
 */
package unnamed;

import biz.cyridor.zoopip.Main;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a shared image, at the record's frame position inside the image.
 */
public final class Sprite {
    /**
     * Images are cached by record.imageId, so sprites with the same imageId share one image.
     */
    public Sprite(SaveRecord record) {
        image = (Image) imageCache.get(new Integer(record.imageId));
        if (image == null) {
            image = Main.getImage(record.imageId);
            imageCache.put(new Integer(record.imageId), image);
        }
        this.record = record;
        // The record's offsets give the extra shift drawAtOffset applies.
        offsetX = record.offsetX;
        offsetY = record.offsetY;
    }

    // instance fields
    public Image image;
    public SaveRecord record;
    private int offsetX;
    private int offsetY;

    // data
	private static final Hashtable imageCache = new Hashtable();

    public final void draw(Graphics graphics, int x, int y) {
        // Anchor 36 is Graphics.LEFT | Graphics.BOTTOM, so x, y marks the frame's bottom-left
        // corner.
        this.draw(graphics, x, y, 36);
    }

    public final void drawAtOffset(Graphics graphics, int x, int y) {
        this.draw(graphics, x + this.offsetX, y + this.offsetY, 36);
    }

    public final void draw(Graphics graphics, int x, int y, int anchor) {
        // Moving the sheet back by the frame's position puts the frame's top-left corner at x, y
        // before the anchor shifts it.
        int adjustedX = x - this.record.frameX;
        int adjustedY = y - this.record.frameY;
        int clipX = 0;
        int clipY = 0;

        // Each horizontal and vertical anchor bit moves both the clip and the sheet; for a 20-wide
        // frame centred at x 50, the clip starts at 40 and the sheet shifts a further 10 left.
        if ((anchor & 4) == 4) {
            clipX = x;
        } else if ((anchor & 1) == 1) {
            clipX = x - this.record.frameWidth / 2;
            adjustedX -= this.record.frameWidth / 2;
        } else if ((anchor & 8) == 8) {
            clipX = x - this.record.frameWidth;
            adjustedX -= this.record.frameWidth;
        }
        if ((anchor & 16) == 16) {
            clipY = y;
        } else if ((anchor & 2) == 2) {
            clipY = y - this.record.frameHeight / 2;
            adjustedY -= this.record.frameHeight / 2;
        } else if ((anchor & 32) == 32) {
            clipY = y - this.record.frameHeight;
            adjustedY -= this.record.frameHeight;
        }

        int clipW = this.record.frameWidth;
        int clipH = this.record.frameHeight;
        // A frame partly off the left or top edge keeps only its visible part: clipX -5 with width
        // 20 becomes clipX 0 with width 15.
        if (clipX < 0) {
            clipW += clipX;
            clipX = 0;
        }
        if (clipY < 0) {
            clipH += clipY;
            clipY = 0;
        }
        // A clip starting past the right or bottom screen edge is pulled back to the last column
        // or row, and the width and height are then cut so the clip ends at the screen edge.
        if (clipX >= BlackjackCanvas.screenWidth) {
            clipX = BlackjackCanvas.screenWidth - 1;
        }
        if (clipY >= BlackjackCanvas.screenHeight) {
            clipY = BlackjackCanvas.screenHeight - 1;
        }
        if (clipX + clipW > BlackjackCanvas.screenWidth) {
            clipW = BlackjackCanvas.screenWidth - clipX;
        }
        if (clipY + clipH > BlackjackCanvas.screenHeight) {
            clipH = BlackjackCanvas.screenHeight - clipY;
        }
        // Nothing is drawn once the visible part is empty, as for a 20-wide frame at clipX -30,
        // which leaves width -10.
        if (clipW <= 0 || clipH <= 0) {
            return;
        }

        // clipRect intersects with the caller's clip, so the old clip is saved here and put back
        // after drawing.
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();
        graphics.clipRect(clipX, clipY, clipW, clipH);
        // After releaseImage the sprite still sets and restores the clip but draws nothing.
        if (this.image != null) {
            graphics.drawImage(this.image, adjustedX, adjustedY, Graphics.LEFT | Graphics.TOP);
        }

        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public final int getHeight() {
        return this.record.frameHeight;
    }

    public final int getWidth() {
        return this.record.frameWidth;
    }

    /**
     * Drops this sprite's image and the cache entry; a new Sprite with the same imageId loads
     * the image again.
     */
    public final void releaseImage() {
        imageCache.remove(new Integer(this.record.imageId));
        this.image = null;
		// Asks the runtime to reclaim the dropped image now.
		System.gc();
	}
}
