/*
 * Shows the sound website in a full-screen dialog WebView sized for a car screen and turns a sound
 * downloaded there into a SoundItem for ResultListener. show2 builds the views, checks whether the
 * WebView can run the site's script natively (if not, a WebCompiler intercepts requests), loads
 * the page and starts a 700 ms poll. Each page start bumps pageGeneration and arms a load timeout.
 * The poll reports rendered content, auth results and captured downloads. Blob sounds are read
 * back in base64 slices, other trusted downloads are fetched on one worker thread, and both pass
 * through DriveSoundChecker.
 */
package com.lanvevio.jiplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds one browsing session: show2 opens it and destroy ends it for good, because destroyed is
 * never reset and the executor cannot restart. UI fields are used on the main looper. destroyed
 * and compatEngine are volatile because the worker thread and WebView's request-interception
 * thread read them.
 */
final class SoundBrowser {
    /**
     * Window in which an HTTP auth error with the same path and status as the last page-reported
     * result is dropped, so one failure is not announced twice.
     */
    private static final long AUTH_DEDUPE_MS = 5_000L;
    /**
     * CAPTURE_SCRIPT intercepts only anchors whose href starts with this prefix. The prefix is
     * pasted into the script text as a quoted literal.
     */
    private static final String BLOB_PREFIX = "blob:https://carlocksound.com/";
    /**
     * Delay before an HTTP-level login error is shown. With POLL_INTERVAL_MS at 700, at least two
     * polls can deliver the page's own, more detailed auth result first.
     */
    private static final int LOGIN_NOTICE_DELAY_MS = 1_500;
    private static final int POLL_INTERVAL_MS = 700;
    // Remembers blob downloads and reads the chosen one into window.__jiSound as base64
    static final String CAPTURE_SCRIPT =
            "(function(){"
          + "if(window.__jiCapture)return;"
          + "var blobs=new Map();"
          + "window.__jiSound={state:'idle'};"
          + "var create=URL.createObjectURL;"
          + "URL.createObjectURL=function(b){"
          + "var u=create.call(URL,b);"
          + "if(b instanceof Blob&&b.size<=12582912){"
          + "blobs.set(u,b);"
          + "if(blobs.size>8)blobs.delete(blobs.keys().next().value)"
          + "}"
          + "return u"
          + "};"
          + "window.__jiCapture=function(u,n){"
          + "if(__jiSound.state==='reading'||__jiSound.state==='ready')return;"
          + "__jiSound={state:'reading',name:n||'音效',page:location.href};"
          + "Promise.resolve(blobs.get(u)||fetch(u).then(function(r){return r.blob()}))"
          + ".then(function(b){"
          + "if(b.size>12582912)throw Error('音效不能超过12 MB');"
          + "var r=new FileReader();"
          + "r.onload=function(){"
          + "__jiSound.data=String(r.result).split(',')[1];"
          + "__jiSound.state='ready';"
          + "blobs.delete(u)"
          + "};"
          + "r.onerror=function(){__jiSound.state='error';__jiSound.error='音效读取失败'};"
          + "r.readAsDataURL(b)"
          + "}).catch(function(){"
          + "__jiSound.state='error';__jiSound.error='下载失败，请重新选择音效'"
          + "})"
          + "};"
          + "var click=HTMLAnchorElement.prototype.click;"
          + "HTMLAnchorElement.prototype.click=function(){"
          + "if(this.href.indexOf('" + BLOB_PREFIX + "')===0&&this.hasAttribute('download')){"
          + "__jiCapture(this.href,this.download);"
          + "return"
          + "}"
          + "return click.call(this)"
          + "};"
          + "document.addEventListener('click',function(e){"
          + "var a=e.target.closest&&e.target.closest('a[download]');"
          + "if(a&&a.href.indexOf('" + BLOB_PREFIX + "')===0){"
          + "e.preventDefault();"
          + "__jiCapture(a.href,a.download)"
          + "}"
          + "},true)"
          + "})()";
    // Enlarges the site for the car screen; falls back to margins where flex gap is unsupported
    static final String LAYOUT_SCRIPT =
            "(function(){"
          + "if(document.getElementById('ji-vehicle-layout'))return;"
          + "var f=document.createElement('div');"
          + "f.style.cssText='position:absolute;visibility:hidden;display:flex;"
          + "flex-direction:column;row-gap:1px';"
          + "for(var i=0;i<2;i++){var c=document.createElement('div');"
          + "c.style.height='1px';f.appendChild(c)}"
          + "document.body.appendChild(f);"
          + "if(f.children[1].getBoundingClientRect().top-"
          + "f.children[0].getBoundingClientRect().bottom<.5)"
          + "document.documentElement.classList.add('ji-no-flex-gap');"
          + "f.remove();"
          + "var s=document.createElement('style');"
          + "s.id='ji-vehicle-layout';"
          + "s.textContent="
          + JSONObject.quote(
                "html{font-size:var(--ji-root,24px)!important;"
              + "--el-font-size-base:var(--ji-body,21px)!important;"
              + "--el-font-size-small:var(--ji-small,21px)!important;"
              + "--el-font-size-extra-small:var(--ji-small,21px)!important;"
              + "--el-font-size-medium:var(--ji-body,21px)!important;"
              + "--el-font-size-large:var(--ji-large,21px)!important;"
              + "--el-component-size:var(--ji-target,48px)!important;"
              + "--el-component-size-small:var(--ji-target,48px)!important;"
              + "--el-component-size-large:56px!important}"
              + "#app main{width:100%;min-width:0;box-sizing:border-box}"
              + "#app "
              + "button,#app [role=button],#app .el-tabs__item,#app .el-pager li{"
              + "min-height:var(--ji-target,48px)!important;min-width:48px;"
              + "box-sizing:border-box}"
              + "#app .el-input__wrapper,#app .el-select__wrapper{"
              + "min-height:var(--ji-target,48px)!important;"
              + "box-sizing:border-box}#app .el-select{min-width:8rem;max-width:100%}"
              + "#app .el-input__inner{font-size:var(--ji-body,21px)!important}"
              + "#app .el-button,#app .el-tabs__item,#app .el-form-item__label,"
              + "#app .el-select__placeholder{font-size:var(--ji-body,21px)!important}"
              + "#app .el-tag{font-size:var(--ji-small,18px)!important;"
              + "min-height:var(--ji-tag,30px);height:auto;line-height:1.4}"
              + "#app .el-tag[class*=cursor-pointer]{"
              + "min-height:var(--ji-target,48px);padding:6px 10px}"
              + "#app header a,#app nav a{min-height:48px;display:inline-flex;"
              + "align-items:center}"
              + ".ji-no-flex-gap #app .flex.items-center.gap-1:not(.flex-col)>*+*{"
              + "margin-left:.25rem!important}"
              + ".ji-no-flex-gap #app .flex.items-center.gap-2:not(.flex-col)>*+*{"
              + "margin-left:.5rem!important}"
              + ".ji-no-flex-gap #app .flex.items-center.gap-3:not(.flex-col)>*+*{"
              + "margin-left:.75rem!important}"
              + ".ji-no-flex-gap #app .flex.items-center.gap-4:not(.flex-col)>*+*{"
              + "margin-left:1rem!important}"
              + ".ji-no-flex-gap #app .flex.items-center.gap-6:not(.flex-col)>*+*{"
              + "margin-left:1.5rem!important}"
              + ".ji-no-flex-gap #app .flex.flex-wrap.gap-2>*{"
              + "margin:0 .5rem .5rem 0!important}"
              + ".ji-no-flex-gap #app .flex.gap-6>aside{margin-right:1.5rem!important}"
              + "#app [class~=\"mx-auto\"][class*=\"max-w-\"]{max-width:none!important;"
              + "width:auto!important;margin-left:0!important;margin-right:0!important;"
              + "box-sizing:border-box}"
              + "#app [class~=\"min-h-[80vh]\"]{min-height:0!important;"
              + "align-items:flex-start!important;padding:24px!important}"
              + "#app [class~=\"min-h-[80vh]\"]>[class~=\"max-w-md\"]{"
              + "max-width:none!important;width:100%!important}"
          )
          + ";document.head.appendChild(s)"
          + "})();";
    // Records the result of the site's login and session requests in window.__jiAuthResult
    static final String AUTH_WATCH_SCRIPT =
            "(function(){"
          + "if(window.__jiAuthWatch)return;"
          + "window.__jiAuthWatch=true;"
          + "try{"
          + "var old=JSON.parse(sessionStorage.getItem('__jiAuthResult'));"
          + "if(old&&Date.now()-old.time<300000)window.__jiAuthResult=old"
          + "}catch(e){}"
          + "function path(u){try{var v=new URL(typeof u==='string'?u:u.url,location.href);"
          + "return v.origin===location.origin&&(v.pathname==='/api/auth/login'||"
          + "v.pathname==='/api/auth/me')?v.pathname:null}catch(e){return null}}"
          + "function record(p,s,m,c){if(!p)return;var r={path:p,status:s,time:Date.now()};"
          + "if(p==='/api/auth/login'&&s>=400){"
          + "if(typeof m==='string')r.message=m.slice(0,160);"
          + "if(typeof c==='string'&&/^[A-Z0-9_]{1,64}$/.test(c))r.reason=c}"
          + "window.__jiAuthResult=r;try{sessionStorage.setItem("
          + "'__jiAuthResult',JSON.stringify(r))}catch(e){}}"
          + "var open=XMLHttpRequest.prototype.open;"
          + "XMLHttpRequest.prototype.open=function(){"
          + "var p=path(arguments[1]),x=this;"
          + "if(p)this.addEventListener('loadend',function(){"
          + "var m,c;try{"
          + "if(p==='/api/auth/login'&&x.status>=400){"
          + "var b=x.responseType==='json'?x.response:"
          + "((x.responseText||'').length<=4096?JSON.parse(x.responseText):null),"
          + "e=b&&b.error&&typeof b.error==='object'?b.error:b;"
          + "if(e){"
          + "if(typeof e.message==='string')m=e.message;"
          + "if(typeof e.code==='string')c=e.code}}"
          + "}catch(e){}"
          + "record(p,x.status,m,c)"
          + "},{once:true});"
          + "return open.apply(this,arguments)};"
          + "var fetch=window.fetch;"
          + "if(fetch)window.fetch=function(){var p=path(arguments[0]);"
          + "return fetch.apply(this,arguments).then(function(r){record(p,r.status);"
          + "return r},function(e){record(p,0);throw e})}"
          + "})();";

