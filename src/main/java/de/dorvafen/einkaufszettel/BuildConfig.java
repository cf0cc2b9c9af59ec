package de.dorvafen.einkaufszettel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.example.einkaufszettel";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.0.1";
  public static final int VERSION_CODE = 503;
}
