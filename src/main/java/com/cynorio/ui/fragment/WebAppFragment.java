/*
 * Shows a web page inside the app, with JavaScript enabled and a `WebAppInterface` exposed to page
 * scripts under the name `android`. The address is the URL argument with order, driver,
 * app-version and device parameters added to its query string.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynorio.R;
import com.cynorio.WebAppInterface;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WebAppFragment extends BaseFragment {

    private WebView webView;

    public static final String ARG_URL = "arg_url";

    public static final String ARG_ORDER_ID = "arg_order_id";

    /**
     * Passes order id 0, so no `order_id` parameter is added.
     */
    public static WebAppFragment newInstance(String url) {
        return newInstance(url, 0);
    }

    public static WebAppFragment newInstance(String url, int orderId) {
        WebAppFragment f = new WebAppFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putInt(ARG_ORDER_ID, orderId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, null);

        webView = rootView.findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        WebAppInterface webAppInterface = new WebAppInterface(getActivity());
        webView.addJavascriptInterface(webAppInterface, "android");
        // Setting a `WebViewClient` keeps link navigation inside this `WebView` instead of handing
        // it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(buildUrl());

        return rootView;
    }

    /**
     * Splits the URL at "?" and keeps the existing parameters. It adds `order_id` only for a
     * positive id, then always adds `driver_id`, `app_version` and `device_id`. For example,
     * "page?a=1" with order 5 becomes "page?a=1&order_id=5&driver_id=…&app_version=…&device_id=…".
     * A URL with no query becomes "page?driver_id=…&…". Anything after a second "?" is dropped.
     */
    public String buildUrl() {
        String url = getArguments().getString(ARG_URL);
        int orderId = getArguments().getInt(ARG_ORDER_ID, 0);
        String[] text = url.split("\\?");
        String urlScript = text[0];

        List<String> getParams = new ArrayList<>();

        if (text.length > 1) {
            Collections.addAll(getParams, text[1].split("&"));
        }

        if (orderId > 0) {
            getParams.add(String.format(Locale.US, "order_id=%d", orderId));
        }
        getParams.add(String.format(Locale.US, "driver_id=%d", app.getPreferences().getDriverId()));
        getParams.add(String.format(Locale.US, "app_version=%d", Utils.getApplicationVersion(app)));
        getParams.add(String.format(Locale.US, "device_id=%d", Utils.getDeviceId(app)));

        return String.format("%s?%s", urlScript, TextUtils.join("&", getParams));
    }
}
