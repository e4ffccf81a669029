/*
 * Wraps Glide image requests for ImageViews in static helpers. Each call builds one request from
 * Glide.with(context) and sets the source, either a path string or a resource id. It then adds
 * options such as centre-crop, a fixed size, a placeholder or an error image, and hands the
 * request to the view with into(). Every helper keeps the source data in the disk cache through
 * DiskCacheStrategy.SOURCE, and nothing is held between calls.
 */
package com.meldevo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class GlideUtils {

	/**
	 * 通用加载图片方法（切除正方形
	 * 
	 * @param mContext
	 * @param path
	 * @param imageview
	 */
	public static void LoadImage(final Context mContext, String path, ImageView imageview,int defaultImgid) {
		// centerCrop scales the image to fill the view and trims the overflow, and the
		// defaultImgid drawable shows while the load runs.
		Glide.with(mContext).load(path).centerCrop().placeholder(defaultImgid)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageview);
	}
	/**
	 * 加载指定宽高的图片
	 *
	 * @param mContext
	 * @param path
	 * @param imageview
	 */
	@SuppressLint("NewApi")
	public static void LoadImageWithSize(final Context mContext, String path,int Width,int Height, ImageView imageview) {
		// override asks Glide to decode at Width by Height pixels rather than at the view's
		// measured size, for example 200 by 200.
		Glide.with(mContext).load(path).override(Width,Height).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageview);
	}
	/**
	 * 加载本地图片
	 *
	 * @param mContext
	 * @param path
	 * @param imageview
	 */
	@SuppressLint("NewApi")
	public static void LoadImageWithLocation(final Context mContext, Integer path, ImageView imageview) {
		// The Integer is loaded as a drawable resource id, not as a file path.
		Glide.with(mContext).load(path).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageview);
	}
	/**
	 * 加载网络图片
	 *
	 * @param mContext
	 * @param path
	 * @param imageview
	 */
	@SuppressLint("NewApi")
	public static void LoadImageWithInternet(final Context mContext, String path, ImageView imageview) {
		Glide.with(mContext).load(path).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageview);
	}
	/**
	 * 加载圆形图片（切除正方形
	 * 
	 * @param mContext
	 * @param path
	 * @param imageview
	 */
	public static void LoadCircleImage(final Context mContext, String path, ImageView imageview,int defaultImgid) {
		Glide.with(mContext).load(path).centerCrop().placeholder(defaultImgid).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageview);
	}

	/**
	 * 加载圆形图片（切除正方形），不带动画
	 *
	 * @param mContext
	 * @param path
	 * @param imageview
	 */
	public static void LoadCircleImageWithColor(final Context mContext, String path, ImageView imageview,int defaultImgid) {
		// dontAnimate skips the fade-in, so the image replaces the placeholder at once.
		Glide.with(mContext).load(path).dontAnimate().centerCrop().placeholder(defaultImgid)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageview);
	}

	/**
	 * 加载舆情圆形图片，使用默认占位图和错误图
	 * 
	 * @param mContext
	 * @param path
	 * @param imageview
	 */
	public static void LoadDefaultOpinionCircleImage(final Context mContext, String path, ImageView imageview) {
		// The placeholder and error drawables are looked up by name through ResUtil on each call,
		// and the error image shows when the path fails to load.
		Glide.with(mContext).load(path).dontAnimate().centerCrop()
				.placeholder(ResUtil.getDrawableId(mContext,"ilong_chat_anchor_default_img"))
				.error(ResUtil.getDrawableId(mContext,"mwdl_default_img"))
				.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageview);
	}

	/**
	 * 加载舆情本地图片
	 * 
	 * @param mContext
	 * @param path
	 * @param imageview
	 */
	public static void LoadDefaultOpinionLocalCircleImage(final Context mContext, String path, ImageView imageview) {
		// asBitmap decodes to a still bitmap, so an animated source shows only one frame.
		Glide.with(mContext).load(path).asBitmap().centerCrop()
				.placeholder(ResUtil.getDrawableId(mContext,"ilong_chat_anchor_default_img"))
				.error(ResUtil.getDrawableId(mContext,"mwdl_default_img"))
				.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageview);
	}
}
