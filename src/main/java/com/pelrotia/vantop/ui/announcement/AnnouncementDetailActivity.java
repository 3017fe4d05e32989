/*
 * Screen that shows one announcement. It reads "messageNo" from the launching Intent and fetches
 * the detail in the background. When the fetch succeeds it stores the response's "data" map in
 * datas, then sets up the attachment views and fills the text fields. A .pdf/.gif attachment
 * appears as an underlined link that opens a cached copy, or downloads the file first. A .jpg/.png
 * attachment is loaded into an image view, and tapping it opens a full photo screen.
 */
package com.pelrotia.vantop.ui.announcement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.NetSilentAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.api.FileMimeList;
import com.pelrotia.vantop.base.ActionBarActivity;
import com.pelrotia.vantop.common.PhotoShowActivity;

import java.io.File;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

@ContentView(R.layout.activity_announdetail)
public class AnnouncementDetailActivity extends ActionBarActivity {
	@InjectView(R.id.title_text)
	TextView titleText;// 标题
	@InjectView(R.id.content_text)
	TextView contentText; // 内容
	@InjectView(R.id.Publisher)
	TextView Publisher; // 发布人
	@InjectView(R.id.time_text)
	TextView timeText; // 时间 日期
	@InjectView(R.id.attachement_ll)
	LinearLayout attachementLl;
	@InjectView(R.id.attachement_txt)
	TextView attachement_txt;
	@InjectView(R.id.attachement_img)
	ImageView attachementImg;

