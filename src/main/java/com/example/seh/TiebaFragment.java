/*
 * Shows a web page inside the main screen's tabs. LoadHtml wraps the fragment's WebView, and
 * UpdateData reloads the page from the URL held in ConfigLocal.
 */
package com.example.seh;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.seh.common.LoadHtml;
import com.example.seh.utils.ConfigLocal;

public class TiebaFragment extends Fragment {
    private Activity mainActivity = null;
    private LoadHtml mLoadHtml = null;
    private WebView mWebView = null;

    public TiebaFragment() {
    }
    /**
     * Keeps the host given by the caller; onCreateView falls back to getActivity() when this is
     * null.
     */
    public TiebaFragment(Activity activity) {
        mainActivity = activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.page_main_tieba, container, false);
        // Recreated by the system through the no-arg constructor, the activity comes from the host.
        if (mainActivity == null)
            mainActivity = getActivity();
        mWebView = rootView.findViewById(R.id.web_view);
        mLoadHtml = new LoadHtml(mainActivity, mWebView);
        return rootView;
    }

    /**
     * Does nothing until onCreateView has built mLoadHtml, so calls made before the view exists
     * are dropped.
     */
    public void UpdateData() {
        if (mainActivity != null && mLoadHtml != null) {
            ConfigLocal cLocal = ConfigLocal.getInstance(mainActivity);
            mLoadHtml.LoadURL(cLocal.GetTiebaURL(), true);
        }
    }
}
