/*
 * Reads the advertising identifier from the Google Play services advertising id service by binding
 * to it and calling it over Binder. fetchGid binds with an AdvertisingIdConnection and blocks in
 * takeBinder until onServiceConnected hands over the service binder. It then wraps that binder
 * with asInterface, makes two calls and unbinds. The results live in one shared instance that the
 * companion creates lazily, so getGid returns what the last successful fetchGid stored, or null
 * before one has succeeded.
 */
package com.adivery.sdk

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
class AdvertisingIdHelper {
    /**
     * Left null when binding fails or the call throws; read through getGid.
     */
    private var gid: String? = null
    private var limitTracking: Boolean = false

    fun fetchGid(context: Context) {
        val adInfo: AdvertisingIdInterface?
        val connection = AdvertisingIdConnection()
        val intent = Intent("com.google.android.gms.ads.identifier.service.START")
        intent.setPackage("com.google.android.gms")
        AdLogger.logDebug("Getting GID")
        var isAdInfoAvailable = false
        try {
            // An exception here is logged and leaves isAdInfoAvailable false, so no query is
            // tried.
            isAdInfoAvailable = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            // A bind that fails still holds the connection until it is unbound.
            if (!isAdInfoAvailable) context.unbindService(connection)
        } catch (e: Exception) {
            AdLogger.logInfo("Couldn't bind to advertising identifier service intent", e)
        }
        if (isAdInfoAvailable) {
            try {
                // takeBinder waits until onServiceConnected delivers the binder. A null binder
                // makes asInterface return null, and the !! then throws, which the catch below
                // logs.
                adInfo =
                    AdvertisingIdInterface.AdvertisingIdStub.asInterface(connection.takeBinder())!!
                gid = adInfo.getAdvertisingId()
                limitTracking = adInfo.setLimitTracking(true)
            } catch (e: Exception) {
                AdLogger.logInfo("Couldn't get advertising info", e)
            } finally {
                // Unbinds whether or not the queries succeeded, pairing with the successful
                // bindService above.
                context.unbindService(connection)
            }
        }
    }

    interface AdvertisingIdInterface : IInterface {
        fun getAdvertisingId(): String?
        fun setLimitTracking(limitTracking: Boolean): Boolean

        abstract class AdvertisingIdStub : Binder(),
            AdvertisingIdInterface {
            companion object AdvertisingIdStubFactory {
                fun asInterface(binder: IBinder?): AdvertisingIdInterface? {
                    if (binder == null) {
                        return null
                    }
                    val queryLocalInterface =
                        binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    // A binder from the same process that already implements the interface is used
                    // directly; any other binder is wrapped in a proxy that sends Parcel
                    // transactions.
                    return if (queryLocalInterface == null || queryLocalInterface !is AdvertisingIdInterface) AdvertisingIdProxy(
                        binder
                    ) else queryLocalInterface
                }
            }

            class AdvertisingIdProxy(private val remote: IBinder) : AdvertisingIdInterface {
                override fun asBinder(): IBinder {
                    return remote
                }

                override fun getAdvertisingId(): String? {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    val str: String?
                    try {
                        // The token must match the descriptor the service checks, and
                        // readException rethrows an error the service reported before the reply is
                        // read.
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                        this.remote.transact(1, data, reply, 0)
                        reply.readException()
                        str = reply.readString()
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                    return str
                }

                override fun setLimitTracking(limitTracking: Boolean): Boolean {
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    var valueResult = false
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                        // The boolean travels as an int, 1 or 0, and the reply int is read back
                        // with nonzero meaning true.
                        data.writeInt(if (limitTracking) 1 else 0)
                        remote.transact(2, data, reply, 0)
                        reply.readException()
                        valueResult = reply.readInt() != 0
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                    return valueResult
                }
            }
        }
    }

    inner class AdvertisingIdConnection :
        ServiceConnection {
        private var connected: Boolean = false
        /**
         * Hands the binder from the connection callback to the thread waiting in takeBinder.
         */
        private val binderQueue: BlockingQueue<IBinder>

        init {
            this.connected = false
            this.binderQueue = LinkedBlockingQueue()
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                this.binderQueue.put(service)
            } catch (e: InterruptedException) {
                AdLogger.logInfo("Couldn't put service to binder que")
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }


        fun takeBinder(): IBinder {
            // A connection gives out its binder once; a second call fails this check with
            // IllegalStateException.
            check(!this.connected)
            this.connected = true
            return this.binderQueue.take()
        }

    }

    companion object AdvertisingIdCompanion {
        private var instance: AdvertisingIdHelper? = null

        private fun obtainInstance(): AdvertisingIdHelper? {
            val holder: AdvertisingIdHelper?
            synchronized(AdvertisingIdCompanion) {
                if (instance == null) {
                    instance = AdvertisingIdHelper()
                }
                holder = instance
            }
            return holder
        }

        fun getGid(): String? {
            return AdvertisingIdCompanion.obtainInstance()?.gid
        }

        fun fetchGid(context: Context) {
            AdvertisingIdCompanion.obtainInstance()!!.fetchGid(context)
        }
    }
}
