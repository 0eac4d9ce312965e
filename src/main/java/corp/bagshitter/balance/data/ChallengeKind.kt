/*
 * Lists the three challenge kinds as bare constants: CHECK, TIMER, BREATH.
 */
package corp.bagshitter.balance.data

enum class ChallengeKind { CHECK, TIMER, BREATH }
