package com.pelvetix.floatingx.system;

public final class R {
  private R() {
    // No operation.
  }
}
