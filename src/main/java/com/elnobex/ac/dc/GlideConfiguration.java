/*
 * Glide module that makes Glide prefer the 32-bit ARGB_8888 bitmap format, which keeps full alpha
 * and color depth when decoding images. It registers no extra components.
 */
package com.elnobex.ac.dc;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

@SuppressWarnings({"UnusedDeclaration"})
public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
