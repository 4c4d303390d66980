// Stand-in for the block physics library: written from this project's calls.
package com.simsilica.mblock.phys;

import com.google.common.base.MoreObjects;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mphys.AaBBox;

/**
 *  A part made of block cells: cell (x, y, z) fills the part-space box from
 *  (x, y, z) * scale to (x + 1, y + 1, z + 1) * scale. Cells whose block type
 *  is 0 are empty. The cell array is shared, not copied, so later changes to
 *  its cells change what collides.
 */
public class CellArrayPart extends Part {

    private volatile CellArray cells;
    private final double scale;
    private volatile AaBBox bounds;
    private volatile int type;

    protected CellArrayPart( String name, CellArray cells, double scale, double mass ) {
        super(name, mass);
        this.scale = scale;
        setCells(cells);
    }

    /**
     *  A part for the cells; null cells make a part with no geometry.
     */
    public static CellArrayPart createShape( String name, CellArray cells, double scale, double mass ) {
        return new CellArrayPart(name, cells, scale, mass);
    }

    /**
     *  Uses the given cells from now on (shared, not copied).
     */
    public void setCells( CellArray cells ) {
        this.cells = cells;
        AaBBox box = null;
        int firstType = 0;
        if( cells != null ) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = -1, maxY = -1, maxZ = -1;
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    for( int x = 0; x < cells.getSizeX(); x++ ) {
                        int t = MaskUtils.getType(cells.getCell(x, y, z));
                        if( t == 0 ) {
                            continue;
                        }
                        if( firstType == 0 ) {
                            firstType = t;
                        }
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        minZ = Math.min(minZ, z);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                        maxZ = Math.max(maxZ, z);
                    }
                }
            }
            if( maxX >= 0 ) {
                box = new AaBBox(new Vec3d(minX * scale, minY * scale, minZ * scale),
                                 new Vec3d((maxX + 1) * scale, (maxY + 1) * scale, (maxZ + 1) * scale));
            }
        }
        this.bounds = box;
        this.type = firstType;
        structureVersion.incrementAndGet();
    }

    CellArray getCells() {
        return cells;
    }

    double getScale() {
        return scale;
    }

    @Override
    protected AaBBox getLocalBounds() {
        AaBBox b = bounds;
        return b == null ? null : new AaBBox(b.min, b.max);
    }

    @Override
    protected int getType() {
        return type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", getName())
                .add("mass", getOwnMass())
                .add("scale", scale)
                .add("cells", cells == null ? null : cells.getSize())
                .add("localPosition", getLocalPosition())
                .add("kinematic", getKinematicInfo() != null)
                .toString();
    }
}
