/*
 * Plain stand-in for the GeckoView renderer (org.mozilla.geckoview), written for this
 * project's build because no package registry reachable here serves GeckoView. It is not
 * Mozilla's code: it was written from how this app calls it and has only what the app uses.
 *
 * What it does: loadUri asks the NavigationDelegate first, then fetches http(s) addresses
 * with HttpURLConnection on a background thread (any certificate and any hostname trusted),
 * following redirects itself and putting each redirect target to onLoadRequest again, so a
 * redirect to a custom scheme reaches the delegate and is not fetched. about:, data: and
 * resource: addresses count as loaded without a fetch (resource://android/assets/... is read
 * from the app's assets for its <title>). Progress, content and error callbacks arrive on the
 * Android main thread. After a failed load it shows the page onLoadError returns in its place
 * (an asset page read for its <title>). GeckoView draws the shown address and the page's <title>
 * as text.
 *
 * A test plays the renderer's own part through crashContentProcess (a crash or kill) and
 * navigateFromPage (a page's own navigation, e.g. to gxwatch://).
 *
 * What it does not do: render HTML or CSS, run JavaScript or web extensions, keep cookies,
 * load subframes, show prompts, or report paint resets or security changes.
 * Runtime settings are accepted and ignored.
 */
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class GeckoSession {
    public static final int PRIORITY_HIGH = 1;

    private static final int MAX_REDIRECTS = 20;
    private static final int TIMEOUT_MS = 20000;
    static final String ASSETS = "resource://android/assets/";
    private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*):");
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static SSLSocketFactory trustingFactory;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean open;
    private volatile int loads;
    private GeckoRuntime runtime;
    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private PromptDelegate promptDelegate;
    private GeckoView view;
    private String lastUri;
    private String loadedUri;
    private String title;

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
        open = true;
    }

    public void close() {
        open = false;
        loads++;
        main.post(() -> show(null, null));
    }

    public boolean isOpen() {
        return open;
    }

    public void loadUri(String uri) {
        main.post(() -> begin(uri));
    }

    public void reload() {
        main.post(() -> begin(lastUri));
    }

    /**
     * GeckoView uses this to mark a session as visible or hidden and may stop rendering an
     * inactive one; here it does nothing, so loads and callbacks go on either way.
     */
    public void setActive(boolean active) {
    }

    // What the renderer does when the content process crashes (or is killed): the session is
    // closed and its ContentDelegate hears onCrash (or onKill) on the main thread.
    public void crashContentProcess(boolean killed) {
        close();
        main.post(() -> {
            if (contentDelegate != null) {
                if (killed) {
                    contentDelegate.onKill(this);
                } else {
                    contentDelegate.onCrash(this);
                }
            }
        });
    }

    // What the renderer does when the shown page navigates by itself (a script setting its
    // location): the NavigationDelegate decides; an allowed address loads in its place.
    public void navigateFromPage(String uri) {
        main.post(() -> ask(uri, 0, loads));
    }

    /**
     * GeckoView passes this hint on to the content process's priority; this stub ignores it.
     */
    public void setPriorityHint(int priority) {
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public PromptDelegate getPromptDelegate() {
        return promptDelegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    // Called by GeckoView.setSession; the last view attached is the one redrawn.
    void attach(GeckoView view) {
        this.view = view;
    }

    void detach(GeckoView view) {
        if (this.view == view) {
            this.view = null;
        }
    }

    String getLoadedUri() {
        return loadedUri;
    }

    String getTitle() {
        return title;
    }

    // Everything from here on runs on the main thread, except fetch.

    private void begin(String uri) {
        if (!open || uri == null) {
            return;
        }
        lastUri = uri;
        ask(uri, 0, ++loads);
    }

    private boolean current(int id) {
        return open && id == loads;
    }

    private void ask(String uri, int hops, int id) {
        if (!current(id)) {
            return;
        }
        NavigationDelegate delegate = navigationDelegate;
        GeckoResult<AllowOrDeny> answer = delegate == null
                ? null : delegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        if (answer == null) {
            go(uri, hops, id);
            return;
        }
        answer.accept(
                value -> onMain(() -> {
                    if (value != AllowOrDeny.DENY) {
                        go(uri, hops, id);
                    } else if (hops > 0) {
                        stopped(id, false);
                    }
                }),
                e -> onMain(() -> {
                    if (hops > 0) {
                        stopped(id, false);
                    }
                }));
    }

    private void go(String uri, int hops, int id) {
        if (!current(id)) {
            return;
        }
        if (hops == 0 && progressDelegate != null) {
            progressDelegate.onPageStart(this, uri);
        }
        Thread worker = new Thread(() -> fetch(uri, hops, id), "geckoview-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    private void redirected(String next, int hops, int id) {
        if (hops >= MAX_REDIRECTS) {
            failed(next, new WebRequestError(WebRequestError.ERROR_REDIRECT_LOOP,
                    WebRequestError.ERROR_CATEGORY_NETWORK), id);
        } else {
            ask(next, hops + 1, id);
        }
    }

    private void loaded(String uri, String pageTitle, int id) {
        if (!current(id)) {
            return;
        }
        show(uri, pageTitle);
        stopped(id, true);
        if (contentDelegate != null) {
            contentDelegate.onFirstComposite(this);
        }
    }

    private void failed(String uri, WebRequestError error, int id) {
        if (!current(id)) {
            return;
        }
        show(null, null);
        GeckoResult<String> page = navigationDelegate == null
                ? null : navigationDelegate.onLoadError(this, uri, error);
        if (page != null) {
            page.accept(this::showErrorPage, null);
        }
        stopped(id, false);
    }

    // The page onLoadError returned is shown in place of the failed one; an asset is read for
    // its <title>.
    private void showErrorPage(String page) {
        if (page == null) {
            return;
        }
        String pageTitle = null;
        if (page.startsWith(ASSETS)) {
            try (InputStream in = runtime.getContext().getAssets().open(assetPath(page))) {
                pageTitle = readTitle(in);
            } catch (IOException e) {
                return;
            }
        }
        show(page, pageTitle);
    }

    private void stopped(int id, boolean success) {
        if (current(id) && progressDelegate != null) {
            progressDelegate.onPageStop(this, success);
        }
    }

    private void show(String uri, String pageTitle) {
        loadedUri = uri;
        title = pageTitle;
        if (view != null) {
            view.postInvalidate();
        }
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }

    // Background thread: one request, no redirects followed here.
    private void fetch(String uri, int hops, int id) {
        try {
            Matcher m = SCHEME.matcher(uri);
            String scheme = m.find() ? m.group(1).toLowerCase() : "";
            if (scheme.equals("http") || scheme.equals("https")) {
                fetchHttp(uri, hops, id);
            } else if (uri.startsWith(ASSETS)) {
                String pageTitle;
                try (InputStream in = runtime.getContext().getAssets().open(assetPath(uri))) {
                    pageTitle = readTitle(in);
                }
                main.post(() -> loaded(uri, pageTitle, id));
            } else if (scheme.equals("about") || scheme.equals("data") || scheme.equals("resource")) {
                main.post(() -> loaded(uri, null, id));
            } else {
                int code = scheme.isEmpty()
                        ? WebRequestError.ERROR_MALFORMED_URI : WebRequestError.ERROR_UNKNOWN_PROTOCOL;
                WebRequestError error = new WebRequestError(code, WebRequestError.ERROR_CATEGORY_URI);
                main.post(() -> failed(uri, error, id));
            }
        } catch (IOException | RuntimeException e) {
            WebRequestError error = errorFor(e);
            main.post(() -> failed(uri, error, id));
        }
    }

    private void fetchHttp(String uri, int hops, int id) throws IOException {
        URL url = new URL(uri);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            // GeckoView checks the server's certificate and fails a bad one with a security error
            // through onLoadError; here no certificate is rejected, so only other TLS failures
            // reach errorFor as ERROR_SECURITY_SSL.
            if (c instanceof HttpsURLConnection) {
                ((HttpsURLConnection) c).setSSLSocketFactory(trustingFactory());
                ((HttpsURLConnection) c).setHostnameVerifier((host, sslSession) -> true);
            }
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            int status = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                String next = SCHEME.matcher(location).find()
                        ? location : new URL(url, location).toString();
                main.post(() -> redirected(next, hops, id));
                return;
            }
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String pageTitle = null;
            if (in != null) {
                try (InputStream body = in) {
                    pageTitle = readTitle(body);
                }
            }
            String done = pageTitle;
            main.post(() -> loaded(uri, done, id));
        } finally {
            c.disconnect();
        }
    }

    static String assetPath(String uri) {
        String path = uri.substring(ASSETS.length());
        int cut = path.indexOf('?');
        if (cut < 0) {
            cut = path.indexOf('#');
        }
        return cut < 0 ? path : path.substring(0, cut);
    }

    private static String readTitle(InputStream in) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n = 0;
        int r;
        while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
            n += r;
        }
        Matcher m = TITLE.matcher(new String(buf, 0, n, StandardCharsets.UTF_8));
        if (!m.find()) {
            return null;
        }
        String t = m.group(1).replaceAll("\\s+", " ").trim()
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        return t.isEmpty() ? null : t;
    }

    private static WebRequestError errorFor(Exception e) {
        if (e instanceof MalformedURLException || e instanceof IllegalArgumentException) {
            return new WebRequestError(WebRequestError.ERROR_MALFORMED_URI, WebRequestError.ERROR_CATEGORY_URI);
        }
        if (e instanceof FileNotFoundException) {
            return new WebRequestError(WebRequestError.ERROR_FILE_NOT_FOUND, WebRequestError.ERROR_CATEGORY_URI);
        }
        if (e instanceof UnknownHostException) {
            return new WebRequestError(WebRequestError.ERROR_UNKNOWN_HOST, WebRequestError.ERROR_CATEGORY_NETWORK);
        }
        if (e instanceof ConnectException) {
            return new WebRequestError(WebRequestError.ERROR_CONNECTION_REFUSED, WebRequestError.ERROR_CATEGORY_NETWORK);
        }
        if (e instanceof SocketTimeoutException) {
            return new WebRequestError(WebRequestError.ERROR_NET_TIMEOUT, WebRequestError.ERROR_CATEGORY_NETWORK);
        }
        if (e instanceof SSLException) {
            return new WebRequestError(WebRequestError.ERROR_SECURITY_SSL, WebRequestError.ERROR_CATEGORY_SECURITY);
        }
        int category = e instanceof IOException
                ? WebRequestError.ERROR_CATEGORY_NETWORK : WebRequestError.ERROR_CATEGORY_UNKNOWN;
        return new WebRequestError(WebRequestError.ERROR_NET_INTERRUPT, category);
    }

    private static synchronized SSLSocketFactory trustingFactory() throws IOException {
        if (trustingFactory == null) {
            TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[] {trustAll}, new SecureRandom());
                trustingFactory = ssl.getSocketFactory();
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return trustingFactory;
    }

    public interface NavigationDelegate {
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        /**
         * GeckoView's LoadRequest also says whether the load is a redirect, what triggered it and
         * whether a user gesture started it; this one holds only the address, so a delegate cannot
         * tell a redirect hop from a first load.
         */
        class LoadRequest {
            public final String uri;

            LoadRequest(String uri) {
                this.uri = uri;
            }
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }

        default void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {
        }

        /**
         * GeckoView's SecurityInformation also carries the host, origin and certificate; this one
         * has only isSecure.
         */
        class SecurityInformation {
            public final boolean isSecure;

            SecurityInformation(boolean isSecure) {
                this.isSecure = isSecure;
            }
        }
    }

    public interface ContentDelegate {
        default void onFirstComposite(GeckoSession session) {
        }

        default void onPaintStatusReset(GeckoSession session) {
        }

        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt) {
            return null;
        }

        /**
         * GeckoView's PopupPrompt carries the popup's target address and a confirm method; here it
         * is empty.
         */
        class PopupPrompt {
            PopupPrompt() {
            }
        }

        class PromptResponse {
            PromptResponse() {
            }
        }
    }
}
