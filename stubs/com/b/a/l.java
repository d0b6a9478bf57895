// Stand-in for an image-loading library (obfuscated com.b.a.l): l.a(context).a(url).a(imageView) loads the image into the view through Picasso.
package com.b.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class l {

    private final Picasso picasso;

    private l(Picasso picasso) {
        this.picasso = picasso;
    }

    /** with(context). */
    public static l a(Context context) {
        return new l(Picasso.with(context));
    }

    /** load(url). */
    public Request a(String url) {
        return new Request(picasso.load(url));
    }

    public static class Request {
        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        /** into(imageView). */
        public void a(ImageView target) {
            creator.into(target);
        }
    }
}
