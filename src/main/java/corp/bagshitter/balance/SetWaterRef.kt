/*
 * Function object that forwards an integer value to the view model's setWater.
 */
package corp.bagshitter.balance

private class SetWaterRef(private val receiver: AppViewModel) : (Int) -> Unit {
    override fun invoke(v: Int) = receiver.setWater(v)
}
