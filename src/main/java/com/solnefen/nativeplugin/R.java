package com.solnefen.nativeplugin;

public final class R {
  private R() {
  }
}
