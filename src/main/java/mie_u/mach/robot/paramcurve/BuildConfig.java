package mie_u.mach.robot.paramcurve;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
