/*
 * Unit checks of the rules behind the screens: ScaleProtocol's frame building and reply parsing,
 * and the streak, badge and XP rules of Challenges.compute. A last test checks that Repo drops a
 * late composition for a weighing that has already been deleted. The challenge and repository
 * tests take their user from freshRepo.
 */
package corp.bagshitter.balance

import androidx.test.ext.junit.runners.AndroidJUnit4
import corp.bagshitter.balance.data.ChallengeLog
import corp.bagshitter.balance.data.Challenges
import corp.bagshitter.balance.data.Measurement
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * Takes ints so that bytes can be written as 0x00..0xFF, and toByte keeps the low eight bits
     * of each.
     */
    private fun bytes(vararg b: Int) = b.map { it.toByte() }.toByteArray()

    @Test fun framesCarryTheReversedMacAndRepliesAreParsedStrictly() {
        assertArrayEquals(bytes(0x09, 0x0B, 0x07, 0xA1, 0xFF, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA, 0x01),
            ScaleProtocol.deleteProfile("AA:BB:CC:DD:EE:FF", 1))
        // A MAC with three octets instead of six is refused.
        assertThrows(IllegalArgumentException::class.java) { ScaleProtocol.deleteProfile("AA:BB:CC", 1) }
        assertTrue(ScaleProtocol.isSupportedName("bw_sc0042"))
        assertFalse(ScaleProtocol.isSupportedName("BW-XX01"))
        assertFalse(ScaleProtocol.isSupportedName(null))
        // Raw weights are twentieths of a tenth, rounded up: 1001 gives 5.1 kg.
        val live = ScaleProtocol.parseLiveWeight(bytes(0x08, 0x07, 0x07, 0xB0, 0x01, 0x03, 0xE9))!!
        assertEquals(5.1, live.kg, 1e-9)
        assertFalse(live.stable)
        // With a different first byte, and the flag byte changed, no live weight is read.
        assertNull(ScaleProtocol.parseLiveWeight(bytes(0x09, 0x07, 0x07, 0xB0, 0x00, 0x03, 0xE9)))
        // A part 1 frame that is too short is refused and changes nothing.
        val m = ScaleProtocol.Measurement()
        // StandInScale's part 1 is 18 bytes and ends with a fat word and a water word. This frame
        // is 16 bytes and stops after the first word.
        assertFalse(m.accept(bytes(0x08, 0x10, 0x07, 0xB1, 0x01, 0x01, 0, 0, 0, 0, 0, 0x38, 0x90, 0x00, 0xE1, 0x02)))
        assertFalse(m.hasPart1)
        // In StandInScale's frames, byte 5 carries the part number. 3 names neither part, so the
        // result is 0.
        assertEquals(0, ScaleProtocol.measurementPart(bytes(0x08, 0x06, 0x07, 0xB1, 0x01, 0x03)))
    }

    private fun at(daysAgo: Long, kg: Double, userId: String): Measurement {
        // 9:00 local time, daysAgo days back. The same epoch millis fill the first and the third
        // argument.
        val t = LocalDate.now().minusDays(daysAgo).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return Measurement(t, userId, t, kg)
    }

    @Test fun streaksNeedConsecutiveDaysAndXpGivesTheLevel() {
        val u = freshRepo().users.value.single()
        val three = listOf(2L, 1L, 0L).map { at(it, 80.0, u.id) }
        val g = Challenges.compute(u, three, ChallengeLog())
        assertEquals(3, g.streak)
        assertEquals(3, g.weighStreak)
        assertEquals(setOf("first", "streak3"), g.badges.filter { it.unlocked }.map { it.id }.toSet())
        // 3 weigh days × 20 XP + 2 badges × 50 XP = 160 XP: level 2, 80 XP before level 3 (240).
        assertEquals(160, g.xp)
        assertEquals(2, g.level)
        assertEquals(80, g.xpToNext)
        // The days are 3, 1 and 0. Day 2 is missing, so the streak counts only days 1 and 0, and
        // streak3 stays locked.
        val gap = Challenges.compute(u, listOf(3L, 1L, 0L).map { at(it, 80.0, u.id) }, ChallengeLog())
        assertEquals(2, gap.streak)
        assertFalse(gap.badges.single { it.id == "streak3" }.unlocked)
    }

    @Test fun aLateCompositionForADeletedWeighingIsDropped() {
        val repo = freshRepo()
        val m = at(0, 72.4, repo.users.value.single().id)
        repo.addMeasurement(m)
        repo.deleteMeasurement(m.id)
        // The completion arrives after the delete and must not bring the weighing back.
        repo.completeMeasurement(m, ScaleProtocol.Measurement().apply { weightKg = 72.4; fatPct = 20.0 })
        assertTrue(repo.measurements.value.isEmpty())
    }
}
