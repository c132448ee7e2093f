/*
 * Serves script and stylesheet requests by compiling them in a hidden WebView, so pages get output
 * built for the device's WebView version. interceptRequest takes .js or .css GETs under /assets/
 * and tries three sources in turn: the in-memory LRU cache, the persistent asset store, and
 * finally a network fetch followed by compileSource. The first compile starts initialization: it
 * builds a bundle of compiler scripts, creates the WebView on the main thread, and probes which
 * APIs loaded. If the probe falls short, it reloads a bare page and injects the scripts one by
 * one. Compiling threads block on latches while the main thread hands scripts to the WebView and
 * the JiCompile bridge reports results, so compiles must not run on the main thread. Any fatal
 * stage marks the compiler unavailable for good, wakes all waiters, and triggers the fallback
 * action.
 */
package com.lanvevio.jiplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebCompiler {

    /**
     * 3 MiB (3,145,728). compileSource compares it against the source's char count. fetchAsset
     * uses it both for the declared content length and as the read cap.
     */
    private static final int MAX_SOURCE_BYTES = 3 * 1024 * 1024;

    /**
     * Base URLs handed to loadDataWithBaseURL. onPageFinished matches the finished URL against the
     * one expected for the current pageState. Every subresource request from the compiler page is
     * answered with 403, so neither URL is ever fetched.
     */
    private static final String BASE_URL = "https://jiplus-compiler.invalid/";
    private static final String DIRECT_URL = "https://jiplus-compiler.invalid/direct";
    /**
     * The CSP allows only inline and eval'd script; the probe's new Function calls need
     * 'unsafe-eval'. This text prefixes the inline bundle and, on its own, forms the direct page
     * that scripts are injected into.
     */
    private static final String BOOTSTRAP_HTML =
            "<!doctype html><meta charset='utf-8'><meta http-equiv='Content-Security-Policy' "
                    + "content=\"default-src 'none'; script-src 'unsafe-inline' 'unsafe-eval'; "
                    + "base-uri 'none'; form-action 'none'\">";

    private static final Pattern CHROME_VERSION_PATTERN =
            Pattern.compile("(?:Chrome|Chromium)/([0-9]{1,3})(?:\\.|\\b)");

    /**
     * Read once in the constructor, capped at 128 KiB. It is prepended to every JavaScript result
     * but never to CSS.
     */
    private final String polyfillsScript;
    private final String userAgent;
    private final Context context;
    private final Runnable fallbackAction;
    private final FrameLayout container;
    private final DiagnosticsLogger logger;
    /**
     * Second cache tier. It is read after the memory cache misses and written after each
     * successful compile.
     */
    private final SoundWebAssetCache assetStore;
    /**
     * Every WebView call and every WebView setup step is posted here, because the view must be
     * used on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Opens exactly once, when the compiler becomes ready, is marked unavailable, or is shut down.
     * Because failure also opens it, waiters must check ready afterwards.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Maps task ids to tasks. The bridge passes an id back from JavaScript and runs on a different
     * thread from the compiling caller, hence the concurrent map.
     */
    private final ConcurrentHashMap<Integer, CompileTask> pendingTasks = new ConcurrentHashMap<>();
    /**
     * The access-order flag (true) makes iteration start at the least recently used entry, which
     * the eviction loop relies on. The map is guarded by locking on itself, and cacheBytes tracks
     * the total length of its values.
     */
    private final LinkedHashMap<String, byte[]> responseCache =
            new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Created and destroyed only on the main thread. It is null before creation and after
     * destroyWebView.
     */
    private WebView webView;
    // 0 = inline bootstrap page loading, 1 = direct page loading, 2 = document ready
    private int pageState;
    /**
     * Incremented only inside the synchronized compileSource, so each task id is unique for this
     * instance.
     */
    private int requestCounter;
    private int cacheBytes;
    /**
     * The flags below are volatile because the bridge thread, the main thread and compiling
     * threads all read them. Nothing ever clears closed or unavailable, so once set they are
     * permanent.
     */
    private volatile boolean ready;
    private volatile boolean initStarted;
    private volatile boolean closed;
    private volatile boolean unavailable;
    /**
     * Stays "70" until a successful probe calls resolveTarget. Its value is spliced into the Babel
     * targets option.
     */
    private volatile String targetChrome = "70";
    /**
     * Holds the bundle from WebView creation until ready or destruction, so destroyWebView can
     * release the large strings.
     */
    private CompilerBundle pendingBootstrap;

    /**
     * Holds the whole inline HTML page plus each compiler script on its own for the injection
     * path. html is not final so that release() can drop it.
     */
    private static final class CompilerBundle {
        String html;
        final String[] scripts;

        /**
         * After release, scripts holds nulls. It is called only once the page is ready or the
         * WebView is being destroyed, when no further injection happens.
         */
        void release() {
            html = null;
            Arrays.fill(scripts, null);
        }

        CompilerBundle(String html, String[] scripts) {
            this.html = html;
            this.scripts = scripts;
        }
    }

    /**
     * State for one compile, shared by the waiting caller, the main thread and the bridge thread.
     * Timestamps are elapsedRealtime milliseconds, and 0 means the step was never reached.
     */
    private static final class CompileTask {
        volatile long dispatchedAt;
        volatile long beganAt;
        volatile long finishedAt;
        volatile long queuedAt;
        /**
         * dispatchedLatch opens when dispatchScript runs. doneLatch opens on a bridge finish, when
         * there is no WebView to run the script, or on releaseAll.
         */
        final CountDownLatch dispatchedLatch = new CountDownLatch(1);
        final CountDownLatch doneLatch = new CountDownLatch(1);
        /**
         * Stays null when the script fails, reports null, or returns more than 6 MiB of chars;
         * compileSource treats null as failure.
         */
        volatile String output;

        /**
         * Opens both latches so a blocked compiling thread wakes at once. It then throws, because
         * output is still null.
         */
        void releaseAll() {
            dispatchedLatch.countDown();
            doneLatch.countDown();
        }
    }

    /**
     * Loads only the polyfills; the WebView is not created until the first compile. A read failure
     * surfaces as IllegalStateException.
     */
    WebCompiler(
            Context context,
            String userAgent,
            Runnable fallbackAction,
            DiagnosticsLogger logger,
            FrameLayout container
    ) {
        this.context = context;
        this.userAgent = userAgent;
        this.fallbackAction = fallbackAction;
        this.logger = logger;
        this.container = container;
        assetStore = new SoundWebAssetCache(context, userAgent);
        try (InputStream input =
                     context.getResources().openRawResource(R.raw.sound_web_polyfills)) {
            polyfillsScript = new String(SoundLibrary.readLimited(input, 128 * 1024),
                    StandardCharsets.UTF_8);
        } catch (IOException unexpected) {
            throw new IllegalStateException(unexpected);
        }
    }

    /**
     * True while initialization has started but has not finished, or while any compile is in
     * flight. It is always false after shutdown or failure.
     */
    boolean isBusy() {
        return !closed && !unavailable && ((initStarted && !ready) || !pendingTasks.isEmpty());
    }

    boolean isFailed() {
        return unavailable;
    }

    WebResourceResponse interceptRequest(WebResourceRequest request) {
        String requestUrl = request.getUrl().toString();
        boolean css = isAssetPath(requestUrl, ".css");
        // Returning null lets the caller load the request normally. Only query-free GETs under
        // /assets/ that pass CarlockUrls.isTrustedUrl are handled.
        if (!"GET".equals(request.getMethod())
                || (!isScriptPath(requestUrl) && !css)) {
            return null;
        }
        try {
            byte[] cached;
            // Even get must hold the lock, because on an access-order map it moves the entry to
            // the most-recent end, which is a structural change.
            synchronized (responseCache) {
                cached = responseCache.get(requestUrl);
                if (cached != null) {
                    return buildResponse(200, "OK", cached, css);
                }
            }
            // A hit in the asset store is not copied into the memory cache.
            cached = assetStore.readCached(requestUrl);
            if (cached != null) {
                return buildResponse(200, "OK", cached, css);
            }
            String source = new String(fetchAsset(requestUrl, css), StandardCharsets.UTF_8);
            String output = compileSource(source, css);
            byte[] encoded = output.getBytes(StandardCharsets.UTF_8);
            // Drops results that finish during shutdown, so nothing enters the cache after
            // shutdown has cleared it.
            if (closed) {
                throw new IOException("Closed");
            }
            synchronized (responseCache) {
                byte[] previous = responseCache.put(requestUrl, encoded);
                // Adjusts the total by the size difference. For example, replacing a 1,000-byte
                // entry with a 1,200-byte one adds 200.
                cacheBytes += encoded.length - (previous == null ? 0 : previous.length);
                // Evicts least-recently-used entries until the cache holds at most 8 MiB and 48
                // entries. A single entry over 8 MiB is evicted right away, so it remains only in
                // the asset store.
                while (cacheBytes > 8 * 1024 * 1024 || responseCache.size() > 48) {
                    String oldest = responseCache.keySet().iterator().next();
                    cacheBytes -= responseCache.remove(oldest).length;
                }
            }
            assetStore.writeCached(requestUrl, encoded);
            return buildResponse(200, "OK", encoded, css);
        } catch (Exception failure) {
            if (!closed && logger != null) {
                logger.logResourceError("asset-compat-error", requestUrl, failure);
            }
            if (!closed) {
                mainHandler.post(this::runFallback);
            }
            return errorResponse(502, "Compatibility unavailable", new byte[0]);
        }
    }

    /**
     * closed is set first so bridge calls, page events and in-flight compiles bail out. The
     * latches are then opened so blocked threads return and throw, and posted launches, dispatches
     * and fallbacks are dropped. destroyWebView calls WebView methods directly, so this must run
     * on the main thread.
     */
    void shutdown() {
        closed = true;
        readyLatch.countDown();
        for (CompileTask task : pendingTasks.values()) {
            task.releaseAll();
        }
        mainHandler.removeCallbacksAndMessages(null);
        synchronized (responseCache) {
            responseCache.clear();
            cacheBytes = 0;
        }
        destroyWebView();
    }

    /**
     * Follows the same blocking and failure rules as asset compiles, and its output also starts
     * with the polyfills.
     */
    String compileJs(String source) throws Exception {
        return compileSource(source, false);
    }

    private void launchBootstrap(CompilerBundle bootstrap) {
        createWebView(bootstrap);
    }

    private void runFallback() {
        if (!closed) {
            fallbackAction.run();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void createWebView(CompilerBundle bootstrap) {
        if (closed || unavailable) {
            return;
        }
        pendingBootstrap = bootstrap;
        if (logger != null) logger.log("compiler-start", "");
        try {
            webView = new WebView(context);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setDomStorageEnabled(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setBlockNetworkLoads(true);
            webView.setAlpha(0f);
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            container.addView(webView, 0, new FrameLayout.LayoutParams(1, 1));
            // Bridge named JiCompile, which the generated scripts call. begin records the time
            // execution started; finish stores the result and opens doneLatch.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void begin(int taskId) {
                    if (closed || unavailable) {
                        return;
                    }
                    CompileTask task = pendingTasks.get(taskId);
                    // Keeps the first begin time if begin is called again for the same id.
                    if (task != null && task.beganAt == 0L) {
                        task.beganAt = SystemClock.elapsedRealtime();
                    }
                }

                @JavascriptInterface
                public void finish(int taskId, String code) {
                    if (closed || unavailable) {
                        return;
                    }
                    CompileTask task = pendingTasks.get(taskId);
                    if (task == null) {
                        return;
                    }
                    // Output over 6 MiB of chars (6,291,456) or null is not stored. doneLatch
                    // still opens, so the waiter fails at once instead of timing out.
                    if (code != null && code.length() <= 6 * 1024 * 1024) {
                        task.output = code;
                    }
                    task.finishedAt = SystemClock.elapsedRealtime();
                    task.doneLatch.countDown();
                }
            }, "JiCompile");
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage message) {
                    if (!closed && logger != null
                            && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        logger.logConsoleMessage("compiler-script-error", message);
                    }
                    return true;
                }

                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    request.deny();
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // pageState is only touched in main-thread callbacks. Setting it to 2 before
                    // acting keeps a repeated finish event from starting a second probe or
                    // injection. Events from a stale view, or with a URL other than the expected
                    // one, are ignored.
                    if (closed || unavailable || view != webView || pageState == 2) {
                        return;
                    }
                    // State 0 waits for BASE_URL and then probes the inline page. State 1 waits
                    // for DIRECT_URL and then injects the scripts from index 0.
                    String expected = pageState == 1 ? DIRECT_URL : BASE_URL;
                    if (expected.equals(url)) {
                        boolean direct = pageState == 1;
                        pageState = 2;
                        if (logger != null) logger.log("compiler-document-ready", "");
                        if (direct) {
                            injectScript(bootstrap, 0);
                        } else {
                            probeCapabilities(bootstrap, false);
                        }
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(
                        WebView view,
                        WebResourceRequest request
                ) {
                    // Every request from the compiler page gets an empty 403. The log notes
                    // whether it was a main-frame request and whether it targeted one of the two
                    // base URLs.
                    if (!closed && logger != null) {
                        logger.log(
                                "compiler-resource-blocked",
                                "main=" + request.isForMainFrame()
                                        + " local="
                                        + (BASE_URL.equals(request.getUrl().toString())
                                        || DIRECT_URL.equals(request.getUrl().toString()))
                        );
                    }
                    return errorResponse(403, "Blocked", new byte[0]);
                }
            });
            // Gives the page the BASE_URL origin, so onPageFinished reports that URL.
            webView.loadDataWithBaseURL(
                    BASE_URL,
                    bootstrap.html,
                    "text/html",
                    "UTF-8",
                    null
            );
        } catch (RuntimeException failure) {
            // A partly built view is cleaned up by the destroyWebView that markUnavailable posts.
            if (logger != null) {
                logger.logResourceError("compiler-bootstrap-error", BASE_URL, failure);
            }
            markUnavailable("creation");
        }
    }

    /**
     * Runs the scripts strictly in order, starting each one only from the previous one's callback.
     * After the last one it probes in direct mode, so a script that failed shows up only as a
     * missing flag.
     */
    private void injectScript(CompilerBundle bootstrap, int index) {
        if (closed || unavailable || webView == null) {
            return;
        }
        if (index == bootstrap.scripts.length) {
            probeCapabilities(bootstrap, true);
            return;
        }
        webView.evaluateJavascript(
                bootstrap.scripts[index],
                value -> advanceInjection(bootstrap, index, value));
    }

    private void advanceInjection(CompilerBundle bootstrap, int index, String ignored) {
        if (closed || unavailable) {
            return;
        }
        injectScript(bootstrap, index + 1);
    }

    /**
     * Returns [flags, script count, text length, syntax level]. The flags are 1 for
     * Babel.transform, 2 for a JiCss function and 4 for JiCompile.finish. The syntax level is 80
     * when optional chaining and ?? parse, and 94 when logical assignment and static blocks also
     * parse. new Function only parses the code; it does not run it.
     */
    private void probeCapabilities(CompilerBundle bootstrap, boolean direct) {
        if (closed || unavailable || webView == null) {
            return;
        }
        webView.evaluateJavascript(
                "(function(){var syntax=0;"
                        + "try{new Function('return ({a:1})?.a ?? 0');syntax=80}catch(e){}"
                        + "try{new Function('let a=0;a ||= 1;class A{static{}};"
                        + "return a');syntax=94}catch(e){}"
                        + "return [(typeof Babel===" + "'object'&&typeof Babel.transform===" + "'function'?1:0)|"
                        + "(typeof JiCss===" + "'function'?2:0)|"
                        + "(typeof JiCompile===" + "'object'&&typeof JiCompile.finish===" + "'function'?4:0),"
                        + "document.scripts.length,document.documentElement"
                        + "?document.documentElement.textContent.length:0,syntax]})()",
                value -> handleBootstrapProbe(direct, bootstrap, value)
        );
    }

    /**
     * For example, "[7,2,12345,94]" means ready. "[5,…]" (no JiCss) retries on the direct page if
     * this was the inline probe, and fails if it was already the direct probe.
     */
    private void handleBootstrapProbe(boolean direct, CompilerBundle bootstrap, String value) {
        if (closed || unavailable) {
            return;
        }
        int apis = -1;
        int scripts = -1;
        int chars = -1;
        int syntax = 0;
        try {
            // If the page returned null or a non-array, nothing parses and apis stays -1, which
            // counts as not ready.
            JSONArray result = new JSONArray(value);
            apis = result.getInt(0);
            scripts = result.getInt(1);
            chars = result.getInt(2);
            syntax = result.optInt(3, 0);
        } catch (Exception ignored) {
            // Keep the fields that could be read; the rest stay at their defaults.
        }
        if (logger != null) {
            logger.log("compiler-bootstrap-state", "mode=" + (direct ? "direct" : "inline")
                    + " apis=" + apis + " scripts=" + scripts + " chars=" + chars
                    + " syntax=" + syntax);
        }
        // 7 = Babel, JiCss and the JiCompile bridge are all present.
        if (apis == 7) {
            // targetChrome is written before the volatile ready and before the latch opens, so a
            // woken compile thread sees the resolved target.
            targetChrome = resolveTarget(userAgent, syntax);
            ready = true;
            bootstrap.release();
            pendingBootstrap = null;
            if (logger != null) logger.log("compiler-ready", "target=" + targetChrome);
            readyLatch.countDown();
            return;
        }
        if (direct) {
            markUnavailable("bootstrap");
            return;
        }
        if (logger != null) logger.log("compiler-direct-retry", "");
        // Switches to state 1 before loading the bare CSP page. Its onPageFinished then injects
        // each compiler script separately.
        pageState = 1;
        webView.loadDataWithBaseURL(DIRECT_URL, BOOTSTRAP_HTML, "text/html", "UTF-8", null);
    }

    /**
     * Runs on the main thread. dispatchedLatch opens first so the caller moves on to waiting for
     * the result. With no usable WebView, doneLatch opens at once so the caller fails quickly.
     * Otherwise doneLatch is left for the bridge's finish.
     */
    private void dispatchScript(CompileTask task, String script) {
        task.dispatchedAt = SystemClock.elapsedRealtime();
        task.dispatchedLatch.countDown();
        if (!closed && !unavailable) {
            WebView view = webView;
            if (view != null) {
                try {
                    view.evaluateJavascript(script, null);
                } catch (RuntimeException failure) {
                    if (!closed && logger != null) {
                        logger.logResourceError("compiler-evaluate-error", BASE_URL, failure);
                    }
                    markUnavailable("dispatch");
                }
                return;
            }
        }
        task.doneLatch.countDown();
    }

    /**
     * A phase reads -1 when either of its endpoints was never reached. For example, queuedAt 1000,
     * dispatchedAt 1005, beganAt 1020 and finishedAt 1400 give queueMs 5, beginMs 15 and resultMs
     * 380.
     */
    private String describeTiming(CompileTask task, int chars) {
        return "target=" + targetChrome
                + " chars=" + chars
                + " queueMs=" + (task.dispatchedAt == 0L ? -1L : task.dispatchedAt - task.queuedAt)
                + " beginMs=" + (task.beganAt == 0L ? -1L : task.beganAt - task.dispatchedAt)
                + " resultMs=" + (task.finishedAt != 0L && task.beganAt != 0L
                ? task.finishedAt - task.beganAt : -1L)
                + " waitMs=" + (SystemClock.elapsedRealtime() - task.queuedAt);
    }

    /**
     * Runs on the main thread. The bridge is removed and the view detached before destroy. A
     * second call finds only nulls and returns.
     */
    private void destroyWebView() {
        if (pendingBootstrap != null) {
            pendingBootstrap.release();
            pendingBootstrap = null;
        }
        if (webView == null) {
            return;
        }
        webView.stopLoading();
        webView.removeJavascriptInterface("JiCompile");
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        webView = null;
    }

    /**
     * Only the first call acts. It wakes every waiter, and it posts destruction to the main thread
     * because callers include compiling threads.
     */
    private void markUnavailable(String stage) {
        if (closed || unavailable) {
            return;
        }
        unavailable = true;
        readyLatch.countDown();
        for (CompileTask task : pendingTasks.values()) {
            task.releaseAll();
        }
        if (logger != null) logger.log("compiler-unavailable", "stage=" + stage);
        mainHandler.post(this::destroyWebView);
    }

    /**
     * Synchronized, so compiles run one at a time; a later caller can block on the monitor for as
     * long as the current compile waits. Note that the size limit is checked against the char
     * count, not the byte count.
     */
    private synchronized String compileSource(String source, boolean css) throws Exception {
        if (closed || unavailable || source.length() > MAX_SOURCE_BYTES) {
            throw new java.io.IOException("Compiler unavailable");
        }
        // initStarted is set before the bundle is built, so a failed build is never retried.
        // buildBundle decompresses the resources on the calling thread, and only view creation is
        // posted to the main thread.
        if (!initStarted) {
            initStarted = true;
            try {
                CompilerBundle bootstrap = buildBundle();
                mainHandler.post(() -> launchBootstrap(bootstrap));
            } catch (Exception failure) {
                markUnavailable("resources");
                throw failure;
            }
        }
        // The 20 seconds must cover view creation, the page load, any direct-page injection and
        // the probe. A timeout disables the compiler for all later calls.
        if (!readyLatch.await(20, TimeUnit.SECONDS)) {
            if (logger != null) logger.log("compiler-timeout", "stage=initialization");
            markUnavailable("initialization");
            throw new java.io.IOException("Compiler unavailable");
        }
        // The latch also opens on failure or shutdown, so ready must be checked too.
        if (closed || unavailable || !ready) {
            throw new java.io.IOException("Compiler unavailable");
        }
        int taskId = ++requestCounter;
        CompileTask task = new CompileTask();
        pendingTasks.put(taskId, task);
        try {
            // JSONObject.quote turns the source into a JS string literal. The CSS path expects
            // JiCss to return a promise, and a rejection reports null. The JS path runs Babel's
            // env preset for the target Chrome, keeps import/export syntax (modules:false), and
            // emits compact code without comments.
            String operation = css
                    ? "JiCss(" + JSONObject.quote(source) + ")"
                    + ".then(function(code){JiCompile.finish(" + taskId + ",code)},"
                    + "function(){JiCompile.finish(" + taskId + ",null)})"
                    : "var r=Babel.transform(" + JSONObject.quote(source)
                    + ",{presets:[['env',{targets:{chrome:'"
                    + targetChrome
                    + "'},modules:false,bugfixes:true}]],comments:false,compact:true});"
                    + "JiCompile.finish(" + taskId + ",r.code)";
            // begin comes first for timing. A synchronous throw reports null, so the caller does
            // not wait for the timeout.
            String script = "(function(){try{JiCompile.begin(" + taskId + ");"
                    + operation
                    + "}catch(e){JiCompile.finish(" + taskId + ",null)}})()";
            task.queuedAt = SystemClock.elapsedRealtime();
            mainHandler.post(() -> dispatchScript(task, script));
            // If the main thread fails to run the dispatch within 10 seconds, the compiler is
            // treated as unusable.
            if (!task.dispatchedLatch.await(10, TimeUnit.SECONDS)) {
                if (!closed && logger != null) {
                    logger.log("compiler-timeout", "stage=dispatch " + describeTiming(task, source.length()));
                }
                markUnavailable("dispatch");
                throw new java.io.IOException("Compiler dispatch timed out");
            }
            // Sources of 256 Ki chars or more (262,144) get 60 seconds; smaller ones get 30. For
            // example, a 300,000-char source waits up to 60 seconds.
            boolean completed = task.doneLatch.await(source.length() >= 256 * 1024 ? 60 : 30,
                    TimeUnit.SECONDS);
            if (!completed || task.output == null || closed) {
                if (!closed && logger != null) {
                    logger.log("compiler-failed", "stage=" + (css ? "css" : "javascript")
                            + " " + describeTiming(task, source.length()));
                }
                // Only a timeout disables the compiler. A null result, such as a syntax error in
                // the source, fails just this request.
                if (!completed) markUnavailable("execution");
                throw new java.io.IOException("Compile failed");
            }
            if (logger != null) {
                logger.log("compiled", "type=" + (css ? "css" : "javascript")
                        + " " + describeTiming(task, source.length()));
            }
            if (css) return task.output;
            // The prepended snippet installs only once per page, guarded by window.__jiAuthWatch.
            // It wraps XMLHttpRequest.open and fetch to record the status of same-origin requests
            // to /api/auth/login and /api/auth/me in window.__jiAuthResult and sessionStorage. A
            // stored result under 300,000 ms (5 minutes) old is restored at start. For login XHR
            // failures of 400 or more, it reads bodies of up to 4,096 chars and keeps the message
            // (cut to 160 chars) and an upper-case code. A rejected fetch is recorded as status 0.
            return polyfillsScript
                    + "\n"
                    + "(function(){if(window.__jiAuthWatch)return;"
                    + "window.__jiAuthWatch=true;"
                    + "try{var old=JSON.parse(sessionStorage.getItem('__jiAuthResult'));"
                    + "if(old&&Date.now()-old.time<300000)window.__jiAuthResult=old}catch(e){}"
                    + "function path(u){try{var v=new URL(typeof u==='string'?u:u.url,location.href);"
                    + "return v.origin===location.origin&&"
                    + "(v.pathname==='/api/auth/login'||v.pathname==='/api/auth/me')"
                    + "?v.pathname:null}catch(e){return null}}"
                    + "function record(p,s,m,c){if(!p)return;"
                    + "var r={path:p,status:s,time:Date.now()};"
                    + "if(p==='/api/auth/login'&&s>=400){"
                    + "if(typeof m==='string')r.message=m.slice(0,160);"
                    + "if(typeof c==='string"
                    + "'&&/^[A-Z0-9_]{1,64}$/.test(c))r.reason=c}"
                    + "window.__jiAuthResult=r;"
                    + "try{sessionStorage.setItem('__jiAuthResult',JSON.stringify(r))}catch(e){}}"
                    + "var open=XMLHttpRequest.prototype.open;"
                    + "XMLHttpRequest.prototype.open=function(){"
                    + "var p=path(arguments[1]),x=this;"
                    + "if(p)this.addEventListener('loadend',function(){"
                    + "var m,c;try{if(p==='/api/auth/login'&&x.status>=400){"
                    + "var b=x.responseType==='json'?x.response:"
                    + "((x.responseText"
                    + "||'').length<=4096"
                    + "?JSON.parse(x.responseText):null),"
                    + "e=b&&b.error&&typeof b.error==='object"
                    + "'?b.error:b;"
                    + "if(e){if(typeof e.message==='string')m=e.message;"
                    + "if(typeof e.code==='string')c=e.code}}"
                    + "}catch(e){}"
                    + "record(p,x.status,m,c)},{once:true});"
                    + "return open.apply(this,arguments)};"
                    + "var fetch=window.fetch;"
                    + "if(fetch)window.fetch=function(){var p=path(arguments[0]);"
                    + "return fetch.apply(this,arguments).then(function(r){"
                    + "record(p,r.status);return r},function(e){record(p,0);throw e})}})();\n"
                    + task.output;
        } finally {
            // The task is always removed, so a late finish call for this id finds nothing and
            // returns.
            pendingTasks.remove(taskId);
        }
    }

    /**
     * Gunzips each resource with a 4 MiB cap (4,194,304 bytes) and places it in its own script
     * element after BOOTSTRAP_HTML, in the same order later used for injection.
     */
    private CompilerBundle buildBundle() throws IOException {
        StringBuilder html = new StringBuilder(5 * 1024 * 1024);
        html.append(BOOTSTRAP_HTML);
        int[] resources = {
                R.raw.sound_web_compiler,
                R.raw.sound_web_css_compiler
        };
        String[] sources = new String[resources.length];
        for (int index = 0; index < resources.length; index++) {
            byte[] encoded;
            try (InputStream input =
                         new GZIPInputStream(context.getResources().openRawResource(resources[index]))) {
                encoded = SoundLibrary.readLimited(input, 4 * 1024 * 1024);
            }
            String source = new String(encoded, StandardCharsets.UTF_8);
            // A "</script" in any case would end the inline element early, so the resource is
            // rejected outright.
            if (source.toLowerCase(Locale.ROOT).contains("</script")) {
                throw new IOException("Invalid compiler resource");
            }
            sources[index] = source;
            html.append("<script>\n").append(source).append("\n</script>");
        }
        return new CompilerBundle(html.toString(), sources);
    }

    /**
     * Redirects are not followed, so a 3xx fails the status check. A declared length over the
     * limit is rejected, and readLimited caps undeclared lengths.
     */
    private byte[] fetchAsset(String urlText, boolean css) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(urlText).openConnection();
        connection.setInstanceFollowRedirects(false);
        // 10 seconds to connect and 15 seconds per read, so a stalled server fails the request
        // instead of holding the compile lock.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Accept", css ? "text/css" : "application/javascript");
        try {
            // Reading the content type opens the connection, and the status comes from the same
            // response.
            String contentType = connection.getContentType();
            int status = connection.getResponseCode();
            // CSS needs "text/css" in the content type; JS accepts "javascript" or "ecmascript"
            // anywhere in it, for example "text/javascript; charset=utf-8". An unknown length (-1)
            // passes, and the read cap then applies.
            if (status != 200
                    || contentType == null
                    || (css
                    ? !contentType.contains("text/css")
                    : !contentType.contains("javascript")
                    && !contentType.contains("ecmascript"))
                    || connection.getContentLengthLong() > MAX_SOURCE_BYTES) {
                if (logger != null) logger.logResourceCode("asset-fetch-invalid", urlText, status);
                throw new IOException("Invalid asset response");
            }
            try (InputStream input = connection.getInputStream()) {
                return SoundLibrary.readLimited(input, MAX_SOURCE_BYTES);
            }
        } finally {
            // Runs on success and failure alike.
            connection.disconnect();
        }
    }

    static String detectChromeVersion(String userAgent) {
        if (userAgent != null) {
            Matcher matcher = CHROME_VERSION_PATTERN.matcher(userAgent);
            if (matcher.find()) {
                int version = Integer.parseInt(matcher.group(1));
                if (version >= 70 && version <= 200) {
                    return Integer.toString(version);
                }
            }
        }
        return "70";
    }

    // Raises the Babel target above 70 only when both the WebView version and the
    // probed syntax support reach the same level.
    static String resolveTarget(String userAgent, int syntaxLevel) {
        String detected = detectChromeVersion(userAgent);
        int version = Integer.parseInt(detected);
        // Version 118 with syntax 94 gives "118", and version 118 with syntax 80 gives "70".
        // Version 90 with syntax 80 gives "90", and version 90 with syntax 0 gives "70".
        return (version < 94 || syntaxLevel < 94)
                && (version < 80 || version >= 94 || syntaxLevel < 80) ? "70" : detected;
    }

    static boolean isScriptPath(String url) {
        return isAssetPath(url, ".js");
    }

    /**
     * The trusted-URL check runs before parsing. A query disqualifies the URL, so
     * ".../assets/app.js?v=2" is not handled.
     */
    private static boolean isAssetPath(String url, String suffix) {
        if (!CarlockUrls.isTrustedUrl(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return path != null && path.startsWith("/assets/") && path.endsWith(suffix)
                && uri.getQuery() == null;
    }

    /**
     * The body is empty at every call site, and the JavaScript MIME type is used for both JS and
     * CSS requests.
     */
    private static WebResourceResponse errorResponse(int status, String reason, byte[] body) {
        return buildResponse(status, reason, body, false);
    }

    /**
     * Every response is no-store and allows a single fixed origin for CORS. The MIME type follows
     * the css flag, and the charset is always UTF-8.
     */
    private static WebResourceResponse buildResponse(
            int status,
            String reason,
            byte[] body,
            boolean css
    ) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Access-Control-Allow-Origin", "https://webapp.example");
        return new WebResourceResponse(
                css ? "text/css" : "application/javascript",
                "UTF-8",
                status,
                reason,
                headers,
                new ByteArrayInputStream(body)
        );
    }
}
