/*
 * Generic grid of cells, addressed by row and column or by cell object, that records which cells
 * are drawn.
 */
package com.bravorix.PasswordManager.pattern.cells;

public interface Manager<T> {
    boolean isDrawn(int row, int column);

    boolean isDrawn(T cell);

    void draw(int row, int column, boolean drawn);

    void draw(T cell, boolean drawn);

    void clearDrawing();

    int getSize();

    int getRowCount();

    int getColumnCount();

    T get(int row, int column);

    void clear();
}
