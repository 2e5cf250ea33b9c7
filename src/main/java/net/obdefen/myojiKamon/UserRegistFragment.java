/*
 * Registers a new account on the server by reusing the settings form: the screen's title and save
 * button are relabelled, and save is overridden so the entered email and hashed password are sent
 * first, together with the premium flag. The account is stored locally and a completion dialog
 * shown only when the server's reply body is exactly success. Any other reply, including no reply
 * at all, shows a notice and stores nothing.
 */
package net.obdefen.myojiKamon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.network.NetworkUtil;

/**
 * ユーザー登録 サーバーに登録できたら設定と同じくメールアドレスとパスワードを保存する
 */
public class UserRegistFragment extends PreferenceFragment {
	/**
	 * Argument key for the premium flag; when the fragment has no arguments the flag stays false.
	 */
	private static final String ARG_PARAM1 = "isPremium";

	boolean isPremium = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			isPremium = getArguments().getBoolean(ARG_PARAM1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((Button) view.findViewById(R.id.saveButton)).setText("登録");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getActivity().getActionBar().setTitle("ユーザー登録");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	void save(String email, String hashedPassword) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
		// The premium flag is sent as the text true or false.
		params.add(new BasicNameValuePair("isPremium", Boolean.toString(isPremium)));
		NetworkUtil netUtil = new NetworkUtil();
		// doGetHttp blocks until the request ends, so getData can be read on the next line. It is
		// null when the status was not 200 or the request threw, and that case falls to the else
		// branch.
		netUtil.doGetHttp("https://" + getText(R.string.serverUrl) + "/mapp/userRegist.htm?", params);
		if ("success".equals(netUtil.getData())) {
			storeAccount(email, hashedPassword);
			showDialog("登録完了", "ユーザー登録しました。");
		} else {
			showDialog("お知らせ", "登録できませんでした。別のメールアドレスでお試しください。");
		}
	}
}
