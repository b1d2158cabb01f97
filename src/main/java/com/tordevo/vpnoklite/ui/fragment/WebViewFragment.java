/*
 * Hosts a web page in an embedded WebView and adds a draggable floating button whose circular menu
 * opens settings, reloads, scrolls to the top or edits the address. onCreateView binds the views,
 * builds the menu and then configures the WebView, which loads a default URL and passes every link
 * lacking one substring to a separate activity. A chrome client handles full-screen custom views,
 * recorded in mCustomView and read by the back-press logic, and page file uploads. An upload
 * stores its WebView callback in a field, starts a picker or the camera, and onActivityResult
 * later answers that callback and clears it. Dragging the button triggers onButtonMoved, which
 * recomputes the menu's arc from the button's screen position.
 */
package com.tordevo.vpnoklite.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevo.vpnoklite.R;
import com.tordevo.vpnoklite.constants.URLS;
import com.tordevo.vpnvklite.ui.activity.NewSettingsActivity;
import com.tordevo.vpnvklite.ui.activity.OpenUrlActivity;
import com.tordevo.vpnoklite.ui.component.MovableFloatingActionButton;
import com.tordevo.vpnoklite.ui.component.MyWebView;
import com.tordevo.vpnvklite.ui.dialog.notification.ErrorNotificationDialog;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebViewFragment extends BaseFragment implements MovableFloatingActionButton.OnButtonMovedListener {
    private static final int RESULT_SUPPORT = 565;
    private String lastUrl = null;
    private boolean authLoaded = false;
    private boolean authorized = false;
    private boolean resumed = false;
    private int loadAttempts = 0;
    private int loginAttempts;
    private long lastResumeTime;
    private boolean pageLoaded = false;
    private boolean clearNextLoaded = false;
    @BindView(R.id.webView) MyWebView webView;
    @BindView(R.id.swipeRefresh) SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.buttonMenu) MovableFloatingActionButton buttonMenu;
    @BindView(R.id.touchInterceptor) ViewGroup touchInterceptor;
    /**
     * The first two codes are activity request codes that onActivityResult matches; the last two
     * serve only as permission request codes.
     */
    private static final int FILECHOOSER_RESULTCODE_PICK_CAMERA = 110;
    private static final int FILECHOOSER_RESULTCODE_PICK_STORAGE = 111;
    private static final int FILECHOOSER_RESULTCODE_CAMERA = 112;
    private static final int FILECHOOSER_RESULTCODE_READ_WRITE = 113;

    private static final int MAX_ATTEMPTS = 10;
    /**
     * Records a resume timestamp in whole seconds, from the millisecond clock divided by 1000, so
     * 1,700,000,000,500 ms is stored as 1,700,000,000.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        lastResumeTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * The menu is built before initWebView, and both need the views bound first, because the
     * builder attaches to buttonMenu.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        ButterKnife.bind(this, view);
        buttonMenu.setOnButtonMovedListener(this);
        // Each touch on the overlay is also fed straight to the WebView, and returning false means
        // the listener does not report the event as consumed.
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                webView.onTouchEvent(event);
                return false;
            }
        });
        updateMenuButtons();
        initWebView();
        return view;
    }

    /**
     * Only the pick and capture codes are handled here; the other two codes are permission
     * requests and never come back through this method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_RESULTCODE_PICK_CAMERA || requestCode == FILECHOOSER_RESULTCODE_PICK_STORAGE) {
            // With no callback waiting, such as after a cancel already answered it, the result is
            // dropped.
            if (mUploadMessage == null && mUploadMessage5 == null)
                return;
            Uri result = null;
            if (requestCode == FILECHOOSER_RESULTCODE_PICK_STORAGE) {
                if (data == null || resultCode != Activity.RESULT_OK)
                    result = null;
                else
                    result = data.getData();
            } else if (resultCode == Activity.RESULT_OK) {
                // This path must match the EXTRA_OUTPUT file in dispatchTakePictureIntent. A
                // cancelled capture leaves the result null.
                File filePath = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
                result = Uri.fromFile(filePath);
            }

            // If both callbacks are pending, the single-Uri one wins and receives null directly on
            // a cancel.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else if(mUploadMessage5!=null){
                // An empty array reports that nothing was chosen. A cancelled or failed pick or
                // capture ends up here with a null result.
                if (result != null)
                    mUploadMessage5.onReceiveValue(new Uri[]{result});
                else
                    mUploadMessage5.onReceiveValue(new Uri[]{});
                mUploadMessage5 = null;
            }
        }
    }

    /**
     * Built once in updateMenuButtons; updateMenuAngles and the item click listener both use it,
     * so neither may run before onCreateView.
     */
    private FloatingActionMenu menu;
    /**
     * The starting arc of 80 to 190 degrees equals the left and bottom case in updateMenuAngles.
     * Each item's tag is a URLS menu constant that the click listener reads to choose the action.
     */
    private void updateMenuButtons() {
        menu = new FloatingActionMenu.Builder(getActivity())
                .setStartAngle(80)
                .setEndAngle(190)
                .addSubActionView(getButton(R.drawable.ic_settings_black_24dp, URLS.MENU_SETTINGS))
                .addSubActionView(getButton(R.drawable.ic_refresh_black_24dp, URLS.MENU_REFRESH))
                .addSubActionView(getButton(R.drawable.ic_arrow_upward_black_24dp, URLS.MENU_UP))
                .addSubActionView(getButton(R.drawable.ic_link_black_24dp, URLS.MENU_URL))
                .attachTo(buttonMenu)
                .build();
    }

    /**
     * The field starts with the WebView's current URL. Go opens the edited address in
     * OpenUrlActivity, not in this WebView.
     */
    private void showAddressBarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText edittext = new EditText(getActivity());
        edittext.setText(webView.getUrl());
        builder.setTitle(getString(R.string.url));
        builder.setView(edittext);

        builder.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String url = edittext.getText().toString();
                // An empty entry just closes the dialog, with no error shown.
                if (TextUtils.isEmpty(url)) {
                    dialog.dismiss();
                    return;
                }
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    url = "https://" + url;
                }
                if (url.contains("vk.com") && !url.contains("m.vk.com")) {
                    url = url.replace("vk.com", "m.vk.com");
                }
                // Validation runs after both rewrites, so it judges the final string.
                if (URLUtil.isValidUrl(url)) {
                    OpenUrlActivity.openUrl(getActivity(), url);
                } else {
                    ErrorNotificationDialog.newInstance(getString(R.string.invalid_url)).show(getFragmentManager());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        // Copies whatever text is in the field, which can differ from the loaded page's URL if the
        // user edited it.
        builder.setNeutralButton(android.R.string.copyUrl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = edittext.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.url), url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    /**
     * Returns early when the fragment is detached or has no window, because the display size is
     * needed.
     */
    private void updateMenuAngles() {
        if (getActivity() == null || getActivity().getWindow() == null ||
                getActivity().getWindowManager() == null) {
            return;
        }

        Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();

        if (display != null) {
            int width = display.getWidth();
            int height = display.getHeight();

            int buttonX = (int) buttonMenu.getX();
            int buttonY = (int) buttonMenu.getY();

            // Each axis is split at the midpoint. For example, on a 1080×1920 display a button at
            // x=700, y=1500 gives 700 > 540, so LEFT_QUARTER, and 1500 > 960, so TOP_QUARTER,
            // which picks the angles 280 and 170.
            int buttonSideQuarter = buttonX > width / 2 ? LEFT_QUARTER : RIGHT_QUARTER;
            int buttonVerticalQuarter = buttonY > height / 2 ? TOP_QUARTER : BOTTOM_QUARTER;

            int[] angles = new int[2];

            // Each side value is paired with both vertical values, so every position sets both
            // entries of angles.
            if (buttonSideQuarter == RIGHT_QUARTER) {
                if (buttonVerticalQuarter == BOTTOM_QUARTER) {
                    angles[0] = 100;
                    angles[1] = -10;
                } else if (buttonVerticalQuarter == TOP_QUARTER) {
                    angles[0] = 250;
                    angles[1] = 360;
                }
            } else if (buttonSideQuarter == LEFT_QUARTER) {
                if (buttonVerticalQuarter == BOTTOM_QUARTER) {
                    angles[0] = 80;
                    angles[1] = 190;
                } else if (buttonVerticalQuarter == TOP_QUARTER) {
                    angles[0] = 280;
                    angles[1] = 170;
                }
            }

            // The menu exposes its angles only through the builder, so they are updated via reflection
            try {
                // getDeclaredField sees only fields declared on the menu's own runtime class. A
                // missing field or refused access ends in the catch, and the menu keeps its
                // previous angles.
                Field startAngleField = menu.getClass().getDeclaredField("startAngle");
                startAngleField.setAccessible(true);
                startAngleField.set(menu, angles[0]);

                Field endAngleField = menu.getClass().getDeclaredField("endAngle");
                endAngleField.setAccessible(true);
                endAngleField.set(menu, angles[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one round menu item with a white-tinted icon and the shared background, tags it with
     * its action string, and routes its click to onMenuActionClickListener.
     */
    private SubActionButton getButton(int drawableId, String tag) {
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(getActivity());

        AppCompatImageView itemIcon = new AppCompatImageView(getActivity());
        itemIcon.setImageResource(drawableId);
        itemIcon.setColorFilter(0xFFFFFFFF);

        SubActionButton button = itemBuilder.setContentView(itemIcon)
                .setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_background))
                .build();
        button.setTag(tag);
        button.setOnClickListener(onMenuActionClickListener);
        return button;
    }


    /**
     * The tag is cast to String, so every view given this listener must carry a String tag. The
     * keyword checks run in order and the first match wins, so a tag holding two keywords runs
     * only the earlier action.
     */
    private View.OnClickListener onMenuActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            // A tag without the scheme substring runs no action, but the menu still closes.
            if (tag.contains("vpnlite://")) {
                if (tag.contains("settings")) {
                    startActivity(new Intent(getActivity(), NewSettingsActivity.class));
                }
                else if (tag.contains("refresh")) {
                    reloadPage();
                }
                else if (tag.contains("//up")) {
                    if (webView != null) {
                        webView.scrollTo(0, 0);
                    }
                }
                else if (tag.contains("url")) {
                    showAddressBarDialog();
                }
            }
            // Closes the menu after any item tap, whether or not an action matched.
            menu.close(true);
        }
    };

    /**
     * Also returns false while the WebView is not yet bound.
     */
    public boolean handlesBackPress() {
        boolean handled = false;
        if (webView != null) {
            // A press either hides the custom view or steps back in history, and it reports false
            // only when there is neither.
            if (inCustomView()) {
                hideCustomView();
                handled = true;
            } else if (webView.canGoBack()) {
                handled = true;
                webView.goBack();
            }
        }
        return handled;
    }

    /**
     * mCustomView is non-null exactly while a full-screen custom view is shown, and inCustomView
     * reads only this field.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    @BindView(R.id.customViewContainer) FrameLayout customViewContainer;
    /**
     * Each pending upload callback is answered once and then set to null, so a stale value never
     * receives a second result.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;
    private int mPhotoCount;
    private WebChromeClient mWebChromeClient;
    /**
     * These values are only compared with each other, so any four distinct ints would do.
     */
    private static final int TOP_QUARTER = 2;
    private static final int BOTTOM_QUARTER = 3;
    private static final int RIGHT_QUARTER = 1;
    private static final int LEFT_QUARTER = 0;

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * mWebChromeClient is assigned only in initWebView, so this must not be called before
     * onCreateView.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Ignored while the view is unbound, such as before onCreateView.
     */
    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Builds the chrome and page clients, attaches them, and starts loading URLS.OK_DEFAULT_URL.
     * The chrome client keeps its own lazily made progress view.
     */
    private void initWebView() {
        mWebChromeClient = new WebChromeClient() {
            private View mVideoProgressView;

            private Bitmap mDefaultVideoPoster;

            // openFileChooser is not part of the public WebChromeClient API, so it carries no
            // @Override. Both overloads store the single-Uri callback and open an image picker
            // under the storage code, and the capture argument is ignored.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_PICK_STORAGE);
            }

            // Returning true takes ownership of filePathCallback, which must then get exactly one
            // onReceiveValue call. The code does this in onActivityResult, the cancel listener or
            // the permission branches.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                openFileChooserImplForAndroid5(filePathCallback);
                return true;
            }

            private void openFileChooserImplForAndroid5(final ValueCallback<Uri[]> uploadMsg) {
                mUploadMessage5 = uploadMsg;
                final String[] items = {getString(R.string.upload_file), getString(R.string.take_photo)};
                // Returns without showing the dialog while the activity is finishing.
                if (!getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The two options are told apart by comparing label strings,
                                    // so items[0] is the upload choice and items[1] the camera
                                    // choice.
                                    if (items[which].equals(items[0])) {
                                        if (checkReadWritePermissions()) {
                                            Intent intentPickerForPhone = new Intent(Intent.ACTION_GET_CONTENT);
                                            intentPickerForPhone.addCategory(Intent.CATEGORY_OPENABLE);
                                            intentPickerForPhone.setType("image/*");

                                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                                            chooserIntent.putExtra(Intent.EXTRA_INTENT, intentPickerForPhone);
                                            chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.image_choser));

                                            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_PICK_STORAGE);
                                        } else {
                                            // Without permission on API 23+, the pending upload
                                            // ends with an empty array before the request is made,
                                            // so the user has to start the upload again after
                                            // granting.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                mUploadMessage5.onReceiveValue(new Uri[]{});
                                                mUploadMessage5 = null;
                                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILECHOOSER_RESULTCODE_READ_WRITE);
                                            }
                                        }
                                    } else if (items[which].equals(items[1])) {
                                        if (checkCameraPermissions()) {
                                            dispatchTakePictureIntent();
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                mUploadMessage5.onReceiveValue(new Uri[]{});
                                                mUploadMessage5 = null;
                                                requestPermissions(new String[]{Manifest.permission.CAMERA}, FILECHOOSER_RESULTCODE_CAMERA);
                                            }
                                        }
                                    }
                                    // dismiss does not fire the cancel listener, so after a choice
                                    // the callback stays stored for onActivityResult. Only a back
                                    // press or an outside tap reaches the cancel path.
                                    dialog.dismiss();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.v("f", "f # onCancel");
                            mUploadMessage5.onReceiveValue(new Uri[]{});
                            mUploadMessage5 = null;
                            dialog.dismiss();
                        }
                    }).show();
                }
            }

            private File createImageFile() throws IOException {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/don_test/");
                if (!storageDir.exists()) storageDir.mkdirs();
                return File.createTempFile(imageFileName, ".jpg", storageDir);
            }

            // The camera writes to temp.jpg in the app's external pictures folder through a
            // FileProvider content URI, so each capture overwrites the last. onActivityResult
            // rebuilds the same path.
            private void dispatchTakePictureIntent() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    File filePath = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");

                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(filePath));
                    startActivityForResult(cameraIntent, FILECHOOSER_RESULTCODE_PICK_CAMERA);
                }
            }

            // The full-screen and keep-screen-on flags are added before the check, even when the
            // new view is then refused. A second view while one is shown is rejected at once
            // through its own callback.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                } else {
                    mCustomView = view;
                    webView.setVisibility(View.GONE);
                    customViewContainer.setVisibility(View.VISIBLE);
                    customViewContainer.addView(view);
                    customViewCallback = callback;
                }
            }

            // Inflated once on first request and returned again on later calls.
            @Override
            public View getVideoLoadingProgressView()
            {
                if (mVideoProgressView == null)
                {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
                }
                return mVideoProgressView;
            }

            // The window flags are cleared before the null check, so they are undone even when no
            // custom view is showing.
            @Override
            public void onHideCustomView() {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                super.onHideCustomView();
                if (mCustomView == null)
                    return;
                webView.setVisibility(View.VISIBLE);
                customViewContainer.setVisibility(View.GONE);
                mCustomView.setVisibility(View.GONE);
                customViewContainer.removeView(mCustomView);
                // Tells the WebView the view is gone, and the following null makes inCustomView
                // false, so back presses return to history navigation.
                customViewCallback.onCustomViewHidden();
                mCustomView = null;
            }
        };
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            // Returning true stops the WebView from loading the URL. Any URL lacking the checked
            // substring anywhere, including its query, opens in OpenUrlActivity instead.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean override = false;
                if (!request.getUrl().toString().contains("ok.ru")) {
                    OpenUrlActivity.openUrl(getActivity(), request.getUrl().toString());
                    override = true;
                }
                return override;
            }
            // Older API levels call this string overload, and it applies the same rule as the
            // request-based one.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override = false;
                if (!url.contains("ok.ru")) {
                    OpenUrlActivity.openUrl(getActivity(), url);
                    override = true;
                }
                return override;
            }

            // The swipe-refresh spinner runs from page start to page finish, so it also shows
            // during reloads started from the menu.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                swipeRefresh.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                swipeRefresh.setRefreshing(false);
            }

            // On API 23+ the newer overload's super call can forward main-frame errors to this
            // one, and the SDK check keeps such an error from being logged twice.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    Log.e("Webview", "loading error " + errorCode + " old");
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    Log.e("Webview", "loading error " + error.getErrorCode() + " new");
                }
            }
        });
        // Lets the hosting activity build a context menu for long presses on the WebView.
        registerForContextMenu(webView);
        webView.loadUrl(URLS.OK_DEFAULT_URL);
    }

    private void reloadPage() {
        webView.reload();
    }

    /**
     * The authority is the package name plus ".provider" and must match a FileProvider declared
     * for the app, or getUriForFile throws IllegalArgumentException.
     */
    private Uri getUri(File mediaFile) {
        return FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", mediaFile);
    }

    /**
     * Called through OnButtonMovedListener after the button is dragged, so the next opening of the
     * menu uses an arc suited to the new position.
     */
    @Override
    public void onButtonMoved() {
        updateMenuAngles();
    }
}
