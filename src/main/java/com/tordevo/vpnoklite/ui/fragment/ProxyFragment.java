/*
 * Shows a spinner while it makes sure a proxy choice is stored, then replaces itself with
 * WebViewFragment without a back stack entry. A stored choice skips the request. Otherwise the
 * proxy from the service is saved and a success dialog is shown, or on failure the proxy is
 * disabled and an error dialog is shown.
 */
package com.tordevo.vpnoklite.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.tordevo.vpnoklite.constants.Errors;
import com.tordevo.vpnoklite.constants.SuccessMessages;
import com.tordevo.vpnvklite.TordevoWebService;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.model.ProxyResponse;
import com.tordevo.vpnvklite.ui.dialog.notification.ErrorNotificationDialog;
import com.tordevo.vpnvklite.ui.dialog.notification.SuccessNotificationDialog;
import com.tordevo.vpnvklite.util.FragmentUtil;
import com.tordevo.vpnvklite.util.RxUtil;

import io.reactivex.functions.Consumer;

/**
 * First screen. On the first start it fetches a proxy and stores it, or turns the proxy off when
 * that fails, so getProxySettings is never null afterwards. Then it gives way to WebViewFragment.
 */
public class ProxyFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ProgressBar(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A stored choice, proxy on or off, is kept.
        if (VpnApp.getInstance().getProxySettings() != null) {
            openWebView();
            return;
        }
        RxUtil.networkConsumer(TordevoWebService.service.getProxy(), new Consumer<ProxyResponse>() {
            @Override
            public void accept(ProxyResponse proxyResponse) throws Exception {
                // The proxy is saved before the attachment check, so it is kept even if the screen
                // closed during the request.
                VpnApp.getInstance().setProxy(proxyResponse.getProxy().getIp(), String.valueOf(proxyResponse.getProxy().getPort()));
                // getActivity is null once the fragment is detached, and getString needs an
                // attached fragment, so the dialog and the screen switch are both skipped then.
                if (getActivity() != null) {
                    SuccessNotificationDialog.newInstance(getString(SuccessMessages.PROXY_SUCCESS)).show(getFragmentManager());
                    openWebView();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                // The error path ends in the same screen switch as success, so while attached the
                // user is not left on the spinner.
                VpnApp.getInstance().disableProxy();
                if (getActivity() != null) {
                    ErrorNotificationDialog.newInstance(getString(Errors.ERROR_PROXY_SET)).show(getFragmentManager());
                    openWebView();
                }
            }
        });
    }

    private void openWebView() {
        FragmentUtil.replaceFragment(getFragmentManager(), new WebViewFragment(), false);
    }
}
