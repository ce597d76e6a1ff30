/*
 * Checks the server's published client build against the last build recorded in shared preferences
 * and, when they differ, shows a full-screen update card over the WebView. check runs the fetch on
 * its own thread, records the first valid build as a baseline, and posts onUpdate to the main
 * looper for any later, different build. show builds the card; its Update button runs the refresh
 * script and arms a timeout, then either committed or the timeout ends the refresh. The refreshing
 * flag and overlay are shared by every method, and refresh, the timeout and committed rely on
 * views that only show creates.
 */
package com.valrotia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A modal that asks the player to update when the server publishes a newer
 * client build. It is built from raw views.
 *
 * The update refreshes the service worker registration, deletes every
 * comobile-shell-* cache, then navigates with a cache-busting query.
 */
final class UpdateCard {

  /**
   * The stored build is written in only two places: by check for the first valid build, and by
   * committed after a refresh.
   */
  private static final String PREFS = "valrotia-client";
  private static final String KEY_BUILD = "web-build";

  /** The published-build JSON. */
  private static final String VERSION_URL =
      "https://client.example/client-version.json";

  /**
   * The refresh: update the service worker, drop the old shell caches, then
   * navigate with a cache-busting query so nothing is served from the stale
   * cache. Errors inside the script are swallowed; the timeout below restores
   * the card if no refresh happens.
   */
  private static final String REFRESH_JS =
      "(async function(){try{var r=await navigator.serviceWorker.getRegistration();"
      + "if(r){try{await r.update();}catch(e){}}}catch(e){}"
      + "try{var ns=await caches.keys();for(var i=0;i<ns.length;i++){"
      + "if(ns[i].indexOf('comobile-shell-')===0){await caches.delete(ns[i]);}}}catch(e){}"
      + "location.replace('/?_clientUpdate='+Date.now());})();";

  /** If no refresh lands inside this window, restore the button and explain. */
  private static final long REFRESH_TIMEOUT_MS = 15_000;

  interface Host {

    /** Called just before the refresh script runs. */
    void beforeRefresh();
  }

  /** Reports a newer published build discovered by {@link #check}. */
  interface Watcher {
    /**
     * Runs on the main looper. The version is always 64 lowercase hex characters, and bytes is 0
     * when the server sent no size.
     */
    void onUpdate(String version, long bytes);
  }

  private final Activity activity;
  private final ViewGroup root;
  private final WebView web;
  private final Host host;
  /**
   * Bound to the main looper, so the callback posted from check's thread and the timeout both run
   * on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * Non-null exactly while the card is attached to root; isShowing and the guard in show depend on
   * it.
   */
  private FrameLayout overlay;
  private TextView action;
  private TextView later;
  private ProgressBar progress;
  private TextView status;
  /**
   * Set by show and written to preferences only by committed, so pressing Later leaves the stored
   * build unchanged and the next check reports the same build again.
   */
  private String pendingVersion;
  /**
   * True from refresh until the timeout or committed; while it is set, Later, dismiss and a second
   * refresh do nothing.
   */
  private boolean refreshing;

