// Stand-in for ML Kit's Latin-script TextRecognizerOptions: the default options, nothing to set.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
  public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

  private TextRecognizerOptions() { }
}
