/*
 * Lays out components in a grid with a fixed number of columns, putting each added component in
 * the next free cell in row-major order. A bit set records the cells already covered by earlier
 * components and their width and height spans, and the cursor skips those cells. Constraints
 * passed in are changed in place, and a null constraint uses a copy of the default.
 */
package org.welrano.pitchbox.utils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.BitSet;

public class TableLayout extends GridBagLayout {

    private static final long serialVersionUID = 5511537663228706394L;

    private final int nbColumns;
    private GridBagConstraints dfltConstraint = new GridBagConstraints();
    /**
     * One bit per cell, indexed row-major, set once a component covers that cell.
     */
    private final BitSet usedCells = new BitSet();
    private int x = 0;
    private int y = 0;

    public TableLayout(int nbColumns) {
        this.nbColumns = nbColumns;
    }

    public TableLayout(int nbColumns, GridBagConstraints dfltConstraint) {
        this(nbColumns);
        this.dfltConstraint = dfltConstraint;
    }

    public GridBagConstraints getDfltConstraint() {
        return dfltConstraint;
    }

    public void setDfltConstraint(GridBagConstraints dfltConstraint) {
        this.dfltConstraint = dfltConstraint;
    }

    @Override
    public void addLayoutComponent(Component comp, Object _constraints) {

        GridBagConstraints gbc = (GridBagConstraints) _constraints;

        if (gbc == null) {
            gbc = (GridBagConstraints) dfltConstraint.clone();
        }

        gbc.gridx = x;
        gbc.gridy = y;
        fill(gbc);

        // The cursor moves on to the next free cell, and out-of-range columns count as used, so it
        // wraps to column 0 of the next row. With 3 columns, a first component of gridwidth 2
        // fills (0,0) and (1,0), and the cursor stops at (2,0).
        while (isUsed(x, y)) {
            x++;
            if (x >= nbColumns) {
                x = 0;
                y++;
            }
        }

        super.addLayoutComponent(comp, gbc);
    }

    private void fill(GridBagConstraints gbc) {
        for (int h = 0; h < gbc.gridwidth; h++) {
            for (int v = 0; v < gbc.gridheight; v++) {
                setUsed(x + h, y + v, true);
            }
        }
        // The origin is marked even when gridwidth or gridheight is zero or negative and the loops
        // above did nothing, so the cursor still moves on.
        setUsed(x, y, true);
    }

    private void setUsed(int x, int y, boolean value) {
        if (x < 0 || y < 0 || x >= nbColumns) { // overflow
            return;
        }
        // Span cells at or past nbColumns are ignored here rather than wrapping into the next row.
        usedCells.set((y * nbColumns) + x, value);
    }

    private boolean isUsed(int x, int y) {
        if (x < 0 || y < 0 || x >= nbColumns) { // overflow
            return true; // return as used
        }
        return usedCells.get((y * nbColumns) + x);
    }
}
