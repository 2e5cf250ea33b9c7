/*
 * Stores an email address and a hashed password in the private preferences file named by
 * prefs_name, the same file MyojiKamonApplication writes to. The email field is prefilled from the
 * stored value; the password is kept only as the output of StringUtil.sha256 and is never shown
 * again.
 */
package net.obdefen.myojiKamon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.obdefen.util.string.StringUtil;

/**
 * 設定 みんなの家紋のはなしで使うメールアドレスとパスワードを保存する
 */
public class PreferenceFragment extends TemplateFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.preference, container, false);
		((EditText) view.findViewById(R.id.emailEditText)).setText(getPreferences().getString(getText(R.string.email).toString(), ""));
		((Button) view.findViewById(R.id.saveButton)).setOnClickListener(saveListener);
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
			getActivity().getActionBar().setTitle("設定");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The email goes through StringUtil.trimUni before the empty check, while the password
			// is taken exactly as typed.
			String email = StringUtil.trimUni(((EditText) getView().findViewById(R.id.emailEditText)).getText().toString());
			String password = ((EditText) getView().findViewById(R.id.passwordEditText)).getText().toString();
			// If either field is empty, a notice is shown and nothing is saved, so any stored
			// account stays as it was.
			if (email.length() == 0 || password.length() == 0) {
				showDialog("お知らせ", "メールアドレスとパスワードを入力してください。");
				return;
			}
			// Only the hash reaches storage.
			save(email, StringUtil.sha256(password));
		}
	};

	void save(String email, String hashedPassword) {
		storeAccount(email, hashedPassword);
		showDialog("保存完了", "設定を保存しました。");
	}

	// みんなの家紋のはなしの一覧・削除で送るメールアドレスとパスワードのハッシュ
	void storeAccount(String email, String hashedPassword) {
		// commit writes synchronously, so the values are stored before the "saved" dialog appears.
		// The keys come from the email and hashedPassword string resources.
		getPreferences().edit()
				.putString(getText(R.string.email).toString(), email)
				.putString(getText(R.string.hashedPassword).toString(), hashedPassword)
				.commit();
	}

	SharedPreferences getPreferences() {
		return getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
	}

	/**
	 * The neutral button has no listener, so OK only closes the dialog.
	 */
	void showDialog(String title, String message) {
		new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton("OK", null)
				.show();
	}
}
