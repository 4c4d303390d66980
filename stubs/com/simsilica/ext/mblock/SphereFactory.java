// Stand-in for the block physics extension library: written from this project's calls.
package com.simsilica.ext.mblock;

import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.phys.MBlockShape;

/**
 *  Makes balls: a sphere of diameter 'scale', built of RESOLUTION^3 cells of
 *  block type 1.
 */
public class SphereFactory implements ShapeFactory<MBlockShape> {

    static final int RESOLUTION = 8;

    public SphereFactory() {
    }

    @Override
    public MBlockShape createShape( String shapeName, double scale, Mass mass ) {
        CellArray cells = new CellArray(RESOLUTION);
        double r = RESOLUTION * 0.5;
        for( int y = 0; y < RESOLUTION; y++ ) {
            for( int z = 0; z < RESOLUTION; z++ ) {
                for( int x = 0; x < RESOLUTION; x++ ) {
                    double dx = x + 0.5 - r;
                    double dy = y + 0.5 - r;
                    double dz = z + 0.5 - r;
                    if( dx * dx + dy * dy + dz * dz <= r * r ) {
                        cells.setCell(x, y, z, 1);
                    }
                }
            }
        }
        MaskUtils.calculateSideMasks(cells);
        return MBlockShape.createShape(shapeName, cells, scale / RESOLUTION, mass == null ? 0 : mass.getMass());
    }
}
