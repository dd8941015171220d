package measurement.service;

public enum ConsentType {
    AD_STORAGE("ad_storage"),
    ANALYTICS_STORAGE("analytics_storage");

    /**
     * Lists every constant in declaration order; a new constant must be added here as well.
     */
    public static final ConsentType[] ALL = {ConsentType.AD_STORAGE, ConsentType.ANALYTICS_STORAGE};
    public final String storageKey;

    ConsentType(String storageKey) {
        this.storageKey = storageKey;
    }
}
