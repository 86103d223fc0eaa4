/*
 * Holds the SDK's process-wide state and entry points. initialize records the region and
 * environment, starts WebRTC and starts the injector with every feature module. It then resolves
 * each service from the injector and publishes it on a public lateinit field. The identifiers it
 * receives are written to SdkDataSource, so setRegion can read them back, reset the injector and
 * run initialize again with the new region. The service fields and sessionId stay unset until
 * initialize returns, so reading them or calling setRegion earlier throws
 * UninitializedPropertyAccessException.
 */
package ai.fennorel.guardian.sdk

import ai.fennorel.guardian.sdk.data.enums.Environment
import ai.fennorel.guardian.sdk.data.enums.ServerRegions
import ai.fennorel.guardian.sdk.data.local.SdkDataSource
import ai.fennorel.guardian.sdk.domain.analytics.InsightEngine
import ai.fennorel.guardian.sdk.domain.analytics.InsightEngineNoOp
import ai.fennorel.guardian.sdk.domain.ble.BleServiceImpl
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.di.core.resetInjector
import ai.fennorel.guardian.sdk.domain.di.core.startInjector
import ai.fennorel.guardian.sdk.domain.di.module.getAnalyticsModule
import ai.fennorel.guardian.sdk.domain.di.module.getBleModule
import ai.fennorel.guardian.sdk.domain.di.module.getSdkModule
import ai.fennorel.guardian.sdk.domain.di.module.getBirdModule
import ai.fennorel.guardian.sdk.domain.di.module.getDeviceModule
import ai.fennorel.guardian.sdk.domain.di.module.getEventModule
import ai.fennorel.guardian.sdk.domain.di.module.getFaceModule
import ai.fennorel.guardian.sdk.domain.di.module.getGlobalModule
import ai.fennorel.guardian.sdk.domain.di.module.getHealthCheckModule
import ai.fennorel.guardian.sdk.domain.di.module.getNetworkModule
import ai.fennorel.guardian.sdk.domain.di.module.getSecurityModule
import ai.fennorel.guardian.sdk.domain.di.module.getSpaceModule
import ai.fennorel.guardian.sdk.domain.di.module.getSubscriptionModule
import ai.fennorel.guardian.sdk.domain.di.module.getTimelapseModule
import ai.fennorel.guardian.sdk.domain.di.module.getUserModule
import ai.fennorel.guardian.sdk.domain.interfaces.BirdService
import ai.fennorel.guardian.sdk.domain.interfaces.BleService
import ai.fennorel.guardian.sdk.domain.interfaces.DeviceService
import ai.fennorel.guardian.sdk.domain.interfaces.EventService
import ai.fennorel.guardian.sdk.domain.interfaces.FaceService
import ai.fennorel.guardian.sdk.domain.interfaces.GlobalService
import ai.fennorel.guardian.sdk.domain.interfaces.SecurityService
import ai.fennorel.guardian.sdk.domain.interfaces.SpaceService
import ai.fennorel.guardian.sdk.domain.interfaces.SubscriptionService
import ai.fennorel.guardian.sdk.domain.interfaces.TimelapseService
import ai.fennorel.guardian.sdk.domain.interfaces.UserServices
import ai.fennorel.guardian.sdk.domain.services.BirdServiceImpl
import ai.fennorel.guardian.sdk.domain.services.DeviceServiceImpl
import ai.fennorel.guardian.sdk.domain.services.EventServiceImpl
import ai.fennorel.guardian.sdk.domain.services.FaceServiceImpl
import ai.fennorel.guardian.sdk.domain.services.GlobalServiceImpl
import ai.fennorel.guardian.sdk.domain.services.SecurityServiceImpl
import ai.fennorel.guardian.sdk.domain.services.SpaceServiceImpl
import ai.fennorel.guardian.sdk.domain.services.SubscriptionServiceImpl
import ai.fennorel.guardian.sdk.domain.services.TimelapseServiceImpl
import ai.fennorel.guardian.sdk.domain.services.UserServiceImpl
import ai.fennorel.guardian.sdk.domain.worker.RefreshTokenWorker

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import fennorel.webrtc.EglBase
import fennorel.webrtc.PeerConnectionFactory

import java.util.concurrent.TimeUnit

/**
 * As a Kotlin object there is one instance per class loader, so whatever initialize assigns is
 * shared by every caller in the process.
 */
object FennoRel {

    /**
     * Represents the region of all services
     */
    internal var region: ServerRegions = ServerRegions.US

    /**
     * Stays PRODUCTION until initialize overwrites it. setRegion passes the current value back in,
     * so switching region keeps the environment.
     */
    internal var environment: Environment = Environment.PRODUCTION

    /**
     * Created once, when the object is first touched. Neither initialize nor setRegion recreates
     * it.
     */
    var rootEglBase: EglBase = EglBase.create()

    lateinit var clientId: String

    /**
     * Assigned only in initialize. setRegion reads it, which is why setRegion fails if initialize
     * has not run.
     */
    lateinit var sessionId: String

    /**
     * Every service field below is assigned from the injector in initialize and reassigned on each
     * setRegion. A reference copied elsewhere before setRegion still points at the object resolved
     * from the earlier injector.
     */
    lateinit var userServices: UserServices
    lateinit var spaceServices: SpaceService
    lateinit var eventServices: EventService
    lateinit var deviceServices: DeviceService
    lateinit var subscriptionServices: SubscriptionService
    lateinit var securityServices: SecurityService
    lateinit var globalServices: GlobalService
    lateinit var faceServices: FaceService
    lateinit var birdService: BirdService
    lateinit var timelapseService: TimelapseService
    lateinit var insightEngine: InsightEngine
    lateinit var bleService: BleService
    /**
     * Read/write partner ID, client ID and device ID
     */
    internal lateinit var dataSource: SdkDataSource

