package com.valrotia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test: Robolectric is the Android host. It launches MainActivity as the launcher
 * would, with the game server's stand-in up, and prints what the screen holds. Then the server
 * publishes a newer build and the player comes back to the app.
 *
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test public void start() throws Exception {
    GameServer server = GameServer.start();
    try {
      server.publish("1111111111111111111111111111111111111111111111111111111111111111", 4194304);
      ActivityController<MainActivity> app =
          Robolectric.buildActivity(MainActivity.class).create().start().resume();
      MainActivity activity = app.get();
      activity.pack.awaitReady(10_000);
      settle(activity, false);
      ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
          .getChildAt(0);
      System.out.println("web view loads: "
          + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
      System.out.println("pack index: " + activity.pack.size() + " files");
      print(activity, root);

      server.publish("2222222222222222222222222222222222222222222222222222222222222222", 5767168);
      app.pause().resume();
      settle(activity, true);
      print(activity, root);
      app.pause().stop().destroy();
    } finally {
      server.stop();
    }
  }

  /** Runs the main looper until the update check has answered, for ten seconds at most. */
  private static void settle(MainActivity activity, boolean card) throws InterruptedException {
    for (int i = 0; i < 200 && (card ? !activity.card.isShowing() : stored(activity).isEmpty());
        i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static String stored(MainActivity activity) {
    return activity.getSharedPreferences("valrotia-client", Context.MODE_PRIVATE)
        .getString("web-build", "");
  }

  private static void print(MainActivity activity, ViewGroup root) {
    StringBuilder views = new StringBuilder();
    for (int i = 0; i < root.getChildCount(); i++) {
      views.append(i == 0 ? "" : ", ").append(root.getChildAt(i).getClass().getSimpleName());
    }
    System.out.println("views on the root: " + views);
    System.out.println("update card showing: " + activity.card.isShowing()
        + "; stored build: " + stored(activity));
  }
}
