package com.aldeza.inspection;

public final class R {
  private R() {}

  public static final class drawable {
    public static int fleet_mark = 0x7f010000;
    private drawable() {}
  }

  public static final class style {
    public static int FleetTheme = 0x7f020001;
    public static int FleetLaunchTheme = 0x7f020000;
    private style() {}
  }
}
