/*
 * Plain holder for one photo folder: its photo count, folder name and list of ImageItem entries.
 */
package com.pelrotia.vantop.common.pictpicker;

import java.util.List;

/**
 * 封装一个文件夹里的相片信息（文件夹名字，文件夹第一张相片（做文件夹封面），相片总数等。。。）
 * 
 *
 */
public class ImageBucket {
	public int count = 0;//本文件夹下的相片总数
	public String bucketName;//文件夹的名字
	public List<ImageItem> imageList;//本文件夹相片集合
}
