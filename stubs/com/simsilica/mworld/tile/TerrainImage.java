// Stand-in for the block world library: written from this project's calls.
package com.simsilica.mworld.tile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.google.common.base.MoreObjects;

/**
 * A square image over a tile holding, per sample, an elevation (the first empty cell
 * above the ground or fluid), a type and a light value (negative = depth of shadow).
 * Coordinates are sample indexes from the tile's corner; at High resolution one sample
 * is one block. The arrays are made on first write.
 */
public class TerrainImage {

    private final TerrainImageType type;
    private final int size;
    private short[] elevations;
    private int[] types;
    private byte[] lights;
    private final Version version = new Version();

    TerrainImage( TerrainImageType type, int size ) {
        this.type = type;
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public Version getVersion() {
        return version;
    }

    private int index( int x, int z ) {
        return z * size + x;
    }

    public int getElevation( int x, int z ) {
        short[] a = elevations;
        return a == null ? 0 : a[index(x, z)];
    }

    public synchronized void setElevation( int x, int z, int elevation ) {
        if( elevations == null ) {
            elevations = new short[size * size];
        }
        elevations[index(x, z)] = (short)elevation;
        version.markChanged();
    }

    public int getType( int x, int z ) {
        int[] a = types;
        return a == null ? 0 : a[index(x, z)];
    }

    public synchronized void setType( int x, int z, int value ) {
        if( types == null ) {
            types = new int[size * size];
        }
        types[index(x, z)] = value;
        version.markChanged();
    }

    public int getLight( int x, int z ) {
        byte[] a = lights;
        return a == null ? 0 : a[index(x, z)];
    }

    public synchronized void setLight( int x, int z, int light ) {
        if( lights == null ) {
            lights = new byte[size * size];
        }
        lights[index(x, z)] = (byte)light;
        version.markChanged();
    }

    /**
     * Copies the samples of a square area from another image of the same size.
     */
    synchronized void copyArea( TerrainImage source, int x, int z, int width ) {
        for( int i = x; i < x + width; i++ ) {
            for( int k = z; k < z + width; k++ ) {
                int e = source.getElevation(i, k);
                if( e != getElevation(i, k) ) {
                    setElevation(i, k, e);
                }
                int t = source.getType(i, k);
                if( t != getType(i, k) ) {
                    setType(i, k, t);
                }
                int l = source.getLight(i, k);
                if( l != getLight(i, k) ) {
                    setLight(i, k, l);
                }
            }
        }
    }

    synchronized void write( DataOutputStream out ) throws IOException {
        out.writeInt(size);
        out.writeBoolean(elevations != null);
        if( elevations != null ) {
            for( short v : elevations ) {
                out.writeShort(v);
            }
        }
        out.writeBoolean(types != null);
        if( types != null ) {
            for( int v : types ) {
                out.writeInt(v);
            }
        }
        out.writeBoolean(lights != null);
        if( lights != null ) {
            out.write(lights);
        }
    }

    synchronized void read( DataInputStream in ) throws IOException {
        int n = in.readInt();
        if( n != size ) {
            throw new IOException("Image size mismatch, expected:" + size + " found:" + n);
        }
        int count = size * size;
        elevations = null;
        if( in.readBoolean() ) {
            elevations = new short[count];
            for( int i = 0; i < count; i++ ) {
                elevations[i] = in.readShort();
            }
        }
        types = null;
        if( in.readBoolean() ) {
            types = new int[count];
            for( int i = 0; i < count; i++ ) {
                types[i] = in.readInt();
            }
        }
        lights = null;
        if( in.readBoolean() ) {
            lights = new byte[count];
            in.readFully(lights);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", type)
                .add("size", size)
                .add("version", version)
                .toString();
    }
}
