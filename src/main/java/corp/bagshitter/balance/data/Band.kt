package corp.bagshitter.balance.data

/** A labelled, colored value range. */
data class Band(val label: String, val from: Double, val to: Double, val color: Long)
