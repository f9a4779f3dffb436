// Stand-in for ML Kit's Text: the recognized text, as the text stand-in read it.
package com.google.mlkit.vision.text;

public class Text {
  private final String text;

  public Text(String text) { this.text = text; }

  public String getText() { return text; }
}
