/*
 * Full-screen dialog that hosts a JavaScript-enabled WebView inside a vertical LinearLayout and
 * loads the url field into it when the dialog is created. webViewClient and url are read only in
 * onCreate, so they must hold their values before the dialog is first created. onCreate also
 * builds a localized loading ProgressDialog without showing it. It then sizes the container from
 * the display, shrinking it by density-scaled margins when useMargins is set.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.zing.lang.LanguageEnum;
import com.android.zing.lang.MultiLanguage;

public class BaseDialog extends Dialog {
    static final int BORDER_LEFT_MARGIN_INDEX = 0;
    static final int BORDER_TOP_MARGIN_INDEX = 1;
    static final String ZMECONNECT_TAG = "ZME_BaseDialog";
    static final float BORDER_MARGIN_LANDSCAPE_IN_DPI[] = {20.0f, 60.0f};
    static final float BORDER_MARGIN_PORTRAIT_IN_DPI[] = {40.0f, 60.0f};
    /**
     * This one shared instance is given to the web view of every dialog.
     */
    static final FrameLayout.LayoutParams FULL_LAYOUT_PARAMS = new FrameLayout.LayoutParams(
                          FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

    protected String url;

    protected WebViewClient webViewClient;
    protected LinearLayout container;
    public ProgressDialog loadingDialog;

    private WebView webView;
    /**
     * Only the four-argument constructor can set this. When true, the container is shrunk by the
     * margin tables.
     */
    private boolean useMargins = false;

    protected LanguageEnum language;

    public BaseDialog(final Context context, final String url, LanguageEnum lang) {
        // This constructor uses a translucent full-screen theme. The other constructor uses the
        // default dialog theme and can turn on margins.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.language = lang;
    }

    public BaseDialog(final Context context, final String url, final boolean useMargins, LanguageEnum lang) {
        super(context);
        this.useMargins = useMargins;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.language = lang;
    }

    /**
     * Before onCreate the web view is still null, so this call fails and only the exception
     * message is logged.
     */
    public void loadUrl(String url){
        try {
            this.webView.loadUrl(url);
        } catch (Exception e){
            Log.e(ZMECONNECT_TAG, e.getMessage());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new ProgressDialog(getContext());
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setMessage(MultiLanguage.getInstance().lang_loading(language));

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(0, 0, 0, 0);

        this.webView = new WebView(getContext());
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        // The client is attached before the first loadUrl so it sees that load. A null
        // webViewClient leaves the WebView's default handling in place.
        this.webView.setWebViewClient(webViewClient);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        Log.d(ZMECONNECT_TAG, "start load web view with URL: " + url);
        this.webView.loadUrl(url);
        this.webView.setLayoutParams(FULL_LAYOUT_PARAMS);
        container.addView(this.webView);

        Log.d(ZMECONNECT_TAG, "end load web view with URL: " + url);

        final Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        final int orientation = getContext().getResources().getConfiguration().orientation;

        float[] margins;
        // Any orientation other than landscape, including undefined, uses the portrait margins.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            margins = BORDER_MARGIN_LANDSCAPE_IN_DPI;
        } else {
            margins = BORDER_MARGIN_PORTRAIT_IN_DPI;
        }

        // The margins are converted from dp to pixels with rounding and subtracted once from the
        // full display size. Example at density 2.0 in landscape on a 1280x720 display: 20*2+0.5
        // gives 40 and 60*2+0.5 gives 120, so the container is 1240x600.
        if (useMargins)
            addContentView(container,
                           new LinearLayout.LayoutParams(display.getWidth() - (int) (margins[BORDER_LEFT_MARGIN_INDEX] * scale + 0.5f),
                                            display.getHeight() - (int) (margins[BORDER_TOP_MARGIN_INDEX] * scale + 0.5f)));
        else
            addContentView(container,
                           new LinearLayout.LayoutParams(display.getWidth(),
                                            display.getHeight()));

    }

	
}
