/* Stand-in for Zendesk's RequestListActivity (the tickets screen): only its builder. */
package zendesk.support.requestlist;

public class RequestListActivity {
    public static RequestListConfiguration.Builder builder() {
        return new RequestListConfiguration.Builder();
    }
}
