/* Stand-in for Zendesk's Identity. */
package zendesk.core;

public interface Identity {
}
