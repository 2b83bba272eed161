/* Stand-in for the Zendesk SDK's entry point: holds the identity it is given. */
package zendesk.core;

public enum Zendesk {
    INSTANCE;

    private Identity identity;
    private final ProviderStore providers = new ProviderStore();

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }

    public ProviderStore provider() {
        return providers;
    }
}
