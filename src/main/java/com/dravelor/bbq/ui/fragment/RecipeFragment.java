/*
 * Shows a web page of barbecue recipe search results in a WebView with JavaScript enabled. A
 * progress dialog stays on screen until the page reports that it has finished loading.
 */
package com.dravelor.bbq.ui.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravelor.bbq.ProgressHUD;
import com.dravelor.bbq.R;

@SuppressLint("SetJavaScriptEnabled")
public class RecipeFragment extends GeneralFragment implements DialogInterface.OnCancelListener {
    public WebView mWebView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recipe, container, false);
        mWebView = (WebView)rootView.findViewById(R.id.webview);
        // The fragment is passed as the cancel listener; onCancel does nothing, so cancelling
        // closes only the dialog while the page keeps loading.
        final ProgressHUD progressHUD = ProgressHUD.show(getActivity(), getActivity().getString(R.string.loading), false, true, this);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // Only the last client set stays attached. onPageFinished can fire more than once, and the
        // isShowing check stops a second dismiss.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
            }
        });
        mWebView.loadUrl("http://m.allrecipes.com/search/recipes?wt=BBQ&sort=&eVar7=Home Page");

        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {}

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri.getHost().equals("http://m.allrecipes.com/search/recipes?wt=BBQ&sort=&eVar7=Home Page")) {
                return false;
            }else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
    }
}
