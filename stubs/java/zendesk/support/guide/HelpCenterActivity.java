/* Stand-in for Zendesk's HelpCenterActivity (the FAQ screen): only its builder. */
package zendesk.support.guide;

public class HelpCenterActivity {
    public static HelpCenterConfiguration.Builder builder() {
        return new HelpCenterConfiguration.Builder();
    }
}
