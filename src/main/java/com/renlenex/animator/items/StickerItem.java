/*
 * Wraps a StickerMeta with a selection flag that starts false. getStickerName reads the name from
 * whichever StickerMeta is current, so replacing it through setSticker changes the name reported.
 */
package com.renlenex.animator.items;

import com.renlenex.animator.draw.stickers.StickerMeta;

public class StickerItem {
    private StickerMeta sticker;
    private boolean selected;

    public StickerItem(StickerMeta sticker) {
        this.sticker = sticker;
    }

    public String getStickerName() {
        return sticker.getName();
    }

    public StickerMeta getSticker() {
        return sticker;
    }

    public void setSticker(StickerMeta sticker) {
        this.sticker = sticker;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
