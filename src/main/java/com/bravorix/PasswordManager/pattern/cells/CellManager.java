/*
 * Holds a fixed grid of Cell objects built once in the constructor, plus a parallel boolean grid
 * that marks which cells are drawn. Callers fetch the shared Cell instances by row and column and
 * mark or unmark them, either by coordinates or through a Cell.
 */
package com.bravorix.PasswordManager.pattern.cells;

public class CellManager implements Manager<CellManager.Cell> {
    public static class Cell {
        public final int row;
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Each position keeps one Cell for the manager's lifetime, so get returns the same instance
     * every time.
     */
    private final Cell[][] cells;
    /**
     * Same dimensions as cells; all flags start false.
     */
    private final boolean[][] drawn;

    public CellManager(int rows, int columns) {
        cells = new Cell[rows][columns];
        drawn = new boolean[rows][columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                cells[r][c] = new Cell(r, c);
            }
        }
    }

    /**
     * Rows or columns out of range throw ArrayIndexOutOfBoundsException here, as in every
     * accessor.
     */
    public boolean isDrawn(int row, int column) {
        return drawn[row][column];
    }

    public boolean isDrawn(Cell cell) {
        return drawn[cell.row][cell.column];
    }

    public void draw(int row, int column, boolean drawn) {
        this.drawn[row][column] = drawn;
    }

    public void draw(Cell cell, boolean drawn) {
        this.drawn[cell.row][cell.column] = drawn;
    }

    public void clearDrawing() {
        for (boolean[] row : drawn) {
            java.util.Arrays.fill(row, false);
        }
    }

    /**
     * A 3x3 grid gives 3 * 3 = 9.
     */
    public int getSize() {
        return getRowCount() * getColumnCount();
    }

    public int getRowCount() {
        return cells.length;
    }

    public int getColumnCount() {
        // Reads row 0, so a grid created with zero rows throws here.
        return cells[0].length;
    }

    public Cell get(int row, int column) {
        return cells[row][column];
    }

    /**
     * Only the drawn flags are reset; the Cell objects stay in place.
     */
    public void clear() {
        clearDrawing();
    }
}
