/*
 * Parses the path of the incoming link and forwards to NavigationActivity. For album screens it
 * adds a fragment name, a TYPE and a LINK_OBJECT JSON string built from the id and name. The
 * activity finishes as soon as it has started NavigationActivity. A link with no data, a malformed
 * segment or an unknown kind still opens NavigationActivity, just with no extras.
 */
package com.velrator.plingd.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Opened with a share link as data (push notification): http://host/share/{ab|ar|ca|nw|sg}id/slug.
 * Albums, artists and categories open AlbumOnlineActivity, news MovieNews, in NavigationActivity;
 * any other link just opens the app.
 */
public class LinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, NavigationActivity.class);
        Uri uri = getIntent().getData();
        List<String> path = uri == null ? null : uri.getPathSegments();
        // The second segment must be two kind characters followed by 1 to 18 digits, which keeps
        // Long.parseLong below from overflowing. For example, "ca123" gives kind "ca" and id
        // "123".
        if (path != null && path.size() >= 2 && "share".equals(path.get(0)) && path.get(1).length() > 2
                && path.get(1).substring(2).matches("\\d{1,18}")) {
            String kind = path.get(1).substring(0, 2);
            String id = path.get(1).substring(2);
            // the slug is the name with blanks as underscores, in lower case
            String name = path.size() > 2 ? path.get(2).replace('_', ' ') : null;
            JsonObject link = new JsonObject();
            switch (kind) {
                case "ab":
                case "ar":
                    link.addProperty("id", id);
                    link.addProperty("name", name);
                    intent.putExtra("fragment", "AlbumOnlineActivity");
                    // ab and ar keep the id as a string. ca and nw parse it to a number, and ca
                    // also stores the name as its description.
                    intent.putExtra("TYPE", kind.toUpperCase());
                    intent.putExtra("LINK_OBJECT", link.toString());
                    break;
                case "ca":
                    link.addProperty("cid", Long.parseLong(id));
                    link.addProperty("name", name);
                    link.addProperty("desc", name);
                    intent.putExtra("fragment", "AlbumOnlineActivity");
                    intent.putExtra("TYPE", "CA");
                    intent.putExtra("LINK_OBJECT", link.toString());
                    break;
                case "nw":
                    link.addProperty("id", Long.parseLong(id));
                    intent.putExtra("fragment", "MovieNews");
                    intent.putExtra("LINK_OBJECT", link.toString());
                    break;
            }
        }
        startActivity(intent);
        finish();
    }
}
