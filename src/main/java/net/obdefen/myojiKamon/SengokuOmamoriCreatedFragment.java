/*
 * Draws a warlord charm from bundled assets, saves it as a PNG as soon as the fragment is created,
 * then shows the same bitmap in its view. omamoriId picks the charm background, bushoId picks the
 * crest and myojiKanji is the drawn surname; productId only goes into the file name.
 */
package net.obdefen.myojiKamon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 購入した武将御守を作成して保存する(作成履歴に出る)
 */
public class SengokuOmamoriCreatedFragment extends TemplateFragment {
	private static final String ARG_PARAM1 = "bushoId";
	private static final String ARG_PARAM2 = "myojiKanji";
	private static final String ARG_PARAM3 = "omamoriId";
	private static final String ARG_PARAM4 = "productId";

	/**
	 * The int ids default to 1 when the arguments lack them, which selects the _01 assets.
	 */
	private int bushoId = 1;
	private String myojiKanji = "";
	private int omamoriId = 1;
	private String productId = "";

	Bitmap omamoriBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			bushoId = getArguments().getInt(ARG_PARAM1, 1);
			myojiKanji = getArguments().getString(ARG_PARAM2, "");
			omamoriId = getArguments().getInt(ARG_PARAM3, 1);
			productId = getArguments().getString(ARG_PARAM4, "");
		}
		// 作成・保存はこのフラグメントで1回だけ
		try {
			// Runs before onCreateView, so the view shows the finished image. If drawing throws,
			// omamoriBitmap stays null and the view is empty; if only saving throws, the image
			// shows but no history file exists.
			omamoriBitmap = createOmamori();
			saveOmamori(omamoriBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sengoku_omamori_created, container, false);
		((ImageView) v.findViewById(R.id.omamoriImageView)).setImageBitmap(omamoriBitmap);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getActivity().getActionBar().setTitle("武将御守");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * プレビューと同じ素材(御守の柄・武将の家紋・楷書体の名字)から御守の画像を作る
	 */
	Bitmap createOmamori() throws IOException {
		// Decoded asset bitmaps are immutable, so a mutable ARGB_8888 copy is made for the Canvas.
		// omamoriId 7 reads sengoku_img_07_preview.png.
		Bitmap omamori = readAsset("sengoku_omamori/sengoku_img_" + String.format("%02d", omamoriId) + "_preview.png").copy(Bitmap.Config.ARGB_8888, true);
		int width = omamori.getWidth();
		int height = omamori.getHeight();
		Canvas canvas = new Canvas(omamori);

		// 家紋は上の方の中央
		Bitmap kamon = readAsset("sengoku_omamori/busho_" + String.format("%02d", bushoId) + ".png");
		int kamonSize = width / 2;
		int kamonTop = height / 8;
		// For a 400 by 800 image, the crest is scaled into a 200-pixel square from (100,100) to
		// (300,300).
		canvas.drawBitmap(kamon, null, new Rect((width - kamonSize) / 2, kamonTop, (width + kamonSize) / 2, kamonTop + kamonSize), null);

		// 名字は家紋の下に幅に収まる大きさで
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc"));
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		// The size is the smaller of 80 percent of the width split across the characters and a
		// sixth of the height. A two-character name on 400 by 800 gets min(160, 133.3) = 133.3. An
		// empty name counts as one character, which avoids dividing by zero.
		paint.setTextSize(Math.min(width * 0.8f / Math.max(myojiKanji.length(), 1), height / 6f));
		// With centre alignment, x is the middle; the baseline is 1.5 text sizes below the crest,
		// 300 + 200 = 500 in the example.
		canvas.drawText(myojiKanji, width / 2f, kamonTop + kamonSize + paint.getTextSize() * 1.5f, paint);
		return omamori;
	}

	private Bitmap readAsset(String name) throws IOException {
		InputStream is = getActivity().getAssets().open(name);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	/**
	 * 作成履歴(OmamoriHistoryFragment)が読むフォルダにPNGで保存する
	 */
	void saveOmamori(Bitmap omamori) throws IOException {
		// The leading millisecond stamp makes names sort by creation time on the history screen;
		// an empty productId gives a name ending "_.png".
		File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "_" + productId + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			omamori.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
