package com.brilanex.kontraktor;

public final class R {
  private R(){}
  public static final class mipmap { public static int brilanex_variant_icon = 0x7f080000; private mipmap(){} }
  public static final class drawable { public static int brilanex_logo = 0x7f040028; public static int brilanex_variant_background = 0x7f040029; public static int brilanex_variant_foreground = 0x7f04002a; private drawable(){} }
  public static final class style { public static int AppTheme = 0x7f0b0000; private style(){} }
}
