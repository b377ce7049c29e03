package net.mivorio.dev715649.app1009484;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override public final void a(f_2 geb) {
        // Prefers the ARGB_8888 decode format: full color and alpha at four bytes per pixel.
        geb.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
