package com.torvitro.auto.account

import android.content.Context
import com.torvitro.auto.device.TorvitroClient

/**
 * Registers the connected Torvitro Auto Box in the user's account using the
 * dongle's own identity, read over the local WiFi control API (see
 * [TorvitroClient.deviceIdentity]), and then verifies that serial.
 */
class DongleRegistrar(
    context: Context,
    private val store: AccountStore = AccountStore(context),
    private val backend: BackendClient = BackendClient(store),
) {

    sealed interface Result {
        /** Registered and verified. */
        data class Registered(val serial: String, val btName: String?, val eligible: Boolean,
                              val dongleId: Int?) : Result
        data object NotLoggedIn : Result
        /** The box did not answer on the local WiFi control API. */
        data object NotReachable : Result
        /** No usable device identity — nothing registered. */
        data object NeedsFirmware : Result
        data class Error(val detail: String) : Result
    }

    suspend fun run(client: TorvitroClient, allowStockSerial: Boolean = false): Result {
        if (!store.isLoggedIn()) return Result.NotLoggedIn
        val status = client.host()
            ?: return Result.NotReachable
        val appver = status.appver
        val ident = client.deviceIdentity()
        // Without a device identity, fall back to the host-reported serial only when explicitly allowed.
        val id = ident ?: status.serial
            ?.takeIf { allowStockSerial && it.isNotBlank() }
            ?.let { TorvitroClient.DeviceIdentity(it, null, null, null, null) }
            ?: return Result.NeedsFirmware
        // The serial is saved before the backend call, so it persists even when registration
        // fails; a missing Bluetooth name keeps the previously stored one.
        store.dongleSerial = id.chipId
        id.btName?.let { store.dongleBtName = it }

        val registered = backend.registerDongle(
            id.chipId, id.btName, status.model, appver
        ).getOrElse { e ->
            return Result.Error((e as? BackendClient.ApiException)?.detail?.takeIf { it.isNotEmpty() } ?: e.message ?: "")
        }
        // A missing or non-positive "id" counts as absent and leaves any stored dongleId
        // unchanged.
        val dongleId = registered.optInt("id", -1).takeIf { it > 0 }
        dongleId?.let { store.dongleId = it }
        // A failed verification request reports the box as not eligible rather than returning
        // Error.
        val eligible = backend.verifyDongle(id.chipId, appver).getOrDefault(false)
        return Result.Registered(id.chipId, id.btName, eligible, dongleId)
    }
}
