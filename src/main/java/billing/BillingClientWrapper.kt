package billing

/** The store's billing client, as the diagnostics tracker keeps it. */
class BillingClientWrapper
