/*
 * Bundles a request for DataSession.requestData: a type string and arguments that pick the data,
 * the class the result is expected as, and the callback that holds the consumer of the result. A
 * zipped flag, set fluently or through a setter, travels with the request; all other fields are
 * fixed at construction.
 */
package zenratia.net;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataRequest<T> {

    static Logger log = LoggerFactory.getLogger(DataRequest.class);

    private Consumer<T> callback;
    private Class<T> dataType;
    private String requestType;
    private boolean zipped;
    /**
     * Varargs, so passing no arguments leaves an empty array rather than null.
     */
    private Object[] args;

    public DataRequest( Consumer<T> callback, Class<T> dataType,
                        String requestType, Object... args ) {
        this.callback = callback;
        this.dataType = dataType;
        this.requestType = requestType;
        this.args = args;
    }
    
    /**
     * Returns the same object so the call can be chained straight after the constructor.
     */
    public DataRequest zipped( boolean f ) {
        this.zipped = f;
        return this;
    }

    public void setZipped( boolean f ) {
        this.zipped = f;
    }
    public boolean isZipped() {
        return zipped;
    }

    public Consumer<T> getCallback() {
        return callback;
    }

    public Class<T> getDataType() {
        return dataType;
    }

    public String getRequestType() {
        return requestType;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        // Callback and zipped flag are left out of the printed form.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add( "requestType", requestType )
                .add( "dataType", dataType )
                .add( "args", Arrays.toString(args) )
                .toString();
    }
}
