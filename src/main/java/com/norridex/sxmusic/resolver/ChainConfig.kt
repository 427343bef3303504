/*
 * Turns a JSON config object into resolver settings: layer order, per-layer timeouts, identities
 * and feature flags. parse reads the "resolver" and "flags" sub-objects and treats either one as
 * empty when it is absent, so every field falls back to a default. deadline then clamps each
 * layer's timeout at lookup time.
 */
package com.norridex.sxmusic.resolver

import org.json.JSONObject

/** Parsed resolver config. */
data class ChainConfig(
    val enabled: Boolean = false,
    val order: List<String> = listOf("cache", "direct", "reaper", "server"),
    val identities: List<String> = emptyList(),
    val timeoutsMs: Map<String, Long> = emptyMap(),
    val reaperBase: String = "",
    val byokAllowed: Boolean = false,
    val telemetry: Boolean = true,
) {
    /**
     * Uses the layer's configured timeout, or def if none is set, clamped to 1000..60000 ms; for
     * example, a configured 200 becomes 1000 and 90000 becomes 60000.
     */
    fun deadline(layer: String, def: Long): Long =
        (timeoutsMs[layer] ?: def).coerceIn(1_000, 60_000)

    companion object {
        fun parse(cfg: JSONObject): ChainConfig {
            val rc = cfg.optJSONObject("resolver") ?: JSONObject()
            val flags = cfg.optJSONObject("flags") ?: JSONObject()
            fun arr(key: String): List<String> {
                val a = rc.optJSONArray(key) ?: return emptyList()
                return (0 until a.length()).map { a.optString(it) }
            }
            fun tmap(): Map<String, Long> {
                val o = rc.optJSONObject("timeouts_ms") ?: return emptyMap()
                // A non-numeric value reads as 0, which deadline later raises to 1000.
                return o.keys().asSequence().associateWith { o.optLong(it) }
            }
            val mode = rc.optString("mode")
            // Both conditions must hold: the client_direct flag must be true and mode must be
            // exactly "client_chain".
            val enabled = flags.optBoolean("client_direct", false) && mode == "client_chain"
            // Only known layers are kept; 'server' is always appended as the last layer
            val order = arr("order").filter { it in setOf("cache", "direct", "reaper", "server") }
                .distinct().filter { it != "server" } + "server"
            return ChainConfig(
                enabled = enabled,
                order = order,
                identities = arr("app_identities"),
                timeoutsMs = tmap(),
                reaperBase = rc.optString("reaper_base", ""),
                byokAllowed = flags.optBoolean("byok", false),
                telemetry = flags.optBoolean("resolve_telemetry", true),
            )
        }
    }
}
