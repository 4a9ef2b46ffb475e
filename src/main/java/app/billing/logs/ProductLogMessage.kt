/*
 * Builds a billing log message lazily when invoked, passing the product data to LogFormatter with
 * a prefix built by Joiner from the intent's parts plus a trailing space.
 */
package app.billing.logs

import joining.Joiner
import config.LogIntent
import purchases.LogFormatter

// kind selects the message: 0 caching receipts, 1 retrieved product data, otherwise building offerings
class ProductLogMessage(
  val intent: LogIntent,
  val productData: Map<*, *>,
  val kind: Int,
) : () -> Any {
  /**
   * Only kinds 0 and 1 pass the whole map. Any other value, negatives included, logs just the
   * map's size, so a map of 3 entries gives "Building offerings response with 3 products".
   */
  override fun invoke(): Any = when (kind) {
    0 -> LogFormatter.format(
      arrayOf<Any?>(productData),
      1,
      "Caching term skus for receipts: \n %s",
      StringBuilder().append(Joiner.join(intent.parts(), "", null, null, null, 62)).append(' '),
    )

    1 -> LogFormatter.format(
      arrayOf<Any?>(productData),
      1,
      "Retrieved productData: %s",
      StringBuilder().append(Joiner.join(intent.parts(), "", null, null, null, 62)).append(' '),
    )

    else -> LogFormatter.format(
      arrayOf<Any?>(productData.size),
      1,
      "Building offerings response with %d products",
      StringBuilder().append(Joiner.join(intent.parts(), "", null, null, null, 62)).append(' '),
    )
  }
}
