/*
 * Builds, serializes and checks passcode grid challenges. generateChallenge draws
 * PasscodeGridChallenge.COORDINATES_COUNT random cells from the BytesHandler. getValue turns them
 * into the comma-joined string that decode reads back. verifyChallengeResponse compares a response
 * with the values a ColorGrid holds at those cells.
 */
package com.zenmetor.managed.grid;

import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.f.PasscodeGridChallenge;
import com.zenmetor.managed.otp.RandomUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A passcode grid challenge: the coordinates of the cells (such as "C2") whose values the user
 * enters, in order. Stored as the coordinates joined by commas.
 */
public class ChallengeSource {
    private final List<String> coordinates;

    private ChallengeSource(List<String> coordinates) {
        this.coordinates = coordinates;
    }

    public static ChallengeSource generateChallenge(BytesHandler bytesHandler) {
        List<String> coordinates = new ArrayList<>();
        for (int i = 0; i < PasscodeGridChallenge.COORDINATES_COUNT; i++) {
            // The column letter is 'A' shifted by the first random offset and the row is the
            // second offset plus one, so offsets 2 and 0 give "C1". Each draw is independent, so a
            // cell can appear twice.
            char column = (char) ('A' + RandomUtil.randomInt(bytesHandler, ColorGrid.COLUMNS));
            int row = 1 + RandomUtil.randomInt(bytesHandler, ColorGrid.ROWS);
            coordinates.add(column + String.valueOf(row));
        }
        return new ChallengeSource(coordinates);
    }

    public static ChallengeSource decode(String challenge) {
        // Nothing is validated here. String.split drops trailing empty parts, so "A1,B2," gives
        // two coordinates, and List.of makes the list unmodifiable.
        return new ChallengeSource(List.of(challenge.split(",")));
    }

    public String getValue() {
        return String.join(",", coordinates);
    }

    public List<String> getCoordinates() {
        return coordinates;
    }

    // True when the response is the values of the challenged cells, in order
    public static boolean verifyChallengeResponse(ColorGrid grid, ChallengeSource challenge, String response) {
        StringBuilder expected = new StringBuilder();
        // Cell values are joined in challenge order with no separator, so for cells holding "4"
        // and "7" only the response "47" matches. A null response never equals the built string.
        for (String coordinate : challenge.coordinates) {
            expected.append(grid.valueAt(coordinate));
        }
        return expected.toString().equals(response);
    }
}