    private final MainActivity activity;
    private final ResultListener listener;
    /**
     * Turns raw downloaded bytes into a SoundItem. importSound is only called from the worker
     * thread, through deliverBytes.
     */
    private final DriveSoundChecker converter;
    /**
     * Main-looper handler for the poll, the load timeout, delayed login notices and results posted
     * back from the worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so at most one network fetch or base64 decode runs at a time. destroy uses
     * shutdownNow, which interrupts a running task, and deliverBytes checks for that interrupt.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True from preparePage until the poll confirms visible content, or until showError with
     * preventDuplicate clears it. While true, script and static-asset errors are reported and the
     * timeout can fire.
     */
    private boolean awaitingPage;
    /**
     * Last trusted URL seen. Reload and the external-browser button use it, and it starts at the
     * site root.
     */
    private String currentUrl = CarlockUrls.siteUrl();
    /**
     * Blocks overlapping downloads and pauses poll queries. It is set when a fetch or chunked read
     * starts and cleared by onPageStarted, showDownloadError, onSoundConverted, or a stale
     * generation in the chunk reader.
     */
    private boolean downloading;
    private volatile boolean destroyed;
    private Dialog dialog;
    private Dialog loginDialog;
    /**
     * Page zoom in percent, kept in 25-point steps from 100 to 200 and stored under page_scale in
     * the sound_browser preferences.
     */
    private int pageScale;
    private TextView scaleLabel;
    /**
     * Non-null while the latest known login attempt has failed. onPageFinished shows it in place
     * of the normal status text.
     */
    private String loginError;
    /**
     * Date.now timestamp of the newest page auth result already handled. Results with an equal or
     * older time are ignored.
     */
    private long lastAuthTime;
    /**
     * Together with the next two fields, records the path, status and elapsedRealtime of the last
     * page-reported auth result, so isDuplicateAuthError can match later HTTP errors against it.
     */
    private String lastAuthPath;
    private int lastAuthStatus;
    private long lastAuthElapsed;
    /**
     * Set when a login error needs its dialog. showLoginPrompt clears it once the dialog can
     * actually be shown, for example after a pause ends.
     */
    private boolean loginPromptPending;
    private boolean paused;
    /**
     * Message of the error currently shown for this page load. While set, scheduleTimeout arms
     * nothing. preparePage clears it.
     */
    private String pendingError;
    /**
     * Incremented on every onPageStarted. Asynchronous callbacks capture it and give up if it has
     * changed, so results from an earlier document are never applied to a newer one.
     */
    private int pageGeneration;
    private TextView statusText;
    private AudioLoadingView toolbar;
    private final DiagnosticsLogger logger;
    private FrameLayout webContainer;
    private WebView webView;
    /**
     * Non-null only when the capability probe failed. shouldInterceptRequest reads it on WebView's
     * request thread.
     */
    private volatile WebCompiler compatEngine;
    /**
     * Set by a failed capability probe or by any console message containing SyntaxError. It also
     * selects the longer loading message in preparePage.
     */
    private boolean compatMode;
    /**
     * Set by onCompatTimeout and cleared by onPageStarted. While set, onPageFinished repeats the
     * compat error instead of showing the normal status text.
     */
    private boolean compatStalled;
    private Runnable timeoutTask;
    /**
     * Self-rescheduling poll started by show2 and resumeWebView. A return before the final
     * postDelayed ends the loop, which happens when destroyed, paused or without a WebView.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (destroyed || paused || webView == null) {
                return;
            }
            // Queries the page only when no download is in progress and the WebView is on a
            // trusted URL. Otherwise it just reposts itself.
            if (!downloading && CarlockUrls.isTrustedUrl(webView.getUrl())) {
                int generation = pageGeneration;
                // Returns a JSON string with the capture state, the base64 length rather than the
                // data itself, any auth result, whether #app's main area has nonzero height and
                // visible text, and the document's location.
                String script =
                        "(function(){"
                        + "var b=window.__jiSound||{},"
                        + "app=document.getElementById('app'),"
                        + "p=app&&(app.querySelector('main')||app),"
                        + "ready=!!(p&&p.getBoundingClientRect().height>0&&(p.innerText||'').trim());"
                        + "return JSON.stringify({state:b.state,name:b.name,"
                        + "page:b.page,length:(b.data||'').length,error:b.error,"
                        + "auth:window.__jiAuthResult||null,"
                        + "pageReady:ready,nav:location.href})"
                        + "})()";
                webView.evaluateJavascript(script, result -> {
                    // The callback arrives later, so it checks again whether the page changed or a
                    // download started in the meantime.
                    if (destroyed || generation != pageGeneration || downloading) {
                        return;
                    }
                    try {
                        // evaluateJavascript delivers the JSON encoding of the returned string, so
                        // parseJsonPayload decodes twice. It returns null when the page gave back
                        // anything other than a string.
                        JSONObject state = parseJsonPayload(result);
                        if (state == null) {
                            return;
                        }
                        JSONObject auth = state.optJSONObject("auth");
                        handleAuthResult(auth);
                        // Comparing nav with getUrl ignores readiness reported by a document whose
                        // URL no longer matches the WebView.
                        if (awaitingPage && state.optBoolean("pageReady")
                                && state.optString("nav").equals(webView.getUrl())) {
                            // Injects the scripts before declaring the page ready. The completion
                            // re-checks generation and awaitingPage because injection is
                            // asynchronous and can overlap a new navigation.
                            injectScripts(() -> {
                                if (destroyed || generation != pageGeneration
                                        || !awaitingPage) {
                                    return;
                                }
                                // Clearing awaitingPage stops asset and script errors from being
                                // reported for this page and disarms the timeout.
                                awaitingPage = false;
                                boolean preserveError = pendingError != null;
                                pendingError = null;
                                cancelTimeout();
                                toolbar.hide();
                                if (preserveError) {
                                    statusText.setText(loginError != null ? loginError
                                            : "CarLockSound · 搜索、试听，点下载后可选择用途"
                                            + (compatEngine == null ? ""
                                            : " · 兼容模式"));
                                }
                                // Logs whether the page became ready natively or through the
                                // compat engine.
                                logger.log("ready", "mode=" + (compatEngine == null
                                        ? "native" : "compat"));
                            });
                        }
                        // Resets the page state to idle after showing the error. __jiCapture
                        // refuses new captures while the state is reading or ready, and this reset
                        // lets the user pick again.
                        if ("error".equals(state.optString("state"))) {
                            statusText.setText(state.optString("error", "下载失败，请重试"));
                            webView.evaluateJavascript(
                                    "if(window.__jiSound)__jiSound.state='idle'", null);
                        }
                        if ("ready".equals(state.optString("state"))) {
                            // Uses getInt, so a missing length throws and lands in the catch
                            // below.
                            int length = state.getInt("length");
                            // The length must be 1 to 16777224 characters. For example, a
                            // 12582912-byte sound encodes to 16777216 base64 characters and
                            // passes. A length of 0 or anything larger clears the page data first.
                            if (length < 1 || length > 16777224) {
                                webView.evaluateJavascript("if(window.__jiSound){__jiSound.state='idle';"
                                        + "__jiSound.data=''}", null);
                                // The catch below turns this into showDownloadError, which also
                                // clears downloading.
                                throw new IOException("音效不能超过 12 MB");
                            }
                            // downloading is set before the first slice request, so the poll stops
                            // querying while slices are read.
                            downloading = true;
                            statusText.setText("正在保存音效…");
                            // Starts at offset 0 with a builder sized to the full base64 length,
                            // so appending does not reallocate.
                            requestSoundChunk(generation, state.optString("name"),
                                    state.optString("page"), length, 0, new StringBuilder(length));
                        }
                    } catch (Exception ignored) {
                        showDownloadError("下载内容无效，请重新选择音效");
                    }
                });
            }
            // Reposted on every pass that gets this far, including untrusted pages and running
            // downloads.
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /**
     * Receives the converted sound on the main thread, in onSoundConverted, right after the
     * browser dialog is dismissed.
     */
    interface ResultListener {
        void deliver(DriveSoundChecker.SoundItem sound);
    }

