/*
 * Holds one named substance's physical numbers (hardness, toughness, density, friction) and an
 * optional mix of ingredient Substances, where a null or empty mix marks an atomic substance. It
 * is a mutable, serializable bean with a no-argument constructor plus setters. Equality compares
 * name and mix exactly but the four doubles only within a small tolerance, and toString prints
 * every field, including the mix contents.
 */
package zenratia.mblock;

import com.google.common.base.MoreObjects;
import com.simsilica.mblock.Substance;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubstanceType implements Serializable{

    static final long serialVersionUID = 42L;
    static Logger log = LoggerFactory.getLogger(SubstanceType.class);

    /**
     * Tolerance used by equals for each double: hardness 1.0 and 1.0000005 differ by 5e-7, which
     * is not above 1e-6, so the two types still compare equal.
     */
    private static final double EPSILON = 0.000001;

    private String name;
    private double hardness;
    // For lack of a better word.. how chippable should it be.
    private double toughness;
    private double density;
    private double friction;

    private Substance[] mix;

    public SubstanceType() {
    }
    public SubstanceType( String name, double hardness, double toughness,
                          double density, double friction, Substance... mix ) {
        this.name = name;
        this.hardness = hardness;
        this.toughness = toughness;
        this.density = density;
        this.friction = friction;
        // Calling with no mix arguments yields a zero-length varargs array; storing null instead
        // means atomic types built here always report a null mix.
        this.mix = (mix == null || mix.length == 0 ? null : mix);
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setHardness( double d ) {
        this.hardness = d;
    }

    public double getHardness() {
        return hardness;
    }

    public void setToughness( double d ) {
        this.toughness = d;
    }

    public double getToughness() {
        return toughness;
    }

    public void setDensity( double d ) {
        this.density = d;
    }

    public double getDensity() {
        return density;
    }

    public void setFriction( double f ) {
        this.friction = f;
    }

    public double getFriction() {
        return friction;
    }

    /**
     *  Describes the various direct ingredients to make up this
     *  substance. An empty or null array is interpreted to
     *  mean that this substance is atomic with respect to the
     *  substance kitchen.
     */
    public void setMix( Substance... mix ) {
        // Stored exactly as passed, so an empty array stays empty rather than becoming null as in
        // the constructor; getMix hands back this same array reference.
        this.mix = mix;
    }

    public Substance[] getMix() {
        return mix;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the mix by its elements, so two content-equal mix arrays
        // contribute the same value.
        return Objects.hash( name, hardness, toughness, density, friction, Arrays.hashCode(mix) );
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        } else if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        SubstanceType other = (SubstanceType)o;
        if( !Objects.equals(name, other.name) )
            return false;
        if( Math.abs(hardness - other.hardness) > EPSILON )
            return false;
        if( Math.abs(toughness - other.toughness) > EPSILON )
            return false;
        if( Math.abs(density - other.density) > EPSILON )
            return false;
        if( Math.abs(friction - other.friction) > EPSILON )
            return false;
        // Element-wise comparison using each Substance's equals; a null mix matches only another
        // null mix.
        if( !Arrays.equals(mix, other.mix) )
            return false;
        return true;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("name", name)
                .add("hardness", hardness)
                .add("toughness", toughness)
                .add("density", density)
                .add("friction", friction)
                .add("mix", Arrays.toString(mix))
                .toString();
    }
}
