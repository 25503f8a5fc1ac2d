/*
 * Builds requests to the ad/video path, setting count, slot and mediation as request parameters
 * through param.
 */
package request

import api.RequestBuilder

/** A request for video ads. */
object VideoAdRequest {
    class Builder : RequestBuilder.Builder<Builder>("ad/video") {
        fun setCount(count: Int) = param("count", count)

        fun setSlotId(slotId: String?) = param("slot", slotId)

        fun setMediationName(mediationName: String?) = param("mediation", mediationName)
    }
}
