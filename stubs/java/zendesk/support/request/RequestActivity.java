/* Stand-in for Zendesk's RequestActivity (the new-ticket screen): only its builder. */
package zendesk.support.request;

public class RequestActivity {
    public static RequestConfiguration.Builder builder() {
        return new RequestConfiguration.Builder();
    }
}
