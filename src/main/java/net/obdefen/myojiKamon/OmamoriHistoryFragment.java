/*
 * Builds the history list each time the view is created. It reads the image files in the app's
 * external Pictures folder, where SengokuOmamoriCreatedFragment saves its PNGs, and adds one row
 * per file showing the decoded image. An empty folder gets a single text line instead.
 */
package net.obdefen.myojiKamon;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * 御守の作成履歴 保存した御守の画像を新しい順に並べる
 */
public class OmamoriHistoryFragment extends TemplateFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.omamori_history, container, false);
		LinearLayout historyLinearLayout = (LinearLayout) view.findViewById(R.id.historyLinearLayout);

		File[] files = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		// listFiles returns null when the folder cannot be listed; an empty array lets the loop
		// and the empty-message check handle that the same way.
		if (files == null) {
			files = new File[0];
		}
		// ファイル名が作成日時なので名前の逆順が新しい順
		Arrays.sort(files, Collections.reverseOrder());
		for (File file : files) {
			// Each file is decoded at full size on the main thread while the view is built.
			View row = inflater.inflate(R.layout.kamon_omamori_select_list, historyLinearLayout, false);
			((ImageView) row.findViewById(R.id.omamoriImageView)).setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			historyLinearLayout.addView(row);
		}
		if (files.length == 0) {
			TextView textView = new TextView(getActivity());
			textView.setText("作成した御守はまだありません。");
			historyLinearLayout.addView(textView);
		}
		return view;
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
			getActivity().getActionBar().setTitle("御守の作成履歴");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
