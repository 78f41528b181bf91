/*
 * Both public calls go through call. It fetches the API service, runs the given request on it, and
 * turns anything but a successful response with a body into a failed Result.
 */
package com.welvono.companion.data.repository

import android.app.Activity
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.api.TravelAppApiService
import com.welvono.companion.data.model.SimpleSuccessResponse
import retrofit2.Response

/**
 * Payment conciliation calls, each reported as a Result: a failure carries the server's refusal,
 * a missing instance or the network error.
 */
object PaymentsRepository {

    suspend fun approvePayment(activity: Activity, paymentId: String): Result<SimpleSuccessResponse> =
        call(activity) { approvePayment(paymentId) }

    /** A payment with no invoice has nothing to mark. */
    suspend fun markInvoiceAsPaid(activity: Activity, invoiceId: String?): Result<SimpleSuccessResponse> =
        if (invoiceId.isNullOrBlank()) Result.failure(IllegalArgumentException("El pago no tiene factura"))
        else call(activity) { markInvoiceAsPaid(invoiceId) }

    private suspend fun call(
        activity: Activity,
        request: suspend TravelAppApiService.() -> Response<SimpleSuccessResponse>
    ): Result<SimpleSuccessResponse> = runCatching {
        // error() throws IllegalStateException, and the enclosing runCatching turns that into the
        // failure.
        val api = NetworkModule.getApiService(activity) ?: error("Instancia no configurada")
        val response = api.request()
        val body = response.body()
        // A 2xx status with no body also fails; for example, a 204 gives "Error del servidor
        // (204)".
        if (!response.isSuccessful || body == null) error("Error del servidor (${response.code()})")
        body
    }
}
