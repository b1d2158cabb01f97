/*
 * Exercises the web view screen hosted by MainActivity, using Robolectric shadows. It covers link
 * routing and the refresh spinner, the draggable floating menu and its actions, the address bar
 * dialog, the file chooser with its permission and result paths, and fullscreen video with back.
 * openPage launches the activity before each test and keeps the activity, fragment and WebView.
 * The helpers find menu items by view tag, send raw touch events and answer the chooser dialog;
 * clickMenu and choose call idle(0) before the caller asserts.
 */
package com.tordevo.vpnoklite.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.tordevo.AppTestCase;
import com.tordevo.vpnoklite.R;
import com.tordevo.vpnoklite.constants.URLS;
import com.tordevo.vpnoklite.ui.activity.MainActivity;
import com.tordevo.vpnvklite.VpnApp;
import com.tordevo.vpnvklite.ui.activity.NewSettingsActivity;
import com.tordevo.vpnvklite.ui.activity.OpenUrlActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewFragmentTest extends AppTestCase {
    private MainActivity activity;
    private WebViewFragment fragment;
    private WebView webView;

    @Before
    public void openPage() throws Exception {
        activity = launch(MainActivity.class).get();
        fragment = webViewFragment(activity);
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * The menu is a private field of the fragment, so it is read by reflection to reach its
     * sub-items, its open state and its angles.
     */
    private FloatingActionMenu menu() {
        return ReflectionHelpers.getField(fragment, "menu");
    }

    /**
     * Clicks every sub-item whose view tag equals tag: none if nothing matches, all of them if
     * several match. It then calls idle(0) so work queued by the click runs first.
     */
    private void clickMenu(String tag) throws Exception {
        for (FloatingActionMenu.Item item : menu().getSubActionItems()) {
            if (tag.equals(item.view.getTag())) {
                item.view.performClick();
            }
        }
        idle(0);
    }

    /**
     * Down and event times and meta state are zero, and the event goes straight to
     * dispatchTouchEvent, so the button's own touch handling sees these raw coordinates.
     */
    private void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void okLinksStayInThePageOthersGoToOpenUrlActivity() {
        // false means the WebView loads the link itself; true means the client took it over, here
        // by starting OpenUrlActivity with the link in the url extra.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.ok.ru/feed"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenUrlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.org/", next.getStringExtra("url"));

        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipeRefresh);
        client.onPageStarted(webView, "https://m.ok.ru/feed", null);
        assertTrue(spinner.isRefreshing());
        client.onPageFinished(webView, "https://m.ok.ru/feed");
        assertFalse(spinner.isRefreshing());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void menuButtonOpensOnTapAndTurnsTheMenuWhenDragged() throws Exception {
        View button = activity.findViewById(R.id.buttonMenu);
        // A shift of 2 by 1 pixels between down and up still counts as a tap and opens the menu.
        touch(button, MotionEvent.ACTION_DOWN, 300, 400);
        touch(button, MotionEvent.ACTION_UP, 302, 401);
        assertTrue(menu().isOpen());
        // close(false) closes the menu without animation, so the drag below starts from a closed
        // menu.
        menu().close(false);

        // Dragging to (0, 0) moves the button to the left edge, and unlike the tap it leaves the
        // menu closed.
        touch(button, MotionEvent.ACTION_DOWN, 300, 400);
        touch(button, MotionEvent.ACTION_MOVE, 0, 0);
        touch(button, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(0, button.getX(), 0);
        assertFalse(menu().isOpen());
        // Top left: the menu opens to the right and down.
        assertEquals(100, (int) ReflectionHelpers.getField(menu(), "startAngle"));
        assertEquals(-10, (int) ReflectionHelpers.getField(menu(), "endAngle"));
    }

    @Test
    public void menuOpensSettingsRefreshesScrollsUpAndOpensTheAddressBar() throws Exception {
        clickMenu(URLS.MENU_SETTINGS);
        assertEquals(NewSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickMenu(URLS.MENU_REFRESH);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        webView.scrollTo(0, 300);
        clickMenu(URLS.MENU_UP);
        assertEquals(0, webView.getScrollY());
        clickMenu(URLS.MENU_URL);
        assertEquals("https://m.ok.ru", find(shownDialog(AlertDialog.class).getWindow().getDecorView(), EditText.class, null).getText().toString());
    }

    /**
     * Opens the address bar from the menu, puts text into the EditText that find locates, and
     * returns the dialog so the caller can press a button.
     */
    private AlertDialog addressBar(String text) throws Exception {
        clickMenu(URLS.MENU_URL);
        AlertDialog dialog = shownDialog(AlertDialog.class);
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
        return dialog;
    }

    @Test
    public void addressBarGoesCopiesAndCancels() throws Exception {
        addressBar("vk.com/id1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("https://m.vk.com/id1", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // An empty entry closes the dialog without starting anything.
        AlertDialog dialog = addressBar("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The neutral button copies the entered text to the clipboard and shows the copied toast.
        addressBar("https://m.ok.ru/group/1").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://m.ok.ru/group/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.copied), ShadowToast.getTextOfLatestToast());

        dialog = addressBar("https://m.ok.ru/group/2");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
    }

    /**
     * Opens the chooser as the page would, with null params. A negative item cancels the dialog;
     * otherwise that list position is clicked: 0 takes the storage route, 1 the camera route.
     */
    private void choose(ValueCallback<Uri[]> page, int item) throws Exception {
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        AlertDialog dialog = shownDialog(AlertDialog.class);
        if (item < 0) {
            dialog.cancel();
        } else {
            dialog.getListView().performItemClick(null, item, item);
        }
        idle(0);
    }

    /**
     * Robolectric records a permission request as a started activity carrying the requested names
     * in this extra, so each call uses up that record.
     */
    private static String[] requestedPermissions(ShadowActivity activity) {
        return activity.getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    }

    @Test
    public void fileUploadAnswersThePageOnceOnEveryPath() throws Exception {
        // Every answer to the page is kept, so the test can check both the values and that each
        // opening was answered exactly once.
        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(value);
            }
        };
        ShadowActivity shadowActivity = shadowOf(activity);
        // Without permissions, item 0 asks for storage (write is the second name) and item 1 asks
        // for the camera first. Both, and the cancel, answer the page with an empty array, which
        // makes three empty answers.
        choose(page, 0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestedPermissions(shadowActivity)[1]);
        choose(page, 1);
        assertEquals(Manifest.permission.CAMERA, requestedPermissions(shadowActivity)[0]);
        choose(page, -1);
        assertArrayEquals(new Object[]{new Uri[0], new Uri[0], new Uri[0]}, answers.toArray());

        // Once permissions are granted, the picker's RESULT_OK data Uri becomes the fourth answer.
        shadowOf(VpnApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        choose(page, 0);
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(3));

        // An activity that handles ACTION_IMAGE_CAPTURE in the default category makes the camera
        // intent resolvable, so item 1 now starts it with an EXTRA_OUTPUT Uri from the app's
        // provider authority.
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        choose(page, 1);
        Intent capture = shadowActivity.getNextStartedActivity();
        assertEquals("com.tordevo.vpnoklite.provider", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // An OK result with no data is answered with the output file, ending in
        // /Pictures/temp.jpg. A cancelled capture then gives an empty array, so six openings give
        // six answers.
        shadowActivity.receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(answers.get(4)[0].getPath().endsWith("/Pictures/temp.jpg"));
        choose(page, 1);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, answers.get(5).length);
        assertEquals(6, answers.size());
    }

    @Test
    public void fullscreenVideoIsShownAndBackOnlyHidesIt() {
        View video = new View(activity);
        // A one-element array lets the anonymous callback record that the page was told its custom
        // view is hidden.
        final boolean[] hidden = {false};
        WebChromeClient.CustomViewCallback callback = new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        };
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, callback);
        View container = activity.findViewById(R.id.customViewContainer);
        assertEquals(container, video.getParent());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Back during fullscreen only leaves fullscreen: the callback fires, the video is
        // detached, the WebView shows again and no exit prompt appears.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(shownMessages().contains(string(R.string.really_exit_app)));

        // Even when history exists, back during fullscreen closes the video and does not call
        // goBack.
        shadowOf(webView).setCanGoBack(true);
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, callback);
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }
}
