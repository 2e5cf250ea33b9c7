package net.obdefen.myojiKamon;

import androidx.fragment.app.Fragment;

/**
 * 各画面の基底フラグメント
 */
public class TemplateFragment extends Fragment {
}
