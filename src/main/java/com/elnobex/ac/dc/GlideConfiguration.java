package com.elnobex.ac.dc;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings({"UnusedDeclaration"})
public class GlideConfiguration implements a {

    @Override
    public void a(f_2 builder) {
        // PREFER_ARGB_8888 asks for four bytes per pixel, keeping full colour and alpha at higher
        // memory cost.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
