package com.valrotia.android;

/**
 * Resource ids for the launch art drawables and the launcher icon.
 */
public final class R {

  public static final class drawable {

    public static final int gate_art = 0x7f010000;
    public static final int splash_art = 0x7f010001;
  }

  public static final class mipmap {

    public static final int ic_launcher = 0x7f020000;
  }
}
