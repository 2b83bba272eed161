/* Stand-in for Zendesk's HelpCenterConfiguration: show records the configurations and starts no UI. */
package zendesk.support.guide;

import android.content.Context;

import zendesk.configurations.Configuration;

public class HelpCenterConfiguration {
    public static class Builder {
        public static Configuration[] lastShown;

        public Builder withArticlesForCategoryIds(Long... categoryIds) {
            return this;
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            return this;
        }

        /**
         * Records configs only; Zendesk's opens the help center screen.
         */
        public void show(Context context, Configuration... configs) {
            lastShown = configs;
        }
    }
}
