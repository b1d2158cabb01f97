/*
 * Maps the proxy-setup error to its string resource id.
 */
package com.tordevo.vpnoklite.constants;

import com.tordevo.vpnoklite.R;

public interface Errors {
    int ERROR_PROXY_SET = R.string.error_set_proxy;
}
