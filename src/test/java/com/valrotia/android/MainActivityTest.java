/*
 * Robolectric tests that launch MainActivity against the local GameServer and check what it shows,
 * serves and stores. Each test starts the server, sets the published build and the stored one,
 * then calls launch(), which also collects the web view and the client that intercepts its
 * requests. fetch() hands that client made-up requests, where a null answer means the request goes
 * to the network. The card tests find the card's views by their text, click them, and feed commits
 * or looper time until the card and the stored build reach the expected state.
 */
package com.valrotia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * OLD and NEW are both 64 lowercase hex characters; a test publishes NEW in upper case and
   * expects the stored build to stay OLD.
   */
  private static final String OLD = "1111111111111111111111111111111111111111111111111111111111111111";
  private static final String NEW = "abcdef0123456789abcdef0123456789abcdef0123456789abcdef0123456789";

  private GameServer server;

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ViewGroup root;
  private WebView web;
  private WebViewClient client;

  // Started inside each test's sandbox, so that its TLS comes from the provider the host installs.
  @Before public void startServer() throws Exception {
    server = GameServer.start();
  }

  @After public void stopServer() {
    // Stopping after each test frees port 443 for the next test's server.
    server.stop();
  }

  /** Launches the activity as Android does, then waits for the threads that its start runs. */
  private void launch() throws InterruptedException {
    // The threads that exist before setup are recorded so that only the ones setup starts, such as
    // the pack loader, are joined, for at most ten seconds each.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread) && !thread.isDaemon()) {
        thread.join(10_000);
      }
    }
    // Idling runs whatever those threads posted back to the main thread, such as showing the card,
    // before the views are read.
    shadowOf(Looper.getMainLooper()).idle();
    activity = controller.get();
    // The content view's first child is the activity's root frame, and the web view is its first
    // child because it is added before the splash.
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
    client = shadowOf(web).getWebViewClient();
  }

  /** A player who has seen OLD starts the app while the server publishes NEW. */
  private void launchWithNewerBuild() throws InterruptedException {
    seeBuild(OLD);
    // 5767168 bytes is 5.5 × 1048576, which the card shows as "Download size: 5.5 MB".
    server.publish(NEW, 5767168);
    launch();
  }

  private static void seeBuild(String version) {
    // commit() writes at once, so the stored build is there before launch() starts the activity;
    // the file and key match the ones Start reads.
    prefs().edit().putString("web-build", version).commit();
  }

  private static String storedBuild() {
    return prefs().getString("web-build", "");
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("valrotia-client", Context.MODE_PRIVATE);
  }

  private WebResourceResponse fetch(final String method, final String url) {
    // Only getUrl() and getMethod() are read by the activity's interceptor; the other answers are
    // fixed.
    return client.shouldInterceptRequest(web, new WebResourceRequest() {
      @Override public Uri getUrl() {
        return Uri.parse(url);
      }

      @Override public boolean isForMainFrame() {
        return false;
      }

      @Override public boolean isRedirect() {
        return false;
      }

      @Override public boolean hasGesture() {
        return false;
      }

      @Override public String getMethod() {
        return method;
      }

      @Override public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
      }
    });
  }

  /**
   * Drains the response stream 256 bytes at a time and decodes the result as UTF-8.
   */
  private static String body(WebResourceResponse response) throws Exception {
    InputStream in = response.getData();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[256];
    for (int n; (n = in.read(buf)) != -1; ) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /** The card, inside the veil that is the root's top view. */
  private ViewGroup card() {
    // Assumes the veil is the last view added to the root and holds the card as its first child.
    return (ViewGroup) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
  }

  /** The card's view that shows this text. */
  private TextView text(String shown) {
    // Looks only at the card's direct children and throws if none matches, so calling it alone
    // works as an assertion.
    ViewGroup card = card();
    for (int i = 0; i < card.getChildCount(); i++) {
      View child = card.getChildAt(i);
      if (child instanceof TextView && shown.equals(((TextView) child).getText().toString())) {
        return (TextView) child;
      }
    }
    throw new AssertionError("no view shows " + shown);
  }

  private ProgressBar progress() {
    ViewGroup card = card();
    for (int i = 0; i < card.getChildCount(); i++) {
      if (card.getChildAt(i) instanceof ProgressBar) {
        return (ProgressBar) card.getChildAt(i);
      }
    }
    throw new AssertionError("no progress bar");
  }

  @Test public void startsTheGameUnderTheSplash() throws Exception {
    launch();
    assertEquals("https://client.example/", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getDomStorageEnabled());
    assertEquals(R.drawable.gate_art, shadowOf(
        activity.getWindow().getDecorView().getBackground()).getCreatedFromResId());
    // No build is published, so the server answers 404 and the root holds only the web view and
    // the splash.
    assertEquals(2, root.getChildCount());
    View splash = root.getChildAt(1);
    assertEquals(R.drawable.splash_art,
        shadowOf(((ImageView) splash).getDrawable()).getCreatedFromResId());

    // The first commit removes the splash, leaving the web view as the only child.
    client.onPageCommitVisible(web, "https://client.example/");
    assertEquals(1, root.getChildCount());
    assertEquals(web, root.getChildAt(0));
  }

  @Test public void servesPackedFilesWithTheirExactBytes() throws Exception {
    launch();
    // 7be210 is the stamp the index lists for js/game.js, so the packed bytes answer.
    WebResourceResponse script = fetch("GET", "https://client.example/js/game.js?v=7be210");
    assertEquals("document.title = 'Valrotia, served from the pack';\n", body(script));
    assertEquals("text/javascript", script.getMimeType());
    // No v: the packed file is served for any build.
    WebResourceResponse page = fetch("GET", "https://client.example/index.html");
    assertEquals("text/html", page.getMimeType());
    assertTrue(body(page).startsWith("<!doctype html>"));
  }

  @Test public void everythingElseGoesToTheNetwork() throws Exception {
    ShadowLog.clear();
    launch();
    // The stamp 000000 differs from the index's 7be210, so this request goes to the network.
    assertNull(fetch("GET", "https://client.example/js/game.js?v=000000"));
    assertNull(fetch("GET", "https://client.example/missing.js"));
    assertNull(fetch("GET", "https://client.example/blank-stamp.txt"));
    assertNull(fetch("GET", "https://client.example/broken.txt?v=ab12cd"));
    assertNull(fetch("GET", "https://client.example/lost.txt?v=ee0f11"));
    // The POST and the other host return before the seen counter moves.
    assertNull(fetch("POST", "https://client.example/index.html"));
    assertNull(fetch("GET", "https://elsewhere.example/index.html"));
    // From the six GET requests to client.example in this test, only this one is served, giving
    // seen 6, hits 1 and misses 5 in the log written by onDestroy.
    assertNotNull(fetch("GET", "https://client.example/data/units.json?v=c04d55"));

    controller.pause().stop().destroy();
    boolean logged = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ValroTia")) {
      logged |= item.msg.equals("pack: seen 6, hits 1, misses 5");
    }
    assertTrue(logged);
  }

  @Test public void thePageReadsTheIndex() throws Exception {
    launch();
    Object bridge = shadowOf(web).getJavascriptInterface(MainActivity.PACK_INTERFACE);
    // The bridge is an anonymous class and not public, so its index() is found by reflection and
    // made accessible before it is invoked.
    Method index = bridge.getClass().getMethod("index");
    index.setAccessible(true);
    JSONObject files = new JSONObject((String) index.invoke(bridge)).getJSONObject("files");
    assertEquals(4, files.length());
    assertEquals("3f9a1c", files.getString("index.html"));
    assertEquals("7be210", files.getString("js/game.js"));
    assertEquals("c04d55", files.getString("data/units.json"));
    assertEquals("ee0f11", files.getString("lost.txt"));
  }

  @Test public void aFreshInstallStoresThePublishedBuild() throws Exception {
    // With no stored build, the published one is stored and no card is shown.
    server.publish(OLD, 5767168);
    launch();
    assertEquals(OLD, storedBuild());
    assertFalse(activity.card.isShowing());
  }

  @Test public void aVersionThatIsNotABuildIdChangesNothing() throws Exception {
    seeBuild(OLD);
    server.publish(NEW.toUpperCase(), 5767168);
    launch();
    assertEquals(OLD, storedBuild());
    assertFalse(activity.card.isShowing());
  }

  @Test public void aNewerBuildShowsTheCardUntilLater() throws Exception {
    launchWithNewerBuild();
    assertTrue(activity.card.isShowing());
    text("Download size: 5.5 MB");
    // A commit with no refresh running leaves the card.
    client.onPageCommitVisible(web, "https://client.example/");
    assertTrue(activity.card.isShowing());

    // Later dismisses the card and leaves OLD stored, so the same card can come back.
    text("Later").performClick();
    assertFalse(activity.card.isShowing());
    assertEquals(OLD, storedBuild());
  }

  @Test public void updateRefreshesAndTheCommitStoresTheBuild() throws Exception {
    launchWithNewerBuild();
    text("Update").performClick();
    // Update clears the web view's cache and then runs the refresh script.
    assertTrue(shadowOf(web).wasClearCacheCalled());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("comobile-shell-"));
    assertEquals(View.VISIBLE, progress().getVisibility());
    assertEquals(View.GONE, text("Later").getVisibility());
    assertFalse(text("Updating…").isEnabled());

    // Back keeps the card while the refresh runs.
    activity.onBackPressed();
    assertTrue(activity.card.isShowing());

    // This commit ends the refresh, closes the card and stores NEW.
    client.onPageCommitVisible(web, "https://client.example/?_clientUpdate=1");
    assertFalse(activity.card.isShowing());
    assertEquals(NEW, storedBuild());
  }

  @Test public void withNoCommitTheTimeoutBringsUpdateBack() throws Exception {
    launchWithNewerBuild();
    text("Update").performClick();
    // Moves the main looper fifteen seconds ahead with no commit, which is long enough for the
    // refresh timeout to bring the Update and Later buttons back with the error text.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertTrue(text("Update").isEnabled());
    assertEquals(View.VISIBLE, text("Later").getVisibility());
    assertEquals(View.GONE, progress().getVisibility());
    text("Could not refresh the client. Check your connection and try again.");

    // With no refresh running, back dismisses the card and OLD stays stored.
    activity.onBackPressed();
    assertFalse(activity.card.isShowing());
    assertEquals(OLD, storedBuild());
  }
}
