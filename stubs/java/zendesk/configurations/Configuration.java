/* Stand-in for Zendesk's Configuration: a screen configuration handed to show(). */
package zendesk.configurations;

public interface Configuration {
}
