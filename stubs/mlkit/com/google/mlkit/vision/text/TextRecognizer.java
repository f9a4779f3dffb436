// Stand-in for ML Kit's TextRecognizer: reads the text for real with Debian's tesseract-ocr
// (`tesseract FILE stdout` on the image written as PNG), off the main thread; any failure fails
// the Task.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class TextRecognizer {
  private static final Executor BACKGROUND = new Executor() {
    @Override public void execute(Runnable r) { Thread t = new Thread(r, "ocr"); t.setDaemon(true); t.start(); }
  };

  TextRecognizer() { }

  /** Each process() call removes its own file and ends its own tesseract run: nothing is left to release. */
  public void close() { }

  public Task<Text> process(final InputImage image) {
    return Tasks.call(BACKGROUND, new Callable<Text>() {
      @Override public Text call() throws Exception {
        File png = File.createTempFile("ocr", ".png");
        try {
          try (FileOutputStream out = new FileOutputStream(png)) {
            if (!image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out)) {
              throw new Exception("the image could not be written");
            }
          }
          Process p = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout")
              .redirectError(ProcessBuilder.Redirect.DISCARD).start();
          ByteArrayOutputStream text = new ByteArrayOutputStream();
          try (InputStream in = p.getInputStream()) { in.transferTo(text); }
          if (p.waitFor() != 0) throw new Exception("tesseract failed");
          return new Text(text.toString("UTF-8").trim());
        } finally {
          png.delete();
        }
      }
    });
  }
}
