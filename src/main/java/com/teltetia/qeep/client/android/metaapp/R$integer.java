package com.teltetia.qeep.client.android.metaapp;

public final class R$integer
{
  /**
   * A compile-time constant, so every reader holds the copy of 2131296256 made when it was
   * compiled.
   */
  public static final int google_play_services_version = 2131296256;
}
