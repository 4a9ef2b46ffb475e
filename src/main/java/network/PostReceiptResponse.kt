package network

import purchases.CustomerInfo

/** The backend's answer to posted purchases: the products it took and the user's customer info. */
class PostReceiptResponse(val responseItems: Array<String>, val customerInfo: CustomerInfo)
