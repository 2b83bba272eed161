/* Stand-in for the Facebook SDK's GameRequestContent: the builder takes what the caller gives; nothing reads it. */
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    public enum Filters {
        APP_NON_USERS
    }

    public static class Builder {
        public Builder setMessage(String message) {
            return this;
        }

        public Builder setTitle(String title) {
            return this;
        }

        public Builder setData(String data) {
            return this;
        }

        public Builder setTo(String to) {
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            return this;
        }

        public Builder setFilters(Filters filters) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent();
        }
    }
}
