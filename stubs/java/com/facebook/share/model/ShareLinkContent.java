/* Stand-in for the Facebook SDK's ShareLinkContent: the builder keeps what the caller gives, shown by toString. */
package com.facebook.share.model;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShareLinkContent {
    private final Map<String, Object> fields;

    private ShareLinkContent(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "ShareLinkContent" + fields;
    }

    public static class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        public Builder setImageUrl(Uri imageUrl) {
            fields.put("imageUrl", imageUrl);
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            fields.put("contentTitle", contentTitle);
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            fields.put("contentDescription", contentDescription);
            return this;
        }

        /**
         * Shares the builder's map, so later setter calls change this content too, unlike the
         * SDK's copying constructor.
         */
        public ShareLinkContent build() {
            return new ShareLinkContent(fields);
        }
    }
}