	/**
	 * Announcement fields keyed by server names, such as messageTitle and messageAttach. This is
	 * null until the detail request succeeds.
	 */
	Map<String, String> datas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come first, because the layout and the injected views are set up during
		// super.onCreate and are used right after.
		super.onCreate(savedInstanceState);
		titleView.setText(getResources().getString(R.string.announcement_detail));
		// Underlines the attachment text and smooths it, so it looks like a link.
		attachement_txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		attachement_txt.getPaint().setAntiAlias(true);
		initEvent();
		initData();
	}

	private void initEvent() {
		// The activity itself handles these clicks in onClick.
		attachement_txt.setOnClickListener(this);
		attachementImg.setOnClickListener(this);
	}

	private void initData() {
		// The caller must pass the announcement number under the "messageNo" extra.
		String messageNo = getIntent().getExtras().getString("messageNo");
		loadData(messageNo);

	}

	private void loadData(final String messageNo) {

		// Runs messageDetail off the UI thread; success then runs with the result map.
		new NetMapAsyncTask<Map<String, Object>>(this) {
			@Override
			protected Map<String, Object> doInBackground() throws Exception {
				return net().messageDetail(messageNo);
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void success(Map<String, Object> data) throws Exception {
				// The server nests the announcement fields under "data". The cast is unchecked, so
				// a value that is not a string fails only when it is read.
				datas = (Map<String, String>) data.get("data");
				// datas must be assigned before these two calls, since both read it.
				initAttachementView();
				inflateData();

			}
		}.execute();
	}

	private void initAttachementView() {
		// The attachment is handled only when both the URL and the path are not the empty string.
		if (!"".equals(datas.get("messageAttach")) && !"".equals(datas.get("messageAttachPath"))) {
			String fileName = getFileName(datas.get("messageAttach"));
			if (!"".equals(fileName)) {
				// The suffix match is case-sensitive, so "a.PDF" matches neither branch and
				// nothing is shown; other extensions are ignored too.
				if (fileName.endsWith(".pdf") || fileName.endsWith(".gif")) {
					attachementLl.setVisibility(View.VISIBLE);
					attachement_txt.setText(datas.get("messageAttachPath"));
					// ARGB colour: fully opaque, with blue link-style RGB.
					attachement_txt.setTextColor(0xff3ab5ff);
				} else if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
					// Caches in memory and on disk, and downsamples by powers of two. It shows
					// img_default on failure or an empty URI, respects EXIF orientation, and uses
					// RGB_565, which needs 2 bytes per pixel instead of 4.
					DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
							.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
							.showImageOnFail(R.drawable.img_default).showImageForEmptyUri(R.drawable.img_default)
							.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
					ImageLoader.getInstance().displayImage(datas.get("messageAttach"), attachementImg, displayImageOptions);
				}
			}
		}
	}

	private void inflateData() {
		titleText.setText(datas.get("messageTitle"));
		// The content is HTML, so it is parsed into styled text rather than shown raw.
		contentText.setText(Html.fromHtml(datas.get("messageContent")));
		Publisher.setText(datas.get("messageName")); // 发布人
		// Date and time are joined by three spaces, e.g. "D   T".
		timeText.setText(datas.get("messageDate") + "   " + datas.get("messageTime"));

	}

	@Override
	public void onClick(View v) {
		// The base activity still gets the click first, so its own views keep working.
		super.onClick(v);
		if (v == attachement_txt) {
			openAttachement();
		} else if (v == attachementImg) {
			// The full attachment URL is passed under the "url" extra.
			Intent intent = new Intent(this, PhotoShowActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("url", datas.get("messageAttach"));
			intent.putExtras(mBundle);
			startActivity(intent);
		}
	}

	/**
	 * 获取文件名
	 * 
	 * @param url
	 * @return
	 */
	private String getFileName(String url) {
		Uri uri = Uri.parse(url);
		return uri.getLastPathSegment();
	}

	/**
	 * 打开附件，本地没有时先下载
	 */
	private void openAttachement() {
		// Looks for the attachment by file name in the app's external files directory.
		String cachePath = getExternalFilesDir(null) + "/" + getFileName(datas.get("messageAttach"));
		File f = new File(cachePath);
		if (f.exists()) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// NEW_TASK lets the viewer app start in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Uri uri = Uri.fromFile(new File(cachePath));
			String type = getMIMEType(f);
			intent.setDataAndType(uri, type);
			startActivity(intent);
		} else {
			// When no cached copy exists, it downloads quietly and opens the file only if a
			// non-empty local path comes back.
			new NetSilentAsyncTask<String>(this) {

				@Override
				protected String doInBackground() throws Exception {
					return net().downloadAttachement(datas.get("messageAttach"), "", (Activity) context);
				}

				@Override
				protected void onSuccess(String t) throws Exception {
					// An empty path means there is nothing to open, so nothing happens.
					if (!Strings.isEmpty(t)) {
						File f = new File(t);
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Uri uri = Uri.fromFile(f);
						String type = getMIMEType(f);
						intent.setDataAndType(uri, type);
						startActivity(intent);
					}
				}

				@Override
				protected void onThrowable(Throwable e) throws RuntimeException {
					// The user gets a "resource unavailable" toast, and the error is still passed
					// to the base handler.
					Toast.makeText(AnnouncementDetailActivity.this, "资源不可用！", Toast.LENGTH_SHORT).show();
					super.onThrowable(e);
				}

			}.execute();

		}

	}

	/**
	 * 根据文件后缀名获得对应的MIME类型。
	 * 
	 * @param file
	 */
	private String getMIMEType(File file) {

		String type = "*/*";
		String fName = file.getName();
		/* 获取扩展名 */
		int dotIndex = fName.lastIndexOf(".");
		// A name with no dot has no extension.
		if (dotIndex < 0) {
			return type;
		}
		/* 获取文件的后缀名 */
		String end = fName.substring(dotIndex, fName.length()).toLowerCase();
		if (end == "") {
			return type;
		}
		/* 在MIME和文件类型的匹配表中找到对应的MIME类型。 */
		for (int i = 0; i < FileMimeList.MIME_MapTable.length; i++) {
			// The extension includes the dot and is lowercased, e.g. "Report.PDF" gives ".pdf".
			// Column 0 of each row holds the key and column 1 the type. The loop does not stop
			// early, so the last matching row wins.
			if (end.equals(FileMimeList.MIME_MapTable[i][0]))
				type = FileMimeList.MIME_MapTable[i][1];
		}
		return type;
	}

}
