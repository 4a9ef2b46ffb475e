/*
 * Wraps an Analytics instance and exposes it as the public analytics property.
 */
package analyticsbridge

import standins.Analytics

class AnalyticsBridge(val analytics: Analytics)
