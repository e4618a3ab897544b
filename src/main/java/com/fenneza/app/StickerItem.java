package com.fenneza.app;

/**
 * One sticker: its file name without the extension, and the slug of its pack.
 */
public class StickerItem {
    private final String name;
    private final String pack;

    public StickerItem(String name, String pack) {
        this.name = name;
        this.pack = pack;
    }

    public String getName() {
        return name;
    }

    public String getPack() {
        return pack;
    }
}
