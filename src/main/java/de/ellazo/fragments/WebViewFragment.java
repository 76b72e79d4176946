/*
 * Shows a header and a WebView that loads a bundled HTML asset chosen by the title passed to
 * newInstance. The title goes into the arguments bundle and is read back in onCreateView, where it
 * becomes the header text and is matched against five fixed strings to pick the asset. Any other
 * title leaves the WebView empty.
 */
package de.ellazo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.outdoor.R;

public class WebViewFragment extends Fragment {
    private WebView webView;
    private TextView webViewHeader;
    private String type;

    static WebViewFragment newInstance(CharSequence title) {
    	WebViewFragment f = new WebViewFragment();
        Bundle args = new Bundle();
        // The cast requires the CharSequence to really be a String; any other CharSequence
        // implementation throws ClassCastException here.
        args.putString("title", (String) title);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.webview, null);
        // set webview header
        webViewHeader = (TextView) ll.findViewById(R.id.tab_title);
        // set webview url
        type = getArguments().getString("title");
        webViewHeader.setText(type);
        webView = (WebView) ll.findViewById(R.id.additional_information_webview);
        // The match is exact and case-sensitive, so a title that differs in spelling or case loads
        // nothing.
        if (type.equals("Über EllaZo")) {
            webView.loadUrl("file:///android_asset/UeberEllaZo-Sommer.html");
        } else if (type.equals("Impressum")) {
            webView.loadUrl("file:///android_asset/Impressum.html");
        } else if (type.equals("AGB")) {
            webView.loadUrl("file:///android_asset/AGB.html");
        } else if (type.equals("Datenschutz")) {
            webView.loadUrl("file:///android_asset/Datenschutz.html");
        } else if (type.equals("Anmerkungen")) {
            webView.loadUrl("file:///android_asset/Acknowledgements.html");
        }
        return ll;
    }
}
