package com.mivorio.dev137436.app270578;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 glideBuilder) {
        // Sets field g of the builder to Glide's PREFER_ARGB_8888 format. No other builder setting
        // is changed.
        glideBuilder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
