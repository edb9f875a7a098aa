/*
 * Shows HTML text stored in SharedPreferencesGlobal inside a WebView. onCreateView inflates the
 * layout, then init turns on JavaScript and sets the default font size from a dimension resource.
 * init then reads the stored string, Base64-encodes it and loads it as text/html. When the stored
 * string is empty, nothing is loaded.
 */
package com.ralvero.ajinkyachem.making.Fragment;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvero.ajinkyachem.R;
import com.ralvero.ajinkyachem.utils.SharedPreferencesGlobal;

public class FragmentAboutUS extends Fragment {

    float fontSize;
    WebView webViewAboutUs;
    View rootview;

    ImageView ivFragmentHeader;
    TextView tvHeaderText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.xml_about_us, container, false);

        // init looks up the WebView inside rootview, so it must run after the inflate above.
        init();
        return rootview;
    }

    private void init() {

        webViewAboutUs = rootview.findViewById(R.id.webview);
        WebSettings settings = webViewAboutUs.getSettings();
        settings.setJavaScriptEnabled(true);
        // getDimension returns pixels already scaled for the screen; the int cast below drops the
        // fraction.
        fontSize = getResources().getDimension(R.dimen.webview_text_size);
        settings.setDefaultFontSize((int) fontSize);

        SharedPreferencesGlobal preferencesGlobal = SharedPreferencesGlobal.getInstance(getActivity());
        String data = preferencesGlobal.getAboutUsData();

        // getBytes uses the platform default charset, which is UTF-8 on Android, so the Base64
        // payload carries UTF-8 bytes.
        String encodedHtml = Base64.encodeToString(data.getBytes(),
                Base64.NO_PADDING);

        if (encodedHtml != null && !data.isEmpty()) {
            webViewAboutUs.loadData(encodedHtml, "text/html", "base64");
        }

    }

}
