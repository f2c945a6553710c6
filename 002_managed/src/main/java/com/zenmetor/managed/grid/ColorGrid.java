/*
 * Holds a passcode grid's digits as a string and converts it to and from Base64 for storage. Cells
 * are read by row and column from 0, or by a letter-number coordinate. toRows and valueAt(String)
 * both go through the private index lookup.
 */
package com.zenmetor.managed.grid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A passcode grid card: ROWS rows of COLUMNS cells, one digit per cell. Columns are named by
 * letters from A and rows by numbers from 1, so "C2" is the third cell of the second row.
 * It is stored as the Base64 form of its cells, row after row.
 */
public class ColorGrid {
    public static final int ROWS = 5;
    public static final int COLUMNS = 5;

    /**
     * Must hold at least ROWS*COLUMNS characters in row-major order; a shorter string makes the
     * lookup throw StringIndexOutOfBoundsException.
     */
    private final String cells;

    ColorGrid(String cells) {
        this.cells = cells;
    }

    public static ColorGrid fromBase64String(String grid) {
        // Invalid Base64 makes decode throw IllegalArgumentException.
        return new ColorGrid(new String(Base64.getDecoder().decode(grid), StandardCharsets.US_ASCII));
    }

    public String toBase64String() {
        return Base64.getEncoder().encodeToString(cells.getBytes(StandardCharsets.US_ASCII));
    }

    // The cells of each row, for the printed card
    public List<List<String>> toRows() {
        List<List<String>> rows = new ArrayList<>();
        for (int row = 0; row < ROWS; row++) {
            List<String> values = new ArrayList<>();
            for (int column = 0; column < COLUMNS; column++) {
                values.add(valueAt(row, column));
            }
            rows.add(values);
        }
        return rows;
    }

    // The value of the cell at a coordinate such as "C2"
    public String valueAt(String coordinate) {
        // Expects one uppercase letter followed by a row number. For C2, row = 2-1 = 1 and column
        // = 'C'-'A' = 2.
        return valueAt(Integer.parseInt(coordinate.substring(1)) - 1, coordinate.charAt(0) - 'A');
    }

    private String valueAt(int row, int column) {
        // Uses the row-major index row*COLUMNS+column; for example, row 1 column 2 gives 7.
        return String.valueOf(cells.charAt(row * COLUMNS + column));
    }
}
