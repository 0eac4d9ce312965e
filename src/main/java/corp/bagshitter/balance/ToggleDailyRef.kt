/*
 * Function object that forwards an id to the view model's toggleDaily.
 */
package corp.bagshitter.balance

private class ToggleDailyRef(private val receiver: AppViewModel) : (String) -> Unit {
    override fun invoke(id: String) = receiver.toggleDaily(id)
}
