/*
 * Decodes two raw lock property blocks into typed fields and encodes edited values back into byte
 * arrays. fromBytes parses the first block (hardware and software nibbles, hotel, property,
 * building, floor, room and virtual rooms, big-endian) and the second block (power, timings, NFC,
 * flags and hours, mostly little-endian), keeping both arrays in a RawProperties. Instances are
 * never mutated: copyWith and the with helpers return new objects that carry the same raw arrays
 * along. Each encoder clones one raw block and overwrites only the fields it owns, so any byte it
 * does not touch keeps the value the lock reported.
 */
package com.eltetia.android.ota_client.lock_details

import java.nio.ByteBuffer

/**
 * Every decoded value is a plain Int. originalProperties supplies the byte templates the encoders
 * start from, and it takes part in equals and hashCode.
 */
class LockProperties(
    private val originalProperties: RawProperties,
    val hwType: Int,                    // Lock's hardware type
    val hwVersion: Int,                 // Lock's hardware version (0-15)
    val swType: Int,                    // Lock's software type
    val swVersion: Int,                 // Lock's software version (0-15)
    private val hotelCode: Int,
    private val propertyId: Int,
    private val buildingId: Int,
    val floorNumber: Int,
    val roomNumber: Int,                // Room number (without the door type bits)
    private val power: Int,
    private val openPulse: Int,
    private val openTime: Int,
    private val closePulse: Int,
    private val extraTime: Int,
    private val nfcPoll: Int,
    val latestLogEntry: Int,
    private val nfcVersion: Int,
    val vRooms: List<Int>,
    val doorType: Int,                  // Door type, stored in the room number's upper byte when its top bit is set; 0 if absent
    private val vinCardDisabled: Int,
    private val deadboltOverride: Int,
    private val reverseMotor: Int,
    private val accessibleHoursStart: Int,
    private val accessibleHoursEnd: Int
) {
    /**
     * Builds the second block by cloning the stored array, so the RawProperties template is left
     * unchanged. It needs at least 16 bytes there, or the writes throw.
     */
    fun toBytes(): ByteArray = originalProperties.secondProperties.clone().apply {
        // ByteBuffer writes big-endian, so index 0 of each pair is the high byte; the writes below
        // swap the pair to store the value little-endian.
        val openPulseBytes = ByteBuffer.allocate(2).putShort(openPulse.toShort()).array()
        val openTimeBytes = ByteBuffer.allocate(2).putShort(openTime.toShort()).array()
        val closePulseBytes = ByteBuffer.allocate(2).putShort(closePulse.toShort()).array()
        val nfcPollBytes = ByteBuffer.allocate(2).putShort(nfcPoll.toShort()).array()
        val extraTimeBytes = ByteBuffer.allocate(2).putShort(extraTime.toShort()).array()

        // toByte keeps the low 8 bits, so a power of -56 read from 0xC8 is written back as 0xC8.
        this[0] = power.toByte()
        // Low byte first: openPulse 300 (0x012C) puts 0x2C at index 1 and 0x01 at index 2,
        // matching how fromBytes reads it.
        this[1] = openPulseBytes[1]
        this[2] = openPulseBytes[0]
        this[3] = openTimeBytes[1]
        this[4] = openTimeBytes[0]
        this[5] = closePulseBytes[1]
        this[6] = closePulseBytes[0]
        this[7] = nfcPollBytes[1]
        this[8] = nfcPollBytes[0]
        this[9] = extraTimeBytes[1]
        this[10] = extraTimeBytes[0]
        // Packs the three 0/1 flags into bits 0, 1 and 2; for example vinCardDisabled 1,
        // deadboltOverride 0 and reverseMotor 1 give 0b101 = 5. These flags go to index 11 and the
        // hours to 12 and 13, while fromBytes reads the flags from 13 and the hours from 14 and
        // 15.
        this[11] = (vinCardDisabled or (deadboltOverride shl 1) or (reverseMotor shl 2)).toByte()
        this[12] = accessibleHoursStart.toByte()
        this[13] = accessibleHoursEnd.toByte()
        // Indices 14 and 15 are cleared; anything from index 16 on, including the bytes fromBytes
        // reads latestLogEntry from, keeps its cloned value.
        this[14] = 0
        this[15] = 0
    }

    /**
     * Builds the first block by cloning the stored array. Bytes 0 and 1 (hardware and software
     * nibbles) are never rewritten, and the array needs at least 18 bytes.
     */
    fun toExtendedBytes(): ByteArray = originalProperties.firstProperties.clone().apply {
        // Re-applies the door type encoding that fromBytes strips. For doorType 3 and room 18: 18
        // + 3 * 256 = 786 (0x0312), and setting bit 15 gives 0x8312.
        val roomNumber = if (doorType != 0) {
            (roomNumber + doorType * 256).or(1 shl 15)
        }
        else {
            // With no door type the room number is written unchanged as a full 16-bit value.
            roomNumber
        }
        // Big-endian: index 0 is the high byte, which goes to position 6, the same order fromBytes
        // reads.
        val roomNumberBytes = ByteBuffer.allocate(2).putShort(roomNumber.toShort()).array()

        // vRooms must hold at least five entries or this throws IndexOutOfBoundsException.
        // withVRooms always supplies exactly five, and toShort keeps only the low 16 bits of each.
        val vRoom0Bytes = ByteBuffer.allocate(2).putShort(vRooms[0].toShort()).array()
        val vRoom1Bytes = ByteBuffer.allocate(2).putShort(vRooms[1].toShort()).array()
        val vRoom2Bytes = ByteBuffer.allocate(2).putShort(vRooms[2].toShort()).array()
        val vRoom3Bytes = ByteBuffer.allocate(2).putShort(vRooms[3].toShort()).array()
        val vRoom4Bytes = ByteBuffer.allocate(2).putShort(vRooms[4].toShort()).array()

        // Single-byte fields keep only their low 8 bits, so a buildingId of 300 would be stored as
        // 44.
        this[2] = hotelCode.toByte()
        this[3] = propertyId.toByte()
        this[4] = buildingId.toByte()
        this[5] = floorNumber.toByte()
        this[6] = roomNumberBytes[0]
        this[7] = roomNumberBytes[1]
        this[8] = vRoom0Bytes[0]
        this[9] = vRoom0Bytes[1]
        this[10] = vRoom1Bytes[0]
        this[11] = vRoom1Bytes[1]
        this[12] = vRoom2Bytes[0]
        this[13] = vRoom2Bytes[1]
        this[14] = vRoom3Bytes[0]
        this[15] = vRoom3Bytes[1]
        this[16] = vRoom4Bytes[0]
        this[17] = vRoom4Bytes[1]
    }

    /**
     * Drops the two hardware and software bytes, so index 0 of the result is hotelCode and the
     * length is two less than the extended block.
     */
    fun toTrimmedBytes(): ByteArray = this.toExtendedBytes().run { this.copyOfRange(2, this.size) }

    /**
     * Returns the raw power value as mapped through ValueTable.indexOfValue; withPower still takes
     * the raw value.
     */
    val powerLevel: Int
        get() = ValueTable.indexOfValue(power)

    /**
     * These String getters give plain decimal text, for example 7 becomes "7", with no padding.
     */
    val propertyIdString: String
        get() = propertyId.toString()

    val roomNumberString: String
        get() = roomNumber.toString()

    val hwTypeString: String
        get() = hwType.toString()

    val hwVersionString: String
        get() = hwVersion.toString()

    val swVersionString: String
        get() = swVersion.toString()

    val swTypeString: String
        get() = swType.toString()

    val buildingIdString: String
        get() = buildingId.toString()

    val floorNumberString: String
        get() = floorNumber.toString()

    val openPulseString: String
        get() = openPulse.toString()

    val openTimeString: String
        get() = openTime.toString()

    val closePulseString: String
        get() = closePulse.toString()

    val extraTimeString: String
        get() = extraTime.toString()

    val nfcPollString: String
        get() = nfcPoll.toString()

    /**
     * Lowercase hex without leading zeros, so 0x0A becomes "a".
     */
    val nfcVersionHex: String
        get() = Integer.toHexString(nfcVersion)

    val accessibleHoursEndString: String
        get() = accessibleHoursEnd.toString()

    val accessibleHoursStartString: String
        get() = accessibleHoursStart.toString()

    /**
     * fromBytes masks each flag to a single bit, so 1 and 0 are the only values these checks meet
     * from decoded data.
     */
    val isReverseMotor: Boolean
        get() = reverseMotor == 1

    val isDeadboltOverride: Boolean
        get() = deadboltOverride == 1

    val isVinCardDisabled: Boolean
        get() = vinCardDisabled == 1

    /**
     * Every argument defaults to the current value, so callers name only the fields they change.
     * The result shares the same RawProperties and vRooms list.
     */
    fun copyWith(
        originalProperties: RawProperties = this.originalProperties,
        hwType: Int = this.hwType,
        hwVersion: Int = this.hwVersion,
        swType: Int = this.swType,
        swVersion: Int = this.swVersion,
        hotelCode: Int = this.hotelCode,
        propertyId: Int = this.propertyId,
        buildingId: Int = this.buildingId,
        floorNumber: Int = this.floorNumber,
        roomNumber: Int = this.roomNumber,
        power: Int = this.power,
        openPulse: Int = this.openPulse,
        openTime: Int = this.openTime,
        closePulse: Int = this.closePulse,
        extraTime: Int = this.extraTime,
        nfcPoll: Int = this.nfcPoll,
        latestLogEntry: Int = this.latestLogEntry,
        nfcVersion: Int = this.nfcVersion,
        vRooms: List<Int> = this.vRooms,
        doorType: Int = this.doorType,
        vinCardDisabled: Int = this.vinCardDisabled,
        deadboltOverride: Int = this.deadboltOverride,
        reverseMotor: Int = this.reverseMotor,
        accessibleHoursStart: Int = this.accessibleHoursStart,
        accessibleHoursEnd: Int = this.accessibleHoursEnd
    ) = LockProperties(
        originalProperties,
        hwType,
        hwVersion,
        swType,
        swVersion,
        hotelCode,
        propertyId,
        buildingId,
        floorNumber,
        roomNumber,
        power,
        openPulse,
        openTime,
        closePulse,
        extraTime,
        nfcPoll,
        latestLogEntry,
        nfcVersion,
        vRooms,
        doorType,
        vinCardDisabled,
        deadboltOverride,
        reverseMotor,
        accessibleHoursStart,
        accessibleHoursEnd
    )

    /**
     * Each with helper is a one-field copyWith; the receiver itself is left as it was.
     */
    fun withPower(newPower: Int) = copyWith(power = newPower)

    fun withExtraTime(newExtraTime: Int) = copyWith(extraTime = newExtraTime)

    fun withNfcPoll(newNfcPoll: Int) = copyWith(nfcPoll = newNfcPoll)

    /**
     * Booleans are stored as 1 or 0 so the shifts in toBytes set exactly one bit each.
     */
    fun withVinCardDisabled(newVinCardDisabled: Boolean) = copyWith(vinCardDisabled = if (newVinCardDisabled) 1 else 0)

    fun withDeadboltOverride(newDeadboltOverride: Boolean) = copyWith(deadboltOverride = if (newDeadboltOverride) 1 else 0)

    fun withReverseMotor(newReverseMotor: Boolean) = copyWith(reverseMotor = if (newReverseMotor) 1 else 0)

    fun withAccessibleHoursStart(newAccessibleHoursStart: Int) = copyWith(accessibleHoursStart = newAccessibleHoursStart)

    fun withAccessibleHoursEnd(newAccessibleHoursEnd: Int) = copyWith(accessibleHoursEnd = newAccessibleHoursEnd)

    fun withBuildingId(newBuildingId: Int) = copyWith(buildingId = newBuildingId)

    fun withFloorNumber(newFloorNumber: Int) = copyWith(floorNumber = newFloorNumber)

    fun withRoomNumber(newRoomNumber: Int) = copyWith(roomNumber = newRoomNumber)

    fun withDoorType(newDoorType: Int) = copyWith(doorType = newDoorType)

    /**
     * Always builds a five-entry list, which is what toExtendedBytes indexes.
     */
    fun withVRooms(vRoom0: Int, vRoom1: Int, vRoom2: Int, vRoom3: Int, vRoom4: Int) = copyWith(vRooms = listOf(
        vRoom0,
        vRoom1,
        vRoom2,
        vRoom3,
        vRoom4
    ))

    /**
     * Replaces the three motor timings together; power, extraTime and nfcPoll are kept.
     */
    fun withTimings(times: OpenTimes) = copyWith(openPulse = times.openPulse, openTime = times.openTime, closePulse = times.closePulse)

    companion object {
        // Both arrays must hold at least 18 bytes, since indices up to 17 are read. They are
        // stored by reference in RawProperties and later serve as the templates for
        // toExtendedBytes and toBytes.
        fun fromBytes(properties: ByteArray, openTimeProperties: ByteArray) = LockProperties::class.java.canonicalName.let {
            // The high nibble is the type and the low nibble the version, so 0x25 gives hwType 2
            // and hwVersion 5.
            val hwType = properties[0].toInt().and(0xF0).shr(4)
            val hwVersion = properties[0].toInt().and(0x0F)
            val swType = properties[1].toInt().and(0xF0).shr(4)
            val swVersion = properties[1].toInt().and(0x0F)
            // Masking with 0xFF turns the signed Kotlin byte into 0..255.
            val hotelCode = properties[2].toInt().and(0xFF)
            val propertyId = properties[3].toInt().and(0xFF)
            val buildingId = properties[4].toInt().and(0xFF)
            val floorNumber = properties[5].toInt().and(0xFF)
            // Big-endian and declared as var, because the door type split below may shrink it to
            // its low byte.
            var roomNumber = properties[6].toInt().and(0xFF).shl(8).or(properties[7].toInt().and(0xFF))
            // Each virtual room is a big-endian unsigned value from 0 to 65535.
            val vRoom0 = properties[8].toInt().and(0xFF).shl(8).or(properties[9].toInt().and(0xFF))
            val vRoom1 = properties[10].toInt().and(0xFF).shl(8).or(properties[11].toInt().and(0xFF))
            val vRoom2 = properties[12].toInt().and(0xFF).shl(8).or(properties[13].toInt().and(0xFF))
            val vRoom3 = properties[14].toInt().and(0xFF).shl(8).or(properties[15].toInt().and(0xFF))
            val vRoom4 = properties[16].toInt().and(0xFF).shl(8).or(properties[17].toInt().and(0xFF))
            val vRooms = listOf(vRoom0, vRoom1, vRoom2, vRoom3, vRoom4)

            // Unlike the other fields this one is not masked, so bytes 0x80 to 0xFF give negative
            // values from -128 to -1.
            val power = openTimeProperties[0].toInt()
            // Little-endian: bytes 0x2C at index 1 and 0x01 at index 2 give 0x012C = 300.
            val openPulse = openTimeProperties[2].toInt().and(0xFF).shl(8).or(openTimeProperties[1].toInt().and(0xFF))
            val openTime = openTimeProperties[4].toInt().and(0xFF).shl(8).or(openTimeProperties[3].toInt().and(0xFF))
            val closePulse = openTimeProperties[6].toInt().and(0xFF).shl(8).or(openTimeProperties[5].toInt().and(0xFF))
            val extraTime = openTimeProperties[8].toInt().and(0xFF).shl(8).or(openTimeProperties[7].toInt().and(0xFF))
            val nfcPoll = openTimeProperties[10].toInt().and(0xFF).shl(8).or(openTimeProperties[9].toInt().and(0xFF))
            // Read from indices 16 and 17, which no encoder rewrites, so this value can only be
            // read.
            val latestLogEntry = openTimeProperties[17].toInt().and(0xFF).shl(8).or(openTimeProperties[16].toInt().and(0xFF))
            // Index 11 is skipped while decoding.
            val nfcVersion = openTimeProperties[12].toInt().and(0xFF)
            // Bits 0, 1 and 2 of the flag byte, each reduced to 0 or 1.
            val vinCardDisabled = openTimeProperties[13].toInt().and(0x01)
            val deadboltOverride = (openTimeProperties[13].toInt().shr(1)).and(0x01)
            val reverseMotor = (openTimeProperties[13].toInt().shr(2)).and(0x01)
            val accessibleHoursStart = openTimeProperties[14].toInt().and(0xFF)
            val accessibleHoursEnd = openTimeProperties[15].toInt().and(0xFF)

            val doorType: Int
            // A set bit 15 marks a room number that carries a door type in bits 8 to 14. For
            // example, 0x8312 gives doorType 3 and roomNumber 0x12 = 18.
            if (roomNumber.and(0x8000) == 1.shl(15)) {
                doorType = roomNumber.and(0x7F00).shr(8)
                roomNumber = roomNumber.and(0x00FF)
            }
            else {
                // Without the marker bit the full 16-bit value stays as the room number and may
                // exceed 255.
                doorType = 0
            }

            LockProperties(
                RawProperties(properties, openTimeProperties),
                hwType,
                hwVersion,
                swType,
                swVersion,
                hotelCode,
                propertyId,
                buildingId,
                floorNumber,
                roomNumber,
                power,
                openPulse,
                openTime,
                closePulse,
                extraTime,
                nfcPoll,
                latestLogEntry,
                nfcVersion,
                vRooms,
                doorType,
                vinCardDisabled,
                deadboltOverride,
                reverseMotor,
                accessibleHoursStart,
                accessibleHoursEnd
            )
        }
    }

    /**
     * Raw bytes count as well, so two instances with identical decoded fields but different
     * original arrays are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LockProperties) return false
        return originalProperties == other.originalProperties &&
                hwType == other.hwType &&
                hwVersion == other.hwVersion &&
                swType == other.swType &&
                swVersion == other.swVersion &&
                hotelCode == other.hotelCode &&
                propertyId == other.propertyId &&
                buildingId == other.buildingId &&
                floorNumber == other.floorNumber &&
                roomNumber == other.roomNumber &&
                power == other.power &&
                openPulse == other.openPulse &&
                openTime == other.openTime &&
                closePulse == other.closePulse &&
                extraTime == other.extraTime &&
                nfcPoll == other.nfcPoll &&
                latestLogEntry == other.latestLogEntry &&
                nfcVersion == other.nfcVersion &&
                vRooms == other.vRooms &&
                doorType == other.doorType &&
                vinCardDisabled == other.vinCardDisabled &&
                deadboltOverride == other.deadboltOverride &&
                reverseMotor == other.reverseMotor &&
                accessibleHoursStart == other.accessibleHoursStart &&
                accessibleHoursEnd == other.accessibleHoursEnd
    }

    /**
     * Folds in the same fields equals compares, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = originalProperties.hashCode()
        result = 31 * result + hwType
        result = 31 * result + hwVersion
        result = 31 * result + swType
        result = 31 * result + swVersion
        result = 31 * result + hotelCode
        result = 31 * result + propertyId
        result = 31 * result + buildingId
        result = 31 * result + floorNumber
        result = 31 * result + roomNumber
        result = 31 * result + power
        result = 31 * result + openPulse
        result = 31 * result + openTime
        result = 31 * result + closePulse
        result = 31 * result + extraTime
        result = 31 * result + nfcPoll
        result = 31 * result + latestLogEntry
        result = 31 * result + nfcVersion
        result = 31 * result + vRooms.hashCode()
        result = 31 * result + doorType
        result = 31 * result + vinCardDisabled
        result = 31 * result + deadboltOverride
        result = 31 * result + reverseMotor
        result = 31 * result + accessibleHoursStart
        result = 31 * result + accessibleHoursEnd
        return result
    }

    override fun toString(): String {
        return "LockProperties(originalProperties=$originalProperties, hwType=$hwType, hwVersion=$hwVersion, swType=$swType, swVersion=$swVersion, hotelCode=$hotelCode, propertyId=$propertyId, buildingId=$buildingId, floorNumber=$floorNumber, roomNumber=$roomNumber, power=$power, openPulse=$openPulse, openTime=$openTime, closePulse=$closePulse, extraTime=$extraTime, nfcPoll=$nfcPoll, latestLogEntry=$latestLogEntry, nfcVersion=$nfcVersion, vRooms=$vRooms, doorType=$doorType, vinCardDisabled=$vinCardDisabled, deadboltOverride=$deadboltOverride, reverseMotor=$reverseMotor, accessibleHoursStart=$accessibleHoursStart, accessibleHoursEnd=$accessibleHoursEnd)"
    }
}
