/*
 * Holds the two raw property blocks that a LockProperties was decoded from. It compares, hashes
 * and prints them by array content rather than by array identity.
 */
package com.eltetia.android.ota_client.lock_details

class RawProperties(
    val firstProperties: ByteArray,
    val secondProperties: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RawProperties

        if (!firstProperties.contentEquals(other.firstProperties)) return false
        if (!secondProperties.contentEquals(other.secondProperties)) return false

        return true
    }

    /**
     * Combines both content hashes, so arrays equal under equals always hash alike.
     */
    override fun hashCode(): Int {
        return 31 * firstProperties.contentHashCode() + secondProperties.contentHashCode()
    }

    override fun toString(): String {
        return "RawProperties(firstProperties=${firstProperties.contentToString()}, secondProperties=${secondProperties.contentToString()})"
    }
}