  UpdateCard(Activity activity, ViewGroup root, WebView web, Host host) {
    this.activity = activity;
    this.root = root;
    this.web = web;
    this.host = host;
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Asks the server which build is published, on a background thread. A failed
   * attempt is ignored.
   */
  void check(Watcher watcher) {
    // A null watcher returns before any thread or request is started.
    if (watcher == null) {
      return;
    }
    new Thread(new Runnable() {
      @Override public void run() {
        JSONObject v = fetch();
        if (v == null) {
          return;
        }
        final String version = v.optString("version", "");
        // The whole string must match, so an uppercase hash, a shorter value or the empty default
        // from a missing field are all dropped silently.
        if (!version.matches("[a-f0-9]{64}")) {
          return;
        }
        // 0 when absent; show then leaves out the download size line.
        final long bytes = v.optLong("bytes", 0);
        String seen = prefs().getString(KEY_BUILD, "");
        if (seen.length() == 0) {
          // The first confirmed build is only a baseline.
          prefs().edit().putString(KEY_BUILD, version).apply();
          return;
        }
        // A differing version is reported but never stored here, so each check keeps reporting it
        // until committed records it.
        if (seen.equals(version)) {
          return;
        }
        ui.post(new Runnable() {
          @Override public void run() {
            watcher.onUpdate(version, bytes);
          }
        });
      }
    }).start();
  }

  private JSONObject fetch() {
    HttpURLConnection c = null;
    try {
      // The millisecond query makes each request URL unique, and together with the no-cache header
      // it keeps caches along the way from answering with an older copy.
      c = (HttpURLConnection) new URL(
          VERSION_URL + "?t=" + System.currentTimeMillis()).openConnection();
      // Both the connect phase and each read are bounded at 8 seconds, which caps how long the
      // background thread can block.
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      c.setRequestProperty("Cache-Control", "no-cache");
      c.setRequestProperty("Accept", "application/json");
      // Any status other than 200 counts as a failed check.
      if (c.getResponseCode() != 200) {
        return null;
      }
      InputStream in = c.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[2048];
      int n;
      while ((n = in.read(buf)) != -1) {
        out.write(buf, 0, n);
      }
      in.close();
      return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception ex) {
      return null;
    } finally {
      // The connection is disconnected on every path, including the early return for a non-200
      // status.
      if (c != null) {
        c.disconnect();
      }
    }
  }

  boolean isShowing() {
    return overlay != null;
  }

  /**
   * Rounds to the nearest pixel, e.g. density 2.75 gives dp(14) = 14 × 2.75 + 0.5 = 39.
   */
  private int dp(int value) {
    return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  private static int color(String hex) {
    return Color.parseColor(hex);
  }

  void show(final String version, long bytes) {
    // A second call while the card is up is ignored, so pendingVersion keeps the first version
    // even if a newer one arrives.
    if (overlay != null) {
      return;
    }
    pendingVersion = version;

    FrameLayout veil = new FrameLayout(activity);
    veil.setBackgroundColor(color("#B3000000"));
    // Swallows every touch so nothing reaches the page behind the veil.
    veil.setClickable(true);
    veil.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent e) {
        return true;
      }
    });

    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(dp(30), dp(26), dp(30), dp(22));
    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(color("#F20B0D0C"));
    cardBg.setCornerRadius(dp(14));
    cardBg.setStroke(dp(1), color("#806B5A33"));
    card.setBackground(cardBg);
    // Clickable so taps on the card's empty area are consumed by the card rather than passed to
    // the veil.
    card.setClickable(true);

