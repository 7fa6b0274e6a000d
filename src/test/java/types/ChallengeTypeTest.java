/*
 * Checks that each ChallengeType's getKey is its own constant name, which valueOf maps back, and
 * that getValue equals getKey; SEC_QA's key is fixed as an example.
 */
package types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChallengeTypeTest {
    @Test
    public void serverTypeNamesAreBothKeyAndValue() {
        for (ChallengeType type : ChallengeType.values()) {
            assertEquals(type, ChallengeType.valueOf(type.getKey()));
            assertEquals(type.getKey(), type.getValue());
        }
        assertEquals("SEC_QA", ChallengeType.SEC_QA.getKey());
    }
}
