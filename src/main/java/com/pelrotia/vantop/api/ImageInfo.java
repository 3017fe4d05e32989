package com.pelrotia.vantop.api;

/**
 * One picture of a post or punch: its thumbnail and full-size addresses.
 */
public class ImageInfo extends AbsApiData {
    public String thumb;
    public String url;

    public ImageInfo() {
    }

    public ImageInfo(String thumb, String url) {
        this.thumb = thumb;
        this.url = url;
    }
}
