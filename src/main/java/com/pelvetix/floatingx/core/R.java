package com.pelvetix.floatingx.core;

public final class R {
  private R() {
    // No operation.
  }
}
