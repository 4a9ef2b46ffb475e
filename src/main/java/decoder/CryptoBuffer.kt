package decoder

import android.media.MediaCodec

/** An encrypted input buffer's crypto info. */
class CryptoBuffer(val cryptoInfo: MediaCodec.CryptoInfo)
