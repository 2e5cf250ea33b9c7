/*
 * A menu of four buttons that share buttonListener. The listener chooses the next screen from the
 * tapped button's id and replaces the content area with it, adding the change to the back stack.
 */
package net.obdefen.myojiKamon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 御守を作る 家紋・名字・武将の御守と作成履歴
 */
public class OmamoriTopFragment extends TemplateFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.omamori_top, container, false);
		view.findViewById(R.id.kamonOmamoriButton).setOnClickListener(buttonListener);
		view.findViewById(R.id.myojiOmamoriButton).setOnClickListener(buttonListener);
		view.findViewById(R.id.sengokuOmamoriButton).setOnClickListener(buttonListener);
		view.findViewById(R.id.historyButton).setOnClickListener(buttonListener);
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
			getActivity().getActionBar().setTitle("御守を作る");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created along with the fragment object, so it already exists when onCreateView attaches it
	 * to the buttons.
	 */
	View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Fragment fragment;
			if (v.getId() == R.id.kamonOmamoriButton) {
				fragment = new HowToUseOmamoriFragment();
			} else if (v.getId() == R.id.myojiOmamoriButton) {
				fragment = new HowToUseMyojiOmamoriFragment();
			} else if (v.getId() == R.id.sengokuOmamoriButton) {
				fragment = new HowToUseSengokuOmamoriFragment();
			} else {
				fragment = new OmamoriHistoryFragment();
			}
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// The tag is the simple class name, such as "OmamoriHistoryFragment", so the
			// FragmentManager can find each screen by that name.
			transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
			// Back returns to this menu.
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};
}