    /**
     * Only creates the helpers. No views or WebView exist until show2 runs.
     */
    SoundBrowser(MainActivity activity, ResultListener listener) {
        this.activity = activity;
        this.listener = listener;
        converter = new DriveSoundChecker(activity);
        logger = new DiagnosticsLogger(activity);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void show2(String url) {
        // Untrusted URLs are ignored silently, with no dialog and no error.
        if (!CarlockUrls.isTrustedUrl(url)) return;
        currentUrl = url;
        dialog = new Dialog(activity, R.style.StartXFullPage);
        LinearLayout content = ViewFactory.createColumn(activity);
        content.setBackgroundColor(ViewFactory.themedContext(activity)
                .getResources().getColor(R.color.bg));
        LinearLayout tools = new LinearLayout(ViewFactory.themedContext(activity));
        tools.setGravity(Gravity.CENTER_VERTICAL);
        View back = ViewFactory.createButton(activity, "返回", false);
        View home = ViewFactory.createButton(activity, "网站首页", false);
        View close = ViewFactory.createButton(activity, "关闭网页", false);
        View browser = ViewFactory.createButton(activity, "其他浏览器", false);
        // A stored value below 100, above 200 or not a multiple of 25 falls back to the
        // screen-based default. For example, a stored 130 is replaced.
        pageScale = activity.getSharedPreferences("sound_browser", Context.MODE_PRIVATE).getInt("page_scale", defaultPageScale());
        if (pageScale < 100 || pageScale > 200 || pageScale % 25 != 0) pageScale = defaultPageScale();
        scaleLabel = ViewFactory.createButton(activity, "缩放 " + pageScale + "%", false);
        scaleLabel.setOnClickListener(view -> showScalePicker(view));
        // The scale button comes first, then back, home, external browser and close. Each gets
        // weight 1 and width 0, so all share the row equally.
        tools.addView(scaleLabel, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tools.addView(back, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tools.addView(home, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tools.addView(browser, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tools.addView(close, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(tools);
        statusText = ViewFactory.createSecondaryText(activity,
                "CarLockSound · 下载需登录网站账号；试听在车内播放");
        content.addView(statusText);
        // The WebView's background is painted white while the page loads.
        webView = new WebView(activity);
        webView.setBackgroundColor(Color.WHITE);
        logger.logWebViewEngine(webView);
        // These settings keep the WebView to web content only. JavaScript and DOM storage stay on
        // because the site and the injected scripts need them.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Third-party cookies are refused, so only the site's own cookies travel with requests.
        // onDownloadStart reuses those cookies for native downloads.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(
                    ConsoleMessage message) {
                // Returning true suppresses WebView's default console logging, even after destroy.
                if (destroyed) {
                    return true;
                }
                // Only SyntaxError, TypeError and ReferenceError during the initial load count as
                // a page failure. Other error levels and kinds are only logged.
                if (message.messageLevel()
                        == ConsoleMessage.MessageLevel.ERROR) {
                    logger.logConsoleMessage("script-error", message);
                    String kind = DiagnosticsLogger.classifyError(message.message());
                    if (awaitingPage && (kind.equals("SyntaxError")
                            || kind.equals("TypeError") || kind.equals("ReferenceError")))
                        showError("网页内容未能正常运行，可能存在兼容问题。请重新加载；若仍失败，请上传日志。", false);
                }
                // Matches any console level. With an engine running, the message is treated as a
                // compat timeout. Without one, the user is told the page may be incompatible.
                if (message.message().contains("SyntaxError")) {
                    compatMode = true;
                    if (compatEngine != null) onCompatTimeout();
                    else onCompatIncompatible();
                }
                return true;
            }

            // Every permission request, such as camera or microphone, is refused.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.deny();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Both overloads share shouldBlockUrl. Returning true cancels the navigation and keeps
            // the current page.
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                return shouldBlockUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldBlockUrl(url);
            }

            @Override
            public void doUpdateVisitedHistory(
                    WebView view, String url, boolean isReload) {
                // Keeps currentUrl in step with in-page history changes, which do not trigger
                // onPageStarted.
                if (CarlockUrls.isTrustedUrl(url)) currentUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Ignores finishes for untrusted pages and for URLs the WebView has already moved
                // away from.
                if (destroyed || !CarlockUrls.isTrustedUrl(url)
                        || !url.equals(view.getUrl())) return;
                // Injects here as well as when the poll reports readiness, so the capture and auth
                // hooks exist as early as possible. Each script guards against being installed
                // twice.
                injectScripts(null);
                // Status priority: page-load error, then login error, then stalled compat engine,
                // then compat mode without an engine, then the normal hint.
                if (pendingError != null)
                    statusText.setText(pendingError);
                else if (loginError != null)
                    statusText.setText(loginError);
                else if (compatStalled)
                    onCompatTimeout();
                else if (compatMode && compatEngine == null)
                    onCompatIncompatible();
                else
                    statusText.setText("CarLockSound · 搜索、试听，点下载后可选择用途"
                            + (compatEngine == null ? "" : " · 兼容模式"));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every URL, trusted or not. It invalidates pending slice reads and poll
                // callbacks from the previous document and drops any running capture.
                pageGeneration++;
                downloading = false;
                compatStalled = false;
                if (CarlockUrls.isTrustedUrl(url)) {
                    // preparePage re-arms the loading overlay and timeout only for site pages.
                    currentUrl = url; logger.logResourceCode("navigation", url, 0); preparePage();
                }
            }

            @Override
            public void onReceivedError(WebView view,
                    WebResourceRequest request, WebResourceError error) {
                if (destroyed) return;
                String requestUrl = request.getUrl().toString();
                logger.logResourceCode("network-error", requestUrl, error.getErrorCode());
                // A main-frame failure on the shown URL passes true to showError, which clears
                // awaitingPage so the later timeout and asset errors stay quiet.
                if (request.isForMainFrame() && requestUrl.equals(view.getUrl()))
                    showError("网页暂时打不开，请检查网络后重试；也可返回音效中心使用已下载内容。", true);
                else if (awaitingPage && DiagnosticsLogger.isStaticAssetUrl(requestUrl))
                    showError("网页所需内容未能加载，请重新加载；若仍失败，请上传日志。", false);
            }

            @Override
            public void onReceivedHttpError(WebView view,
                    WebResourceRequest request, WebResourceResponse response) {
                // Ignores HTTP errors from any host other than the trusted site.
                if (destroyed || !CarlockUrls.isTrustedUrl(request.getUrl()
                        .toString())) return;
                String path = request.getUrl().getPath();
                int status = response.getStatusCode();
                logger.logResourceCode("http-error", request.getUrl().toString(), status);
                // Main-frame errors end the load. Static-asset errors only count while the page is
                // still loading.
                if (request.isForMainFrame() && request.getUrl().toString().equals(view.getUrl()))
                    showError("网站暂时无法打开（" + status + "），请稍后重试。", true);
                else if (awaitingPage && DiagnosticsLogger.isStaticAssetUrl(request.getUrl().toString())) {
                    // A 502 on an asset while the compat engine has failed is reported as a compat
                    // stall rather than as a site error.
                    if (status == 502 && compatEngine != null && compatEngine.isFailed()) onCompatTimeout();
                    else showError("网页所需内容加载失败（" + status + "）。请重新加载；若仍失败，请上传日志。", false);
                }
                // Login and session failures are only scheduled. The page's own auth report may
                // replace them within LOGIN_NOTICE_DELAY_MS.
                if ("/api/auth/login".equals(path))
                    scheduleLoginError(path, status, status == 401
                            ? "网站未接受这次登录，尚未登录成功（401）"
                            : "网站登录暂未成功，请稍后重试（" + status + "）");
                else if ("/api/auth/me".equals(path)
                        && (status == 401 || status == 403))
                    scheduleLoginError(path, status,
                            "网站登录状态已失效，请重新登录（" + status + "）");
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // The connection is cancelled before the destroyed check, so a certificate error
                // never lets the load continue.
                handler.cancel();
                if (destroyed) return;
                logger.logResourceCode("ssl-error", error.getUrl(), error.getPrimaryError());
                statusText.setText("网站证书校验失败，连接已停止");
                // A certificate failure on the shown URL ends the page load. On a static asset it
                // is only reported while loading.
                if (error.getUrl().equals(view.getUrl()))
                    showError("网站证书校验失败，连接已停止。请稍后重试。", true);
                else if (awaitingPage && DiagnosticsLogger.isStaticAssetUrl(error.getUrl()))
                    showError("网页资源证书校验失败，连接已停止。请稍后重试。", false);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Copies the volatile field once, so a concurrent shutdown that sets it to null
                // cannot cause a null dereference here.
                WebCompiler engine = compatEngine;
                return engine == null ? null : engine.interceptRequest(request);
            }
        });
        webView.setDownloadListener((downloadUrl, userAgent, disposition, mime, length) -> onDownloadStart(downloadUrl, userAgent, disposition, mime, length));
        browser.setOnClickListener(view -> openInBrowser(view));
        webContainer = new FrameLayout(activity);
        webContainer.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The overlay's two actions are reload, which goes through loadUrlInPage and may replace a
        // failed engine, and closing the dialog.
        toolbar = new AudioLoadingView(activity, this::reloadCurrent, this::dismissDialog);
        webContainer.addView(toolbar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 gives the WebView area whatever space the toolbar and status line
        // leave.
        content.addView(webContainer, new LinearLayout.LayoutParams(-1, 0, 1f));
        dialog.setContentView(content);
        back.setOnClickListener(view -> goBackOrDismiss(view));
        home.setOnClickListener(view -> goHome(view));
        close.setOnClickListener(view -> onCloseClicked(view));
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> onBackKey(dialogInterface, keyCode, event));
        // Every way of closing the dialog ends in destroy through this listener.
        dialog.setOnDismissListener(dialogInterface -> onDismiss(dialogInterface));
        dialog.show();
        // setLayout runs after show so the full-screen size applies to the created window.
        dialog.getWindow().setLayout(-1, -1);
        statusText.setText("正在打开音效网站…");
        // Arms the overlay and timeout now. The actual loadUrl waits in onCapabilityChecked, so
        // the compat engine is in place before the first request.
        preparePage();
        // Checks whether this WebView runs modern page code natively; otherwise the compat engine is used
        webView.evaluateJavascript("(function(){try{"
                + "new Function('let a=0;a ||= 1;class A{static{}};return a');"
                + "return !!(Array.prototype.at&&window.CSSLayerBlockRule"
                + "&&CSS.supports('color','oklch(50% 0.1 0)'))}"
                + "catch(e){return false}})()", s -> onCapabilityChecked(url, s));
        // The poll starts at once but does nothing until the WebView reports a trusted URL.
        handler.post(pollTask);
    }

    private void onDismiss(DialogInterface dialogInterface) { destroy(); }

    /**
     * s is the JSON result of the probe. Anything other than the literal true, including null or
     * false, selects compat mode.
     */
    private void onCapabilityChecked(String url, String s) {
        if (destroyed) return;
        compatMode = !"true".equals(s);
        logger.log("capability", "mode=" + (compatMode ? "compat" : "native"));
        if (compatMode) {
            // The engine is created before loadUrl so that interceptRequest handles the very first
            // request.
            compatEngine = createCompatEngine();
            statusText.setText("正在兼容加载音效网站，首次打开请稍候…");
            toolbar.showLoading("首次打开需要准备网页，请稍候…");
        }
        webView.loadUrl(url);
    }

    private void showDownloadFailed() { showDownloadError("下载失败，请在网站登录后重试"); }

    /**
     * Runs on the worker thread. Any failure, including a failed import, is posted back as the
     * generic login-and-retry message.
     */
    private void fetchAndDeliver(String url, String userAgent, String cookies, String fileName, String page) {
        try {
            deliverBytes(downloadBytes(url, userAgent, cookies), fileName, page);
        } catch (Exception e) {
            handler.post(() -> showDownloadFailed());
        }
    }

    private void deliverBytes(byte[] data, String fileName, String page) throws Exception {
        // Drops the result if destroy interrupted the worker or marked the session destroyed.
        // Nothing is posted then.
        if (Thread.currentThread().isInterrupted() || destroyed) return;
        DriveSoundChecker.SoundItem sound = converter.importSound(data, fileName, page);
        handler.post(() -> onSoundConverted(sound));
    }

    private void onDownloadStart(String url, String userAgent, String disposition, String mime, long length) {
        // Ignored while another download runs, so a double tap starts only one.
        if (destroyed || downloading) return;
        // Blob URLs cannot be fetched natively. They are handed to the page's __jiCapture, which
        // the poll then reads back in slices.
        if (CarlockUrls.isBlobSoundUrl(url)) {
            webView.evaluateJavascript("if(window.__jiCapture)__jiCapture("
                    + JSONObject.quote(url) + ",'音效')", null);
            return;
        }
        if (!CarlockUrls.isTrustedUrl(url)) {
            showDownloadError("该下载来源暂不支持，请从网站下载到本地后导入");
            return;
        }
        // Only a declared size above 12 MB is rejected here. downloadBytes checks the header and
        // the bytes read again.
        if (length > 12582912L) {
            showDownloadError("音效不能超过 12 MB");
            return;
        }
        // WebView must be queried on the main thread, so the page, file name and cookies are
        // gathered here before the background fetch.
        String page = CarlockUrls.normalizeSoundUrl(webView.getUrl());
        String name = URLUtil.guessFileName(url, disposition, mime);
        String cookies = CookieManager.getInstance().getCookie(url);
        downloading = true;
        statusText.setText("正在下载音效…");
        executor.execute(() -> fetchAndDeliver(url, userAgent, cookies, name, page));
    }

    private void openInBrowser(View view) {
        try {
            // Pauses first so media and the poll stop while another app is in front. It resumes
            // here only if no browser could be opened.
            pauseWebView();
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(currentUrl)));
            Toast.makeText(activity, "下载后回到音效中心，选择导入本地音效", Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            // With no browser installed, the URL goes to the clipboard instead.
            ClipboardManager clipboard = (ClipboardManager) activity
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("音效网站", currentUrl));
            Toast.makeText(activity, "本机没有可用浏览器，网址已复制；也可在手机上下载后导入",
                    Toast.LENGTH_LONG).show();
            resumeWebView();
        }
    }

