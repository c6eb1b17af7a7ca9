package com.adivery.sdk

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()

    // The job and initialize load the library's cookie store from this test's application, which
    // lacks the installation cookie the configured library holds: the tests after this one get
    // that store back.
    private val cookieStore = CookieManager::class.java.getDeclaredField("cookieStore").apply { isAccessible = true }
    private var configuredCookies: Any? = null

    @Before
    fun configure() {
        TestAds.configure()
        configuredCookies = cookieStore.get(CookieManager)
    }

    @After
    fun keepConfiguredCookies() = cookieStore.set(CookieManager, configuredCookies)

    // As the system runs it; the job only hands its parameters back to jobFinished.
    private fun runJob() = Robolectric.buildService(LocationJobService::class.java).create().get().let {
        assertTrue(it.onStartJob(null))
        TestAds.await("job finished") { shadowOf(it).isJobFinished }
    }

    @Test
    fun theJobReportsTheLastKnownLocationOnlyWithAPermission() {
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.6892; longitude = 51.389; time = System.currentTimeMillis()
        })
        val before = TestAds.requests("POST /location").size

        runJob()
        assertEquals(before, TestAds.requests("POST /location").size)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        runJob()
        val sent = TestAds.requests("POST /location").drop(before).single()
        assertTrue(sent, sent.contains("\"latitude\":35.6892") && sent.contains("\"longitude\":51.389"))
    }

    @Test
    fun initializeSchedulesTheLocationJobOnce() {
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        val sdk = AdiverySdk()
        // The libraries' reload is awaited so that it comes before the configured store is put back.
        val store = cookieStore.get(CookieManager)
        sdk.initialize(app, "test-app")
        TestAds.await("libraries started") { cookieStore.get(CookieManager) !== store }
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val jobs = scheduler.allPendingJobs
        assertEquals(listOf(1001), jobs.map { it.id })
        assertTrue(jobs[0].isPeriodic && jobs[0].networkType == JobInfo.NETWORK_TYPE_ANY)
        // A repeat within the hour does nothing.
        scheduler.cancelAll()
        sdk.initialize(app, "test-app")
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }
}
