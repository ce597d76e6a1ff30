package com.valrotia.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;

/**
 * The launcher activity: the game full-screen in a web view, its files served out of the APK's
 * pack, and the update card over it when the server publishes a newer build. The views are built
 * in code.
 */
public final class MainActivity extends Activity {

  private static final String TAG = "ValroTia";

  /** The game's origin. UpdateCard's VERSION_URL and its refresh script point at it too. */
  private static final String GAME_URL = "https://client.example/";
  private static final String GAME_HOST = "client.example";

  /** The page reads the pack's index through this interface. */
  static final String PACK_INTERFACE = "ValroTiaPack";

  /** A request waits at most this long for the index, then goes to the network. */
  private static final long INDEX_WAIT_MS = 5_000;

  private FrameLayout root;
  private WebView web;
  private ImageView splash;
  PackAssets pack;
  UpdateCard card;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The gate art fills the window until the page draws over it.
    getWindow().setBackgroundDrawableResource(R.drawable.gate_art);

    pack = new PackAssets(getAssets());
    // load() blocks on the index, so it runs off the main thread. Requests wait on its latch.
    new Thread(new Runnable() {
      @Override public void run() {
        pack.load();
      }
    }).start();

    root = new FrameLayout(this);
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    web.addJavascriptInterface(new Object() {
      // Called on the web view's bridge thread, so waiting here does not stall the page's UI.
      @JavascriptInterface public String index() {
        // Before the index is read, indexJson() would cache a partial document, so nothing is
        // returned.
        return pack.awaitReady(INDEX_WAIT_MS) ? pack.indexJson() : null;
      }
    }, PACK_INTERFACE);
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"GET".equals(request.getMethod()) || !GAME_HOST.equals(url.getHost())) {
          return null;
        }
        pack.seen.incrementAndGet();
        if (!pack.awaitReady(INDEX_WAIT_MS)) {
          return null;
        }
        String path = url.getPath().replaceFirst("^/", "");
        String stamp = url.getQueryParameter("v");
        byte[] data = pack.serve(path, stamp == null ? "" : stamp);
        if (data == null) {
          return null;
        }
        return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null,
            new ByteArrayInputStream(data));
      }

      @Override public void onPageCommitVisible(WebView view, String url) {
        if (splash != null) {
          root.removeView(splash);
          splash = null;
        }
        card.committed();
      }
    });
    root.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    splash = new ImageView(this);
    splash.setImageResource(R.drawable.splash_art);
    root.addView(splash, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);

    card = new UpdateCard(this, root, web, new UpdateCard.Host() {
      @Override public void beforeRefresh() {
        // The refresh navigates away, so the web view's own cache must not answer it either.
        web.clearCache(true);
      }
    });
    web.loadUrl(GAME_URL);
  }

  @Override protected void onResume() {
    super.onResume();
    if (!card.isShowing()) {
      card.check(new UpdateCard.Watcher() {
        @Override public void onUpdate(String version, long bytes) {
          card.show(version, bytes);
        }
      });
    }
  }

  @Override public void onBackPressed() {
    if (card.isShowing()) {
      // The card stays while a refresh runs.
      card.dismiss();
      return;
    }
    super.onBackPressed();
  }

  @Override protected void onDestroy() {
    Log.i(TAG, "pack: seen " + pack.seen.get() + ", hits " + pack.hits.get()
        + ", misses " + pack.misses.get());
    super.onDestroy();
  }
}
