/*
 * Declares the companion app's HTTP endpoints as a Retrofit interface, which NetworkModule
 * implements with Gson conversion and an interceptor that adds the X-Device-Id header. Each path
 * is relative with no leading slash, so Retrofit appends it to the path of the base URL, which
 * NetworkModule makes end in a slash. Every method is a suspend function. All methods except
 * checkStatus return Response<T>, so a non-2xx status does not throw: callers must check
 * isSuccessful before reading a body, which is null on error.
 */
package com.welvono.companion.data.api

import com.welvono.companion.data.model.AgencyBrandResponse
import com.welvono.companion.data.model.BcvRatesResponse
import com.welvono.companion.data.model.CheckinLookupRequest
import com.welvono.companion.data.model.CheckinLookupResponse
import com.welvono.companion.data.model.CheckinTripDetailResponse
import com.welvono.companion.data.model.CheckinTripSummary
import com.welvono.companion.data.model.ClientSummary
import com.welvono.companion.data.model.ConfirmTestPushRequest
import com.welvono.companion.data.model.DashboardSummaryResponse
import com.welvono.companion.data.model.DeviceStatusResponse
import com.welvono.companion.data.model.MobileAgencyInvoiceDto
import com.welvono.companion.data.model.MobileApprovalRequest
import com.welvono.companion.data.model.MobilePairingRequest
import com.welvono.companion.data.model.MobilePairingResponse
import com.welvono.companion.data.model.NotificationsListResponse
import com.welvono.companion.data.model.PaymentAdminItem
import com.welvono.companion.data.model.RejectPaymentRequest
import com.welvono.companion.data.model.SimpleSuccessResponse
import com.welvono.companion.data.model.SubmitCheckinRequest
import com.welvono.companion.data.model.UpdateFcmTokenRequest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

import okhttp3.ResponseBody

/**
 * A Response<T> only wraps replies the server actually sent. Network failures are thrown as
 * IOException, for example a timeout past the client's 3-second connect or 5-second read limit,
 * and connection retry is off.
 */
interface TravelAppApiService {

    // ========== Auth & Device ==========

    @POST("api/mobile/auth/pair")
    suspend fun pairDevice(
        @Body request: MobilePairingRequest
    ): Response<MobilePairingResponse>

    /**
     * deviceId is non-null, so Retrofit always appends it URL-encoded as ?deviceId=..., alongside
     * any X-Device-Id header the interceptor adds.
     */
    @GET("api/mobile/auth/device-status")
    suspend fun getDeviceStatus(
        @Query("deviceId") deviceId: String
    ): Response<DeviceStatusResponse>

    /**
     * The same status as getDeviceStatus, returned as the body itself: an HTTP error throws
     * (HttpException, "HTTP 403 ...").
     */
    @GET("api/mobile/auth/device-status")
    suspend fun checkStatus(
        @Query("deviceId") deviceId: String
    ): DeviceStatusResponse

    /**
     * The Gson converter serializes the request object to a JSON body. An HTTP error status comes
     * back as a non-2xx Response, not as an exception.
     */
    @POST("api/mobile/auth/approve")
    suspend fun approveLogin(
        @Body request: MobileApprovalRequest
    ): Response<SimpleSuccessResponse>

    @POST("api/mobile/auth/update-fcm")
    suspend fun updateFcmToken(
        @Body request: UpdateFcmTokenRequest
    ): Response<SimpleSuccessResponse>

    @POST("api/mobile/auth/test-confirm")
    suspend fun confirmTestPush(
        @Body request: ConfirmTestPushRequest
    ): Response<SimpleSuccessResponse>

    // ========== Ops: Payments ==========

    @GET("api/mobile/ops/payments/pending")
    suspend fun getPendingPayments(): Response<List<PaymentAdminItem>>

    @POST("api/mobile/ops/payments/{id}/approve")
    suspend fun approvePayment(
        @Path("id") paymentId: String
    ): Response<SimpleSuccessResponse>

