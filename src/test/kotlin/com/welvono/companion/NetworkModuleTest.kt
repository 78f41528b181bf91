/*
 * Checks NetworkModule against the test server: one cached API service per instance URL until
 * reset, and calls that reach their paths with the device-id header, JSON body and query
 * parameter. Each test sets prefs.instanceUrl before calling getApiService, which gives null while
 * no URL is set, and then reads back what the server received.
 */
package com.welvono.companion

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.model.RejectPaymentRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException

@RunWith(AndroidJUnit4::class)
class NetworkModuleTest : AppTest() {

    @Test
    fun oneServicePerInstanceUrlUntilReset() {
        assertNull(NetworkModule.getApiService(context))
        prefs.instanceUrl = server.url("/a").toString()
        val first = NetworkModule.getApiService(context)
        // The URLs /a and /a/ must give the same instance, so a trailing slash alone must not
        // build a new service.
        prefs.instanceUrl = server.url("/a/").toString()
        assertSame(first, NetworkModule.getApiService(context))
        prefs.instanceUrl = server.url("/b/").toString()
        val second = NetworkModule.getApiService(context)
        assertNotSame(first, second)
        // reset must drop the cached service even though the URL is unchanged.
        NetworkModule.reset()
        assertNotSame(second, NetworkModule.getApiService(context))
    }

    @Test
    fun callsReachTheirPathsWithTheDeviceIdHeaderBodyAndQuery() = runBlocking {
        prefs.instanceUrl = server.url("/inst").toString()
        prefs.deviceId = "dev-7"
        route("POST", "ops/payments/p%201/reject", """{"ok":true}""")
        // This key is the full request line with the /inst prefix included, and the space in the
        // id p 1 is kept as %20.
        routes["POST /inst/api/mobile/ops/payments/p%201/reject"] = json(200, """{"ok":true}""")
        routes["POST /inst/api/mobile/checkin/transfer-passenger/x1/boarding"] = json(200, """{"ok":true}""")
        val api = NetworkModule.getApiService(context)!!
        assertTrue(api.rejectPayment("p 1", RejectPaymentRequest("duplicado")).body()!!.ok)
        assertTrue(api.boardTransferPassenger("x1", "return").isSuccessful)
        // Requests are read in arrival order, so the reject call is first and the boarding call is
        // second.
        val reject = requests[0]
        assertEquals("dev-7", reject.getHeader("X-Device-Id"))
        assertEquals("""{"reason":"duplicado"}""", reject.body.readUtf8())
        assertEquals("return", requests[1].requestUrl!!.queryParameter("type"))
    }

    @Test
    fun checkStatusThrowsTheHttpErrorWhereGetDeviceStatusAnswersIt() = runBlocking {
        prefs.instanceUrl = server.url("/").toString()
        route("GET", "auth/device-status", """{"error":"forbidden"}""", code = 403)
        val api = NetworkModule.getApiService(context)!!
        assertEquals(403, api.getDeviceStatus("dev-1").code())
        // runCatching gives null when nothing is thrown, which fails the check below.
        // getDeviceStatus hands back the 403 as a Response, while checkStatus must throw it as an
        // HttpException.
        val error = runCatching { api.checkStatus("dev-1") }.exceptionOrNull()
        assertTrue(error is HttpException && error.message!!.contains("403"))
    }
}
