package com.valrotia.android;

/**
 * Resource ids for the launch art drawables and the launcher icon.
 *
 * aapt gives type id 1 to attr, so drawable is 2 and mipmap 3; res/values/public.xml pins these.
 */
public final class R {

  public static final class drawable {

    public static final int gate_art = 0x7f020000;
    public static final int splash_art = 0x7f020001;
  }

  public static final class mipmap {

    public static final int ic_launcher = 0x7f030000;
  }
}
