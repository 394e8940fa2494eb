/*
 * Shows a checkout page in a WebView under a loading panel and confirms payment by polling the
 * server. Each load starts a new generation in CheckoutLoadingState, and asynchronous WebView
 * callbacks check that their view is still the current web field and that the generation still
 * matches, so results from discarded views or earlier loads are dropped. navigate lets allowed
 * pages load, hands a wechat URL to one app package only after the own page has shown its payment
 * elements, and blocks everything else. While resumed, poll queries on a single background thread,
 * posts the result to the main thread and finishes with RESULT_OK once the order is paid.
 */
package com.zaltetia.tiantiancardcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CheckoutActivity extends Activity {
    /**
     * Main-thread handler: UI changes and state flags are only touched from runnables posted here,
     * including results coming back from the network thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so payment queries run one after another; it is shut down in onDestroy.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final CheckoutLoadingState loading = new CheckoutLoadingState();
    private AccountClient client;
    private FrameLayout webContainer;
    private LinearLayout loadPanel;
    private ProgressBar spinner;
    private TextView loadTitle;
    private TextView loadMessage;
    private Button retry;
    private WebView web;
    private TextView status;
    private String checkoutUrl;
    private String checkoutId;
    private String token;
    private String loadError = "";
    /**
     * elapsedRealtime deadline for polling, reset to ten minutes ahead on every resume.
     */
    private long pollingUntil;
    private boolean resumed;
    private boolean finished;
    /**
     * True while a query is in flight, so poll ticks and status taps cannot start overlapping
     * requests; it is cleared on the main thread when the result arrives.
     */
    private boolean querying;
    /**
     * Set after handing a URL to the external app, so that onResume reloads the checkout page when
     * the user returns.
     */
    private boolean launchedWechat;
    /**
     * True only after the own page proved it has its payment elements and became visible; navigate
     * needs it before handing off a wechat URL.
     */
    private boolean ownLoaded;
    // Polls the payment result while resumed; stops on pause, on a paid result,
    // or once the polling window has passed.
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // The first run is posted by onResume and each run reposts itself every 5 seconds, so
            // a ten-minute window gives about 120 runs; runs that find a query in flight are
            // skipped by query() rather than queued.
            if (!resumed || finished || SystemClock.elapsedRealtime() >= pollingUntil) return;
            query();
            handler.postDelayed(this, 5_000L);
        }
    };
    /**
     * Half-second watchdog for the current load: tick returns true only when the phase changes, so
     * the panel is redrawn at most at the 8 s switch to SLOW and the 25 s switch to FAILED.
     */
    private final Runnable loadTick = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed() || !loading.pending()) return;
            if (loading.tick(SystemClock.elapsedRealtime())) {
                // tick has already set FAILED here, so loadFailed would return early; the timeout
                // message and diagnostics are therefore set directly.
                if (loading.phase() == CheckoutLoadingState.Phase.FAILED) {
                    ownLoaded = false;
                    loadError = "连接超时，请重试或使用浏览器继续。";
                    CaptureDiagnostics.event("checkout_load_failed reason=timeout");
                    if (web != null) web.stopLoading();
                }
                renderLoading();
            }
            // The chain ends once the load is READY or FAILED; beginLoading starts a new one.
            if (loading.pending()) handler.postDelayed(this, 500L);
        }
    };

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel; for example 12
     * at density 2.75 gives 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new AccountClient(this);
        JSONObject session = client.session();
        checkoutUrl = getIntent().getStringExtra("url");
        checkoutId = getIntent().getStringExtra("checkoutId");
        // Without a session, with a checkout URL that CheckoutNavigation.own rejects, or with a
        // checkoutId that is not exactly 32 lowercase hex characters, the activity closes before
        // building any views.
        if (session == null || !CheckoutNavigation.own(checkoutUrl)
                || checkoutId == null || !checkoutId.matches("[a-f0-9]{32}")) {
            finish();
            return;
        }
        token = session.optString("token");
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.rgb(248, 245, 236));
        // Pads the page by the system window insets so the bar and the page content stay clear of
        // the system bars.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(4), dp(12), 0);
        Button back = new Button(this);
        back.setText("‹ 返回");
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        TextView title = new TextView(this);
        title.setText("确认支付");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button browser = new Button(this);
        browser.setText("浏览器");
        // The browser button asks for confirmation before external() opens the same checkout URL
        // outside the app.
        browser.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("页面无法唤起微信时，可在系统浏览器继续同一次购买。")
                .setNegativeButton("取消", null)
                .setPositiveButton("打开", (dialog, which) -> external())
                .show());
        bar.addView(browser);
        page.addView(bar);
        status = new TextView(this);
        status.setTextColor(Color.rgb(105, 123, 114));
        status.setTextSize(12);
        status.setPadding(dp(20), dp(6), dp(20), dp(6));
        status.setVisibility(View.GONE);
        // The status line doubles as a manual re-check button once showError has made it visible.
        status.setOnClickListener(v -> query());
        page.addView(status);
        webContainer = new FrameLayout(this);
        // Zero height with weight 1 makes the web area take all height left below the bar and
        // status line.
        page.addView(webContainer, new LinearLayout.LayoutParams(-1, 0, 1));
        loadPanel = new LinearLayout(this);
        loadPanel.setOrientation(LinearLayout.VERTICAL);
        loadPanel.setGravity(Gravity.CENTER);
        loadPanel.setPadding(dp(28), dp(28), dp(28), dp(28));
        loadPanel.setBackgroundColor(Color.rgb(248, 245, 236));
        // Clickable so touches on the panel are not passed through to the WebView underneath.
        loadPanel.setClickable(true);
        spinner = new ProgressBar(this);
        loadPanel.addView(spinner, new LinearLayout.LayoutParams(dp(36), dp(36)));
        loadTitle = new TextView(this);
        loadTitle.setTextSize(20);
        loadTitle.setTextColor(Color.rgb(16, 47, 50));
        loadTitle.setGravity(Gravity.CENTER);
        loadTitle.setPadding(0, dp(18), 0, dp(10));
        loadPanel.addView(loadTitle);
        loadMessage = new TextView(this);
        loadMessage.setTextSize(15);
        loadMessage.setTextColor(Color.rgb(105, 123, 114));
        loadMessage.setGravity(Gravity.CENTER);
        loadMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        loadPanel.addView(loadMessage);
        retry = new Button(this);
        retry.setText("重新加载");
        retry.setOnClickListener(v -> loadCheckout());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(20);
        loadPanel.addView(retry, retryParams);
        webContainer.addView(loadPanel, new FrameLayout.LayoutParams(-1, -1));
        setContentView(page);
        loadCheckout();
    }

    /**
     * Starting a new generation invalidates every callback tied to an earlier load; removing
     * loadTick before posting keeps a single watchdog chain running.
     */
    private void beginLoading() {
        loading.start(SystemClock.elapsedRealtime());
        loadError = "";
        renderLoading();
        handler.removeCallbacks(loadTick);
        handler.postDelayed(loadTick, 500L);
    }

    /**
     * READY hides the whole panel; FAILED hides the spinner and shows loadError with the retry
     * button; SLOW keeps the spinner and also offers retry.
     */
    private void renderLoading() {
        CheckoutLoadingState.Phase phase = loading.phase();
        boolean failed = phase == CheckoutLoadingState.Phase.FAILED;
        boolean slow = phase == CheckoutLoadingState.Phase.SLOW;
        loadPanel.setVisibility(phase == CheckoutLoadingState.Phase.READY
                ? View.GONE : View.VISIBLE);
        spinner.setVisibility(failed ? View.GONE : View.VISIBLE);
        retry.setVisibility(failed || slow ? View.VISIBLE : View.GONE);
        loadTitle.setText(failed ? "支付页面暂时无法打开" : slow ? "加载时间较长" : "正在加载支付页面…");
        loadMessage.setText(failed ? loadError : slow
                ? "请检查网络，或使用右上角浏览器继续。" : "正在连接，请稍候。");
    }

    /**
     * Passing the current generation means the only rejection is an already FAILED phase, so
     * repeated errors from one load are reported once; fail also accepts READY, so a required
     * error after the page is shown brings the panel back.
     */
    private void loadFailed(String message, String reason) {
        if (!loading.fail(loading.generation())) return;
        ownLoaded = false;
        loadError = message;
        handler.removeCallbacks(loadTick);
        renderLoading();
        CaptureDiagnostics.event("checkout_load_failed reason=" + reason);
        if (web != null) web.stopLoading();
    }

    /**
     * The field is cleared first, so callbacks still arriving from the old view fail their view ==
     * web checks; teardown errors are swallowed so disposal always finishes.
     */
    private void disposeWeb() {
        WebView current = web;
        web = null;
        if (current == null) return;
        webContainer.removeView(current);
        try { current.stopLoading(); } catch (RuntimeException ignore) { }
        try { current.destroy(); } catch (RuntimeException ignore) { }
    }

    // Replaces any previous WebView with a fresh one and loads the checkout page.
    private void loadCheckout() {
        // Each (re)load discards the old WebView entirely and builds a new one, which also drops
        // ownLoaded until the new page proves itself again.
        ownLoaded = false;
        beginLoading();
        disposeWeb();
        CaptureDiagnostics.event("checkout_load_start");
        try {
            web = new WebView(this);
            web.setBackgroundColor(Color.rgb(248, 245, 236));
            // Index 0 places the WebView beneath loadPanel, which stays on top until the load is
            // READY.
            webContainer.addView(web, 0, new FrameLayout.LayoutParams(-1, -1));
            PackageInfo provider = WebView.getCurrentWebViewPackage();
            CaptureDiagnostics.event("checkout_webview version="
                    + (provider == null ? "unknown" : provider.versionName));
            WebSettings settings = web.getSettings();
            // JavaScript and DOM storage are enabled for the checkout page; file and content
            // access, mixed content, script-opened windows and third-party cookies are all turned
            // off.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            web.setWebViewClient(new WebViewClient() {
                // Only main-frame navigations go through navigate; true cancels the load in the
                // WebView, false lets it proceed.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return view == web && request.isForMainFrame()
                            && navigate(request.getUrl().toString());
                }
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return view == web && navigate(url);
                }
                @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // A page start after the load was READY begins a new generation; during a load
                    // that is still pending nothing restarts, so the timeout keeps counting from
                    // the first start.
                    if (view == web && loading.phase() == CheckoutLoadingState.Phase.READY)
                        beginLoading();
                }
                @Override public void onPageCommitVisible(WebView view, String url) {
                    // The commit callback passes false and onPageFinished passes true; only the
                    // latter may fail the load when the payment elements are missing.
                    visibleContent(view, url, false);
                }
                @Override public void onPageFinished(WebView view, String url) {
                    visibleContent(view, url, true);
                }
                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The certificate error is always cancelled, so the page never proceeds past
                    // it; the failure panel is shown only for the current view.
                    handler.cancel();
                    if (view == web) loadFailed("安全连接失败，请检查手机时间或网络后重试。", "ssl");
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request,
                        WebResourceError error) {
                    if (view != web) return;
                    // && binds tighter than ||: any main-frame error fails the load, and a
                    // subresource error fails it only on an own page when
                    // CheckoutNavigation.requiredAsset accepts the resource URL.
                    if (request.isForMainFrame() || CheckoutNavigation.own(view.getUrl())
                            && CheckoutNavigation.requiredAsset(request.getUrl().toString()))
                        loadFailed("请检查网络后重试，或使用浏览器继续。",
                                "network_" + error.getErrorCode());
                }
                @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                        WebResourceResponse response) {
                    if (view != web) return;
                    if (request.isForMainFrame() || CheckoutNavigation.own(view.getUrl())
                            && CheckoutNavigation.requiredAsset(request.getUrl().toString()))
                        loadFailed("请稍后重试，或使用右上角浏览器继续。",
                                "http_" + response.getStatusCode());
                }
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    if (view == web) {
                        disposeWeb();
                        loadFailed("请重新加载，或使用右上角浏览器继续。", "renderer");
                    }
                    // Returning true keeps the app process alive after the renderer dies; the dead
                    // view has already been discarded.
                    return true;
                }
            });
            web.loadUrl(checkoutUrl);
        } catch (RuntimeException ignore) {
            // Any runtime failure while creating or configuring the WebView leaves no view behind
            // and shows the failure panel, leaving the browser button as the way forward.
            disposeWeb();
            loadFailed("手机的网页组件暂不可用，可使用右上角浏览器继续。",
                    "webview_" + ignore.getClass().getSimpleName());
        }
    }

    /**
     * Marks the load ready only for the current view, a pending load and a URL that
     * CheckoutNavigation.allowedWeb accepts: other allowed pages are ready once drawn, while the
     * own page must first pass the script check for the pay, message and plans elements.
     */
    private void visibleContent(final WebView view, String url, boolean mainFrame) {
        if (view != web || !loading.pending() || !CheckoutNavigation.allowedWeb(url)) return;
        // Captured before the asynchronous calls so that a result belonging to an earlier load can
        // be recognised and dropped.
        final long generation = loading.generation();
        if (!CheckoutNavigation.own(url)) {
            view.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                @Override public void onComplete(long completedGeneration) {
                    pageReady(view, generation, false);
                }
            });
            return;
        }
        view.evaluateJavascript(
                "Boolean(document.getElementById('pay') && document.getElementById('message')"
                        + " && document.getElementById('plans'))", result -> {
                    // The load may have been restarted or settled while the script ran, so
                    // everything is checked again.
                    if (view != web || generation != loading.generation() || !loading.pending()) return;
                    if ("true".equals(result)) {
                        view.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                            @Override public void onComplete(long completedGeneration) {
                                pageReady(view, generation, true);
                            }
                        });
                    } else if (mainFrame) {
                        loadFailed("请重新加载，或使用右上角浏览器继续。", "empty_content");
                    }
                });
    }

    private void pageReady(WebView view, long generation, boolean ownPage) {
        // ready rejects an outdated generation or a load that is no longer pending, so late
        // visual-state callbacks change nothing.
        if (view != web || !loading.ready(generation)) return;
        if (ownPage) ownLoaded = true;
        handler.removeCallbacks(loadTick);
        renderLoading();
        CaptureDiagnostics.event("checkout_page_visible");
    }

    private boolean navigate(String url) {
        // Allowed pages load inside the WebView and start a new loading generation; everything
        // below returns true and so blocks the load.
        if (CheckoutNavigation.allowedWeb(url)) {
            beginLoading();
            return false;
        }
        if (ownLoaded && CheckoutNavigation.wechat(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // 只交给微信处理；未安装时走下方 catch。
                        .setPackage("com.tencent.mm")
                        .addCategory(Intent.CATEGORY_BROWSABLE));
                // Set only after startActivity succeeds, so a failed handoff reloads the page at
                // once instead of on the next resume.
                launchedWechat = true;
            } catch (ActivityNotFoundException | SecurityException ignore) {
                CaptureDiagnostics.event("checkout_wechat_unavailable reason="
                        + ignore.getClass().getSimpleName());
                showError("未能打开微信，请确认已安装微信，或使用浏览器继续。");
                // 打开微信失败时重新加载支付页。
                loadCheckout();
            }
        } else if (url.equals("https://vendor.example/app/terms.html")
                || url.equals("https://vendor.example/app/privacy.html")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignore) { }
        } else {
            showError("已阻止非支付页面跳转，可返回重试。");
        }
        return true;
    }

    private void external() {
        try {
            // Opens the same checkout URL outside the app; the BROWSABLE category limits it to
            // handlers that accept links.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException ignore) {
            showError("无法打开浏览器，请稍后重试");
        }
    }

    private void showError(String message) {
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    private void query() {
        // Checks are made on the main thread before the background call: a token that no longer
        // matches the stored session closes the activity instead of querying.
        if (querying || finished || client == null || token == null) return;
        JSONObject session = client.session();
        if (session == null || !token.equals(session.optString("token"))) { finish(); return; }
        String uid = session.optJSONObject("user").optString("uid");
        // The payment must belong to this checkout; the same path is used to recognise an expired
        // checkout in the failure branch.
        String expectedPath = "/payments/checkouts/" + checkoutId;
        querying = true;
        network.execute(() -> {
            try {
                final JSONObject payment = MembershipAccess.queryPayment(this, client, uid, token,
                        expectedPath);
                handler.post(() -> {
                    // Cleared before the finishing check, so the flag never stays set once a
                    // result has arrived.
                    querying = false;
                    if (isFinishing() || isDestroyed()) return;
                    JSONObject current = client.session();
                    if (current == null || !token.equals(current.optString("token"))) {
                        finish();
                        return;
                    }
                    JSONObject order = payment.optJSONObject("order");
                    // Any status other than paid leaves the activity open and silent; the next
                    // poll asks again.
                    if (order != null && "paid".equals(order.optString("status"))) {
                        finished = true;
                        Toast.makeText(this, "支付成功，会员有效期已更新", Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            } catch (Exception failure) {
                handler.post(() -> {
                    querying = false;
                    if (isFinishing() || isDestroyed()) return;
                    // An expired checkout ends polling and the activity; any other failure only
                    // shows the tappable re-check message.
                    if (PendingMembershipSync.expiredCheckout(expectedPath, failure)) {
                        finished = true;
                        handler.removeCallbacks(poll);
                        Toast.makeText(this, "支付页面已失效，请返回会员页核对权益",
                                Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    showError("暂未查到结果。若已扣款请勿重复付款，点击重查。");
                });
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // 10 × 60 × 1000 gives 600000 ms, so polling runs for ten minutes after each resume.
        pollingUntil = SystemClock.elapsedRealtime() + 10L * 60L * 1000L;
        if (web != null) {
            web.onResume();
            if (launchedWechat) {
                launchedWechat = false;
                loadCheckout();
            }
        }
        handler.removeCallbacks(poll);
        // Removing before posting keeps a single poll chain, and the first query runs at once on
        // resume.
        handler.post(poll);
    }

    @Override protected void onPause() {
        // Clearing resumed also turns any poll run that is already queued into a no-op.
        resumed = false;
        handler.removeCallbacks(poll);
        if (web != null) web.onPause();
        super.onPause();
    }

    /**
     * Back closes the checkout directly instead of going back through the WebView history.
     */
    @Override public void onBackPressed() { finish(); }

    @Override protected void onDestroy() {
        // Drops queued poll, loadTick and result runnables; results posted after this still find
        // isDestroyed true and return.
        handler.removeCallbacksAndMessages(null);
        network.shutdownNow();
        disposeWeb();
        super.onDestroy();
    }
}
