/*
 * String resource ids for proxy success messages; the settings screen shows the next-start one.
 */
package com.tordevo.vpnoklite.constants;

import com.tordevo.vpnoklite.R;

public interface SuccessMessages {
    int PROXY_SUCCESS = R.string.proxy_connection_established;
    int PROXY_SUCCESS_NEXT_START = R.string.proxy_connection_established_next_start;
}
