/*
 * Resolves a link through the web service's outer-link lookup and hands the final address to an
 * external viewer. openUrl starts this activity with the URL in an extra, and onCreate begins the
 * first lookup. If a response is still a vk redirect link, it is looked up again; otherwise it is
 * opened with ACTION_VIEW and the activity finishes. A failed lookup or too many redirects shows
 * an error toast and closes the screen.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.R;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.OuterLinkResponse;
import com.tordevo.vpnvklite.model.ResponseWrapper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class OpenUrlActivity extends AppCompatActivity {
    private static final String EXTRA_URL = "url";
    private String urlToOpen;
    /**
     * Counts loadUrl calls, which caps the redirect chain.
     */
    private int count = 0;
    /**
     * Holds the latest lookup subscription, replaced on each redirect and disposed in onDestroy.
     */
    private Disposable lookup;

    public static void openUrl(Context context, String url) {
        Intent openIntent = new Intent(context, OpenUrlActivity.class);
        openIntent.putExtra(EXTRA_URL, url);
        context.startActivity(openIntent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_open_url);
        loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    private void loadUrl(String url) {
        // Counting starts at 1, so the fifth call gives up without a request. At most four lookups
        // run: one for the original URL and up to three for redirects.
        count++;
        // give up after several redirect resolutions
        if (count == 5) {
            Toast.makeText(VpnApp.getInstance(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            lookup = TordevoWebService
                    .service
                    .getOuterLink(url)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResponseWrapper<OuterLinkResponse>>() {
                        @Override
                        public void accept(ResponseWrapper<OuterLinkResponse> outerLinkResponseResponseWrapper) throws Exception {
                            handleUrlLoading(outerLinkResponseResponseWrapper.getResponse().getLink());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On failure the user is told, and the screen closes.
                            throwable.printStackTrace();
                            Toast.makeText(VpnApp.getInstance(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lookup != null) {
            lookup.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean handleUrlLoading(String url) {
        try {
            Log.e("OpenUrl", url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean result = false;
        // vk redirect links are resolved again, anything else opens in the browser
        if (url.contains("/away.php") || url.contains("away.vk.com") || url.contains("vk.cc")) {
            loadUrl(url);
        } else {
            urlToOpen = url;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            finish();
            result = true;
        }

        return result;
    }
}
