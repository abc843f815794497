package ru.braririo.screen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.braririo.screen.phone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phone";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "1.1.0";
  public static final boolean IS_TV = false;
  public static final String REMOTE_ORIGIN = "https://remote.sample-host.example";
  public static final String UPDATE_ORIGIN = "https://sample-host.example";
}
