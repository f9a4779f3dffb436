package com.lorbetro.astal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

// Native graphics decode as a device does: a file that is not an image gives no bitmap.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  /** Writes `text`, printed large in black on white, to `file` as an image of that format . */
  private static void printed(String text, String format, File file) throws Exception {
    BufferedImage img = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    g.fillRect(0, 0, 900, 200);
    g.setColor(java.awt.Color.BLACK);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 80));
    g.drawString(text, 30, 130);
    g.dispose();
    ImageIO.write(img, format, file);
  }

  /** The activity the bridge call started for a result, checked to be `action` for `requestCode`. */
  private static IntentForResult started(Page page, String action, int requestCode) {
    IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(action, started.intent.getAction());
    assertEquals(requestCode, started.requestCode);
    return started;
  }

  @Test
  public void cameraPhotoIsReadIntoOnScanResultOrCancelled() throws Exception {
    Page page = new Page();
    page.bridge.scanCode();
    IntentForResult started = started(page, MediaStore.ACTION_IMAGE_CAPTURE, 71);
    Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertTrue(out.toString(), out.toString().startsWith("content://com.lorbetro.astal.files/"));

    printed("PAPER JAM E05", "jpg", new File(page.activity.getCacheDir(), "scan.jpg"));
    shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    List<String> sent = page.await("onScanResult", 30000);
    assertTrue(sent.toString(), sent.get(sent.size() - 1).contains("PAPER JAM E05"));

    page.bridge.scanCode();
    started = shadowOf(page.activity).getNextStartedActivityForResult();
    shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals("window.onScanCancel&&window.onScanCancel()", page.last());
  }

  @Test
  public void galleryImageIsReadOrCancelledOrRefused() throws Exception {
    Page page = new Page();
    page.bridge.pickImageCode();
    IntentForResult started = started(page, Intent.ACTION_CHOOSER, 72);

    File image = new File(page.activity.getCacheDir(), "picked.png");
    printed("TONER LOW C41", "png", image);
    shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    List<String> sent = page.await("onScanResult", 30000);
    assertTrue(sent.toString(), sent.get(sent.size() - 1).contains("TONER LOW C41"));

    shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertEquals("window.onScanCancel&&window.onScanCancel()", page.last());

    File notImage = new File(page.activity.getCacheDir(), "notes.txt");
    Files.writeString(notImage.toPath(), "not a picture");
    shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
    assertEquals("window.onScanError&&window.onScanError('photo')", page.last());
  }
}