    private void reloadCurrent() { loadUrlInPage(currentUrl); }

    private void dismissDialog() { dialog.dismiss(); }

    /**
     * Steps back in page history. With none left, the browser closes.
     */
    private void goBackOrDismiss(View view) {
        if (webView.canGoBack()) webView.goBack();
        else dialog.dismiss();
    }

    private void goHome(View view) { loadUrlInPage(CarlockUrls.siteUrl()); }

    /**
     * Clearing loginError first means the next failure sets it anew and prompts again.
     */
    private void redoLogin() {
        if (destroyed) return;
        loginError = null;
        webView.loadUrl(CarlockUrls.siteUrl() + "login");
    }

    private boolean shouldBlockUrl(String url) {
        // Only site URLs and blob sound URLs may load in the WebView. Anything else is cancelled
        // with a status hint.
        if (CarlockUrls.isTrustedUrl(url) || CarlockUrls.isBlobSoundUrl(url)) return false;
        statusText.setText("此链接不属于音效网站，请返回继续选择音效");
        return true;
    }

    /**
     * preventDuplicate clears awaitingPage, so later asset errors and timeouts for this page add
     * no second message.
     */
    private void showError(String message, boolean preventDuplicate) {
        if (destroyed) return; cancelTimeout();
        if (preventDuplicate) awaitingPage = false;
        pendingError = message; statusText.setText(message); toolbar.showError(message);
    }

