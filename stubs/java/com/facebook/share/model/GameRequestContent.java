/* Stand-in for the Facebook SDK's GameRequestContent: the builder keeps what the caller gives, shown by toString. */
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameRequestContent {
    private final Map<String, Object> fields;

    private GameRequestContent(Map<String, Object> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "GameRequestContent" + fields;
    }

    public enum Filters {
        APP_NON_USERS
    }

    public static class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        public Builder setMessage(String message) {
            fields.put("message", message);
            return this;
        }

        public Builder setTitle(String title) {
            fields.put("title", title);
            return this;
        }

        public Builder setData(String data) {
            fields.put("data", data);
            return this;
        }

        public Builder setTo(String to) {
            fields.put("to", to);
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            fields.put("recipients", recipients);
            return this;
        }

        public Builder setFilters(Filters filters) {
            fields.put("filters", filters);
            return this;
        }

        /**
         * Shares this builder's map, so setters called after build change the built content; the
         * SDK's content copies the builder's values instead.
         */
        public GameRequestContent build() {
            return new GameRequestContent(fields);
        }
    }
}
