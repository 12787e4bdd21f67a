package com.dravelor.bbq;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
