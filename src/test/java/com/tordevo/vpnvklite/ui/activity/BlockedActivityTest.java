/*
 * Builds BlockedActivity through create, start and resume with setup(), and checks that its exit
 * button finishes the activity.
 */
package com.tordevo.vpnvklite.ui.activity;

import com.tordevo.AppTestCase;
import com.tordevo.vpnvklite.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class BlockedActivityTest extends AppTestCase {

    @Test
    public void exitButtonClosesTheScreen() {
        BlockedActivity activity = Robolectric.buildActivity(BlockedActivity.class).setup().get();
        activity.findViewById(R.id.buttonExit).performClick();
        assertTrue(activity.isFinishing());
    }
}
