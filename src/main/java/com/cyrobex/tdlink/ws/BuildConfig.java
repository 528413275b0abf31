package com.cyrobex.tdlink.ws;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
