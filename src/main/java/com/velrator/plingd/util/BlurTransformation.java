/*
 * Picasso transformation that blurs a bitmap with RenderScript's intrinsic blur at a radius fixed
 * when constructed. transform wraps the source in an input allocation, blurs it into an output of
 * the same type, copies that into a new bitmap and destroys every RenderScript object it created.
 */
package com.velrator.plingd.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class BlurTransformation implements Transformation {
  protected final Context context;
  protected final int radius;

  public BlurTransformation(Context context, int radius) {
    this.context = context;
    // RenderScript blur only accepts radii from 1 to 25
    if (radius < 1) {
      this.radius = 1;
    } else if (radius > 25) {
      this.radius = 25;
    } else {
      this.radius = radius;
    }
  }

  @Override public Bitmap transform(Bitmap source) {
    Bitmap dest = Bitmap.createBitmap(source);
    RenderScript rs = RenderScript.create(context);
    Allocation input = Allocation.createFromBitmap(rs, source, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SCRIPT);
    Allocation output = Allocation.createTyped(rs, input.getType());

    // The element has four 8-bit channels per pixel, and it must match the pixel format of the
    // bitmap being blurred.
    ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

    script.setInput(input);
    script.setRadius(radius);
    script.forEach(output);

    output.copyTo(dest);
    // Each call frees its own script, allocations and context once the result is copied out.
    script.destroy();
    input.destroy();
    output.destroy();
    rs.destroy();

    return dest;
  }

  @Override public String key() {
    return "blurred";
  }
}
