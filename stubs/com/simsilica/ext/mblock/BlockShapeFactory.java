// Stand-in for the block physics extension library: written from this project's calls.
package com.simsilica.ext.mblock;

import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 *  Makes a one-part cell array shape from the cells that its delegates find
 *  for the shape's "name.type" (the last comma-separated part of the shape
 *  name, without a leading "0x..._" flags prefix). Null when none finds cells.
 */
public class BlockShapeFactory implements ShapeFactory<MBlockShape> {

    private final List<Function<String, CellArray>> delegates = new CopyOnWriteArrayList<>();

    public BlockShapeFactory() {
    }

    public void addDelegate( Function<String, CellArray> delegate ) {
        delegates.add(delegate);
    }

    @Override
    public MBlockShape createShape( String shapeName, double scale, Mass mass ) {
        String name = shapeName.substring(shapeName.lastIndexOf(',') + 1);
        if( name.matches("0x[0-9a-fA-F]+_.*") ) {
            name = name.substring(name.indexOf('_') + 1);
        }
        for( Function<String, CellArray> delegate : delegates ) {
            CellArray cells = delegate.apply(name);
            if( cells != null ) {
                return MBlockShape.createShape(name, cells, scale, mass == null ? 0 : mass.getMass());
            }
        }
        return null;
    }
}
