package com.pelrotia.vantop.controllers;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures chosen on the current screen: their paths, and the thumbnails decoded so far.
 */
public class Bimp {
    /** The chosen pictures' paths. */
    public static List<String> drr = new ArrayList<String>();
    /** The thumbnails of the first max paths. */
    public static List<Bitmap> bmp = new ArrayList<Bitmap>();
    /** How many of drr are decoded into bmp. */
    public static int max = 0;
}