    /**
     * {id} is encoded the same way as in approvePayment, plus a JSON body serialized from
     * RejectPaymentRequest.
     */
    @POST("api/mobile/ops/payments/{id}/reject")
    suspend fun rejectPayment(
        @Path("id") paymentId: String,
        @Body request: RejectPaymentRequest
    ): Response<SimpleSuccessResponse>

    // ========== Ops: Rates ==========

    @GET("api/mobile/ops/rates")
    suspend fun getRates(): Response<BcvRatesResponse>

    /**
     * Takes no parameters and returns the same BcvRatesResponse type as getRates.
     */
    @POST("api/mobile/ops/rates/sync")
    suspend fun syncRates(): Response<BcvRatesResponse>

    // ========== Ops: Invoices & Dashboards ==========

    @GET("api/mobile/ops/invoices")
    suspend fun getInvoices(
        @Query("deviceId") deviceId: String? = null
    ): Response<List<MobileAgencyInvoiceDto>>

    @POST("api/mobile/ops/invoices/{id}/mark-paid")
    suspend fun markInvoiceAsPaid(
        @Path("id") invoiceId: String
    ): Response<SimpleSuccessResponse>

    /**
     * With the default null, Retrofit leaves the deviceId query out entirely, so getDashboard()
     * requests the bare path. getInvoices and getBrand behave the same way.
     */
    @GET("api/mobile/ops/dashboard")
    suspend fun getDashboard(
        @Query("deviceId") deviceId: String? = null
    ): Response<DashboardSummaryResponse>

    @GET("api/mobile/ops/brand")
    suspend fun getBrand(
        @Query("deviceId") deviceId: String? = null
    ): Response<AgencyBrandResponse>

    // ========== Ops: Notifications ==========

    @GET("api/mobile/ops/notifications")
    suspend fun getNotifications(
        @Query("limit") limit: Int = 50
    ): Response<NotificationsListResponse>

    @POST("api/mobile/ops/notifications/{id}/read")
    suspend fun markNotificationRead(
        @Path("id") id: String
    ): Response<SimpleSuccessResponse>

    @POST("api/mobile/ops/notifications/read-all")
    suspend fun markAllNotificationsRead(): Response<SimpleSuccessResponse>

    // ========== Ops: Clients / CRM ==========

    @GET("api/mobile/ops/clients/search")
    suspend fun searchClients(
        @Query("q") query: String? = null
    ): Response<List<ClientSummary>>

    // ========== Check-in ==========

    @GET("api/mobile/checkin/trips")
    suspend fun getCheckinTrips(
        @Query("deviceId") deviceId: String? = null
    ): Response<List<CheckinTripSummary>>

    @GET("api/mobile/checkin/trip/{id}/passengers")
    suspend fun getTripPassengers(
        @Path("id") tripId: String
    ): Response<CheckinTripDetailResponse>

    /**
     * The {id} segment is bound to reservationId, and the check-in data travels in the JSON body.
     */
    @POST("api/mobile/checkin/submit/{id}")
    suspend fun submitCheckin(
        @Path("id") reservationId: String,
        @Body request: SubmitCheckinRequest
    ): Response<SimpleSuccessResponse>

    @POST("api/mobile/checkin/lookup")
    suspend fun lookupCheckin(
        @Body request: CheckinLookupRequest
    ): Response<CheckinLookupResponse>

    // ========== Transfers ==========

    @POST("api/mobile/checkin/transfer-passenger/{id}/boarding")
    suspend fun boardTransferPassenger(
        @Path("id") passengerId: String,
        @Query("type") type: String = "departure"
    ): Response<SimpleSuccessResponse>

    /**
     * snackId is required and sent as a query parameter, so Retrofit URL-encodes both it and the
     * path id.
     */
    @POST("api/mobile/checkin/transfer-passenger/{id}/snack")
    suspend fun deliverTransferSnack(
        @Path("id") passengerId: String,
        @Query("snackId") snackId: String
    ): Response<SimpleSuccessResponse>

    @Streaming
    @GET("api/mobile/checkin/transfer-ticket/{code}")
    suspend fun downloadTransferTicket(
        @Path("code") code: String
    ): Response<ResponseBody>
}
