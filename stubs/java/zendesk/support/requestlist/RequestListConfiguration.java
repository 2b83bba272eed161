/* Stand-in for Zendesk's RequestListConfiguration: show records the configurations and starts no UI. */
package zendesk.support.requestlist;

import android.content.Context;

import zendesk.configurations.Configuration;

public class RequestListConfiguration {
    public static class Builder {
        public static Configuration[] lastShown;

        public void show(Context context, Configuration... configs) {
            lastShown = configs;
        }
    }
}
