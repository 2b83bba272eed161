/* Stand-in for Zendesk's RequestConfiguration: the request subject and tags. */
package zendesk.support.request;

import java.util.List;

import zendesk.configurations.Configuration;

public class RequestConfiguration implements Configuration {
    public final String subject;
    public final List<String> tags;

    private RequestConfiguration(String subject, List<String> tags) {
        this.subject = subject;
        this.tags = tags;
    }

    public static class Builder {
        private String subject;
        private List<String> tags;

        public Builder withRequestSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder withTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Configuration config() {
            return new RequestConfiguration(subject, tags);
        }
    }
}