    /**
     * initialize never calls this, so it must be invoked separately. The get() on the work-info
     * future blocks the calling thread until WorkManager answers.
     */
    internal fun scheduleTokenRefresher(context: Context) {
        val workManager = WorkManager.getInstance(context)

        // only schedule worker if it isn't already enqueued or running
        workManager.getWorkInfosForUniqueWork("RefreshTokenWorker").get().apply {
            // Only ENQUEUED or RUNNING count as scheduled. An empty list or any other state, such
            // as CANCELLED or FAILED, leads to a new enqueue.
            val isScheduled = this.any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }
            if (!isScheduled) {
                // The worker runs only while a network connection is available. Runs due while
                // offline wait for connectivity.
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // A 45-minute period allows at most 1440 / 45 = 32 runs a day, above WorkManager's
                // 15-minute minimum interval.
                val refreshWorker = PeriodicWorkRequest
                    .Builder(RefreshTokenWorker::class.java, 45, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build()

                // KEEP leaves any existing work under this unique name untouched, which gives a
                // second guard alongside the state check above.
                workManager
                    .enqueueUniquePeriodicWork(
                        "RefreshTokenWorker",
                        ExistingPeriodicWorkPolicy.KEEP,
                        refreshWorker
                    )
            }
        }
    }

    /**
     * Only the context and the four identifiers are required. region, environment and analytics
     * default to US, PRODUCTION and a no-op InsightEngine.
     */
    fun initialize(
        applicationContext: Context,
        partnerId: String,
        clientId: String,
        deviceId: String,
        sessionId: String,
        region: ServerRegions = ServerRegions.US,
        environment: Environment = Environment.PRODUCTION,
        analytics: InsightEngine = InsightEngineNoOp()
    ) {
        this.region = region
        this.environment = environment
        this.clientId = deviceId

        // WebRTC
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(
                applicationContext
            ).createInitializationOptions()
        )

        // Must run before any inject() below, since every service is resolved from the modules
        // registered here. The context-bound modules receive applicationContext, and the analytics
        // module receives the engine the caller supplied.
        startInjector {
            modules(
                getSdkModule(applicationContext),
                getUserModule(),
                getSpaceModule(),
                getTimelapseModule(),
                getEventModule(),
                getDeviceModule(),
                getSubscriptionModule(),
                getSecurityModule(),
                getGlobalModule(),
                getNetworkModule(),
                getAnalyticsModule(analytics),
                getFaceModule(),
                getBirdModule(), getBleModule(applicationContext),
                getHealthCheckModule()
            )
        }

        // Each delegate resolves from the injector just started. BleService is requested as the
        // concrete BleServiceImpl.
        val dataSource: SdkDataSource by inject()
        val userServiceImpl: UserServiceImpl by inject()
        val spaceServiceImpl: SpaceServiceImpl by inject()
        val timelapseServiceImpl: TimelapseServiceImpl by inject()
        val eventServiceImpl: EventServiceImpl by inject()
        val deviceServiceImpl: DeviceServiceImpl by inject()
        val subscriptionServiceImpl: SubscriptionServiceImpl by inject()
        val securityServiceImpl: SecurityServiceImpl by inject()
        val globalServiceImpl: GlobalServiceImpl by inject()
        val insightEngine: InsightEngine by inject()
        val faceServiceImpl: FaceServiceImpl by inject()
        val birdServiceImpl: BirdServiceImpl by inject()
        val bleService: BleServiceImpl by inject()


        // Persisting the three ids here is what lets setRegion rebuild the SDK later without the
        // caller supplying them again.
        dataSource.savePartnerId(partnerId)
        dataSource.saveClientId(clientId)
        dataSource.saveDeviceId(deviceId)
        // The local delegate shadows the property, so this.dataSource is needed to publish it on
        // the object.
        this.dataSource = dataSource
        this.sessionId = sessionId

        this.userServices = userServiceImpl
        this.spaceServices = spaceServiceImpl
        this.timelapseService = timelapseServiceImpl
        this.eventServices = eventServiceImpl
        this.deviceServices = deviceServiceImpl
        this.subscriptionServices = subscriptionServiceImpl
        this.globalServices = globalServiceImpl
        this.insightEngine = insightEngine
        this.faceServices = faceServiceImpl
        this.securityServices = securityServiceImpl
        this.birdService = birdServiceImpl
        this.bleService = bleService
    }

    /**
     * Rebuilds the whole SDK for a new region by reading the saved ids, resetting the injector and
     * calling initialize again.
     */
    fun setRegion(region: ServerRegions) {
        // Resolved from the injector that is still live, before resetInjector below clears it.
        val dataSource: SdkDataSource by inject()

        this.region = region
        // Each saved id falls back to an empty string when the data source has none, and that
        // value is passed on to initialize.
        val partnerId = dataSource.getPartnerId() ?: ""
        val clientId = dataSource.getClientId() ?: ""
        val deviceId = dataSource.getDeviceId() ?: ""
        // the context has to be read before the injector is reset
        val context: Context = InjectorImpl.get(Context::class.java.name)
        // Clears every registration, so all modules and services are rebuilt by the initialize
        // call that follows.
        resetInjector()
        // Passes the current environment and insightEngine so both carry over. Only the region
        // changes, and PeerConnectionFactory.initialize runs again as part of this call.
        initialize(context, partnerId, clientId, deviceId, sessionId, region, environment, insightEngine)
    }
}