    private void loadUrlInPage(String url) {
        if (destroyed) return;
        // A failed compat engine is replaced before retrying
        if (compatEngine != null && compatEngine.isFailed()) {
            compatEngine.shutdown();
            compatEngine = createCompatEngine();
            logger.log("compiler-retry", "");
        }
        preparePage();
        webView.loadUrl(url);
    }

    void pauseWebView() {
        // Stops the poll and timeout and sets paused, so a poll or timeout already queued returns
        // without acting.
        paused = true; handler.removeCallbacks(pollTask); cancelTimeout();
        if (webView != null) {
            webView.onPause();
            // Pauses any playing audio or video in the page.
            webView.evaluateJavascript("document.querySelectorAll('audio,video').forEach(function(m){m.pause()})", null);
        }
    }

    void resumeWebView() {
        if (destroyed) return; paused = false;
        // Removing pending poll callbacks before posting keeps exactly one poll loop running.
        if (webView != null) webView.onResume(); handler.removeCallbacks(pollTask);
        // Re-arms the timeout if the page is still loading and shows any login prompt deferred
        // while paused.
        handler.post(pollTask); scheduleTimeout(); showLoginPrompt();
    }
    void destroy() {
        // Safe to call twice. Removing every handler callback also cancels delayed login notices
        // and timeouts.
        if (destroyed) return; destroyed = true; handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        if (loginDialog != null) { loginDialog.dismiss(); loginDialog = null; }
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (compatEngine != null) { compatEngine.shutdown(); compatEngine = null; }
        // The WebView is stopped, paused and destroyed after the engine is shut down. Callbacks
        // that check for null afterwards then do nothing.
        if (webView != null) { webView.stopLoading(); webView.onPause(); webView.destroy(); webView = null; }
        toolbar = null;
    }
    /**
     * Only consumes the key-up of back when there is history. Without history, or for other keys,
     * the dialog's own handling runs and back closes it.
     */
    private boolean onBackKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) { if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) { webView.goBack(); return true; } return false; }
    private void onCloseClicked(View view) { dialog.dismiss(); }
    /**
     * Offers five options in order, so the chosen index maps to 100 plus 25 per step.
     */
    private void showScalePicker(View view) { ViewFactory.showChoiceDialog(activity, "网页缩放", "立即预览并记住选择；不改变车机系统缩放", new String[]{"100%","125%","150%","175%","200%"}, (dialogInterface, index) -> onScaleChosen(dialogInterface, index)); }
    /**
     * Index 2 gives 100 + 2 × 25 = 150. The clamped value is stored, so the next show2 starts at
     * 150%.
     */
    private void onScaleChosen(DialogInterface dialogInterface, int index) { applyPageScale(100+index*25); activity.getSharedPreferences("sound_browser",Context.MODE_PRIVATE).edit().putInt("page_scale",pageScale).apply(); }
    /**
     * Clamps to 100–200, updates the label and pushes new CSS variables into the current page
     * without reloading.
     */
    private void applyPageScale(int percent) { pageScale=Math.max(100,Math.min(200,percent)); if(scaleLabel!=null) scaleLabel.setText("缩放 "+pageScale+"%"); if(webView!=null) webView.evaluateJavascript(buildScaleScript(pageScale),null); }
    /**
     * Clamps, then scales base sizes. At 150%: root 24.0px, body 21.0px, small 18.0px, large
     * 27.0px, target max(48, 48) = 48.0px, tag max(24, 30) = 30.0px. These match most fallbacks in
     * LAYOUT_SCRIPT.
     */
    static String buildScaleScript(int percent){ int p=Math.max(100,Math.min(200,percent)); float s=p/100f; return "(function(){var s=document.documentElement.style;"
        +"s.setProperty('--ji-root','"+(16*s)+"px');"
        +"s.setProperty('--ji-body','"+(14*s)+"px');"
        +"s.setProperty('--ji-small','"+(12*s)+"px');"
        +"s.setProperty('--ji-large','"+(18*s)+"px');"
        +"s.setProperty('--ji-target','"+Math.max(48f,32f*s)+"px');"
        +"s.setProperty('--ji-tag','"+Math.max(24f,20f*s)+"px');})()"; }
    /**
     * Uses the shorter screen side in dp. For example, 1920×720 pixels at density 1.5 gives 480 dp
     * and so 125%. From 600 dp it is 150%, from 1000 dp it is 175%.
     */
    private int defaultPageScale(){ DisplayMetrics m=activity.getResources().getDisplayMetrics(); float dp=Math.min(m.widthPixels,m.heightPixels)/m.density; return dp>=1000?175:dp>=600?150:125; }
    /**
     * Returns after destroy, when toolbar is null. Otherwise it clears the page error, marks the
     * page as loading, shows the overlay and re-arms the timeout.
     */
    private void preparePage() { if (destroyed || toolbar == null) return;
        pendingError=null; awaitingPage=true; toolbar.showLoading(compatMode?"首次打开或加载新页面可能需要一些时间，请稍候…":"正在准备网页内容，请稍候…"); scheduleTimeout(); }
    /**
     * Arms nothing while paused, when not loading, or when an error is already shown. The task
     * captures the generation so a new page silences it.
     */
    private void scheduleTimeout() { cancelTimeout();
        if (destroyed || paused || !awaitingPage || pendingError!=null) return;
        int generation=pageGeneration;
        // The first time the compat engine is still converting, the deadline is extended once
        Runnable r=new Runnable(){ boolean converting; @Override public void run(){ if(destroyed||paused||generation!=pageGeneration||!awaitingPage) return; if(!converting&&compatEngine!=null&&compatEngine.isBusy()){ converting=true; logger.log("compat-wait","stage=conversion"); statusText.setText("正在处理网页内容，首次打开较慢，请稍候…"); toolbar.showLoading("正在处理网页内容，首次打开较慢，请稍候…"); handler.postDelayed(this,90000); return; }
            // Logs the mode and load progress, then shows the timeout error. awaitingPage stays
            // true, so a late ready report can still clear it.
            logger.log("timeout","mode=" + (compatEngine==null ? "native":"compat") + " progress=" + webView.getProgress()); showError("网页加载尚未完成。请重新加载；若仍失败，请上传日志以便排查。",false); } };
        // The first deadline is 30 s. If the engine is busy then, one more 90 s wait follows, 120
        // s in total.
        timeoutTask=r; handler.postDelayed(r,30000); }
    private void cancelTimeout() { if(timeoutTask!=null){ handler.removeCallbacks(timeoutTask); timeoutTask=null; } }
    /**
     * Needs webView and webContainer, so it is only called after show2 has built them.
     * onCompatTimeout is passed as the engine's stall callback.
     */
    private WebCompiler createCompatEngine() { return new WebCompiler(activity, webView.getSettings().getUserAgentString(),
            this::onCompatTimeout, logger, webContainer); }
    private void onCompatTimeout() {
        // compatStalled is recorded even when no message is shown, so the next onPageFinished
        // reports it.
        if (destroyed) return; compatStalled=true;
        if (awaitingPage && pendingError == null) showError("网页兼容处理未完成。请重新加载；若仍失败，请上传日志。",false);
    }
    private void onCompatIncompatible() {
        // Does not overwrite a page-load error already shown.
        if (destroyed || pendingError != null) return;
        statusText.setText("网页内容可能与本机网页组件不兼容，请上传日志以便排查。");
    }

    /**
     * Clears downloading before the destroyed check, so the flag never stays set.
     */
    private void showDownloadError(String message) { downloading=false; if(destroyed)return; statusText.setText(message); Toast.makeText(activity,message,Toast.LENGTH_LONG).show(); }

    // Follows at most four redirects by hand so every hop is checked against the trusted site
    private static byte[] downloadBytes(String url, String userAgent, String cookies) throws Exception { for(int i=0;i<4;i++){ if(!CarlockUrls.isTrustedUrl(url)) throw new IOException("不支持的来源"); java.net.HttpURLConnection c=(java.net.HttpURLConnection)new URL(url).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(15000); if(userAgent!=null) c.setRequestProperty("User-Agent",userAgent); if(cookies!=null) c.setRequestProperty("Cookie",cookies); try{int code=c.getResponseCode(); if(code>=300&&code<400){url=new URL(new URL(url),c.getHeaderField("Location")).toString(); continue;} if(code!=200||c.getContentLengthLong()>12582912L) throw new IOException("下载未完成"); try(InputStream in=c.getInputStream()){return SoundLibrary.readLimited(in,12582912);} }finally{c.disconnect();} } throw new IOException("重定向过多"); }
    /**
     * Example: the raw value "\"{\\\"state\\\":\\\"idle\\\"}\"" first yields the string
     * {"state":"idle"}, then a JSONObject. A raw null or number gives null.
     */
    private static JSONObject parseJsonPayload(String raw) throws Exception { Object o=new JSONTokener(raw).nextValue(); if(!(o instanceof String)) return null; Object s=new JSONTokener((String)o).nextValue(); return s instanceof JSONObject?(JSONObject)s:null; }
    // Reads the captured base64 data from the page in 32 KB slices
    private void requestSoundChunk(int generation,String name,String page,int total,int offset,StringBuilder data){
        // A page change during the read abandons it and clears downloading. The page copy was
        // reset anyway by the new document.
        if(destroyed||generation!=pageGeneration){ downloading=false; return; }
        // Slices are 32768 characters. For a total of 70000 the reads are 0–32768, 32768–65536 and
        // 65536–70000, so three round trips.
        int end=Math.min(total,offset+32768);
        webView.evaluateJavascript("window.__jiSound&&__jiSound.data?__jiSound.data.slice("+offset+","+end+"):null",
                raw->appendChunk(generation,data,total,name,page,raw));
    }
    /**
     * raw is the JSON-encoded slice. A null or empty value means the page data disappeared and
     * aborts the read.
     */
    private void appendChunk(int generation,StringBuilder data,int total,String name,String page,String raw){
        if(destroyed||generation!=pageGeneration){ downloading=false; return; }
        try{
            Object value=new JSONTokener(raw).nextValue();
            if(!(value instanceof String)||((String)value).isEmpty()) throw new IOException();
            data.append((String)value);
            // More data than announced means the page data changed during the read, so the read is
            // aborted.
            if(data.length()>total) throw new IOException();
            // The next offset is the count already collected, so slices join without gaps or
            // overlap.
            if(data.length()<total) requestSoundChunk(generation,name,page,total,data.length(),data);
            else {
                // Clears the page's copy and resets its state before decoding, freeing the page
                // memory and allowing a new capture.
                webView.evaluateJavascript("if(window.__jiSound){__jiSound.state='idle';"
                        + "__jiSound.data=''}",null);
                // The decode and import run on the worker thread. data is no longer touched on the
                // main thread after this point.
                executor.execute(() -> decodeAndDeliver(data,name,page));
            }
        }catch(Exception e){ showDownloadError("下载中断，请重新点击下载"); }
    }
    /**
     * A decode or import failure shows the import message, which asks for audio of 30 seconds or
     * less.
     */
    private void decodeAndDeliver(StringBuilder data,String name,String page){
        try{ deliverBytes(Base64.decode(data.toString(),Base64.DEFAULT),name,page); }
        catch(Exception e){ handler.post(()->showImportError()); }
    }
    private void showImportError(){ showDownloadError("音效无法导入，请选择 30 秒以内的音频"); }
    /**
     * The dismiss leads to destroy through the dismiss listener. The listener then receives the
     * sound.
     */
    private void onSoundConverted(DriveSoundChecker.SoundItem sound){ if(destroyed)return; downloading=false; dialog.dismiss(); listener.deliver(sound); }
    /**
     * Waits until not paused, a prompt is pending, an error exists and the dialog is still
     * showing. Otherwise loginPromptPending stays set for resumeWebView.
     */
    private void showLoginPrompt() { if (destroyed || paused || !loginPromptPending || loginError == null || activity.isFinishing() || !dialog.isShowing()) return;
        loginPromptPending = false;
        String message = loginError
                + "\n\n请核对注册用户名、密码及输入法的大小写或空格；也可使用网站的“忘记密码”。跳回首页不代表登录成功。";
        // An open prompt gets its text replaced instead of a second dialog being stacked on it.
        if (loginDialog != null && loginDialog.isShowing()) {
            TextView body = loginDialog.findViewById(R.id.confirm_message); if (body != null) body.setText(message);
            return;
        }
        // Confirming with the re-login button calls redoLogin. Continuing to browse just closes
        // the prompt.
        loginDialog = activity.showAlertDialog("网站登录未成功", null, message,
                "重新登录", "继续浏览", false, 0, this::redoLogin); }
    private void handleAuthResult(JSONObject result) { if (result == null) return;
        // Uses the page's timestamp to drop results already handled, including the one the site
        // keeps in sessionStorage for up to five minutes.
        long time = result.optLong("time"); if (time <= lastAuthTime) return; lastAuthTime = time;
        int status = result.optInt("status"); String path = result.optString("path");
        lastAuthPath = path; lastAuthStatus = status; lastAuthElapsed = SystemClock.elapsedRealtime();
        // Control characters become spaces and the text is capped at 160 characters. The reason
        // must be 1–64 uppercase letters, digits or underscores, or it is dropped.
        String message = result.optString("message", "").replaceAll("[\\p{Cntrl}]", " ");
        if (message.length() > 160) message = message.substring(0, 160);
        String reason = result.optString("reason", "");
        if (!reason.matches("[A-Z0-9_]{1,64}")) reason = "";
        // Example: message "bad" with reason "X_1" gives the suffix newline, 网站提示：bad（X_1）. A
        // reason alone gives 网站原因 with the reason.
        String suffix = message.isEmpty() ? (reason.isEmpty() ? "" : "\n网站原因：" + reason)
                : "\n网站提示：" + message + (reason.isEmpty() ? "" : "（" + reason + "）");
        // Any 2xx on either path clears the login error and its prompt.
        if (status >= 200 && status < 300) { loginError = null; loginPromptPending = false;
            if (loginDialog != null) loginDialog.dismiss();
            statusText.setText("CarLockSound · 搜索、试听，点下载后可选择用途");
        } else if ("/api/auth/login".equals(path)) showLoginError((status == 401
                ? "网站未接受这次登录，尚未登录成功（401）"
                : status == 0 ? "网站登录请求未完成，请检查网络后重试"
                : "网站登录暂未成功，请稍后重试（" + status + "）") + suffix);
        else if ("/api/auth/me".equals(path) && (status == 401 || status == 403))
            showLoginError("网站登录状态已失效，请重新登录（" + status + "）");
        // Clears the page copy only if it still carries this time, so a newer result that arrived
        // meanwhile is kept.
        webView.evaluateJavascript("if(window.__jiAuthResult&&__jiAuthResult.time==="
                + time + "){try{sessionStorage.removeItem('__jiAuthResult')}catch(e){};"
                + "window.__jiAuthResult=null}", null); }
    /**
     * True when the same path and status were reported by the page within AUTH_DEDUPE_MS.
     */
    private boolean isDuplicateAuthError(String path, int status) {
        return path.equals(lastAuthPath) && status == lastAuthStatus
                && SystemClock.elapsedRealtime() - lastAuthElapsed < AUTH_DEDUPE_MS; }
    // HTTP errors wait briefly so the page's own auth report can replace the generic message
    private void scheduleLoginError(String path, int status, String message) {
        // Captures lastAuthTime. If a page result arrives during the delay, the time changes and
        // this generic notice is dropped.
        if (destroyed || isDuplicateAuthError(path, status)) return; long time = lastAuthTime;
        handler.postDelayed(() -> {
            if (!destroyed && lastAuthTime == time && !isDuplicateAuthError(path, status))
                showLoginError(message);
        }, LOGIN_NOTICE_DELAY_MS); }
    /**
     * Sets the status line at once and requests the prompt, which showLoginPrompt may defer.
     */
    private void showLoginError(String message) { if (destroyed) return; loginError = message;
        statusText.setText(message); loginPromptPending = true; showLoginPrompt(); }

    /**
     * Runs all four scripts in one evaluation. The layout, capture and auth scripts each return
     * early if already installed, so repeated injection only reapplies the scale.
     */
    private void injectScripts(Runnable then) {
        if (destroyed || webView == null) return;
        webView.evaluateJavascript(LAYOUT_SCRIPT + ";" + buildScaleScript(pageScale)
                + ";" + CAPTURE_SCRIPT + ";" + AUTH_WATCH_SCRIPT,
                result -> runIfAlive(then, result));
    }

    /**
     * Runs the follow-up only while the session is alive. A null then, as passed by
     * onPageFinished, is simply skipped.
     */
    private void runIfAlive(Runnable then, String result) {
        if (!destroyed && then != null) then.run();
    }
}
