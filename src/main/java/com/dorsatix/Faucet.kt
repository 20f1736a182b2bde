/*
 * Immutable faucet record holding listing details; the logo argument is optional.
 */
package com.dorsatix

data class Faucet(
    val id: String,
    val name: String,
    val url: String,
    val health: Int,
    val ratings: Double,
    val usersPaid: Int,
    val usd: Map<String, Double>,
    val logo: String = "",
)
