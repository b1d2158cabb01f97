/*
 * Intent extra key carrying a URL that MainActivity opens.
 */
package com.tordevo.vpnoklite.constants;

public interface Extras {
    String EXTRA_URL = "extraUrl";
}
