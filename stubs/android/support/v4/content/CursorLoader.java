// Stand-in for the support library's v4 CursorLoader: hands on to android.content.CursorLoader.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

/**
 * A framework Loader here, unlike the library's class, which extends the support Loader.
 */
@SuppressWarnings("deprecation")
public class CursorLoader extends android.content.CursorLoader {

    public CursorLoader(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
