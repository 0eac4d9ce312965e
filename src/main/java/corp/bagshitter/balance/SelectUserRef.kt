/*
 * Function object that forwards a user id to the view model's selectUser.
 */
package corp.bagshitter.balance

private class SelectUserRef(private val receiver: AppViewModel) : (String) -> Unit {
    override fun invoke(id: String) = receiver.selectUser(id)
}
