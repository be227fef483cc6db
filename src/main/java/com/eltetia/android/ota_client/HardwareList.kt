/*
 * Looks up a hardware entry whose hex version equals the given version and subversion nibbles,
 * then picks that entry's best project by the nibbles of its hex software version; a second lookup
 * scans all entries for a project by name with a newer decimal version.
 */
package com.eltetia.android.ota_client

data class HardwareList(private val list: List<HardwareItem>) {
    data class ProjectResult(
      val hardware: HardwareItem?,
      val project: ProjectInfo?
    )
    fun findHardwareProject(version: Int, subversion: Int, projenum: Int, swversion: Int): ProjectResult? {
        val hw = list.findLast {
            // The two nibbles are joined into one byte, e.g. version 2 and subversion 3 give 0x23,
            // matching hwVersion "23"; findLast lets the last duplicate win.
            it.hwVersion().toInt(16) == ((version shl 4) or subversion)
        }
        val sw = hw?.projects()?.filter{
            // The low nibble must be at least swversion and the high nibble must equal projenum;
            // sorting by low nibble then makes lastOrNull the highest.
            it.swVersion.toInt(16) and 0xF >= swversion &&
            ((it.swVersion.toInt(16) and 0xF0) shr 4) == projenum
        }?.sortedWith(SwVersionComparator())?.lastOrNull()

        return ProjectResult(hw, sw)
    }

    fun findLatestProject(version: Int, projectName: String): ProjectInfo? {
        var sw : ProjectInfo? = null
        list.forEach {
            it.projects().filter{
                projectName.equals(it.name, true)
            }.filter{
                // Here swVersion is parsed as decimal, and sw ends as the last match in list
                // order.
                version < it.swVersion.toInt()
            }.forEach {
                sw = it
            }
        }

        return sw
    }

    class SwVersionComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int = compareValues(
            (a as ProjectInfo).swVersion.toInt(16) and 15,
            (b as ProjectInfo).swVersion.toInt(16) and 15
        )
    }
}
