/*
 * Function object that forwards an id to the view model's completeDaily.
 */
package corp.bagshitter.balance

private class CompleteDailyRef(private val receiver: AppViewModel) : (String) -> Unit {
    override fun invoke(id: String) = receiver.completeDaily(id)
}
