package net.obdefen.myojiCrest;

import androidx.fragment.app.Fragment;

/**
 * アプリの画面フラグメントの基底クラス
 */
public class TemplateFragment extends Fragment
{
}
