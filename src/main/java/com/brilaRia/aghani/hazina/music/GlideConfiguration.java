package com.brilaRia.aghani.hazina.music;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers full 32-bit ARGB_8888 decoding, trading memory for image quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
