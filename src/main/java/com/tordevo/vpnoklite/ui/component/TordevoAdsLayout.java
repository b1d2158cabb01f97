/*
 * Shows an ad fetched from the service inside a child web view that fills the layout, and opens
 * the ad's link when the layout is tapped. loadAds requests the ad off the main thread, then on
 * the main thread stores its click link before loading its html. Errors are only logged, so the
 * banner stays empty.
 */
package com.tordevo.vpnoklite.ui.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tordevo.vpnoklite.model.OwnAdResponseBody;
import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.util.RxUtil;

import io.reactivex.functions.Consumer;

/**
 * Banner of the service's own ad: shows the ad's html, and a tap opens its link.
 */
public class TordevoAdsLayout extends FrameLayout implements View.OnClickListener {
    private final WebView adView;
    private String clickUrl;

    public TordevoAdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        adView = new WebView(context);
        addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The layout listens for its own clicks; since onInterceptTouchEvent takes every touch,
        // the web view never receives one.
        setOnClickListener(this);
    }

    public void loadAds() {
        RxUtil.networkConsumer(TordevoWebService.service.getOwnAd(), new Consumer<OwnAdResponseBody>() {
            @Override
            public void accept(OwnAdResponseBody ad) throws Exception {
                clickUrl = ad.getClickUrl();
                adView.loadDataWithBaseURL(null, ad.getHtml(), "text/html", "utf-8", null);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taps go to this layout, not to the links of the ad's html.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Before loadAds succeeds, or when the ad has no link, clickUrl is null or empty and a tap
        // does nothing.
        if (!TextUtils.isEmpty(clickUrl)) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
        }
    }
}
