// Stand-in for the physics extension library: written from this project's calls.
package com.simsilica.ext.mphys;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

/**
 *  The shape of an entity's body: a shape name (kept as a string id of the
 *  entity data's string index) and a scale.
 */
public class ShapeInfo implements PersistentComponent {

    private int shapeId;
    private double scale;

    private ShapeInfo() {
    }

    private ShapeInfo( int shapeId, double scale ) {
        this.shapeId = shapeId;
        this.scale = scale;
    }

    public static ShapeInfo create( String shapeName, double scale, EntityData ed ) {
        return new ShapeInfo(ed.getStrings().getStringId(shapeName, true), scale);
    }

    public String getShapeName( EntityData ed ) {
        return ed.getStrings().getString(shapeId);
    }

    public double getScale() {
        return scale;
    }

    public String toString( EntityData ed ) {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("shapeName", getShapeName(ed))
                .add("scale", scale)
                .toString();
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ShapeInfo other = (ShapeInfo)o;
        return shapeId == other.shapeId && Double.compare(scale, other.scale) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * shapeId + Double.hashCode(scale);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("shapeId", shapeId)
                .add("scale", scale)
                .toString();
    }
}
