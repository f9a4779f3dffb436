// Stand-in for ML Kit's InputImage (its recognizer is native Android code that can't load on the
// JVM): just the members MainActivity and the text stand-in call.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap); }

  public Bitmap getBitmapInternal() { return bitmap; }
}
