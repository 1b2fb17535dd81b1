package com.velvario.zipandunzipfiles.util

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The product ids of the two subscriptions: "free" (yearly, with the free trial) and "paid"
 * (monthly).
 */
class RemoteConfigs private constructor() {
    val config: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    init {
        config.setDefaults(mapOf<String, Any>("free" to "sub_yearly_free_trial", "paid" to "sub_monthly"))
    }

    companion object {
        private var instance: RemoteConfigs? = null

        fun getInstance(): RemoteConfigs {
            if (instance == null) {
                instance = RemoteConfigs()
            }
            return instance!!
        }
    }
}
