package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.assembly.Subassembly;
import zenratia.assembly.db.SubassemblyId;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;

/**
 *  Represents a data access session.  This will be used by the various
 *  clients to get data from remote data sources.  It may be on the server
 *  or proxied to another server eg... the account server, depending on
 *  what kind of data is being accessed.  Some data may be public.
 */
public interface DataSession {
    public FabricTypeData getFabricTypeData();
    public byte[] getFabricTypeDataBytes();
    public SwatchShapeData getSwatchShapeData();
    public byte[] getSwatchShapeDataBytes();
    
    public byte[] getCellArrayBytes( long blobId );
    public CellArray getCellArray( CellArrayId arrayId );
    public byte[] getSubassemblyBytes( long id );
    public Subassembly getSubassembly( SubassemblyId id );

    @Asynchronous(reliable=true)
    public void setLocale( String locale );
    public String getText( String key );
    public byte[] getTextData( String key );
    
    /**
     * Handled locally using the request object's own callback; the wire form is the asynchronous
     * overload below.
     */
    public <T> void requestData( DataRequest<T> request );

    /**
     * Results come back in parts through DataSessionListener.dataReceived, matched by requestId.
     */
    @Asynchronous(reliable=true)
    public void requestData( long requestId, int dataType, Object[] args, boolean gzip );
}
