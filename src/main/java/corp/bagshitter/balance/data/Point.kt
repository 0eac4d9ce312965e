package corp.bagshitter.balance.data

/** Point de série temporelle : horodatage et valeur. */
data class Point(val time: Long, val value: Double)
