/*
 * Holds one photo's path, thumbnail path and id, plus a selection flag that starts false, and is
 * Serializable.
 */
package com.pelrotia.vantop.common.pictpicker;

import java.io.Serializable;

/**
 *
 * 封装一个相片文件各种信息（相片路径，缩略图路径，相片唯一标识，是否被选中）
 */
public class ImageItem implements Serializable {
	public String imagePath;
	public String thumbnailPath;
	public String imageId;
	public boolean isSelected = false;
}