    TextView heading = new TextView(activity);
    heading.setText("Update required");
    heading.setTextColor(color("#E8D9A8"));
    heading.setTextSize(22);
    heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
    heading.setGravity(Gravity.CENTER);
    card.addView(heading, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView copy = new TextView(activity);
    copy.setText("A new version of Elements Conquer is ready.");
    copy.setTextColor(color("#D6DBD2"));
    copy.setTextSize(15);
    copy.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    cParams.topMargin = dp(12);
    card.addView(copy, cParams);

    // The size uses binary megabytes, e.g. 5242880 bytes / 1048576 gives "Download size: 5.0 MB".
    if (bytes > 0) {
      TextView meta = new TextView(activity);
      meta.setText(String.format(Locale.US, "Download size: %.1f MB", bytes / 1048576.0));
      meta.setTextColor(color("#9FA99B"));
      meta.setTextSize(14);
      meta.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      mParams.topMargin = dp(8);
      card.addView(meta, mParams);
    }

    action = new TextView(activity);
    action.setText("Update");
    action.setTextColor(color("#241C0A"));
    action.setTextSize(17);
    action.setTypeface(action.getTypeface(), Typeface.BOLD);
    action.setGravity(Gravity.CENTER);
    GradientDrawable actionBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {color("#F2E3B4"), color("#C9A94F")});
    actionBg.setCornerRadius(dp(8));
    action.setBackground(actionBg);
    action.setClickable(true);
    action.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        refresh();
      }
    });
    // Dims only on ACTION_DOWN, and any later action restores full alpha. Returning false lets the
    // click listener still fire, and a disabled button is left untouched.
    action.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent e) {
        if (!v.isEnabled()) {
          return false;
        }
        v.setAlpha(e.getAction() == MotionEvent.ACTION_DOWN ? 0.82f : 1f);
        return false;
      }
    });
    LinearLayout.LayoutParams aParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
    aParams.topMargin = dp(22);
    card.addView(action, aParams);

    later = new TextView(activity);
    later.setText("Later");
    later.setTextColor(color("#8F998C"));
    later.setTextSize(14);
    later.setGravity(Gravity.CENTER);
    later.setPadding(0, dp(14), 0, dp(4));
    later.setClickable(true);
    later.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (!refreshing) {
          hide();
        }
      }
    });
    card.addView(later, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    progress = new ProgressBar(activity);
    progress.setIndeterminate(true);
    progress.getIndeterminateDrawable().setTint(color("#E8D9A8"));
    progress.setVisibility(View.GONE);
    LinearLayout.LayoutParams pParams = new LinearLayout.LayoutParams(dp(28), dp(28));
    pParams.topMargin = dp(16);
    card.addView(progress, pParams);

    status = new TextView(activity);
    status.setTextColor(color("#C9A94F"));
    status.setTextSize(13);
    status.setGravity(Gravity.CENTER);
    status.setVisibility(View.GONE);
    LinearLayout.LayoutParams sParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    sParams.topMargin = dp(10);
    card.addView(status, sParams);

    int width = activity.getResources().getDisplayMetrics().widthPixels;
    // Caps the card at 560dp or 86% of the screen width; e.g. 1080px wide at density 2.75 gives
    // min(1540, 928) = 928px.
    int cardWidth = Math.min(dp(560), (int) (width * 0.86f));
    veil.addView(card, new FrameLayout.LayoutParams(cardWidth,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    root.addView(veil, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    overlay = veil;
  }

  /** Closes the card unless a refresh is in flight. */
  void dismiss() {
    if (!refreshing) {
      hide();
    }
  }

  /**
   * Safe to call twice, because a null overlay returns early.
   */
  private void hide() {
    if (overlay == null) {
      return;
    }
    root.removeView(overlay);
    overlay = null;
  }

  /**
   * Puts the card into its busy state before the script runs, so the button cannot be pressed
   * again and Later is hidden.
   */
  private void refresh() {
    if (refreshing) {
      return;
    }
    refreshing = true;
    action.setText("Updating…");
    action.setEnabled(false);
    later.setVisibility(View.GONE);
    progress.setVisibility(View.VISIBLE);
    status.setText("Refreshing the game client…");
    status.setVisibility(View.VISIBLE);

    if (host != null) {
      host.beforeRefresh();
    }
    // No result callback is used, and the script swallows its own errors, so only committed or the
    // timeout can end the refreshing state.
    web.evaluateJavascript(REFRESH_JS, null);

    // If the refresh has not committed within the timeout, it is reported as failed.
    ui.postDelayed(timeout, REFRESH_TIMEOUT_MS);
  }

  /**
   * One instance is both posted and removed, so removeCallbacks in committed matches the exact
   * runnable that refresh posted. It keeps pendingVersion and leaves the error text visible, so
   * the player can retry.
   */
  private final Runnable timeout = new Runnable() {
    @Override public void run() {
      if (!refreshing) {
        return;
      }
      refreshing = false;
      action.setText("Update");
      action.setEnabled(true);
      later.setVisibility(View.VISIBLE);
      progress.setVisibility(View.GONE);
      status.setText("Could not refresh the client. Check your connection and try again.");
    }
  };

  /**
   * The refresh has gone through. Closes the card and records the new build as
   * the one seen.
   */
  void committed() {
    // Does nothing unless a refresh started from this card is in flight, so an unrelated call
    // never records a build.
    if (!refreshing) {
      return;
    }
    refreshing = false;
    // Drops the pending timeout. Because refreshing is already false, a timeout that ran anyway
    // would return without touching the views.
    ui.removeCallbacks(timeout);
    hide();

    if (pendingVersion != null) {
      // apply writes in the background. The next check compares against this value, so the same
      // build is not offered again.
      prefs().edit().putString(KEY_BUILD, pendingVersion).apply();
      pendingVersion = null;
    }
  }
}
